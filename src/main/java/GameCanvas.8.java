import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static String promptText;
    public static byte gameState2;
    public static ResourcePack commonPak;
    public static Random random = new Random();
    public static Image[] dialogRectImages;
    public static Image bgImage;
    public static Image frameImage;
    public static Image effectImages;
    public static Image cursorImage;
    public static Image[] buttonImages;
    public static Image[] lotusImages;
    public static Image[] charImages;
    public static Image[] itemImages;
    public static Image barImage;
    public static Image arrowImage2;
    public static Image numberImage;
    public byte[][] blockMap;
    public byte[][] mapFlags;
    public Image mapImage;
    public static Sprite player;

    public Sprite findSpriteById(int id) {
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return sprites[i];
            }
        }
        return null;
    }

    public Sprite findSpriteByName(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].name.compareTo(name) == 0) {
                return sprites[i];
            }
        }
        return null;
    }

    public static Sprite[] sprites = new Sprite[200];
    public static ShotPattern[] effects = new ShotPattern[200];
    public static int spriteCount;
    public static int effectCount;
    public int tileWidth;
    public int tileHeight;
    public int magicCost;
    public static int screenWidth;
    public static int screenHeight;

    public boolean canScroll(int direction) {
        int playerCenterX = player.left + player.width / 2;
        int playerCenterY = player.top + player.height / 2;
        int halfScreenW = screenWidth / 2;
        int halfScreenH = screenHeight / 2;

        // Directions are 1 down, 2 up, 3 right and 4 left. The map scrolls right only once the
        // player's centre reaches the middle of the screen. An unknown direction always allows
        // scrolling.
        if (direction == 3) {
            return playerCenterX >= halfScreenW;
        }
        if (direction == 4) {
            return playerCenterX <= halfScreenW;
        }
        if (direction == 1) {
            return playerCenterY >= halfScreenH;
        }
        if (direction == 2) {
            return playerCenterY <= halfScreenH;
        }
        return true;
    }

    /**
     * 移动游戏地图
     *
     * @param distance 移动的距离
     * @return 为true表示经过移动却未达到边界，为false则表示已达到边界
     */
    public boolean scrollMap(int direction, int distance) {
        switch (direction) {
            case 1:  // down
                // This is cameraY > screenHeight - mapRows * tileHeight with distance added to
                // both sides, so the map scrolls only while the bottom edge is still below the
                // screen. Example: screenHeight 208, 20 rows of 16 gives a limit of -112; cameraY
                // -110 with distance 5 moves to -115 and is clamped to -112.
                if (cameraY - distance > screenHeight - mapRows * tileHeight - distance) {
                    cameraY -= distance;
                    if (cameraY < screenHeight - mapRows * tileHeight) {
                        cameraY = screenHeight - mapRows * tileHeight;
                    }
                    return true;
                }
                return false;
            case 2:  // up
                if (cameraY < 0) {
                    cameraY += distance;
                    if (cameraY > 0) {
                        cameraY = 0;
                    }
                    return true;
                }
                return false;
            case 3:  // right
                if (cameraX - 2 * distance > screenWidth - mapCols * tileWidth - 2 * distance) {
                    // Horizontal scrolling moves twice the distance, which is why resetView steps
                    // columns by 2 * player.step.
                    cameraX -= 2 * distance;
                    if (cameraX < screenWidth - mapCols * tileWidth) {
                        cameraX = screenWidth - mapCols * tileWidth;
                    }
                    return true;
                }
                return false;
            case 4:  // left
                if (cameraX < 0) {
                    cameraX += 2 * distance;
                    if (cameraX > 0) {
                        cameraX = 0;
                    }
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public boolean isAttacking;
    public String currentScene;
    public boolean firePressed;
    public boolean isVisible = true;
    public static int animTick;
    public int animFrame2;
    public Image backBuffer;
    public static Graphics graphics;
    public int speed = 5;
    public int overlayLimit;
    public boolean flatStyle;
    public boolean hasItems;
    public int cursorRow;
    public int cursorCol;
    public boolean exitRequested;
    public String inputBuffer = "";

    private void moveAndRedraw(int direction) {
        // When the map cannot scroll, the player moves inside the screen bounds instead.
        if (canScroll(direction)) {
            if (scrollMap(direction, player.step)) {
                player.move(direction);
            } else {
                player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
        }
    }

    public void resetView(int cols, int rows) {
        cameraY = 0;
        cameraX = 0;
        player.reset();
        // Steps right and then down across the whole map to move the camera and player to the far
        // corner. player.step must be positive or these loops never end.
        for (int x = 0; x < cols * tileWidth; x += 2 * player.step) {
            moveAndRedraw(3);
        }
        for (int y = 0; y < rows * tileHeight; y += player.step) {
            moveAndRedraw(1);
        }
    }

    public void releaseResources(boolean freePlayer) {
        if (freePlayer) {
            player = null;
        }
        // Only the first spriteCount and effectCount slots are cleared.
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        spriteCount = 0;
        effectCount = 0;
        effectImages = null;
        bgImage = null;
        frameImage = null;
        numberImage = null;
        dialogRectImages = null;
        currentScene = null;
        itemImages = null;
        mapImage = null;
        buttonImages = null;
        backBuffer = null;
        barImage = null;
        arrowImage2 = null;
        charImages = null;
        cursorImage = null;
        clearImageCache();
        mapFlags = null;
        blockMap = null;
        commonPak = null;
        System.gc();
    }

    public Sprite addTiledSprite(int type, int group, int col, int row, String imageName, String path) {
        for (int i = 0; i < sprites.length; i++) {
            // A sprite of the same type already centred on this tile is returned instead of a
            // duplicate. The scan stops before the first null slot.
            if (sprites[i].type == type && sprites[i].worldX == col * tileWidth - sprites[i].width / 2 && sprites[i].worldY == row * tileHeight - sprites[i].height / 2) {
                return sprites[i];
            }
            if (sprites[i + 1] == null) {
                break;
            }
        }
        magicCost++;
        Sprite s = new Sprite(type, magicCost);
        s.setGroup(group);
        // Sprites are centred on the tile's top-left corner. Example: col 3, tileWidth 16, width
        // 24 gives worldX 36.
        s.worldX = col * tileWidth - s.width / 2;
        s.worldY = row * tileHeight - s.height / 2;
        s.imageName = imageName;
        s.imagePath = path;
        // The array holds 200 sprites, and there is no bounds check here.
        sprites[spriteCount] = s;
        spriteCount++;
        if (type == 20) {
            s.linkId = magicCost;
            // A type 20 sprite always gets a type 23 companion on the same tile. The companion's
            // ownerId below is the type 20 sprite's id.
            addTiledSprite(23, 6, col, row, "", "");
        }
        if (type == 23) {
            s.ownerId = magicCost - 1;
            // Java's % keeps the sign, so each offset is between -4 and 4.
            s.worldX += random.nextInt() % 5;
            s.worldY += random.nextInt() % 5;
        }
        return s;
    }

    public Sprite addSprite(int type, int group, int x, int y, String active) {
        // The counter is incremented before use, so ids start at 1 and each sprite gets a new one.
        magicCost++;
        Sprite s = new Sprite(type, magicCost);
        s.setGroup(group);
        s.worldX = x;
        s.worldY = y;
        // Only the exact string "false" disables the sprite, and active must not be null.
        if (active.compareTo("false") == 0) {
            s.enabled = false;
        }
        s.imageName = "";
        s.imagePath = "";
        sprites[spriteCount] = s;
        spriteCount++;
        return s;
    }

    public void startLoading(String name) {
        firePressed = true;
        isAttacking = false;
        hasItems = false;
        animTick = 0;
        animFrame2 = 0;
        // These images are only loaded if absent, and finishLoading releases them.
        if (lotusImages == null) {
            lotusImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                lotusImages[i] = loadImage(new StringBuffer().append("/lianhua").append(i).append(".png").toString());
            }
        }
        if (numberImage == null) {
            numberImage = loadImage("/number.png");
        }
        inputBuffer = name;
        isVisible = false;
        gameState2 = 9;
    }

    public void finishLoading() {
        if (hasItems) {
            for (int x = 0; x < mapCols; x++) {
                for (int y = 0; y < mapRows; y++) {
                    // Flags above overlayLimit encode a sprite type. Example: with overlayLimit
                    // 10, flag 13 gives type 2.
                    if (mapFlags[x][y] > overlayLimit) {
                        // The unsigned shift makes the value non-negative, so the group is at
                        // least 1.
                        int sx = (random.nextInt() >>> 1) / 4;
                        int type = (mapFlags[x][y] - (overlayLimit + 1));
                        addTiledSprite(type, sx + 1, x, y, null, null);
                    }
                }
            }
        }
        isVisible = true;
        // These were loaded by startLoading, so clearing them makes the next load fetch them
        // again.
        lotusImages = null;
        numberImage = null;
        commonPak = null;
        System.gc();
        if (exitRequested) {
            resetView(cursorRow, cursorCol);
            exitRequested = false;
        }
        firePressed = false;
        gameState2 = 6;
        System.out.println("loadFinish");
    }

    public static String[] pauseMenu = {"返回游戏", "声音：",
        "保存游戏", "退出游戏"
    };
    public static final String[] toggleLabels = {"关", "开"};
    public static byte dialogIndex2;

    public final void drawBorderPanel(Image[] images, int x, int y, int width, int height) {
        // The fill is clipped two pixels inside the panel, and the clip is then reset to the full
        // screen.
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(0x3D1202);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int cellW = images[0].getWidth();
        int cellH = images[0].getHeight();
        if (gameState2 != 8 && !flatStyle) {
            // One tile more than fits covers the remainder, and the corners drawn last cover the
            // overshoot. Example: width 100 with 16-pixel cells draws 5 tiles from x+16 to x+96,
            // and the right corner at x+84 covers the end.
            for (int i = 0; i < (width - 2 * cellW) / cellW + 1; i++) {
                // An anchor of 20 is TOP | LEFT. Indices 0, 2, 5 and 7 are the corners, 1 and 6
                // the top and bottom edges, and 3 and 4 the sides.
                graphics.drawImage(images[1], x + cellW + cellW * i, y, 20);
                graphics.drawImage(images[6], x + cellW + cellW * i, y + height - cellH, 20);
            }
            for (int i = 0; i < (height - 2 * cellH) / cellH + 1; i++) {
                graphics.drawImage(images[3], x, y + cellH + cellH * i, 20);
                graphics.drawImage(images[4], x + width - cellW, y + cellH + cellH * i, 20);
            }
        } else {
            // In state 8, or with flatStyle set, a two-line border replaces the edge tiles.
            graphics.setColor(0xDBB655);
            graphics.drawLine(x, y, x + width - 1, y);
            graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            graphics.drawLine(x, y, x, y + height - 1);
            graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
            graphics.setColor(0x6D4900);
            graphics.drawLine(x, y + 1, x + width - 1, y + 1);
            graphics.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
            graphics.drawLine(x + 1, y, x + 1, y + height - 1);
            graphics.drawLine(x + width - 2, y, x + width - 2, y + height - 1);
        }
        graphics.drawImage(images[0], x, y, 20);
        graphics.drawImage(images[2], x + width - cellW, y, 20);
        graphics.drawImage(images[5], x, y + height - cellH, 20);
        graphics.drawImage(images[7], x + width - cellW, y + height - cellH, 20);
    }

    public void drawTiledPanel(Image[] images, int x, int y, int width, int height) {
        graphics.setColor(0x310003);
        graphics.fillRect(x, y, width, height);
        int cellW = images[1].getWidth();
        int cellH = images[1].getHeight() / 4;
        for (int i = 0; i < width / cellW; i++) {
            graphics.setClip(x + i * cellW, y, cellW, cellH);
            graphics.drawImage(images[1], x + i * cellW, y, 20);
            graphics.setClip(x + i * cellW, y + height - cellH, cellW, cellH);
            // Each row of images[1] is a quarter of its height. Shifting it up by three quarters
            // puts its last quarter inside the bottom clip, while the top edge shows the first
            // quarter.
            graphics.drawImage(images[1], x + i * cellW, y + height - cellH - 3 * cellH, 20);
        }
        cellW = images[1].getWidth() / 2;
        cellH = images[1].getHeight() / 2;
        for (int i = 0; i < height / cellH; i++) {
            graphics.setClip(x, y + i * cellH, cellW, cellH);
            // The left side shows the left half of images[1] and the right side shows its right
            // half, both raised by half a cell.
            graphics.drawImage(images[1], x, y + i * cellH - cellH / 2, 20);
            graphics.setClip(x + width - cellW, y + i * cellH, cellW, cellH);
            graphics.drawImage(images[1], x + width - cellW - cellW, y + i * cellH - cellH / 2, 20);
        }
        cellW = images[0].getWidth() / 2;
        cellH = images[0].getHeight() / 2;
        // Each corner is one quadrant of images[0], chosen by offsetting the image so that
        // quadrant falls inside the clip.
        graphics.setClip(x, y, cellW, cellH);
        graphics.drawImage(images[0], x, y, 20);
        graphics.setClip(x + width - cellW, y, cellW, cellH);
        graphics.drawImage(images[0], x + width - cellW - cellW, y, 20);
        graphics.setClip(x, y + height - cellH, cellW, cellH);
        graphics.drawImage(images[0], x, y + height - cellH - cellH, 20);
        graphics.setClip(x + width - cellW, y + height - cellH, cellW, cellH);
        graphics.drawImage(images[0], x + width - cellW - cellW, y + height - cellH - cellH, 20);
        paintScreen(x, y, width, height);
    }
}
