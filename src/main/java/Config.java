import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Settings shared by the game's classes.
 */
public class Config {
    /**
     * Read with nextInt() % n, since CLDC has no nextInt(int). Not final, so a test can replace it.
     */
    static Random random = new Random();
    /**
     * The game canvas's size, set by GameScreen before any effect is made.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * The anchor of the shadows that SpriteEffect.drawEffect draws.
     */
    static final int shadowAnchor = Graphics.HCENTER | Graphics.VCENTER;
}
