/**
 * One bullet of a ShotPattern: a position in map pixels, a step per update and a lifetime in
 * updates. ShotPattern moves it, ages it and sets finished.
 */
public class Bullet {
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int lifetime;
    public int age;
    /**
     * Only the constructor clears it here; it is set from outside.
     */
    public boolean finished;

    /**
     * A new bullet starts at age 0 and unfinished, so it has its full lifetime of updates ahead;
     * dx and dy keep their sign.
     */
    public Bullet(int x, int y, int dx, int dy, int lifetime) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.lifetime = lifetime;
        this.age = 0;
        this.finished = false;
    }
}
