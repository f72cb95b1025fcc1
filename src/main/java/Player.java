/**
 * A unit: the hero or an enemy. posX and posY are the unit's feet, and its box is width wide
 * centred on posX, from posY - height to posY.
 */
public class Player {
    int posX;
    int posY;
    int width;
    int height;
    /**
     * 1 down, 2 left, 3 up, 4 right, 5 up-left, 6 up-right, 7 down-left, 8 down-right.
     */
    byte direction;
    int level;
    /**
     * 1 is the player's side.
     */
    int team;
    /**
     * The effect kind the unit casts: -1 burst, 2 to 7 skills.
     */
    int skillType;
    int accuracy;
    int power;
    int hp;
    int attack;
    /**
     * The effect kind the unit is weak to.
     */
    int weakness;
    int unitType;
    /**
     * Ticks until the unit's next cast, counted down by GameScreen's loop.
     */
    int cooldown;

    public Player(final int team, final int posX, final int posY, final int skillType) {
        this.team = team;
        this.posX = posX;
        this.posY = posY;
        this.skillType = skillType;
        width = 16;
        height = 24;
        direction = 1;
        level = 1;
    }

    public boolean contains(final int x, final int y) {
        return x >= posX - width / 2 && x < posX + width / 2 && y >= posY - height && y <= posY;
    }

    /**
     * A hit unit strikes back: it casts on the next tick.
     */
    public void onHit() {
        cooldown = 0;
    }
}
