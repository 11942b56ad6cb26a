/*
 * Builds an actor from its type's record in GameCanvas.spriteData and keeps its stats, position
 * and animation. draw is the per-frame entry point: it first runs update, which advances the hit
 * and reward timers, forces the knocked-out state, plays the break countdown, chains combo attacks
 * and refreshes expPercent. It then works out the screen position from the camera and paints the
 * cell picked from state, phase, direction and frameIndex. Game code steers the sprite through
 * setAction, setDirection, faceDirection, move, moveWithin and the public counters. It shares
 * GameCanvas statics: graphics, font, the image cache, and attackLanded, which setAction clears
 * when an attack starts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor on the map: the player, people, enemies, breakable things and chests.
 *
 * Type table: GameCanvas.spriteData is /spr.spr of /m.pak. Its first two bytes are the type count
 * (big-endian), then comes one record per type, type 0 first, of 17 signed 16-bit big-endian
 * values: 0 width, 1 height, 2 boxOffsetX, 3 boxOffsetY, 4 boxWidth, 5 boxHeight, 6 hp (and maxHp),
 * 7 mp (and maxMp), 8 attack, 9 defense, 10 speed, 11 frame count, 12 level, 13 hitLimit, 14 value
 * (each entry of values), 15 gold, 16 flags (1 walks, 2 the hit animation springs back to 0 instead
 * of breaking the thing, 4 hasBox). GameCanvas.spriteImageNames[type] (from /spr.sps) is the image
 * name and spriteNames[type] the name findSpriteByName looks for; names are lower case because
 * scripts lower-case the argument.
 *
 * Images hold cells of width x height, one column per frame, facing left; directions 6 and 8 draw
 * them mirrored. Actor rows: 0 standing or walking facing down, 1 facing up, 2 and 3 attack 1, 4
 * and 5 attack 2, 6 and 7 attack 3, 8 knocked out; a phase above 0 picks the row itself. Things
 * (types 14 and up) use row 0, or row 1 once opened, and show hitFlag as the column. Missing rows
 * fall back to row 0 or 1; a missing image draws nothing.
 *
 * Directions: 1 up, 2 down, 3 left, 4 right, 5 up-left, 6 up-right, 7 down-left, 8 down-right.
 * A vertical step is speed pixels and a horizontal one twice that, as in canMove and moveSprite.
 */
public class Sprite {
    /**
     * Each record takes 17 two-byte values, 34 bytes.
     */
    private static final int RECORD_FIELDS = 17;
    private static final int FLAG_WALKS = 1;
    private static final int FLAG_SPRINGS_BACK = 2;
    private static final int FLAG_HAS_BOX = 4;
    /**
     * Action states: 0 standing or walking, 1 to 3 the attacks of a combo, 4 knocked out.
     */
    private static final int STATE_DOWN = 4;
    /**
     * Callers restart hitTimer and rewardTimer only once they have reached 20.
     */
    private static final int HURT_TICKS = 20;
    /**
     * rewardTimer counts up to this; the message shows only while it is below.
     */
    private static final int TIP_TICKS = 20;
    /**
     * Types from 14 on are drawn as things: row by opened or phase, column by hitFlag, never
     * mirrored.
     */
    private static final int FIRST_THING_TYPE = 14;
    /**
     * The steps of each direction 0 to 8: a diagonal is a vertical step, then a horizontal one.
     */
    private static final byte[][] STEPS = {{}, {1}, {2}, {3}, {4}, {1, 3}, {1, 4}, {2, 3}, {2, 4}};

    public int type;
    /**
     * 0 is the player; addSprite and addTiledSprite number the others from 1 on each map.
     */
    public int id;
    /**
     * For a type 23 sprite, the id of the type 20 sprite it belongs to.
     */
    public int ownerId;
    public String name;
    /**
     * An empty or null name draws the type's image.
     */
    public String imageName;
    /**
     * Script run when the player walks into this sprite; empty or null for none.
     */
    public String scriptPath;

    // Map position of the top-left corner, and the same corner on the screen
    public int posX;
    public int posY;
    public int left;
    public int top;
    public int width;
    public int height;
    public int boxOffsetX;
    public int boxOffsetY;
    public int boxWidth;
    public int boxHeight;

    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int level;
    public int exp;
    /**
     * Total experience at which the next level is reached; expPercent is exp against it, 0 to 100.
     */
    public int nextLevelExp;
    public int expPercent;
    public int gold;
    /**
     * 0 to 100; the special attack needs 100.
     */
    public int rage;
    public int luck;
    /**
     * The inner power the lesson cast (castSkill) gives back before spending its cost: the full
     * amount, kept by update.
     */
    public int savedMaxMp;
    /**
     * Weapon look of the player, 0 to 3.
     */
    public int armorStyle;
    public int team;
    public int stage;
    public int nextStage;

