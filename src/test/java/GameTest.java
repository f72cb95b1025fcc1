/*
 * Boots the game once in a headless MicroEmulator. Before each test it stops the MIDlet's loop,
 * makes a fresh GameScreen and drives it by calling tick and keyPressed directly, then checks
 * positions, hit points, effect lists and painted pixels. Config.random is seeded with 1 so rolls
 * repeat, and roll pins every roll to one value. Other helpers fire a chosen skill, find an enemy
 * by its skill, paint into an offscreen image to read a colour, and build one-colour frames so
 * drawn images can be told apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of the game, each through GameApp and GameScreen as the phone runs them, then the rules
 * they rest on. Each test pauses the MIDlet's loop and drives a new game by hand.
 */
public class GameTest {
    /**
     * One colour a rotation block or frame, for telling drawn images apart.
     */
    static final int[] COLOURS = { 0x110000, 0x002200, 0x000033, 0x444444 };
    /**
     * newGame sets this and GameApp.canvas together, so startApp shows the screen under test.
     */
    static GameScreen game;

    @BeforeClass
    public static void boot() {
        // Booting is skipped once startApp has made a canvas.
        if (GameApp.canvas == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameApp" });
        }
    }

    @Before
    public void newGame() {
        ((GameApp) MIDletBridge.getCurrentMIDlet()).pauseApp();
        GameApp.canvas = game = new GameScreen();
        Config.random = new Random(1);
    }

