/*
 * Plays fights through Emu one tick at a time and checks Game's statics and Actor fields after
 * each step. Every test begins with Emu.stage, which seeds Game.rng with 7 and starts a new game,
 * so each run repeats the same way. Keys go in by their lowest bit: Emu.FIRE taps number key 5,
 * Emu.UP key 2, and the bare masks 2, 8 and 512 tap keys 1, 3 and 9. Emu.until allows at most its
 * count of ticks and tests the condition before each one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Swings and combos, skills, the dodge, enemy attacks, rewards, pickups and levels.
 */
public class CombatTest {
    /**
     * Stage 1's first grunt, awake, right in front of the player.
     */
    private static Actor grunt() {
        Emu.stage(1);
        // At 0 no swing crits, so damage can be checked exactly against playerAttack.
        Game.critChance = 0;
        Emu.teleport(300, 160);
        // Emu.awake sets flag 16 and clears 32, 128 and 512, so the grunt acts without its area
        // having started.
        final Actor e = Emu.awake(11);
        // Thirty pixels right of the player on the same row, within the reach of a first swing.
        Emu.put(e, 330, 160);
        return e;
    }

    @Test
    public void aSwingHitsWithReactionEffectSparkComboAndHitStop() {
        final Actor e = grunt();
        Emu.tap(Emu.FIRE);
        assertEquals(9, Game.player.state);
        // The hit lands some ticks into the swing, so the check waits up to 6 of them.
        assertTrue(Emu.until(6, () -> e.life < e.maxLife));
        assertEquals(e.maxLife - Game.playerAttack, e.life);
        // pairsA maps player state 9 to reaction 5, the flinch of a grounded enemy.
        assertEquals(5, e.state);
        assertSame(e, Game.lastHitActor);
        assertEquals(1, Game.comboCount);
        assertEquals(1, Game.effects[e.shieldFx][4]);
        assertSame(Game.items[10], e.held.sprite);
        // cmdTable holds the grunt for two ticks after a first swing
        final int held = e.totalTicks;
        Game.tick();
        assertEquals(held, e.totalTicks);
        Game.tick();
        assertTrue(e.totalTicks > held);
    }

    @Test
    public void theComboTablesChainFourSwingsIntoTheFinisher() {
        grunt();
        final Actor p = Game.player;
        // cmdIdsFull pairs 9 to 10, 10 to 11 and 11 to 12 with key 5, and 12 to 15 with UP.
        final int[] chain = {9, 10, 11, 12};
        Emu.tap(Emu.FIRE);
        for (int i = 1; i < chain.length; ++i) {
            final int next = chain[i];
            Emu.tap(Emu.FIRE);
            assertTrue(Emu.until(12, () -> p.state == next));
        }
        Emu.tap(Emu.UP);
        // The finisher then steps through 15 to 18 with no further keys.
        for (int state = 15; state <= 18; ++state) {
            final int s = state;
            assertTrue(Emu.until(12, () -> p.state == s));
        }
        assertTrue(Emu.until(6, () -> Game.currentScreen == Game.FINISHER));
        // The FINISHER screen gives way to PLAY again within 150 ticks.
        assertTrue(Emu.until(150, () -> Game.currentScreen == Game.PLAY));
    }