    public byte direction;
    /**
     * The steps of the direction last given to setDirection.
     */
    public byte[] moveSteps;
    /**
     * Pixels of a vertical step; never below 1.
     */
    public int speed;
    /**
     * Set while the sprite walks by itself: a walking type standing in state 0.
     */
    public boolean moving;

    /**
     * One of the action states, changed only through setAction.
     */
    public int state;
    /**
     * Entry i asks for attack i + 1; at the end of attack i the next one starts if entry i is set.
     */
    public boolean[] keyPressed = new boolean[3];
    /**
     * Column of the cell: it loops in state 0 and runs once through an attack.
     */
    public int frameIndex;
    /**
     * Above 0 it overrides the row drawBody would pick.
     */
    public int phase;
    public int timer;

    public boolean dead;
    public boolean hidden;
    public boolean enabled = true;

    /**
     * Starting at HURT_TICKS means no blink and no damage number; resetting it to 0 shows both for
     * 20 ticks.
     */
    public int hitTimer = HURT_TICKS;
    public int lastDamage;
    public String message;
    public int rewardTimer = TIP_TICKS;

    public int magicType;

    // Breakable things and chests
    public int hitFlag;
    public int hitLimit;
    public boolean rewarded;
    public boolean opened;
    public boolean hasBox;
    public boolean summoning;
    public boolean triggered;
    public int[] values = new int[3];
    public int valueIndex;

    private int frameCount;
    private int flags;
    /**
     * Frame counter; animation and the break countdown advance on even ticks, so at half rate.
     */
    private int ticks;
    /**
     * Makes the start of a chest's giving-out happen only on the first update after opened is set.
     */
    private boolean openSeen;

    public Sprite(int type, int id) {
        this.type = type;
        this.id = id;
        int[] record = readRecord(type);
        width = record[0];
        height = record[1];
        boxOffsetX = record[2];
        boxOffsetY = record[3];
        boxWidth = record[4];
        boxHeight = record[5];
        hp = record[6];
        maxHp = record[6];
        mp = record[7];
        maxMp = record[7];
        attack = record[8];
        defense = record[9];
        // startAction and resetView divide by or step with it, so it is at least 1
        speed = record[10] > 0 ? record[10] : 1;
        // At least 1, since it is used as a modulo and an end-of-attack bound.
        frameCount = record[11] > 0 ? record[11] : 1;
        level = record[12];
        hitLimit = record[13];
        for (int i = 0; i < values.length; i++) {
            // All three entries start with the same record value.
            values[i] = record[14];
        }
        gold = record[15];
        flags = record[16];
        hasBox = (flags & FLAG_HAS_BOX) != 0;
        imageName = GameCanvas.spriteImageNames[type];
        name = GameCanvas.spriteNames[type];
        moving = (flags & FLAG_WALKS) != 0;
        // Shots aimed by direction need 5 to 8, so a new sprite faces down-left.
        setDirection(7);
    }

    private static int[] readRecord(int type) {
        int[] record = new int[RECORD_FIELDS];
        byte[] data = GameCanvas.spriteData;
        // The 2-byte count comes first, so type 3 starts at byte 2 + 3 * 34 = 104.
        int pos = 2 + type * RECORD_FIELDS * 2;
        for (int i = 0; i < RECORD_FIELDS; i++) {
            // The high byte keeps its sign and the low byte is masked, giving a signed 16-bit
            // value: bytes 0xFF 0xFE give -2.
            record[i] = data[pos] << 8 | data[pos + 1] & 255;
            pos += 2;
        }
        return record;
    }

    /**
     * Faces the sprite and sets moveSteps to the steps of that direction. Other values than 1 to 8
     * give no steps.
     */
    public void setDirection(int newDirection) {
        direction = (byte) newDirection;
        // Out-of-range directions still set direction but get no steps.
        if (newDirection >= 0 && newDirection < STEPS.length) {
            moveSteps = STEPS[newDirection];
        } else {
            moveSteps = STEPS[0];
        }
    }

    /**
     * Sets direction to one step of moveSteps, leaving moveSteps as it is. Callers restore the
     * facing with setDirection afterwards.
     */
    public void faceDirection(int step) {
        direction = (byte) step;
    }

