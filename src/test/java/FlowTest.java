/*
 * Walks the player through stage scripts with Emu and checks what areas, arenas, camera limits,
 * triggers, switches, traps, dialogue, death and stage ends do to Game and Actor state. Each case
 * puts the player at a spot with Emu.teleport, ticks, and reads Game's statics or actors got by
 * findActor, whose ids belong to the stage loaded. The helpers test the awake bits, run a defeat
 * the way CombatTest does, and count passive trap pieces by type and order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Areas, arenas, limits, triggers, switches, traps, the tutorial, dialogue, death and retry, the
 * end of a stage and the ally.
 */
public class FlowTest {
    private static boolean awake(Actor a) {
        // Awake means flag 16 set and flags 32 and 128 clear; Emu.awake also clears 512, which
        // this does not check.
        return (a.flags & 16) != 0 && (a.flags & (32 | 128)) == 0;
    }

    private static void kill(Actor a) {
        // Zero life with state 11 starts the defeat, as in CombatTest.
        a.life = 0;
        a.setState(11);
    }

    @Test
    public void anAreaLocksWakesItsEnemiesAndReleasesOnceCleared() {
        Emu.stage(1);
        final Actor area = Game.findActor(10);
        Emu.teleport(395, 160);
        // Entering area 10 makes it current within four ticks.
        assertTrue(Emu.until(4, () -> Game.currentArea == area));
        assertTrue(awake(Game.findActor(11)) && awake(Game.findActor(12)));
        Emu.hold(Emu.RIGHT);
        Emu.ticks(40);
        Emu.release(Emu.RIGHT);
        // The locked area holds the camera at 240 and the player at most at 550, 10 short of the
        // view's right edge at 560.
        assertEquals(240, Game.cameraX);
        assertTrue(Game.player.posX <= 550);
        kill(Game.findActor(11));
        kill(Game.findActor(12));
        assertTrue(Emu.until(40, () -> area.dead));
        assertNull(Game.currentArea);
        // Clearing leaves cameraState 18 and sets areaCleared.
        assertEquals(18, Game.cameraState);
        assertTrue(Game.areaCleared);
    }

    @Test
    public void anArenaHoldsTheCameraAndRunsThePatrolRhythmAndTheRunner() {
        Emu.stage(1);
        Emu.teleport(995, 160);
        assertTrue(Emu.until(4, () -> Game.currentArea == Game.findActor(20)));
        assertEquals(0, Game.cameraState);
        assertEquals(3, Actor.nearbyCount);
        final Actor runner = Game.findActor(23);
        // The runner starts outside the 320-pixel view, on either side of the camera.
        assertTrue(runner.posX < Game.cameraX || runner.posX > Game.cameraX + 320);
        // patrolPhase runs 1, then 2, then back to 0, each step within its bound.
        assertTrue(Emu.until(70, () -> Actor.patrolPhase == 1));
        assertTrue(Emu.until(32, () -> Actor.patrolPhase == 2));
        assertTrue(Emu.until(12, () -> Actor.patrolPhase == 0));
        assertTrue(Emu.until(90, () -> runner.state == 2));
        // Cleared mid-rhythm, the arena leaves no phase behind for the next area's grunts.
        assertTrue(Emu.until(70, () -> Actor.patrolPhase == 1));
        // Killing 21, 22 and 24, without the runner 23, is enough to end arena 20.
        kill(Game.findActor(21));
        kill(Game.findActor(22));
        kill(Game.findActor(24));
        assertTrue(Emu.until(40, () -> Game.findActor(20).dead));
        assertEquals(0, Actor.patrolPhase);
    }

    @Test
    public void aLimitHoldsTheCameraWhileInViewAndTheEntranceMoves() {
        Emu.stage(1);
        Emu.teleport(700, 160);
        Game.tick();
        // Near x 700 the left limit is 600.
        assertEquals(600, Game.limitLeft);
        Emu.hold(Emu.LEFT);
        Emu.ticks(30);
        Emu.release(Emu.LEFT);
        assertEquals(600, Game.cameraX);
        // Camera at the limit and the player 10 pixels inside it, as on the right.
        assertTrue(Game.player.posX >= 610);
        Emu.teleport(1300, 160);
        Emu.ticks(2);
        // Out at 1300 the limit no longer applies and limitLeft is 0.
        assertEquals(0, Game.limitLeft);
        Emu.stage(3);
        Emu.teleport(2705, 160);
        Emu.ticks(2);
        // On stage 3 the entrance moves to 2700 and actor 42 goes.
        assertEquals(2700, Game.entryX);
        assertTrue(Game.findActor(42).dead);
    }

