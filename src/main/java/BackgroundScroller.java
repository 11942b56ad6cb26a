/*
 * Animates a menu panel between two positions one tick at a time and paints it. Each frame the
 * caller runs tick to move x and y through approach, feeds keys to setKey and draws with render.
 * setKey(-6) sets closing, after which tick drives the panel back to its start; once there it sets
 * finished and may change GameCanvas.screenState. selected is recomputed after every move so the
 * map painter knows whether the panel covers the screen. Screen size, graphics and animTick come
 * from GameCanvas statics, and screenState is written back there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sliding panel of the game menu. It moves from its start position to its rest position, and
 * setKey(-6) sends it back; once back it is finished and hands the game over to nextState.
 *
 * Kind 1 is the menu bar: frames[0] is drawn and the cursor image points at the current page,
 * one of PAGE_COUNT equal slots across the bar. Left and right change page.
 * Kind 2 is a screen-sized page: GameCanvas.drawTiledPanel draws the frame from frames and then
 * the content of the current screenState through paintScreen at the panel's position.
 */
public class BackgroundScroller {
    // role, equipment, box, skills, task
    public static final int PAGE_COUNT = 5;

    /**
     * Current page of the menu bar, kept within 0 to PAGE_COUNT - 1 by the wrapping in setKey.
     */
    public int page;
    /**
     * The state screenState takes when the panel has slid out and the game is in the state it was
     * closed in. 6 (in game) unless the caller sets another.
     */
    public int nextState = 6;
    /**
     * Not 0 while the panel is away from its rest position (sliding, or gone), so the map under
     * it must be drawn; 0 while it rests.
     */
    public int selected;
    /**
     * Set by tick once a closing panel is back at its start; from then on render draws nothing and
     * setKey ignores every key.
     */
    public boolean finished;

    private Image[] frames;
    private int x;
    private int y;
    /**
     * Where the panel appears, and where closing takes it back.
     */
    private int startX;
    private int startY;
    /**
     * Where the panel stops while open.
     */
    private int restX;
    private int restY;
    /**
     * Always zero or positive, because the constructor stores only the size; approach takes the
     * sign from the target.
     */
    private int speedX;
    private int speedY;
    private int anchor;
    private byte kind;
    /**
     * Set by -6 and never cleared, so a panel closes only once.
     */
    private boolean closing;
    /**
     * The screenState when -6 was pressed; tick compares against it before handing over to
     * nextState.
     */
    private int closedIn;

    /**
     * labels is not used (callers pass null). speedX and speedY are pixels per tick; only their
     * size counts. anchor is used to draw frames[0] of the menu
     * bar, and the cursor placement assumes it includes Graphics.LEFT.
     */
    public BackgroundScroller(Image[] frames, String[] labels, int startX, int startY, int restX, int restY, int speedX, int speedY, int anchor, byte kind) {
        this.frames = frames;
        this.startX = startX;
        this.startY = startY;
        this.restX = restX;
        this.restY = restY;
        this.speedX = speedX < 0 ? -speedX : speedX;
        this.speedY = speedY < 0 ? -speedY : speedY;
        this.anchor = anchor;
        this.kind = kind;
        x = startX;
        y = startY;
        page = 0;
        finished = false;
        closing = false;
        // Computed here as well as in tick, so the first frame already knows the map must show
        // under a panel that starts away from its rest position.
        selected = (x != restX || y != restY) ? 1 : 0;
    }

    // Steps pos toward target by speed without passing it; speed 0 jumps.
    private static int approach(int pos, int target, int speed) {
        if (speed == 0) {
            return target;
        }
        // Example: pos 10, target 3, speed 4 gives 6, then 2 clamped to 3, and 3 on every later
        // call.
        if (pos < target) {
            pos += speed;
            if (pos > target) {
                pos = target;
            }
        } else if (pos > target) {
            pos -= speed;
            if (pos < target) {
                pos = target;
            }
        }
        return pos;
    }

    public void tick() {
        if (closing) {
            x = approach(x, startX, speedX);
            y = approach(y, startY, speedY);
            // Recomputed on every closing tick, and it stays true once reached because approach
            // returns the target unchanged.
            finished = x == startX && y == startY;
            // A box opened meanwhile keeps its state; back in the state it was closed in, the
            // game goes on to nextState.
            if (finished && GameCanvas.screenState == closedIn) {
                GameCanvas.screenState = (byte) nextState;
            }
        } else {
            x = approach(x, restX, speedX);
            y = approach(y, restY, speedY);
        }
        selected = (x != restX || y != restY) ? 1 : 0;
    }

    /**
     * -6 starts the slide out. On the menu bar left and right (raw or keypad 4 and 6) change page,
     * wrapping round. Other keys, and all keys once closing, do nothing.
     */
    public void setKey(int key) {
        if (closing || finished) {
            return;
        }
        // Checked before toGameKey, which maps -6 to fire.
        if (key == -6) {
            closing = true;
            // Remembered so tick can tell whether another screen took over while the panel slid
            // out.
            closedIn = GameCanvas.screenState;
            return;
        }
        // Only the menu bar has pages; every other kind reacts to -6 alone.
        if (kind != 1) {
            return;
        }
        switch (GameCanvas.toGameKey(key)) {
            case -3:
                // Example: page 0 and left gives -1, which wraps to 4.
                if (--page < 0) {
                    page = PAGE_COUNT - 1;
                }
                break;
            case -4:
                // Page 4 and right gives 5, which wraps to 0.
                if (++page > PAGE_COUNT - 1) {
                    page = 0;
                }
                break;
            default:
                break;
        }
    }

    public void render() {
        if (finished) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // The clip is set to the whole screen before and after drawing, so no earlier clip cuts
        // the panel and the next painter finds the full screen clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (kind == 1) {
            Image bar = frames[0];
            g.drawImage(bar, x, y, anchor);
            // Example: a 200-pixel bar has 40-pixel slots, so page 2 puts the cursor at x + 80 +
            // 20 = x + 100, the middle of the third slot.
            int slotWidth = bar.getWidth() / PAGE_COUNT;
            int cursorX = x + slotWidth * page + slotWidth / 2;
            // The cursor stands on the bar's top edge and bobs one pixel every two ticks.
            int cursorY = y + GameCanvas.animTick / 2 % 2;
            g.drawImage(GameCanvas.cursorImage, cursorX, cursorY, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            // Every kind other than 1 is drawn through the game instance, at the current x and y
            // with the full screen size.
            iApp.game.drawTiledPanel(frames, x, y, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
