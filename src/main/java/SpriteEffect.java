/*
 * Runs short-lived particle effects of two sorts: weather dots or images driven by moveSprites and
 * drawSprites, and skill effects owned by a Player whose particles fly, deal damage and are drawn
 * from rotated frame sets. The skill constructor reads kind from owner.skillType, takes that
 * kind's image array from the static imageCache and calls initSprites, which lays particles out
 * through the spawn helpers by kind, owner.level and owner.direction. On each call, update raises
 * frame, moves the particles, runs hit tests against the other units or the hero, and marks the
 * effect dead once every slot is empty or spent; drawFrames and drawEffect draw the frames and
 * shadows. frame is shared: update raises it and drawFrames wraps it for several kinds. For kind
 * 5, drawFrames writes the ring points into xs and ys and update tests hits against them, so kind
 * 5 hits use the positions from the last draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteEffect {
    /**
     * directions[i] is i + 1, so directions[d + k - 1] is simply direction d + k. The index must
     * stay within 0 to 15.
     */
    byte[] directions = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    /**
     * Cosine and sine at 15-degree steps, scaled by 1000, with 24 entries for a full turn: index 0
     * is 0 degrees, 6 is 90 and 12 is 180. Kind 5 multiplies an entry by its 40 px radius and
     * divides by 1000, so sinTable[6] = 1000 puts a point 40 px below the owner.
     */
    int[] cosTable = { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966 };
    int[] sinTable = { 0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256 };
    static int[] hitLimits = { 10, 9, 15, 32, 18, 33 };
    static int[] thresholds = { 18, 20, 14, 32, 18, 54 };
    /**
     * Image index for kind 7, read at frame % 10: frames 0-1 show image 0, 2-4 image 1, 5-7 image
     * 2 and 8-9 image 3.
     */
    int[] pattern = { 0, 0, 1, 1, 1, 2, 2, 2, 3, 3 };
    /**
     * Set by update once all particles are spent; after that, update, drawFrames and drawEffect
     * each return at once.
     */
    boolean dead;
    byte facing;
    /**
     * Player whose position, direction, level, team and attack shape the skill effect; only the
     * skill constructor sets it.
     */
    Player owner;
    GameScreen world;
    /**
     * Update count, raised by one in each update that is not dead. drawFrames wraps it back to 0
     * for kinds 2, 4 and 6, and for kind 3 when owner.direction is up to 8, so it also serves as
     * their animation step.
     */
    int frame;
    /**
     * Static start offset into the cos and sin tables for the kind 5 ring, shared by every
     * instance; each unit turns the whole ring by 15 degrees.
     */
    static int orbitPhase;
    /**
     * Particle slots. Null slots are allowed and count as spent in update. initSprites replaces
     * the array per kind, and update sets it to null when the effect dies.
     */
    Particle[] sprites;
    /**
     * Frame set for this kind, taken from imageCache. drawFrames splits it into four equal
     * quarters, one for each rotation of 0, 90, 180 and 270, and update sizes its hit points from
     * images[0].
     */
    Image[] images;
    /**
     * Direction used to pick the rotation quarter in drawFrames; initSprites seeds it from
     * owner.direction, and drawFrames overwrites it for kinds 4, 5 and 7.
     */
    byte dirIndex;
    /**
     * Effect type copied from owner.skillType. -1 draws red sparks and 2 to 7 are image effects.
     * Any other value gets eight empty slots and dies on its first update.
     */
    int kind;
    /**
     * Image arrays indexed by kind; the skill constructor only reads entries 2 to 7.
     */
    public static Image[][] imageCache;
    /**
     * Per-point draw counters for the kind 5 ring, indexed by the table step j.
     */
    int[] pointFrames;
    /**
     * Latest ring point positions for kind 5, six entries in each array. drawFrames writes them
     * and update tests hits against them.
     */
    int[] xs;
    int[] ys;

    static {
        // Eight slots so that kinds 0 to 7 can be indexed; each slot starts as an array holding
        // one null image.
        imageCache = new Image[8][1];
    }
    
    /**
     * Builds count free particles for the weather path that moveSprites and drawSprites drive;
     * owner, world and kind keep their default values here.
     */
    public SpriteEffect(final int count) {
        pointFrames = new int[48];
        xs = new int[6];
        ys = new int[6];
        sprites = new Particle[count];
        for (int i = 0; i < count; ++i) {
            sprites[i] = new Particle();
            // nextInt() can be negative, so x falls anywhere from -(screenWidth - 1) to
            // screenWidth - 1, and y likewise within the screen height.
            sprites[i].x = Config.random.nextInt() % Config.screenWidth;
            sprites[i].y = Config.random.nextInt() % Config.screenHeight;
            // nextInt() % 10 runs from -9 to 9, so each velocity is one of -1799, -1599 and so on
            // up to 1801 in steps of 200; the + 1 keeps it from ever being 0.
            sprites[i].vx = Config.random.nextInt() % 10 * 200 + 1;
            sprites[i].vy = Config.random.nextInt() % 10 * 200 + 1;
            sprites[i].gravity = 30;
            sprites[i].life = 20;
            sprites[i].size = 0;
        }
    }
    
    /**
     * Skill effect at (x, y). x and y only place kind -1 sparks; every other kind positions its
     * particles from owner.posX and owner.posY.
     */
    public SpriteEffect(final byte facing, final Player owner, final GameScreen world, final int x, final int y) {
        pointFrames = new int[48];
        xs = new int[6];
        ys = new int[6];
        this.facing = facing;
        this.owner = owner;
        this.world = world;
        dead = false;
        kind = this.owner.skillType;
        // images is still null at this point, so the test comes down to kind 2 to 7; kind -1 and
        // every other kind keep images null.
        if (kind >= 0 && images == null && kind >= 2 && kind <= 7) {
            images = SpriteEffect.imageCache[kind];
        }
        // initSprites reads kind and owner, so both must be set before this call.
        this.initSprites(x, y);
    }
    
    /**
     * Falling particle for kind 4. x lies within 49 px of owner.posX, and y runs from 39 px above
     * to 59 px below owner.posY - owner.height. It drifts -1, 0 or 1 px sideways and falls 5 px
     * per update, so over its life of 36 updates it falls 180 px.
     */
    public Particle spawnNearPlayer() {
        final Particle particle = new Particle();
        particle.x = owner.posX + Config.random.nextInt() % 50;
        particle.y = owner.posY - owner.height + Config.random.nextInt() % 50 + 10;
        particle.vx = Config.random.nextInt() % 2;
        particle.vy = 5;
        particle.gravity = 0;
        particle.life = 36;
        particle.size = 0;
        return particle;
    }
    
    /**
     * position picks a 10 px offset: 0 right, 1 down-right, 2 down, 3 down-left, 4 left. Any other
     * position keeps dx and dy. This also clears pointFrames, which kind 5 uses as its per-point
     * image counter.
     */
    public Particle spawnDirectional(final int position, int dx, int dy) {
        final Particle particle = new Particle();
        switch (position) {
            case 0: {
                dx = 10;
                dy = 0;
                break;
            }
            case 1: {
                dx = 10;
                dy = 10;
                break;
            }
            case 2: {
                dx = 0;
                dy = 10;
                break;
            }
            case 3: {
                dx = -10;
                dy = 10;
                break;
            }
            case 4: {
                dx = -10;
                dy = 0;
                break;
            }
        }
        particle.x = owner.posX + dx;
        particle.y = owner.posY + dy;
        particle.vx = 0;
        particle.vy = 0;
        particle.gravity = 0;
        // Life of 18 updates. In update, kind 5 also loses 5 life for each target a ring point
        // touches, so the ring ends sooner while it overlaps enemies.
        particle.life = 18;
        particle.size = 0;
        for (int i = 0; i < pointFrames.length; ++i) {
            pointFrames[i] = 0;
        }
        return particle;
    }
    
    /**
     * direction runs from 1 to 16 and sets velocity from base speed 4. Directions 1-4 move 8 px
     * straight: 1 down, 2 left, 3 up, 4 right. Directions 5-8 move 5 px on each axis because 4*7/5
     * truncates to 5, and 9-16 use 3 and 7. Any other direction leaves the particle still.
     */
    public Particle spawnRadial(final int direction, int dx, int dy) {
        int vx = 0;
        int vy = 0;
        final Particle particle = new Particle();
        final int speed = 4;
        switch (direction) {
            case 1: {
                vx = 0;
                vy = speed * 2;
                dy = 0;
                break;
            }
            case 2: {
                vx = -speed * 2;
                vy = 0;
                dx = 0;
                break;
            }
            case 3: {
                vx = 0;
                vy = -speed * 2;
                dy = 0;
                break;
            }
            case 4: {
                vx = speed * 2;
                vy = 0;
                dx = 0;
                break;
            }
            case 5: {
                vx = -speed * 7 / 5;
                vy = -speed * 7 / 5;
                dx = -dx;
                break;
            }
            case 6: {
                vx = speed * 7 / 5;
                vy = -speed * 7 / 5;
                break;
            }
            case 7: {
                vx = -speed * 7 / 5;
                vy = speed * 7 / 5;
                break;
            }
            case 8: {
                vx = speed * 7 / 5;
                vy = speed * 7 / 5;
                dx = -dx;
                break;
            }
            case 9: {
                vx = -speed * 4 / 5;
                vy = speed * 9 / 5;
                dx = -dx;
                break;
            }
            case 10: {
                vx = -speed * 9 / 5;
                vy = -speed * 4 / 5;
                break;
            }
            case 11: {
                vx = speed * 4 / 5;
                vy = -speed * 9 / 5;
                dx = -dx;
                break;
            }
            case 12: {
                vx = speed * 9 / 5;
                vy = speed * 4 / 5;
                break;
            }
            case 13: {
                vx = -speed * 9 / 5;
                vy = speed * 4 / 5;
                dx = -dx;
                break;
            }
            case 14: {
                vx = -speed * 4 / 5;
                vy = -speed * 9 / 5;
                break;
            }
            case 15: {
                vx = speed * 9 / 5;
                vy = -speed * 4 / 5;
                dx = -dx;
                break;
            }
            case 16: {
                vx = speed * 4 / 5;
                vy = speed * 9 / 5;
                break;
            }
        }
        // The case above has already cleared the offset along the line of travel and mirrored dx
        // for some diagonals, so initSprites can pass one pair for every direction. For kind 2
        // facing direction 1, (5, 10) becomes (5, 0), and the particle starts 5 px right of the
        // owner.
        particle.x = owner.posX + dx;
        particle.y = owner.posY + dy;
        particle.vx = vx;
        particle.vy = vy;
        particle.gravity = 0;
        // Life of 20 updates: a straight shot at 8 px per update covers 160 px before update
        // counts it spent.
        particle.life = 20;
        particle.size = 0;
        return particle;
    }
    
    /**
     * corner from 0 to 3 picks a corner 20 px from the owner: top-left, top-right, bottom-left,
     * bottom-right. drawFrames pushes them outwards in this same order.
     */
    public Particle spawnCorner(final int corner, int dx, int dy) {
        final Particle particle = new Particle();
        switch (corner) {
            case 0: {
                dx = -20;
                dy = -20;
                break;
            }
            case 1: {
                dx = 20;
                dy = -20;
                break;
            }
            case 2: {
                dx = -20;
                dy = 20;
                break;
            }
            case 3: {
                dx = 20;
                dy = 20;
                break;
            }
        }
        particle.x = owner.posX + dx;
        particle.y = owner.posY + dy;
        particle.vx = 0;
        particle.vy = 0;
        particle.gravity = 0;
        particle.life = 30;
        particle.size = 0;
        return particle;
    }
    
    /**
     * Builds the particle array for kind from owner.direction and owner.level. Kind -1 fills all
     * eight starting slots; image kinds replace the array with one sized for their layout; a kind
     * with no case keeps eight null slots.
     */
    private void initSprites(final int x, final int y) {
        dirIndex = owner.direction;
        sprites = new Particle[8];
        if (kind == -1) {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i] = new Particle();
                sprites[i].x = Config.random.nextInt() % 5 + x;
                sprites[i].y = Config.random.nextInt() % 5 + y;
                // Same spread as in the weather constructor. update reads these as vx / 200 and vy
                // / 100 px per step.
                sprites[i].vx = Config.random.nextInt() % 10 * 200 + 1;
                sprites[i].vy = Config.random.nextInt() % 10 * 200 + 1;
                sprites[i].gravity = 100;
                sprites[i].life = 10;
                // Square side of 1 or 2 px, used by drawFrames.
                sprites[i].size = Math.abs(Config.random.nextInt()) % 2 + 1;
            }
        }
        else {
            switch (kind) {
                case 2: {
                    sprites = new Particle[1];
                    sprites[0] = this.spawnRadial(dirIndex, 5, 10);
                    dirIndex = owner.direction;
                    break;
                }
                case 3: {
                    // Level 1 to 5: two particles with the same velocity along the owner's
                    // direction, started from offsets (-5, 0) and (2, 5) after spawnRadial clears
                    // the axis of travel.
                    if (owner.level <= 5) {
                        sprites = new Particle[2];
                        sprites[0] = this.spawnRadial(dirIndex, -5, 0);
                        sprites[1] = this.spawnRadial(dirIndex, 2, 5);
                        break;
                    }
                    // Level 6 to 15: a fan of three directions with the owner's own in slot 1.
                    // directions[d + k - 1] is direction d + k, so direction 4 gives 12, 4 and 15,
                    // and direction 1 gives 9, 1 and 16. A direction above 8 matches no branch and
                    // leaves all three slots null.
                    if (owner.level <= 15) {
                        sprites = new Particle[3];
                        if (owner.direction == 1) {
                            sprites[0] = this.spawnRadial(directions[owner.direction + 8 - 1], 0, 0);
                            sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                            sprites[2] = this.spawnRadial(directions[owner.direction + 15 - 1], 0, 0);
                            break;
                        }
                        if (owner.direction <= 4) {
                            sprites[0] = this.spawnRadial(directions[owner.direction + 8 - 1], 0, 0);
                            sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                            sprites[2] = this.spawnRadial(directions[owner.direction + 11 - 1], 0, 0);
                            break;
                        }
                        // Direction 5 gets 10, 5 and 14 and direction 6 gets 11, 6 and 15; below,
                        // 7 gets 9, 7 and 13, and 8 gets 12, 8 and 16.
                        if (owner.direction <= 6) {
                            sprites[0] = this.spawnRadial(directions[owner.direction + 5 - 1], 0, 0);
                            sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                            sprites[2] = this.spawnRadial(directions[owner.direction + 9 - 1], 0, 0);
                            break;
                        }
                        if (owner.direction == 7) {
                            sprites[0] = this.spawnRadial(directions[owner.direction + 2 - 1], 0, 0);
                            sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                            sprites[2] = this.spawnRadial(directions[owner.direction + 6 - 1], 0, 0);
                            break;
                        }
                        if (owner.direction == 8) {
                            sprites[0] = this.spawnRadial(directions[owner.direction + 4 - 1], 0, 0);
                            sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                            sprites[2] = this.spawnRadial(directions[owner.direction + 8 - 1], 0, 0);
                            break;
                        }
                        break;
                    }
                    else {
                        // Above level 15: the three directions of the level 6 to 15 fan plus two
                        // more in slots 3 and 4. Direction 1 gets 9, 1, 16, 7 and 8.
                        sprites = new Particle[5];
                        if (owner.direction == 1) {
                            sprites[0] = this.spawnRadial(directions[owner.direction + 8 - 1], 0, 0);
                            sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                            sprites[2] = this.spawnRadial(directions[owner.direction + 15 - 1], 0, 0);
                            sprites[3] = this.spawnRadial(directions[owner.direction + 6 - 1], 0, 0);
                            sprites[4] = this.spawnRadial(directions[owner.direction + 7 - 1], 0, 0);
                            break;
                        }
                        if (owner.direction <= 4) {
                            sprites[0] = this.spawnRadial(directions[owner.direction + 8 - 1], 0, 0);
                            sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                            sprites[2] = this.spawnRadial(directions[owner.direction + 11 - 1], 0, 0);
                            // Only directions 2, 3 and 4 reach here, because 1 took the branch
                            // above: 2 adds 5 and 7, 3 adds 5 and 6, and 4 adds 6 and 8.
                            if (owner.direction == 2) {
                                sprites[3] = this.spawnRadial(directions[owner.direction + 3 - 1], 0, 0);
                                sprites[4] = this.spawnRadial(directions[owner.direction + 5 - 1], 0, 0);
                                break;
                            }
                            if (owner.direction == 3) {
                                sprites[3] = this.spawnRadial(directions[owner.direction + 2 - 1], 0, 0);
                                sprites[4] = this.spawnRadial(directions[owner.direction + 3 - 1], 0, 0);
                                break;
                            }
                            if (owner.direction == 4) {
                                sprites[3] = this.spawnRadial(directions[owner.direction + 2 - 1], 0, 0);
                                sprites[4] = this.spawnRadial(directions[owner.direction + 4 - 1], 0, 0);
                                break;
                            }
                            break;
                        }
                        else {
                            // Directions 5 and 6 add d - 3 and d - 2, so 5 gets 10, 5, 14, 2 and
                            // 3, and 6 gets 11, 6, 15, 3 and 4.
                            if (owner.direction <= 6) {
                                sprites[0] = this.spawnRadial(directions[owner.direction + 5 - 1], 0, 0);
                                sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                                sprites[2] = this.spawnRadial(directions[owner.direction + 9 - 1], 0, 0);
                                sprites[3] = this.spawnRadial(directions[owner.direction - 3 - 1], 0, 0);
                                sprites[4] = this.spawnRadial(directions[owner.direction - 2 - 1], 0, 0);
                                break;
                            }
                            // Direction 7 gets 9, 7, 13, 2 and 1; direction 8 below gets 12, 8,
                            // 16, 1 and 4.
                            if (owner.direction == 7) {
                                sprites[0] = this.spawnRadial(directions[owner.direction + 2 - 1], 0, 0);
                                sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                                sprites[2] = this.spawnRadial(directions[owner.direction + 6 - 1], 0, 0);
                                sprites[3] = this.spawnRadial(directions[owner.direction - 5 - 1], 0, 0);
                                sprites[4] = this.spawnRadial(directions[owner.direction - 6 - 1], 0, 0);
                                break;
                            }
                            if (owner.direction == 8) {
                                sprites[0] = this.spawnRadial(directions[owner.direction + 4 - 1], 0, 0);
                                sprites[1] = this.spawnRadial(directions[owner.direction - 1], 0, 0);
                                sprites[2] = this.spawnRadial(directions[owner.direction + 8 - 1], 0, 0);
                                sprites[3] = this.spawnRadial(directions[owner.direction - 7 - 1], 0, 0);
                                sprites[4] = this.spawnRadial(directions[owner.direction - 4 - 1], 0, 0);
                                break;
                            }
                            break;
                        }
                    }
                }
                // Kind 4 leaves its last slot null, filling 3 of 4, 6 of 8 or 29 of 30 slots with
                // falling particles by level; update counts the null slot as spent.
                case 4: {
                    if (owner.level <= 7) {
                        sprites = new Particle[4];
                        for (int j = 0; j < 3; ++j) {
                            sprites[j] = this.spawnNearPlayer();
                        }
                        break;
                    }
                    if (owner.level <= 20) {
                        sprites = new Particle[8];
                        for (int k = 0; k < 6; ++k) {
                            sprites[k] = this.spawnNearPlayer();
                        }
                        break;
                    }
                    sprites = new Particle[30];
                    for (int l = 0; l < 29; ++l) {
                        sprites[l] = this.spawnNearPlayer();
                    }
                    break;
                }
                case 5: {
                    sprites = new Particle[1];
                    for (int i = 0; i < 1; ++i) {
                        // One particle 10 px right of the owner. spawnDirectional also resets
                        // pointFrames for the orbit.
                        sprites[i] = this.spawnDirectional(i, 0, 0);
                    }
                    break;
                }
                // Two particles on the same direction from the opposite offsets (-12, 12) and (12,
                // -12), before spawnRadial clears or mirrors them.
                case 6: {
                    sprites = new Particle[2];
                    sprites[0] = this.spawnRadial(dirIndex, -12, 12);
                    sprites[1] = this.spawnRadial(dirIndex, 12, -12);
                    break;
                }
                // Corner index i is also the slot index, and drawFrames depends on that when it
                // moves sprites[0] to sprites[3] directly.
                case 7: {
                    sprites = new Particle[4];
                    for (int i = 0; i < 4; ++i) {
                        sprites[i] = this.spawnCorner(i, 0, 0);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Advances the effect by one step: moves each live particle, lowers its life, resolves hits,
     * then ends the effect once nothing live remains. It only returns before raising frame when
     * dead, so frame counts every other call, even one with an empty array.
     */
    public void update() {
        if (dead) {
            return;
        }
        ++frame;
        int spent = 0;
        if (sprites == null || sprites.length <= 0) {
            return;
        }
        outer:
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
                if (sprites[i].life > 0) {
                    // Kind -1 sparks only move and fall; they never hit anything.
                    if (kind == -1) {
                        if (sprites[i] != null && sprites[i].life > 0) {
                            // vx and vy are stored 200 and 100 times finer than pixels: vx 1801
                            // moves 9 px and vy -1799 moves -17 px in one step.
                            sprites[i].x += sprites[i].vx / 200;
                            sprites[i].y += sprites[i].vy / 100;
                            // A random divisor from 1 to 19, with 0 bumped to 1, makes the fall
                            // uneven: gravity 100 adds anywhere from 5 to 100 to vy per step.
                            int divisor = (Math.abs(Config.random.nextInt()) + 1) % 20;
                            if (divisor == 0) {
                                divisor = 1;
                            }
                            sprites[i].vy += sprites[i].gravity / divisor;
                            --sprites[i].life;
                        }
                    }
                    else {
                        // Other kinds move by whole pixels each step.
                        sprites[i].x += sprites[i].vx;
                        sprites[i].y += sprites[i].vy;
                        --sprites[i].life;
                        if (owner.team == 1) {
                            // effect of the player's side: test against the other units (index 0 is skipped)
                            for (int j = 1; j < GameScreen.units.size(); ++j) {
                                final Player target = (Player) GameScreen.units.elementAt(j);
                                // Only targets that world.canHit accepts are tested, and only
                                // while the game state is PLAYING.
                                if (world.canHit(target) && GameScreen.gameState == GameScreen.PLAYING) {
                                    // Kind 5 hits come from the six ring points that drawFrames
                                    // stored last, not from the particle, which does not move. The
                                    // break below lets one point hit each target per update, but
                                    // several targets can each be hit in the same update.
                                    if (kind == 5) {
                                        for (int k = 0; k < 6; ++k) {
                                            if (target.contains(xs[k] + images[0].getWidth() / 2, ys[k] + images[0].getHeight() / 2)) {
                                                // Roll from 1 to 100 against hero.accuracy, so
                                                // accuracy 70 lands on 70 of 100 rolls. A miss still
                                                // costs the ring 5 life and still calls onHit.
                                                if (Math.abs(Config.random.nextInt() % 100) + 1 <= GameScreen.hero.accuracy) {
                                                    target.hp -= this.world.skillDamage(kind) + GameScreen.hero.power / 10;
                                                }
                                                // Each touched target costs 5 life: with 17 left
                                                // after this step's own decrement, two targets leave
                                                // 7.
                                                sprites[i].life -= 5;
                                                if (target.attack > 0) {
                                                    target.onHit();
                                                }
                                                if (target.hp <= 0) {
                                                    this.world.defeat(target, target.unitType);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    else if (target.contains(sprites[i].x + images[0].getWidth() / 2, sprites[i].y + images[0].getHeight() / 2)) {
                                        // Same roll as kind 5. A target whose weakness equals kind
                                        // takes skillDamage alone and shows the hit mark at its
                                        // position; any other takes skillDamage plus hero.power /
                                        // 10, so power 45 adds 4.
                                        if (Math.abs(Config.random.nextInt() % 100) + 1 <= GameScreen.hero.accuracy) {
                                            if (kind == target.weakness) {
                                                target.hp -= this.world.skillDamage(kind);
                                                GameApp.canvas.showHitMark = true;
                                                GameApp.canvas.hitMarkX = target.posX + GameApp.canvas.hitMarkOffsetX;
                                                GameApp.canvas.hitMarkY = target.posY + GameApp.canvas.hitMarkOffsetY;
                                            }
                                            else {
                                                target.hp -= this.world.skillDamage(kind) + GameScreen.hero.power / 10;
                                            }
                                        }
                                        // Hit or miss, the particle is spent on first contact, and
                                        // continue outer moves on to the next particle, so one
                                        // particle never reaches a second target.
                                        sprites[i].life = 0;
                                        if (target.attack > 0) {
                                            target.onHit();
                                        }
                                        if (target.hp <= 0) {
                                            this.world.defeat(target, target.unitType);
                                        }
                                        continue outer;
                                    }
                                }
                            }
                            // A player-side particle skips the hero test below.
                            continue;
                        }
                        // enemy effect: test against the hero
                        if (GameScreen.hero.contains(sprites[i].x + images[0].getWidth() / 2, sprites[i].y + images[0].getHeight() / 2)) {
                            // Enemy effects hit the hero on 80 of 100 rolls. On a miss life is not
                            // cleared, so the particle can try again on later steps while it still
                            // overlaps.
                            if (Math.abs(Config.random.nextInt() % 100) + 1 <= 80) {
                                world.heroHurt = true;
                                // owner.skillType 1 deals attack / 5 and any other value attack /
                                // 2, so attack 50 deals 10 or 25.
                                if (owner.skillType == 1) {
                                    GameScreen.hero.hp -= owner.attack / 5;
                                }
                                else {
                                    GameScreen.hero.hp -= owner.attack / 2;
                                }
                                sprites[i].life = 0;
                            }
                            world.onHeroHit();
                            // This leaves the whole particle loop, so later particles neither move
                            // nor lose life this step. spent has only counted slots before this
                            // one, so it cannot reach sprites.length and the effect cannot die in
                            // this call.
                            break;
                        }
                    }
                }
                else {
                    ++spent;
                }
            }
            else {
                ++spent;
            }
        }
        // Empty slots count as spent, so this fires once every slot is empty or holds a spent
        // particle.
        // Clearing sprites and setting dead makes drawFrames and drawEffect return at once.
        if (spent >= sprites.length) {
            // Both arrays are dropped so the images can be collected, and the gc call asks the
            // runtime to reclaim them now.
            dead = true;
            images = null;
            sprites = null;
            Runtime.getRuntime().gc();
        }
    }
    
    /**
     * Weather motion for particles from the count constructor. A particle whose active flag is
     * false is re-seeded at the top edge. An active one moves, wraps to the right edge when x
     * drops below 0, and turns inactive past the bottom edge, to be re-seeded on the next call.
     * life is only read here, so particles with life left keep cycling.
     */
    public void moveSprites() {
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].life > 0) {
                if (!sprites[i].active) {
                    sprites[i].x = Math.abs(Config.random.nextInt() % Config.screenWidth);
                    sprites[i].y = 0;
                    sprites[i].diameter = Math.abs(Config.random.nextInt() % 5) + 1;
                    // vx from -3 to -5 drifts left, vy from 5 to 10 falls, and the diameter from 1
                    // to 5 sizes the dot that drawSprites draws.
                    sprites[i].vx = -(Math.abs(Config.random.nextInt() % 3) + 3);
                    sprites[i].vy = Math.abs(Config.random.nextInt() % 6) + 5;
                    sprites[i].active = true;
                }
                else {
                    sprites[i].x += sprites[i].vx;
                    if (sprites[i].x < 0) {
                        sprites[i].x = Config.screenWidth;
                    }
                    sprites[i].y += sprites[i].vy;
                    if (sprites[i].y > Config.screenHeight) {
                        sprites[i].active = false;
                    }
                }
            }
        }
    }
    
    public void drawSprites(final Graphics graphics, final int mode) {
        // White. mode 1 draws dots and mode 2 draws one of two weather images, picked at random per
        // particle on each call.
        graphics.setColor(16777215);
        for (int i = 0; i < sprites.length; ++i) {
            if (mode == 1 && sprites[i] != null && sprites[i].life > 0) {
                // Start angle 0 and arc angle 359 fill almost a full circle of the stored
                // diameter.
                graphics.fillArc(sprites[i].x, sprites[i].y, sprites[i].diameter, sprites[i].diameter, 0, 359);
            }
            if (mode == 2 && sprites[i] != null && sprites[i].life > 0) {
                graphics.drawImage(GameScreen.weatherImages[Math.abs(Config.random.nextInt()) % 2], sprites[i].x, sprites[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * offsetX and offsetY are camera offsets added at draw time.
     */
    public void drawFrames(final Graphics graphics, final int offsetX, final int offsetY) {
        if (sprites == null) {
            return;
        }
        if (dead) {
            return;
        }
        // Any exception while drawing ends the loop for this call, so particles after the failing
        // one are not drawn, and nothing is rethrown.
        try {
            for (int i = 0; i < sprites.length; ++i) {
                if (sprites[i] != null) {
                    if (sprites[i].life > 0) {
                        // Kind -1 sparks are drawn as red squares of their stored size.
                        if (kind == -1) {
                            graphics.setColor(16711680);
                            graphics.fillRect(sprites[i].x + offsetX, sprites[i].y + offsetY, sprites[i].size, sprites[i].size);
                        }
                        else if (kind > 0 && kind <= 7) {
                            // Kinds 4 and 7 always end on direction 3, which maps to rotation 0.
                            // Kind 5 takes directions[i], which is i + 1.
                            if (kind == 7) {
                                dirIndex = directions[i];
                            }
                            if (kind == 5) {
                                dirIndex = directions[i];
                            }
                            if (kind == 4) {
                                dirIndex = 3;
                            }
                            if (kind == 7) {
                                dirIndex = 3;
                            }
                            // rotation of the frame set for the direction
                            int rotation = 0;
                            // Directions 1, 7, 9 and 13 give 180; 2, 5, 10 and 14 give 90; 3, 6,
                            // 11 and 15 give 0; 4, 8, 12 and 16 give 270. Any other value keeps 0.
                            switch (dirIndex) {
                                case 1: {
                                    rotation = 180;
                                    break;
                                }
                                case 2: {
                                    rotation = 90;
                                    break;
                                }
                                case 3: {
                                    rotation = 0;
                                    break;
                                }
                                case 4: {
                                    rotation = 270;
                                    break;
                                }
                                case 5: {
                                    rotation = 90;
                                    break;
                                }
                                case 6: {
                                    rotation = 0;
                                    break;
                                }
                                case 7: {
                                    rotation = 180;
                                    break;
                                }
                                case 8: {
                                    rotation = 270;
                                    break;
                                }
                                case 9: {
                                    rotation = 180;
                                    break;
                                }
                                case 10: {
                                    rotation = 90;
                                    break;
                                }
                                case 11: {
                                    rotation = 0;
                                    break;
                                }
                                case 12: {
                                    rotation = 270;
                                    break;
                                }
                                case 13: {
                                    rotation = 180;
                                    break;
                                }
                                case 14: {
                                    rotation = 90;
                                    break;
                                }
                                case 15: {
                                    rotation = 0;
                                    break;
                                }
                                case 16: {
                                    rotation = 270;
                                    break;
                                }
                            }
                            // imageIndex is the step within a rotation quarter until the switch
                            // below adds that quarter's start.
                            int imageIndex = 0;
                            int blockRotation = rotation;
                            // A single image has no quarters, so rotation is forced to 0 and the
                            // default case below picks the index.
                            if (images.length == 1) {
                                blockRotation = 0;
                            }
                            // Kinds 2 and 6 wrap frame at images.length and take frame % 2 as the
                            // step within a quarter.
                            if (kind == 2) {
                                if (frame >= images.length) {
                                    frame = 0;
                                }
                                imageIndex = frame % 2;
                            }
                            else if (kind == 3) {
                                // Kind 3 takes three steps when owner.direction is up to 8; for
                                // any other direction imageIndex stays 0.
                                if (owner.direction <= 4) {
                                    if (frame >= images.length) {
                                        frame = 0;
                                    }
                                    imageIndex = frame % 3;
                                }
                                else if (owner.direction <= 8) {
                                    if (frame >= images.length) {
                                        frame = 0;
                                    }
                                    imageIndex = frame % 3;
                                }
                            }
                            else if (kind == 4) {
                                // frame cycles from 0 to 35. Image 0 shows on frames 0-5, 12-17
                                // and 24-29, image 1 on 6-11, image 2 on 18-23 and image 3 on
                                // 30-35.
                                if (frame >= 36) {
                                    frame = 0;
                                }
                                imageIndex = frame;
                                if (frame % 12 < 6) {
                                    GameScreen.drawImage(graphics, images[0], sprites[i].x + offsetX, sprites[i].y + offsetY);
                                }
                                else if (frame < 12) {
                                    GameScreen.drawImage(graphics, images[1], sprites[i].x + offsetX, sprites[i].y + offsetY);
                                }
                                else if (frame < 24 && frame > 12) {
                                    GameScreen.drawImage(graphics, images[2], sprites[i].x + offsetX, sprites[i].y + offsetY);
                                }
                                else if (frame < 36 && frame >= 36 - 6) {
                                    GameScreen.drawImage(graphics, images[3], sprites[i].x + offsetX, sprites[i].y + offsetY);
                                }
                            }
                            else if (kind == 5) {
                                // six points circling the owner; their positions are kept for hit tests
                                imageIndex = frame % 6;
                                // Six points two table steps apart, 30 degrees, at radius 40. The
                                // start index moves on by 2 each frame, so the ring turns 30
                                // degrees per update. With frame 3 and orbitPhase 0, j runs from 6
                                // to 16, and the first point reads cos 0 and sin 1000, 40 px below
                                // the owner.
                                for (int j = frame * 2; j < frame * 2 + 12; j += 2) {
                                    final int pointX = owner.posX + 40 * cosTable[(j + SpriteEffect.orbitPhase) % 24] / 1000;
                                    final int pointY = owner.posY + 40 * sinTable[(j + SpriteEffect.orbitPhase) % 24] / 1000;
                                    // pointFrames is indexed by j, which reaches frame*2+10. The
                                    // particle lives 18 updates, so a drawn frame is at most 17, j
                                    // at most 44, and the 48 slots hold it.
                                    // Each counter starts at 0 after spawnDirectional, so a point
                                    // draws images 1 to 5 over five passes and then stops drawing.
                                    ++pointFrames[j];
                                    if (pointFrames[j] < 6) {
                                        GameScreen.drawImage(graphics, images[pointFrames[j]], pointX + offsetX, pointY + offsetY);
                                    }
                                    // Stored without the camera offsets, in the same space as
                                    // unit positions, because update tests kind 5 hits
                                    // against these points and not against the particle.
                                    xs[(j - frame * 2) / 2] = pointX;
                                    ys[(j - frame * 2) / 2] = pointY;
                                }
                            }
                            else if (kind == 7) {
                                // Kind 7 never wraps frame here and reads pattern[frame % 10]. Its
                                // dirIndex of 3 gives rotation 0, and the default case keeps this
                                // index for kind 7.
                                imageIndex = pattern[frame % 10];
                                // This block runs once for each live particle in the loop. With
                                // all four alive, each corner moves 4 * 5 = 20 px on each axis at
                                // a listed frame, and again on any later draw call that sees the
                                // same frame.
                                if (frame == 10 || frame == 20 || frame == 30) {
                                    sprites[0].x -= 5;
                                    sprites[0].y -= 5;
                                    sprites[1].x += 5;
                                    sprites[1].y -= 5;
                                    sprites[2].x -= 5;
                                    sprites[2].y += 5;
                                    sprites[3].x += 5;
                                    sprites[3].y += 5;
                                }
                            }
                            else if (kind == 6) {
                                if (frame >= images.length) {
                                    frame = 0;
                                }
                                imageIndex = frame % 2;
                            }
                            // Shifts the step into its rotation quarter. With 8 images, kind 2,
                            // direction 2 and frame 1: rotation 90, step 1 % 2 = 1, plus 8 / 4 =
                            // 2, gives image 3.
                            switch (blockRotation) {
                                case 90: {
                                    imageIndex += images.length / 4;
                                    break;
                                }
                                case 180: {
                                    imageIndex += images.length / 4 * 2;
                                    break;
                                }
                                case 270: {
                                    imageIndex += images.length / 4 * 3;
                                    break;
                                }
                                // Rotation 0, or a single image, resets the index to frame % 2 for
                                // every kind except 7, so kind 3 alternates two images here
                                // instead of three.
                                default: {
                                    if (kind != 7) {
                                        imageIndex = frame % 2;
                                        break;
                                    }
                                    break;
                                }
                            }
                            // Kinds 4 and 5 drew their own images above; kind 7 is drawn 5 px left
                            // of and 15 px above its particle.
                            if (kind != 4 && kind != 5) {
                                if (kind == 7) {
                                    GameScreen.drawImage(graphics, images[imageIndex], sprites[i].x + offsetX - 5, sprites[i].y + offsetY - 15);
                                }
                                else {
                                    GameScreen.drawImage(graphics, images[imageIndex], sprites[i].x + offsetX, sprites[i].y + offsetY);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Shadows for kinds 2, 3, 5 and 6 only, drawn 20 px below each live particle. Kind 6 is lifted
     * 5 px and passes transform 2 instead of 1.
     */
    public void drawEffect(final Graphics graphics, final int offsetX, final int offsetY) {
        if (sprites == null) {
            return;
        }
        if (dead) {
            return;
        }
        int lift = 0;
        if (kind == 6) {
            lift = -5;
        }
        if (kind < 2 || kind > 6 || kind == 4) {
            return;
        }
        int transform;
        if (kind == 6) {
            transform = 2;
        }
        else {
            transform = 1;
        }
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].life > 0) {
                GameScreen.drawFrame(graphics, GameScreen.shadowImage, null, sprites[i].x + offsetX, sprites[i].y + offsetY + 20 + lift, GameScreen.shadowFrames[kind], transform, Config.shadowAnchor);
            }
        }
    }
}
