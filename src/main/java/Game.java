import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * The world every Actor reads: input, the tile map, the actor list, the camera, the player's
 * progress, the screens and the drawing. Each tick updates the world and draws it into
 * backBuffer, which GameScreen shows.
 */
final class Game implements Constants {
    // Screens: play, after death, stage clear, dialogue, revive, the finisher's cut-in; 52 and up
    // come after the last stage.
    static final int PLAY = 0, DEATH = 12, CLEAR = 15, DIALOG = 21, REVIVE = 44, FINISHER = 47, END = 52;
    static final int FIRE = 65568;
    // Checkpoint record fields.
    static final int saveSlotGroup = 0, saveSlotA = 1, saveSlotB = 2, saveSlotC = 3;

    static boolean paused;
    static int frameCount;
    static int currentScreen;
    static Random rng = new Random();
    static final int[] SIN = new int[360];

    // Input: bits down now, pressed since the last tick, and pressed twice in a row.
    private static final Object inputLock = new Object();
    static int keysDown, keysHit, keysHitNext, keysTapped, keysTappedNext;
    static int lastTapBit, lastTapFrame;

    // The world.
    static byte[] tiles;
    static int mapCols, mapRows;
    static Actor[] actors = new Actor[200];
    static int actorCount;
    // Every actor the stage file made, found by record id even after it left the list.
    static Actor[] records = new Actor[200];
    static int recordCount;
    static int[][] events = new int[0][];
    static int eventValue;
    static Actor player, entrance;
    static int entryX, entryY, stage, currentMap;

    // Camera.
    static int cameraX, cameraY, cameraState;
    static int limitLeft, limitRight, limitTop, limitBottom;
    static short[] viewBounds = new short[4];
    static Actor currentArea;
    static boolean areaCleared;
    static int shake, shakeX, shakeY;

    // Drawing.
    static Image backBuffer;
    static DirectGraphics directGraphics;
    static Sprite[] items = new Sprite[34];
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static String[] texts;
    // The glow colours swapped into images: from teal to each of these.
    static int[] paletteFrom = {0x008888, 0x008888, 0x008888, 0x008888, 0x008888};
    static int[] paletteTo = {0xFFFF80, 0xFF8040, 0xFF4040, 0xC040FF, 0x40C0FF};

    // Effects: {x, y, sprite, direction, active, sequence, step, step size, last step, distance,
    // speed, distance limit}; x, y and distances in 8.8 fixed point.
    static int[][] effects = new int[12][12];
    static int effectCursor;
    // Effect presets {speed, distance limit, sequence, step size, last step, first step}: row 10
    // a ground hit, row 11 a launch.
    static short[][] effectParams = new short[12][];

    // Player and progress.
    static int playerHp, playerMaxHp, playerMana, playerMaxMana, playerAttack, playerDefense;
    static int playerLevel, experience, expToNext, critChance, money, killCount;
    static int equippedItem = -1;
    static boolean hardMode;
    static int[] skillLevels = new int[4];
    // {mana, damage} per skill (bolts, slam, finisher, special) and skill level.
    static short[][][] skillTable = {
        {{10, 8}, {10, 10}, {12, 12}, {12, 15}, {14, 18}},
        {{20, 14}, {20, 18}, {22, 22}, {24, 26}, {26, 30}},
        {{0, 12}, {0, 16}, {0, 20}, {0, 25}, {0, 30}},
        {{40, 40}, {40, 50}, {45, 60}, {45, 75}, {50, 90}}
    };
    // [kind][life, experience, power][level 0..49]; kind 0 type 8, 1 type 10, 2 type 9, 3 type 11.
    static int[][][] enemyStats = new int[4][3][50];
    // Pickup kind (0 hp, 1 mana, 2 money) and amount, per pickup state.
    static short[][] pickupTable = {
        {0, 1, 2, 0, 1, 2, 0, 2},
        {20, 10, 10, 60, 40, 50, 35, 100}
    };
    // Drop weights per enemy level / 10, one per pickup state.
    static int[][] dropTable = {
        {20, 15, 20, 0, 0, 0, 0, 0},
        {15, 15, 20, 5, 5, 0, 0, 0},
        {10, 10, 20, 5, 5, 5, 0, 0},
        {10, 10, 15, 5, 5, 5, 5, 0},
        {5, 5, 15, 10, 10, 5, 5, 5}
    };
    static Actor lastHitActor;

    // HUD and overlays.
    static int popupCount;
    static int[] popupValues = new int[5], popupTimers = new int[5], popupTypes = new int[5];
    static int comboCount, comboTimer;
    static long comboTime;
    static boolean comboShown;
    static int specialMode, specialKind, specialColor;
    static Actor specialActor, flashActor;
    static int flashMode, slowOverlay;
    static int[] skillColors = {0x102080, 0x2040A0, 0x3060C0, 0x4080E0, 0x60A0FF, 0x80C0FF};
    static int[] bossColorsA = new int[36], bossColorsB = new int[36];
    static int hintId, hintTimer;
    static int achievementFlags, achievementShown, achievementTimer;

