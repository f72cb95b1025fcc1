/**
 * One particle of an effect. Plain data that SpriteEffect moves and draws.
 */
public class Particle {
    int x;
    int y;
    int vx;
    int vy;
    int gravity;
    int life;
    int size;
    int diameter;
    boolean active;
}