    public void setAction(int action) {
        // A knocked-out sprite can only be put in state 4, whatever is asked.
        if (isDown()) {
            action = STATE_DOWN;
        }
        // Asking for the current state again keeps frameIndex running instead of restarting the
        // animation.
        if (action == state) {
            return;
        }
        state = action;
        frameIndex = 0;
        // hitTargets resolves damage only while attackLanded is false, once per attack
        if (action >= 1 && action <= 3) {
            GameCanvas.attackLanded = false;
        }
        if (action == 0) {
            // Going back to standing drops any combo attacks still queued.
            for (int i = 0; i < keyPressed.length; i++) {
                keyPressed[i] = false;
            }
        }
        // Only walking types walk, and only while standing in state 0.
        moving = (flags & FLAG_WALKS) != 0 && action == 0;
    }

    private boolean isDown() {
        // The player counts as down only when hp is below 0, so 0 hp still stands; other sprites
        // only through dead.
        return dead || id == 0 && hp < 0;
    }

    /**
     * Moves one step on the map while the camera follows, so the screen position stays.
     */
    public void move(int step) {
        posX += stepX(step);
        posY += stepY(step);
    }

    /**
     * Moves one step on the map and on the screen, keeping the sprite inside the screen rectangle
     * x, y, w, h. A step that would leave it goes only as far as the edge.
     */
    public void moveWithin(int step, int x, int y, int w, int h) {
        int newLeft = left + stepX(step);
        int newTop = top + stepY(step);
        // A step that would pass the edge stops at it, and a sprite already beyond the edge stays
        // put rather than jumping inward. Example: left 5, x 0, speed 4 steps to -3, which becomes
        // min(5, 0) = 0.
        if (newLeft < left && newLeft < x) {
            newLeft = Math.min(left, x);
        }
        if (newLeft > left && newLeft > x + w - width) {
            newLeft = Math.max(left, x + w - width);
        }
        if (newTop < top && newTop < y) {
            newTop = Math.min(top, y);
        }
        if (newTop > top && newTop > y + h - height) {
            newTop = Math.max(top, y + h - height);
        }
        // The map position moves by the clamped screen amount, so both stay in step.
        posX += newLeft - left;
        posY += newTop - top;
        left = newLeft;
        top = newTop;
    }

    /**
     * Horizontal steps are twice the speed: speed 3 moves 6 pixels sideways and 3 up or down.
     */
    private int stepX(int step) {
        if (step == 3 || step == 5 || step == 7) {
            return -2 * speed;
        }
        if (step == 4 || step == 6 || step == 8) {
            return 2 * speed;
        }
        return 0;
    }

    private int stepY(int step) {
        if (step == 1 || step == 5 || step == 6) {
            return -speed;
        }
        if (step == 2 || step == 7 || step == 8) {
            return speed;
        }
        return 0;
    }

    /**
     * Puts the sprite at the map origin, with the camera at 0, standing.
     */
    public void reset() {
        posX = 0;
        posY = 0;
        left = 0;
        top = 0;
        phase = 0;
        setAction(0);
        frameIndex = 0;
    }

    /**
     * True when the point is inside the collision box.
     */
    public boolean containsPoint(int x, int y) {
        // Half-open box: x equal to boxX + boxWidth is outside.
        int boxX = posX + boxOffsetX;
        int boxY = posY + boxOffsetY;
        return x >= boxX && x < boxX + boxWidth && y >= boxY && y < boxY + boxHeight;
    }

