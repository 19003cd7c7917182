/*
 * Runs every game object as one Actor whose int type selects its behaviour: player, companion,
 * enemies, bosses, projectiles, pickups, area locks, triggers and traps. Each tick, update
 * integrates the fixed-point position (256 world units per pixel), runs a per-type updater,
 * refreshes the collision boxes and applies gravity. updateAndDraw then draws the actor and
 * advances its animation unless hit-stop or slow motion holds it. Actors share state through
 * statics: Game.player, the spawned hand-off slot, the player's hit window, arena patrol and wave
 * clocks, and a grid of approach points around the player. Hits on enemies go through
 * takePlayerHit; hits on the player go through onCollide.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor implements Constants, MenuData, AnimData, SequenceData {
    /**
     * Shared drawing target for every draw call in this class. It must be set before
     * updateAndDraw, draw, drawHalo or drawTrail run.
     */
    public static Graphics graphics;
    /**
     * Source of animation, boxes and frame timing. It is null for types whose spriteIds entry is
     * -1; draw, advanceFrame and the sprite rectangles are then skipped.
     */
    public Sprite sprite;
    /**
     * Fixed-point position with 256 units per pixel. Each tick update rebuilds it from posX/posY
     * and keeps the sub-pixel remainder. AI targets, the approach grid and distances all use these
     * units.
     */
    public int worldX;
    public int worldY;
    public int worldZ;
    /**
     * Bit set shared with the sprite. Bit 1 mirrors the frame, bit 16 makes drawing depend on
     * isNearCamera and marks an enemy as active, bit 64 freezes the animation, and bit 128 hides
     * the actor. The reveal and hide code clears and sets bit 32 together with 128. Bit 512 stops
     * activateArea from revealing an enemy and still lets it count toward clearing.
     */
    public int flags;
    /**
     * Activation mode of locks, arenas and triggers: 0 fires on player contact, 1 waits until a
     * link sets startsActive. For type 3 links, mode 0 makes them remove themselves after firing.
     */
    public int mode;
    /**
     * Combo state queued by readCombo during an attack, or -1 for none. updatePlayer switches to
     * it when the current attack animation ends.
     */
    public int pendingState = -1;
    /**
     * Current behaviour and animation state. It starts at -1, so the first setState always takes
     * effect.
     */
    public int state = -1;
    public int frame;
    /**
     * Ticks spent on the current frame. A negative value makes draw and updateBounds treat the
     * actor as a whole animation or a single frame instead of a timed frame.
     */
    public int frameTick;
    public int totalTicks;
    /**
     * Frame count of the current state, cached by setState.
     */
    public int stateFrames;
    /**
     * Body rectangle in pixels as left, top, right, bottom. Types 1, 2, 3 and 5, and the
     * non-passive 18 to 20, keep the rectangle built in the constructor; all other actors rebuild
     * it from the sprite in updateBounds.
     */
    public short[] bounds;
    /**
     * Attack rectangle of the current frame; for types 1 and 5 it is the entry zone instead. Equal
     * left and right edges mean the frame carries no active attack, which the attack code tests
     * before dealing damage.
     */
    public short[] hitBox;
    /**
     * Rectangle from sprite layer -1. isNearCamera tests it against the view for sprite-driven
     * actors.
     */
    public short[] attackBox;
    /**
     * Set by setState so that update and onCollide rebuild the boxes after a state change.
     */
    public boolean dirty;
    /**
     * Child attached to this actor, such as a hit spark or hint icon. attachChild reuses it while
     * its sprite matches.
     */
    public Actor held;
    public Actor linked;
    public int speed;
    /**
     * Velocity in world units per tick, so 256 is one pixel. update adds it to the world position
     * before the type logic runs.
     */
    public int velX;
    public int velY;
    public int velZ;
    /**
     * Per-tick change of velocity, also divided by slowFactor in slow motion.
     */
    public int accX;
    public int accY;
    public int accZ;
    /**
     * Pixel position, and the authoritative one. Code anywhere may write posX/posY/posZ directly;
     * the next update adopts the new value.
     */
    public int posX;
    public int posY;
    /**
     * Height above the ground in pixels. draw lifts the sprite by half of it, and update pulls it
     * down with gravity.
     */
    public int posZ;
    /**
     * Highest posZ allowed. update clamps to it, so it sets how high a launch can rise.
     */
    public int maxZ;
    /**
     * Position before this tick's movement. avoidWalls restores it when a wall blocks every way
     * out.
     */
    public int prevX;
    public int prevY;
    /**
     * Destination in world units for moveToward. -1 marks an approach slot that was blocked by a
     * wall.
     */
    public int targetX;
    public int targetY;
    public int holdTicks;
    public boolean dead;
    /**
     * Direction angle fed to Game.cos and Game.sin. decideAction and avoidWalls treat 0, 90, 180
     * and 270 as right, down, left and up.
     */
    public int heading;
    /**
     * Screens between the actor and the camera centre, recomputed by isNearCamera. The starting 10
     * only matters before the first call.
     */
    public int nearness = 10;
    /**
     * Largest nearness at which isNearCamera still tests the actor against the view. Some scenery
     * types and row pieces widen it.
     */
    public int reach = 1;
    public boolean facingLeft;
    /**
     * For row pieces, the negated firing order, which updateRow matches against -rowIndex.
     * Children created by createChild get -1.
     */
    public int subtype;
    public int type;
    /**
     * Passed down to children: attachChild gives each new child one less than its owner.
     */
    public int lifetime;
    /**
     * Ticks before the AI picks its next action. During the death blink it counts down to removal.
     */
    public int cooldown;
    /**
     * Role or payload that depends on type: lock role for type 1, event value, shake strength or
     * companion switch for triggers. decideAction sets it to 0 for the player.
     */
    public int group;
    /**
     * Id of the actor whose presence lets a type-1 area of group 0 or 2 close; looked up with
     * Game.findActor.
     */
    public int trigger;
    /**
     * Linked actor or event ids. Bosses run them as events at life thresholds, links enable them,
     * and barriers reveal linkA.
     */
    public int linkA;
    public int linkB;
    public int linkC;
    /**
     * Experience paid when this enemy dies through onCollide trigger 1. It is 0 in stage 0 and for
     * boss clones.
     */
    public int damage;
    public int maxLife;
    public int life;
    /**
     * Life value drawn in the bar. updateEnemy drains it toward life once the actor stops being
     * hit.
     */
    public int shownLife;
    /**
     * Attack strength fed to tryClaimAttack. Several hazards set it to a fifth of the player's
     * current life just before they hit.
     */
    public int power;
    /**
     * Set when the actor died and paid its reward. Type-3 links in state 3 wait for their linkA
     * actor to be spent.
     */
    public boolean spent;
    public int variant;
    /**
     * Trigger parameter: the checkpoint shape saved in stage 6, or the movement direction a
     * transition trigger requires.
     */
    public int shape;
    /**
     * Multi-use parameter: enemy level and drop-table row, boss event percentage, row pattern
     * index, tutorial data or checkpoint value, depending on type.
     */
    public int strengthA;
    public int strengthB;
    public int strengthC;
    public int strengthD;
    /**
     * Row of AnimData.groupTable for boss drops, or the number of pattern passes for row and wave
     * spawners.
     */
    public int spawnSet;
    /**
     * Global combat mode. 2 stops tryClaimAttack from lowering player life; 3 stops player hits
     * and skills from lowering enemy life and freezes the enemies' idle decisions.
     */
    public static int gameMode;
    /**
     * While slowed, update divides velocity and acceleration by slowFactor, and updateAndDraw
     * advances animations only on every slowFactor-th frame.
     */
    public static boolean slowed;
    public static int slowFactor;
    /**
     * Hand-off slot: createChild and spawnRowPiece leave the new actor here so the caller can
     * adjust it straight after.
     */
    public static Actor spawned;
    public Actor parent;
    /**
     * Combo links queued since the player last passed through decideAction.
     */
    public static int hitCount;
    static boolean wasBlocked = false;
    /**
     * True while the player's animation runs and false during the player's hit-stop, so
     * takePlayerHit lands nothing during the freeze.
     */
    public static boolean scanning;
    /**
     * Set by takePlayerHit when this enemy was hit this tick. updateEnemy uses it to restart
     * actTicks.
     */
    public boolean acted;
    /**
     * Set to a frame count when attackDamage rolls a critical. takePlayerHit then shows spark 13
     * instead of 10.
     */
    public int ammo;
    /**
     * Hit-stop counter. A positive value freezes the animation; when it runs out it drops to -1,
     * which blocks setPause until clearPause sets it back to 0.
     */
    private int pauseTicks = 0;
    /**
     * Marks spawned children, clones and row pieces. Passive actors are left out of area-clear
     * counts and boss threshold events.
     */
    boolean passive = false;
    /**
     * Ticks left in the player's hit window opened by tryClaimAttack. No further attack is claimed
     * while it is nonzero.
     */
    public static int timer;
    private static int walkTicks;
    /**
     * Raised by decideAction. If it is still set after the state switch, the player may start an
     * attack or skill this tick.
     */
    private static boolean idleFlag;
    /**
     * Set by a stage-end trigger. updatePlayer then moves the player into the stage-end state 8.
     */
    public static boolean cleared;
    /**
     * 3x3 approach grid on the lower-x side of the player, in world units, rebuilt on each player
     * tick. index / 3 picks a distance of 40, 80 or 120 pixels; index % 3 picks the row 30 pixels
     * up, level or down.
     */
    public static int[][] frontPoints = new int[9][2];
    /**
     * The same grid mirrored onto the higher-x side of the player, sharing the y values of
     * frontPoints.
     */
    public static int[][] backPoints = new int[9][2];
    /**
     * Counted enemies woken by the current arena, reduced as they die.
     */
    public static int nearbyCount;
    /**
     * Shared arena patrol clock. updateArena cycles patrolPhase through 0, 1 and 2, and grunts
     * read it to reposition and then attack together in column patrolDir.
     */
    public static int patrolTicks;
    /**
     * Arena counter that wraps after strengthC. Ambush grunts act on the tick it equals 1.
     */
    public static int waveTicks;
    public static int patrolPhase;
    public static int patrolDir;
    /**
     * Results of the last isAreaCleared, read by the boss AI and the tutorial.
     */
    private static boolean noEnemies;
    private static boolean noTraps;
    private static boolean dialogReady;
    /**
     * Training dummy found from linkA when a tutorial arena starts. runTutorialStep keeps it
     * harmless and healed.
     */
    private Actor linkedTarget;
    /**
     * Tutorial progress: dialogStep counts qualifying player actions, dialogTicks counts 15-frame
     * intervals toward the timeout, and dialogDone marks that the timeout passed.
     */
    public static int dialogStep;
    public static boolean dialogOpen;
    public static int dialogTicks;
    public static boolean dialogDone;
    /**
     * Ticks since this enemy was last hit. The life bar drains only after more than 3.
     */
    private int actTicks;
    /**
     * Frames left of the pickup flash drawn over the player; reduced every second frame.
     */
    public static int flashTicks;
    /**
     * Set on a transition trigger while it waits for its fade to end before teleporting the
     * player.
     */
    public boolean knocked;
    /**
     * While this is set on the player, updatePlayer does nothing.
     */
    public boolean knockedBack;
    /**
     * Landing point for the player, computed by the transition trigger.
     */
    public static int lastX;
    public static int lastY;
    /**
     * Lets mode-1 locks, arenas and triggers fire. It comes from mode 0 in the placement data, or
     * is set later by enableLink.
     */
    private boolean startsActive;
    /**
     * Index into Game.effects of the hit effect that follows this actor, or -1. It is cleared once
     * that effect's slot 4 reads 0.
     */
    public int shieldFx = -1;
    /**
     * Last AI decision: 1 walking to a slot, 5 patrol move, 10 attacked (blocks a second attack in
     * a row), 20 companion follow, -1 fresh.
     */
    private int lastAction;
    /**
     * Distance band of the chosen slot: 1, 2 or 3 for 40, 80 or 120 pixels from the player.
     */
    private int attackRange;
    /**
     * Whether the actor was on screen at its last idle decision. Actors that were off screen first
     * walk in to the screen edge.
     */
    private boolean wasChasing;
    /**
     * Index of the approach slot chosen by pickSlotInRange.
     */
    private int aimSlot;
    public boolean vulnerable;
    /**
     * Makes the companion open with special 23 only once until something resets it.
     */
    public static boolean openingUsed;
    /**
     * Set on the player: the companion actor, type 13 variant 0, whose hits also land through
     * takePlayerHit.
     */
    private Actor claimant;
    /**
     * Boss phase counter: how many summon phases have run, each gated by a lower life percentage.
     */
    private int hitsTaken;
    /**
     * Boss timers and one-shot flags for low-life specials. tickC also records the transformation
     * phase of variant 2.
     */
    private int tickA;
    private int tickB;
    private int tickC;
    /**
     * Set while a type 13 boss uses its alternate sprite. updateEnemy then runs
     * updateBossTransformed, and drawing switches the sprite to drawMode 1.
     */
    private boolean inTutorial;
    /**
     * The three orbs of the last type 14 actor that was activated. They are static, so a new
     * activation replaces them.
     */
    public static Actor orbA;
    public static Actor orbB;
    public static Actor orbC;
    /**
     * Orb flag: released orbs circle, unreleased ones ride above their parent.
     */
    public boolean released;
    /**
     * Halo images cut from Game.items[3] the first time drawHalo runs.
     */
    public static Image[] effectFrames;
    /**
     * Halo radius shared by all halo draws. It grows by 8 per full ring and wraps from 100 back to
     * 50.
     */
    public static int pulse;
    /**
     * Lane centre y values of a wave spawner.
     */
    private int[] rowY;
    /**
     * Spawner progress: rowsLeft passes remain, rowTimer counts ticks to the next step, rowIndex
     * is the next step or order, and rowCount is the last one.
     */
    public int rowsLeft;
    public int rowTimer;
    public int rowIndex;
    public int rowCount;
    /**
     * The last four samples of [posX, posY, state, frame], newest at index 0.
     */
    public int[][] trail;
    /**
     * Opacity per trail slot, so older samples are drawn fainter.
     */
    public static final int[] alphaLevels = {255, 204, 153, 85};

    /**
     * Drops the box arrays and the held child, so the next updateBounds reallocates. updateAura
     * uses it when an aura is detached from the player.
     */
    final void clearRefs() {
        this.bounds = null;
        this.hitBox = null;
        this.attackBox = null;
        this.held = null;
    }

    /**
     * Switches to stateIdx and restarts its animation. Calling it with the current state does
     * nothing, which is why several callers reset frame and ticks by hand to replay a state.
     */
    final void setState(int stateIdx) {
        if (stateIdx != this.state) {
            // Some states move the body within their frames. When leaving one, the current frame's
            // offset is folded into posX so the actor does not jump back. Which states do this
            // depends on type and, for type 13, on inTutorial.
            if (this.type != 8 && this.type != 10 && this.type != 9 && this.type != 11) {
                if (this.type == 13) {
                    if (this.inTutorial) {
                        if (this.state == 43) {
                            this.posX += this.getMoveDelta();
                        }
                    } else if (this.state == 15 || this.state == 8) {
                        this.posX += this.getMoveDelta();
                    }
                } else if (this.type == 12) {
                    if (this.state == 8) {
                        this.posX += this.getMoveDelta();
                    }
                } else if (this.type == 14 && this.state == 8) {
                    this.posX += this.getMoveDelta();
                }
            } else if (this.state == 8 || this.state == 14) {
                this.posX += this.getMoveDelta();
            }

            this.state = stateIdx;
            this.frame = 0;
            this.frameTick = 0;
            this.totalTicks = 0;
            // Clears bit 64 so the new state always animates, even if the old one was frozen.
            this.flags &= -65;
            // Actors without a sprite keep their old stateFrames.
            if (this.sprite != null) {
                this.stateFrames = this.sprite.getFrameCount(this.state);
            }

            // Tells update to rebuild the collision boxes for the new frame.
            this.dirty = true;
        }
    }

    /**
     * Reads the horizontal offset stored with the current frame, in pixels, and negates it when
     * bit 1 mirrors the sprite.
     */
    public final int getMoveDelta() {
        int dataIndex = 0;
        // Sprites with bit 262144 use 7-byte frame records, others 5-byte ones. The record index
        // is the state's first frame plus the current frame.
        if ((this.sprite.flags & 262144) != 0) {
            dataIndex = (this.sprite.frameStarts[this.state] + this.frame) * 7;
        } else {
            dataIndex = (this.sprite.frameStarts[this.state] + this.frame) * 5;
        }

        int delta = 0;
        if ((this.sprite.flags & 262144) != 0) {
            // Wide records hold a 16-bit little-endian offset in bytes 2 and 3. A low byte of 16
            // and a high byte of 1 give 272, or -272 when mirrored.
            if ((this.flags & 1) != 0) {
                delta = -((this.sprite.regionData[dataIndex + 2] & 255) + (this.sprite.regionData[dataIndex + 3] << 8));
            } else {
                delta = (this.sprite.regionData[dataIndex + 2] & 255) + (this.sprite.regionData[dataIndex + 3] << 8);
            }
        } else if ((this.flags & 1) != 0) {
            delta = -this.sprite.regionData[dataIndex + 2];
        } else {
            delta = this.sprite.regionData[dataIndex + 2];
        }

        return delta;
    }

    /**
     * True only on the last tick of the last frame. With 4 frames of duration 3 that is frame 3,
     * frameTick 2; a last frame with duration 0 counts as finished at once.
     */
    final boolean isLastFrame() {
        if (this.frame != this.sprite.getFrameCount(this.state) - 1) {
            return false;
        } else {
            int subFrames;
            if ((subFrames = this.sprite.getFrameDuration(this.state, this.frame)) != 0 && this.frameTick != subFrames - 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Draws relative to the camera origin and lifts the sprite by half of posZ, so posZ 40 draws
     * 20 pixels higher.
     */
    final void draw(int originX, int originY) {
        if (this.sprite != null) {
            // frameTick >= 0 selects a timed frame. A negative frameTick falls back to the whole
            // animation of state, or to the raw frame index when state is negative as well.
            if (this.frameTick >= 0) {
                this.sprite.drawFrame(graphics, this.state, this.frame, this.posX, this.posY - (this.posZ >> 1), this.flags, originX, originY);
            } else if (this.state >= 0) {
                this.sprite.drawAnim(graphics, this.state, this.posX, this.posY - (this.posZ >> 1), this.flags);
            } else if (this.frame >= 0) {
                this.sprite.drawFrame(graphics, this.frame, this.posX, this.posY - (this.posZ >> 1), this.flags, originX, originY);
            }

        }
    }

    /**
     * Advances one tick unless bit 64 freezes the animation, there is no sprite, or frameTick is
     * negative. A frame duration of 0 holds the frame indefinitely.
     */
    final void advanceFrame() {
        if ((this.flags & 64) == 0 && this.sprite != null && this.frameTick >= 0) {
            int subFrames;
            if ((subFrames = this.sprite.getFrameDuration(this.state, this.frame)) == 0) {
                return;
            }

            ++this.frameTick;
            ++this.totalTicks;
            // Once a frame has run its duration, the next frame starts. After the last frame the
            // animation loops to 0 and clearPause re-arms hit-stop.
            if (subFrames <= this.frameTick) {
                this.frameTick = 0;
                ++this.frame;
                if (this.frame >= this.sprite.getFrameCount(this.state)) {
                    this.frame = 0;
                    this.clearPause();
                }
            }
        }
    }

    /**
     * Rebuilds the body, attack and culling rectangles from the sprite for the current frame and
     * moves them to world pixels. Static-box types return their constructor rectangle unchanged.
     */
    public final short[] updateBounds() {
        if (this.type == 1 || this.type == 2 || this.type == 3 || this.type == 18 && !this.passive || this.type == 19 && !this.passive || this.type == 20 && !this.passive || this.type == 5) {
            return this.bounds;
        } else {
            this.dirty = false;
            // Allocated lazily, so actors that never collide carry no arrays. clearRefs sets them
            // back to null.
            if (this.bounds == null) {
                this.bounds = new short[4];
                this.hitBox = new short[4];
                this.attackBox = new short[4];
            }

            // Sprite rectangles are relative to the actor. Layer 0 gives the body, 1 the attack
            // box and -1 the culling box.
            if (this.sprite != null) {
                if (this.frameTick >= 0) {
                    this.sprite.getAnimFrameRect(this.bounds, this.state, this.frame, 0, this.flags, 0, 0);
                } else if (this.state >= 0) {
                    this.sprite.getAnimRect(this.bounds, this.state, this.flags);
                } else if (this.frame >= 0) {
                    this.sprite.computeBounds(this.bounds, this.frame, 0, this.flags, 0, 0);
                }

                if (this.frameTick >= 0) {
                    this.sprite.getAnimFrameRect(this.hitBox, this.state, this.frame, 1, this.flags, 0, 0);
                } else {
                    this.sprite.computeBounds(this.hitBox, this.state, 1, this.flags, 0, 0);
                }

                if (this.frameTick >= 0) {
                    this.sprite.getAnimFrameRect(this.attackBox, this.state, this.frame, -1, this.flags, 0, 0);
                } else {
                    this.sprite.computeBounds(this.attackBox, this.state, -1, this.flags, 0, 0);
                }
            }

            // Shifted into world pixels. posZ is not applied, so airborne actors keep their ground
            // boxes.
            this.bounds[0] += this.posX;
            this.bounds[1] += this.posY;
            this.bounds[2] += this.posX;
            this.bounds[3] += this.posY;
            this.hitBox[0] += this.posX;
            this.hitBox[1] += this.posY;
            this.hitBox[2] += this.posX;
            this.hitBox[3] += this.posY;
            this.attackBox[0] += this.posX;
            this.attackBox[1] += this.posY;
            this.attackBox[2] += this.posX;
            this.attackBox[3] += this.posY;
            return this.bounds;
        }
    }

    /**
     * Inclusive rectangle test: [0,0,10,10] and [10,5,20,15] overlap because touching edges count.
     * A null array, a point-sized rectangle or any exception yields false, so an empty attack box
     * never hits.
     */
    static final boolean overlaps(short[] aBounds, short[] bBounds) {
        if (aBounds != null && bBounds != null) {
            try {
                if (aBounds[0] > bBounds[2]) {
                    return false;
                } else if (aBounds[2] < bBounds[0]) {
                    return false;
                } else if (aBounds[1] > bBounds[3]) {
                    return false;
                } else if (aBounds[3] < bBounds[1]) {
                    return false;
                } else if (aBounds[0] == aBounds[2] && aBounds[1] == aBounds[3]) {
                    return false;
                } else {
                    return bBounds[0] == bBounds[2] && bBounds[1] == bBounds[3] ? false : true;
                }
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    // Shift-and-add approximation of the vector length.
    public static final int approxDistance(int dx, int dy) {
        // Only the magnitudes of the legs matter.
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int lo;
        int hi;
        // The legs are ordered so that hi is the larger one.
        if (dx < dy) {
            lo = dx;
            hi = dy;
        } else {
            lo = dy;
            hi = dx;
        }

        // The shifts sum to 246 * hi + 102 * lo before dividing by 256, about 0.96 of the longer
        // leg plus 0.4 of the shorter. For (3, 4) that is 984 + 306 = 1290, which shifts down to
        // 5. hi << 8 overflows once hi passes 2^23, which is 32768 pixels in world units.
        int d = (hi << 8) + (hi << 3) - (hi << 4) - (hi << 1) + (lo << 7) - (lo << 5) + (lo << 3) - (lo << 1);
        return d >> 8;
    }

    /**
     * Distance test in world units against worldX/worldY. dist 0 means no limit and always passes.
     */
    public final boolean isWithin(int x, int y, int dist) {
        if (dist == 0) {
            return true;
        } else {
            return approxDistance(this.worldX - x, this.worldY - y) <= dist;
        }
    }

    /**
     * Culls by screen distance first. nearness adds whole 160-pixel and 120-pixel steps from the
     * camera centre, so dx 400 and dy 100 give 2.
     */
    public final boolean isNearCamera() {
        // The camera centre is 160, 120 from its corner, which is the middle of the 320 x 240
        // view.
        int dx = this.posX - (Game.cameraX + 160);
        int dy = this.posY - (Game.cameraY + 120);
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        this.nearness = dx / 160 + dy / 120;
        // Only actors within reach screens refresh their boxes and test them against
        // Game.viewBounds. Static-box types test their placed bounds; sprite actors test their
        // layer -1 box.
        if (this.nearness <= this.reach) {
            this.updateBounds();
            return this.type != 1 && this.type != 5 && this.type != 2 && this.type != 3 && (this.type != 18 || this.passive) && (this.type != 19 || this.passive) && (this.type != 20 || this.passive) ? overlaps(Game.viewBounds, this.attackBox) : overlaps(Game.viewBounds, this.bounds);
        } else {
            return false;
        }
    }

    /**
     * Tests only the anchor point against the 320 x 240 view, edges included. A large actor whose
     * anchor is just outside counts as off screen.
     */
    public final boolean isOnScreen() {
        int dx = this.posX - Game.cameraX;
        int dy = this.posY - Game.cameraY;
        if (dx < 0) {
            return false;
        } else if (dx > 320) {
            return false;
        } else if (dy < 0) {
            return false;
        } else {
            return dy <= 240;
        }
    }

    public final void resetVelocity() {
        this.velY = 0;
        this.velX = 0;
    }

    /**
     * Stores speed and splits it into velX/velY along heading; 2560 is 10 pixels per tick. The
     * avoid flags run the wall test on the current bounds, which must already exist.
     */
    public final void applySpeed(int s, boolean avoidX, boolean avoidY) {
        this.speed = s;
        this.velX = this.scaledX(s);
        this.velY = this.scaledY(s);
        if (avoidX || avoidY) {
            this.avoidWalls(avoidX, avoidY);
        }

    }

    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Turns toward (x, y) in world units and reports arrival. When the target is within speed plus
     * a random slack from Game.random(1, 20) pixels, worldX/worldY are set to it and true is
     * returned; posX/posY are not written here.
     */
    public final boolean moveToward(int x, int y) {
        this.aimAt(x, y);
        int d;
        // A target under one pixel away gives d = 0 and returns false, so arrival is reported only
        // on the tick that snaps. With speed 1792 and a slack of 5, the snap radius is 1792 + 1280
        // = 3072 units, which is 12 pixels.
        if ((d = approxDistance(x - this.worldX, y - this.worldY) >> 8) != 0 && this.isWithin(x, y, this.speed + (Game.random(1, 20) << 8))) {
            this.worldX = x;
            this.worldY = y;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Projects a length onto x along heading, shifting the product down by 8 bits.
     */
    public final int scaledX(int v) {
        return v * Game.cos(this.heading) >> 8;
    }

    public final int scaledY(int v) {
        return v * Game.sin(this.heading) >> 8;
    }

    /**
     * Adds the projected length to worldX, so the result is in world units. rotateTo shifts it
     * down to pixels.
     */
    public final int projectX(int dist) {
        return this.worldX + (dist * Game.cos(this.heading) >> 8);
    }

    public final int projectY(int dist) {
        return this.worldY + (dist * Game.sin(this.heading) >> 8);
    }

    /**
     * Sets heading toward a world point using the pixel difference. When both legs are under one
     * pixel, the old heading is kept.
     */
    final void aimAt(int x, int y) {
        int dx = x - this.worldX >> 8;
        int dy = y - this.worldY >> 8;
        if (dx != 0 || dy != 0) {
            this.heading = Game.angleOf(dx, dy);
        }

    }

    public Actor() {
    }

    /**
     * Applies one enemy hit to the player if the shared hit window is open. Damage is power minus
     * Game.playerDefense, but at least 1: power 12 against defense 5 costs 7 life, and power 3
     * costs 1.
     */
    public static final boolean tryClaimAttack(Actor attacker) {
        if (timer == 0) {
            // Opening the window blocks every attacker until updatePlayer has counted timer back
            // down to 0.
            timer = 3;
            if (Game.playerHp > 0 && gameMode != 2) {
                if (attacker.power <= Game.playerDefense) {
                    --Game.playerHp;
                } else {
                    Game.playerHp -= attacker.power - Game.playerDefense;
                }
            }

            // Returns true even when no life was taken (player already down, or gameMode 2), so
            // the caller still plays the hit reaction.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Queues the next combo state from the first of the three command tables that matches. It does
     * nothing while a state is already queued.
     */
    private void readCombo() {
        if (this.pendingState != -1) {
            return;
        }

        if (this.tryCombo(cmdIdsShort)) {
            return;
        }

        if (this.tryCombo(cmdIdsMid)) {
            return;
        }

        if (this.tryCombo(cmdIdsFull)) {
            return;
        }

    }

    /**
     * The table holds a chain of n states followed by the n - 1 keys that link them. With 7
     * entries half is 4: states are ids[0..3] and keys ids[4..6], so being in ids[0] while ids[4]
     * is pressed queues ids[1].
     */
    private boolean tryCombo(int[] ids) {
        int half = (ids.length + 1) / 2;

        for (int idx = 0; idx < half - 1; ++idx) {
            if (this.state == ids[idx] && Game.keyPressed(ids[idx + half])) {
                this.pendingState = ids[idx + 1];
                ++hitCount;
                return true;
            }
        }

        return false;
    }

    /**
     * Tests the bounds edges that face the direction of travel against wall tiles, then slides or
     * stops the actor. It needs bounds from updateBounds and prevX/prevY from this tick's update.
     */
    public final void avoidWalls(boolean avoidX, boolean avoidY) {
        short l = this.bounds[0];
        short t = this.bounds[1];
        short r = this.bounds[2];
        short b = this.bounds[3];
        wasBlocked = false;
        int checkLeft = 0;
        int checkRight = 0;
        int checkTop = 0;
        int checkBottom = 0;
        boolean rotated = false;
        // Headings between the axes test two edges; exact axis headings test one.
        if (this.heading == 180) {
            checkLeft = 1;
        } else if (this.heading == 0) {
            checkRight = 1;
        } else if (this.heading == 270) {
            checkTop = 1;
        } else if (this.heading == 90) {
            checkBottom = 1;
        } else if (this.heading > 0 && this.heading < 90) {
            checkBottom = 1;
            checkRight = 1;
        } else if (this.heading > 270) {
            checkRight = 1;
            checkTop = 1;
        } else if (this.heading > 180 && this.heading < 270) {
            checkTop = 1;
            checkLeft = 1;
        } else if (this.heading > 90 && this.heading < 180) {
            checkLeft = 1;
            checkBottom = 1;
        }

        // Callers can limit the test to one axis.
        if (!avoidX) {
            checkLeft = 0;
            checkRight = 0;
        }

        if (!avoidY) {
            checkTop = 0;
            checkBottom = 0;
        }

        int maskLeft;
        // A blocked left or right edge slides vertically: up if the top end of the edge is free,
        // otherwise down if the bottom end is free. rotateTo always starts from worldX/worldY, so
        // when several edges slide, the last one decides.
        if (checkLeft != 0 && (maskLeft = this.wallMaskY(this, l, t, b)) != 0) {
            wasBlocked = true;
            if ((maskLeft & 128) == 0) {
                this.rotateTo(270);
                rotated = true;
            } else if ((maskLeft & 64) == 0) {
                this.rotateTo(90);
                rotated = true;
            }
        }

        int maskRight;
        if (checkRight != 0 && (maskRight = this.wallMaskY(this, r, t, b)) != 0) {
            wasBlocked = true;
            if ((maskRight & 128) == 0) {
                this.rotateTo(270);
                rotated = true;
            } else if ((maskRight & 64) == 0) {
                this.rotateTo(90);
                rotated = true;
            }
        }

        int maskTop;
        // A blocked top or bottom edge slides horizontally the same way: left if the left end is
        // free, otherwise right.
        if (checkTop != 0 && (maskTop = this.wallMaskX(this, l, t, r)) != 0) {
            wasBlocked = true;
            if ((maskTop & 128) == 0) {
                this.rotateTo(180);
                rotated = true;
            } else if ((maskTop & 64) == 0) {
                this.rotateTo(0);
                rotated = true;
            }
        }

        int maskBottom;
        if (checkBottom != 0 && (maskBottom = this.wallMaskX(this, l, b, r)) != 0) {
            wasBlocked = true;
            if ((maskBottom & 128) == 0) {
                this.rotateTo(180);
                rotated = true;
            } else if ((maskBottom & 64) == 0) {
                this.rotateTo(0);
                rotated = true;
            }
        }

        // A wall was hit but nothing could slide, so this tick's move is undone and the boxes are
        // rebuilt at the old spot.
        if (wasBlocked && !rotated) {
            this.posX = this.prevX;
            this.posY = this.prevY;
            this.updateBounds();
        }

    }

    /**
     * Samples wall tiles along a vertical edge at x, with tiles 20 pixels square. Bit 128 marks
     * the tile at y1, bit 32 any tile sampled every 20 pixels from y1, bit 64 the tile at y2. For
     * y1 45 and y2 90 the loop samples 45 and 65 (max 80), and the end check covers 90.
     */
    public final int wallMaskY(Actor obj, int x, int y1, int y2) {
        int mask = 0;
        if (obj.isWallTile(Game.getTile(x / 20, y1 / 20))) {
            mask = 128;
        }

        int max = y2 / 20 * 20;

        for (int y = y1; y <= max; y += 20) {
            if (obj.isWallTile(Game.getTile(x / 20, y / 20))) {
                mask |= 32;
            }
        }

        if (obj.isWallTile(Game.getTile(x / 20, y2 / 20))) {
            mask |= 64;
        }

        return mask;
    }

    /**
     * Horizontal counterpart of wallMaskY along row y: bit 128 at x1 (left end), bit 64 at x2
     * (right end).
     */
    public final int wallMaskX(Actor obj, int x1, int y, int x2) {
        int mask = 0;
        if (obj.isWallTile(Game.getTile(x1 / 20, y / 20))) {
            mask = 128;
        }

        int max = x2 / 20 * 20;

        for (int x = x1; x <= max; x += 20) {
            if (obj.isWallTile(Game.getTile(x / 20, y / 20))) {
                mask |= 32;
            }
        }

        if (obj.isWallTile(Game.getTile(x2 / 20, y / 20))) {
            mask |= 64;
        }

        return mask;
    }

    /**
     * Tiles 20 and 21 block movement. 21 is the value paintTiles writes under barriers, and
     * breaking a barrier turns it back to 0.
     */
    public final boolean isWallTile(int tile) {
        return tile == 20 || tile == 21;
    }

    /**
     * Moves the actor half its speed in direction dir from its world position without changing
     * heading; avoidWalls uses it to slide along a wall.
     */
    public final void rotateTo(int dir) {
        int savedHeading = this.heading;
        this.heading = dir;
        this.posX = this.projectX(this.speed >> 1) >> 8;
        this.posY = this.projectY(this.speed >> 1) >> 8;
        this.heading = savedHeading;
    }

    /**
     * Checks whether the player or the companion (Game.player.claimant) hits this enemy this tick.
     * On a hit it applies damage, reaction state, launch height, hit effect, combo count and
     * hit-stop, and returns true. slot picks the column of the reaction tables; base shifts the
     * reaction states for sprites whose hit states start elsewhere, as 35 does for the transformed
     * boss.
     */
    private boolean takePlayerHit(int slot, int base) {
        // By precedence this reads (player not attacking and no companion) or not scanning.
        // scanning is false during the player's hit-stop, so nothing lands then.
        if (!isPlayerAttacking() && Game.player.claimant == null || !scanning) {
            return false;
        }

        // Goes to the companion branch unless the player's attack box touches the body. Player
        // state 30 with a nonempty box counts as hitting everything except type 9 variant 3. A box
        // whose left edge equals posX is treated as empty.
        if (!overlaps(this.bounds, Game.player.hitBox) && (this.type == 9 && this.variant == 3 || Game.player.state != 30 || Game.player.hitBox[0] == Game.player.posX)) {
            Actor helper = Game.player.claimant;
            // The companion hits by overlap, or anywhere while in state 23 with a nonempty box,
            // again sparing type 9 variant 3.
            if (helper != null && (overlaps(this.bounds, helper.hitBox) || helper.state == 23 && (this.type != 9 || this.variant != 3) && helper.hitBox[0] != helper.posX)) {
                int heavy = 0;
                switch (slot) {
                    case 1:
                        // Heavy hit: an enemy already airborne in state 6 or 8 is relaunched
                        // rather than staggered.
                        if (this.state == 6 || this.state == 8) {
                            heavy = 1;
                        }
                        break;
                    default:
                        break;
                }

                if (heavy != 0) {
                    // setState alone would leave a running state 6 where it is; the manual reset
                    // replays the launch from its first frame.
                    this.setState(6);
                    this.state = 6;
                    this.frame = 0;
                    this.frameTick = 0;
                    this.totalTicks = 0;
                    if (gameMode != 3) {
                        this.life -= Game.playerAttack;
                    }

                    int direction;
                    // Effect direction depends on which side of the player the enemy is. Launch
                    // hits use row 11 of Game.effectParams, stagger hits row 10.
                    if (this.worldX > Game.player.worldX) {
                        direction = 270;
                    } else {
                        direction = 180;
                    }

                    int spd = Game.effectParams[11][0] << 8;
                    int tolerance = Game.effectParams[11][1] << 8;
                    short basis = Game.effectParams[11][2];
                    short step = Game.effectParams[11][3];
                    short end = Game.effectParams[11][4];
                    short from = Game.effectParams[11][5];
                    this.shieldFx = Game.addEffect(this.worldX, this.worldY, 9, this, direction, basis, step, end, from, spd, tolerance);
                    this.attachChild(10, 0, Game.player.facingLeft, this.posX, this.posY - 30, this.posZ);
                } else {
                    // A companion in state 23 launches the enemy (6); any other companion hit
                    // staggers it (5).
                    if (helper.state == 23) {
                        this.setState(6);
                    } else {
                        this.setState(5);
                    }

                    if (gameMode != 3) {
                        this.life -= Game.playerAttack;
                    }

                    int direction;
                    if (this.worldX > Game.player.worldX) {
                        direction = 0;
                    } else {
                        direction = 90;
                    }

                    int spd = Game.effectParams[10][0] << 8;
                    int tolerance = Game.effectParams[10][1] << 8;
                    short basis = Game.effectParams[10][2];
                    short step = Game.effectParams[10][3];
                    short end = Game.effectParams[10][4];
                    short from = Game.effectParams[10][5];
                    this.shieldFx = Game.addEffect(this.worldX, this.worldY, 9, this, direction, basis, step, end, from, spd, tolerance);
                    this.attachChild(10, 0, Game.player.facingLeft, this.posX, this.posY - 30, this.posZ);
                    if (Game.flashMode == 0 && (helper.state == 13 || helper.state == 14 || helper.state == 15)) {
                        Game.flashMode = Game.flashMode;
                        if (Game.flashActor != null) {
                            Game.flashActor.posX = 80 + Game.random(0, 160);
                            Game.flashActor.posY = this.posY - Game.cameraY;
                            Game.flashActor.setState(Game.random(0, 3));
                        }
                    }
                }

                // A stagger stays on the ground. A launch rises at 35 pixels per tick, capped at
                // 100 pixels.
                if (this.state == 5) {
                    this.velZ = 0;
                    this.maxZ = 0;
                } else if (this.state == 6 || this.state == 8) {
                    this.velZ = 8960;
                    this.maxZ = 100;
                }

                this.acted = true;
                return true;
            }

            return false;
        }

        // From here on, the player's own attack landed.
        Game.lastHitActor = this;
        int airborne = 0;
        // Airborne means a base-relative state of 6, 7 or 8. Airborne victims use pairsB and
        // grounded ones pairsA; each row is keyed by the player's state in column 0.
        switch (slot) {
            case 1:
                if (this.state == 6 + base || this.state == 7 + base || this.state == 8 + base) {
                    airborne = 1;
                }
                break;
            default:
                break;
        }

        if (airborne != 0) {
            for (int i = 0; i < pairsB.length; ++i) {
                // If no row matches the player's state, the enemy keeps its state and takes no
                // damage, but the combo count and hit-stop below still apply.
                if (Game.player.state == pairsB[i][0]) {
                    // Late frames of player state 18 force the high launch state 8 + base. A -1
                    // entry in pairsB leaves the state alone.
                    if (Game.player.state == 18 && Game.player.frame > 9) {
                        this.setState(8 + base);
                        this.state = 8 + base;
                        this.frame = 0;
                        this.frameTick = 0;
                        this.totalTicks = 0;
                    } else if (pairsB[i][slot] != -1) {
                        this.setState(pairsB[i][slot] + base);
                        this.state = pairsB[i][slot] + base;
                        this.frame = 0;
                        this.frameTick = 0;
                        this.totalTicks = 0;
                    }

                    if (gameMode != 3) {
                        this.life -= this.attackDamage(Game.player.state);
                    }

                    int direction;
                    if (this.worldX > Game.player.worldX) {
                        direction = 270;
                    } else {
                        direction = 180;
                    }

                    int spd = Game.effectParams[11][0] << 8;
                    int tolerance = Game.effectParams[11][1] << 8;
                    short basis = Game.effectParams[11][2];
                    short step = Game.effectParams[11][3];
                    short end = Game.effectParams[11][4];
                    short from = Game.effectParams[11][5];
                    this.shieldFx = Game.addEffect(this.worldX, this.worldY, 9, this, direction, basis, step, end, from, spd, tolerance);
                    // ammo is set when attackDamage rolled a critical, which selects spark 13
                    // instead of 10.
                    if (this.ammo > 0) {
                        this.attachChild(13, 0, Game.player.facingLeft, this.posX, this.posY - 30, this.posZ);
                    } else {
                        this.attachChild(10, 0, Game.player.facingLeft, this.posX, this.posY - 30, this.posZ);
                    }
                    break;
                }
            }
        } else {
            for (int i = 0; i < pairsA.length; ++i) {
                if (Game.player.state == pairsA[i][0]) {
                    // pairsA entries are applied without a -1 check, through setState, so an entry
                    // equal to the current state changes nothing.
                    this.setState(pairsA[i][slot] + base);
                    if (gameMode != 3) {
                        this.life -= this.attackDamage(Game.player.state);
                    }

                    int direction;
                    if (this.worldX > Game.player.worldX) {
                        direction = 0;
                    } else {
                        direction = 90;
                    }

                    int spd = Game.effectParams[10][0] << 8;
                    int tolerance = Game.effectParams[10][1] << 8;
                    short basis = Game.effectParams[10][2];
                    short step = Game.effectParams[10][3];
                    short end = Game.effectParams[10][4];
                    short from = Game.effectParams[10][5];
                    this.shieldFx = Game.addEffect(this.worldX, this.worldY, 9, this, direction, basis, step, end, from, spd, tolerance);
                    if (this.ammo > 0) {
                        this.attachChild(13, 0, Game.player.facingLeft, this.posX, this.posY - 30, this.posZ);
                    } else {
                        this.attachChild(10, 0, Game.player.facingLeft, this.posX, this.posY - 30, this.posZ);
                    }
                    break;
                }
            }
        }

        // Launch heights: 5 stays down, 6 rises to 100, 7 to 160, and 8 to 100, or 200 after
        // player state 18. All launches start at velZ 8960 (35 pixels per tick), and the gravity
        // in update brings them back.
        if (this.state == 5 + base) {
            this.velZ = 0;
            this.maxZ = 0;
        } else if (this.state == 6 + base) {
            this.velZ = 8960;
            this.maxZ = 100;
        } else if (this.state == 8 + base) {
            this.velZ = 8960;
            if (Game.player.state == 18) {
                this.maxZ = 200;
            } else {
                this.maxZ = 100;
            }
        } else if (this.state == 7 + base) {
            this.velZ = 8960;
            this.maxZ = 160;
        }

        // cmdTable rows are [player state, player pause, target pause, shake]. A positive shake
        // value shakes the screen.
        int i = 0;
        while (i < cmdTable.length) {
            if (Game.player.state == cmdTable[i][0]) {
                if (cmdTable[i][3] > 0) {
                    Game.shakeScreen(cmdTable[i][3]);
                }
                break;
            }

            ++i;
        }

        this.acted = true;
        Game.comboTime = System.currentTimeMillis();
        Game.comboTimer = 6;
        ++Game.comboCount;
        if (!Game.comboShown) {
            Game.comboShown = true;
        }

        // The combo count is capped at 999.
        if (Game.comboCount > 999) {
            Game.comboCount = 999;
        }

        // Both pauses are cleared first, because setPause is ignored while pauseTicks is -1 after
        // an earlier hit-stop ran out.
        Game.player.clearPause();
        this.clearPause();

        for (int idx = 0; idx < cmdTable.length; ++idx) {
            if (Game.player.state == cmdTable[idx][0]) {
                Game.player.setPause(cmdTable[idx][1]);
                this.setPause(cmdTable[idx][2]);
                break;
            }
        }

        return true;
    }

    /**
     * Damage of player state s. Plain attacks use Game.playerAttack; states 15 to 18 use skill 2
     * and state 30 skill 3, from column 1 of Game.skillTable at the current level. Other states
     * deal 0.
     */
    private int attackDamage(int s) {
        int cost = 0;
        int chance = 0;
        switch (s) {
            case 9:
                cost = Game.playerAttack;
                break;
            case 10:
                cost = Game.playerAttack;
                break;
            case 11:
                cost = Game.playerAttack;
                break;
            case 12:
                cost = Game.playerAttack;
                break;
            case 13:
                cost = Game.playerAttack;
                break;
            case 14:
                cost = Game.playerAttack;
                break;
            case 15:
                cost = Game.skillTable[2][Game.skillLevels[2]][1];
                break;
            case 16:
                cost = Game.skillTable[2][Game.skillLevels[2]][1];
                break;
            case 17:
                cost = Game.skillTable[2][Game.skillLevels[2]][1];
                break;
            case 18:
                cost = Game.skillTable[2][Game.skillLevels[2]][1];
                break;
            case 23:
                cost = Game.playerAttack;
                break;
            case 24:
                cost = Game.playerAttack;
                break;
            case 30:
                cost = Game.skillTable[3][Game.skillLevels[3]][1];
                break;
            default:
                break;
        }

        // A critical happens when the roll is below half of Game.critChance. Damage grows by half
        // with integer division (20 becomes 30, 15 becomes 22), and ammo marks the critical for
        // the spark choice.
        chance = Game.random(0, 100);
        if (chance < Game.critChance / 2) {
            this.ammo = Game.items[27].getFrameCount(1);
            cost = cost * 3 / 2;
        }

        return cost;
    }

    /**
     * Clears the statics that would carry over between stages, including Game.player. Code that
     * reads Game.player must wait until the next player exists.
     */
    public static final void resetStatics() {
        slowed = false;
        slowFactor = 1;
        spawned = null;
        timer = 0;
        Game.player = null;
    }

    /**
     * Builds an actor from a placement record: [0] type, [1] subtype, [2] and [3] pixel position,
     * [5] starting state, [6] flags with bit 1 as facing left. The later entries depend on type.
     */
    public Actor(short[] data) {
        this.type = data[0];
        this.subtype = data[1];
        this.posX = data[2];
        this.posY = data[3];
        this.worldX = this.posX << 8;
        this.worldY = this.posY << 8;
        this.facingLeft = (data[6] & 1) != 0;
        this.flags = data[6];
        // A -1 in spriteIds means the type has no sprite; it then collides and culls only through
        // its placed rectangle.
        if (spriteIds[this.type] != -1) {
            this.sprite = Game.getSprite(spriteIds[this.type]);
        }

        switch (this.type) {
            // Type 0 is the actor driven by updatePlayer.
            case 0:
                this.lifetime = 101;
                this.life = 3;
                break;
            // Type 1 area block: mode, group (role) and trigger id. Bit 16 makes it draw only near
            // the camera.
            case 1:
                this.mode = data[4];
                this.group = data[13];
                this.trigger = data[14];
                this.flags |= 16;
                // Mode 0 is active from the start; mode 1 waits for enableLink.
                if (this.mode == 0) {
                    this.startsActive = true;
                    break;
                }
                this.startsActive = false;
                break;
            // Type 2 trigger: the flags value doubles as its shape, and entries 11 to 15 carry
            // group, link and three parameters.
            case 2:
                this.lifetime = 0;
                this.mode = data[4];
                this.shape = data[6];
                this.group = data[11];
                this.linkA = data[12];
                this.strengthA = data[13];
                this.strengthB = data[14];
                this.strengthC = data[15];
                if (this.mode == 0) {
                    this.startsActive = true;
                } else {
                    this.startsActive = false;
                }

                if (data[5] == 6) {
                    this.flags |= 16;
                }
                break;
            case 3:
                this.lifetime = 0;
                this.mode = data[4];
                this.linkA = data[12];
                this.linkB = data[13];
                this.linkC = data[14];
                if (data[5] == 3) {
                    this.flags |= 16;
                }
                break;
            case 4:
                this.group = data[11];
                this.trigger = data[12];
                this.linkA = data[13];
                this.linkB = data[14];
                this.linkC = data[15];
                break;
            case 5:
                this.mode = data[4];
                this.strengthA = data[13];
                this.group = 1;
                this.strengthB = data[15];
                this.strengthC = data[16];
                this.strengthD = data[6];
                this.linkA = data[14];
                this.flags |= 16;
                if (this.mode == 0) {
                    this.startsActive = true;
                    break;
                }
                this.startsActive = false;
                break;
            case 6:
                this.lifetime = 100;
                break;
            // Grunts 8 to 11 take stats from Game.enemyStats[kind][stat][level]: stat 0 is life, 1
            // the experience reward, 2 attack power. level is data[10] - 1, floored at 0.
            case 8:
            case 9:
            case 10:
            case 11: {
                this.lifetime = 100;
                this.variant = data[7];
                this.linkA = data[9];
                // A flags value of 0 or 1, or bit 32 or 512 set, makes the enemy start hidden with
                // bits 32 and 128 until something reveals it.
                if ((data[6] & 32) != 0 || data[6] == 0 || data[6] == 1 || (data[6] & 512) != 0) {
                    this.flags |= 160;
                }

                int level;
                if ((level = data[10] - 1) < 0) {
                    level = 0;
                }

                this.strengthA = level;
                int kind = 0;
                // Types map to stat rows out of order: 8 to 0, 10 to 1, 9 to 2, 11 to 3.
                if (this.type == 8) {
                    kind = 0;
                } else if (this.type == 9) {
                    kind = 2;
                } else if (this.type == 10) {
                    kind = 1;
                } else if (this.type == 11) {
                    kind = 3;
                }

                this.maxLife = Game.enemyStats[kind][0][level];
                this.life = this.maxLife;
                this.shownLife = this.life;
                this.damage = Game.enemyStats[kind][1][level];
                // Enemies in stage 0 give no experience.
                if (Game.stage == 0) {
                    this.damage = 0;
                }

                this.power = Game.enemyStats[kind][2][level];
                this.spent = false;
                break;
            }
            // Types 12 to 14 carry their stats directly in the record.
            case 12:
            case 13:
            case 14:
                this.lifetime = 100;
                this.variant = data[8];
                this.spawnSet = data[9];
                // Type 13 variant 0 becomes the player's companion and starts hidden, so
                // Game.player must already exist when it is built.
                if ((this.type == 13) & (this.variant == 0)) {
                    this.flags |= 160;
                    Game.player.claimant = this;
                } else if ((data[6] & 32) != 0 || data[6] == 0 || data[6] == 1) {
                    this.flags |= 160;
                }

                this.damage = data[10];
                // Masked so that a life above 32767, stored in a short, reads as unsigned.
                this.maxLife = data[11] & 65535;
                this.life = this.maxLife;
                this.shownLife = this.life;
                this.power = data[12];
                // Hard mode doubles enemy power.
                if (Game.hardMode) {
                    this.power *= 2;
                }

                this.spent = false;
                this.strengthA = data[14];
                this.linkA = data[15];
                this.strengthB = data[16];
                this.linkB = data[17];
                this.strengthC = data[18];
                this.linkC = data[19];
                break;
            // Barriers 16 and 32 mark their area as wall tiles right away; life is the number of
            // hits they take.
            case 16:
            case 32:
                this.setState(data[5]);
                this.paintTiles();
                this.life = data[7];
                this.linkA = data[9];
                break;
            // Row and wave spawners 18 to 20: a zero size in data[9] and data[10] makes a passive,
            // visible piece instead of a hidden spawner.
            case 18:
            case 19:
            case 20:
                if ((data[6] & 32) != 0 || data[6] == 0 || data[6] == 1) {
                    this.flags |= 160;
                }

                this.strengthA = data[11];
                this.strengthB = data[12];
                this.strengthC = data[13];
                this.strengthD = data[14];
                this.spawnSet = data[15];
                if (data[9] == 0 && data[10] == 0) {
                    this.passive = true;
                    this.flags &= -33;
                    this.flags &= -129;
                }
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // A wider reach keeps these types tested against the view from up to 11 screens
                // away.
                this.reach = 11;
                break;
            case 27:
                if ((data[6] & 512) != 0) {
                    this.flags |= 160;
                }
                break;
            case 29:
                this.reach = 3;
                break;
            // Type 146 starts hidden with bit 128 and a lifetime of 300.
            case 146:
                this.lifetime = 300;
                this.flags |= 128;
                break;
            default:
                break;
        }

        // Type 1 never gets a state. For types 16 and 32 the state was already set above, so this
        // call changes nothing.
        if (this.type != 1) {
            this.setState(data[5]);
        }

        // Static-box types take their rectangle from the record: offset data[7], data[8] from the
        // position, size data[9] by data[10].
        if (this.type == 1 || this.type == 2 || this.type == 3 || this.type == 18 || this.type == 20 || this.type == 19 || this.type == 5) {
            this.bounds = new short[4];
            this.hitBox = new short[4];
            this.attackBox = new short[4];
            this.bounds[0] = (short) (data[7] + this.posX);
            this.bounds[1] = (short) (data[8] + this.posY);
            this.bounds[2] = (short) (this.bounds[0] + data[9]);
            this.bounds[3] = (short) (this.bounds[1] + data[10]);
            if (this.type == 1 || this.type == 5) {
                // An arena narrower than the 320-pixel view is widened to 320 around its centre.
                // Width 200 gives a margin of 60, so the arena starts 60 pixels further left.
                if (this.type == 5 && data[9] < 320) {
                    int margin = (320 - data[9]) / 2;
                    this.bounds[0] -= margin;
                    this.bounds[2] = (short) (this.bounds[0] + 320);
                }

                // Locks and arenas keep a separate entry zone of size data[11] by data[12] at the
                // actor's position.
                this.hitBox[0] = (short) this.posX;
                this.hitBox[1] = (short) this.posY;
                this.hitBox[2] = (short) (this.hitBox[0] + data[11]);
                this.hitBox[3] = (short) (this.hitBox[1] + data[12]);
            }
        } else {
            // Sprite actors take their boxes from their first frame.
            this.updateBounds();
        }

    }

    /**
     * Starts a hit-stop of c ticks, unless the previous one just ran out and left pauseTicks at
     * -1. clearPause re-arms it.
     */
    public final void setPause(int c) {
        if (this.pauseTicks >= 0) {
            this.pauseTicks = c;
        }
    }

    /**
     * Resets the hit-stop guard. advanceFrame also calls it when an animation loops.
     */
    public final void clearPause() {
        this.pauseTicks = 0;
    }

    /**
     * Draws the actor with its extra overlays, then advances its animation or its hit-stop. Always
     * returns true.
     */
    public final boolean updateAndDraw() {
        // Actors with bit 16 draw only when isNearCamera passes; all others always draw.
        if ((this.flags & 16) == 0 || this.isNearCamera()) {
            if (this.type == 13 && this.inTutorial) {
                this.sprite.drawMode = 1;
            }

            // Bit 128 hides the actor, but its animation and hit-stop below still run.
            if ((this.flags & 128) == 0) {
                if (Game.specialMode != 0 && this.isDisabledFor(this.type)) {
                    return true;
                }

                // Aura states 21 to 24 stay hidden while an area is active.
                if (this.type == 17 && Game.currentArea != null && this.state >= 21 && this.state <= 24) {
                    return true;
                }

                // These overlays are drawn before the body, so they appear behind it.
                if (this.type == 13) {
                    if (this.state == 17) {
                        Game.items[9].drawFrame(graphics, 0, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                        Game.items[16].drawFrame(graphics, 0, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                    } else if (this.state == 23) {
                        Game.items[16].drawFrame(graphics, 1, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                    }
                }

                // During state 23, frames 1 to 4, the player's ghost from the previous trail
                // sample is drawn behind it.
                if (this.type == 0 && this.state == 23 && this.frame > 0 && this.frame < 5) {
                    this.drawTrail(Game.cameraX, Game.cameraY, 1);
                }

                // Ground shadow for the types isHittable lists: an ellipse 15 pixels high and at
                // least 34 wide, centred under the body. A 20-pixel body moves the shadow's left
                // edge 7 pixels further out.
                if (isHittable(this)) {
                    int left = this.bounds[0] - Game.cameraX;
                    int top = this.posY - Game.cameraY - 5;
                    int width = this.bounds[2] - this.bounds[0];
                    int height = 15;
                    if (width < 34) {
                        left -= 34 - width >> 1;
                        width = 34;
                    }

                    Game.directGraphics.setARGBColor(1711276032);
                    graphics.fillArc(left, top, width, height, 0, 360);
                }

                if (this.type == 31 && Game.currentArea == null) {
                    Game.items[14].drawFrame(graphics, 2, Game.frameCount / 2 % 2, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                }

                this.draw(Game.cameraX, Game.cameraY);
                if (this.type == 0) {
                    // Player state 18, frames 8 to 11, draws a recoloured image using palette pair
                    // frame - 8. Anchor 33 is HCENTER | BOTTOM.
                    if (this.state == 18) {
                        if (this.frame >= 8 && this.frame <= 11) {
                            graphics.drawImage(Game.recolor(Game.items[30].imageBanks[0][0], Game.paletteFrom[this.frame - 8], Game.paletteTo[this.frame - 8]), this.posX - Game.cameraX, this.posY - Game.cameraY, 33);
                        } else {
                            Game.items[30].drawFrame(graphics, 58, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                        }
                    } else if (this.state == 61) {
                        Game.items[12].drawFrame(graphics, 0, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                    } else if (this.state == 59) {
                        Game.items[13].drawFrame(graphics, 3, this.frame, this.posX, this.posY - 20, 0, Game.cameraX, Game.cameraY);
                        Game.items[16].drawFrame(graphics, 3, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                    }

                    // The pickup flash plays forward: flashTicks starts at the effect's frame
                    // count, so the index count - flashTicks rises from 0 as flashTicks drops
                    // every second frame.
                    if (flashTicks > 0) {
                        Game.items[11].drawFrame(graphics, 0, Game.items[11].getFrameCount(0) - flashTicks, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                        if (Game.frameCount % 2 == 0) {
                            --flashTicks;
                        }
                    }
                }

                if (this.type == 14) {
                    if (this.state == 16) {
                        Game.items[3].drawFrame(graphics, 25, this.frame, this.posX, this.posY, this.facingLeft ? 1 : 0, Game.cameraX, Game.cameraY);
                    }

                    // Type 14 state 17 draws a halo ring around the screen centre. Frame 8 builds
                    // it up from both ends in 36-unit steps, one per tick of the frame; frame 9
                    // shows all 10 images and grows pulse.
                    if (this.state == 17) {
                        Game.items[3].drawFrame(graphics, 26, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                        if (this.frame == 8) {
                            for (int s = 0; s < this.frameTick; ++s) {
                                this.drawHalo(160, 120, pulse, s * 36);
                            }

                            for (int s = 0; s < this.frameTick; ++s) {
                                this.drawHalo(160, 120, pulse, 360 - s * 36);
                            }
                        } else if (this.frame == 9) {
                            for (int s = 0; s < 10; ++s) {
                                this.drawHalo(160, 120, pulse, s * 36);
                            }

                            // pulse grows by 8 per drawn ring (50, 58 up to 98), then goes back to
                            // 50.
                            pulse += 8;
                            if (pulse >= 100) {
                                pulse = 50;
                            }
                        }
                    }
                }

                if (this.type == 13) {
                    if (this.state != 17 && this.state != 26) {
                        if (this.state == 23) {
                            Game.items[13].drawFrame(graphics, 2, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                            Game.items[15].drawFrame(graphics, 3, this.frame, 0, 0, 0, 0, 0);
                        }
                    } else {
                        Game.items[13].drawFrame(graphics, 1, this.frame, this.posX, this.posY, 0, Game.cameraX, Game.cameraY);
                    }
                }

                // drawMode returns to 0, so only this draw used mode 1.
                if (this.type == 13 && this.inTutorial) {
                    this.sprite.drawMode = 0;
                }
            }
        }

        // Slow motion: on frames that are not a multiple of slowFactor nothing advances, so with
        // factor 4 animations run at quarter speed.
        if (slowed) {
            if (Game.frameCount % slowFactor != 0) {
                return true;
            }
        }

        // Hit-stop: a positive pauseTicks counts down instead of animating, and on reaching 0 it
        // drops to -1 so setPause stays blocked until clearPause. For the player this also drives
        // scanning.
        if (!Game.paused) {
            if (this.pauseTicks > 0) {
                --this.pauseTicks;
                if (this.pauseTicks == 0) {
                    --this.pauseTicks;
                }

                if (this.type == 0) {
                    scanning = false;
                }
            } else {
                this.advanceFrame();
                if (this.type == 0) {
                    scanning = true;
                }
            }
        }

        return true;
    }

    /**
     * True for the player, enemies, bosses, several projectile kinds, pickups and the non-passive
     * 19 and 20. updateAndDraw gives these a shadow.
     */
    public static final boolean isHittable(Actor a) {
        int ty;
        if ((ty = a.type) != 0 && ty != 8 && ty != 9 && ty != 10 && ty != 11 && ty != 12 && ty != 13 && ty != 14 && ty != 15 && ty != 100 && ty != 27 && (ty != 19 || !a.passive) && (ty != 20 || !a.passive) && ty != 144 && ty != 154) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isDisabledFor(int ty) {
        return false;
    }

    /**
     * Event entry point. Trigger 0 is an enemy hit on this actor, used on the player with the
     * attacker in other; mode 1 forces a knockdown. Trigger 1 pays out and records this enemy's
     * death. dir is not read.
     */
    public final void onCollide(int trigger, int dir, int mode, Actor other) {
        switch (trigger) {
            case 0:
                // The player ignores hits while hurt, down, airborne or in special moves, and a
                // hit also needs the shared window from tryClaimAttack.
                if (this.state != 4 && this.state != 5 && this.state != 6 && this.state != 8 && this.state != 23 && this.state != 24 && this.state != 26 && this.state != 30 && this.state != 59 && this.state != 15 && this.state != 16 && this.state != 17 && this.state != 18 && this.state != 61 && tryClaimAttack(other)) {
                    Game.player.life = 3;
                    // Mode 1 always knocks down (5). Otherwise rolls above 15 only flinch (4), and
                    // the rest knock down.
                    if (mode == 1) {
                        this.setState(5);
                    } else if (Game.random(0, 100) > 15) {
                        this.setState(4);
                    } else {
                        this.setState(5);
                    }

                    this.attachChild(10, 0, this.facingLeft, this.posX, this.posY - 30, this.posZ);
                    // A type 13 attacker in states 13 to 15 also starts the flash overlay at a
                    // random x.
                    if (Game.flashMode == 0 && other.type == 13 && (other.state == 13 || other.state == 14 || other.state == 15)) {
                        Game.flashMode = 1;
                        if (Game.flashActor != null) {
                            Game.flashActor.posX = 80 + Game.random(0, 160);
                            Game.flashActor.posY = this.posY - Game.cameraY;
                            Game.flashActor.setState(Game.random(0, 3));
                        }
                    }

                    // Getting hit ends the player's combo.
                    Game.comboCount = 0;
                }
                break;
            case 1:
                // Experience is paid only below level 49. The enemy's damage value is the reward,
                // doubled in hard mode with equipIds[4] equipped. At most 5 popups exist at once.
                if (Game.playerLevel < 49) {
                    if (Game.hardMode && Game.equippedItem == equipIds[4]) {
                        Game.experience += this.damage * 2;
                    } else {
                        Game.experience += this.damage;
                    }

                    if (Game.popupCount < 5 && Game.stage != 0) {
                        if (Game.hardMode && Game.equippedItem == equipIds[4]) {
                            Game.popupValues[Game.popupCount] = this.damage * 2;
                        } else {
                            Game.popupValues[Game.popupCount] = this.damage;
                        }

                        Game.popupTimers[Game.popupCount] = 70;
                        Game.popupTypes[Game.popupCount] = 1;
                        ++Game.popupCount;
                    }
                }

                // nearbyCount only counted non-passive enemies other than the type 9 variant 3
                // ambushers, so only those are subtracted.
                if (!this.passive && (this.type != 9 || this.variant != 3)) {
                    --nearbyCount;
                }

                this.shownLife = 0;
                this.spent = true;
                // Bosses drop their whole group unless they are passive clones; other enemies roll
                // one pickup.
                if (Game.isBoss(this)) {
                    if (!this.passive) {
                        this.dropGroup();
                    }
                } else {
                    this.dropPickup();
                }

                ++Game.killCount;
                break;
            default:
                break;
        }

        if (this.dirty) {
            this.updateBounds();
        }

    }

    /**
     * Creates a child and keeps it as held without passing it to Game.addActor. spawned is cleared
     * so the next caller does not see this child.
     */
    public final void spawnAndHold(int kind, int sprite, int state, int lifetime) {
        if (this.held != null) {
            this.held = null;
        }

        this.createChild(kind, sprite, state, lifetime);
        this.held = spawned;
        spawned = null;
    }

    /**
     * Rolls one pickup from the cumulative row Game.dropTable[strengthA / 10]. With a row starting
     * 30, 20, a roll of 40 passes 30, falls under 50 and drops pickup 1. A roll at or above the
     * row's sum drops nothing.
     */
    public final void dropPickup() {
        int chance = Game.random(0, 100);
        int total = 0;

        for (int pickup = 0; pickup < 8; ++pickup) {
            total += Game.dropTable[this.strengthA / 10][pickup];
            if (chance < total) {
                this.spawnEffect(27, 25, pickup, 0);
                // The pickup is tossed away from the player: 3 pixels per tick sideways, 50 up,
                // and at most 130 pixels high.
                spawned.velX = this.posX > Game.player.posX ? 768 : -768;
                spawned.velZ = 12800;
                spawned.maxZ = 130;
                return;
            }
        }

    }

    /**
     * Drops every pickup listed in AnimData.groupTable[spawnSet], scattered up to 80 pixels either
     * side. They land up to 40 pixels above the boss when it is below y 240, otherwise up to 40
     * below.
     */
    public final void dropGroup() {
        for (int a = 0; a < AnimData.groupTable[this.spawnSet].length; ++a) {
            this.spawnEffect(27, 25, AnimData.groupTable[this.spawnSet][a], 0);
            spawned.velX = 0;
            spawned.velZ = 12800;
            spawned.maxZ = 130;
            spawned.posX = Game.random(this.posX - 80, this.posX + 80);
            if (this.posY > 240) {
                spawned.posY = Game.random(this.posY - 40, this.posY);
            } else {
                spawned.posY = Game.random(this.posY, this.posY + 40);
            }
        }

    }

    /**
     * Same as createChild, but the child goes through Game.addActor so it is updated and drawn
     * like any actor; spawned still points at it.
     */
    public final void spawnEffect(int kind, int sprite, int state, int lifetime) {
        this.createChild(kind, sprite, state, lifetime);
        Game.addActor(spawned);
    }

    /**
     * Creates a passive child at this actor's position, facing and power, with nearness 0. Special
     * kinds are then placed, revealed and set moving.
     */
    public final void createChild(int kind, int sprite, int state, int lifetime) {
        spawned = new Actor();
        spawned.passive = true;
        spawned.subtype = -1;
        spawned.nearness = 0;
        spawned.type = kind;
        spawned.sprite = Game.getSprite(sprite);
        spawned.setState(state);
        spawned.lifetime = lifetime;
        spawned.posX = this.posX;
        spawned.posY = this.posY;
        spawned.facingLeft = this.facingLeft;
        spawned.power = this.power;
        // Kinds 145, 151, 154 and 155 start at the top-left of this actor's attack box, so hitBox
        // must exist. Kind 145 flies sideways at 10 pixels per tick.
        if (kind == 145) {
            spawned.posX = this.hitBox[0];
            spawned.posY = this.hitBox[1];
            spawned.worldX = spawned.posX << 8;
            spawned.worldY = spawned.posY << 8;
            spawned.velX = spawned.facingLeft ? -2560 : 2560;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            // parent lets the child check its owner, as updateBullet and updateCrawler do with
            // isNearCamera.
            spawned.parent = this;
        } else if (kind == 144) {
            // Kinds 144 and 156 appear at a random spot in the lower part of the view.
            spawned.posY = Game.cameraY + Game.random(140, 260);
            spawned.posX = Game.cameraX + Game.random(20, 300);
            spawned.worldX = spawned.posX << 8;
            spawned.worldY = spawned.posY << 8;
            spawned.velX = 0;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            spawned.parent = this;
        } else if (kind == 151) {
            spawned.posX = this.hitBox[0];
            spawned.posY = this.hitBox[1];
            spawned.worldX = spawned.posX << 8;
            spawned.worldY = spawned.posY << 8;
            spawned.velX = 0;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            spawned.parent = this;
        } else if (kind == 154) {
            spawned.posX = this.hitBox[0];
            spawned.posY = this.hitBox[1];
            spawned.worldX = spawned.posX << 8;
            spawned.worldY = spawned.posY << 8;
            spawned.velX = 0;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            spawned.parent = this;
        } else if (kind == 155) {
            spawned.posX = this.hitBox[0];
            spawned.posY = this.hitBox[1];
            spawned.worldX = spawned.posX << 8;
            spawned.worldY = spawned.posY << 8;
            spawned.velX = 0;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
        } else if (kind == 156) {
            spawned.posY = Game.cameraY + Game.random(140, 260);
            spawned.posX = Game.cameraX + Game.random(20, 300);
            spawned.worldX = spawned.posX << 8;
            spawned.worldY = spawned.posY << 8;
            spawned.velX = 0;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            spawned.facingLeft = false;
        } else if (kind == 27) {
            spawned.facingLeft = false;
        }

        // Boxes for the first frame, so the child can collide on its first tick.
        spawned.updateBounds();
    }

    /**
     * One simulation tick: integrate, run the type logic, refresh the boxes, set the mirror flag
     * and apply gravity. The type logic sees positions already moved this tick.
     */
    public final void update() {
        if (slowed) {
            this.prevX = this.posX;
            this.prevY = this.posY;
            // posX is authoritative: the world value is rebuilt from it, keeping the sub-pixel
            // part. worldX 2600 (10 pixels + 40) with posX set to 15 becomes 2600 + 5 * 256 =
            // 3880.
            this.worldX += this.posX - (this.worldX >> 8) << 8;
            this.worldY += this.posY - (this.worldY >> 8) << 8;
            this.worldZ += this.posZ - (this.worldZ >> 8) << 8;
            // Slow motion divides both the step and the velocity change by slowFactor, using
            // integer division.
            this.worldX += this.velX / slowFactor;
            this.worldY += this.velY / slowFactor;
            this.worldZ += this.velZ / slowFactor;
            this.velX += this.accX / slowFactor;
            this.velY += this.accY / slowFactor;
            this.velZ += this.accZ / slowFactor;
            this.posX = this.worldX >> 8;
            this.posY = this.worldY >> 8;
            this.posZ = this.worldZ >> 8;
        } else {
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.worldX += this.posX - (this.worldX >> 8) << 8;
            this.worldY += this.posY - (this.worldY >> 8) << 8;
            this.worldZ += this.posZ - (this.worldZ >> 8) << 8;
            this.worldX += this.velX;
            this.worldY += this.velY;
            this.worldZ += this.velZ;
            this.velX += this.accX;
            this.velY += this.accY;
            this.velZ += this.accZ;
            this.posX = this.worldX >> 8;
            this.posY = this.worldY >> 8;
            this.posZ = this.worldZ >> 8;
        }

        switch (this.type) {
            case 0:
                this.updatePlayer();
                break;
            case 1:
                this.updateBlock();
                break;
            case 2:
                this.updateTrigger();
                break;
            case 3:
                this.updateLink();
                break;
            case 5:
                this.updateArena();
                break;
            case 6:
                this.updateTrap();
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 145:
            case 151:
            case 153:
            case 154:
                this.updateEnemy();
                break;
            case 16:
                this.updateBarrier();
                break;
            case 17:
                this.updateAura();
                break;
            case 18:
            case 19:
                if (this.passive) {
                    this.updateRowPiece();
                } else {
                    this.updateRow();
                }
                break;
            case 20:
                if (this.passive) {
                    this.updateWavePiece();
                } else {
                    this.updateWave();
                }
                break;
            case 27:
                this.applyPickup();
                break;
            case 144:
                this.updateStrike();
                break;
            case 150:
                this.updateFollow();
                break;
            case 152:
                this.updateProjectile();
                break;
            case 155:
            case 156:
                this.updateAttack();
                break;
            default:
                break;
        }

        // Boxes are rebuilt after a state change so that collisions use the new frame.
        if (this.dirty) {
            this.updateBounds();
        }

        // Type 13 in states 23 and 17 is always drawn mirrored; otherwise bit 1 follows
        // facingLeft.
        if (this.type == 13 && (this.state == 23 || this.state == 17)) {
            this.flags |= 1;
            this.facingLeft = true;
        } else if (this.facingLeft) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }

        // Gravity: above ground, velZ drops 1792 each tick and height is capped at maxZ; below
        // ground, height snaps back to 0 and vertical motion stops. A launch at velZ 8960 rises to
        // 35, 63, 84 and 98, and is capped at 100 on the fifth tick.
        if (this.posZ != 0) {
            if (this.posZ > 0) {
                this.velZ -= 1792;
                if (this.posZ > this.maxZ) {
                    this.posZ = this.maxZ;
                }
            } else if (this.posZ < 0) {
                this.posZ = 0;
                this.velZ = 0;
                this.accZ = 0;
            }
        }

    }

    /**
     * Player states 9 to 30 count as attacking.
     */
    private static boolean isPlayerAttacking() {
        if (Game.player.state >= 9 && Game.player.state <= 30) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * States 0 to 3 are the movement states set by idleAction, walk and the double-tap run; only
     * these let the player collect pickups.
     */
    private static boolean isKnownIdleState(int s) {
        switch (s) {
            case 0:
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Player state machine, run from update each tick. Level-up and stage-end checks come first,
     * then the per-state behaviour, then input for new attacks, the movement trail and the
     * approach grid.
     */
    private void updatePlayer() {
        // The flash overlay belongs to state 30 and the special overlay to 24, 59 and 30; any
        // other state clears them.
        if (this.state != 30) {
            Game.flashMode = 0;
        }

        if (this.state != 24 && this.state != 59 && this.state != 30) {
            Game.specialMode = 0;
        }

        if (!this.knockedBack) {
            // Reaching Game.expToNext starts level-up state 61; an expToNext of -1 disables this.
            if (Game.expToNext != -1 && Game.experience >= Game.expToNext && this.state != 61) {
                this.setState(61);
            }

            if (Game.playerLevel == 49) {
                Game.experience = 0;
            }

            // A stage-end trigger forces state 8 unless a level-up is running or
            // Game.currentScreen has reached Game.END.
            if (cleared && this.state != 61 && Game.currentScreen < Game.END) {
                this.setState(8);
            }

            if (this.state == 8) {
                this.velX = 0;
                this.velY = 0;
                // At the end of state 8, stage 6 finishes the game. Other stages open the
                // stage-end dialog from Constants.levelDialogs (entries stage * 4 + 2 and + 3), or
                // the clear screen if no dialog starts.
                if (this.isLastFrame()) {
                    if (Game.stage == 6) {
                        Game.finishGame();
                        return;
                    }

                    if (Game.startDialog(3, 1, Constants.levelDialogs[Game.stage * 4 + 2], Constants.levelDialogs[Game.stage * 4 + 3])) {
                        Game.setScreen(Game.DIALOG);
                    } else {
                        Game.setScreen(Game.CLEAR);
                    }
                }

            } else {
                // Counts down the hit window opened by tryClaimAttack. It does not run during
                // state 8.
                if (timer > 0) {
                    --timer;
                }

                if (Game.playerHp <= 0) {
                    this.setState(6);
                }

                // The boxes are frozen for the rest of state 23, frame 7, after its first two
                // ticks.
                if (this.state != 23 || this.frame != 7 || this.frameTick <= 1) {
                    this.updateBounds();
                }

                // idleFlag is raised only by decideAction, which the cases below call when control
                // returns to free movement.
                idleFlag = false;
                switch (this.state) {
                    case 0:
                    case 1:
                        this.decideAction();
                        break;
                    case 2:
                        ++walkTicks;
                        this.decideAction();
                        break;
                    case 3:
                        ++walkTicks;
                        // Double-tap run at 10 pixels per tick. It lasts while the facing
                        // direction is held (left mask 4112, right 8256); fire turns it into
                        // attack 14, and otherwise it ends at its last frame or on key mask 12368.
                        this.applySpeed(2560, true, true);
                        if (this.facingLeft) {
                            if (Game.keyHeld(4112)) {
                                break;
                            }
                        } else if (Game.keyHeld(8256)) {
                            break;
                        }

                        if (Game.keyPressed(Game.FIRE)) {
                            this.setState(14);
                        }

                        if (this.isLastFrame() || Game.keyPressed(12368)) {
                            this.decideAction();
                            break;
                        }
                        break;
                    case 4:
                        this.resetVelocity();
                        this.pendingState = -1;
                        // Keeps the hit spark over the player's head while flinching, then drops
                        // it.
                        if (this.held != null) {
                            this.held.facingLeft = this.facingLeft;
                            this.held.posX = this.posX;
                            this.held.posY = this.posY - 30;
                        }

                        if (this.isLastFrame()) {
                            this.held = null;
                            this.decideAction();
                        }
                        break;
                    case 5:
                        this.resetVelocity();
                        this.pendingState = -1;
                        if (this.isLastFrame()) {
                            this.setState(7);
                        }
                        break;
                    case 6:
                        // Dying: life is forced to 0 at the start of frame 1, velX is quartered
                        // each tick so the body slides to a stop, and the last frame shows the
                        // death screen.
                        if (this.frame == 1 && this.frameTick == 0) {
                            Game.playerHp = 0;
                            this.held = null;
                        }

                        this.velX >>= 2;
                        this.velY = 0;
                        this.accY = 0;
                        if (this.isLastFrame()) {
                            Game.setScreen(Game.DEATH);
                        }
                        break;
                    case 7:
                        this.resetVelocity();
                        if (this.isLastFrame()) {
                            this.decideAction();
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        this.resetVelocity();
                        idleFlag = false;
                        // Combo states read the next link every tick. At the end the queued state
                        // runs, or control goes back to decideAction. Entering 15 attaches an
                        // effect child in state 33, which is dropped again once the player leaves
                        // 15.
                        this.readCombo();
                        if (this.isLastFrame()) {
                            if (this.pendingState != -1) {
                                this.setState(this.pendingState);
                                this.pendingState = -1;
                                if (this.state == 15) {
                                    this.attachChild(30, 33, false, this.posX, this.posY, this.posZ);
                                }
                                break;
                            }

                            this.decideAction();
                        }
                        break;
                    case 14:
                        idleFlag = false;
                        this.applySpeed(2560, true, true);
                        // State 14 starts quarter-speed slow motion at frame 1, on frames
                        // divisible by 3, and ends it at frame 3.
                        if (this.frame == 1 && Game.frameCount % 3 == 0) {
                            startSlowMotion(4);
                        }

                        if (this.frame == 3 && slowed) {
                            stopSlowMotion();
                        }

                        if (this.isLastFrame()) {
                            this.decideAction();
                        }
                        break;
                    case 15:
                    case 16:
                    case 17:
                        this.resetVelocity();
                        idleFlag = false;
                        if (this.isLastFrame()) {
                            // States 15, 16 and 17 chain into one another and end in 18.
                            this.setState(this.state + 1);
                        }
                        break;
                    case 18:
                        this.resetVelocity();
                        idleFlag = false;
                        // Every tick of frame 2 requests the finisher screen.
                        if (this.frame == 2) {
                            Game.setScreen(Game.FINISHER);
                        }

                        if (this.isLastFrame()) {
                            this.decideAction();
                        }
                        break;
                    case 19:
                        this.resetVelocity();
                        idleFlag = false;
                        if (this.isLastFrame()) {
                            this.decideAction();
                        }
                        break;
                    case 23:
                        this.resetVelocity();
                        idleFlag = false;
                        // Skill 0 fires when a frame with an attack box reaches its second tick:
                        // level + 1 shots (6 in stage 0), fanned out vertically 2 pixels per tick
                        // apart. Three shots get -2, 0 and 2; four get -4, -2, 0 and 2.
                        if (this.hitBox[0] != this.hitBox[2] && this.frameTick == 1) {
                            int count = Game.skillLevels[0] + 1;
                            if (Game.stage == 0) {
                                count = 6;
                            }

                            int spread = -2 * (count / 2);

                            for (int a = 0; a < count; ++a) {
                                this.spawnEffect(155, 30, 60, 100);
                                spawned.velY = spread << 8;
                                spread += 2;
                            }
                        }

                        if (this.isLastFrame()) {
                            this.decideAction();
                        }
                        break;
                    case 24: {
                        this.resetVelocity();
                        idleFlag = false;
                        // Skill 1 spawns strikes late in its animation. Below level 6: one per
                        // frame after frame 9 + (5 - level), or after frame 10 + (5 - level) for
                        // animations over 15 frames, so after frame 11 or 12 at level 3. Levels 6
                        // to 8: one every tick after frame 10. Level 9 and stage 0: two per tick.
                        int level = Game.skillLevels[1] + 1;
                        if (Game.stage == 0) {
                            level = 9;
                        }

                        if (level < 6) {
                            if (this.sprite.getFrameCount(24) <= 15 && this.hitBox[0] != this.hitBox[2] && this.frame > 9 + (5 - level) && this.frameTick == 1) {
                                this.spawnEffect(156, 30, 62, 100);
                            } else if (this.hitBox[0] != this.hitBox[2] && this.frame > 10 + (5 - level) && this.frameTick == 1) {
                                this.spawnEffect(156, 30, 62, 100);
                            }
                        } else if (level < 9) {
                            if (this.hitBox[0] != this.hitBox[2] && this.frame > 10) {
                                this.spawnEffect(156, 30, 62, 100);
                            }
                        } else if (this.hitBox[0] != this.hitBox[2] && this.frame > 10) {
                            this.spawnEffect(156, 30, 62, 100);
                            this.spawnEffect(156, 30, 62, 100);
                        }

                        if (this.frame == 10) {
                            Game.specialMode = 1;
                            Game.specialKind = 0;
                            Game.specialColor = 5701889;
                        }

                        if (this.isLastFrame()) {
                            Game.specialMode = 0;
                            this.decideAction();
                        }
                        break;
                    }
                    case 26:
                        // Charges along the facing at 5 pixels per tick, then continues into 24.
                        if (this.facingLeft) {
                            this.heading = 180;
                        } else {
                            this.heading = 0;
                        }

                        this.applySpeed(1280, true, true);
                        idleFlag = false;
                        if (this.isLastFrame()) {
                            this.setState(24);
                        }
                        break;
                    case 30:
                        this.resetVelocity();
                        idleFlag = false;
                        // Frame 1 starts flash mode 2 and resets the global Game.frameCount to 1;
                        // frame 2 starts the special actor's animation.
                        if (this.frame == 1) {
                            Game.flashMode = 2;
                            Game.frameCount = 1;
                        }

                        if (this.frame == 2) {
                            Game.specialMode = 2;
                            Game.specialActor.frame = 0;
                            Game.specialActor.setState(0);
                        }

                        if (this.isLastFrame()) {
                            Game.flashMode = 0;
                            this.decideAction();
                        }
                        break;
                    case 59:
                        this.resetVelocity();
                        idleFlag = false;
                        // Game.skillColors needs an entry for every frame of state 59.
                        Game.specialMode = 1;
                        Game.specialKind = 4;
                        Game.specialColor = Game.skillColors[this.frame];
                        if (this.isLastFrame()) {
                            this.setState(30);
                        }
                        break;
                    case 61:
                        this.resetVelocity();
                        idleFlag = false;
                        if (this.isLastFrame()) {
                            Game.levelUp();
                            this.decideAction();
                            if (Game.popupCount < 5) {
                                Game.popupValues[Game.popupCount] = 0;
                                Game.popupTimers[Game.popupCount] = 70;
                                Game.popupTypes[Game.popupCount] = 0;
                                ++Game.popupCount;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Slow motion only survives while the player is in state 14.
                if (this.state != 14) {
                    stopSlowMotion();
                }

                // Drops held children that fell back to the listed states once the player has left
                // the state that owns them.
                if (this.state != 4 && this.held != null && this.held.state == 0) {
                    this.held = null;
                }

                if (this.state != 15 && this.held != null && this.held.state == 33) {
                    this.held = null;
                }

                // New attacks start only on ticks where decideAction ran and no special is
                // showing. Fire starts combo state 9; other keys start the paid skills 23, 26 and
                // 59.
                if (idleFlag && Game.specialMode == 0) {
                    if (Game.keyPressed(Game.FIRE)) {
                        this.setState(9);
                    } else if (Game.keyPressed(2)) {
                        if (this.tryPay(23)) {
                            this.setState(23);
                        }
                    } else if (Game.keyPressed(8)) {
                        if (this.tryPay(26)) {
                            this.setState(26);
                        }
                    } else if (Game.keyPressed(512) && this.tryPay(59)) {
                        this.setState(59);
                    }
                }

                // The trail is recorded every tick, and the approach grid is rebuilt for the enemy
                // AI.
                this.recordTrail(0);
                this.computeGridPoints();
            }
        }
    }

    /**
     * Spends the mana for skill move: 23 uses Game.skillTable row 0, 26 row 1 and 59 row 3, with
     * the cost in column 0 at the current level. Without enough mana it queues a type 10 popup and
     * returns false.
     */
    private boolean tryPay(int move) {
        switch (move) {
            case 23:
                if (Game.playerMana >= Game.skillTable[0][Game.skillLevels[0]][0]) {
                    Game.playerMana -= Game.skillTable[0][Game.skillLevels[0]][0];
                    return true;
                }
                break;
            case 26:
                if (Game.playerMana >= Game.skillTable[1][Game.skillLevels[1]][0]) {
                    Game.playerMana -= Game.skillTable[1][Game.skillLevels[1]][0];
                    return true;
                }
                break;
            case 59:
                if (Game.playerMana >= Game.skillTable[3][Game.skillLevels[3]][0]) {
                    Game.playerMana -= Game.skillTable[3][Game.skillLevels[3]][0];
                    return true;
                }
                break;
            default:
                break;
        }

        if (Game.popupCount < 5) {
            Game.popupValues[Game.popupCount] = 0;
            Game.popupTimers[Game.popupCount] = 70;
            Game.popupTypes[Game.popupCount] = 10;
            ++Game.popupCount;
        }

        return false;
    }

    /**
     * Skill projectiles. Kind 156 strikes and kind 155 shots damage every vulnerable, active enemy
     * they overlap, on each tick their box is nonempty, and launch it.
     */
    private void updateAttack() {
        this.updateBounds();
        // Kind 156 uses skill 1's damage, shakes the screen when its animation ends and removes
        // itself.
        if (this.type == 156) {
            if (this.bounds[0] != this.bounds[2]) {
                for (int idx = 0; idx < Game.actorCount; ++idx) {
                    Actor a;
                    if ((a = Game.actors[idx]) != null && Game.isEnemy(a) && (a.flags & 16) != 0 && a.vulnerable && overlaps(this.bounds, a.bounds)) {
                        a.setState(6);
                        a.state = 6;
                        a.frame = 0;
                        a.frameTick = 0;
                        a.totalTicks = 0;
                        if (gameMode != 3) {
                            a.life -= Game.skillTable[1][Game.skillLevels[1]][1];
                        }

                        int direction;
                        if (this.worldX > Game.player.worldX) {
                            direction = 270;
                        } else {
                            direction = 180;
                        }

                        int spd = Game.effectParams[11][0] << 8;
                        int tolerance = Game.effectParams[11][1] << 8;
                        short basis = Game.effectParams[11][2];
                        short step = Game.effectParams[11][3];
                        short end = Game.effectParams[11][4];
                        short from = Game.effectParams[11][5];
                        this.shieldFx = Game.addEffect(a.worldX, a.worldY, 9, a, direction, basis, step, end, from, spd, tolerance);
                        a.attachChild(10, 0, Game.player.facingLeft, a.posX, a.posY - 30, a.posZ);
                        a.velZ = 8960;
                        a.maxZ = 100;
                        // lastHitActor keeps only the first enemy hit until something clears it.
                        if (Game.lastHitActor == null) {
                            Game.lastHitActor = a;
                        }
                    }
                }
            }

            if (this.isLastFrame()) {
                Game.shakeScreen(8);
                Game.removeActor(this);
                return;
            }
        } else {
            // Kind 155 travels 12 pixels per tick in the player's current facing, deals skill 0's
            // damage and disappears as soon as the player leaves state 23.
            this.velX = Game.player.facingLeft ? -3072 : 3072;
            if (this.bounds[0] != this.bounds[2]) {
                for (int idx = 0; idx < Game.actorCount; ++idx) {
                    Actor a;
                    if ((a = Game.actors[idx]) != null && Game.isEnemy(a) && (a.flags & 16) != 0 && a.vulnerable && overlaps(this.bounds, a.bounds)) {
                        a.setState(6);
                        a.state = 6;
                        a.frame = 0;
                        a.frameTick = 0;
                        a.totalTicks = 0;
                        if (gameMode != 3) {
                            a.life -= Game.skillTable[0][Game.skillLevels[0]][1];
                        }

                        int direction;
                        if (this.worldX > Game.player.worldX) {
                            direction = 270;
                        } else {
                            direction = 180;
                        }

                        int spd = Game.effectParams[11][0] << 8;
                        int tolerance = Game.effectParams[11][1] << 8;
                        short basis = Game.effectParams[11][2];
                        short step = Game.effectParams[11][3];
                        short end = Game.effectParams[11][4];
                        short from = Game.effectParams[11][5];
                        this.shieldFx = Game.addEffect(a.worldX, a.worldY, 9, a, direction, basis, step, end, from, spd, tolerance);
                        a.attachChild(10, 0, Game.player.facingLeft, a.posX, a.posY - 30, a.posZ);
                        a.velZ = 8960;
                        a.maxZ = 100;
                        if (Game.lastHitActor == null) {
                            Game.lastHitActor = a;
                        }
                    }
                }
            }

            if (Game.player.state != 23) {
                Game.removeActor(this);
            }
        }

    }

    /**
     * Builds the 3x3 approach grid around the player in world units. index / 3 picks 40, 80 or 120
     * pixels to the side; index % 3 picks the row 30 pixels above, level or below. For a player at
     * 200, 150, slot 4 of frontPoints is (120, 150) in pixels.
     */
    public final void computeGridPoints() {
        int[] co = new int[]{2, 4, 6};
        int[] ro = new int[]{-1, 0, 1};

        for (int cs = 0; cs < 9; ++cs) {
            frontPoints[cs][0] = this.posX - 20 * co[cs / 3] << 8;
            frontPoints[cs][1] = this.posY + 30 * ro[cs % 3] << 8;
        }

        for (int cs = 0; cs < 9; ++cs) {
            backPoints[cs][0] = this.posX + 20 * co[cs / 3] << 8;
            backPoints[cs][1] = frontPoints[cs][1];
        }

        for (int cs = 0; cs < 9; ++cs) {
            // Only the upper and lower rows are checked. A slot on a wall tile becomes -1, -1,
            // which the AI treats as having no target.
            if (cs % 3 != 1) {
                if (this.isWallTile(Game.getTile((frontPoints[cs][0] >> 8) / 20, (frontPoints[cs][1] >> 8) / 20))) {
                    frontPoints[cs][0] = -1;
                    frontPoints[cs][1] = -1;
                }

                if (this.isWallTile(Game.getTile((backPoints[cs][0] >> 8) / 20, (backPoints[cs][1] >> 8) / 20))) {
                    backPoints[cs][0] = -1;
                    backPoints[cs][1] = -1;
                }
            }
        }

    }

    /**
     * True during player state 18; updateGrunt then lets the player hit grunts that are otherwise
     * not vulnerable.
     */
    public static final boolean isPlayerBusy() {
        if (Game.player.state == 18) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses the player's movement from input and marks the tick as free for new attacks. A
     * double-tap toward the facing starts the run (3). Holding a direction walks if the player
     * already heads that way; otherwise the first tick only turns and idles.
     */
    private boolean decideAction() {
        this.group = 0;
        idleFlag = true;
        hitCount = 0;
        if (this.facingLeft) {
            if (Game.keyHeld(4112) && Game.keyRepeated(4112)) {
                this.applySpeed(0, true, true);
                this.setState(3);
                return true;
            }
        } else if (Game.keyHeld(8256) && Game.keyRepeated(8256)) {
            this.applySpeed(0, true, true);
            this.setState(3);
            return true;
        }

        if (Game.specialMode == 0) {
            // The four masks map to headings 180, 0, 270 and 90; only left and right change
            // facingLeft.
            if (Game.keyHeld(4112)) {
                if (this.heading == 180) {
                    return this.walk();
                }

                this.applySpeed(0, true, true);
                this.heading = 180;
                this.facingLeft = true;
            } else if (Game.keyHeld(8256)) {
                if (this.heading == 0) {
                    return this.walk();
                }

                this.applySpeed(0, true, true);
                this.heading = 0;
                this.facingLeft = false;
            } else if (Game.keyHeld(16388)) {
                if (this.heading == 270) {
                    return this.walk();
                }

                this.applySpeed(0, true, true);
                this.heading = 270;
            } else if (Game.keyHeld(33024)) {
                if (this.heading == 90) {
                    return this.walk();
                }

                this.applySpeed(0, true, true);
                this.heading = 90;
            }
        }

        return this.idleAction();
    }

    /**
     * Stops all movement and picks the standing animation. Every 200th frame plays idle state 1,
     * which runs to its last frame before returning to 0, and only when parent is null. Bosses
     * also call this to hold the player still during their specials.
     */
    private boolean idleAction() {
        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
        this.accY = 0;
        this.applySpeed(0, true, true);
        if (Game.frameCount % 200 == 0) {
            this.setState(1);
        } else if (this.state != 1 || this.isLastFrame() && this.parent == null) {
            this.setState(0);
        }

        return true;
    }

    /**
     * Enters walk state 2 at 7 pixels per tick. walkTicks restarts only when coming from another
     * state.
     */
    private boolean walk() {
        this.resetVelocity();
        if (this.state != 2) {
            walkTicks = 0;
        }

        this.setState(2);
        this.applySpeed(1792, true, true);
        return true;
    }

    /**
     * Shows a one-shot child effect on this actor, such as a hit spark or icon, using sprite
     * subtype. held is reused if it already uses that sprite, and its animation restarts. y is
     * lifted by half of z, as draw does.
     */
    public final void attachChild(int subtype, int state, boolean flip, int x, int y, int z) {
        if (this.held == null || this.held.sprite != Game.getSprite(subtype)) {
            // New children are kind 150, which updateFollow removes when their animation ends.
            this.spawnAndHold(150, subtype, state, this.lifetime - 1);
        }

        this.held.setState(state);
        this.held.facingLeft = flip;
        this.held.posX = x;
        this.held.posY = y - (z >> 1);
        this.held.flags &= -33;
        this.held.flags &= -129;
        this.held.frame = 0;
        this.held.frameTick = 0;
        this.held.totalTicks = 0;
    }

    /**
     * Type 1 block logic by group. 0 and 2 hold the area while the player is inside, 1 is an arena
     * that holds until its enemies and traps are gone, 3 moves the stage entry point, and 10 to 13
     * set one camera limit while visible.
     */
    private void updateBlock() {
        // Each tick, a camera limit this block set is released first and set again below only if
        // the block is still in view, so the limit disappears when the block scrolls out.
        if (this.group == 10 && this.bounds[0] == Game.limitLeft) {
            Game.limitLeft = 0;
        }

        if (this.group == 11 && this.bounds[2] == Game.limitRight) {
            Game.limitRight = 0;
        }

        if (this.group == 12 && this.bounds[1] == Game.limitTop) {
            Game.limitTop = 0;
        }

        if (this.group == 13 && this.bounds[3] == Game.limitBottom) {
            Game.limitBottom = 0;
        }

        // Blocks outside the view do nothing else.
        if (!overlaps(this.bounds, Game.viewBounds)) {
            return;
        }

        Actor player = Game.player;
        switch (this.group) {
            case 0:
            case 2:
                if (overlaps(player.bounds, this.bounds)) {
                    Game.enterArea(this);
                } else if (Game.currentArea != null && !overlaps(player.bounds, Game.currentArea.bounds)) {
                    Game.leaveArea();
                }

                // A group 0 or 2 area closes and removes the block when the current area's trigger
                // actor is present and isAreaCleared passes.
                if (overlaps(player.bounds, this.bounds) && Game.currentArea != null && Game.findActor(Game.currentArea.trigger) != null && this.isAreaCleared()) {
                    Game.leaveArea();
                    Game.removeActor(this);
                    return;
                }
                break;
            case 1: {
                boolean entered = false;
                // Mode 0 enters when the player touches the entry zone; mode 1 enters as soon as a
                // link has set startsActive.
                if (this.mode == 0) {
                    entered = overlaps(player.bounds, this.hitBox);
                } else if (this.mode == 1) {
                    if (!this.startsActive) {
                        return;
                    }

                    entered = true;
                }

                if (Game.currentArea == null && entered) {
                    Game.enterArea(this);
                    this.activateArea();
                    Game.areaCleared = false;
                }

                // When cleared, camera state 18 is set, the area closes and the block removes
                // itself.
                if (Game.currentArea != null && this.isAreaCleared()) {
                    Game.cameraState = 18;
                    Game.leaveArea();
                    Game.removeActor(this);
                    Game.areaCleared = true;
                    return;
                }
                break;
            }
            case 3:
                if (overlaps(player.bounds, this.bounds)) {
                    // Shifts Game.entryX/entryY back from the entrance by the stored entry-zone
                    // size; a zero size leaves that axis alone.
                    if (this.hitBox[2] - this.posX != 0) {
                        Game.entryX = Game.entrance.posX - (this.hitBox[2] - this.posX);
                    }

                    if (this.hitBox[3] - this.posY != 0) {
                        Game.entryY = Game.entrance.posY - (this.hitBox[3] - this.posY);
                    }

                    Game.removeActor(this);
                    return;
                }
                break;
            case 10:
                if (overlaps(this.bounds, Game.viewBounds)) {
                    Game.limitLeft = this.bounds[0];
                    return;
                }
                break;
            case 11:
                if (overlaps(this.bounds, Game.viewBounds)) {
                    Game.limitRight = this.bounds[2];
                    return;
                }
                break;
            case 12:
                if (overlaps(this.bounds, Game.viewBounds)) {
                    Game.limitTop = this.bounds[1];
                    return;
                }
                break;
            case 13:
                if (overlaps(this.bounds, Game.viewBounds)) {
                    Game.limitBottom = this.bounds[3];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 5 arena. While visible it locks the camera, starts when entered, drives the shared
     * patrol and wave clocks, and ends once isAreaCleared passes. State 1 marks a tutorial arena
     * with a start dialog (strengthB), end dialog (strengthC) and training dummy (linkA), where -1
     * means none.
     */
    private void updateArena() {
        if (overlaps(this.bounds, Game.viewBounds)) {
            Game.cameraState = 0;
            Actor player = Game.player;
            boolean entered = false;
            if (this.mode == 0) {
                entered = overlaps(player.bounds, this.hitBox);
            } else if (this.mode == 1) {
                if (!this.startsActive) {
                    return;
                }

                entered = true;
            }

            // Starting resets the patrol clock so grunts begin in phase 0.
            if (Game.currentArea == null && entered) {
                Game.enterArea(this);
                this.activateArea();
                Game.areaCleared = false;
                patrolTicks = 0;
                patrolPhase = 0;
                patrolDir = 0;
                if (this.state == 1) {
                    if (this.strengthB != -1) {
                        if (Game.startDialog(2, 1, this.strengthB, this.strengthB)) {
                            Game.setScreen(Game.DIALOG);
                        }

                        Game.dialogTrigger = -1;
                    }

                    if (this.linkA != -1) {
                        this.linkedTarget = Game.findActor(this.linkA);
                    }

                    dialogStep = 0;
                    dialogTicks = 0;
                    dialogDone = false;
                }
            }

            // Outside tutorials strengthB sets the patrol rhythm: phase 0 lasts strengthB + 1
            // ticks, phase 1 (reposition, with a random patrolDir) 31 ticks and phase 2 (attack)
            // 11 ticks. With strengthB 90 that is 91, 31 and 11 ticks.
            if (this.state == 0 && Game.currentArea != null && this.strengthB != 0) {
                if (patrolPhase == 0) {
                    ++patrolTicks;
                    if (patrolTicks > this.strengthB) {
                        patrolPhase = 1;
                        patrolTicks = 0;
                        patrolDir = Game.random(1, 3);
                    }
                } else if (patrolPhase == 1) {
                    ++patrolTicks;
                    if (patrolTicks > 30) {
                        patrolPhase = 2;
                        patrolTicks = 0;
                    }
                } else if (patrolPhase == 2) {
                    ++patrolTicks;
                    if (patrolTicks > 10) {
                        patrolPhase = 0;
                        patrolTicks = 0;
                    }
                }
            }

            // waveTicks runs from 1 to strengthC and then wraps to 0, so ambush grunts act once
            // every strengthC + 1 ticks.
            if (this.state == 0 && Game.currentArea != null && this.strengthC != 0) {
                ++waveTicks;
                if (waveTicks > this.strengthC) {
                    waveTicks = 0;
                }
            }

            if (Game.currentArea != null && this.isAreaCleared()) {
                // Ambush grunts (type 9 variant 3) never count toward clearing, so any still left
                // are removed with the arena.
                for (int idx = 0; idx < Game.actorCount; ++idx) {
                    Actor a;
                    if ((a = Game.actors[idx]) != null && !a.dead && a.type == 9 && a.variant == 3 && Game.isEnemy(a) && (a.flags & 16) != 0) {
                        Game.removeActor(a);
                    }
                }

                Game.cameraState = 18;
                Game.leaveArea();
                Game.removeActor(this);
                Game.areaCleared = true;
                Game.lastHitActor = null;
                if (Game.bossMusic) {
                    Game.resumeMusic();
                    Game.bossMusic = false;
                }

                if (this.state == 1 && this.strengthC != -1) {
                    if (Game.startDialog(2, 1, this.strengthC, this.strengthC)) {
                        Game.setScreen(Game.DIALOG);
                    }

                    Game.dialogTrigger = -1;
                }
            }
        }
    }

    /**
     * Wakes every live enemy and trap overlapping the area. Enemies without bit 512 are revealed;
     * all are reset by activate and counted in nearbyCount, ambushers excluded. Traps are revealed
     * and lay out their rows.
     */
    private void activateArea() {
        nearbyCount = 0;

        for (int idx = 0; idx < Game.actorCount; ++idx) {
            Actor a;
            if ((a = Game.actors[idx]) != null && !a.dead && overlaps(this.bounds, a.bounds) && Game.isEnemy(a)) {
                if ((a.flags & 512) == 0) {
                    a.flags &= -33;
                    a.flags &= -129;
                    a.flags |= 16;
                }

                a.activate();
                if (a.type != 9 || a.variant != 3) {
                    ++nearbyCount;
                }
            }
        }

        for (int idx = 0; idx < Game.actorCount; ++idx) {
            Actor a;
            if ((a = Game.actors[idx]) != null && !a.dead && overlaps(this.bounds, a.bounds) && Game.isTrap(a)) {
                a.flags &= -33;
                a.flags |= 16;
                a.setupRows();
            }
        }
    }

    /**
     * True when the tutorial step is done (state 1 only), no counted enemy remains and no blocking
     * trap is left. It also stores these parts in noEnemies, noTraps and dialogReady, which other
     * AI reads.
     */
    private boolean isAreaCleared() {
        dialogReady = true;
        if (this.state == 1) {
            dialogReady = false;
            dialogOpen = true;
            dialogReady = this.runTutorialStep();
        }

        noEnemies = false;
        int alive = 0;

        for (int idx = 0; idx < Game.actorCount; ++idx) {
            Actor a;
            // Counted enemies are live, non-passive and not ambushers, and either active (bit 16)
            // or held back (bit 512).
            if ((a = Game.actors[idx]) != null && !a.dead && !a.passive && (a.type != 9 || a.variant != 3) && Game.isEnemy(a) && ((a.flags & 16) != 0 || (a.flags & 512) != 0)) {
                ++alive;
            }
        }

        if (alive == 0) {
            noEnemies = true;
        }

        // If counted enemies remain but all are at 0 life or less while a checkpoint is saved, the
        // revive screen opens.
        if (alive > 0 && Game.checkpointSaved && Game.reviveState == 0) {
            int living = 0;

            for (int idx = 0; idx < Game.actorCount; ++idx) {
                Actor a;
                if ((a = Game.actors[idx]) != null && !a.dead && !a.passive && (a.type != 9 || a.variant != 3) && Game.isEnemy(a) && ((a.flags & 16) != 0 || (a.flags & 512) != 0) && a.life > 0) {
                    ++living;
                }
            }

            if (living == 0) {
                Game.setScreen(Game.REVIVE);
            }
        }

        noTraps = false;
        int traps = 0;

        for (int idx = 0; idx < Game.actorCount; ++idx) {
            Actor a;
            // Traps with a nonzero strengthD never block clearing.
            if ((a = Game.actors[idx]) != null && !a.dead && Game.isTrap(a) && !a.passive && (a.flags & 16) != 0 && a.strengthD == 0) {
                ++traps;
            }
        }

        if (traps == 0) {
            noTraps = true;
        }

        if (dialogReady) {
            dialogOpen = false;
        }

        if (noEnemies && noTraps && dialogReady) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs tutorial lesson strengthD and returns true once it is passed. Each lesson shows a hint
     * icon, counts ticks the player spends in the taught state and keeps the dummy harmless.
     * Lessons 0 and 1 need more than 10 and 6 ticks of walking or running; the others pass on the
     * first tick in the target state. A timeout passes any lesson.
     */
    private boolean runTutorialStep() {
        if (!dialogDone) {
            switch (this.strengthD) {
                case 0:
                    Game.player.showIcon(13, Game.player.posX, Game.player.posY);
                    if (Game.player.state == 2) {
                        ++dialogStep;
                    }

                    if (dialogStep == 3) {
                        Game.showHint();
                    }

                    Game.hintId = 38;
                    if (dialogStep > 10) {
                        return true;
                    }
                    break;
                case 1:
                    Game.player.showIcon(14, Game.player.posX, Game.player.posY);
                    if (Game.player.state == 3) {
                        ++dialogStep;
                    }

                    Game.hintId = 39;
                    if (dialogStep == 3) {
                        Game.showHint();
                    }

                    if (dialogStep > 6) {
                        return true;
                    }
                    break;
                case 2:
                    Game.player.showIcon(15, Game.player.posX, Game.player.posY);
                    if (this.linkedTarget != null) {
                        this.linkedTarget.power = 0;
                        // The dummy deals no damage and is healed to full when it drops below half
                        // before the lesson registers.
                        if (this.linkedTarget.life < this.linkedTarget.maxLife / 2 && dialogStep == 0) {
                            this.linkedTarget.life = this.linkedTarget.maxLife;
                            this.linkedTarget.shownLife = this.linkedTarget.maxLife;
                        }
                    }

                    if (Game.player.state == 9) {
                        ++dialogStep;
                    }

                    Game.hintId = 40;
                    if (dialogStep == 1) {
                        Game.showHint();
                        ++dialogStep;
                    }

                    if (dialogStep > 0) {
                        return true;
                    }
                    break;
                case 3:
                    if (dialogStep == 0) {
                        if (Game.player.state == 3) {
                            Game.player.showIcon(15, Game.player.posX, Game.player.posY);
                        } else {
                            Game.player.showIcon(16, Game.player.posX, Game.player.posY);
                        }
                    }

                    if (this.linkedTarget != null) {
                        this.linkedTarget.power = 0;
                        if (this.linkedTarget.life < this.linkedTarget.maxLife / 2 && dialogStep == 0) {
                            this.linkedTarget.life = this.linkedTarget.maxLife;
                            this.linkedTarget.shownLife = this.linkedTarget.maxLife;
                        }
                    }

                    if (Game.player.state == 14) {
                        ++dialogStep;
                    }

                    Game.hintId = 41;
                    if (dialogStep == 1) {
                        Game.showHint();
                        ++dialogStep;
                    }

                    if (dialogStep > 0) {
                        return true;
                    }
                    break;
                case 4:
                    Game.player.showIcon(17, Game.player.posX, Game.player.posY);
                    if (this.linkedTarget != null) {
                        this.linkedTarget.power = 0;
                        if (this.linkedTarget.life < this.linkedTarget.maxLife / 2 && dialogStep == 0) {
                            this.linkedTarget.life = this.linkedTarget.maxLife;
                            this.linkedTarget.shownLife = this.linkedTarget.maxLife;
                        }
                    }

                    if (Game.player.state == 23) {
                        ++dialogStep;
                    }

                    Game.hintId = 42;
                    if (dialogStep == 1) {
                        Game.showHint();
                        ++dialogStep;
                    }

                    if (dialogStep > 0) {
                        return true;
                    }
                    break;
                case 5:
                    Game.player.showIcon(18, Game.player.posX, Game.player.posY);
                    if (this.linkedTarget != null) {
                        this.linkedTarget.power = 0;
                        if (this.linkedTarget.life < this.linkedTarget.maxLife / 2 && dialogStep == 0) {
                            this.linkedTarget.life = this.linkedTarget.maxLife;
                            this.linkedTarget.shownLife = this.linkedTarget.maxLife;
                        }
                    }

                    if (Game.player.state == 24) {
                        ++dialogStep;
                    }

                    Game.hintId = 43;
                    if (dialogStep == 1) {
                        Game.showHint();
                        ++dialogStep;
                    }

                    if (dialogStep > 0) {
                        return true;
                    }
                    break;
                case 6:
                    if (dialogStep == 0) {
                        if (Game.player.state >= 15 && Game.player.state <= 18) {
                            // During lesson 6 the player's held child is dropped in states 15 to
                            // 18, and slow motion runs in states 11 and 12.
                            Game.player.held = null;
                        } else {
                            Game.player.showIcon(19, Game.player.posX, Game.player.posY);
                        }

                        if (Game.player.state != 11 && Game.player.state != 12) {
                            stopSlowMotion();
                        } else {
                            startSlowMotion(4);
                        }
                    }

                    if (this.linkedTarget != null) {
                        this.linkedTarget.power = 0;
                        if (this.linkedTarget.life < this.linkedTarget.maxLife / 2 && dialogStep == 0) {
                            this.linkedTarget.life = this.linkedTarget.maxLife;
                            this.linkedTarget.shownLife = this.linkedTarget.maxLife;
                        }
                    }

                    if (Game.player.state == 18) {
                        ++dialogStep;
                    }

                    Game.hintId = 45;
                    if (dialogStep == 1) {
                        Game.showHint();
                        ++dialogStep;
                    }

                    if (dialogStep > 0) {
                        return true;
                    }
                    break;
                case 7:
                    Game.player.showIcon(20, Game.player.posX, Game.player.posY);
                    if (this.linkedTarget != null) {
                        this.linkedTarget.power = 0;
                        if (this.linkedTarget.life < this.linkedTarget.maxLife / 2 && dialogStep == 0) {
                            this.linkedTarget.life = this.linkedTarget.maxLife;
                            this.linkedTarget.shownLife = this.linkedTarget.maxLife;
                        }
                    }

                    if (Game.player.state == 30) {
                        ++dialogStep;
                    }

                    Game.hintId = 44;
                    if (dialogStep == 1) {
                        Game.showHint();
                        ++dialogStep;
                    }

                    if (dialogStep > 0) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        // Timeout: dialogTicks rises every 15 frames. Past 30 (about 465 frames) the lesson passes
        // on every call, and dialogDone stops the lesson checks above.
        if (Game.frameCount % 15 == 0) {
            ++dialogTicks;
        }

        if (dialogTicks > 30) {
            dialogDone = true;
            if (dialogTicks == 31) {
                Game.showHint();
            }

            return true;
        }

        return false;
    }

    /**
     * Type 6 trap: it springs when the player touches it in state 3 or 5, and removes itself when
     * the spring animation ends.
     */
    private void updateTrap() {
        switch (this.state) {
            case 3:
                if (overlaps(Game.player.bounds, this.bounds)) {
                    this.setState(7);
                }
                break;
            case 5:
                if (overlaps(Game.player.bounds, this.bounds)) {
                    this.setState(6);
                    return;
                }
                break;
            case 6:
            case 7:
                if (this.isLastFrame()) {
                    Game.removeActor(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Global effect: it changes every actor's integration and animation speed and shows the
     * overlay.
     */
    private static void startSlowMotion(int factor) {
        slowed = true;
        slowFactor = factor;
        Game.slowOverlay = 35;
    }

    private static void stopSlowMotion() {
        slowed = false;
        Game.slowOverlay = 0;
    }

    /**
     * Kind 150 children live for one pass of their animation.
     */
    private void updateFollow() {
        if (this.isLastFrame()) {
            Game.removeActor(this);
            this.flags |= 160;
        }
    }

    /**
     * Common enemy tick: boxes, per-type AI, then the life-bar drain.
     */
    private void updateEnemy() {
        this.updateBounds();
        this.acted = false;
        switch (this.type) {
            case 8:
            case 9:
            case 10:
            case 11:
                this.updateGrunt();
                break;
            case 12:
                this.updateBrute();
                break;
            case 13:
                if (this.inTutorial) {
                    this.updateBossTransformed();
                } else {
                    this.updateBoss();
                }
                break;
            case 14:
                this.updateSorcerer();
                break;
            case 145:
            case 151:
                this.updateBullet();
                break;
            case 153:
                this.updateTrapPit();
                break;
            case 154:
                this.updateCrawler();
                break;
            default:
                break;
        }

        // actTicks restarts whenever takePlayerHit landed this tick.
        ++this.actTicks;
        if (this.acted) {
            this.actTicks = 0;
        }

        // The displayed life bar catches up with the real value gradually.
        if (this.life != this.shownLife && this.actTicks > 3) {
            // A gap under 10 closes by 1 per tick, a larger gap by a tenth: shown 100 over life 40
            // drops to 94.
            if (this.shownLife - this.life < 10) {
                --this.shownLife;
            } else {
                this.shownLife -= (this.shownLife - this.life) / 10;
            }

            if (this.shownLife < this.life) {
                this.shownLife = this.life;
            }
        }
    }

    /**
     * Turns every tile under the bounds, edges included, into wall tile 21, so the barrier blocks
     * movement.
     */
    private void paintTiles() {
        this.updateBounds();
        int left = this.bounds[0] / 20;
        int top = this.bounds[1] / 20;
        int right = this.bounds[2] / 20;
        int bottom = this.bounds[3] / 20;

        for (int row = top; row <= bottom; ++row) {
            for (int col = left; col <= right; ++col) {
                Game.setTile(col, row, 21);
            }
        }
    }

    /**
     * Breakable barrier built from triples of states: 3k standing, 3k + 1 taking a hit, 3k + 2
     * breaking. life counts hits left. With life 3, the first two hits play the hit animation and
     * drop life to 2 and then 1; the third breaks it straight away.
     */
    private void updateBarrier() {
        switch (this.state) {
            case 0:
            case 3:
            case 6:
            case 9:
            case 12:
            case 15:
                if (isPlayerAttacking() && overlaps(Game.player.hitBox, this.bounds)) {
                    this.attachChild(10, 0, Game.player.facingLeft, this.posX, this.posY - 30, this.posZ);
                    Game.player.setPause(1);
                    // At life 0 or 1 the hit animation is skipped: the barrier breaks at once and
                    // clears its wall tiles.
                    if (this.life != 1 && this.life != 0) {
                        this.setState(this.state + 1);
                        return;
                    }

                    this.setState(this.state + 2);
                    this.updateBounds();
                    int left = this.bounds[0] / 20;
                    int top = this.bounds[1] / 20;
                    int right = this.bounds[2] / 20;
                    int bottom = this.bounds[3] / 20;

                    for (int row = top; row <= bottom; ++row) {
                        for (int col = left; col <= right; ++col) {
                            if (Game.getTile(col, row) == 21) {
                                Game.setTile(col, row, 0);
                            }
                        }
                    }
                }
                break;
            case 1:
            case 4:
            case 7:
            case 10:
            case 13:
            case 16:
                if (this.isLastFrame()) {
                    // Life is spent at the end of the hit animation. At 0 the barrier breaks;
                    // otherwise it returns to standing.
                    if (--this.life <= 0) {
                        this.setState(this.state + 1);
                        this.updateBounds();
                        int left = this.bounds[0] / 20;
                        int top = this.bounds[1] / 20;
                        int right = this.bounds[2] / 20;
                        int bottom = this.bounds[3] / 20;

                        for (int row = top; row <= bottom; ++row) {
                            for (int col = left; col <= right; ++col) {
                                if (Game.getTile(col, row) == 21) {
                                    Game.setTile(col, row, 0);
                                }
                            }
                        }
                        break;
                    }

                    this.setState(this.state - 1);
                    return;
                }
                break;
            case 2:
            case 5:
            case 8:
            case 11:
            case 14:
            case 17:
                if (this.isLastFrame()) {
                    // Once gone, it reveals the actor linkA, turns it toward the player and
                    // activates it.
                    if (this.linkA != -1) {
                        Actor target;
                        if ((target = Game.findActor(this.linkA)) != null) {
                            target.flags &= -33;
                            target.flags &= -129;
                            target.flags &= -513;
                            target.facingLeft = target.posX < Game.player.posX;
                            target.flags |= 16;
                        }

                        this.linkA = -1;
                    }

                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    private void applyPickup() {
        if (this.velZ == 0) {
            this.resetVelocity();
        }

        if (this.velZ == 0 && isKnownIdleState(Game.player.state) && overlaps(this.bounds, Game.player.bounds)) {
            short kind = Game.pickupTable[0][this.state];
            short amount = Game.pickupTable[1][this.state];
            switch (kind) {
                case 0:
                    Game.playerHp += amount;
                    if (Game.playerHp > Game.playerMaxHp) {
                        Game.playerHp = Game.playerMaxHp;
                    }

                    if (Game.popupCount < 5) {
                        Game.popupValues[Game.popupCount] = amount;
                        Game.popupTimers[Game.popupCount] = 70;
                        Game.popupTypes[Game.popupCount] = 2;
                        ++Game.popupCount;
                    }
                    break;
                case 1:
                    Game.playerMana += amount;
                    if (Game.playerMana > Game.playerMaxMana) {
                        Game.playerMana = Game.playerMaxMana;
                    }

                    if (Game.popupCount < 5) {
                        Game.popupValues[Game.popupCount] = amount;
                        Game.popupTimers[Game.popupCount] = 70;
                        Game.popupTypes[Game.popupCount] = 3;
                        ++Game.popupCount;
                    }
                    break;
                case 2:
                    Game.money += amount;
                    if (Game.popupCount < 5) {
                        Game.popupValues[Game.popupCount] = amount;
                        Game.popupTimers[Game.popupCount] = 70;
                        Game.popupTypes[Game.popupCount] = 9;
                        ++Game.popupCount;
                    }
                    break;
                default:
                    break;
            }

            flashTicks = Game.items[11].getFrameCount(0);
            Game.removeActor(this);
        }
    }

    private void updateTrigger() {
        boolean touched = false;
        if (this.mode == 0) {
            touched = overlaps(Game.player.bounds, this.bounds);
        } else if (this.mode == 1) {
            if (!this.startsActive) {
                return;
            }

            touched = true;
        }

        switch (this.state) {
            case 0:
                if (touched) {
                    return;
                }
                break;
            case 1:
                if (touched) {
                    Game.removeActor(this);
                    return;
                }
                break;
            case 2:
                if (touched) {
                    cleared = true;
                    if ((Game.achievementFlags & 1 << Game.stage) == 0) {
                        Game.achievementFlags |= 1 << Game.stage;
                        Game.unlockAchievement(Game.stage);
                        return;
                    }
                }
                break;
            case 3:
                if (touched) {
                    Game.clearInput();
                    Game.runEvent(this.linkA);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 5:
                if (touched) {
                    Game.checkpointData[Game.saveSlotGroup] = this.group;
                    Game.checkpointData[Game.saveSlotA] = this.strengthA;
                    Game.checkpointData[Game.saveSlotB] = this.strengthB;
                    Game.checkpointData[Game.saveSlotC] = this.strengthC;
                    Game.checkpointSaved = true;
                    if (Game.stage == 6) {
                        Game.savedShape = this.shape;
                    }

                    Game.removeActor(this);
                    return;
                }
                break;
            case 6:
                return;
            case 8:
                if (touched) {
                    if (this.group == 1) {
                        if (Game.player.claimant != null) {
                            Game.player.claimant.flags &= -33;
                            Game.player.claimant.flags &= -129;
                            Game.player.claimant.flags |= 16;
                        }
                    } else if (this.group == 0 && Game.player.claimant != null) {
                        Game.player.claimant.flags |= 32;
                        Game.player.claimant.flags |= 128;
                        Game.player.claimant.flags &= -17;
                    }

                    Game.removeActor(this);
                    return;
                }
                break;
            case 9:
                if (touched) {
                    Game.eventValue = this.group;
                    Game.removeActor(this);
                    return;
                }
                break;
            case 12:
                if (touched) {
                    Game.shakeScreen(this.group);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 21:
                if (touched) {
                    if (Game.startDialog(2, 1, this.strengthB, this.strengthC)) {
                        Game.setScreen(Game.DIALOG);
                    }

                    Game.dialogTrigger = this.linkA;
                    Game.removeActor(this);
                    return;
                }
                break;
            case 23:
                return;
            case 25:
                if (touched) {
                    Actor target;
                    if (this.linkA != -1 && (target = Game.findActor(this.linkA)) != null && target.type == 1 && target.group != 1) {
                        if (target.group == 10 && target.bounds[0] == Game.limitLeft) {
                            Game.limitLeft = 0;
                        }

                        if (target.group == 11 && target.bounds[2] == Game.limitRight) {
                            Game.limitRight = 0;
                        }

                        if (target.group == 12 && target.bounds[1] == Game.limitTop) {
                            Game.limitTop = 0;
                        }

                        if (target.group == 13 && target.bounds[3] == Game.limitBottom) {
                            Game.limitBottom = 0;
                        }

                        if (Game.currentArea != null) {
                            Game.currentArea = null;
                        }

                        Game.removeActor(target);
                    }

                    Game.removeActor(this);
                    return;
                }
                break;
            case 26:
                return;
            case 27:
                return;
            case 28: {
                if (this.knocked) {
                    if (!Game.fading) {
                        Game.player.posX = lastX;
                        Game.player.posY = lastY;
                        if (Game.player.claimant != null && (Game.player.claimant.flags & 16) != 0) {
                            Game.player.claimant.posX = lastX;
                            Game.player.claimant.posY = lastY;
                            Game.player.claimant.setState(0);
                            Game.player.claimant.cooldown = 5;
                        }

                        Game.player.velX = Game.player.velY = Game.player.accX = Game.player.accY = 0;
                        Game.player.setState(0);
                        Game.reloadArea(Game.currentMap);
                        this.knocked = false;
                        this.knockedBack = false;
                        return;
                    }
                    break;
                }

                Actor target;
                if (Game.areaCleared && overlaps(Game.player.bounds, this.bounds) && (this.linkA != -1 && (target = Game.findActor(this.linkA)) != null)) {
                    boolean matches = false;
                    if (this.shape == 0) {
                        matches = true;
                    } else {
                        switch (this.shape) {
                            case 1:
                                if (Game.player.velX > 0 && Game.player.velY == 0) {
                                    matches = true;
                                }
                                break;
                            case 2:
                                if (Game.player.velX < 0 && Game.player.velY == 0) {
                                    matches = true;
                                }
                                break;
                            case 3:
                                if (Game.player.velX == 0 && Game.player.velY < 0) {
                                    matches = true;
                                }
                                break;
                            case 4:
                                if (Game.player.velX == 0 && Game.player.velY > 0) {
                                    matches = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (matches && Game.fadeState == 0) {
                        Game.startFade(2, 50, 0);
                        if (Game.player.velX < 0) {
                            lastX = target.bounds[0] - (target.bounds[2] - target.bounds[0]);
                            lastY = Game.player.posY;
                        } else if (Game.player.velX > 0) {
                            lastX = target.bounds[2] + (target.bounds[2] - target.bounds[0]);
                            lastY = Game.player.posY;
                        }

                        if (Game.player.velY < 0) {
                            lastX = target.bounds[0] + target.bounds[2] >> 1;
                            lastY = target.bounds[1];
                        } else if (Game.player.velY > 0) {
                            lastX = target.bounds[0] + target.bounds[2] >> 1;
                            lastY = target.bounds[3];
                        }

                        Game.player.velX = Game.player.velY = Game.player.accX = Game.player.accY = 0;
                        this.knocked = true;
                        this.knockedBack = true;
                    }
                }
                break;
            }
            case 29:
                return;
            case 30:
                return;
            default:
                break;
        }
    }

    private void updateLink() {
        if (overlaps(Game.player.bounds, this.bounds)) {
            if (this.state == 1 && !Game.keyPressed(Game.FIRE)) {
                return;
            }

            if (this.state == 2 && Game.currentArea != null) {
                return;
            }

            if (this.state == 3 && !Game.findActor(this.linkA).spent) {
                return;
            }

            if (this.linkA != -1 && this.state != 3) {
                this.enableLink(Game.findActor(this.linkA));
            }

            if (this.linkB != -1) {
                this.enableLink(Game.findActor(this.linkB));
            }

            if (this.linkC != -1) {
                this.enableLink(Game.findActor(this.linkC));
            }

            if (this.mode == 0) {
                Game.removeActor(this);
            }
        }
    }

    private void enableLink(Actor target) {
        if (target != null) {
            switch (target.type) {
                case 1:
                case 2:
                case 5:
                    target.startsActive = true;
                    break;
                default:
                    break;
            }
        }
    }

    private void updateAura() {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 29:
                if (this.isLastFrame()) {
                    Game.player.held.clearRefs();
                    Game.player.held = null;
                    return;
                }
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
                this.posX = Game.player.posX;
                this.posY = Game.player.posY;
                if (this.isLastFrame()) {
                    Game.player.held.clearRefs();
                    Game.player.held = null;
                    return;
                }
                break;
            case 19:
                this.posX = Game.player.posX;
                this.posY = Game.player.posY;
                if (Game.player.state == 9) {
                    if (Game.frameCount % 2 == 0) {
                        this.frame = 1;
                        return;
                    }

                    this.frame = 2;
                    return;
                }

                if (Game.player.state == 10) {
                    if (Game.frameCount % 2 == 0) {
                        this.frame = 2;
                        return;
                    }

                    this.frame = 3;
                    return;
                }

                if (Game.player.state != 11 && Game.player.state != 12) {
                    if (Game.player.state == 15) {
                        Game.player.held.clearRefs();
                        Game.player.held = null;
                        return;
                    }

                    if (Game.frameCount % 2 == 0) {
                        this.frame = 1;
                        return;
                    }

                    this.frame = 0;
                    break;
                }

                if (Game.frameCount % 2 == 0) {
                    this.frame = 3;
                    return;
                }

                this.frame = 4;
                return;
            default:
                break;
        }
    }

    private void activate() {
        this.wasChasing = false;
        this.lastAction = -1;
        this.hitsTaken = 0;
        this.tickA = 0;
        this.tickB = 0;
        this.tickC = 0;
        if (this.type == 9 && this.variant == 3) {
            this.moveOffscreen();
            if (this.posX > Game.player.posX) {
                this.facingLeft = true;
            } else {
                this.facingLeft = false;
            }

            waveTicks = 0;
        }

        if (this.type == 14) {
            for (int i = 0; i < 3; ++i) {
                this.spawnEffect(152, 3, 20, 0);
                spawned.worldX = spawned.posX << 8;
                spawned.worldY = spawned.posY << 8;
                spawned.flags &= -33;
                spawned.flags &= -129;
                spawned.flags |= 16;
                spawned.parent = this;
                spawned.posX = this.posX;
                spawned.posY = this.posY - 15;
                spawned.heading = 0;
                if (i == 0) {
                    orbA = spawned;
                    orbA.released = true;
                }

                if (i == 1) {
                    orbB = spawned;
                    orbB.released = false;
                }

                if (i == 2) {
                    orbC = spawned;
                    orbC.released = false;
                }
            }
        }
    }

    private void pickSlot(boolean ahead) {
        this.pickSlotInRange(ahead, 0, 8);
    }

    private void pickSlotInRange(boolean ahead, int from, int to) {
        this.aimSlot = Game.random(from, to + 1);
        if (ahead) {
            if (!this.facingLeft) {
                this.targetX = backPoints[this.aimSlot][0];
                this.targetY = backPoints[this.aimSlot][1];
            } else {
                this.targetX = frontPoints[this.aimSlot][0];
                this.targetY = frontPoints[this.aimSlot][1];
            }
        } else if (this.facingLeft) {
            this.targetX = backPoints[this.aimSlot][0];
            this.targetY = backPoints[this.aimSlot][1];
        } else {
            this.targetX = frontPoints[this.aimSlot][0];
            this.targetY = frontPoints[this.aimSlot][1];
        }

        if (this.aimSlot != 0 && this.aimSlot != 1 && this.aimSlot != 2) {
            if (this.aimSlot != 3 && this.aimSlot != 4 && this.aimSlot != 5) {
                if (this.aimSlot == 6 || this.aimSlot == 7 || this.aimSlot == 8) {
                    this.attackRange = 3;
                }
                return;
            }

            this.attackRange = 2;
            return;
        }

        this.attackRange = 1;
    }

    private void updateGrunt() {
        boolean canBeHit = true;
        boolean onScreen = this.isOnScreen();
        if ((this.type != 9 || this.variant != 3) && (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3)) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        if (this.shieldFx >= 0) {
            if (Game.effects[this.shieldFx][4] == 0) {
                this.shieldFx = -1;
            } else {
                Game.moveEffect(this.shieldFx, this.worldX, this.worldY);
            }
        }

        switch (this.state) {
            case 0:
                this.resetVelocity();
                if (gameMode == 3 || Game.specialMode != 0) {
                    break;
                }

                if (this.type == 9 && this.variant == 3) {
                    canBeHit = false;
                    if (waveTicks == 1) {
                        if (this.facingLeft) {
                            if (Game.player.posX - Game.cameraX < 160) {
                                this.setState(2);
                            }
                        } else if (Game.player.posX - Game.cameraX > 160) {
                            this.setState(2);
                        }
                    }

                    this.moveOffscreen();
                    break;
                }

                --this.cooldown;
                if (patrolPhase == 1) {
                    canBeHit = false;
                    if (this.lastAction != 5) {
                        this.setState(2);
                        if (patrolDir == 0) {
                            this.pickSlotInRange(false, 0, 2);
                        }

                        if (patrolDir == 1) {
                            this.pickSlotInRange(false, 3, 5);
                        } else if (patrolDir == 2) {
                            this.pickSlotInRange(false, 6, 8);
                        }

                        this.lastAction = 5;
                    }
                    break;
                }

                if (patrolPhase == 2) {
                    canBeHit = false;
                    if (this.lastAction == 5) {
                        if (patrolDir == 0) {
                            this.setState(13);
                            this.lastAction = 10;
                            break;
                        }

                        if (patrolDir == 1) {
                            this.setState(14);
                            this.lastAction = 10;
                            break;
                        }

                        if (patrolDir == 2) {
                            this.setState(15);
                            this.lastAction = 10;
                        }
                    }
                    break;
                }

                if (this.cooldown > 0 && this.wasChasing) {
                    break;
                }

                if (!this.wasChasing) {
                    if (onScreen) {
                        if (Game.frameCount % 3 < 2) {
                            this.setState(16);
                            this.lastAction = 10;
                        } else {
                            this.setState(2);
                            this.lastAction = 1;
                            this.pickSlot(false);
                        }
                    } else {
                        this.setState(2);
                        this.lastAction = 1;
                    }
                } else {
                    boolean attacked = false;
                    if (this.lastAction != 10) {
                        int roll = Game.random(0, 100);
                        if (this.attackRange == 1 && roll < 20) {
                            this.setState(13);
                            this.lastAction = 10;
                            attacked = true;
                        } else if (this.attackRange == 2 && roll < 15) {
                            this.setState(14);
                            this.lastAction = 10;
                            attacked = true;
                        } else if (this.attackRange == 3 && roll < 15) {
                            this.setState(15);
                            this.lastAction = 10;
                            attacked = true;
                        }
                    }

                    if (!attacked) {
                        if (Game.random(0, 100) < 90) {
                            if (Game.frameCount % 2 == 0) {
                                this.setState(2);
                            } else {
                                this.setState(3);
                            }

                            this.lastAction = 1;
                            this.pickSlot(false);
                        } else {
                            this.setState(3);
                            this.lastAction = 1;
                            this.pickSlot(true);
                        }
                    }
                }

                this.wasChasing = onScreen;
                break;
            case 1:
                this.velY = 0;
                this.velX = 0;
                if (this.isLastFrame()) {
                    this.setState(0);
                }
                break;
            case 2:
            case 3:
                if (this.type == 9 && this.variant == 3) {
                    this.applySpeed(1792, false, false);
                    this.targetX = this.facingLeft ? Game.cameraX + 320 - 20 << 8 : Game.cameraX + 20 << 8;
                    this.targetY = this.worldY;
                    if (this.moveToward(this.targetX, this.targetY)) {
                        this.setState(13);
                    }
                    break;
                }

                if (patrolPhase == 1) {
                    canBeHit = false;
                }

                if (!this.wasChasing) {
                    if (this.facingLeft) {
                        this.targetX = Game.cameraX + 320 - 20 << 8;
                    } else {
                        this.targetX = Game.cameraX + 20 << 8;
                    }

                    this.targetY = this.worldY;
                }

                if (this.lastAction == 5) {
                    this.applySpeed(3584, false, false);
                } else if (this.state == 2) {
                    this.applySpeed(896, false, false);
                } else {
                    this.applySpeed(1792, false, false);
                }

                if (this.lastAction != 1 && this.lastAction != 5 || !this.moveToward(this.targetX, this.targetY) && this.targetX != -1 && this.targetY != -1) {
                    break;
                }

                this.setState(0);
                this.cooldown = Game.random(8, 30);
                break;
            case 4:
                if (this.type == 9 && this.variant == 3) {
                    this.applySpeed(3584, false, false);
                    if (this.posX > Game.player.posX) {
                        this.setTarget(Game.cameraX + 320 + 40 << 8, this.worldY);
                    } else {
                        this.setTarget(Game.cameraX - 40 << 8, this.worldY);
                    }

                    if (this.moveToward(this.targetX, this.targetY)) {
                        this.moveOffscreen();
                        this.setState(0);
                    }
                    break;
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                }
                break;
            case 5:
                this.velY = 0;
                this.velX = 0;
                canBeHit = false;
                if (this.life > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
                    Game.player.showIcon(29, this.posX, this.posY - 80);
                }

                if (this.isLastFrame()) {
                    if (this.life <= 0) {
                        this.setState(11);
                        break;
                    }

                    this.setState(0);
                }
                break;
            case 6:
            case 7:
            case 8:
                this.resetVelocity();
                if (this.state == 7 && this.velZ < 0) {
                    this.setState(6);
                }

                if (this.posZ <= 0) {
                    this.setState(9);
                }
                break;
            case 9:
                canBeHit = false;
                if (this.life <= 0) {
                    this.setState(11);
                    break;
                }

                if (this.isLastFrame()) {
                    this.setState(10);
                }
                break;
            case 10:
                canBeHit = false;
                if (this.isLastFrame()) {
                    this.setState(0);
                }
                break;
            case 11:
                this.velY = 0;
                this.velX = 0;
                if (this.isLastFrame()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.setState(12);
                    this.cooldown = 10;
                    this.onCollide(1, 0, 0, this);
                }
                return;
            case 12:
                canBeHit = false;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }

                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }

                this.flags &= -129;
                break;
            case 13:
            case 14:
            case 15:
                this.resetVelocity();
                if (this.type == 9) {
                    if (this.hitBox[0] != this.hitBox[2]) {
                        this.spawnEffect(145, spriteIds[9], 17, 100);
                    }
                } else if (this.type == 11) {
                    if (this.hitBox[0] != this.hitBox[2]) {
                        if (this.state == 15) {
                            this.spawnEffect(151, spriteIds[11], 22, 100);
                        } else {
                            this.spawnEffect(154, spriteIds[11], 19, 100);
                        }
                    }
                } else if (this.hitBox[0] != this.hitBox[2] && overlaps(Game.player.bounds, this.hitBox) && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    if (this.type == 9 && this.variant == 3) {
                        this.setState(4);
                        break;
                    }

                    this.setState(0);
                    if (this.cooldown <= 0) {
                        this.setState(0);
                        this.cooldown = Game.random(8, 30);
                    }
                }
                break;
            case 16:
                this.aimAt(Game.player.worldX, this.worldY);
                this.applySpeed(1280, false, false);
                if (this.hitBox[0] != this.hitBox[2] && overlaps(Game.player.bounds, this.hitBox) && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                    this.cooldown = 0;
                }
                break;
            default:
                break;
        }

        this.vulnerable = canBeHit;
        if (this.state != 12 && (canBeHit || isPlayerBusy())) {
            this.takePlayerHit(1, 0);
        }
    }

    private void moveOffscreen() {
        if (this.posX > Game.player.posX) {
            this.posX = Game.cameraX + 320 + 60;
            return;
        }

        this.posX = Game.cameraX - 60;
    }

    private void updateBoss() {
        if (this.posY < 0) {
            Game.removeActor(this);
            return;
        }

        if (!this.passive) {
            if (this.linkA != -1 && this.life < this.maxLife * this.strengthA / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkA);
                this.linkA = -1;
                return;
            }

            if (this.linkB != -1 && this.life < this.maxLife * this.strengthB / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkB);
                this.linkB = -1;
                return;
            }

            if (this.linkC != -1 && this.life < this.maxLife * this.strengthC / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkC);
                this.linkC = -1;
                return;
            }
        }

        boolean canBeHit = true;
        boolean onScreen = this.isOnScreen();
        if (this.variant != 0 && (this.state == 0 || this.state == 1 || this.state == 3)) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        if (this.shieldFx >= 0) {
            if (Game.effects[this.shieldFx][4] == 0) {
                this.shieldFx = -1;
            } else {
                Game.moveEffect(this.shieldFx, this.worldX, this.worldY);
            }
        }

        switch (this.state) {
            case 0:
                this.resetVelocity();
                if (gameMode == 3 || Game.specialMode != 0) {
                    break;
                }

                --this.cooldown;
                if (this.variant == 0) {
                    if (this.cooldown <= 0) {
                        if (this.targetY == 0) {
                            this.setTarget(backPoints[1][0], backPoints[1][1]);
                        }

                        int roll = Game.random(0, 100);
                        if (Game.currentArea != null && !noEnemies && roll < 30 && onScreen) {
                            if (!openingUsed) {
                                this.setState(23);
                                openingUsed = true;
                            } else if (roll < 7) {
                                this.setState(13);
                            } else if (roll < 21) {
                                this.setState(14);
                            } else if (roll < 26) {
                                this.setState(15);
                            } else if (roll < 28) {
                                if (Game.player.state != 30 && Game.player.state != 59) {
                                    this.setState(17);
                                } else {
                                    this.setState(15);
                                }
                            } else if (Game.player.state != 30 && Game.player.state != 59) {
                                this.setState(23);
                            } else {
                                this.setState(15);
                            }

                            if (this.state == 13 || this.state == 14 || this.state == 15) {
                                // Turn around when no enemy is left on the side being faced.
                                boolean enemyLeft = !this.facingLeft;
                                boolean enemyRight = this.facingLeft;

                                for (int idx = 0; idx < Game.actorCount; ++idx) {
                                    Actor a;
                                    if ((a = Game.actors[idx]) != null && !a.dead && Game.isEnemy(a) && (a.flags & 16) != 0) {
                                        if (this.facingLeft && a.posX < this.posX) {
                                            enemyLeft = true;
                                            break;
                                        }

                                        if (!this.facingLeft && a.posX > this.posX) {
                                            enemyRight = true;
                                            break;
                                        }
                                    }
                                }

                                if (!enemyLeft) {
                                    this.facingLeft = false;
                                }

                                if (!enemyRight) {
                                    this.facingLeft = true;
                                }
                            } else if (this.state == 23) {
                                this.posX = Game.cameraX + 160;
                                this.posY = Game.cameraY + 160;
                            } else if (this.state == 17) {
                                this.posX = Game.cameraX + 160;
                                this.posY = Game.cameraY + 180;
                            }

                            this.lastAction = 10;
                            break;
                        }

                        if (roll > 30 && roll < 33) {
                            this.setState(1);
                            this.lastAction = 1;
                            break;
                        }

                        if (Game.currentArea == null) {
                            if (Game.player.facingLeft) {
                                if (this.targetX == backPoints[1][0] && this.targetY == backPoints[1][1] && onScreen) {
                                    break;
                                }

                                this.setState(3);
                                this.setTarget(backPoints[1][0], backPoints[1][1]);
                                this.lastAction = 20;
                                break;
                            }

                            if (this.targetX == frontPoints[1][0] && this.targetY == frontPoints[1][1] && onScreen) {
                                break;
                            }

                            this.setState(3);
                            this.setTarget(frontPoints[1][0], frontPoints[1][1]);
                            this.lastAction = 20;
                            break;
                        }

                        if (Game.player.facingLeft) {
                            if (this.targetX == frontPoints[1][0] && this.targetY == frontPoints[1][1] && onScreen) {
                                break;
                            }

                            this.setState(3);
                            this.setTarget(frontPoints[1][0], frontPoints[1][1]);
                            this.lastAction = 20;
                            break;
                        }

                        if (this.targetX == backPoints[1][0] && this.targetY == backPoints[1][1] && onScreen) {
                            break;
                        }

                        this.setState(3);
                        this.setTarget(backPoints[1][0], backPoints[1][1]);
                        this.lastAction = 20;
                    }
                    break;
                }

                if (this.cooldown > 0 && this.wasChasing) {
                    break;
                }

                if (!this.wasChasing) {
                    if (onScreen) {
                        this.setState(3);
                        this.lastAction = 1;
                        this.pickSlot(false);
                    } else {
                        this.setState(3);
                        this.lastAction = 1;
                    }
                } else {
                    boolean attacked = false;
                    if (this.lastAction != 10) {
                        int roll = Game.random(0, 100);
                        if (this.aimSlot == 1) {
                            if (Game.frameCount % 2 == 0) {
                                this.setState(14);
                            } else {
                                this.setState(13);
                            }

                            this.lastAction = 10;
                            attacked = true;
                        } else if (this.attackRange == 1 && roll < 60) {
                            if (Game.frameCount % 2 == 0) {
                                this.setState(14);
                            } else {
                                this.setState(13);
                            }

                            this.lastAction = 10;
                            attacked = true;
                        } else if ((this.attackRange == 2 || this.attackRange == 3) && roll < 70) {
                            if (this.variant == 2 && this.life < this.maxLife * 30 / 100 && this.tickB == 0) {
                                this.setState(17);
                                this.posX = Game.cameraX + 160;
                                this.posY = Game.cameraY + 180;
                                this.tickB = 1;
                            } else {
                                this.setState(15);
                                this.lastAction = 10;
                            }

                            attacked = true;
                        }
                    }

                    if (!attacked) {
                        if (Game.random(0, 100) < 50) {
                            this.setState(3);
                            this.lastAction = 1;
                            this.pickSlot(false);
                        } else {
                            this.setState(3);
                            this.lastAction = 1;
                            this.pickSlot(true);
                        }
                    }
                }

                this.wasChasing = onScreen;
                break;
            case 1:
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.setState(0);
                }
                break;
            case 3:
                if (this.variant == 0) {
                    this.facingLeft = this.worldX >= this.targetX;
                    if (!onScreen) {
                        this.applySpeed(6144, false, false);
                    } else {
                        this.applySpeed(2048, false, false);
                    }

                    if (this.moveToward(this.targetX, this.targetY)) {
                        this.setState(0);
                        this.cooldown = 5;
                    }
                    break;
                }

                if (!this.wasChasing) {
                    if (this.facingLeft) {
                        this.targetX = Game.cameraX + 320 - 20 << 8;
                    } else {
                        this.targetX = Game.cameraX + 20 << 8;
                    }

                    this.targetY = this.worldY;
                }

                this.applySpeed(1792, false, false);
                if (this.lastAction == 1 && (this.moveToward(this.targetX, this.targetY) || this.targetX == -1 || this.targetY == -1)) {
                    if (Game.frameCount % 100 < 10) {
                        this.setState(1);
                    } else {
                        this.setState(0);
                    }

                    this.cooldown = Game.random(15, 15);
                }
                break;
            case 5:
                this.resetVelocity();
                canBeHit = false;
                if (this.life > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
                    Game.player.showIcon(29, this.posX, this.posY - 80);
                }

                if (this.isLastFrame()) {
                    if (this.life <= 0) {
                        this.setState(11);
                        break;
                    }

                    this.setState(0);
                }
                break;
            case 6:
            case 7:
            case 8:
                this.resetVelocity();
                if (this.state == 7 && this.velZ < 0) {
                    this.setState(6);
                }

                if (this.posZ <= 0) {
                    this.setState(9);
                }
                break;
            case 9:
                canBeHit = false;
                if (this.life <= 0) {
                    this.setState(11);
                    break;
                }

                if (this.isLastFrame()) {
                    this.setState(10);
                }
                break;
            case 10:
                canBeHit = false;
                if (this.isLastFrame()) {
                    this.facingLeft = Game.player.posX < this.posX;
                    if (Game.frameCount % 3 == 0) {
                        this.setState(13);
                        break;
                    }

                    if (Game.frameCount % 3 == 1) {
                        this.setState(14);
                        break;
                    }

                    if (Game.frameCount % 3 == 2) {
                        this.setState(15);
                    }
                }
                break;
            case 11:
                this.velY = 0;
                this.velX = 0;
                if (this.isLastFrame()) {
                    for (int idx = 0; idx < Game.actorCount; ++idx) {
                        Actor a;
                        if ((a = Game.actors[idx]) != null && a.passive && a.type == 13) {
                            Game.removeActor(a);
                        }
                    }

                    this.velY = 0;
                    this.velX = 0;
                    this.setState(12);
                    this.cooldown = 10;
                    if (!this.passive && (Game.achievementFlags & 65536) == 0) {
                        Game.achievementFlags |= 65536;
                        Game.unlockAchievement(16);
                    }

                    this.onCollide(1, 0, 0, this);
                }
                return;
            case 12:
                canBeHit = false;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }

                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }

                this.flags &= -129;
                break;
            case 13:
            case 14:
            case 15:
                canBeHit = false;
                this.resetVelocity();
                if (this.variant != 0 && this.hitBox[0] != this.hitBox[2] && overlaps(Game.player.bounds, this.hitBox) && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                    if (this.variant == 0) {
                        this.cooldown = 5;
                        break;
                    }

                    this.cooldown = Game.random(15, 15);
                }
                break;
            case 16:
                canBeHit = false;
                if (this.isLastFrame()) {
                    for (int idx = 0; idx < Game.actorCount; ++idx) {
                        Actor a;
                        if ((a = Game.actors[idx]) != null && a.passive && a.type == 13) {
                            Game.removeActor(a);
                        }
                    }

                    for (int i = 0; i < 2; ++i) {
                        this.spawnEffect(13, spriteIds[13], 0, 100);
                        spawned.posX = i == 0 ? this.posX - 20 : this.posX + 20;
                        spawned.worldX = spawned.posX << 8;
                        spawned.worldY = spawned.posY << 8;
                        spawned.flags &= -33;
                        spawned.flags &= -129;
                        spawned.flags |= 16;
                        spawned.life = spawned.maxLife = this.life / 10;
                        spawned.power = this.power / 3;
                        spawned.damage = 0;
                        spawned.variant = 1;
                    }

                    this.setState(0);
                    ++this.hitsTaken;
                }
                break;
            case 17:
                this.resetVelocity();
                canBeHit = false;
                Game.specialMode = 1;
                Game.specialKind = 1;
                Game.specialColor = Game.bossColorsA[this.frame];
                if (this.frame >= 24 && this.frame <= 33) {
                    this.spawnEffect(144, 5, 18, 100);
                    if (Game.frameCount % 2 == 0) {
                        this.attachChild(10, 0, false, Game.cameraX + 80 + Game.random(0, 160), Game.cameraY + 60 + Game.random(0, 120), 0);
                    }
                }

                if (Game.player.state != 4 && Game.player.state != 5 && Game.player.state != 7) {
                    Game.player.idleAction();
                }

                if (this.isLastFrame()) {
                    Game.specialMode = 0;
                    if (this.variant == 0) {
                        this.setState(3);
                        break;
                    }

                    this.setState(0);
                    this.cooldown = Game.random(15, 15);
                }
                break;
            case 21:
                canBeHit = false;
                if (this.isLastFrame()) {
                    this.inTutorial = true;
                    this.sprite = Game.items[30];
                    this.setState(54);
                }
                break;
            case 23:
                this.resetVelocity();
                canBeHit = false;
                Game.specialMode = 1;
                Game.specialKind = 2;
                Game.specialColor = Game.bossColorsB[this.frame];
                if (this.frame >= 26 && this.frame <= 35) {
                    Game.shakeScreen(8);
                }

                if (Game.player.state != 4 && Game.player.state != 5 && Game.player.state != 7) {
                    Game.player.idleAction();
                }

                if (this.variant != 0 && this.hitBox[0] != this.hitBox[2]) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    Game.specialMode = 0;
                    if (this.variant == 0) {
                        this.setState(3);
                        break;
                    }

                    this.setState(0);
                    this.cooldown = Game.random(15, 15);
                }
                break;
            case 24:
                canBeHit = false;
                if (this.isLastFrame()) {
                    this.setState(0);
                    this.cooldown = Game.random(15, 15);
                }
                break;
            default:
                break;
        }

        if (this.variant == 2 && this.life > 0) {
            if (this.life < this.maxLife * 60 / 100) {
                if (this.hitsTaken == 2) {
                    this.setState(16);
                }
            } else if (this.life < this.maxLife * 70 / 100) {
                if (this.hitsTaken == 1) {
                    this.setState(16);
                }
            } else if (this.life < this.maxLife * 90 / 100 && this.hitsTaken == 0) {
                this.setState(16);
            }

            if (this.life < this.maxLife * 20 / 100) {
                ++this.tickA;
                if (this.tickA > 200) {
                    this.tickA = 0;
                    this.setState(23);
                    this.posX = Game.cameraX + 160;
                    this.posY = Game.cameraY + 160;
                }
            }

            if (this.life < this.maxLife * 30 / 100 && this.tickB != 0) {
                ++this.tickB;
                if (this.tickB > 100) {
                    this.tickB = 0;
                }
            }

            if (this.life < this.maxLife * 50 / 100 && this.tickC == 0) {
                this.setState(21);
                ++this.tickC;
            }
        }

        if (this.variant == 0) {
            canBeHit = false;
        }

        this.vulnerable = canBeHit;
        if (this.state != 12 && canBeHit) {
            this.takePlayerHit(1, 0);
        }
    }

    private void updateBossTransformed() {
        if (this.posY < 0) {
            Game.removeActor(this);
            return;
        }

        if (!this.passive) {
            if (this.linkA != -1 && this.life < this.maxLife * this.strengthA / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkA);
                this.linkA = -1;
                return;
            }

            if (this.linkB != -1 && this.life < this.maxLife * this.strengthB / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkB);
                this.linkB = -1;
                return;
            }

            if (this.linkC != -1 && this.life < this.maxLife * this.strengthC / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkC);
                this.linkC = -1;
                return;
            }
        }

        boolean canBeHit = true;
        boolean onScreen = this.isOnScreen();
        if (this.state == 35 || this.state == 36 || this.state == 37) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        if (this.shieldFx >= 0) {
            if (Game.effects[this.shieldFx][4] == 0) {
                this.shieldFx = -1;
            } else {
                Game.moveEffect(this.shieldFx, this.worldX, this.worldY);
            }
        }

        switch (this.state) {
            case 6:
                this.resetVelocity();
                canBeHit = false;
                if (this.isLastFrame()) {
                    this.setState(35);
                }
                break;
            case 35:
                this.resetVelocity();
                if (gameMode == 3 || Game.specialMode != 0) {
                    break;
                }

                --this.cooldown;
                if (this.cooldown > 0 && this.wasChasing) {
                    break;
                }

                if (!this.wasChasing) {
                    if (onScreen) {
                        this.setState(38);
                        this.lastAction = 1;
                        this.pickSlot(false);
                    } else {
                        this.setState(38);
                        this.lastAction = 1;
                    }
                } else {
                    boolean attacked = false;
                    if (this.lastAction != 10) {
                        int roll = Game.random(0, 100);
                        if (this.aimSlot == 1) {
                            if (Game.frameCount % 2 == 0) {
                                this.setState(48);
                            } else {
                                this.setState(49);
                            }

                            this.lastAction = 10;
                            attacked = true;
                        } else if (this.attackRange == 1 && roll < 60) {
                            int pick;
                            if ((pick = Game.frameCount % 4) == 0) {
                                this.setState(48);
                            } else if (pick == 1) {
                                this.setState(49);
                            } else if (pick == 2) {
                                this.setState(50);
                            } else if (pick == 3) {
                                this.setState(52);
                            }

                            this.lastAction = 10;
                            attacked = true;
                        } else if ((this.attackRange == 2 || this.attackRange == 3) && roll < 70) {
                            if (Game.frameCount % 3 == 0) {
                                this.setState(50);
                            } else {
                                this.setState(49);
                            }

                            attacked = true;
                            this.lastAction = 10;
                        }
                    }

                    if (!attacked) {
                        int roll;
                        if ((roll = Game.random(0, 100)) < 25) {
                            this.setState(37);
                            this.lastAction = 1;
                            this.pickSlotInRange(false, 6, 8);
                        } else if (roll < 50) {
                            this.setState(38);
                            this.lastAction = 1;
                            this.pickSlotInRange(false, 1, 1);
                        } else if (roll < 70) {
                            this.setState(38);
                            this.lastAction = 1;
                            this.pickSlotInRange(true, 1, 1);
                        } else if (roll < 90) {
                            this.setState(38);
                            this.lastAction = 1;
                            this.pickSlotInRange(true, 6, 8);
                        } else {
                            this.setState(37);
                            this.lastAction = 1;
                            this.pickSlotInRange(false, 3, 5);
                        }
                    }
                }

                this.wasChasing = onScreen;
                break;
            case 36:
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.setState(35);
                }
                break;
            case 37:
            case 38:
                if (!this.wasChasing) {
                    if (this.facingLeft) {
                        this.targetX = Game.cameraX + 320 - 20 << 8;
                    } else {
                        this.targetX = Game.cameraX + 20 << 8;
                    }

                    this.targetY = this.worldY;
                }

                if (this.state == 38) {
                    this.applySpeed(2048, false, false);
                } else {
                    this.applySpeed(1024, false, false);
                }

                if (this.lastAction == 1 && (this.moveToward(this.targetX, this.targetY) || this.targetX == -1 || this.targetY == -1)) {
                    this.setState(35);
                    this.cooldown = 0;
                }
                break;
            case 40:
                this.resetVelocity();
                canBeHit = false;
                if (this.life > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
                    Game.player.showIcon(29, this.posX, this.posY - 80);
                }

                if (this.isLastFrame()) {
                    this.setState(35);
                }
                break;
            case 41:
            case 42:
            case 43:
                this.resetVelocity();
                if (this.state == 42 && this.velZ < 0) {
                    this.setState(41);
                }

                if (this.posZ <= 0) {
                    this.setState(44);
                }
                break;
            case 44:
                canBeHit = false;
                if (this.life <= 0) {
                    this.setState(46);
                    break;
                }

                if (this.isLastFrame()) {
                    this.setState(45);
                }
                break;
            case 45:
                canBeHit = false;
                if (this.isLastFrame()) {
                    this.facingLeft = Game.player.posX < this.posX;
                    this.setState(49);
                }
                break;
            case 46:
                this.velY = 0;
                this.velX = 0;
                if (this.isLastFrame()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.setState(47);
                    this.cooldown = 10;
                }
                return;
            case 47:
                canBeHit = false;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }

                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }

                this.flags &= -129;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
                canBeHit = false;
                this.resetVelocity();
                if (this.hitBox[0] != this.hitBox[2] && overlaps(Game.player.bounds, this.hitBox) && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    this.setState(35);
                    this.cooldown = 15;
                }
                break;
            case 53:
                canBeHit = false;
                this.resetVelocity();
                if (this.frame == 1) {
                    Game.flashMode = 2;
                    Game.frameCount = 1;
                }

                if (this.hitBox[0] != this.hitBox[2] && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    Game.flashMode = 0;
                    this.setState(35);
                    this.cooldown = 15;
                }
                break;
            case 54:
                canBeHit = false;
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.setState(35);
                    this.cooldown = 15;
                }
                break;
            case 55:
                canBeHit = false;
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.inTutorial = false;
                    this.sprite = Game.items[5];
                    this.setState(24);
                }
                break;
            default:
                break;
        }

        if (this.life < this.maxLife * 30 / 100 && this.tickC == 1) {
            this.life = this.maxLife * 30 / 100;
            this.setState(55);
            ++this.tickC;
        }

        this.vulnerable = canBeHit;
        if (this.state != 47 && canBeHit) {
            this.takePlayerHit(1, 35);
        }
    }

    private void updateStrike() {
        this.updateBounds();
        if (this.parent.variant == 0) {
            for (int idx = 0; idx < Game.actorCount; ++idx) {
                Actor a;
                if ((a = Game.actors[idx]) != null && !a.dead && Game.isEnemy(a) && (a.flags & 16) != 0 && overlaps(this.hitBox, a.bounds)) {
                    a.life -= Game.playerAttack;
                    a.attachChild(10, 0, false, this.posX, this.posY - 30, this.posZ);
                    a.setState(5);
                }
            }
        } else if (overlaps(this.hitBox, Game.player.bounds)) {
            this.power = Game.playerHp / 5;
            Game.player.onCollide(0, 0, 0, this);
        }

        if (this.isLastFrame()) {
            Game.removeActor(this);
        }
    }

    private void updateBrute() {
        if (this.posY < 0) {
            Game.removeActor(this);
            return;
        }

        if (!this.passive) {
            if (this.linkA != -1 && this.life < this.maxLife * this.strengthA / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkA);
                this.linkA = -1;
                return;
            }

            if (this.linkB != -1 && this.life < this.maxLife * this.strengthB / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkB);
                this.linkB = -1;
                return;
            }

            if (this.linkC != -1 && this.life < this.maxLife * this.strengthC / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkC);
                this.linkC = -1;
                return;
            }
        }

        boolean canBeHit = true;
        boolean onScreen = this.isOnScreen();
        if (this.state == 0 || this.state == 1 || this.state == 3) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        if (this.shieldFx >= 0) {
            if (Game.effects[this.shieldFx][4] == 0) {
                this.shieldFx = -1;
            } else {
                Game.moveEffect(this.shieldFx, this.worldX, this.worldY);
            }
        }

        switch (this.state) {
            case 0:
                this.resetVelocity();
                if (gameMode == 3 || Game.specialMode != 0) {
                    break;
                }

                --this.cooldown;
                if (this.cooldown > 0 && this.wasChasing) {
                    break;
                }

                if (!this.wasChasing) {
                    if (onScreen) {
                        this.setState(3);
                        this.lastAction = 1;
                        this.pickSlot(false);
                    } else {
                        this.setState(3);
                        this.lastAction = 1;
                    }
                } else {
                    boolean attacked = false;
                    if (this.lastAction != 10) {
                        int roll = Game.random(0, 100);
                        if (this.aimSlot == 1) {
                            if (Game.frameCount % 2 == 0) {
                                this.setState(13);
                            } else {
                                this.setState(14);
                            }

                            this.lastAction = 10;
                            attacked = true;
                        } else if (this.attackRange == 1 && roll < 60) {
                            if (Game.frameCount % 2 == 0) {
                                this.setState(13);
                            } else {
                                this.setState(14);
                            }

                            this.lastAction = 10;
                            attacked = true;
                        } else if ((this.attackRange == 2 || this.attackRange == 3) && roll < 80 && this.variant == 1 && this.life < this.maxLife * 90 / 100) {
                            if (Game.frameCount % 3 == 0) {
                                this.setState(15);
                            } else {
                                this.setState(16);
                            }

                            attacked = true;
                            this.lastAction = 10;
                        }
                    }

                    if (!attacked) {
                        if (this.variant == 1 && this.life < this.maxLife * 30 / 100) {
                            this.setState(17);
                            this.lastAction = 1;
                        } else if (Game.random(0, 100) < 50) {
                            this.setState(3);
                            this.lastAction = 1;
                            this.pickSlot(false);
                        } else {
                            this.setState(3);
                            this.lastAction = 1;
                            this.pickSlot(true);
                        }
                    }
                }

                this.wasChasing = onScreen;
                break;
            case 1:
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.setState(0);
                }
                break;
            case 3:
                if (!this.wasChasing) {
                    if (this.facingLeft) {
                        this.targetX = Game.cameraX + 320 - 20 << 8;
                    } else {
                        this.targetX = Game.cameraX + 20 << 8;
                    }

                    this.targetY = this.worldY;
                }

                this.applySpeed(1536, false, false);
                if (this.lastAction == 1 && (this.moveToward(this.targetX, this.targetY) || this.targetX == -1 || this.targetY == -1)) {
                    this.setState(0);
                    this.cooldown = 0;
                }
                break;
            case 5:
                this.resetVelocity();
                canBeHit = false;
                if (this.life > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
                    Game.player.showIcon(29, this.posX, this.posY - 80);
                }

                if (this.isLastFrame()) {
                    if (this.life <= 0) {
                        this.setState(11);
                        break;
                    }

                    this.setState(0);
                }
                break;
            case 6:
            case 7:
            case 8:
                this.resetVelocity();
                if (this.state == 7 && this.velZ < 0) {
                    this.setState(6);
                }

                if (this.posZ <= 0) {
                    this.setState(9);
                }
                break;
            case 9:
                canBeHit = false;
                if (this.life <= 0) {
                    this.setState(11);
                    break;
                }

                if (this.isLastFrame()) {
                    this.setState(10);
                }
                break;
            case 10:
                canBeHit = false;
                if (this.isLastFrame()) {
                    this.facingLeft = Game.player.posX < this.posX;
                    this.setState(14);
                }
                break;
            case 11:
                this.velY = 0;
                this.velX = 0;
                if (this.isLastFrame()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.setState(12);
                    this.cooldown = 10;
                    if ((Game.achievementFlags & 16384) == 0) {
                        Game.achievementFlags |= 16384;
                        Game.unlockAchievement(14);
                    }

                    this.onCollide(1, 0, 0, this);
                }
                return;
            case 12:
                canBeHit = false;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }

                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }

                this.flags &= -129;
                break;
            case 13:
            case 14:
                canBeHit = false;
                this.resetVelocity();
                if (this.hitBox[0] != this.hitBox[2] && overlaps(Game.player.bounds, this.hitBox) && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                    this.cooldown = Game.random(15, 15);
                }
                break;
            case 15:
                this.resetVelocity();
                if (this.frame == 3) {
                    this.posX = Game.player.posX;
                    this.posY = Game.player.posY;
                }

                if (this.hitBox[0] != this.hitBox[2] && overlaps(Game.player.bounds, this.hitBox) && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 1, this);
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                    this.pickSlot(true);
                    this.cooldown = 0;
                }
                break;
            case 16:
                this.resetVelocity();
                canBeHit = false;
                if (this.hitBox[0] != this.hitBox[2]) {
                    this.spawnEffect(145, spriteIds[12], 19, 100);
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                    this.cooldown = Game.random(15, 15);
                }
                break;
            case 17:
                canBeHit = false;
                this.resetVelocity();
                if (this.frame == 4 && this.frameTick == 1) {
                    if (Game.player.facingLeft) {
                        this.posX = backPoints[1][0] >> 8;
                        this.posY = backPoints[1][1] >> 8;
                        this.facingLeft = Game.player.facingLeft;
                    } else {
                        this.posX = frontPoints[1][0] >> 8;
                        this.posY = frontPoints[1][1] >> 8;
                        this.facingLeft = Game.player.facingLeft;
                    }
                }

                if (this.isLastFrame()) {
                    int pick;
                    if ((pick = Game.random(0, 3)) == 0) {
                        this.setState(14);
                        break;
                    }

                    if (pick == 1) {
                        this.setState(15);
                        break;
                    }

                    if (pick == 2) {
                        this.setState(16);
                    }
                }
                break;
            default:
                break;
        }

        this.vulnerable = canBeHit;
        if (this.state != 12 && canBeHit) {
            this.takePlayerHit(1, 0);
        }
    }

    /**
     * Type 14 sorcerer with three orbiting orbs in orbA/B/C. They are created in activate and
     * must exist before this update runs.
     */
    private void updateSorcerer() {
        if (this.posY < 0) {
            Game.removeActor(orbA);
            Game.removeActor(orbB);
            Game.removeActor(orbC);
            orbA = null;
            orbB = null;
            orbC = null;
            Game.removeActor(this);
            return;
        }

        if (!this.passive) {
            if (this.linkA != -1 && this.life < this.maxLife * this.strengthA / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkA);
                this.linkA = -1;
                return;
            }

            if (this.linkB != -1 && this.life < this.maxLife * this.strengthB / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkB);
                this.linkB = -1;
                return;
            }

            if (this.linkC != -1 && this.life < this.maxLife * this.strengthC / 100) {
                this.posZ = 0;
                Game.clearInput();
                Game.runEvent(this.linkC);
                this.linkC = -1;
                return;
            }
        }

        boolean canBeHit = true;
        boolean onScreen = this.isOnScreen();
        if (this.state == 0 || this.state == 1 || this.state == 3 || this.state == 15) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        if (this.shieldFx >= 0) {
            if (Game.effects[this.shieldFx][4] == 0) {
                this.shieldFx = -1;
            } else {
                Game.moveEffect(this.shieldFx, this.worldX, this.worldY);
            }
        }

        switch (this.state) {
            case 0:
                this.resetVelocity();
                if (gameMode == 3 || Game.specialMode != 0) {
                    break;
                }

                --this.cooldown;
                if (this.cooldown > 0 && this.wasChasing) {
                    break;
                }

                if (!this.wasChasing) {
                    if (onScreen) {
                        this.setState(3);
                        this.lastAction = 1;
                        this.pickSlot(false);
                    } else {
                        this.setState(3);
                        this.lastAction = 1;
                    }
                } else {
                    boolean attacked = false;
                    if (this.lastAction != 10) {
                        int roll = Game.random(0, 100);
                        if (this.aimSlot == 1) {
                            if (Game.frameCount % 2 == 0) {
                                this.setState(13);
                            } else {
                                this.setState(14);
                            }

                            this.lastAction = 10;
                            attacked = true;
                        } else if (this.attackRange == 1 && roll < 70) {
                            if (Game.frameCount % 2 == 0) {
                                this.setState(13);
                            } else {
                                this.setState(14);
                            }

                            this.lastAction = 10;
                            attacked = true;
                        } else if ((this.attackRange == 2 || this.attackRange == 3) && roll < 80) {
                            this.setState(15);
                            attacked = true;
                            this.lastAction = 10;
                        }
                    }

                    if (!attacked) {
                        if (Game.random(0, 100) < 50) {
                            this.setState(3);
                            this.lastAction = 1;
                            this.pickSlot(false);
                        } else {
                            this.setState(3);
                            this.lastAction = 1;
                            this.pickSlot(true);
                        }
                    }
                }

                this.wasChasing = onScreen;
                break;
            case 1:
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.setState(0);
                }
                break;
            case 3:
                if (!this.wasChasing) {
                    if (this.facingLeft) {
                        this.targetX = Game.cameraX + 320 - 20 << 8;
                    } else {
                        this.targetX = Game.cameraX + 20 << 8;
                    }

                    this.targetY = this.worldY;
                }

                this.applySpeed(1792, false, false);
                if (this.lastAction == 1 && (this.moveToward(this.targetX, this.targetY) || this.targetX == -1 || this.targetY == -1)) {
                    this.setState(0);
                    this.cooldown = Game.random(5, 25);
                }
                break;
            case 5:
                this.resetVelocity();
                canBeHit = false;
                if (this.life > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
                    Game.player.showIcon(29, this.posX, this.posY - 80);
                }

                if (this.isLastFrame()) {
                    if (this.life <= 0) {
                        this.setState(11);
                        break;
                    }

                    this.setState(0);
                }
                break;
            case 6:
            case 7:
            case 8:
                this.resetVelocity();
                orbA.setState(24);
                orbB.setState(24);
                orbC.setState(24);
                if (this.state == 7 && this.velZ < 0) {
                    this.setState(6);
                }

                if (this.posZ <= 0) {
                    this.setState(9);
                }
                break;
            case 9:
                canBeHit = false;
                orbA.setState(24);
                orbB.setState(24);
                orbC.setState(24);
                if (this.life <= 0) {
                    this.setState(11);
                    break;
                }

                if (this.isLastFrame()) {
                    this.setState(10);
                }
                break;
            case 10:
                canBeHit = false;
                this.resetOrbs();
                if (this.isLastFrame()) {
                    this.facingLeft = Game.player.posX < this.posX;
                    if (Game.frameCount % 3 == 0) {
                        this.setState(14);
                        break;
                    }

                    if (Game.frameCount % 3 == 1) {
                        this.setState(15);
                        break;
                    }

                    if (Game.frameCount % 3 == 2) {
                        if (this.variant == 1) {
                            this.setState(18);
                            break;
                        }

                        this.setState(14);
                    }
                }
                break;
            case 11:
                this.velY = 0;
                this.velX = 0;
                if (this.isLastFrame()) {
                    this.velY = 0;
                    this.velX = 0;

                    for (int idx = 0; idx < Game.actorCount; ++idx) {
                        Actor a;
                        if ((a = Game.actors[idx]) != null && a.passive && a.type == 11) {
                            Game.removeActor(a);
                        }
                    }

                    this.setState(12);
                    this.cooldown = 10;
                    if ((Game.achievementFlags & 32768) == 0) {
                        Game.achievementFlags |= 32768;
                        Game.unlockAchievement(15);
                    }

                    this.onCollide(1, 0, 0, this);
                }
                return;
            case 12:
                canBeHit = false;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(orbA);
                    Game.removeActor(orbB);
                    Game.removeActor(orbC);
                    orbA = null;
                    orbB = null;
                    orbC = null;
                    Game.removeActor(this);
                }

                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }

                this.flags &= -129;
                break;
            case 13:
            case 14:
                canBeHit = false;
                this.resetVelocity();
                if (this.hitBox[0] != this.hitBox[2] && overlaps(Game.player.bounds, this.hitBox) && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                    this.cooldown = Game.random(5, 25);
                }
                break;
            case 15:
                canBeHit = false;
                this.resetVelocity();
                if (this.frame == 2) {
                    orbA.posY -= 5;
                    orbB.posY -= 5;
                    orbC.posY -= 5;
                }

                if (this.frame == 4) {
                    orbA.launchAtPlayer();
                }

                if (this.frame == 5) {
                    orbB.launchAtPlayer();
                }

                if (this.frame == 6) {
                    orbC.launchAtPlayer();
                }

                if (orbA.state == 24 && orbB.state == 24 && orbC.state == 24) {
                    this.setState(0);
                    orbA.resetOrbs();
                    orbB.resetOrbs();
                    orbC.resetOrbs();
                    this.cooldown = 25;
                }
                break;
            case 16:
                canBeHit = false;
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.setState(0);
                    this.cooldown = 25;
                    if (Game.items[20] != null) {
                        for (int i = 0; i < 2; ++i) {
                            this.spawnEffect(11, spriteIds[11], 0, 100);
                            spawned.posY = this.posY;
                            spawned.posX = this.facingLeft ? this.posX - 60 : this.posX + 60;
                            spawned.worldX = spawned.posX << 8;
                            spawned.worldY = spawned.posY << 8;
                            spawned.flags &= -33;
                            spawned.flags &= -129;
                            spawned.flags |= 16;
                            spawned.life = spawned.maxLife = Game.enemyStats[3][0][Game.playerLevel];
                            spawned.power = Game.enemyStats[3][2][Game.playerLevel];
                            spawned.damage = Game.enemyStats[3][1][Game.playerLevel];
                        }
                    }
                }
                break;
            case 17:
                canBeHit = false;
                this.resetVelocity();
                this.posX = Game.cameraX + 160;
                this.posY = Game.cameraY + 160;
                orbA.setState(24);
                orbB.setState(24);
                orbC.setState(24);
                Game.specialMode = 1;
                Game.specialKind = 3;
                Game.specialColor = 2781234;
                if (Game.player.state != 4 && Game.player.state != 5 && Game.player.state != 7) {
                    Game.player.idleAction();
                }

                if (this.frame == 7) {
                    pulse = 50;
                }

                if (this.frame == 8) {
                    pulse = 50;
                }

                if (this.frame == 9) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    Game.specialMode = 0;
                    this.setState(0);
                    this.cooldown = 25;
                }
                break;
            case 18:
                canBeHit = false;
                this.resetVelocity();
                if (this.frame == 7) {
                    this.spawnEffect(153, 3, 27, 100);
                    spawned.posX = Game.player.posX;
                    spawned.posY = Game.player.posY;
                    spawned.worldX = spawned.posX << 8;
                    spawned.worldY = spawned.posY << 8;
                    spawned.flags &= -33;
                    spawned.flags &= -129;
                    spawned.flags |= 16;
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                    this.cooldown = 25;
                }
                break;
            default:
                break;
        }

        if (this.variant == 1 && this.life > 0) {
            if (this.life < this.maxLife * 60 / 100) {
                if (this.hitsTaken == 2) {
                    this.setState(16);
                    ++this.hitsTaken;
                }
            } else if (this.life < this.maxLife * 70 / 100) {
                if (this.hitsTaken == 1) {
                    this.setState(16);
                    ++this.hitsTaken;
                }
            } else if (this.life < this.maxLife * 90 / 100 && this.hitsTaken == 0) {
                this.setState(16);
                ++this.hitsTaken;
            }

            if (this.life < this.maxLife * 50 / 100 && this.state != 17) {
                ++this.tickC;
                if (this.tickC > 100) {
                    this.setState(18);
                    this.tickC = 0;
                }
            }

            if (this.life < this.maxLife * 20 / 100 && this.state != 18) {
                ++this.tickB;
                if (this.tickB > 150) {
                    this.setState(17);
                    this.tickB = 0;
                }
            }
        }

        this.vulnerable = canBeHit;
        if (this.state != 12 && canBeHit) {
            this.takePlayerHit(1, 0);
        }
    }

    private void updateProjectile() {
        switch (this.state) {
            case 19:
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.setState(20);
                    return;
                }
                break;
            case 20:
                this.flags &= -129;
                if (this.released) {
                    this.heading += 5;
                    this.applySpeed(512, false, false);
                    this.velX += this.parent.velX;
                    this.velY += this.parent.velY;
                } else {
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY - 15;
                }

                if (this.heading > 120 && this == orbA) {
                    orbB.released = true;
                }

                if (this.heading > 240 && this == orbA) {
                    orbC.released = true;
                    return;
                }
                break;
            case 22:
                this.moveToward(this.targetX, this.targetY);
                if (this.isLastFrame()) {
                    this.setState(23);
                    return;
                }
                break;
            case 23:
                this.resetVelocity();
                if (this.hitBox[0] != this.hitBox[2] && overlaps(Game.player.bounds, this.hitBox) && this.frameTick == 0) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    this.setState(24);
                    return;
                }
                break;
            case 24:
                this.resetVelocity();
                if (this.isLastFrame()) {
                    this.flags |= 128;
                }
                break;
            default:
                break;
        }
    }

    public final void drawHalo(int cx, int cy, int radius, int angle) {
        if (effectFrames == null) {
            effectFrames = new Image[5];

            for (int i = 45; i <= 49; ++i) {
                effectFrames[i - 45] = Game.items[3].imageBanks[0][i];
            }

            pulse = 50;
        }

        Image image = effectFrames[Game.frameCount / 2 % 5];
        if (radius > 50) {
            image = Game.recolor(image, Game.paletteFrom[(radius - 50) / 10], Game.paletteTo[(radius - 50) / 10]);
        }

        if (image != null) {
            graphics.drawImage(image, (radius * Game.sin(angle) >> 8) + cx, (radius * Game.cos(angle) >> 8) + cy, 3);
        }
    }

    public final void resetOrbs() {
        orbA.setState(20);
        orbB.setState(20);
        orbC.setState(20);
        orbA.posX = orbA.parent.posX;
        orbB.posX = orbB.parent.posX;
        orbC.posX = orbC.parent.posX;
        orbA.posY = orbA.parent.posY - 15;
        orbB.posY = orbB.parent.posY - 15;
        orbC.posY = orbC.parent.posY - 15;
        orbA.heading = 0;
        orbB.heading = 0;
        orbC.heading = 0;
        orbA.facingLeft = false;
        orbB.facingLeft = false;
        orbC.facingLeft = false;
        orbA.released = true;
        orbB.released = false;
        orbC.released = false;
    }

    public final void launchAtPlayer() {
        int dist = approxDistance(Game.player.worldX - (this.posX << 8), Game.player.worldY - (this.posY << 8));
        this.targetX = Game.player.worldX;
        this.targetY = Game.player.worldY;
        this.targetY += 2560;
        this.facingLeft = this.parent.facingLeft;
        this.setState(22);
        this.speed = dist / this.sprite.getFrameCount(this.state);
        this.applySpeed(this.speed, false, false);
    }

    private void updateBullet() {
        if (overlaps(Game.player.bounds, this.bounds)) {
            Game.player.onCollide(0, 0, 0, this);
            if (this.type != 151) {
                Game.removeActor(this);
                return;
            }
        }

        if (this.type == 151 && this.isLastFrame()) {
            Game.removeActor(this);
        }

        if (this.type != 151 && (this.posX > Game.cameraX + 320 || this.posX < Game.cameraX) && this.parent.isNearCamera()) {
            Game.removeActor(this);
        }
    }

    private void updateCrawler() {
        switch (this.state) {
            case 18:
                this.velX = 0;
                if (this.isLastFrame()) {
                    this.setState(19);
                    return;
                }
                break;
            case 19:
                this.velX = this.facingLeft ? -1280 : 1280;
                if (overlaps(Game.player.bounds, this.bounds)) {
                    this.setState(20);
                }

                if (this.posX <= Game.cameraX + 320 && this.posX >= Game.cameraX || !this.parent.isNearCamera()) {
                    break;
                }

                Game.removeActor(this);
                return;
            case 20:
                this.velX = 0;
                if (overlaps(Game.player.bounds, this.hitBox)) {
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    private void updateTrapPit() {
        switch (this.state) {
            case 27: {
                boolean caught = false;
                if (overlaps(Game.player.bounds, this.bounds)) {
                    Game.player.resetVelocity();
                    caught = true;
                    Game.player.setState(56);
                    Game.player.posZ = 10 * this.frame;
                }

                if (this.isLastFrame()) {
                    if (caught) {
                        this.setState(28);
                        return;
                    }

                    this.setState(29);
                    return;
                }
                break;
            }
            case 28:
                Game.player.posZ = 0;
                Game.player.onCollide(0, 0, 1, this);
                if (this.isLastFrame()) {
                    Game.removeActor(this);
                    return;
                }
                break;
            case 29:
                if (this.isLastFrame()) {
                    Game.player.posZ = 0;
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    private void setupRows() {
        if (this.type == 18 && !this.passive || this.type == 19 && !this.passive) {
            int[][] pattern = rowPatterns[this.strengthA];
            int cellW = (this.bounds[2] - this.bounds[0]) / pattern[0].length;
            int cellH = (this.bounds[3] - this.bounds[1]) / pattern.length;
            int y = this.bounds[1];
            this.rowCount = 0;

            for (int row = 0; row < pattern.length; ++row) {
                int x = this.bounds[0];

                for (int col = 0; col < pattern[row].length; ++col) {
                    if (this.type == 18) {
                        this.spawnRowPiece(18, 31, 2, x + (cellW >> 1), y + (cellH >> 1), rowPatterns[this.strengthA][row][col]);
                    }

                    if (this.type == 19) {
                        this.spawnRowPiece(19, 33, 2, x + (cellW >> 1), y + (cellH >> 1), rowPatterns[this.strengthA][row][col]);
                    }

                    x += cellW;
                    if (pattern[row][col] > this.rowCount) {
                        this.rowCount = pattern[row][col];
                    }
                }

                y += cellH;
            }

            this.rowsLeft = this.spawnSet;
            this.rowTimer = this.strengthC - 10;
            this.rowIndex = 1;
            return;
        }

        if (this.type == 20 && !this.passive) {
            int[][] pattern = wavePatterns[this.strengthA];
            int cellH = (this.bounds[3] - this.bounds[1]) / pattern[0].length;
            this.rowY = new int[pattern[0].length];
            int y = this.bounds[1];
            this.rowCount = pattern.length;

            for (int lane = 0; lane < pattern[0].length; ++lane) {
                this.rowY[lane] = y + (cellH >> 1);
                y += cellH;
            }

            this.rowsLeft = this.spawnSet;
            this.rowTimer = this.strengthC - 10;
            this.rowIndex = 0;
        }
    }

    public final void spawnRowPiece(int kind, int spriteId, int startState, int x, int y, int order) {
        spawned = new Actor();
        spawned.passive = true;
        spawned.subtype = -order;
        spawned.nearness = 0;
        spawned.reach = 2;
        spawned.type = kind;
        spawned.sprite = Game.getSprite(spriteId);
        spawned.setState(startState);
        spawned.posX = x;
        spawned.posY = y;
        spawned.facingLeft = false;
        spawned.updateBounds();
        spawned.power = this.power;
        spawned.flags &= -33;
        spawned.flags &= -129;
        spawned.flags |= 16;
        spawned.parent = this;
        Game.addActor(spawned);
    }

    private void updateRow() {
        if (this.rowsLeft > 0) {
            if (this.rowTimer > this.strengthC) {
                for (int idx = 0; idx < Game.actorCount; ++idx) {
                    Actor a;
                    if ((a = Game.actors[idx]) != null && a.passive) {
                        if (a.type == 18 && a.subtype == -this.rowIndex) {
                            a.setState(1);
                        }

                        if (a.type == 19 && a.subtype == -this.rowIndex) {
                            a.setState(1);
                        }
                    }
                }

                ++this.rowIndex;
                if (this.rowIndex > this.rowCount) {
                    this.rowIndex = 0;
                    --this.rowsLeft;
                }

                this.rowTimer = 0;
            }

            ++this.rowTimer;
            return;
        }

        if (this.rowTimer > this.strengthC) {
            this.retractRows();
        }

        ++this.rowTimer;
    }

    private void retractRows() {
        for (int idx = 0; idx < Game.actorCount; ++idx) {
            Actor a;
            if ((a = Game.actors[idx]) != null && a.passive && a.parent == this) {
                a.setState(3);
            }
        }

        Game.removeActor(this);
    }

    private void updateRowPiece() {
        this.updateBounds();
        switch (this.state) {
            case 0:
                return;
            case 1:
                if (overlaps(this.hitBox, Game.player.bounds)) {
                    this.power = Game.playerHp / 5;
                    Game.player.onCollide(0, 0, 0, this);
                }

                if (this.isLastFrame()) {
                    this.setState(0);
                }
                break;
            case 2:
                if (this.isLastFrame()) {
                    this.setState(0);
                    return;
                }
                break;
            case 3:
                if (this.isLastFrame()) {
                    Game.removeActor(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void updateWave() {
        if (this.rowsLeft > 0) {
            if (this.rowTimer > this.strengthC) {
                int[][] pattern = wavePatterns[this.strengthA];

                for (int lane = 0; lane < pattern[this.rowIndex].length; ++lane) {
                    int dir;
                    if ((dir = pattern[this.rowIndex][lane]) < 0) {
                        this.spawnRowPiece(20, 32, dir == -1 ? 0 : 1, Game.cameraX - 40, this.rowY[lane], -1);
                        spawned.velX = 1792;
                    } else if (dir > 0) {
                        this.spawnRowPiece(20, 32, dir == 1 ? 0 : 1, Game.cameraX + 320 + 40, this.rowY[lane], -1);
                        spawned.velX = -1792;
                    }
                }

                ++this.rowIndex;
                if (this.rowIndex >= this.rowCount) {
                    this.rowIndex = 0;
                    --this.rowsLeft;
                }

                this.rowTimer = 0;
            }

            ++this.rowTimer;
            return;
        }

        int remaining = 0;

        for (int idx = 0; idx < Game.actorCount; ++idx) {
            Actor a;
            if ((a = Game.actors[idx]) != null && !a.dead && a.type == 20 && a.passive && (a.flags & 16) != 0) {
                ++remaining;
                break;
            }
        }

        if (remaining == 0) {
            Game.removeActor(this);
        }
    }

    private void updateWavePiece() {
        switch (this.state) {
            case 0:
            case 1:
                if (overlaps(this.bounds, Game.player.bounds)) {
                    this.power = Game.playerHp / 5;
                    Game.player.onCollide(0, 0, 0, this);
                    this.setState(2);
                    this.velX = 0;
                    this.velY = 0;
                }

                if (overlaps(this.bounds, Game.player.hitBox) && this.state != 1) {
                    this.attachChild(10, 0, Game.player.facingLeft, this.posX, this.posY - 30, this.posZ);
                    this.setState(2);
                    this.velX = 0;
                    this.velY = 0;
                }

                if (this.velX > 0 && this.posX > Game.cameraX + 320 || this.velX < 0 && this.posX < Game.cameraX) {
                    this.setState(2);
                    this.velX = 0;
                    this.velY = 0;
                    return;
                }
                break;
            case 2:
                Game.shakeScreen(5);
                if (this.isLastFrame()) {
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds hint icon state at x, y. Does nothing while a child is already held.
     */
    public final void showIcon(int state, int x, int y) {
        if (this.held == null) {
            this.spawnAndHold(17, 23, state, 302);
            this.held.posX = x;
            this.held.posY = y;
            this.held.facingLeft = false;
        }

    }

    // Records the last four positions and frames, newest first.
    public final void recordTrail(int interval) {
        if (this.trail == null) {
            this.trail = new int[4][4];
        }

        if (interval == 0 || Game.frameCount % interval == 0) {
            for (int i = 3; i > 0; --i) {
                this.trail[i][0] = this.trail[i - 1][0];
                this.trail[i][1] = this.trail[i - 1][1];
                this.trail[i][2] = this.trail[i - 1][2];
                this.trail[i][3] = this.trail[i - 1][3];
            }

            this.trail[0][0] = this.posX;
            this.trail[0][1] = this.posY;
            this.trail[0][2] = this.state;
            this.trail[0][3] = this.frame;
        }
    }

    /**
     * Draws one recorded trail slot with its alpha. Skipped in low detail. slot must be between 0
     * and 3.
     */
    public final void drawTrail(int originX, int originY, int slot) {
        if (Game.isLowDetail()) {
            return;
        }

        this.sprite.useAlpha = true;
        this.sprite.alphaValue = alphaLevels[slot];
        this.sprite.drawFrame(graphics, this.trail[slot][2], this.trail[slot][3], this.trail[slot][0], this.trail[slot][1], this.flags, originX, originY);
        this.sprite.useAlpha = false;
    }
}
