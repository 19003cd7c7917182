import java.util.ArrayList;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test support: MicroEmulator's no-UI device (as org.microemu.app.Headless builds it), the game
 * started once, and short ways to play it tick by tick.
 */
final class Emu {
    /**
     * Each key pairs a direction bit with its number key: LEFT 4096 + 16 (key 4), RIGHT 8192 + 64
     * (key 6), UP 16384 + 4 (key 2), DOWN 32768 + 256 (key 8), FIRE 65536 + 32 (key 5).
     */
    static final int LEFT = 4112, RIGHT = 8256, UP = 16388, DOWN = 33024, FIRE = 65568;
    private static boolean booted;

    static void boot() {
        // The device and Game.init are set up once for all tests in the JVM.
        if (!booted) {
            booted = true;
            final EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                // Game resources come from the test classpath.
                public java.io.InputStream getResourceAsStream(String name) {
                    return Emu.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            new Common(context).initParams(new ArrayList<String>(),
                new DeviceEntry("resizable", null, "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
            // Building the screen runs Game.init; its thread is never started, so tests tick the
            // game by hand.
            new GameScreen();
        }
    }

    /**
     * A new game on stage n, past its opening dialogue.
     */
    static void stage(int n) {
        boot();
        Game.paused = false;
        // A fixed seed gives every test the same random rolls.
        Game.rng = new java.util.Random(7);
        Game.newGame();
        if (n > 0) {
            // newGame already loads stage 0.
            Game.loadStage(n, true);
        }
        Game.setScreen(Game.PLAY);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; ++i) {
            Game.tick();
        }
    }

    /**
     * Ticks until the condition holds, at most max ticks; false if it never did.
     */
    static boolean until(int max, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < max; ++i) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Game.tick();
        }
        // A last check after the final tick means a condition met on tick max still counts; max 0
        // only checks.
        return condition.getAsBoolean();
    }

    static void hold(int mask) {
        // mask & -mask keeps the lowest bit: FIRE 65568 gives 32, so the number key is pressed.
        Game.press(mask & -mask);
    }

    static void release(int mask) {
        Game.release(mask & -mask);
    }

    /**
     * Presses and releases a key (its lowest bit, a number key) for one tick.
     */
    static void tap(int mask) {
        hold(mask);
        // One tick between press and release lets the game see the key.
        Game.tick();
        release(mask);
    }

    /**
     * Two taps to the right: the player dashes.
     */
    static void dash() {
        tap(RIGHT);
        // A quiet tick separates the two taps.
        Game.tick();
        hold(RIGHT);
        ticks(2);
        release(RIGHT);
    }

    static void put(Actor a, int x, int y) {
        a.posX = x;
        a.posY = y;
        // World positions keep 8 fraction bits: x 300 is 76800.
        a.worldX = x << 8;
        a.worldY = y << 8;
        // Velocity is cleared so earlier movement does not carry the actor off the spot.
        a.velX = a.velY = 0;
        a.updateBounds();
    }

    /**
     * Puts the player at x, y with the camera on it, as a door does.
     */
    static Actor teleport(int x, int y) {
        put(Game.player, x, y);
        Game.reloadArea(Game.currentMap);
        return Game.player;
    }

    /**
     * Wakes a level actor as an area would.
     */
    static Actor awake(int id) {
        final Actor a = Game.findActor(id);
        // This clears flags 32, 128 and 512 and sets 16, which FlowTest counts as awake.
        a.flags = (a.flags & ~(32 | 128 | 512)) | 16;
        return a;
    }

    /**
     * An actor from a record (type, id, x, y, then fields 4..19), added to the level.
     */
    static Actor add(int... fields) {
        // Unlisted fields stay 0; values are cut to short, and more than 20 fields throw.
        final short[] data = new short[20];
        for (int i = 0; i < fields.length; ++i) {
            data[i] = (short) fields[i];
        }
        final Actor a = new Actor(data);
        Game.addActor(a);
        Game.records[Game.recordCount++] = a;
        return a;
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i] != null && Game.actors[i].type == type) {
                ++n;
            }
        }
        return n;
    }

    static Actor first(int type) {
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i] != null && Game.actors[i].type == type) {
                return Game.actors[i];
            }
        }
        return null;
    }
}
