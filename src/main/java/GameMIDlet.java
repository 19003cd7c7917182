import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it creates the game's screen once, shows it and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // The phone calls startApp again on each resume, so the screen and its loop thread are
        // built only once.
        if (this.screen == null) {
            this.screen = new GameScreen();
            new Thread(this.screen).start();
        }
        Game.paused = false;
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
        Game.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
    }
}