    /**
     * Advances the animation and timers by one frame and paints the sprite at its map position
     * plus the camera offset, which is zero or negative.
     */
    public void draw(int cameraX, int cameraY) {
        // Timers and animation run even when the sprite is hidden or dead; only the painting is
        // skipped.
        update();
        left = posX + cameraX;
        top = posY + cameraY;
        Graphics g = GameCanvas.graphics;
        if (g == null || hidden || dead) {
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // blinks for a few frames after a hit
        if (hitTimer >= 6 || hitTimer % 2 == 0) {
            drawBody(g);
        }
        if (hitTimer < HURT_TICKS && lastDamage > 0) {
            // The damage number rises one pixel per tick, from 4 pixels above the sprite.
            drawCentered(new StringBuffer().append('-').append(lastDamage).toString(), top - 4 - hitTimer, 0xff0000);
        }
        if (message != null && rewardTimer < TIP_TICKS) {
            // The message sits a line above the sprite and rises one pixel every two ticks.
            drawCentered(message, top - GameCanvas.fontHeight - 2 - rewardTimer / 2, 0xffff00);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void update() {
        ticks++;
        if (hitTimer < HURT_TICKS) {
            hitTimer++;
        }
        if (rewardTimer < TIP_TICKS) {
            rewardTimer++;
        }
        // Refreshed on every update, so it always holds maxMp as of the last drawn frame.
        savedMaxMp = maxMp;
        if (isDown() && state != STATE_DOWN) {
            setAction(STATE_DOWN);
        }
        // An opened chest starts giving out its values once; GameCanvas.run counts it through.
        if (opened && !openSeen) {
            openSeen = true;
            summoning = true;
            phase = 0;
            valueIndex = 0;
        }
        // Every second tick hitFlag climbs toward hitLimit. Example: hitLimit 3 and hitFlag 1
        // become 2, then 3, and the thing then breaks or springs back to 0.
        if (hitFlag > 0 && hitLimit > 0 && ticks % 2 == 0) {
            if (hitFlag < hitLimit) {
                hitFlag++;
            }
            if (hitFlag >= hitLimit) {
                if ((flags & FLAG_SPRINGS_BACK) != 0) {
                    hitFlag = 0;
                } else {
                    dead = true;
                }
            }
        }
        if (state >= 1 && state <= 3) {
            // Attack frames advance every other tick, so an attack with 4 frames lasts 8 ticks.
            if (ticks % 2 == 0 && ++frameIndex >= frameCount) {
                // end of an attack: go on with the next one if it was asked for
                if (state < 3 && keyPressed[state]) {
                    setAction(state + 1);
                } else {
                    setAction(0);
                }
            }
        } else if (state == 0 && ticks % 2 == 0) {
            // Standing and walking loop through the frames: with 4 frames, index 3 goes back to 0.
            frameIndex = (frameIndex + 1) % frameCount;
        }
        if (nextLevelExp > 0) {
            // Example: exp 45 toward 60 gives 75; values past the bounds are held to 0 and 100.
            expPercent = exp * 100 / nextLevelExp;
            if (expPercent > 100) {
                expPercent = 100;
            } else if (expPercent < 0) {
                expPercent = 0;
            }
        } else {
            expPercent = 0;
        }
    }

    private void drawBody(Graphics g) {
        String key = imageName;
        if (key == null || key.length() == 0) {
            // An empty or null imageName falls back to the type's image name.
            key = GameCanvas.spriteImageNames[type];
        }
        Image image = null;
        if (key != null && key.length() > 0) {
            image = GameCanvas.getCachedImage(GameCanvas.mainPak, key);
        }
        int columns = 0;
        int rows = 0;
        if (image != null && width > 0 && height > 0) {
            // The image is cut into whole cells; a cell narrower than the image gives at least one
            // column, otherwise nothing is drawn.
            columns = image.getWidth() / width;
            rows = image.getHeight() / height;
        }
        if (columns < 1 || rows < 1) {
            return;
        }
        boolean up = direction == 1 || direction == 5 || direction == 6;
        int row;
        int column;
        int transform = 0;
        if (type >= FIRST_THING_TYPE) {
            row = phase > 0 ? phase : (opened ? 1 : 0);
            column = hitFlag;
        } else {
            if (phase > 0) {
                row = phase;
            } else if (state == STATE_DOWN) {
                row = 8;
            } else {
                // Example: attack 2 (state 2) facing up gives row 5; standing facing down gives
                // row 0.
                row = state * 2 + (up ? 1 : 0);
            }
            column = frameIndex;
            if (direction == 6 || direction == 8) {
                // Sprite.TRANS_MIRROR of the MIDP game package
                transform = 2;
            }
        }
        if (row >= rows) {
            // A missing row falls back to row 1 for an actor facing up when the image has it,
            // otherwise to row 0.
            row = up && rows > 1 && type < FIRST_THING_TYPE ? 1 : 0;
        }
        if (column >= columns) {
            // A column past the last is held on the last, so a short strip still draws.
            column = columns - 1;
        }
        g.drawRegion(image, column * width, row * height, width, height, transform, left, top, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCentered(String text, int y, int color) {
        // Centred over the sprite's width using the font's measured width, drawn with a black
        // outline.
        GameCanvas.drawOutlinedString(text, left + (width - GameCanvas.font.stringWidth(text)) / 2, y, 0, color);
    }
}