    // Flow.
    static int dialogLine, dialogEnd, dialogKind;
    static int dialogTrigger = -1;
    static boolean fading;
    static int fadeState, fadeTicks, fadeLength, fadeColor;
    static int[] checkpointData = new int[4];
    static boolean checkpointSaved;
    static int savedShape, reviveState;
    static boolean bossMusic;
    static Player music;

    static {
        for (int i = 0; i < 360; ++i) {
            // Sines in 8.8 fixed point, rounded: SIN[90] is 256 and SIN[30] is 128.
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
        // Enemy life, experience and power grow with the level; kinds differ by their base.
        final int[] life = {30, 40, 24, 36};
        final int[] power = {4, 6, 3, 5};
        for (int kind = 0; kind < 4; ++kind) {
            for (int level = 0; level < 50; ++level) {
                // For example, kind 0 at level 10 has life 150, experience 36 and power 24.
                enemyStats[kind][0][level] = life[kind] + level * 12;
                enemyStats[kind][1][level] = 6 + kind + level * 3;
                enemyStats[kind][2][level] = power[kind] + level * 2;
            }
        }
        effectParams[10] = new short[] {3, 24, 1, 1, 5, 0};
        effectParams[11] = new short[] {5, 40, 2, 1, 7, 0};
        // The boss's screen attacks pulse between two shades.
        for (int i = 0; i < 36; ++i) {
            // (i & 2) switches every two entries: 0 and 1 take the first shade, 2 and 3 the
            // second.
            bossColorsA[i] = (i & 2) == 0 ? 0x600000 : 0xA02000;
            bossColorsB[i] = (i & 2) == 0 ? 0x200060 : 0x5000A0;
        }
    }

    /**
     * Loads the sprites and texts, makes the back buffer and starts a new game on stage 0.
     */
    static void init() {
        for (int id = 0; id < items.length; ++id) {
            final byte[] data = readResource("/s" + id + ".bin");
            if (data != null) {
                final Sprite s = new Sprite();
                s.load(data, 0);
                // Sprites with palettes get their images built once here; the player's also get
                // the translucent ones its trail draws.
                if (id == 30) {
                    s.useAlpha = true;
                    s.alphaValue = Actor.alphaLevels[1];
                    s.prepareBank(0, 0, -1, -1);
                    // useAlpha is turned off again, so the bank loop below builds its images
                    // without it.
                    s.useAlpha = false;
                }
                if ((s.flags & 0x21000000) != 0) {
                    for (int bank = 0; bank < s.bankCount; ++bank) {
                        s.prepareBank(bank, 0, -1, -1);
                    }
                }
                items[id] = s;
            }
        }
        texts = splitLines(readResource("/text.txt"));
        // Every 320 and 240 in this class is the size of this buffer.
        backBuffer = Image.createImage(320, 240);
        Actor.graphics = backBuffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(Actor.graphics);
        flashActor = new Actor();
        flashActor.sprite = items[15];
        flashActor.setState(0);
        specialActor = new Actor();
        specialActor.sprite = items[14];
        specialActor.setState(0);
        specialActor.posX = 160;
        specialActor.posY = 180;
        // texts must be loaded first, because loadStage opens dialogue through startDialog, which
        // reads texts.length.
        newGame();
    }

    static void newGame() {
        playerLevel = 0;
        playerMaxHp = 100;
        playerMaxMana = 80;
        playerAttack = 10;
        playerDefense = 2;
        critChance = 20;
        experience = 0;
        expToNext = 30;
        money = 0;
        killCount = 0;
        achievementFlags = 0;
        for (int i = 0; i < 4; ++i) {
            skillLevels[i] = 0;
        }
        loadStage(0, true);
    }

    static byte[] readResource(String name) {
        try {
            final InputStream in = Game.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    static String[] splitLines(byte[] data) {
        // Bytes decode in the platform's default charset; trim also drops a '\r' before each '\n'.
        final String text = new String(data);
        // One line more than there are newlines, so a final newline yields an empty last line.
        int count = 1;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                ++count;
            }
        }
        final String[] lines = new String[count];
        for (int i = 0, start = 0; i < count; ++i) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines[i] = text.substring(start, end).trim();
            start = end + 1;
        }
        return lines;
    }

    // ---- Input ----

    static void press(int bit) {
        synchronized (inputLock) {
            // A key the host repeats while held is not a new press.
            if (bit == 0 || (keysDown & bit) != 0) {
                return;
            }
            // The same key again within half a second is a double tap.
            if (bit == lastTapBit && frameCount - lastTapFrame < 8) {
                // Only the next-tick masks are written here. tick copies them under the same lock,
                // so a press counts as hit for exactly one tick, even if the key is released
                // before that tick.
                keysTappedNext |= bit;
            }
            lastTapBit = bit;
            lastTapFrame = frameCount;
            keysDown |= bit;
            keysHitNext |= bit;
        }
    }

    static void release(int bit) {
        synchronized (inputLock) {
            // Hit bits stay set, so a press and release inside one tick still counts as a press.
            keysDown &= ~bit;
        }
    }

