/** 16.16 fixed-point arithmetic. */
final class FixedMath
{
	/**
	 * Shifts a in a long first, so div(3 << 16, 2 << 16) gives 3 << 15, or 1.5.
	 */
	static final int div(int a, int b)
	{
		return (int)(((long)a << 16) / b);
	}
}
