/*
 * Checks the game's rules by calling the static members of Game directly. Before each check,
 * Emu.boot or Emu.stage sets up that shared static state, so no test depends on what an earlier
 * one left behind. Time moves forward only through Game.tick or Emu.ticks, and each check then
 * reads Game's public fields to see the result of those ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on: numbers, keys, the actor list, the map, dialogue, effects, fades
 * and levels.
 */
public class RulesTest {
    @Test
    public void randomStaysInItsHalfOpenRangeAndAnEmptyRangeGivesItsStart() {
        Emu.boot();
        boolean low = false, high = false;
        // With 2000 draws from three possible values, missing 3 or 5 by chance has odds of about
        // (2/3)^2000, so the low and high flags check that both ends are reached.
        for (int i = 0; i < 2000; ++i) {
            final int r = Game.random(3, 6);
            assertTrue(r >= 3 && r < 6);
            low |= r == 3;
            high |= r == 5;
        }
        assertTrue(low && high);
        // When the bounds are equal or reversed, the start comes back: random(9, 2) gives 9.
        assertEquals(15, Game.random(15, 15));
        assertEquals(9, Game.random(9, 2));
    }

    @Test
    public void anglesRunClockwiseFromTheRightAndSinesAreScaledBy256() {
        // Each row is {dx, dy, expected degrees}: a positive dy gives 90 and a negative one gives
        // 270.
        final int[][] directions = {{1, 0, 0}, {1, 1, 45}, {0, 1, 90}, {-1, 1, 135}, {-1, 0, 180}, {-1, -1, 225}, {0, -1, 270}, {1, -1, 315}};
        for (int[] d : directions) {
            // Scaling by 30 checks that the angle depends on the direction only, not the length.
            assertEquals(d[2], Game.angleOf(d[0] * 30, d[1] * 30));
        }
        assertEquals(256, Game.sin(90));
        assertEquals(-256, Game.cos(180));
        // 390 gives the same value as 30 and -90 the same as 270, so sin accepts degrees outside 0
        // to 359.
        assertEquals(Game.sin(30), Game.sin(390));
        assertEquals(Game.sin(-90), Game.sin(270));
    }

    @Test
    public void aKeyCountsAsPressedForOneTickAndTwiceQuicklyAsADoubleTap() {
        Emu.stage(0);
        Game.press(64);
        Game.tick();
        // press(64) is read back through 8256 by the key queries. On the first tick the key is
        // both pressed and held, but not repeated, because no earlier tap came before it.
        assertTrue(Game.keyPressed(8256) && Game.keyHeld(8256) && !Game.keyRepeated(8256));
        // Pressing again without a release keeps the key held, but "pressed" lasts only one tick.
        Game.press(64);
        Game.tick();
        assertFalse(Game.keyPressed(8256));
        assertTrue(Game.keyHeld(8256));
        Game.release(64);
        Game.tick();
        assertFalse(Game.keyHeld(8256));
        // A release followed by a press on the very next tick counts as a double tap.
        Game.press(64);
        Game.tick();
        assertTrue(Game.keyRepeated(8256));
        Game.release(64);
        // Ten ticks between the release and the next press is too long a gap for a double tap.
        Emu.ticks(10);
        Game.press(64);
        Game.tick();
        assertFalse(Game.keyRepeated(8256));
        // clearInput drops the held state at once, without waiting for a tick.
        Game.clearInput();
        assertFalse(Game.keyHeld(8256));
    }

    @Test
    public void removingAnActorFreesItsSlotYetItsRecordStaysFindable() {
        Emu.stage(1);
        final Actor grunt = Game.findActor(11);
        final int count = Game.actorCount;
        Game.removeActor(grunt);
        // Removing null or an actor that was never added changes nothing.
        Game.removeActor(null);
        Game.removeActor(new Actor());
        assertTrue(grunt.dead);
        assertSame(grunt, Game.findActor(11));
        final Actor spark = new Actor();
        Game.addActor(spark);
        // The count matches the starting count, so the one removal freed a slot and the new actor
        // took it.
        assertEquals(count, Game.actorCount);
        assertNull(Game.findActor(999));
    }

    @Test
    public void outsideTheMapIsWallAndWritesThereAreIgnored() {
        Emu.stage(0);
        // Both -1 and mapCols, the first column past the edge, read as 20, while a tile inside the
        // map reads 0.
        assertEquals(20, Game.getTile(-1, 7));
        assertEquals(20, Game.getTile(Game.mapCols, 7));
        assertEquals(0, Game.getTile(3, 7));
        Game.setTile(-1, 7, 0);
        assertEquals(20, Game.getTile(-1, 7));
    }

    @Test
    public void membershipTestsLeaveOutTheAlly() {
        Emu.stage(5);
        assertFalse(Game.isEnemy(Game.findActor(3)));
        assertTrue(Game.isEnemy(Game.findActor(21)) && Game.isBoss(Game.findActor(21)));
        assertFalse(Game.isBoss(Game.findActor(11)));
        Emu.stage(3);
        assertTrue(Game.isTrap(Game.findActor(21)) && Game.isTrap(Game.findActor(31)));
        assertFalse(Game.isTrap(Game.findActor(11)));
    }