    @Test
    public void triggersSaveACheckpointSetAValueRunEventsShakeAndGo() {
        Emu.stage(1);
        final Actor checkpoint = Game.findActor(26);
        Emu.teleport(1255, 160);
        // Touching checkpoint 26 removes it within three ticks.
        assertTrue(Emu.until(3, () -> checkpoint.dead));
        assertTrue(Game.checkpointSaved);
        // Slot A keeps player x 1250 and slot C keeps 1180, the left limit a retry restores.
        assertEquals(30, Game.checkpointData[Game.saveSlotGroup]);
        assertEquals(1250, Game.checkpointData[Game.saveSlotA]);
        assertEquals(1180, Game.checkpointData[Game.saveSlotC]);
        Emu.stage(2);
        Emu.teleport(455, 160);
        Emu.ticks(2);
        // A value trigger sets eventValue to 1.
        assertEquals(1, Game.eventValue);
        Emu.teleport(625, 160);
        Emu.ticks(2);
        assertTrue(awake(Game.findActor(44)) && awake(Game.findActor(45)));
        assertEquals(Game.DIALOG, Game.currentScreen);
        assertEquals(35, Game.dialogLine);
        Game.setScreen(Game.PLAY);
        Emu.teleport(805, 160);
        Game.tick();
        // A shake trigger sets Game.shake.
        assertTrue(Game.shake > 0);
        Emu.teleport(2205, 160);
        Emu.ticks(2);
        // At 2205 actor 43 is removed.
        assertTrue(Game.findActor(43).dead);
    }

    @Test
    public void aDialogueOpensScreen21StepsOnFireAndThenRunsItsEvent() {
        Emu.stage(2);
        Game.eventValue = 1;
        Emu.add(2, 99, 300, 100, 0, 21, 0, 0, 0, 20, 120, 0, 5, 0, 33, 34);
        Emu.teleport(305, 160);
        Emu.ticks(2);
        assertEquals(Game.DIALOG, Game.currentScreen);
        assertEquals(33, Game.dialogLine);
        final int x = Game.player.posX;
        Emu.hold(Emu.RIGHT);
        Emu.ticks(5);
        Emu.release(Emu.RIGHT);
        // Movement is held off while the dialogue is open.
        assertEquals(x, Game.player.posX);
        Emu.tap(Emu.FIRE);
        assertEquals(34, Game.dialogLine);
        Emu.tap(Emu.FIRE);
        // the end of the lines runs event 5: it wakes the ambush and opens its own line
        assertTrue(awake(Game.findActor(44)));
        assertEquals(35, Game.dialogLine);
        Emu.tap(Emu.FIRE);
        assertEquals(Game.PLAY, Game.currentScreen);
    }

    @Test
    public void aDoorFadesOutThenPutsThePlayerPastItsTarget() {
        Emu.stage(3);
        Emu.teleport(1985, 160);
        Emu.hold(Emu.RIGHT);
        // Walking into the door starts a fade within six ticks.
        assertTrue(Emu.until(6, () -> Game.fading));
        Emu.release(Emu.RIGHT);
        assertTrue(Emu.until(30, () -> !Game.fading));
        Game.tick();
        assertEquals(2640, Game.player.posX);
        // The camera lands with the player 160 pixels in, 2640 - 160 = 2480, and the fade-in then
        // finishes.
        assertEquals(2640 - 160, Game.cameraX);
        assertTrue(Emu.until(30, () -> Game.fadeState == 0));
    }

    @Test
    public void switchesEnableTheirTargetsOnFireOutsideFightsOrOnceTheirLinkFalls() {
        Emu.stage(2);
        Emu.teleport(1950, 150);
        Emu.hold(Emu.RIGHT);
        Emu.ticks(30);
        Emu.release(Emu.RIGHT);
        // Before the switch a limit at 2120 keeps the player 10 pixels short of it.
        assertEquals(2120, Game.limitRight);
        assertTrue(Game.player.posX <= 2110);
        Emu.teleport(1950, 150);
        Game.tick();
        Emu.tap(Emu.FIRE);
        Emu.ticks(2);
        // Key 5 at the switch removes the limit and its target, actor 40.
        assertEquals(0, Game.limitRight);
        assertTrue(Game.findActor(40).dead);
        Emu.stage(3);
        Emu.teleport(2800, 150);
        // With area 10 set as current a fight is on, and the switch waits.
        Game.currentArea = Game.findActor(10);
        Game.tick();
        assertFalse(Game.findActor(43).dead);
        Game.currentArea = null;
        // Once no area is current it fires within three ticks and area 44 starts.
        Emu.ticks(3);
        assertTrue(Game.findActor(43).dead);
        assertTrue(Emu.until(4, () -> Game.currentArea == Game.findActor(44)));
        Emu.teleport(3200, 150);
        Game.tick();
        assertFalse(Actor.cleared);
        // The last switch waits for its link, actor 46, to be spent.
        Game.findActor(46).spent = true;
        Emu.ticks(3);
        assertTrue(Actor.cleared);
    }

