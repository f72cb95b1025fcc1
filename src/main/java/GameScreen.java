/*
 * Runs the game on a full-screen canvas. The constructor loads the effect art, places the hero and
 * the first enemy wave and sets play going; start then runs a thread that calls tick and repaint
 * every TICK ms until stop. tick moves the weather and effects, lets each enemy count down and
 * cast at the hero, and times out the hit mark. keyPressed moves the hero, fires, and cycles the
 * skill or the weather, and paint draws all of it. tick, keyPressed and paint synchronize on the
 * canvas, so the loop thread and key events never interleave; units, hero and gameState are
 * static, and each new GameScreen replaces them.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas and its world: the hero, the enemies, the effects in play and the weather, moved
 * by a loop thread about every 50 ms.
 */
public class GameScreen extends Canvas implements Runnable {
    /**
     * The two values of gameState; enemies cast and keys act only in PLAYING.
     */
    static final int PLAYING = 11;
    static final int GAME_OVER = 12;
    /**
     * TICK is the loop's sleep in ms, COOLDOWN the ticks between an enemy's casts, and STEP the
     * pixels a move takes on each axis.
     */
    static final int TICK = 50;
    static final int COOLDOWN = 40;
    static final int STEP = 4;
    /**
     * The art faces up. Rotation blocks come in the order 0, 90, 180 and 270, where 90 turns it to
     * face left, so the counter-clockwise turn of Sprite.TRANS_ROT270.
     */
    static final int[] ROTATIONS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
    /**
     * Step of each direction 1 to 8, as spawnRadial moves the shots.
     */
    static final int[] STEP_X = { 0, 0, -1, 0, 1, -1, 1, -1, 1 };
    /**
     * Index 0 is unused; direction 5, for example, gives (-1, -1), so a diagonal step moves STEP
     * on both axes.
     */
    static final int[] STEP_Y = { 0, 1, 0, -1, 0, -1, -1, 1, 1 };
    /**
     * skillType, weakness and unitType of each enemy of a wave.
     */
    static final int[][] WAVE = { { -1, 3, 1 }, { 2, 4, 2 }, { 3, 6, 1 }, { 6, 2, 3 } };

    /**
     * units holds the hero at index 0; tick's enemy loop and defeat's size check both rely on
     * this.
     */
    static Vector units;
    static Player hero;
    static int gameState;
    static Image[] weatherImages;
    static Image shadowImage;
    /**
     * The shadow frame of each effect kind.
     */
    static int[] shadowFrames = { 0, 0, 0, 1, 0, 2, 3, 0 };

    /**
     * paint clears heroHurt after drawing, so the pink hurt box lasts one frame.
     */
    boolean heroHurt;
    /**
     * The 4 px mark is drawn at (hitMarkX, hitMarkY) until tick counts hitMarkTicks past 20; the
     * offsets place it from a unit's feet, so -40 is 16 px above a 24 px tall box.
     */
    boolean showHitMark;
    int hitMarkX;
    int hitMarkY;
    int hitMarkTicks;
    int hitMarkOffsetX = -2;
    int hitMarkOffsetY = -40;
    Vector effects = new Vector();
    SpriteEffect weather;
    /**
     * 0 off, 1 snow and 2 images, the mode that drawSprites takes.
     */
    int weatherMode;
    /**
     * running is volatile because stop writes it on one thread and the loop reads it on another.
     */
    Thread thread;
    volatile boolean running;

    public GameScreen() {
        setFullScreenMode(true);
        Config.screenWidth = getWidth();
        Config.screenHeight = getHeight();
        try {
            // Kinds 4, 5 and 7 load one unrotated block of frames; kinds 2, 3 and 6 load four
            // blocks, one for each entry of ROTATIONS.
            for (int kind = 2; kind <= 7; ++kind) {
                SpriteEffect.imageCache[kind] = frames("/effect" + kind + ".png", kind == 4 || kind == 5 || kind == 7 ? 1 : 4);
            }
            weatherImages = frames("/weather.png", 1);
            shadowImage = Image.createImage("/shadow.png");
        }
        catch (IOException ex) {
            // A failed load becomes an unchecked exception, so no GameScreen is made without its
            // art.
            throw new RuntimeException(ex.toString());
        }
        units = new Vector();
        hero = new Player(1, Config.screenWidth / 2, Config.screenHeight / 2, 2);
        hero.direction = 3;
        hero.accuracy = 80;
        hero.power = 45;
        hero.hp = 100;
        units.addElement(hero);
        spawnEnemies();
        gameState = PLAYING;
        weather = new SpriteEffect(30);
    }

