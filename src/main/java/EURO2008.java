import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EURO2008 extends MIDlet {

    private static Display display;
    public static GameScreen screen;

    public EURO2008( ) {
		Runtime.getRuntime().gc();
		screen = new GameScreen ( this );
    }

    public void startApp() {
	// startApp can run again after a pause, so the screen is made current and shown each time.
	display = Display.getDisplay ( this );
	if ( screen != null ) {
	    display.setCurrent ( screen );
	    screen.show();
	}
    }


    public void pauseApp () {
		if ( screen != null ) {
			screen.paused = true;
			screen.interrupted = true;
		}
	}


    public final void quit() {
		destroyApp(true);
		notifyDestroyed();
    }


    protected void destroyApp(boolean unconditional)  {

		if ( screen != null ) {
		    GameScreen.release();
		}

		// release all players here
		try {
		    // The players array holds one-shot players first, then looping ones, so this bound
		    // covers both. Any exception ends the loop quietly, and the caller still reaches
		    // notifyDestroyed.
		    for ( int i = 0; i < SoundManager.playerCount + SoundManager.loopingCount; i++ ) {
				if ( SoundManager.players[ i ] != null ) {
				    SoundManager.players[ i ].stop();
				    SoundManager.players[ i ].close();
				}
		    }
		} catch (Exception e) {}

		screen = null;
    }

}
