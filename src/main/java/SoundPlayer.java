/*
 * Loads sound resources into prefetched Players stored by type index and plays one at a time.
 * Playback needs the sound's mask bits to be set in enabledMask, and the playing flag, set from
 * player events, to be clear. Each new sound first stops all others.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer implements PlayerListener
{
	boolean playing;
	Object sounds[];
	byte soundMasks[];
	byte enabledMask;
	Player currentPlayer;

	public SoundPlayer(byte b_enbled, byte b_sounds)
	{
		playing=false;
		currentPlayer=null;
		enabledMask=b_enbled;
		sounds = new Object[b_sounds];
		soundMasks = new byte[b_sounds];
	}

        public final void loadSound(byte b_type, String s_file, String s_format, byte b_mask)
	{
		Player player = null;
		InputStream inputstream = null;
		try
		{
			// If the resource is absent, the slot keeps the file name String and its mask stays 0,
			// so playSound's cast to Player throws and the exception is swallowed.
			sounds[b_type] = s_file;
			if((inputstream = getClass().getResourceAsStream(s_file)) == null) return;

			player = Manager.createPlayer(inputstream, s_format);
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			sounds[b_type] = player;
			soundMasks[b_type] = b_mask;
		}
		catch(Exception ex)
		{
			// A sound that fails to load releases its player and stream.
			try
			{
				if(player!=null) player.close();
				if(inputstream!=null) inputstream.close();
			}
			catch(Exception e) {}
		}
	}

        public final void playSound(byte b_type, int i_loop)
	{
		try
		{
			// The sound plays only if all of its mask bits are enabled. For example, mask 2 with
			// enabledMask 3 gives 2 and plays, while enabledMask 1 gives 0 and skips.
			if((enabledMask&soundMasks[b_type])!=soundMasks[b_type]) return;
			if(b_type==-1) return;
			// While an earlier sound is still reported as started, new requests are dropped, not
			// queued.
			if(playing) return;
			stopAll();
			Player player = (Player)sounds[b_type];
			if(player!=null)
			{
				player.prefetch();
				player.setLoopCount(i_loop);
				if(currentPlayer!=null)
				{
					currentPlayer.setTimeBase(null);
					currentPlayer.setMediaTime(0L);
				}
				currentPlayer=player;
				player.setTimeBase(null);
				player.setMediaTime(0L);
				player.start();
			}
		}
		catch (Exception ex) {}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Events are matched by identity against the PlayerListener string constants.
		if (event == STARTED) playing = true;
		if ((event == STOPPED) || (event == END_OF_MEDIA)) playing = false;
	}

        public final void stopAll()
	{
		for(byte i = 0; i < sounds.length; i++) stopSound(i);
	}
	
	public final void stopSound(byte type)
	{
		// The flag is cleared before the -1 check, so even a call with -1 releases the playing
		// lock.
		playing = false;
		if(type==-1) return;
		try
		{
			Player player = (Player)sounds[type];
			if(player!=null) player.stop();
		} catch(Exception e) {}
	}

}
