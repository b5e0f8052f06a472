/*
 * Stand-in for JSR-135's TimeBase, which MicroEmulator's MIDP 2.0 media subset lacks: a clock that
 * players can share.
 */
package javax.microedition.media;

public interface TimeBase
{
	long getTime();
}
