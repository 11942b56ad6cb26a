import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static String noRecordText = "没有记录";
    public static String statusText;
    public static String infoText;
    public static final String[] toggleLabels = new String[]{"关", "开"};
    public static final String[] levelUpMessages = new String[]{"下等级未达到，不可以升级", "可以升级"};
    public static final String[] skillLabels = new String[]{"伤害：", "消耗魔法：", "最大等级：", "需要技能点："};
    public static final String[] skillMessages = new String[]{"没有足够的技能点", "不可以升级！"};
    public static final String[] headerLabels = new String[]{"属性", "说明"};
    public static final String[] statLabels = new String[]{"生命", "力量", "防御", "内力提升", "需要等级"};
    public static final String[] statNames = new String[]{"血", "内力"};
    public byte[] buffer4 = new byte[4];
    public static final int[][] levelTable = new int[][]{{0, 30, 6, 2}, {10, 20, 4, 6}, {15, 25, 6, 8}, {20, 30, 5, 10}, {24, 35, 4, 13}, {28, 40, 5, 15}, {30, 45, 5, 20}, {35, 50, 6, 30}};
    public static byte dialogIndex2;
    public static byte gameState2;
    public boolean isPaused;
    public boolean pressedKeyB;
    public boolean isActive;
    public boolean downPressed;
    public boolean firePressed;
    public boolean cancelPressed;
    public boolean isLoaded;
    public boolean canSave2;
    public static final Font font = Font.getFont(0, 1, 0);
    public static final int fontHeight = font.getHeight();
    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();
    public static Image cursorImage;
    public static Image[] charImages;
    public static Image[] effectImages;
    public static Image[] actionIcons;
    public static Image[] animFrames;
    public byte[][] blockMap;
    public byte[][] mapFlags;
    public Image mapImage;
    public static Sprite player;
    public static int spriteCount;
    public static Sprite[] sprites = new Sprite[200];
    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int bufCols;
    public int bufRows;
    public boolean blocked;
    public boolean effectFlag;
    public String currentScene;
    public static int animTick;
    public static String[] dialogLines;
    public static final int listHeight = fontHeight * 5 + 26;
    public static int windowWidth;
    public static int windowHeight;
    public boolean isHurt;
    public Image backBuffer;
    public static Graphics bufferGraphics;
    public static Graphics graphics;
    public int drawnStartX;
    public int drawnStartY;
    public int drawnEndX;
    public int drawnEndY;
    public int bufWidth;
    public int bufHeight;
    public boolean isDialogOpen;
    public BackgroundScroller backgroundScroller;
    public static byte[] equipSlots;
    public static byte[] bagFlags;
    public static byte[] armSlotFlags;
    public static byte[] bagSlotsExtra;
    public static int bagIndex;
    public static int bagCursor;
    public static int bagScroll;
    public static int animFrame;
    public static int armCursor;
    public static int actionResult;
    public static int cursorB;
    public static int bagColumns;
    public static int battleTurn;
    public static int choiceStride;
    public int listIndex = 0;
    public int overlayLimit;
    public int groupId;
    public int selectedSkill;
    public int chestCount = 0;
    public int[] skillLevels = new int[8];
    public int bagSelect = 0;


    public void showDetailDialog(int type) {
        animTick = 0;
        actionResult = 0;
        listIndex = 0;
        // The current state is kept in dialogIndex2 so the caller can return to it when the detail
        // window closes.
        dialogIndex2 = gameState2;
        int tmpStatusIndex = 0;
        // Any load failure is ignored. Entries from the first failing image onward stay null.
        try {
            effectImages = new Image[8];
            for (int i = 0; i < effectImages.length; ++i) {
                effectImages[i] = Image.createImage("/list" + i + ".png");
            }
        } catch (Exception e) {
            ;
        }

        actionIcons = new Image[2];
        actionIcons[0] = loadImage("/select.png");
        actionIcons[1] = loadImage("/use.png");
        String levelMessage;
        // Type -1 describes the selected skill. The columns of levelTable follow skillLabels:
        // damage, mana cost, maximum level and skill points needed.
        if (type == -1) {
            levelMessage = levelUpMessages[0];
            bagSelect = 0;
            actionResult = 1;
            // The checks run in order, and later ones override earlier ones. The default is the
            // "level not reached" text, then the maximum-level text, then "can upgrade". bagSelect
            // = 1 and actionResult = 0 only when the skill is both unlocked and below its maximum.
            if (skillLevels[selectedSkill] >= levelTable[selectedSkill][2]) {
                levelMessage = "已经达到最大等级，不能再升级";
            }

            if (selectedSkill <= chestCount && skillLevels[selectedSkill] < levelTable[selectedSkill][2]) {
                levelMessage = levelUpMessages[1];
                bagSelect = 1;
                actionResult = 0;
            }

            String skillInfo = spellInfoTable[selectedSkill][1] + '\n' + skillLabels[0] + levelTable[selectedSkill][0] + '\n' + skillLabels[1] + levelTable[selectedSkill][1] + '\n' + skillLabels[2] + levelTable[selectedSkill][2] + '\n' + "技能等级：" + skillLevels[selectedSkill] + '\n' + levelMessage + '\n';
            // The skill-point cost is listed only while the skill is still at level 0.
            if (skillLevels[selectedSkill] == 0) {
                skillInfo = skillInfo + skillLabels[3] + levelTable[selectedSkill][3] + '\n';
            }

            dialogLines = wrapText(skillInfo, 100);
            gameState2 = 19;
        } else if (type == 0) {
            if (bagIndex < 4) {
                // Slots hold 1-based ids, and 0 is an empty slot. The selected slot must be
                // nonzero, or the lookups below index -1.
                tmpStatusIndex = equipSlots[bagIndex] - 1;
            } else {
                tmpStatusIndex = bagFlags[bagCursor - bagScroll] - 1;
            }

            gameState2 = 18;
        } else if (type == 1) {
            int rowOffset = animFrame * 3;
            tmpStatusIndex = armSlotFlags[armCursor - rowOffset] - 1;
            gameState2 = 21;
        } else if (type == 2) {
            tmpStatusIndex = armSlotFlags[cursorB - bagColumns * 2] - 1;
            gameState2 = 27;
        } else if (type == 3) {
            tmpStatusIndex = bagSlotsExtra[battleTurn - choiceStride * 2] - 1;
            gameState2 = 28;
        } else if (type == 4) {
            tmpStatusIndex = bagFlags[cursorB - bagColumns * 2] - 1;
            gameState2 = 27;
        } else if (type == 5) {
            tmpStatusIndex = bagSlotsExtra[battleTurn - choiceStride * 2] - 1;
            gameState2 = 28;
        }

        int spare = 0;
        String tmpSkillInfo;
        int price;
        // Types 1 to 3 read skillStats and itemTable2; types 0, 4 and 5 read itemStats and
        // itemTable. Type -1 matches neither inner branch, so it keeps the skill text built above.
        if (type != 0 && type != 4 && type != 5) {
            if (type >= 1 && type <= 3) {
                price = skillStats[tmpStatusIndex][5];
                // selling returns half the price
                if (type == 2) {
                    price /= 2;
                }

                tmpSkillInfo = "";
                // Column 0 of skillStats picks the bonus shown: 0 shows column 1 as health, and 1
                // shows column 4 as inner power. Any other value shows no bonus line.
                if (skillStats[tmpStatusIndex][0] == 0) {
                    tmpSkillInfo = statNames[0] + "：" + '+' + skillStats[tmpStatusIndex][1] + "\n";
                } else if (skillStats[tmpStatusIndex][0] == 1) {
                    tmpSkillInfo = statNames[1] + "：" + '+' + skillStats[tmpStatusIndex][4] + "\n";
                }

                dialogLines = wrapText(headerLabels[0] + "：" + itemTable2[tmpStatusIndex][1] + "\n" + headerLabels[1] + "：" + itemTable2[tmpStatusIndex][2] + "\n" + tmpSkillInfo + "价格" + "：" + price + "金币", 100);
            }
        } else {
            price = itemStats[tmpStatusIndex][5];
            // Type 4 shows half the listed price, rounded down, as type 2 does. Type 5 shows the
            // full price.
            if (type == 4) {
                price /= 2;
            }

            dialogLines = wrapText(headerLabels[0] + "：" + itemTable[tmpStatusIndex][2] + "\n" + headerLabels[1] + "：" + itemTable[tmpStatusIndex][3] + "\n" + statLabels[0] + "：" + '+' + itemStats[tmpStatusIndex][1] + "\n" + statLabels[1] + "：" + '+' + itemStats[tmpStatusIndex][2] + "\n" + statLabels[2] + "：" + '+' + itemStats[tmpStatusIndex][3] + "\n" + statLabels[3] + "：" + itemStats[tmpStatusIndex][4] + "\n" + statLabels[4] + "：" + '+' + itemStats[tmpStatusIndex][6] + "\n" + "价格" + "：" + price + "金币", 100);
        }

        // The detail window has a fixed width. Its height is five list lines plus one more line
        // and 20 pixels of padding.
        windowWidth = 138;
        windowHeight = listHeight + fontHeight + 20;
    }

    /**
     * An unknown type leaves the window size and gameState2 unchanged. Types 1 to 3 do not reset
     * animTick.
     */
    public void showMessageDialog(int type) {
        try {
            effectImages = new Image[8];
            for (int i = 0; i < effectImages.length; ++i) {
                effectImages[i] = Image.createImage("/list" + i + ".png");
            }
        } catch (Exception e) {
            ;
        }

        String message;
        if (type == -2) {
            animTick = 0;
            message = skillMessages[0];
            // Each message window is its text width plus 18 pixels wide, and one line plus 20
            // pixels tall.
            windowWidth = font.stringWidth(message) + 18;
            // Type -2 is sized for as many lines as skillMessages holds, though it shows only the
            // first.
            windowHeight = skillMessages.length * fontHeight + 20;
            gameState2 = 34;
        } else if (type == -1) {
            animTick = 0;
            message = "任务完成！";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            gameState2 = 33;
        } else if (type == 0) {
            animTick = 0;
            message = "战斗失败";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            gameState2 = 13;
        } else if (type == 1) {
            message = "金钱不够！";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            gameState2 = 29;
        } else if (type == 2) {
            message = "等级不够！";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            gameState2 = 30;
        } else if (type == 3) {
            message = "箱子已满！";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            gameState2 = 31;
        } else if (type == 4) {
            message = "正在保存数据...";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            animTick = 0;
            gameState2 = 32;
        }

    }

    public void drawImageText(String text, Image image, int x, int y, int charWidth) {
        int offset = 0;
        int imageHeight = image.getHeight();

        for (int i = 0; i < text.length(); ++i) {
            // digits map to glyphs 0-9, '/', '+', '*' to glyph 10 and '%', '-', '#' to glyph 11
            if (text.charAt(i) != 47 && text.charAt(i) != 43 && text.charAt(i) != '*') {
                if (text.charAt(i) != 37 && text.charAt(i) != '-' && text.charAt(i) != '#') {
                    offset = text.charAt(i) - 48;
                } else {
                    offset = 11;
                }
            } else {
                offset = 10;
            }

            // The whole glyph strip is drawn, shifted left by offset glyph widths, and clipped to
            // one cell. For '3' at position i, the strip starts at x + (i - 3) * charWidth, so
            // glyph 3 lands in cell i.
            graphics.setClip(x + i * charWidth, y, charWidth, imageHeight);
            graphics.drawImage(image, x + (i - offset) * charWidth, y, 20);
        }

    }

    public Image[] loadPageImages() {
        Image[] images = new Image[2];
        for (int i = 0; i < 2; ++i) {
            images[i] = loadImage("/p" + i + ".png");
        }
        return images;
    }

    public void initMenu() {
        cursorImage = loadImage("/dao.png");
        charImages = new Image[1];
        charImages[0] = loadImage("/gameMenu.png");
        backgroundScroller = new BackgroundScroller(charImages, null, 0, screenHeight + charImages[0].getHeight(), 0, screenHeight - charImages[0].getHeight(), 0, -5, 20, (byte) 1);
        animFrames = loadPageImages();
        gameState2 = 15;
        animTick = 0;
    }

    protected final void keyReleased(int keyCode) {
        // Releasing any key clears every held-key flag, not just the one for that key.
        this.isHurt = false;
        this.canSave2 = false;
        this.isLoaded = false;
        this.cancelPressed = false;
        this.downPressed = false;
        this.isActive = false;
        this.pressedKeyB = false;
        this.isPaused = false;
    }


    /**
     * Only the first matching pair of held flags is used, giving moves 5 to 8. Any other
     * combination does nothing.
     */
    public void handleDiagonalKeys() {
        if (isPaused && isActive) {
            handleMove(5);
        } else if (isPaused && downPressed) {
            handleMove(6);
        } else if (pressedKeyB && isActive) {
            handleMove(7);
        } else if (pressedKeyB && downPressed) {
            handleMove(8);
        }
    }

    public boolean updateActor(Sprite sprite) {
        if (sprite.dead) {
            return false;
        }
        if (!sprite.enabled) {
            return false;
        }
        boolean attacking = false;
        // Distances are measured in whole tiles, rounded down.
        int distX = Math.abs(sprite.x - player.x) / this.tileWidth;
        int distY = Math.abs(sprite.y - player.y) / this.tileHeight;
        if ((distX <= 2 && distY <= 2 && (sprite.type > 4 || sprite.type < 10) || distX <= 4 && distY <= 4 && (sprite.type == 5 || sprite.type == 6) || sprite.type == 11 || sprite.type == 12 || sprite.type == 13) && (sprite.type != 11 || animTick % 400 <= 100 || animTick % 400 >= 200)) {
            // When the sprite shares a row or column with the player, none of these cases match
            // and its direction is kept.
            if (sprite.x > player.x && sprite.y > player.y) {
                sprite.setDirection(5);
            } else if (sprite.x > player.x && sprite.y < player.y) {
                sprite.setDirection(7);
            } else if (sprite.x < player.x && sprite.y < player.y) {
                sprite.setDirection(8);
            } else if (sprite.x < player.x && sprite.y > player.y) {
                sprite.setDirection(6);
            }
        } else if (sprite.type != 13 && sprite.type != 11 && animTick % 5 == 0) {
            // The remainder is taken before Math.abs, so the result is 0..3 and the direction is
            // 5..8.
            sprite.setDirection(Math.abs(random.nextInt() % 4) + 5);
        }

        // The direction is restored after stepping. Reversals caused by blocking therefore last
        // only for this update.
        byte savedDirection = sprite.direction;

        for (int i = 0; i < sprite.moveSteps.length; ++i) {
            sprite.moveStep(sprite.moveSteps[i]);
            if (canMove(sprite)) {
                byte reverse;
                if (blocked) {
                    // turn around when the way is blocked
                    reverse = 1;
                    // Directions 1 and 2 swap, as do 3 and 4. Any other direction, such as 5 to 8,
                    // reverses to 1.
                    switch (sprite.direction) {
                        case 1:
                            reverse = 2;
                            break;
                        case 2:
                            reverse = 1;
                            break;
                        case 3:
                            reverse = 4;
                            break;
                        case 4:
                            reverse = 3;
                    }

                    setSpriteDirection(sprite, reverse);
                } else if (sprite.type != 5 && sprite.type != 6 && (sprite.type != 11 || animTick % 400 <= 100 || animTick % 400 >= 200) && (sprite.type != 12 || animTick % 400 <= 300 || animTick % 400 >= 400) && (sprite.type != 13 || (animTick % 400 <= 100 || animTick % 400 >= 200) && (animTick % 400 <= 250 || animTick % 400 >= 320))) {
                    moveSprite(sprite);
                }
            }

            if (effectFlag) {
                attacking = true;
            }
        }

        sprite.setDirection((int) savedDirection);

        // Types 5 and 6 cast every 8th tick while within 4 tiles of the player.
        if (distX <= 4 && distY <= 4 && (sprite.type == 5 || sprite.type == 6) && animTick % 8 == 0) {
            attacking = true;
            sprite.magicType = 8;
            addMagicEffect(sprite);
        }

        // Types 11, 12 and 13 cast every 10th tick during ticks 101..199 of each 400-tick cycle.
        // Type 13 also casts its second spell at tick 0.
        if (sprite.type == 11 && animTick % 400 > 100 && animTick % 400 < 200 && animTick % 10 == 0) {
            attacking = true;
            sprite.magicType = 9;
            addMagicEffect(sprite);
        }

        if (sprite.type == 12 && animTick % 400 > 100 && animTick % 400 < 200 && animTick % 10 == 0) {
            attacking = true;
            sprite.magicType = 10;
            addMagicEffect(sprite);
        }

        if (sprite.type == 13 && animTick % 400 > 100 && animTick % 400 < 200 && animTick % 10 == 0) {
            attacking = true;
            sprite.magicType = 11;
            addMagicEffect(sprite);
        }

        if (sprite.type == 13 && animTick % 400 == 0) {
            attacking = true;
            sprite.magicType = 12;
            addMagicEffect(sprite);
        }

        if (sprite.type == 11 && animTick % 400 > 300 && animTick % 400 < 400) {
            sprite.phase = 4;
            attacking = true;
        } else if (sprite.type == 11) {
            sprite.phase = 2;
        }

        if (sprite.type == 12 && animTick % 400 == 300) {
            byte aliveCount = 0;
            // The count covers every non-dead sprite of types 5..13, including this one.
            for (int i = 0; i < spriteCount; ++i) {
                if (sprites[i].type >= 5 && sprites[i].type <= 13 && !sprites[i].dead) {
                    ++aliveCount;
                }
            }
            // summon minions while few enemies remain
            if (aliveCount <= 20) {
                // Each summon is of type 5..9, placed at tile column 10..17 and row 5..10.
                addTiledSprite(Math.abs(random.nextInt() % 5) + 5, 6, Math.abs(random.nextInt() % 8) + 10, Math.abs(random.nextInt() % 6) + 5, "", "");
                addTiledSprite(Math.abs(random.nextInt() % 5) + 5, 6, Math.abs(random.nextInt() % 8) + 10, Math.abs(random.nextInt() % 6) + 5, "", "");
                addTiledSprite(Math.abs(random.nextInt() % 5) + 5, 6, Math.abs(random.nextInt() % 8) + 10, Math.abs(random.nextInt() % 6) + 5, "", "");
                addTiledSprite(Math.abs(random.nextInt() % 5) + 5, 6, Math.abs(random.nextInt() % 8) + 10, Math.abs(random.nextInt() % 6) + 5, "", "");
            }
        }

        if (sprite.type == 13 && animTick % 400 == 250) {
            byte aliveCount = 0;
            for (int i = 0; i < spriteCount; ++i) {
                if (sprites[i].type >= 5 && sprites[i].type <= 13 && !sprites[i].dead) {
                    ++aliveCount;
                }
            }
            if (aliveCount <= 20) {
                // Type 13 summons one sprite of type 11 or 12, at tile column 14..21 and row
                // 7..12.
                addTiledSprite(Math.abs(random.nextInt() % 2) + 11, 6, Math.abs(random.nextInt() % 8) + 14, Math.abs(random.nextInt() % 6) + 7, "", "");
            }
        }

        if (sprite.type == 12 && animTick % 400 > 100 && animTick % 400 < 200) {
            sprite.phase = 3;
            attacking = true;
        } else if (sprite.type == 12) {
            sprite.phase = 1;
        }

        if (attacking) {
            sprite.setAction((byte) 1);
        }

        // The result is always false, so callers get no signal from it.
        return false;
    }


    public void drawScrollingMap() {
        // Camera coordinates are zero or negative; the map scrolls by moving the camera further
        // below zero. A positive camera value would make the modulo offsets below negative.
        int startCol = -cameraX / tileWidth;
        int endCol = startCol + bufCols - 1;
        int startRow = -cameraY / tileHeight;
        int endRow = startRow + bufRows - 1;
        // A full redraw clears the whole buffer to black and repaints every visible tile before
        // the incremental passes run.
        if (isDialogOpen) {
            isDialogOpen = false;
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufWidth, bufHeight);
            drawTileRange(startCol, startRow, endCol, endRow);
            drawnStartX = startCol;
            drawnEndX = endCol;
            drawnStartY = startRow;
            drawnEndY = endRow;
        }

        // redraw only the columns and rows that scrolled into view
        int rangeStart;
        int rangeEnd;
        // The column pass updates drawnStartX and drawnEndX before the row pass. The row pass then
        // spans the new columns too, so the corner tiles of a diagonal scroll are painted.
        if (drawnStartX != startCol) {
            if (startCol < drawnStartX) {
                rangeStart = startCol;
                rangeEnd = drawnStartX - 1;
            } else {
                rangeStart = drawnEndX + 1;
                rangeEnd = endCol;
            }

            drawTileRange(rangeStart, drawnStartY, rangeEnd, drawnEndY);
            drawnStartX = startCol;
            drawnEndX = endCol;
        }

        if (drawnStartY != startRow) {
            if (startRow < drawnStartY) {
                rangeStart = startRow;
                rangeEnd = drawnStartY - 1;
            } else {
                rangeStart = drawnEndY + 1;
                rangeEnd = endRow;
            }

            drawTileRange(drawnStartX, rangeStart, drawnEndX, rangeEnd);
            drawnStartY = startRow;
            drawnEndY = endRow;
        }

        // the back buffer wraps around, so it is drawn in up to four pieces
        int offsetX = -cameraX % bufWidth;
        int endX = (-cameraX + screenWidth) % bufWidth;
        int offsetY = -cameraY % bufHeight;
        int endY = (-cameraY + screenHeight) % bufHeight;
        // endX > offsetX means the view does not cross the buffer's right edge; the same test on Y
        // covers the bottom edge. Only the fully wrapped case needs all four pieces.
        if (endX > offsetX) {
            if (endY > offsetY) {
                graphics.drawImage(backBuffer, -offsetX, -offsetY, 20);
            } else {
                graphics.setClip(0, 0, screenWidth, bufHeight - offsetY);
                graphics.drawImage(backBuffer, -offsetX, -offsetY, 20);
                graphics.setClip(0, bufHeight - offsetY, screenWidth, endY);
                graphics.drawImage(backBuffer, -offsetX, bufHeight - offsetY, 20);
            }
        } else if (endY > offsetY) {
            graphics.setClip(0, 0, bufWidth - offsetX, screenHeight);
            graphics.drawImage(backBuffer, -offsetX, -offsetY, 20);
            graphics.setClip(bufWidth - offsetX, 0, endX, screenHeight);
            graphics.drawImage(backBuffer, bufWidth - offsetX, -offsetY, 20);
        } else {
            graphics.setClip(0, 0, bufWidth - offsetX, bufHeight - offsetY);
            graphics.drawImage(backBuffer, -offsetX, -offsetY, 20);
            graphics.setClip(bufWidth - offsetX, 0, endX, bufHeight - offsetY);
            graphics.drawImage(backBuffer, bufWidth - offsetX, -offsetY, 20);
            graphics.setClip(0, bufHeight - offsetY, bufWidth - offsetX, endY);
            graphics.drawImage(backBuffer, -offsetX, bufHeight - offsetY, 20);
            graphics.setClip(bufWidth - offsetX, bufHeight - offsetY, endX, endY);
            graphics.drawImage(backBuffer, bufWidth - offsetX, bufHeight - offsetY, 20);
        }

        // Later drawing expects the full screen clip, so it is restored here.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawTileRange(int startCol, int startRow, int endCol, int endRow) {
        int tileIndex = 0;
        int tilesPerRow = mapImage.getWidth() / tileWidth;
        bufferGraphics.setColor(0);
        for (int col = startCol; col <= endCol; ++col) {
            if (col >= 0 && col < mapCols) {
                // The map column is taken modulo bufCols to find its slot in the ring buffer. A
                // new column overwrites the one that just scrolled out.
                int x = col % bufCols * tileWidth;
                for (int row = startRow; row <= endRow; ++row) {
                    if (row >= 0 && row < mapRows) {
                        int y = row % bufRows * tileHeight;
                        // The sign of a cell value is ignored for drawing. Tile ids are 1-based,
                        // and 0 means an empty black cell.
                        int tile = blockMap[col][row];
                        if (tile < 0) {
                            tile *= -1;
                        }
                        // Tile ids count row by row across the tile sheet. With 4 tiles per row,
                        // tile 6 comes from sheet column 1, row 1.
                        int srcX = (tile - 1) % tilesPerRow * tileWidth;
                        int srcY = (tile - 1) / tilesPerRow * tileHeight;
                        // The clip is set first so that both the tile draw and the black fill stay
                        // inside this one cell.
                        bufferGraphics.setClip(x, y, tileWidth, tileHeight);
                        if (tile != 0) {
                            bufferGraphics.drawRegion(mapImage, srcX, srcY, tileWidth, tileHeight, 0, x, y, 20);
                        } else {
                            bufferGraphics.fillRect(x, y, tileWidth, tileHeight);
                        }
                        tileIndex = mapFlags[col][row];
                        if (tileIndex < 0) {
                            tileIndex *= -1;
                        }
                        int overlaySrcX = (tileIndex - 1) % tilesPerRow * tileWidth;
                        int overlaySrcY = (tileIndex - 1) / tilesPerRow * tileHeight;
                        // An overlay id is drawn only when it is below overlayLimit. Higher ids
                        // and 0 leave the base tile alone.
                        if (tileIndex != 0 && tileIndex <= overlayLimit - 1) {
                            bufferGraphics.drawRegion(mapImage, overlaySrcX, overlaySrcY, tileWidth, tileHeight, 0, x, y, 20);
                        }
                    }
                }
            }
        }
    }




}
