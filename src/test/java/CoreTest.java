/*
 * Starts games through Emu and checks the opening, walking, dashing, walls, the camera and pausing
 * by reading positions, camera fields and one back-buffer pixel after chosen ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start, walking, dashing, walls, the camera and pausing.
 */
public class CoreTest {
    @Test
    public void startsOnStageZeroWithTheOpeningDialogueAndThePlayerDrawn() {
        Emu.boot();
        Game.newGame();
        assertEquals(0, Game.stage);
        assertEquals(Game.DIALOG, Game.currentScreen);
        // Stage 0 opens on the first entry of levelDialogs.
        assertEquals(Constants.levelDialogs[0], Game.dialogLine);
        Game.tick();
        final int[] pixel = new int[1];
        // the shirt of the player's body image, 30 pixels above its feet
        Game.backBuffer.getRGB(pixel, 0, 1, Game.player.posX - Game.cameraX, Game.player.posY - Game.cameraY - 30, 1, 1);
        // The mask drops the alpha byte of the ARGB value getRGB returns.
        assertEquals(0x3366CC, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void heldDirectionsWalkAllFourWays() {
        Emu.stage(0);
        final Actor p = Game.player;
        Emu.teleport(200, 160);
        final int[][] moves = {{Emu.RIGHT, 1, 0}, {Emu.LEFT, -1, 0}, {Emu.UP, 0, -1}, {Emu.DOWN, 0, 1}};
        for (int[] move : moves) {
            final int x = p.posX, y = p.posY;
            Emu.hold(move[0]);
            Emu.ticks(6);
            Emu.release(move[0]);
            // Checked right after release, before any tick, so the player is still in walking
            // state 2.
            assertEquals(2, p.state);
            assertTrue(Integer.signum(p.posX - x) == move[1] && Integer.signum(p.posY - y) == move[2]);
            Emu.ticks(3);
        }
    }

    @Test
    public void aDoubleTapDashesFasterThanWalking() {
        Emu.stage(0);
        final Actor p = Game.player;
        Emu.teleport(100, 160);
        Emu.dash();
        assertEquals(3, p.state);
        final int x = p.posX;
        Game.tick();
        // A dash covers 10 pixels a tick.
        assertEquals(10, p.posX - x);
    }

    @Test
    public void wallsStopTheBodyOrSlideItPastACorner() {
        Emu.stage(0);
        final Actor p = Game.player;
        Emu.teleport(200, 112);
        Emu.hold(Emu.UP);
        Emu.ticks(8);
        Emu.release(Emu.UP);
        // The wall above stops the body by y 105 however long up is held.
        assertTrue(p.posY >= 105);
        // one wall tile whose lower edge the body's right side meets: it slides down past it
        Game.setTile(12, 7, 20);
        Emu.teleport(225, 162);
        Emu.hold(Emu.RIGHT);
        Emu.ticks(6);
        Emu.release(Emu.RIGHT);
        assertTrue(p.posY > 162);
    }

    @Test
    public void theCameraFollowsThePlayerAndHoldsAtALimit() {
        Emu.stage(4);
        final Actor p = Game.player;
        Emu.teleport(350, 160);
        Emu.ticks(8);
        // With no limit the camera keeps the player 160 pixels from its left edge, within 2.
        assertEquals(p.posX - 160, Game.cameraX, 2);
        Game.limitRight = 500;
        Emu.hold(Emu.RIGHT);
        Emu.ticks(30);
        Emu.release(Emu.RIGHT);
        // Against limitRight 500 the camera stops at 500 - 320 = 180, and the player at most at
        // 490.
        assertEquals(180, Game.cameraX);
        assertTrue(p.posX <= 490);
        assertEquals(180, Game.viewBounds[0]);
    }

    @Test
    public void pausingTheMidletFreezesTheWorldAndResumingGoesOn() {
        Emu.stage(0);
        final Actor p = Game.player;
        Emu.hold(Emu.RIGHT);
        Emu.ticks(3);
        final GameMIDlet midlet = new GameMIDlet();
        // pauseApp only sets Game.paused; startApp is not called since it would build a
        // GameScreen, start its loop thread and set the display.
        midlet.pauseApp();
        final int x = p.posX, ticks = p.totalTicks, frames = Game.frameCount;
        Emu.ticks(10);
        assertEquals(x, p.posX);
        assertEquals(ticks, p.totalTicks);
        assertEquals(frames, Game.frameCount);
        // Clearing the flag directly is the part of startApp this test needs.
        Game.paused = false;
        Emu.ticks(3);
        Emu.release(Emu.RIGHT);
        assertTrue(p.posX > x && p.totalTicks > ticks);
    }
}