    static boolean keyPressed(int mask) {
        return (keysHit & mask) != 0;
    }

    static boolean keyHeld(int mask) {
        return (keysDown & mask) != 0;
    }

    static boolean keyRepeated(int mask) {
        return (keysTapped & mask) != 0;
    }

    static void clearInput() {
        synchronized (inputLock) {
            // Pending presses are dropped too, so the key that changes a screen does not act again
            // on the next one.
            keysDown = keysHit = keysHitNext = keysTapped = keysTappedNext = 0;
        }
    }

    // ---- Maths ----

    static int random(int from, int to) {
        // The range is half open, from up to to - 1, so random(-2, 3) gives -2 to 2. An empty or
        // reversed range gives from.
        return to <= from ? from : from + rng.nextInt(to - from);
    }

    static int sin(int degrees) {
        // Adding 360 before the second modulo maps negative degrees into the table: -90 becomes
        // 270.
        return SIN[(degrees % 360 + 360) % 360];
    }

    static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Degrees from dx, dy: 0 right, 90 down, 180 left, 270 up.
     */
    static int angleOf(int dx, int dy) {
        final int ax = Math.abs(dx);
        final int ay = Math.abs(dy);
        int angle = 0;
        // the first angle whose tangent reaches ay / ax
        while (angle < 90 && SIN[angle] * ax < SIN[90 - angle] * ay) {
            ++angle;
        }
        if (dx < 0) {
            angle = 180 - angle;
        }
        if (dy < 0) {
            angle = 360 - angle;
        }
        return angle % 360;
    }

    // ---- World ----

