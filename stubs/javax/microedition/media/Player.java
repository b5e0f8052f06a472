/*
 * Stand-in for JSR-135's Player: MicroEmulator's Player is the MIDP 2.0 subset and lacks
 * setTimeBase. Compiled ahead of microemu-midp on the class path, it declares the methods that
 * MicroEmulator's own players implement, so playback stays with them.
 */
package javax.microedition.media;

public interface Player extends Controllable
{
	void realize() throws MediaException;

	void prefetch() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void deallocate();

	void close();

	long setMediaTime(long now) throws MediaException;

	long getMediaTime();

	int getState();

	long getDuration();

	String getContentType();

	void setLoopCount(int count);

	void addPlayerListener(PlayerListener listener);

	void removePlayerListener(PlayerListener listener);

	/** MicroEmulator's players keep their own time base, which is what a null master means. */
	default void setTimeBase(TimeBase master) throws MediaException {}
}