    /**
     * Every roll of nextInt() gives value.
     */
    static void roll(final int value) {
        // Only nextInt() is overridden, since that is the method the game reads, so every roll
        // yields value.
        Config.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    static void ticks(final int count) {
        for (int i = 0; i < count; ++i) {
            game.tick();
        }
    }

    static SpriteEffect fire(final int kind) {
        GameScreen.hero.skillType = kind;
        // FIRE goes through the key handler as a phone key would, and cast appends the effect, so
        // lastElement is the new one.
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        return (SpriteEffect) game.effects.lastElement();
    }

    static Player enemy(final int skillType) {
        // The search starts at 1 to skip the hero; the wave's skill types -1, 2, 3 and 6 all
        // differ, so each finds one enemy.
        for (int i = 1; i < GameScreen.units.size(); ++i) {
            final Player unit = (Player) GameScreen.units.elementAt(i);
            if (unit.skillType == skillType) {
                return unit;
            }
        }
        throw new AssertionError("no enemy of skill " + skillType);
    }

    /**
     * Puts an enemy where the hero's upward shot (kind 2) tests its first hit.
     */
    static Player inShotPath(final Player target) {
        target.posX = GameScreen.hero.posX + 13;
        target.posY = GameScreen.hero.posY;
        return target;
    }

    /**
     * The colour that the game's paint leaves at (x, y).
     */
    static int pixel(final int x, final int y) {
        // Paints a whole frame into a mutable image the size of the screen, reads one ARGB pixel
        // and masks off the alpha.
        final Image image = Image.createImage(Config.screenWidth, Config.screenHeight);
        game.paint(image.getGraphics());
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * count images of 16 px, split into blocks of one colour each.
     */
    static Image[] blocks(final int count, final int blocks) {
        final Image[] images = new Image[count];
        for (int i = 0; i < count; ++i) {
            images[i] = Image.createImage(16, 16);
            final Graphics g = images[i].getGraphics();
            // i * blocks / count gives count / blocks images to each colour: blocks(8, 4) colours
            // images 0 and 1 with COLOURS[0], 2 and 3 with COLOURS[1], and so on, which matches
            // the r * count + i layout of GameScreen.frames.
            g.setColor(COLOURS[i * blocks / count]);
            g.fillRect(0, 0, 16, 16);
        }
        return images;
    }

    @Test
    public void snowDriftsLeftFallsWrapsAndStartsAgainAtTheTop() {
        // The first # press turns snow on, and the first tick starts particle 0 at the top.
        game.keyPressed(Canvas.KEY_POUND);
        game.tick();
        final Particle snow = game.weather.sprites[0];
        assertTrue(snow.active && snow.y == 0 && snow.diameter >= 1 && snow.diameter <= 5);
        assertTrue(snow.vx >= -5 && snow.vx <= -3 && snow.vy >= 5 && snow.vy <= 10);
        snow.x = 30;
        game.tick();
        // After one tick, x moves by vx and y goes from 0 to vy.
        assertEquals(30 + snow.vx, snow.x);
        assertEquals(snow.vy, snow.y);
        snow.x = 2;
        game.tick();
        // vx is at most -3, so from x 2 the flake leaves the left edge and reappears at the screen
        // width.
        assertEquals(Config.screenWidth, snow.x);
        snow.y = Config.screenHeight;
        // Two ticks after standing on the bottom edge, the flake is back at y 0.
        ticks(2);
        assertEquals(0, snow.y);
        snow.x = 60;
        snow.y = 100;
        snow.diameter = 5;
        // A white pixel two in from (60, 100) shows the flake of diameter 5 drawn there.
        assertEquals(0xFFFFFF, pixel(62, 102));
    }

    @Test
    public void weatherImagesDrawInTheSecondMode() {
        // Two presses reach mode 2, where weather draws images; the checked colour comes from
        // weather.png.
        game.keyPressed(Canvas.KEY_POUND);
        game.keyPressed(Canvas.KEY_POUND);
        game.tick();
        final Particle drop = game.weather.sprites[0];
        drop.x = 60;
        drop.y = 100;
        assertEquals(0xC0E0FF, pixel(61, 101));
    }

    @Test
    public void burstThrowsEightRedParticlesAtTheHeroAndEnds() {
        // A cooldown of 1 makes the burst enemy cast on the next tick, aimed at the hero's feet.
        enemy(-1).cooldown = 1;
        game.tick();
        final SpriteEffect burst = (SpriteEffect) game.effects.lastElement();
        assertEquals(-1, burst.kind);
        assertEquals(8, burst.sprites.length);
        for (int i = 0; i < 8; ++i) {
            final Particle p = burst.sprites[i];
            assertTrue(Math.abs(p.x - GameScreen.hero.posX) <= 4 && Math.abs(p.y - GameScreen.hero.posY) <= 4);
            assertTrue(p.size == 1 || p.size == 2);
        }
        assertEquals(0xFF0000, pixel(burst.sprites[0].x, burst.sprites[0].y));
        // The cast happens after the effect loop, so the burst's first update is on the next tick;
        // it survives 10 updates and is dropped in the tick of its 11th.
        ticks(10);
        assertTrue(game.effects.contains(burst));
        game.tick();
        assertFalse(game.effects.contains(burst));
    }

    @Test
    public void shotFliesInTheCastersDirectionWithItsRotationBlock() {
        // Eight images in four blocks give two frames for each rotation, one colour per block.
        SpriteEffect.imageCache[2] = blocks(8, 4);
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        final SpriteEffect shot = fire(2);
        assertEquals(1, shot.sprites.length);
        final Particle p = shot.sprites[0];
        final int x = p.x;
        game.tick();
        // In direction 2 the shot moves 8 px a tick.
        assertEquals(x - 8, p.x);
        // Direction 2 faces left, rotation 90, the second block.
        assertEquals(COLOURS[1], pixel(p.x + 1, p.y + 1));
    }

    @Test
    public void spreadFiresTwoThreeOrFiveShotsByLevelInEveryDirection() {
        // Levels on either side of 6 and 16 show the shot count stepping from 2 to 3 and from 3 to
        // 5; every direction is tried, and each shot must be moving.
        final int[] levels = { 5, 6, 15, 16 };
        final int[] shots = { 2, 3, 3, 5 };
        for (int l = 0; l < levels.length; ++l) {
            for (byte direction = 1; direction <= 8; ++direction) {
                GameScreen.hero.level = levels[l];
                GameScreen.hero.direction = direction;
                final SpriteEffect spread = fire(3);
                assertEquals(shots[l], spread.sprites.length);
                for (int i = 0; i < shots[l]; ++i) {
                    assertTrue(spread.sprites[i].vx != 0 || spread.sprites[i].vy != 0);
                }
            }
        }
    }

    @Test
    public void rainFallsNearTheCasterWithTheFourImageCycle() {
        // Four one-colour images make the single unrotated block that kind 4 loads.
        SpriteEffect.imageCache[4] = blocks(4, 4);
        final SpriteEffect rain = fire(4);
        final Particle p = rain.sprites[0];
        assertTrue(Math.abs(p.x - GameScreen.hero.posX) < 50);
        final int y = p.y;
        game.tick();
        assertEquals(y + 5, p.y);
        // Each listed frame should show the next image; the tick count assumes rain.frame grows by
        // one a tick, and the drop is moved to (10, 180) before each paint.
        final int[] frames = { 1, 6, 18, 31 };
        for (int i = 0; i < frames.length; ++i) {
            ticks(frames[i] - rain.frame);
            p.x = 10;
            p.y = 180;
            assertEquals(COLOURS[i], pixel(11, 181));
        }
    }

    @Test
    public void rainCountsChangeAtEachLevelBoundary() {
        // Only non-null slots are counted. Levels on either side of 8 and 21 show the counts
        // stepping from 3 to 6 and from 6 to 29.
        final int[] levels = { 7, 8, 20, 21 };
        final int[] drops = { 3, 6, 6, 29 };
        for (int l = 0; l < levels.length; ++l) {
            GameScreen.hero.level = levels[l];
            final SpriteEffect rain = fire(4);
            int live = 0;
            for (int i = 0; i < rain.sprites.length; ++i) {
                live += rain.sprites[i] != null ? 1 : 0;
            }
            assertEquals(drops[l], live);
        }
    }

    @Test
    public void orbitSweepsSixPointsAtRadiusFortyAndHitsAtThem() {
        final SpriteEffect orbit = fire(5);
        game.tick();
        // pixel(0, 0) is called for its paint, so xs and ys are checked as a paint leaves them.
        pixel(0, 0);
        final Player hero = GameScreen.hero;
        for (int k = 0; k < 6; ++k) {
            final int dx = orbit.xs[k] - hero.posX;
            final int dy = orbit.ys[k] - hero.posY;
            // 1600 is 40 squared, and the slack of 100 allows for integer rounding.
            assertTrue(Math.abs(dx * dx + dy * dy - 1600) < 100);
        }
        final Player target = enemy(2);
        target.posX = orbit.xs[0] + 8;
        target.posY = orbit.ys[0] + 8;
        // With the target 8 px right of and below point 0, and every roll 0, the next tick hits
        // it.
        roll(0);
        game.tick();
        // The expected hp is 30 - 32 - 4 = -6: a loss of 32 plus a tenth of the hero's power of
        // 45.
        assertEquals(30 - 32 - 45 / 10, target.hp);
        // One hit a target an update, costing the particle 5 life on top of its update.
        assertEquals(18 - 2 - 5, orbit.sprites[0].life);
        // The leading point keeps turning 30 degrees an update for the whole life of the orbit.
        GameScreen.units.setSize(1);
        // With the enemies dropped just above, no hit shortens this ring's life.
        final SpriteEffect ring = fire(5);
        for (int u = 1; u < 18; ++u) {
            game.tick();
            pixel(0, 0);
            // The tables hold thousandths in 24 steps; the index is 12 after the first update,
            // wraps to 0 at u = 7 and reaches 20 at u = 17.
            assertEquals(hero.posX + 40 * ring.cosTable[(u * 2 + 10) % 24] / 1000, ring.xs[5]);
            assertEquals(hero.posY + 40 * ring.sinTable[(u * 2 + 10) % 24] / 1000, ring.ys[5]);
        }
    }

    @Test
    public void twinShotsFlyParallel() {
        // DOWN sets direction 1, so both twins fly down at 8 px a tick, 24 px apart.
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        final SpriteEffect twin = fire(6);
        final Particle a = twin.sprites[0];
        final Particle b = twin.sprites[1];
        assertEquals(24, b.x - a.x);
        assertEquals(a.y, b.y);
        assertTrue(a.vx == b.vx && a.vy == b.vy && a.vy == 8);
    }

    @Test
    public void cornersArePushedOutwardsOnTheTenthFrame() {
        final SpriteEffect corners = fire(7);
        final Player hero = GameScreen.hero;
        assertEquals(hero.posX - 20, corners.sprites[0].x);
        assertEquals(hero.posY + 20, corners.sprites[3].y);
        // Nine ticks leave the corners in place; the tenth, with its paint, moves corner 0 left
        // and corner 3 down by another 20 px.
        ticks(9);
        pixel(0, 0);
        assertEquals(hero.posX - 20, corners.sprites[0].x);
        game.tick();
        pixel(0, 0);
        assertEquals(hero.posX - 40, corners.sprites[0].x);
        assertEquals(hero.posY + 40, corners.sprites[3].y);
    }

    @Test
    public void heroShotHitsStrikesBackAndDefeats() {
        // Enemy 3's weakness is 6, not 2, so the expected loss adds a tenth of the power: 30 - 10
        // - 4 = 16.
        final Player target = inShotPath(enemy(3));
        roll(0);
        final SpriteEffect shot = fire(2);
        game.tick();
        assertEquals(30 - 10 - 45 / 10, target.hp);
        // The hit spends the shot's particle, and the target's reset cooldown makes it cast in the
        // same tick, putting its effect last.
        assertEquals(0, shot.sprites[0].life);
        assertSame(target, ((SpriteEffect) game.effects.lastElement()).owner);
        target.hp = 5;
        fire(2);
        game.tick();
        assertFalse(GameScreen.units.contains(target));
        // Enemy 3 has unitType 1, so the hero goes from level 1 to 2.
        assertEquals(1 + target.unitType, GameScreen.hero.level);
    }

    @Test
    public void missesRefusedTargetsAndPausedPlayTakeNothing() {
        final Player target = inShotPath(enemy(3));
        roll(0);
        // With accuracy 0, even a roll of 0 misses, yet the particle is still spent.
        GameScreen.hero.accuracy = 0;
        final SpriteEffect missed = fire(2);
        game.tick();
        assertEquals(30, target.hp);
        assertEquals(0, missed.sprites[0].life);
        GameScreen.hero.accuracy = 100;
        // Team 1 makes canHit refuse the target, so this shot's particle keeps its life.
        target.team = 1;
        final SpriteEffect refused = fire(2);
        game.tick();
        target.team = 2;
        final SpriteEffect paused = fire(2);
        // Setting GAME_OVER before the tick keeps the last shot from hitting.
        GameScreen.gameState = GameScreen.GAME_OVER;
        game.tick();
        assertEquals(30, target.hp);
        assertTrue(refused.sprites[0].life > 0 && paused.sprites[0].life > 0);
    }

    @Test
    public void weaknessTakesThePlainDamageAndMarksTheHit() {
        final Player target = inShotPath(enemy(3));
        // A weakness equal to the shot's kind 2 gives the plain 10 with no power bonus, and attack
        // 0 keeps the enemy from striking back.
        target.weakness = 2;
        target.attack = 0;
        roll(0);
        fire(2);
        final int effects = game.effects.size();
        game.tick();
        assertEquals(30 - 10, target.hp);
        assertTrue(game.showHitMark);
        assertEquals(target.posX + game.hitMarkOffsetX, game.hitMarkX);
        assertEquals(target.posY + game.hitMarkOffsetY, game.hitMarkY);
        // An enemy that can't attack doesn't strike back.
        assertEquals(effects, game.effects.size());
    }

    @Test
    public void defeatingTheLastEnemyBringsAFreshWave() {
        final Player target = inShotPath(enemy(3));
        // Cutting units down to the hero and re-adding the target leaves it as the only enemy.
        GameScreen.units.setSize(1);
        GameScreen.units.addElement(target);
        target.hp = 1;
        roll(0);
        fire(2);
        game.tick();
        // The kill leaves only the hero, so spawnEnemies adds a whole wave, giving 1 + 4 units.
        assertEquals(1 + GameScreen.WAVE.length, GameScreen.units.size());
    }

    /**
     * Casts the enemy's kind 2 shot and pins its particle on the hero, standing still.
     */
    static Particle shotOnHero() {
        final Player caster = enemy(2);
        caster.cooldown = 1;
        game.tick();
        final Particle p = ((SpriteEffect) game.effects.lastElement()).sprites[0];
        p.vx = 0;
        p.vy = 0;
        // The still particle sits at the left edge of the hero's 16 px wide box, 16 px above its
        // feet, where the next update meets the hero.
        p.x = GameScreen.hero.posX - 8;
        p.y = GameScreen.hero.posY - 16;
        return p;
    }

    @Test
    public void enemyShotHurtsTheHeroAndItsFallEndsTheGame() {
        final Player hero = GameScreen.hero;
        final Particle p = shotOnHero();
        roll(0);
        game.tick();
        // An enemy shot costs half the caster's attack of 20.
        assertEquals(100 - 20 / 2, hero.hp);
        assertTrue(game.heroHurt);
        assertEquals(0, p.life);
        hero.hp = 5;
        shotOnHero();
        game.tick();
        // From 5 hp the second shot ends the game, after which move and fire keys change nothing.
        assertEquals(GameScreen.GAME_OVER, GameScreen.gameState);
        final int x = hero.posX;
        final int effects = game.effects.size();
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        assertEquals(x, hero.posX);
        assertEquals(effects, game.effects.size());
    }

    @Test
    public void enemyMissKeepsItsParticleFlyingAndStillCallsOnHeroHit() {
        final Particle p = shotOnHero();
        GameScreen.hero.hp = 0;
        // A roll of 99 misses, yet onHeroHit still runs and sees hp 0.
        roll(99);
        game.tick();
        assertEquals(0, GameScreen.hero.hp);
        assertTrue(p.life > 0);
        assertEquals(GameScreen.GAME_OVER, GameScreen.gameState);
    }

    @Test
    public void shadowsLieTwentyPixelsUnderShots() {
        final Particle p = fire(2).sprites[0];
        // The shadow of a shot shows 20 px below its particle, in the colour of shadow.png.
        assertEquals(0x202020, pixel(p.x, p.y + 20));
    }

    @Test
    public void spentEffectsDieAndAreDropped() {
        final SpriteEffect shot = fire(2);
        // A kind 2 shot is dead and dropped within 21 ticks.
        ticks(21);
        assertTrue(shot.dead);
        assertFalse(game.effects.contains(shot));
        // Rain at a low, a middle and a high level ends within 37 ticks.
        final int[] levels = { 1, 10, 25 };
        for (int l = 0; l < levels.length; ++l) {
            GameScreen.hero.level = levels[l];
            final SpriteEffect rain = fire(4);
            ticks(37);
            assertFalse(game.effects.contains(rain));
        }
    }

    @Test
    public void midletShowsTheCanvasRunsItsLoopAndTakesKeys() throws Exception {
        final GameApp app = (GameApp) MIDletBridge.getCurrentMIDlet();
        // startApp makes the canvas current and starts its loop; half a second of ticks lowers the
        // enemy's cooldown before pauseApp stops it.
        app.startApp();
        final Player enemy = enemy(2);
        final int cooldown = enemy.cooldown;
        Thread.sleep(500);
        app.pauseApp();
        assertSame(game, Display.getDisplay(app).getCurrent());
        assertTrue(enemy.cooldown < cooldown);
        final Player hero = GameScreen.hero;
        final int x = hero.posX;
        final int y = hero.posY;
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        assertEquals(4, hero.direction);
        // RIGHT and then keypad 1 cancel out on x and leave y 4 px up; after that, star moves the
        // skill from 2 to 3 and pound turns snow on.
        game.keyPressed(Canvas.KEY_NUM1);
        assertEquals(5, hero.direction);
        assertEquals(x, hero.posX);
        assertEquals(y - 4, hero.posY);
        final int effects = game.effects.size();
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        assertEquals(effects + 1, game.effects.size());
        game.keyPressed(Canvas.KEY_STAR);
        assertEquals(3, hero.skillType);
        game.keyPressed(Canvas.KEY_POUND);
        assertEquals(1, game.weatherMode);
    }
}