    @Test
    public void trapsSnapAndABrokenFenceFreesItsWallsAndWakesItsLink() {
        Emu.stage(2);
        final Actor trap = Game.findActor(11);
        Emu.teleport(330, 152);
        // The trap snaps into state 7 as the player steps near.
        assertTrue(Emu.until(3, () -> trap.state == 7));
        assertTrue(Emu.until(12, () -> trap.dead));
        // Its tile at 55, 7 becomes 21.
        assertEquals(21, Game.getTile(55, 7));
        Emu.teleport(1068, 170);
        for (int i = 0; i < 3; ++i) {
            // Three swings, 12 ticks apart, break fence 31.
            Emu.tap(Emu.FIRE);
            Emu.ticks(12);
        }
        assertTrue(Emu.until(20, () -> Game.findActor(31).dead));
        // Broken, the fence sets tile 55, 7 to 0 and wakes actor 32.
        assertEquals(0, Game.getTile(55, 7));
        assertTrue(awake(Game.findActor(32)));
    }

    @Test
    public void rowAndWaveTrapsFireTheirPiecesInOrderThenLetTheArenaClear() {
        Emu.stage(3);
        Emu.teleport(1295, 160);
        assertTrue(Emu.until(4, () -> Game.currentArea == Game.findActor(20)));
        Game.tick();
        // The arena holds 8 passive type-18 and 9 passive type-19 pieces.
        assertEquals(8, count(18, true));
        assertEquals(9, count(19, true));
        // Pieces of order -1 fire first; those of order -2 only after.
        assertTrue(Emu.until(30, () -> firing(-1)));
        assertFalse(firing(-2));
        assertTrue(Emu.until(30, () -> firing(-2)));
        // The arena ends by itself within 400 ticks.
        assertTrue(Emu.until(400, () -> Game.currentArea == null));
        Emu.teleport(1695, 160);
        assertTrue(Emu.until(4, () -> Game.currentArea == Game.findActor(30)));
        assertTrue(Emu.until(40, () -> count(20, true) > 0));
        final Actor piece = Emu.first(20);
        // Wave pieces move 1792 / 256 = 7 pixels a tick in the 8-bit fixed point Emu.put uses for
        // worldX, rightward from left of the view and leftward otherwise.
        assertEquals(piece.posX < Game.cameraX ? 1792 : -1792, piece.velX);
        // the arena waits for the last pieces of the wave to leave
        assertTrue(Emu.until(400, () -> Game.currentArea == null));
        assertEquals(0, count(20, true));
    }

    private static int count(int type, boolean passive) {
        // Counts actors of a type and passive flag over the live slots, skipping nulls.
        int n = 0;
        for (int i = 0; i < Game.actorCount; ++i) {
            final Actor a = Game.actors[i];
            if (a != null && a.type == type && a.passive == passive) {
                ++n;
            }
        }
        return n;
    }