    @Test
    public void aDialogueWithoutLinesDoesNotStartAndAClosingOneLeadsToStageClear() {
        Emu.stage(1);
        // These ranges are rejected: a negative one, a start after the end (5 to 4), and an end
        // equal to texts.length.
        assertFalse(Game.startDialog(2, 1, -1, -1));
        assertFalse(Game.startDialog(2, 1, 5, 4));
        assertFalse(Game.startDialog(2, 1, 0, Game.texts.length));
        // The one-line range 5 to 5 starts; a single fire tap then closes it and the screen moves
        // to CLEAR.
        assertTrue(Game.startDialog(3, 1, 5, 5));
        Game.setScreen(Game.DIALOG);
        Emu.tap(Emu.FIRE);
        assertEquals(Game.CLEAR, Game.currentScreen);
    }

    @Test
    public void anEffectTravelsUpToItsLimitThenEnds() {
        Emu.stage(0);
        // Positions are shifted left by 8, and the returned slot indexes effects. Column 4 holds 1
        // while the effect is live.
        final int slot = Game.addEffect(100 << 8, 150 << 8, 9, Game.player, 0, 1, 1, 5, 0, 3 << 8, 7 << 8);
        assertEquals(1, Game.effects[slot][4]);
        Emu.ticks(3);
        assertEquals(7 << 8, Game.effects[slot][9]);
        // moveEffect sets column 0 and leaves the effect live; three more ticks then end it.
        Game.moveEffect(slot, 120 << 8, 150 << 8);
        assertEquals(120 << 8, Game.effects[slot][0]);
        assertEquals(1, Game.effects[slot][4]);
        Emu.ticks(3);
        assertEquals(0, Game.effects[slot][4]);
    }

    @Test
    public void aFadeCoversTheScreenHalfwayThenClears() {
        Emu.stage(0);
        // With the arguments 2, 10, 0, fading stays true for four ticks and ends on the fifth,
        // halfway through the 10. fadeState holds 2 until five more ticks return it to 0.
        Game.startFade(2, 10, 0);
        assertTrue(Game.fading);
        Emu.ticks(4);
        assertTrue(Game.fading);
        Game.tick();
        assertFalse(Game.fading);
        assertEquals(2, Game.fadeState);
        Emu.ticks(5);
        assertEquals(0, Game.fadeState);
    }

    @Test
    public void everySpriteLoadsAndEachOverlayLastsAsLongAsTheStateItFollows() {
        Emu.boot();
        for (int id : Constants.spriteIds) {
            // Negative ids have no sprite, so they are skipped.
            assertTrue(id < 0 || Game.items[id] != null);
        }
        assertTrue(Game.items[30].imageBanks[0][0] != null && Game.items[3].imageBanks[0][49] != null);
        assertTrue(Game.items[21].imageBanks[0][0] != null);
        // {sprite, state} of an actor, then {sprite, sequence} drawn over it step by step
        final int[][] overlays = {{30, 18, 30, 58}, {30, 61, 12, 0}, {30, 59, 13, 3}, {30, 59, 16, 3}, {5, 17, 9, 0},
            {5, 17, 16, 0}, {5, 17, 13, 1}, {5, 23, 16, 1}, {5, 23, 13, 2}, {5, 23, 15, 3}, {3, 16, 3, 25}, {3, 17, 3, 26}};
        // The overlay's sequence needs at least as many frames as the actor state it is drawn
        // over, so it never runs out first.
        for (int[] o : overlays) {
            assertTrue(Game.items[o[2]].getFrameCount(o[3]) >= Game.items[o[0]].getFrameCount(o[1]));
        }
        // Each colour table needs at least one entry for every frame of the sequence it colours.
        assertTrue(Game.skillColors.length >= Game.items[30].getFrameCount(59));
        assertTrue(Game.bossColorsA.length >= Game.items[5].getFrameCount(17));
        assertTrue(Game.bossColorsB.length >= Game.items[5].getFrameCount(23));
    }

    @Test
    public void theTrailsTranslucentImagesKeepTheTransparentEntryClear() {
        Emu.boot();
        final int[] pixel = new int[1];
        // the player's body as its trail draws it, built at the start: the corner beside the head
        Game.items[30].alphaBanks[0][0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The top byte of the pixel is its alpha, and 0 means fully transparent.
        assertEquals(0, pixel[0] >>> 24);
    }

    @Test
    public void levelsStopAtTheCap() {
        Emu.stage(0);
        // Starting from 47, the first level-up reaches 48 with experience still needed. The second
        // reaches 49, which sets expToNext to -1, and any further call has no effect.
        Game.playerLevel = 47;
        Game.levelUp();
        assertEquals(48, Game.playerLevel);
        assertTrue(Game.expToNext > 0);
        Game.levelUp();
        assertEquals(49, Game.playerLevel);
        assertEquals(-1, Game.expToNext);
        assertEquals(4, Game.skillLevels[0]);
        Game.levelUp();
        assertEquals(49, Game.playerLevel);
        // At the cap, the next tick clears any experience gained.
        Game.experience = 500;
        Game.tick();
        assertEquals(0, Game.experience);
    }
}
