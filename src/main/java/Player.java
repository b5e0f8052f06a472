import javax.microedition.lcdui.Canvas;

/** The player: moves while a direction is held, attacks on select or 5. Positions are 16.16. */
final class Player
{
	Level level;
	Status status = new Status();
	byte score;
	boolean continued;
	boolean flag;
	int x;
	int y;
	/** 0 faces right, 1 left: the row of the player's sprites. */
	int facing;
	/** 16.16 seconds left of the current attack. */
	int attackTime;

	Player(Level l_level)
	{
		level = l_level;
	}

	final void handleKey(int key)
	{
		// A new attack waits for the last one to end.
		if((key==-5 || key==Canvas.KEY_NUM5) && attackTime<=0)
		{
			attackTime = 19660;
			level.screen.playEffect((byte)1);
			level.attack();
		}
	}

	/** Walks 64 px a second, kept on the screen below the HUD. */
	final void update(int elapsed)
	{
		GameScreen s = level.screen;
		int step = 64 * elapsed;
		if(s.leftHeld)  { x -= step; facing = 1; }
		if(s.rightHeld) { x += step; facing = 0; }
		if(s.upHeld)    y -= step;
		if(s.downHeld)  y += step;
		x = Math.max(0, Math.min(x, (176 - 24) << 16));
		y = Math.max(20 << 16, Math.min(y, (208 - 32) << 16));
		if(attackTime > 0) attackTime -= elapsed;
	}
}
