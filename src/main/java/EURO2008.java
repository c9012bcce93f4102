/*
 * MIDlet lifecycle driving one static GameCanvas: the constructor builds it, startApp shows it,
 * pauseApp flags it paused and interrupted, and destroyApp releases canvas and sound resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EURO2008 extends MIDlet {

    private static Display display;
    public static GameCanvas screen;

    public EURO2008( ) {
		Runtime.getRuntime().gc();
		screen = new GameCanvas ( this );
    }

    public void startApp() {
	display = Display.getDisplay ( this );
	// destroyApp sets screen to null, so this check skips showing a released canvas.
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
		// notifyDestroyed does not invoke destroyApp, so quit releases resources itself first.
		destroyApp(true);
		notifyDestroyed();
    }


    protected void destroyApp(boolean unconditional)  {

		if ( screen != null ) {
		    GameCanvas.release();
		}

		SoundPlayer.release();

		screen = null;
    }

}
