import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it feeds keys to Game, runs the game loop on its own thread and shows
 * Game.backBuffer. Game keeps the world in statics, and its static keyPressed(mask) could not live
 * beside Canvas.keyPressed(keyCode), so the canvas is this separate class.
 */
public final class GameScreen extends Canvas implements Runnable {
    // About 15 ticks a second.
    static final int TICK_MS = 66;

    GameScreen() {
        this.setFullScreenMode(true);
        // Game.init runs here, so building the screen alone sets up the game without starting the
        // loop.
        Game.init();
    }

    public void run() {
        while (true) {
            final long start = System.currentTimeMillis();
            Game.tick();
            this.repaint();
            // serviceRepaints waits until paint has drawn this tick's buffer, before the next tick
            // changes it.
            this.serviceRepaints();
            final long wait = TICK_MS - (System.currentTimeMillis() - start);
            try {
                // A tick that overruns still sleeps 5 ms: a 70 ms tick gives a wait of -4, which
                // is raised to 5.
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(Game.backBuffer, Game.shakeX, Game.shakeY, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        Game.press(this.keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Game.release(this.keyBit(keyCode));
    }

    /**
     * Number keys give bits 0 to 9; the arrows and fire give LEFT 4096, RIGHT 8192, UP 16384,
     * DOWN 32768 and FIRE 65536.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // The number key codes run in a row, so KEY_NUM5 gives 1 << 5 = 32.
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (this.getGameAction(keyCode)) {
            case LEFT:
                return 4096;
            case RIGHT:
                return 8192;
            case UP:
                return 16384;
            case DOWN:
                return 32768;
            case FIRE:
                return 65536;
            default:
                return 0;
        }
    }
}
