/*
 * Plays one sound at a time through a single static Player. An instance must be constructed first,
 * since the constructor stores the MIDlet statically and resets the state; configure sets how many
 * ids are effects and how many are music. Music ids follow the effect ids, and in startTrack only
 * track 0, a WAV whistle, and track 1, a looping MIDI file, create players; other ids restart
 * whatever player exists.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundManager {

  public SoundManager(MIDlet midlet) {
    this.midlet = midlet;


    currentTrack = -1;
    sfxCount = 0;
    musicCount = 0;
    soundEnabled = true;
    }

    public static final void setSoundEnabled(boolean flag) {
        soundEnabled = flag;
    }



    public static final void configure(String sfx[], int sfxCount, String music[],
                                       int musicCount)
    {
      try{
        SoundManager.sfxCount = sfxCount;
        SoundManager.musicCount = musicCount;


      }catch(Exception e){
      }


    }

    public static final void playSound(int id, boolean loop) {
      if (id >= 0 && id < sfxCount) {
        startTrack(id, loop);
      }
    }

    /**
     * Music id n plays track n + sfxCount; with one effect, music 0 is track 1, the MIDI file.
     */
    public static final void playMusic(int id, boolean loop) {

      if (id >= 0 && id < musicCount) {
        startTrack(id + sfxCount, loop);
      }
    }
    public static final void stopSound()
    {
      try {
        if (player != null) {
          player.stop();
        }

        // With no current track, the next whistle request builds a new player.
        currentTrack = -1;
      }catch (Exception e) {
      }
    }

    public static final void releasePlayer()
    {
      // A released whistle (track 0) is built again at its next request.
      currentTrack = -1;
      try{
      if (player != null) {

          player.deallocate();player.stop();
          player.close();
      }
      }catch (Exception e) {
      }
    }

    public static final void preloadWhistle()
    {
      stopSound();
      try {
        releasePlayer();
        Player p = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle1.wav"),
                                        "audio/x-wav");
        player = p;
      }catch (Exception e) {
      }
    }

    /**
     * Track 1 is rebuilt on every call and loops forever; the whistle is rebuilt only when it is
     * not already current. Players are built even while sound is disabled, after the old one is
     * released.
     */
    private static void startTrack(int id, boolean loop) {



      if (id == 1) {
        try{
        releasePlayer();
        Player p = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"),
                                        "audio/midi");

        player = p;
        player.setLoopCount(-1);
        }catch (Exception e) {
          System.out.println("SOUND1 : "+e.toString());
        }
      }

      try {
        if (id == 0 && currentTrack != id) {          
          releasePlayer();
          Player p = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle1.wav"),
                                          "audio/x-wav");
          player = p;
          player.setLoopCount(1);

        }

      } catch (Exception e) {}

      if (!soundEnabled) {
        return;
      }
      if (player != null) {
        try {

          // A track that is already playing is halted before being started again.
          if (currentTrack >= 0) {
            int state = player.getState();
            if (state == Player.STARTED) {
              try {
                player.stop();
              } catch (Exception e) {}
            }
          }

          player.realize();

          player.prefetch();
          player.start();

        } catch (Exception exception) {
        }

        currentTrack = id;
      }

    }
  static private boolean soundEnabled;
  static private MIDlet midlet;
  public static int sfxCount;
  private static int musicCount;
  private static int currentTrack;
  public static Player player;
}