    /**
     * Cuts a strip of square frames as tall as the strip, once for each rotation block.
     */
    static Image[] frames(final String name, final int rotations) throws IOException {
        final Image strip = Image.createImage(name);
        final int size = strip.getHeight();
        // For a 64 by 16 strip with 4 rotations, size is 16 and count is 4, and the 16 images run
        // block by block, so images[5] is frame 1 turned by ROTATIONS[1].
        final int count = strip.getWidth() / size;
        final Image[] images = new Image[count * rotations];
        for (int r = 0; r < rotations; ++r) {
            for (int i = 0; i < count; ++i) {
                images[r * count + i] = Image.createImage(strip, i * size, 0, size, size, ROTATIONS[r]);
            }
        }
        return images;
    }

    void spawnEnemies() {
        for (int i = 0; i < WAVE.length; ++i) {
            // i % 2 * 2 and i / 2 * 2 are 0 or 2, which puts the four enemies at the quarter
            // points; on a 240 by 320 screen they stand at (60, 80), (180, 80), (60, 240) and
            // (180, 240).
            final Player enemy = new Player(2, Config.screenWidth * (1 + i % 2 * 2) / 4, Config.screenHeight * (1 + i / 2 * 2) / 4, WAVE[i][0]);
            enemy.weakness = WAVE[i][1];
            enemy.unitType = WAVE[i][2];
            enemy.attack = 20;
            enemy.hp = 30;
            // First casts are staggered at 40, 50, 60 and 70 ticks, and tick resets each enemy to
            // COOLDOWN after it casts.
            enemy.cooldown = COOLDOWN + i * 10;
            units.addElement(enemy);
        }
    }

    void start() {
        // A second start while the loop runs does nothing; running is set before the thread
        // starts, so the loop does not exit at once.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    void stop() {
        // Clearing running and then joining waits, unless interrupted, for the loop to finish its
        // current pass; clearing thread lets start make a new one.
        running = false;
        if (thread != null) {
            try {
                thread.join();
            }
            catch (InterruptedException ex) {}
            thread = null;
        }
    }

    public void run() {
        while (running) {
            tick();
            repaint();
            try {
                Thread.sleep(TICK);
            }
            catch (InterruptedException ex) {}
        }
    }

    synchronized void tick() {
        if (weatherMode > 0) {
            weather.moveSprites();
        }
        // Walking backwards lets removeElementAt drop a dead effect without skipping the next one,
        // and effects added during an update land past i and wait for the next tick.
        for (int i = effects.size() - 1; i >= 0; --i) {
            final SpriteEffect effect = (SpriteEffect) effects.elementAt(i);
            effect.update();
            if (effect.dead) {
                effects.removeElementAt(i);
            }
        }
        if (gameState == PLAYING) {
            for (int i = 1; i < units.size(); ++i) {
                final Player enemy = (Player) units.elementAt(i);
                // Effects update first, so this tick sees any cooldown they reset. The attack test
                // comes before the decrement, so an enemy with no attack never counts down or
                // casts. The pre-decrement makes a cooldown of 1 cast on the very next tick.
                if (enemy.attack > 0 && --enemy.cooldown <= 0) {
                    enemy.direction = facing(hero.posX - enemy.posX, hero.posY - enemy.posY);
                    cast(enemy, hero.posX, hero.posY);
                    enemy.cooldown = COOLDOWN;
                }
            }
        }
        // The mark stays for 20 ticks and is hidden on the 21st.
        if (showHitMark && ++hitMarkTicks > 20) {
            showHitMark = false;
            hitMarkTicks = 0;
        }
    }

    /**
     * The direction from 1 to 8 that looks along (dx, dy).
     */
    static byte facing(final int dx, final int dy) {
        // An axis is chosen when the other side is under half of it: (3, 10) gives 1 down because
        // 3 < 5, and (10, -4) gives 4 right. (-6, -8) falls to the diagonals and gives 5 up-left,
        // and (0, 0) passes no test and gives 8.
        if (Math.abs(dx) < Math.abs(dy) / 2) {
            return (byte) (dy > 0 ? 1 : 3);
        }
        if (Math.abs(dy) < Math.abs(dx) / 2) {
            return (byte) (dx > 0 ? 4 : 2);
        }
        if (dy < 0) {
            return (byte) (dx < 0 ? 5 : 6);
        }
        return (byte) (dx < 0 ? 7 : 8);
    }

