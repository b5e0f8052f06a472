final class Status
{
	byte lives = 3;
	/** 16.16 fixed point, 0 to 100 percent. */
	int health = 100 << 16;
}