    private static boolean firing(int order) {
        // True if any passive type-18 piece of the given order is in state 1.
        for (int i = 0; i < Game.actorCount; ++i) {
            final Actor a = Game.actors[i];
            if (a != null && a.passive && a.type == 18 && a.subtype == order && a.state == 1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theTutorialShowsItsHintKeepsTheDummyUpUntilTheMoveThenPassesOn() {
        Emu.stage(0);
        final Actor dummy = Game.findActor(32);
        Emu.teleport(975, 160);
        assertTrue(Emu.until(4, () -> Game.currentScreen == Game.DIALOG));
        assertEquals(21, Game.dialogLine);
        Emu.tap(Emu.FIRE);
        assertTrue(awake(dummy));
        Game.tick();
        // After the prompt the player's held sprite is items[23].
        assertSame(Game.items[23], Game.player.held.sprite);
        dummy.life = 5;
        Game.tick();
        // Until the move is shown, the dummy's life is put back to max.
        assertEquals(dummy.maxLife, dummy.life);
        Emu.tap(Emu.FIRE);
        // The second tap shows hint 40 on a timer.
        assertEquals(40, Game.hintId);
        assertTrue(Game.hintTimer > 0);
        dummy.life = 5;
        Game.tick();
        // From then on damage to the dummy stays.
        assertEquals(5, dummy.life);
        kill(dummy);
        assertTrue(Emu.until(40, () -> Game.currentScreen == Game.DIALOG));
        assertEquals(22, Game.dialogLine);
        assertTrue(Game.findActor(12).dead);
    }

    @Test
    public void atNoHpThePlayerFallsThenRetriesFromTheCheckpoint() {
        Emu.stage(1);
        // Sets the checkpoint as in the trigger test.
        Emu.teleport(1255, 160);
        Emu.ticks(2);
        Emu.teleport(1500, 160);
        Game.playerHp = 0;
        Game.tick();
        // At zero HP the player falls into state 6.
        assertEquals(6, Game.player.state);
        assertTrue(Emu.until(40, () -> Game.currentScreen == Game.DEATH));
        Emu.tap(Emu.FIRE);
        assertEquals(Game.PLAY, Game.currentScreen);
        // Retry restores x 1250, full HP and the 1180 limit from the checkpoint.
        assertEquals(1250, Game.player.posX);
        assertEquals(Game.playerMaxHp, Game.playerHp);
        assertTrue(Game.findActor(11).dead);
        assertFalse(Game.findActor(31).dead);
        assertEquals(1180, Game.limitLeft);
        // without a checkpoint the stage starts over at its entry
        Emu.stage(2);
        Emu.teleport(700, 160);
        Game.playerHp = 0;
        assertTrue(Emu.until(40, () -> Game.currentScreen == Game.DEATH));
        Emu.tap(Emu.FIRE);
        assertEquals(60, Game.player.posX);
    }

    @Test
    public void afterACheckpointTheLastBlowOfAnAreaOpensTheReviveScreen() {
        Emu.stage(1);
        Emu.teleport(1255, 160);
        Emu.ticks(2);
        Emu.teleport(1595, 160);
        assertTrue(Emu.until(4, () -> Game.currentArea == Game.findActor(30)));
        Game.playerHp = 10;
        // Life is zeroed without state 11, yet the last blow of area 30 still brings up REVIVE.
        for (int id : new int[] {31, 32, 35}) {
            Game.findActor(id).life = 0;
        }
        assertTrue(Emu.until(3, () -> Game.currentScreen == Game.REVIVE));
        Emu.tap(Emu.FIRE);
        assertEquals(Game.playerMaxHp, Game.playerHp);
        assertEquals(1, Game.reviveState);
        assertEquals(Game.PLAY, Game.currentScreen);
    }

    @Test
    public void theExitEndsTheStageThroughItsClosingLinesAndTheLastStageEndsTheGame() {
        Emu.stage(1);
        Emu.teleport(3105, 160);
        Game.tick();
        // The exit marks the stage cleared and sets achievement bit 2 at once.
        assertTrue(Actor.cleared);
        assertTrue((Game.achievementFlags & 2) != 0);
        assertTrue(Emu.until(3, () -> Game.player.state == 8));
        assertTrue(Emu.until(40, () -> Game.currentScreen == Game.DIALOG));
        // The closing lines come from levelDialogs[6] for stage 1.
        assertEquals(Constants.levelDialogs[6], Game.dialogLine);
        Emu.tap(Emu.FIRE);
        assertEquals(Game.CLEAR, Game.currentScreen);
        Emu.tap(Emu.FIRE);
        assertEquals(2, Game.stage);
        // The next stage opens on its dialogue.
        assertEquals(Game.DIALOG, Game.currentScreen);
        Game.setScreen(Game.PLAY);
        Emu.teleport(3305, 160);
        assertTrue(Emu.until(40, () -> Game.currentScreen == Game.CLEAR));
        Emu.stage(6);
        Emu.teleport(1505, 160);
        // On stage 6 the exit ends the game.
        assertTrue(Emu.until(40, () -> Game.currentScreen == Game.END));
    }

    @Test
    public void theAllyJoinsFollowsLandsBlowsThatCountAndLeaves() {
        Emu.stage(5);
        final Actor ally = Game.findActor(3);
        // The ally starts asleep.
        assertFalse(awake(ally));
        Emu.teleport(205, 160);
        Emu.ticks(2);
        assertTrue(awake(ally));
        Emu.teleport(500, 160);
        final int far = Math.abs(ally.posX - Game.player.posX);
        Emu.ticks(40);
        // Left behind, the ally closes the gap within 40 ticks.
        assertTrue(Math.abs(ally.posX - Game.player.posX) < far);
        final Actor e = Emu.awake(11);
        Emu.put(e, ally.posX + 30, ally.posY);
        ally.facingLeft = false;
        ally.setState(13);
        // The ally's attack state 13 hurts an enemy.
        assertTrue(Emu.until(12, () -> e.life < e.maxLife));
        Emu.teleport(1805, 160);
        Emu.ticks(2);
        // At 1805 the ally leaves, with both flags 32 and 128 set.
        assertTrue((ally.flags & (32 | 128)) == (32 | 128));
    }
}