    @Test
    public void aCritHitsHalfAgainAndShowsTheCritSpark() {
        final Actor e = grunt();
        // At 200 this swing is sure to crit.
        Game.critChance = 200;
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.until(6, () -> e.life < e.maxLife));
        // A crit deals playerAttack * 3 / 2 in integer division: an attack of 15 takes 22.
        assertEquals(e.maxLife - Game.playerAttack * 3 / 2, e.life);
        assertEquals(Game.items[27].getFrameCount(1), e.ammo);
        assertSame(Game.items[13], e.held.sprite);
    }

    @Test
    public void skillsPayManaAndFireBoltsSlamAndSpecial() {
        grunt();
        final Actor p = Game.player;
        final int mana = Game.playerMana;
        // Key 1 starts skill state 23 and takes skillTable[0][0][0] mana on the press tick itself.
        Emu.tap(2);
        assertEquals(23, p.state);
        assertEquals(mana - Game.skillTable[0][0][0], Game.playerMana);
        // One type-155 bolt per skill level plus one: skill level 2 gives three.
        assertTrue(Emu.until(12, () -> Emu.count(155) == Game.skillLevels[0] + 1));
        assertTrue(Emu.until(30, () -> p.state == 0));
        // Key 3 goes through state 26 into 24, the slam, to which cmdTable gives a screen shake of
        // 4.
        Emu.tap(8);
        assertEquals(26, p.state);
        assertTrue(Emu.until(12, () -> p.state == 24));
        assertTrue(Emu.until(30, () -> Game.specialMode == 1));
        assertTrue(Emu.until(20, () -> Emu.count(156) > 0));
        assertTrue(Emu.until(40, () -> p.state == 0));
        // Back to full mana so the special on key 9 can be paid.
        Game.playerMana = Game.playerMaxMana;
        // State 59 winds up into 30, which cmdTable gives the largest hit-stops, 3 and 6, and the
        // largest shake, 8.
        Emu.tap(512);
        assertEquals(59, p.state);
        assertTrue(Emu.until(30, () -> p.state == 30));
        assertTrue(Emu.until(6, () -> Game.flashMode == 2));
        assertTrue(Emu.until(6, () -> Game.specialMode == 2));
    }

    @Test
    public void withoutManaASkillShowsTheNoManaPopupAndDoesNothing() {
        grunt();
        // Five mana is short of the cost of skill 1, so the press is refused.
        Game.playerMana = 5;
        Emu.tap(2);
        Game.tick();
        assertFalse(Game.player.state == 23);
        assertEquals(5, Game.playerMana);
        // popupCount - 1 indexes the newest popup.
        assertEquals(10, Game.popupTypes[Game.popupCount - 1]);
    }

    @Test
    public void fireWhileDashingDodgesInSlowMotion() {
        Emu.stage(0);
        final Actor p = Game.player;
        Emu.teleport(100, 160);
        // Emu.dash taps right, waits a tick and holds right for two ticks, the double tap that
        // starts state 3.
        Emu.dash();
        assertEquals(3, p.state);
        // the dodge slows the world when its second step starts on a tick divisible by 3
        Game.frameCount = 0;
        // Key 5 during the dash turns it into dodge state 14.
        Emu.tap(Emu.FIRE);
        assertEquals(14, p.state);
        assertTrue(Emu.until(12, () -> Actor.slowed && Game.slowOverlay == 35));
        assertTrue(Emu.until(40, () -> p.state != 14));
        // Slow motion ends with the dodge.
        assertFalse(Actor.slowed);
    }

    @Test
    public void enemyHitsTakeHpLessDefenseOnceInTheImmunityWindow() {
        final Actor e = grunt();
        // Twenty pixels in front of the player and facing it, so attack state 13 reaches.
        Emu.put(e, 320, 160);
        e.facingLeft = true;
        e.power = 12;
        final int hp = Game.playerHp;
        e.setState(13);
        assertTrue(Emu.until(8, () -> Game.playerHp < hp));
        // Damage is power less playerDefense: at a defense of 4, power 12 takes 8 HP.
        assertEquals(hp - (12 - Game.playerDefense), Game.playerHp);
        // Either hit reaction, 4 or 5, is accepted.
        assertTrue(Game.player.state == 4 || Game.player.state == 5);
        // within three ticks a second attacker is refused; a weak one still takes 1 HP later
        assertFalse(Actor.tryClaimAttack(e));
        Emu.ticks(4);
        e.power = 1;
        final int left = Game.playerHp;
        assertTrue(Actor.tryClaimAttack(e));
        assertEquals(left - 1, Game.playerHp);
    }

    @Test
    public void shootersThrowShotsThatFlyAndHit() {
        // Actor ids are per stage: 22 is a thrower on stage 2 and a shooter on stage 1.
        Emu.stage(2);
        final Actor p = Game.player;
        Emu.teleport(1560, 160);
        final Actor thrower = Emu.awake(22);
        Emu.put(thrower, 1680, 160);
        thrower.facingLeft = true;
        thrower.setState(15);
        assertTrue(Emu.until(10, () -> Emu.count(151) == 1));
        final Actor crawler = Emu.awake(23);
        Emu.put(crawler, 1690, 160);
        crawler.facingLeft = true;
        crawler.setState(13);
        assertTrue(Emu.until(10, () -> Emu.count(154) > 0));
        final Actor bolt = Emu.first(154);
        final int x = bolt.posX;
        final int hp = Game.playerHp;
        assertTrue(Emu.until(60, () -> Game.playerHp < hp));
        // The bolt flew left, the way the crawler faces.
        assertTrue(bolt.posX < x);
        Emu.stage(1);
        Emu.teleport(1000, 160);
        final Actor shooter = Emu.awake(22);
        Emu.put(shooter, 1200, 160);
        shooter.facingLeft = true;
        shooter.setState(13);
        assertTrue(Emu.until(10, () -> Emu.count(145) > 0));
        final int start = Emu.first(145).posX;
        Game.tick();
        // A shot from a left-facing shooter moves 10 pixels left each tick.
        assertEquals(-10, Emu.first(145).posX - start);
    }

    @Test
    public void theBruteThrowsAndTeleportsBehindThePlayer() {
        Emu.stage(3);
        final Actor p = Game.player;
        Emu.teleport(800, 200);
        final Actor brute = Emu.awake(11);
        Emu.put(brute, 950, 200);
        brute.facingLeft = true;
        brute.setState(16);
        assertTrue(Emu.until(10, () -> Emu.count(145) > 0));
        assertSame(Game.items[4], Emu.first(145).sprite);
        // The result is not asserted; the wait only lets the throw end before state 17 is set.
        Emu.until(30, () -> brute.state == 0);
        brute.setState(17);
        assertTrue(Emu.until(20, () -> brute.frame == 5));
        // At frame 5 the brute stands 40 pixels behind the player, opposite its facing, give or
        // take 8.
        assertEquals(p.posX + (p.facingLeft ? 40 : -40), brute.posX, 8);
    }

    @Test
    public void theWarlordSplitsTransformsAndComesBack() {
        Emu.stage(6);
        final Actor boss = Emu.awake(31);
        Emu.teleport(1200, 160);
        Emu.put(boss, 1300, 160);
        // Life is set directly; the boss acts on it by itself within three ticks.
        boss.life = boss.maxLife * 85 / 100;
        assertTrue(Emu.until(3, () -> boss.state == 16));
        // The split leaves four type-13 actors, and the first of them is not passive.
        assertTrue(Emu.until(40, () -> Emu.count(13) == 4 && Emu.first(13).passive == false));
        boss.life = boss.maxLife * 45 / 100;
        assertTrue(Emu.until(60, () -> boss.state == 21));
        assertTrue(Emu.until(40, () -> boss.sprite == Game.items[30] && boss.state == 54));
        boss.life = boss.maxLife * 25 / 100;
        assertTrue(Emu.until(3, () -> boss.state == 55));
        // State 55 lifts life back to 30% of max: with maxLife 200, 50 becomes 60.
        assertEquals(boss.maxLife * 30 / 100, boss.life);
        assertTrue(Emu.until(40, () -> boss.sprite == Game.items[5] && boss.state == 24));
    }

    @Test
    public void theWarlordsStrikesFallAndHisLifeRunsEvents() {
        Emu.stage(5);
        final Actor boss = Emu.awake(21);
        Emu.teleport(1500, 160);
        Emu.put(boss, 1600, 160);
        boss.setState(17);
        assertTrue(Emu.until(40, () -> Emu.count(144) > 0));
        assertEquals(1, Game.specialMode);
        boss.setState(0);
        boss.life = boss.maxLife * 65 / 100;
        Game.tick();
        // At 65% life actors 22 and 23 gain flag 16, the bit Emu.awake sets.
        assertTrue((Game.findActor(22).flags & 16) != 0 && (Game.findActor(23).flags & 16) != 0);
        boss.life = boss.maxLife * 35 / 100;
        Game.tick();
        assertEquals(Game.DIALOG, Game.currentScreen);
        assertEquals(36, Game.dialogLine);
    }

    @Test
    public void theSorcererCirclesOrbsThrowsThemOpensPitsAndSummons() {
        Emu.stage(4);
        final Actor p = Game.player;
        Emu.teleport(1400, 170);
        // Just reaching x 1400 brings up the sorcerer's three type-152 orbs.
        assertTrue(Emu.until(20, () -> Emu.count(152) == 3));
        final Actor sorcerer = Game.findActor(21);
        sorcerer.setState(15);
        assertTrue(Emu.until(30, () -> Actor.orbC.state == 22));
        assertTrue(Emu.until(60, () -> sorcerer.state == 0));
        final int hp = Game.playerHp;
        sorcerer.setState(18);
        assertTrue(Emu.until(30, () -> Emu.count(153) > 0));
        // The pit catches the player in state 56 before the HP loss follows.
        assertTrue(Emu.until(10, () -> p.state == 56));
        assertTrue(Emu.until(40, () -> Game.playerHp < hp));
        final int grunts = Emu.count(11);
        sorcerer.setState(16);
        // State 16 adds exactly two more type-11 grunts.
        assertTrue(Emu.until(30, () -> Emu.count(11) == grunts + 2));
    }

    @Test
    public void aDefeatGivesExperienceAPopupADropAndAKill() {
        final Actor e = grunt();
        final int kills = Game.killCount;
        // A fixed seed makes the drop repeatable.
        Game.rng = new java.util.Random(3);
        e.life = 0;
        // Zero life plus state 11 is the defeat path, the same one FlowTest.kill uses.
        e.setState(11);
        assertTrue(Emu.until(20, () -> e.spent));
        // Emu.stage began a new game, so experience equals this enemy's damage field alone.
        assertEquals(e.damage, Game.experience);
        assertEquals(1, Game.popupTypes[Game.popupCount - 1]);
        assertEquals(kills + 1, Game.killCount);
        assertTrue(Emu.until(20, () -> e.dead));
        // a boss drops its whole group instead
        Emu.stage(3);
        final Actor brute = Emu.awake(11);
        brute.linkA = -1;
        brute.life = 0;
        brute.setState(11);
        final int before = Emu.count(27);
        assertTrue(Emu.until(20, () -> brute.spent));
        // One type-27 pickup per entry in the brute's groupTable row.
        assertEquals(before + AnimData.groupTable[brute.spawnSet].length, Emu.count(27));
        assertTrue((Game.achievementFlags & 16384) != 0);
    }

    @Test
    public void landedPickupsAddHpManaAndMoneyWithAPopupAndAFlash() {
        Emu.stage(0);
        final Actor p = Game.player;
        Emu.teleport(200, 160);
        Game.playerHp = 10;
        Game.playerMana = 0;
        final int[] kinds = {0, 1, 2};
        final int[] popups = {2, 3, 9};
        for (int i = 0; i < kinds.length; ++i) {
            // A type-27 record on the player's own spot, with its kind in field 5, is taken at
            // once.
            final Actor pickup = Emu.add(27, 70 + i, 200, 160, 0, kinds[i], 0);
            assertTrue(Emu.until(3, () -> pickup.dead));
            // Kinds 0, 1 and 2 give popups 2, 3 and 9.
            assertEquals(popups[i], Game.popupTypes[Game.popupCount - 1]);
            assertTrue(Actor.flashTicks > 0);
        }
        // Row 1 of pickupTable holds the HP, mana and money amounts the three pickups add.
        assertEquals(10 + Game.pickupTable[1][0], Game.playerHp);
        assertEquals(Game.pickupTable[1][1], Game.playerMana);
        assertEquals(Game.pickupTable[1][2], Game.money);
    }

    @Test
    public void enoughExperienceLevelsUpRaisingTheStats() {
        Emu.stage(0);
        final Actor p = Game.player;
        final int hp = Game.playerMaxHp, attack = Game.playerAttack;
        // Exactly expToNext is enough for one level.
        Game.experience = Game.expToNext;
        Game.tick();
        assertEquals(61, p.state);
        assertTrue(Emu.until(30, () -> Game.playerLevel == 1));
        // Each level adds 10 to max HP.
        assertEquals(hp + 10, Game.playerMaxHp);
        assertTrue(Game.playerAttack > attack);
        assertEquals(0, Game.popupTypes[Game.popupCount - 1]);
    }
}