    /**
     * The tile under a 20-pixel cell; outside the map is wall.
     */
    static int getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            // Tile 20 is the wall value that the '#' map character stores.
            return 20;
        }
        return tiles[row * mapCols + col];
    }

    static void setTile(int col, int row, int tile) {
        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            tiles[row * mapCols + col] = (byte) tile;
        }
    }

    static void addActor(Actor a) {
        // A slot freed by removeActor is reused before the list grows. With all 200 slots used,
        // the actor is not added.
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] == null) {
                actors[i] = a;
                return;
            }
        }
        if (actorCount < actors.length) {
            actors[actorCount++] = a;
        }
    }

    static void removeActor(Actor a) {
        if (a == null) {
            return;
        }
        // The actor is marked dead even when it is not in the list. actorCount stays as it is;
        // every loop skips the hole.
        a.dead = true;
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] == a) {
                actors[i] = null;
            }
        }
    }

    static Actor findActor(int id) {
        for (int i = 0; i < recordCount; ++i) {
            // records keeps removed actors, so a finished actor can still be found by id; the
            // first record with that id wins.
            if (records[i].subtype == id) {
                return records[i];
            }
        }
        return null;
    }

    static boolean isEnemy(Actor a) {
        // Types 8 to 14, except type 13 with variant 0.
        return a.type >= 8 && a.type <= 14 && (a.type != 13 || a.variant != 0);
    }

    static boolean isTrap(Actor a) {
        return a.type >= 18 && a.type <= 20;
    }

    static boolean isBoss(Actor a) {
        return a.type >= 12 && a.type <= 14;
    }

    /**
     * Reads stage n: its map, its actor records (the player first) and its events. A retry keeps
     * the entry point and the checkpoint; a new stage resets them.
     */
    static void loadStage(int n, boolean fresh) {
        stage = n;
        currentMap = n;
        // Actor statics are reset before parseStage builds the new actors.
        Actor.resetStatics();
        Actor.cleared = false;
        Actor.openingUsed = false;
        Actor.flashTicks = 0;
        Actor.orbA = Actor.orbB = Actor.orbC = null;
        Actor.dialogStep = Actor.dialogTicks = 0;
        Actor.dialogDone = false;
        // The list is emptied so addActor fills from slot 0 as the records restart.
        for (int i = 0; i < actorCount; ++i) {
            actors[i] = null;
        }
        actorCount = 0;
        recordCount = 0;
        currentArea = lastHitActor = entrance = null;
        areaCleared = true;
        cameraState = 18;
        limitLeft = limitRight = limitTop = limitBottom = 0;
        specialMode = flashMode = slowOverlay = fadeState = shake = 0;
        comboCount = popupCount = hintTimer = 0;
        comboShown = false;
        fading = false;
        dialogTrigger = -1;
        for (int i = 0; i < effects.length; ++i) {
            effects[i][4] = 0;
        }
        // A retry keeps these, so the checkpoint and revive state survive a death.
        if (fresh) {
            checkpointSaved = false;
            reviveState = 0;
            eventValue = 0;
            savedShape = 0;
        }
        parseStage(new String(readResource("/stage" + n + ".txt")), fresh);
        // Life and mana are full on every load, retries included.
        playerHp = playerMaxHp;
        playerMana = playerMaxMana;
        player.posX = entryX;
        player.posY = entryY;
        // The player is placed first, so the camera snaps to it.
        reloadArea(currentMap);
        bossMusic = false;
        resumeMusic();
        clearInput();
        // levelDialogs holds four entries per stage; entries n * 4 and n * 4 + 1 are the opening
        // range.
        if (fresh && startDialog(1, 1, levelDialogs[n * 4], levelDialogs[n * 4 + 1])) {
            setScreen(DIALOG);
        } else {
            setScreen(PLAY);
        }
    }

    /**
     * Stage files are words: "map cols rows" and one word per row ('#' wall 20, '.' floor 0,
     * ':' floor 1), "a" and 20 numbers for an actor record, "e id needs kind a b" for an event
     * step; ';' starts a comment.
     */
    private static void parseStage(String text, boolean fresh) {
        final int[] pos = {0};
        // A stage holds at most 64 event steps; one more overruns this array.
        final int[][] steps = new int[64][];
        int stepCount = 0;
        for (String word; (word = nextWord(text, pos)) != null;) {
            if (word.equals("map")) {
                mapCols = Integer.parseInt(nextWord(text, pos));
                mapRows = Integer.parseInt(nextWord(text, pos));
                tiles = new byte[mapCols * mapRows];
                for (int row = 0; row < mapRows; ++row) {
                    final String line = nextWord(text, pos);
                    for (int col = 0; col < mapCols; ++col) {
                        final char c = line.charAt(col);
                        // Any other character is floor 0. A row word shorter than mapCols throws.
                        tiles[row * mapCols + col] = (byte) (c == '#' ? 20 : c == ':' ? 1 : 0);
                    }
                }
            } else if (word.equals("a")) {
                final short[] data = new short[20];
                for (int i = 0; i < 20; ++i) {
                    // Values are cast to short, so anything past its range wraps.
                    data[i] = (short) Integer.parseInt(nextWord(text, pos));
                }
                final Actor a = new Actor(data);
                if (a.type == 0) {
                    // With several type 0 records, the last one wins.
                    player = a;
                } else if (a.type == 4) {
                    entrance = a;
                }
                addActor(a);
                records[recordCount++] = a;
            } else if (word.equals("e")) {
                final int[] step = new int[5];
                for (int i = 0; i < 5; ++i) {
                    step[i] = Integer.parseInt(nextWord(text, pos));
                }
                steps[stepCount++] = step;
            }
        }
        events = new int[stepCount][];
        System.arraycopy(steps, 0, events, 0, stepCount);
        if (fresh) {
            // A fresh stage starts at the entrance record when there is one. A stage with neither
            // an entrance nor a player record fails here.
            final Actor start = entrance != null ? entrance : player;
            entryX = start.posX;
            entryY = start.posY;
        }
    }

    private static String nextWord(String text, int[] pos) {
        int i = pos[0];
        while (i < text.length()) {
            final char c = text.charAt(i);
            // ';' starts a comment only at the start of a word; inside a word it is kept.
            if (c == ';') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    ++i;
                }
            } else if (c <= ' ') {
                ++i;
            } else {
                break;
            }
        }
        if (i >= text.length()) {
            pos[0] = i;
            return null;
        }
        final int start = i;
        while (i < text.length() && text.charAt(i) > ' ') {
            ++i;
        }
        pos[0] = i;
        return text.substring(start, i);
    }

    /**
     * Runs the steps of event id whose condition (-1 none) matches eventValue: kind 0 wakes
     * records a and b, kind 1 opens dialogue lines a to b.
     */
    static void runEvent(int id) {
        for (int i = 0; i < events.length; ++i) {
            final int[] e = events[i];
            // A condition below zero matches any eventValue.
            if (e[0] == id && (e[1] < 0 || e[1] == eventValue)) {
                if (e[2] == 0) {
                    wake(findActor(e[3]));
                    wake(findActor(e[4]));
                } else if (e[2] == 1 && startDialog(2, 1, e[3], e[4])) {
                    setScreen(DIALOG);
                }
            }
        }
    }

    private static void wake(Actor a) {
        if (a != null) {
            a.flags &= ~(32 | 128 | 512);
            a.flags |= 16;
        }
    }

    // ---- Camera and areas ----

    static void enterArea(Actor area) {
        if (currentArea != area) {
            currentArea = area;
            // cameraState 0 is what lets cameraTargetX hold the camera inside a locking area.
            cameraState = 0;
            // A locked area with a boss inside plays the boss track.
            if (area.group == 1 && !bossMusic) {
                for (int i = 0; i < actorCount; ++i) {
                    final Actor a = actors[i];
                    if (a != null && isBoss(a) && isEnemy(a) && Actor.overlaps(area.bounds, a.bounds)) {
                        bossMusic = true;
                        playMusic("/boss.mid");
                        break;
                    }
                }
            }
        }
    }

    static void leaveArea() {
        currentArea = null;
        // The arena's patrol rhythm ends with it, or the next area's grunts keep its phase.
        Actor.patrolPhase = 0;
    }

    /**
     * Puts the camera on the player at once and lets the limit actors set their limits again.
     */
    static void reloadArea(int map) {
        currentMap = map;
        // Limits and area are cleared first so the camera snaps to the player alone.
        limitLeft = limitRight = limitTop = limitBottom = 0;
        currentArea = null;
        cameraX = cameraTargetX();
        cameraY = cameraTargetY();
        setView();
    }

    static void shakeScreen(int strength) {
        shake = strength;
    }

    private static int cameraTargetX() {
        int x = player.posX - 160;
        // A limit of 0 means unset.
        if (limitLeft != 0 && x < limitLeft) {
            x = limitLeft;
        }
        if (limitRight != 0 && x > limitRight - 320) {
            x = limitRight - 320;
        }
        // A locking area holds the camera until it is cleared.
        if (currentArea != null && currentArea.group == 1 && cameraState == 0) {
            x = Math.max(currentArea.bounds[0], Math.min(x, currentArea.bounds[2] - 320));
        }
        // The map clamp comes last and wins over the limits and the area lock. A map narrower than
        // 320 pixels pins x at 0.
        return Math.max(0, Math.min(x, mapCols * 20 - 320));
    }

    private static int cameraTargetY() {
        // The player sits 150 pixels down the 240-pixel view, below its middle.
        int y = player.posY - 150;
        if (limitTop != 0 && y < limitTop) {
            y = limitTop;
        }
        if (limitBottom != 0 && y > limitBottom - 240) {
            y = limitBottom - 240;
        }
        return Math.max(0, Math.min(y, mapRows * 20 - 240));
    }

    private static void setView() {
        viewBounds[0] = (short) cameraX;
        viewBounds[1] = (short) cameraY;
        viewBounds[2] = (short) (cameraX + 320);
        viewBounds[3] = (short) (cameraY + 240);
    }

    /**
     * The camera closes half the way to its target each tick, and the player stays in view.
     */
    private static void updateCamera() {
        final int dx = cameraTargetX() - cameraX;
        final int dy = cameraTargetY() - cameraY;
        // Adding the remainder rounds the half step away from zero, so even a one-pixel gap
        // closes. A gap of 5 moves 3, and a gap of 1 moves 1; with plain halving a gap of 1 would
        // never close.
        cameraX += dx / 2 + dx % 2;
        cameraY += dy / 2 + dy % 2;
        setView();
        // The player is kept 10 pixels from the left, right and top edges and 2 from the bottom.
        player.posX = Math.max(cameraX + 10, Math.min(player.posX, cameraX + 310));
        player.posY = Math.max(cameraY + 10, Math.min(player.posY, cameraY + 238));
    }

    // ---- Player ----

    static void levelUp() {
        // Levels run 0 to 49, matching the 50 columns of enemyStats.
        if (playerLevel >= 49) {
            return;
        }
        // Surplus experience carries over.
        experience = Math.max(0, experience - expToNext);
        ++playerLevel;
        playerMaxHp += 10;
        playerMaxMana += 4;
        playerAttack += 2;
        ++playerDefense;
        ++critChance;
        playerHp = playerMaxHp;
        playerMana = playerMaxMana;
        for (int i = 0; i < 4; ++i) {
            // Every skill sits at playerLevel / 10, so 0 to 4, the five rows of skillTable.
            skillLevels[i] = playerLevel / 10;
        }
        // Level 1 needs 50 and level 10 needs 230. At the cap the value is -1, which drawHud shows
        // as a full bar.
        expToNext = playerLevel < 49 ? 30 + playerLevel * 20 : -1;
    }

    // ---- Effects ----

    /**
     * Starts an effect at x, y (8.8 fixed point) that plays steps from..end of sequence basis of
     * sprite kind, moving along dir at speed until tolerance away. Returns its slot.
     */
    static int addEffect(int x, int y, int kind, Actor actor, int dir, int basis, int step, int end, int from, int speed, int tolerance) {
        // Slots are used round-robin, so a thirteenth effect overwrites the oldest, active or not.
        final int slot = effectCursor;
        effectCursor = (effectCursor + 1) % effects.length;
        final int[] e = effects[slot];
        e[0] = x;
        e[1] = y;
        e[2] = kind;
        e[3] = dir;
        e[4] = 1;
        e[5] = basis;
        // The arguments are stored in a different order from the parameter list: from is the first
        // step, and step is the step size.
        e[6] = from;
        e[7] = step;
        e[8] = end;
        e[9] = 0;
        e[10] = speed;
        e[11] = tolerance;
        return slot;
    }

    static void moveEffect(int slot, int x, int y) {
        effects[slot][0] = x;
        effects[slot][1] = y;
    }

    private static void updateEffects() {
        for (int i = 0; i < effects.length; ++i) {
            final int[] e = effects[i];
            if (e[4] != 0) {
                // The distance grows by speed each tick and stops at its limit.
                e[9] = Math.min(e[9] + e[10], e[11]);
                e[6] += e[7];
                // The effect ends once the step passes the last step, so the last step itself is
                // still drawn.
                if (e[6] > e[8]) {
                    e[4] = 0;
                }
            }
        }
    }

    // ---- Flow ----

    static void setScreen(int screen) {
        currentScreen = screen;
        clearInput();
    }

    /**
     * Opens text lines from..to; false when there are none. Kind 3 closes a stage, so the stage
     * clear screen follows it.
     */
    static boolean startDialog(int kind, int mode, int from, int to) {
        // A range that is empty, reversed or past the last text line opens nothing.
        if (from < 0 || to < from || to >= texts.length) {
            return false;
        }
        dialogKind = kind;
        dialogLine = from;
        dialogEnd = to;
        return true;
    }

    static void showHint() {
        hintTimer = 60;
    }

    static void unlockAchievement(int n) {
        achievementShown = n;
        achievementTimer = 45;
    }

    /**
     * Fades to colour and back over ticks; fading stays true until the screen is fully covered.
     */
    static void startFade(int kind, int ticks, int color) {
        fadeState = kind;
        fadeLength = fadeTicks = ticks;
        fadeColor = color;
        fading = true;
    }

    static void playMusic(String name) {
        try {
            if (music != null) {
                music.close();
            }
            music = Manager.createPlayer(Game.class.getResourceAsStream(name), "audio/midi");
            music.setLoopCount(-1);
            music.start();
        } catch (Exception ex) {
            // a phone without MIDI plays on silently
            music = null;
        }
    }

    static void resumeMusic() {
        playMusic("/level.mid");
    }

    static void finishGame() {
        setScreen(END);
    }

    /**
     * Restarts the stage: from the checkpoint when one was reached (records before its group id
     * are done, the camera may not go back past its strengthC), else from the entry point.
     */
    static void retry() {
        loadStage(stage, false);
        if (checkpointSaved) {
            for (int i = 0; i < recordCount; ++i) {
                final Actor a = records[i];
                // The player and entrance records always stay.
                if (a.subtype < checkpointData[saveSlotGroup] && a.type != 0 && a.type != 4) {
                    removeActor(a);
                }
            }
            player.posX = checkpointData[saveSlotA];
            player.posY = checkpointData[saveSlotB];
            player.facingLeft = (savedShape & 1) != 0;
            // reloadArea clears the limits, so the checkpoint's left limit must be set after it.
            reloadArea(currentMap);
            limitLeft = checkpointData[saveSlotC];
            cameraX = cameraTargetX();
            setView();
        }
    }

    /**
     * One tick: the world moves while a playing screen shows, then everything is drawn.
     */
    static void tick() {
        // Presses that arrive while this tick runs wait for the next one.
        synchronized (inputLock) {
            keysHit = keysHitNext;
            keysHitNext = 0;
            keysTapped = keysTappedNext;
            keysTappedNext = 0;
        }
        if (!paused) {
            switch (currentScreen) {
                case PLAY:
                case FINISHER:
                    updateWorld();
                    // This assignment bypasses setScreen, so input is not cleared when the
                    // finisher ends.
                    if (currentScreen == FINISHER && player.state != 18) {
                        currentScreen = PLAY;
                    }
                    break;
                case DIALOG:
                    if (keyPressed(FIRE) && ++dialogLine > dialogEnd) {
                        setScreen(dialogKind == 3 ? CLEAR : PLAY);
                        // The trigger is cleared before it runs, so it fires once. The screen is
                        // already PLAY, so a dialogue step in the event takes over with DIALOG.
                        if (dialogTrigger != -1) {
                            final int event = dialogTrigger;
                            dialogTrigger = -1;
                            runEvent(event);
                        }
                    }
                    break;
                case DEATH:
                    if (keyPressed(FIRE)) {
                        retry();
                    }
                    break;
                case CLEAR:
                    if (keyPressed(FIRE)) {
                        loadStage(stage + 1, true);
                    }
                    break;
                case REVIVE:
                    if (keyPressed(FIRE)) {
                        reviveState = 1;
                        playerHp = playerMaxHp;
                        playerMana = playerMaxMana;
                        setScreen(PLAY);
                    }
                    break;
                default:
                    break;
            }
        }
        render();
    }

    static void updateWorld() {
        ++frameCount;
        // actorCount is read on every pass, so actors added during the loop are updated in the
        // same tick.
        for (int i = 0; i < actorCount; ++i) {
            final Actor a = actors[i];
            // Asleep actors (flag 32) wait; a held child is updated by its holder's owner, here.
            if (a != null && (a.flags & 32) == 0) {
                a.update();
                final Actor held = a.held;
                if (held != null && (held.flags & 32) == 0) {
                    held.update();
                }
            }
        }
        updateEffects();
        updateCamera();
        if (shake > 0) {
            --shake;
        }
        // shake is lowered before the offset is picked. shakeScreen(3) jitters up to 2 pixels,
        // then 1, then stops; shakeScreen(1) shows no jitter.
        shakeX = shake > 0 ? random(-shake, shake + 1) : 0;
        shakeY = shake > 0 ? random(-shake, shake + 1) : 0;
        if (fadeState != 0) {
            // From half way on, the fill is opaque, and that is when fading turns false.
            if (--fadeTicks <= fadeLength / 2) {
                fading = false;
            }
            if (fadeTicks <= 0) {
                fadeState = 0;
            }
        }
        if (comboTimer > 0) {
            --comboTimer;
        }
        // A pause in hitting ends the combo.
        if (comboShown && System.currentTimeMillis() - comboTime > 1500) {
            comboShown = false;
            comboCount = 0;
        }
        for (int i = 0; i < popupCount; ++i) {
            if (--popupTimers[i] <= 0) {
                for (int j = i + 1; j < popupCount; ++j) {
                    popupValues[j - 1] = popupValues[j];
                    popupTimers[j - 1] = popupTimers[j];
                    popupTypes[j - 1] = popupTypes[j];
                }
                --popupCount;
                // The next popup has moved into slot i, so it is checked again.
                --i;
            }
        }
        if (hintTimer > 0) {
            --hintTimer;
        }
        if (achievementTimer > 0) {
            --achievementTimer;
        }
    }

    // ---- Drawing ----

    static boolean isLowDetail() {
        // Low detail when the heap the runtime has claimed is under 1 MiB.
        return Runtime.getRuntime().totalMemory() < 1048576;
    }

    /**
     * Fills a rectangle with a translucent colour; drawn as an image, which every host blends.
     */
    static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // A full-screen fill allocates 76,800 ints on each call.
        final int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A copy of image with colour from (RGB) replaced by to.
     */
    static Image recolor(Image image, int from, int to) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; ++i) {
            // Only the RGB part is compared and replaced; each pixel keeps its alpha.
            if ((pixels[i] & 0xFFFFFF) == (from & 0xFFFFFF)) {
                pixels[i] = (pixels[i] & 0xFF000000) | (to & 0xFFFFFF);
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    static Sprite getSprite(int id) {
        return items[id];
    }

    static void render() {
        final Graphics g = Actor.graphics;
        g.setClip(0, 0, 320, 240);
        g.setFont(font);
        drawMap(g);
        // Off the playing screens the world stands still, so nothing animates.
        final boolean wasPaused = paused;
        if (currentScreen != PLAY && currentScreen != FINISHER) {
            // drawScreenActor checks paused, so screen actors do not advance here.
            paused = true;
        }
        drawActors();
        drawEffects(g);
        if (specialMode == 1) {
            fillAlphaRect(g, 0x60000000 | specialColor, 0, 0, 320, 240);
        } else if (specialMode == 2) {
            drawScreenActor(specialActor);
        }
        if (flashMode == 1) {
            drawScreenActor(flashActor);
        } else if (flashMode == 2) {
            fillAlphaRect(g, Math.max(0, 220 - frameCount * 30) << 24 | 0xFFFFFF, 0, 0, 320, 240);
        }
        if (slowOverlay > 0) {
            fillAlphaRect(g, slowOverlay << 24 | 0x2040A0, 0, 0, 320, 240);
        }
        // Restored before the HUD, so the tick's own pause setting is unchanged.
        paused = wasPaused;
        drawHud(g);
        drawScreen(g);
        if (fadeState != 0) {
            final int half = Math.max(1, fadeLength / 2);
            // Alpha peaks when fadeTicks reaches half the length. For a length of 20, ticks 20
            // gives 0, ticks 10 gives 255 and ticks 0 gives 0 again.
            final int alpha = 255 - Math.min(255, Math.abs(fadeTicks - half) * 255 / half);
            fillAlphaRect(g, alpha << 24 | fadeColor, 0, 0, 320, 240);
        }
    }

    private static void drawMap(Graphics g) {
        g.setColor(0x202838);
        g.fillRect(0, 0, 320, 240);
        // Partly visible tiles at both edges are drawn: cameraX 30 draws columns 1 to 17.
        for (int row = cameraY / 20; row <= (cameraY + 239) / 20; ++row) {
            for (int col = cameraX / 20; col <= (cameraX + 319) / 20; ++col) {
                final int tile = getTile(col, row);
                // Even cells of floor tiles share one colour; only odd cells tell tile 1 from tile
                // 0.
                g.setColor(tile == 20 ? 0x485068 : tile == 21 ? 0x806040 : ((col + row) & 1) == 0 ? 0x8C8070 : tile == 1 ? 0x807868 : 0x968A78);
                g.fillRect(col * 20 - cameraX, row * 20 - cameraY, 20, 20);
            }
        }
    }

    /**
     * Draws the actors and their held children by layer (lifetime), lower on screen in front.
     */
    private static void drawActors() {
        // Room for one held child per actor.
        final Actor[] list = new Actor[actorCount * 2];
        int n = 0;
        for (int i = 0; i < actorCount; ++i) {
            final Actor a = actors[i];
            if (a != null) {
                list[n++] = a;
                // The same sleep rule as updateWorld, so a child that is not updated is not drawn.
                if (a.held != null && (a.held.flags & 32) == 0) {
                    list[n++] = a.held;
                }
            }
        }
        // The insertion sort is stable, so actors with equal layer and height keep their list
        // order. A held child is placed by its own layer and height, not next to its holder.
        for (int i = 1; i < n; ++i) {
            final Actor a = list[i];
            int j = i - 1;
            while (j >= 0 && (list[j].lifetime > a.lifetime || list[j].lifetime == a.lifetime && list[j].posY > a.posY)) {
                list[j + 1] = list[j];
                --j;
            }
            list[j + 1] = a;
        }
        for (int i = 0; i < n; ++i) {
            list[i].updateAndDraw();
        }
    }

    /**
     * Actors placed in screen space: drawn with no camera and advanced here.
     */
    private static void drawScreenActor(Actor a) {
        a.draw(0, 0);
        if (!paused) {
            a.advanceFrame();
        }
    }

    private static void drawEffects(Graphics g) {
        for (int i = 0; i < effects.length; ++i) {
            final int[] e = effects[i];
            if (e[4] != 0) {
                // Addition binds tighter than the shift, so the 8.8 offset is added to the 8.8
                // position first and only the sum becomes pixels. A distance of 10 px (0x0A00)
                // along 90 degrees adds nothing to x, since cos(90) is 0, and adds 10 to y.
                final int x = e[0] + (e[9] * cos(e[3]) >> 8) >> 8;
                final int y = e[1] + (e[9] * sin(e[3]) >> 8) >> 8;
                items[e[2]].drawFrame(g, e[5], e[6], x, y - 30, 0, cameraX, cameraY);
            }
        }
    }

    private static void drawBar(Graphics g, int x, int y, int w, int value, int max, int color) {
        g.setColor(0x000000);
        g.fillRect(x - 1, y - 1, w + 2, 7);
        g.setColor(color);
        // The fill is clamped to 0..max: 30 of 100 over 100 px gives 30 px. With max 0, only the
        // frame is drawn.
        g.fillRect(x, y, max > 0 ? w * Math.max(0, Math.min(value, max)) / max : 0, 5);
    }

    private static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    private static void drawHud(Graphics g) {
        drawBar(g, 30, 4, 100, playerHp, playerMaxHp, 0xE03030);
        drawBar(g, 30, 12, 80, playerMana, playerMaxMana, 0x3070F0);
        drawBar(g, 30, 20, 60, expToNext > 0 ? experience : 1, expToNext > 0 ? expToNext : 1, 0xE0C020);
        // Levels are stored from 0 and shown from 1.
        drawText(g, "LV" + (playerLevel + 1), 4, 4, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        drawText(g, "$" + money, 140, 4, Graphics.TOP | Graphics.LEFT, 0xFFE060);
        final Actor target = lastHitActor;
        if (target != null && !target.dead && target.maxLife > 0) {
            drawBar(g, 210, 4, 100, target.shownLife, target.maxLife, 0xF08020);
        }
        if (comboShown && comboCount > 1) {
            drawText(g, comboCount + " HITS", 312 - comboTimer, 72, Graphics.TOP | Graphics.RIGHT, 0xFFD040);
        }
        for (int i = 0; i < popupCount; ++i) {
            // Indexed by popup type; types 4 to 8 draw nothing.
            final String[] labels = {"LEVEL UP!", "+" + popupValues[i] + " EXP", "+" + popupValues[i] + " HP", "+" + popupValues[i] + " MP", "", "", "", "", "", "+" + popupValues[i] + " $", "NO MANA"};
            // Each popup rises a pixel per three ticks as its timer falls, and each later one sits
            // 12 pixels higher.
            drawText(g, labels[popupTypes[i]], player.posX - cameraX, player.posY - cameraY - 80 - (70 - popupTimers[i]) / 3 - i * 12, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }
        if (hintTimer > 0 && hintId < texts.length) {
            drawBox(g, 30, 0x203060, texts[hintId]);
        }
        if (achievementTimer > 0) {
            drawText(g, "ACHIEVEMENT " + (achievementShown + 1) + " UNLOCKED", 160, 140, Graphics.TOP | Graphics.HCENTER, 0x80FF80);
        }
    }

    /**
     * A translucent band across the screen with a line of white text in it.
     */
    private static void drawBox(Graphics g, int y, int color, String text) {
        fillAlphaRect(g, 0xC0000000 | color, 8, y, 304, 36);
        drawText(g, text, 160, y + 8, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
    }

    private static void drawScreen(Graphics g) {
        switch (currentScreen) {
            case DIALOG:
                // tick closes this screen in the same tick that dialogLine passes dialogEnd, so
                // the index stays in range.
                drawBox(g, 188, 0x000000, texts[dialogLine]);
                drawText(g, "5", 306, 210, Graphics.TOP | Graphics.RIGHT, 0xA0A0A0);
                break;
            case FINISHER:
                g.setColor(0x000000);
                g.fillRect(0, 0, 320, 24);
                g.fillRect(0, 216, 320, 24);
                break;
            case DEATH:
                drawBox(g, 90, 0x400000, "YOU FELL - 5 TO RETRY");
                break;
            case CLEAR:
                drawBox(g, 90, 0x004000, "STAGE " + stage + " CLEAR - 5 GOES ON");
                break;
            case REVIVE:
                drawBox(g, 90, 0x003040, "REVIVE POINT - 5 RESTORES YOU");
                break;
            case END:
                drawBox(g, 90, 0x202020, "THE END - " + killCount + " DEFEATED");
                break;
            default:
                break;
        }
    }
}
