/*
 * Plays one sound at a time through a single MMAPI Player held in static fields. Track numbers 0
 * to 7 select WAV effects and 8 to 11 select MIDI music. playMusic shifts its index past the
 * effect count stored by setTrackCounts, so the two ranges line up only when that count is 8. Each
 * playTrack call releases the previous Player first, then creates a new one from a resource and
 * starts it unless sound is disabled. The constructor must run first because it stores the MIDlet
 * used to open resources.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

//Sound Player Class
public final class SoundPlayer
{
	/**
	 * Static, but set by the constructor; playTrack uses it to load resources.
	 */
	private static MIDlet midlet;
	private static boolean soundEnabled; 
	private static int sfxCount; 
	private static int musicCount; 
	/**
	 * -1 means nothing is playing; otherwise it holds the last started track index.
	 */
	private static int currentTrack; 
	private static Player player;
	
	public SoundPlayer(MIDlet midlet)
	{
		// Assigns the static field, so creating another SoundPlayer resets all shared state.
		this.midlet = midlet; 
		currentTrack = -1; 
		sfxCount = 0; 
		musicCount = 0; 
		soundEnabled = true; 
	}

	public static final void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled; 
	}

	/**
	 * Only the counts are stored; they bound the indexes that playSfx and playMusic accept.
	 */
	public static final void setTrackCounts(String[] sfxPaths, int sfxCount, String[] musicPaths, int musicCount)
	{
		try
		{
			SoundPlayer.sfxCount = sfxCount; 
			SoundPlayer.musicCount = musicCount; 
		}
		catch (Exception exception)
		{
		} 
	} 

	public static final void playSfx(int index, boolean loop)
	{
		if (index >= 0 && index < sfxCount)
		{
			playTrack(index, loop); 
		}
	} 
	
	public static final void playMusic(int index, boolean loop)
	{
		if (index >= 0 && index < musicCount)
		{
			// Music index 0 becomes track sfxCount, for example 8 when eight effects are
			// registered.
			playTrack(index + sfxCount, loop); 
		} 
	} 
	
	public static final void stop()
	{
		try
		{
			if (player != null)
			{ 
				player.stop(); 
			} 
			currentTrack = -1; 
		}
		catch (Exception exception)
		{
		} 
	} 

	public static final void release()
	{
		try
		{
			if (player != null)
			{ 
				// Exceptions are ignored; one thrown here skips the remaining steps and leaves
				// player non-null.
				player.deallocate(); 
				player.stop(); 
				player.close(); 
				player = null; 
			} 
		}
		catch (Exception exception)
		{ 
		} 
	} 

	private static void playTrack(int trackIndex, boolean loop)
	{ 
		// Drops the previous Player so that only one exists; an index with no matching branch
		// leaves player null, and nothing plays.
		release(); 
	
		System.out.println("SOUND_AT_ST : "+trackIndex);
	
		//wave
		if(trackIndex==0)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle1.wav"),"audio/x-wav");}
			catch(Exception e){System.out.println("SOUND0 : "+e.toString());}
		}	
		
		if(trackIndex==1)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle2.wav"),"audio/x-wav");}
			catch(Exception e){System.out.println("SOUND1 : "+e.toString());}
		}	
		
		if(trackIndex==2)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle3.wav"),"audio/x-wav");}
			catch(Exception e){System.out.println("SOUND2 : "+e.toString());}	
		}
		
		if(trackIndex==3)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/cheer1.wav"),"audio/x-wav");}
			catch(Exception e){System.out.println("SOUND3 : "+e.toString());}
		}
		
		if(trackIndex==4)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/cheer2.wav"),"audio/x-wav");}
			catch(Exception e){System.out.println("SOUND4 : "+e.toString());}
		}
		
		if(trackIndex==5)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/cheer3.wav"),"audio/x-wav");}
			catch(Exception e){System.out.println("SOUND5 : "+e.toString());}
		}
		
		if(trackIndex==6)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/ole.wav"),"audio/x-wav");}
			catch(Exception e){System.out.println("SOUND6 : "+e.toString());}	
		}
		
		if(trackIndex==7)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/boo.wav"),"audio/x-wav");}
			catch(Exception e){System.out.println("SOUND7 : "+e.toString());}	
		}
		//Music
		if(trackIndex==8)
		{
			// The loop count set here is replaced by the loop argument further down.
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"),"audio/midi");player.setLoopCount(-1);System.out.println("SOUND");}
			catch(Exception e){System.out.println("SOUND1 : "+e.toString());}		
		}
		
		if(trackIndex==9)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/win.mid"),"audio/midi");}
			catch(Exception e){System.out.println("SOUND9 : "+e.toString());}	
		}
		
		if(trackIndex==10)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/lose.mid"),"audio/midi");}
			catch(Exception e){System.out.println("SOUND10 : "+e.toString());}	
		}
		
		if(trackIndex==11)
		{
			try{player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/t_win.mid"),"audio/midi");}
			catch(Exception e){System.out.println("SOUND11 : "+e.toString());}	
		}

		// With sound off, the Player is still created but never started.
		if (!soundEnabled)
		{
			return; 
		} 

		if (player != null)
		{
			try
			{ 
				if (currentTrack >= 0) 
				{
					if (player.getState() == Player.STARTED)
					{ 
						try { player.stop(); } catch(Exception e) { }
					}
				}
				// -1 loops until stopped; 1 plays once.
				player.setLoopCount(loop ? -1 : 1);
				// Realizing and prefetching before start moves resource loading ahead of playback.
				player.realize(); 
				player.prefetch();
				player.start(); 
				System.out.println("STARTE");
			}
			catch (Exception playerException)
			{
			} 
			// Recorded even when starting threw, as long as a Player was created.
			currentTrack = trackIndex; 
		} 
	} 
}