    void cast(final Player caster, final int x, final int y) {
        effects.addElement(new SpriteEffect(caster.direction, caster, this, x, y));
    }

    protected synchronized void keyPressed(final int keyCode) {
        if (gameState != PLAYING) {
            return;
        }
        switch (keyCode) {
            // Number keys are matched on the raw code first, with 1, 3, 7 and 9 as the diagonals
            // in their keypad corners; any other code goes on to getGameAction.
            case KEY_NUM1: {
                step(5);
                return;
            }
            case KEY_NUM3: {
                step(6);
                return;
            }
            case KEY_NUM7: {
                step(7);
                return;
            }
            case KEY_NUM9: {
                step(8);
                return;
            }
            case KEY_STAR: {
                // Cycles through skills 2 to 7: 2 gives 3, 6 gives 7, and 7 wraps to 2.
                hero.skillType = (hero.skillType - 1) % 6 + 2;
                return;
            }
            case KEY_POUND: {
                weatherMode = (weatherMode + 1) % 3;
                return;
            }
        }
        switch (getGameAction(keyCode)) {
            case UP: {
                step(3);
                break;
            }
            case DOWN: {
                step(1);
                break;
            }
            case LEFT: {
                step(2);
                break;
            }
            case RIGHT: {
                step(4);
                break;
            }
            case FIRE: {
                // The hero casts at its own feet.
                cast(hero, hero.posX, hero.posY);
                break;
            }
        }
    }

    void step(final int direction) {
        hero.direction = (byte) direction;
        hero.posX += STEP_X[direction] * STEP;
        hero.posY += STEP_Y[direction] * STEP;
    }

    /**
     * Only living units off team 1 can be hit, so the hero's side is never a target.
     */
    boolean canHit(final Player target) {
        return target.hp > 0 && target.team != 1;
    }

    int skillDamage(final int kind) {
        // Kinds 2 to 7 read hitLimits entries 0 to 5.
        return SpriteEffect.hitLimits[kind - 2];
    }

    /**
     * The unit leaves the game and the hero gains unitType levels. A fresh wave comes when no enemy
     * is left.
     */
    void defeat(final Player target, final int unitType) {
        units.removeElement(target);
        hero.level += unitType;
        if (units.size() == 1) {
            spawnEnemies();
        }
    }

    void onHeroHit() {
        // Only hp is checked, so the game ends whenever hp is at or below 0 at the call.
        if (hero.hp <= 0) {
            gameState = GAME_OVER;
        }
    }

    static void drawImage(final Graphics graphics, final Image image, final int x, final int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame number frame of a strip of square frames as tall as the image. Every caller
     * passes null for frames.
     */
    static void drawFrame(final Graphics graphics, final Image image, final int[] frames, final int x, final int y, final int frame, final int transform, final int anchor) {
        // With 16 px frames, frame 2 is the region from x 32 to 48.
        final int size = image.getHeight();
        graphics.drawRegion(image, frame * size, 0, size, size, transform, x, y, anchor);
    }

    protected synchronized void paint(final Graphics g) {
        g.setColor(0x306030);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < units.size(); ++i) {
            final Player unit = (Player) units.elementAt(i);
            g.setColor(unit != hero ? 0xA06000 : heroHurt ? 0xFF8080 : 0x3060FF);
            g.fillRect(unit.posX - unit.width / 2, unit.posY - unit.height, unit.width, unit.height);
        }
        heroHurt = false;
        for (int i = 0; i < effects.size(); ++i) {
            final SpriteEffect effect = (SpriteEffect) effects.elementAt(i);
            // Each effect's shadows are drawn before its frames, and the weather is drawn after
            // every effect, on top of them.
            effect.drawEffect(g, 0, 0);
            effect.drawFrames(g, 0, 0);
        }
        if (weatherMode > 0) {
            weather.drawSprites(g, weatherMode);
        }
        g.setColor(0xFFFF00);
        if (showHitMark) {
            g.fillRect(hitMarkX, hitMarkY, 4, 4);
        }
        // The hit mark and the status line share the yellow set above.
        g.drawString("HP " + hero.hp + " LV " + hero.level + " SKILL " + hero.skillType, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (gameState != PLAYING) {
            g.drawString("GAME OVER", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
