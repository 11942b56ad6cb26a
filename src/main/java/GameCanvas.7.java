import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static String[] mainMenuItems = {
        "新的开始", "旧的回忆", "\u58F0\u97F3\uFF1A",
        "游戏帮助", "\u5173\u4E8E\u6E38\u620F", "\u9000\u51FA\u6E38\u620F"
    };
    public static Image animFrames[];
    public static Image charImages[];
    public byte buffer4[] = new byte[4];
    public static String infoText;
    public byte bottomBarCount;
    public static byte stageVariant;
    public static final String sellCancelOptions[] = {
        "卖出", "取消"
    };
    public static String pauseMenu[] = {
        "\u8FD4\u56DE\u6E38\u620F", "\u58F0\u97F3\uFF1A", "\u4FDD\u5B58\u6E38\u620F", "\u9000\u51FA\u6E38\u620F"
    };
    public static final String toggleLabels[] = {
        "\u5173", "\u5F00"
    };
    public static final String levelUpMessages[] = {
        "\u4E0B\u7B49\u7EA7\u672A\u8FBE\u5230\uFF0C\u4E0D\u53EF\u4EE5\u5347\u7EA7", "\u53EF\u4EE5\u5347\u7EA7"
    };
    public static final String skillLabels[] = {
        "\u4F24\u5BB3\uFF1A", "\u6D88\u8017\u9B54\u6CD5\uFF1A", "\u6700\u5927\u7B49\u7EA7\uFF1A", "\u9700\u8981\u6280\u80FD\u70B9\uFF1A"
    };
    public static final String spellMessages[] = {
        "\u4E0D\u80FD\u4F7F\u7528\u6B64\u6CD5\u672F\uFF01", "\u6CD5\u529B\u4E0D\u591F\uFF01"
    };
    public static final String headerLabels[] = {
        "\u5C5E\u6027", "\u8BF4\u660E"
    };
    public static byte gameState2;
    public static byte itemKind;
    public boolean isActive;
    public boolean firePressed;
    public boolean cancelPressed;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    public static Item hud;
    public static int screenWidth;
    public static int screenHeight;
    public static Image effectImages[];
    public static Image dialogRectImages[];
    public static Image cursorImage;
    public static Image cornerIcon;
    public static Image skillImages[];
    public static Image gridBackground;
    public static Image barImage;
    public static Image arrowImage2;
    public static Image numberImage;
    public static Image boxImage;
    public static Image boxIndexImage;
    public static Image armImage;
    public static Image bannerImage;
    public static Image arrowImage;

    public static Image boxFrames[];
    public static Image roleEquipImage;
    public static Image barImages[];
    /**
     * This indexes toggleLabels, so it must be 0 or 1.
     */
    public static byte onOffIndex = 1;
    public byte blockMap[][];
    public byte mapFlags[][];
    public static Sprite player;
    public static int spriteCount;
    /**
     * Capacity is fixed at 200, and canMove reads only the first spriteCount entries.
     */
    public static Sprite sprites[] = new Sprite[200];
    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int focusIndex;
    public int charLevel;
    public boolean blocked;
    public boolean touchedTarget;
    public int lastTileIndex;
    public static int animTick;
    public int menuCursor = 0;
    public static int windowWidth;
    public static int windowHeight;
    public static Graphics graphics;
    public static int menuMode;
    public BackgroundScroller backgroundScroller;
    public BackgroundScroller optionButton;
    public BackgroundScroller exitButton;
    public BackgroundScroller equipPanel;
    public BackgroundScroller boxPanel;
    public BackgroundScroller battlePanel;
    public BackgroundScroller aboutButton;
    public static byte bagSlots[];
    public static int gameState;

    private boolean introDone = true;
    private boolean dialogPending = true;
    private boolean hintShown = false;
    public String dialogLines3[];
    public int objectIds[];
    public String messageText;
    public boolean messageVisible;
    public int messageY;
    public int maxChoices = 5;
    public int messageDir = 1;
    public boolean isHoldingKey;
    public int damage;
    public int comboHits = 0;
    public int currentHp;
    public int selectedSkill2 = 0;
    public int bonusPoints = 0;
    public int nameScroll = 0;
    public int selectedItem = 0;
    public int cardCount = 0;

    public int scrollTimer = 0;
    public static int fogAlpha = 0;
    public static int itemPanelState = 0;
    public int skillLabelWidth;
    public int itemLabelWidth;
    public int chestCount = 0;
    public boolean castFailed;
    public boolean isLost;
    public int castFailTicks;
    public int itemCount;
    public byte castErrorIndex = 0;
    public int skillLevels[] = new int[8];
    public String inputBuffer = "";
    public String pakName = "";
    public String scriptName = "";

    public void releaseScene() {
        // Images are dropped only after their panel reports finished. States other than 6 and 15
        // free nothing.
        switch (GameCanvas.gameState2) {
            case 6:
                if (backgroundScroller != null && backgroundScroller.finished) {
                    backgroundScroller = null;
                    animFrames = null;
                    charImages = null;
                    cursorImage = null;
                }

                if (battlePanel != null && battlePanel.finished) {
                    battlePanel = null;
                    itemKind = 0;
                    armImage = null;
                    bannerImage = null;
                    numberImage = null;
                    animFrames = null;
                    boxImage = null;
                    boxIndexImage = null;
                }

                break;

            case 15:
                if (exitButton != null && exitButton.finished) {
                    exitButton = null;
                    barImage = null;
                    arrowImage2 = null;
                    numberImage = null;
                }

                if (equipPanel != null && equipPanel.finished) {
                    roleEquipImage = null;
                    equipPanel = null;
                    arrowImage = null;
                    boxImage = null;
                    boxIndexImage = null;
                    boxFrames = null;
                }

                if (boxPanel != null && boxPanel.finished) {
                    boxPanel = null;
                    armImage = null;
                    boxImage = null;
                    boxFrames = null;
                }

                if (optionButton != null && optionButton.finished) {
                    optionButton = null;
                }

                if (aboutButton != null && aboutButton.finished) {
                    aboutButton = null;
                }
                break;

            default:
                break;
        }
    }

    public void drawTopMessage() {
        if (inputBuffer != null) {
            graphics.setClip(0, 0, screenWidth, 80);
            drawOutlinedString(inputBuffer, 30, 4, 0, 16776960);
        }
    }

    public void showMessage(String text) {
        // The bar starts fully above the screen, at minus its own height.
        messageY = -(fontHeight + 6);
        maxChoices = 5;
        currentHp = 0;
        messageText = text;
        messageDir = 1;
        messageVisible = true;
    }

    public void drawMessageBar() {
        if (!messageVisible) {
            return;
        }

        drawBorderPanel(dialogRectImages, 0, messageY, screenWidth, fontHeight + 6);
        // The bar steps maxChoices px per frame from above the screen and can overshoot past 0.
        // This snaps it to 0 and starts the scroll. Here damage is the text x, currentHp is the
        // scrolling flag and comboHits counts finished passes.
        if (messageDir > 0 && currentHp == 0 && messageY >= 0) {
            messageY = 0;
            isHoldingKey = true;
            damage = screenWidth;
            currentHp = 1;
            comboHits = 0;
        }
        // The bar only steps while it is not yet fully in or fully out, so it stops at either end.
        if (messageDir > 0 && messageY < 0 || messageDir < 0 && messageY > -(fontHeight + 6)) {
            messageY += messageDir * maxChoices;
        }

        graphics.setClip(0, 0, screenWidth, fontHeight + 6);
        graphics.setColor(0xffff00);
        graphics.drawString("\u6D88\u606F\uFF1A", 4, messageY + 3, 20);

        if (currentHp >= 1) {
            damage -= 3;
            graphics.setClip(font.stringWidth("\u6D88\u606F\uFF1A"), 3, screenWidth - font.stringWidth("\u6D88\u606F\uFF1A") - 4, fontHeight + 6);
            graphics.setColor(0xffffff);
            graphics.drawString(messageText, damage, messageY + 3, 20);
            // The text starts at the right edge and moves 3 px per frame. A pass ends once its x
            // drops below minus its width minus the visible width. With screenWidth 240, a label
            // 48 wide and text 100 wide, the pass ends below -288, after 177 frames, and the bar
            // then retracts.
            if (damage < -font.stringWidth(messageText) - (screenWidth - font.stringWidth("\u6D88\u606F\uFF1A") - 4)) {
                comboHits++;
                damage = screenWidth;
                if (comboHits >= 1) {
                    currentHp = 0;
                    messageDir = -1;
                }
            }
        }

        // This is checked after the step, so the bar is hidden on the frame it reaches fully above
        // the screen.
        if (messageDir < 0 && messageY <= -(fontHeight + 6)) {
            hideMessage();
        }
    }

    public void hideMessage() {
        messageVisible = false;
        // This only asks the VM to collect, and it may do nothing.
        System.gc();
    }

    public void drawDirectionArrow() {
        graphics.setClip(screenWidth - cornerIcon.getWidth(), 4, cornerIcon.getWidth(), cornerIcon.getHeight());
        graphics.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth(), 4, 20);
        graphics.setColor(65280);

        // Maps the player position onto a 20 px minimap area. At x 480 on a map 960 px wide, the
        // marker is 10 px in.
        int mapX = 20 * player.posX / (mapCols * tileWidth);
        int mapY = 20 * player.posY / (mapRows * tileHeight);
        // Only directions 5 to 8 draw a marker; any other value leaves just the icon.
        switch (player.direction) {
            case 5:
                graphics.fillTriangle(screenWidth - cornerIcon.getWidth() + 7 + mapX - 2, 10 + mapY - 2, screenWidth - cornerIcon.getWidth() + 7 + mapX + 2, 10 + mapY, screenWidth - cornerIcon.getWidth() + 7 + mapX, 10 + mapY + 2);
                break;

            case 6:
                graphics.fillTriangle(screenWidth - cornerIcon.getWidth() + 7 + mapX + 2, 10 + mapY - 2, screenWidth - cornerIcon.getWidth() + 7 + mapX - 2, 10 + mapY, screenWidth - cornerIcon.getWidth() + 7 + mapX, 10 + mapY + 2);
                break;

            case 7:
                graphics.fillTriangle(screenWidth - cornerIcon.getWidth() + 7 + mapX - 2, 10 + mapY + 2, screenWidth - cornerIcon.getWidth() + 7 + mapX + 2, 10 + mapY, screenWidth - cornerIcon.getWidth() + 7 + mapX, 10 + mapY - 2);
                break;

            case 8:
                graphics.fillTriangle(screenWidth - cornerIcon.getWidth() + 7 + mapX + 2, 10 + mapY + 2, screenWidth - cornerIcon.getWidth() + 7 + mapX, 10 + mapY - 2, screenWidth - cornerIcon.getWidth() + 7 + mapX - 2, 10 + mapY);
                break;

            default:
                break;
        }
    }

    public void drawOutOfStock() {
        // The message shows for about 21 frames. itemCount only grows here, so it must be reset
        // when isLost is set. Nothing is drawn while castFailed is also set.
        if (!isLost || castFailed) {
            return;
        }

        itemCount++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xff0000);
        // Anchor 17 is HCENTER | TOP, so x is the text centre.
        graphics.drawString("\u8BE5\u7269\u54C1\u6570\u91CF\u4E3A0", screenWidth / 2, (screenHeight - fontHeight) / 2, 17);
        if (itemCount > 20) {
            isLost = false;
        }
    }

    public void drawCastError() {
        // Timing matches drawOutOfStock, using castFailTicks. castErrorIndex picks one of the two
        // spellMessages, so it must be 0 or 1.
        if (!castFailed || isLost) {
            return;
        }

        castFailTicks++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xff0000);
        graphics.drawString(spellMessages[castErrorIndex], (screenWidth - font.stringWidth(spellMessages[castErrorIndex])) / 2, (screenHeight - fontHeight) / 2, 20);
        if (castFailTicks > 20) {
            castFailed = false;
        }
    }

    // Slides in from the right edge, holds for 20 frames, then slides back out.
    public void drawItemPanel() {
        int panelLeft = screenWidth - 18;
        int panelTop = 40;
        int cellWidth = 16;
        int cellHeight = 16;
        int labelLeft = panelLeft - itemLabelWidth;
        // Items stack bottom-up, with item 0 in the lowest of the eight cells. With panelTop 40,
        // item 0 is at y 153 and item 7 at y 41.
        int selectedY = panelTop + (7 - selectedItem) * cellHeight + 1;

        // cardCount is the label x. It slides left 8 px per frame to labelLeft, holds until
        // scrollTimer passes 20, then slides right. scrollTimer is only counted up here, so it
        // must be 0 when the panel opens.
        switch (itemPanelState) {
            case 0:
                cardCount -= 8;
                if (cardCount < labelLeft) {
                    cardCount = labelLeft;
                    itemPanelState = 1;
                }
                break;

            case 1:
                if (++scrollTimer > 20) {
                    itemPanelState = 2;
                }
                break;

            case 2:
                cardCount += 8;
                if (cardCount > labelLeft + itemLabelWidth + 5) {
                    cardCount = labelLeft + itemLabelWidth + 5;
                }
                break;

            default:
                break;
        }
        // After the slide-out is clamped, a jump of 16 lands on labelLeft + itemLabelWidth + 21.
        // That value stops all drawing until the state is reset.
        if (itemPanelState == 2 && cardCount == labelLeft + itemLabelWidth + 5) {
            cardCount += 16;
        }
        if (cardCount == labelLeft + itemLabelWidth + 21) {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff00);
        graphics.fillRoundRect(cardCount, selectedY, itemLabelWidth, fontHeight, 2, 4);
        graphics.setColor(0);
        graphics.drawString(itemTable2[selectedItem][0], cardCount + 5, selectedY, 20);
        graphics.setColor(12820074);
        // The grid moves with the label. At rest it sits at panelLeft, 18 px from the right edge.
        graphics.drawRect(panelLeft + cardCount - labelLeft, panelTop, cellWidth + 3, cellHeight * 8 + 3);
        graphics.setColor(5392431);
        graphics.drawRect(panelLeft + 1 + cardCount - labelLeft, panelTop + 1, cellWidth + 1, cellHeight * 8 + 1);
        graphics.drawImage(gridBackground, panelLeft + 1 + cardCount - labelLeft, panelTop + 1, 20);

        // Rows whose number is not found in any bag slot are drawn covered.
        for (int row = 1; row <= 8; row++) {
            for (int slot = 0; slot < 36; slot++) {
                // Item s shares a cell with bag value s + 1. A row is covered when none of the
                // first 36 bagSlots holds its value, so bagSlots needs at least 36 entries.
                if (bagSlots[slot] == row) {
                    break;
                }
                if (slot == 35) {
                    graphics.drawImage(skillImages[1], panelLeft + 1 + cardCount - labelLeft, panelTop + (8 - row) * cellHeight + 1, 20);
                }
            }

        }
        drawBorderGlow(panelLeft + 1 + cardCount - labelLeft, selectedY, cellWidth, cellHeight);
    }

    // Slides in from the left edge, holds for 20 frames, then slides back out.
    public void drawSkillPanel() {
        int margin = 0;
        int panelTop = 40;
        int cellWidth = 16;
        int cellHeight = 16;
        int panelLeft = margin + 4 + cellWidth;
        // selectedSkill2 must be 0 to 7 to index skillLevels.
        int selectedY = panelTop + (7 - selectedSkill2) * cellHeight + 1;

        // This mirrors drawItemPanel. bonusPoints is the label x, moving right to panelLeft (20)
        // and back out, and nameScroll is the hold counter, which must start at 0.
        switch (fogAlpha) {
            case 0:
                bonusPoints += 8;
                if (bonusPoints > panelLeft) {
                    bonusPoints = panelLeft;
                    fogAlpha = 1;
                }
                break;

            case 1:
                if (++nameScroll > 20) {
                    fogAlpha = 2;
                }
                break;

            case 2:
                bonusPoints -= 8;
                if (bonusPoints < panelLeft - skillLabelWidth - 5) {
                    bonusPoints = panelLeft - skillLabelWidth - 5;
                }
                break;

            default:
                break;
        }
        // The 16 px jump reaches panelLeft - skillLabelWidth - 21, the value that stops drawing.
        if (fogAlpha == 2 && bonusPoints == panelLeft - skillLabelWidth - 5) {
            bonusPoints -= 16;
        }
        if (bonusPoints == panelLeft - skillLabelWidth - 21) {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff00);
        graphics.fillRoundRect(bonusPoints, selectedY, skillLabelWidth, fontHeight, 2, 4);
        graphics.setColor(0);
        graphics.drawString(spellInfoTable[selectedSkill2][0] + skillLevels[selectedSkill2] + "\u7EA7", bonusPoints + 5, selectedY, 20);
        graphics.setColor(12820074);
        // The grid sits 20 px left of the label, so at rest it starts at x 0.
        graphics.drawRect(margin - 20 + bonusPoints, panelTop, cellWidth + 3, cellHeight * 8 + 3);
        graphics.setColor(5392431);
        graphics.drawRect(margin + 1 - 20 + bonusPoints, panelTop + 1, cellWidth + 1, cellHeight * 8 + 1);
        graphics.drawImage(skillImages[0], margin + 1 - 20 + bonusPoints, panelTop + 1, 20);

        for (int slot = 7; slot >= 0; slot--) {
            // The top 8 - chestCount cells are covered. Skill s sits in cell 7 - s, so with
            // chestCount 3, skills 0 to 2 show and skills 3 to 7 are covered.
            if (slot < 8 - chestCount) {
                graphics.drawImage(skillImages[1], margin + 1 - 20 + bonusPoints, panelTop + slot * cellHeight + 1, 20);
            }
        }
        drawBorderGlow(margin + 1 - 20 + bonusPoints, selectedY, cellWidth, cellHeight);
    }

    public void drawPlayerBars() {
        // Status values above 3 draw no bars.
        if (player.status <= 3) {
            graphics.setClip(0, 8, barImages[0].getWidth() / 3, 8 + barImages[0].getHeight());
            // The image holds three frames side by side, and shifting it by whole thirds picks
            // one. With maxHp 90, hp 90 gives 81/30 = 2 and frame 0, hp 40 gives 1 and frame 1,
            // and hp 20 or lower gives 0 and frame 2. maxHp must be at least 3 or this divides by
            // zero.
            graphics.drawImage(barImages[0], (-2 + (player.hp - 9) / (player.maxHp / 3)) * barImages[0].getWidth() / 3, 8, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(barImages[2], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 10, 20);
            graphics.drawImage(barImages[2], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 16, 20);
            graphics.drawImage(barImages[2], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 4, 20);
            // Low health bar blinks.
            if (player.hp > player.maxHp / 3 || animTick % 4 > 1) {
                // The clip width is the filled part: a 60 px bar at hp 45 of 90 shows 30 px. maxMp
                // must be non-zero for the mana bar below, and expPercent is read as 0 to 100.
                graphics.setClip(barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 16, barImages[3].getWidth() * player.hp / player.maxHp, barImages[3].getHeight());
                graphics.drawImage(barImages[3], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 16, 20);
            }
            graphics.setClip(barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 10, barImages[4].getWidth() * player.mp / player.maxMp, barImages[4].getHeight());
            graphics.drawImage(barImages[4], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 10, 20);
            graphics.setClip(barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 4, barImages[5].getWidth() * player.expPercent / 100, barImages[5].getHeight());
            graphics.drawImage(barImages[5], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 4, 20);
        }
    }

    public void drawPauseMenu(int x, int y) {
        drawBorderPanel(effectImages, x, y, windowWidth, windowHeight);
        graphics.setClip(x, y, windowWidth, windowHeight);
        String itemText = "";

        for (int index = 0; index < pauseMenu.length; index++) {
            graphics.setColor(0xffff00);
            itemText = "";
            itemText = pauseMenu[index];
            // The second entry gets the on/off label appended, except in menuMode 3.
            if (menuMode != 3 && index == 1) {
                itemText = pauseMenu[index] + toggleLabels[onOffIndex];
            }
            if (index == menuCursor) {
                drawOutlinedString(itemText, x + 9, y + 10 + index * fontHeight, 0xff0000, 16776960);
            } else {
                graphics.drawString(itemText, x + 9, y + 10 + index * fontHeight, 20);
            }
        }

    }

    public int indexOfTile(int tile) {
        // Returns the first object on this tile that has a script line, or -1. objectIds and
        // dialogLines3 are parallel, and dialogLines3 must be at least as long.
        for (int object = 0; object < objectIds.length; object++) {
            if (tile == objectIds[object] && dialogLines3[object] != null) {
                return object;
            }
        }

        return -1;
    }

    public void handleMove(int direction) {
        if (dialogPending) {
            // The player does not move while actionState is 1, 2 or 3.
            if (player.actionState == 1 || player.actionState == 2 || player.actionState == 3) {
                return;
            }
            player.setDirection(direction);
            focusIndex = -1;
            // This is the tile of the box centre in row-major order, row * mapCols + column, the
            // form compared against objectIds.
            int tileIndex = (player.posY + player.boxOffsetY + player.boxHeight / 2) / tileHeight * mapCols + (player.posX + player.boxOffsetX + player.boxWidth / 2) / tileWidth;
            int objectIndex = indexOfTile(tileIndex);
            // A tile's script fires only when arriving from a different tile, and only in
            // gameState 5.
            if (objectIndex != -1 && lastTileIndex != tileIndex && gameState == 5) {
                loadScriptFile(hud, "/" + dialogLines3[objectIndex]);
                return;
            }
            lastTileIndex = tileIndex;
            byte savedDirection = player.direction;
            // Each entry of player.directions is tried on its own, so a blocked one does not stop
            // the others. The original direction is restored afterwards.
            for (int i = 0; i < player.directions.length; i++) {
                player.faceDirection(player.directions[i]);
                if (canMove(player)) {
                    moveAndRedraw(player.directions[i]);
                }
            }

            player.setDirection((int) savedDirection);
        } else {
            if (gameState == 5 && pakName.equals("/0.pak") && scriptName.equals("/01.s") && !introDone && !hintShown) {
                player.tipText = "\u8BF7\u4F7F\u7528\u7269\u54C1";
            }
            if (gameState == 5 && pakName.equals("/0.pak") && scriptName.equals("/01.s") && !introDone && chestCount == 1) {
                player.tipText = "\u8BF7\u4F7F\u7528\u6CD5\u672F";
            }
            if (player.tipTicks >= 20) {
                player.tipTicks = 0;
            }
        }
    }

    public boolean canMove(Sprite sprite) {
        // charLevel, blocked, touchedTarget and focusIndex are outputs of this call and are reset
        // on every call.
        charLevel = -1;
        blocked = false;
        touchedTarget = false;
        int boxX = sprite.posX + sprite.boxOffsetX;
        int boxY = sprite.posY + sprite.boxOffsetY;
        int nextX = sprite.posX;
        int nextY = sprite.posY;
        switch (sprite.direction) {
            case 1:
                boxY -= sprite.speed;
                nextY -= sprite.speed;
                break;

            case 2:
                boxY += sprite.speed;
                nextY += sprite.speed;
                break;

            case 3:
                // Horizontal steps are twice the speed. moveSprite uses the same factor, so the
                // checked position matches the actual one.
                boxX -= 2 * sprite.speed;
                nextX -= 2 * sprite.speed;
                break;

            case 4:
                boxX += 2 * sprite.speed;
                nextX += 2 * sprite.speed;
                break;

            default:
                break;
        }
        // The bounds test uses the sprite position and full size, while the tile tests below use
        // the collision box. The >= keeps the far edge off the last pixel of the map.
        if (nextX < 0 || nextY < 0 || nextX + sprite.width >= mapCols * tileWidth || nextY + sprite.height >= mapRows * tileHeight) {
            if (sprite.id == 0) {
                focusIndex = -1;
            }
            return false;
        }
        charLevel = 0;
        // There are nine probes over the box: the top and bottom edge centres, the left and right
        // edge middles, the four corners and the centre. Any probe on a blocking tile rejects the
        // move and sets blocked.
        if (!isWalkable((boxX + sprite.boxWidth / 2) / tileWidth, boxY / tileHeight)) {
            blocked = true;
            return false;
        }
        charLevel = 0;
        if (!isWalkable((boxX + sprite.boxWidth / 2) / tileWidth, (boxY + sprite.boxHeight) / tileHeight)) {
            blocked = true;
            return false;
        }
        charLevel = 0;
        if (!isWalkable(boxX / tileWidth, (boxY + sprite.boxHeight / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        charLevel = 0;
        if (!isWalkable((boxX + sprite.boxWidth) / tileWidth, (boxY + sprite.boxHeight / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        charLevel = 0;
        if (!isWalkable(boxX / tileWidth, boxY / tileHeight)) {
            blocked = true;
            return false;
        }
        charLevel = 0;
        if (!isWalkable((boxX + sprite.boxWidth) / tileWidth, boxY / tileHeight)) {
            blocked = true;
            return false;
        }
        charLevel = 0;
        if (!isWalkable((boxX + sprite.boxWidth) / tileWidth, (boxY + sprite.boxHeight) / tileHeight)) {
            blocked = true;
            return false;
        }
        charLevel = 0;
        if (!isWalkable(boxX / tileWidth, (boxY + sprite.boxHeight) / tileHeight)) {
            blocked = true;
            return false;
        }
        charLevel = 0;
        if (!isWalkable((boxX + sprite.boxWidth / 2) / tileWidth, (boxY + sprite.boxHeight / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        // Once set, stays cleared for the remaining sprites.
        boolean clear = true;
        // Overlapping another sprite never makes this return false. It only loads a script or sets
        // touchedTarget and focusIndex. A sprite is tested only if it is visible, has a different
        // id, and is less than two whole tiles away on both axes.
        for (int index = 0; index < spriteCount; index++) {
            if (sprites[index].hidden || !isOnScreen(sprites[index])) {
                continue;
            }
            int tilesApartX = Math.abs(sprites[index].posX - sprite.posX) / tileWidth;
            int tilesApartY = Math.abs(sprites[index].posY - sprite.posY) / tileHeight;
            if (sprites[index].id == sprite.id) {
                continue;
            }
            if (tilesApartX >= 2 || tilesApartY >= 2) {
                continue;
            }
            if (sprites[index].contains(boxX, boxY)) {
                clear = false;
            } else if (sprites[index].contains(boxX + sprite.boxWidth, boxY)) {
                clear = false;
            } else if (sprites[index].contains(boxX, boxY + sprite.boxHeight)) {
                clear = false;
            } else if (sprites[index].contains(boxX + sprite.boxWidth, boxY + sprite.boxHeight)) {
                clear = false;
            } else if (sprites[index].contains(boxX + sprite.boxWidth / 2, boxY + sprite.boxHeight / 2)) {
                clear = false;
            }
            if (clear) {
                continue;
            }
            // For a player-type sprite, each overlapped sprite with hp above 0 becomes the focus
            // and its script is loaded. For any other sprite, only array slot 0 sets
            // touchedTarget.
            if (sprite.type == 1 && sprites[index].hp > 0) {
                focusIndex = sprites[index].id;
                loadScriptFile(hud, sprites[index].scriptPath);
            } else if (sprite.type != 1 && index == 0 && sprite.hp > 0) {
                touchedTarget = true;
                focusIndex = sprite.id;
            }
        }

        return true;
    }

    public void setSpriteDirection(Sprite sprite, byte direction) {
        // Only directions 1 to 4 are passed on; other values leave the sprite unchanged.
        switch (direction) {
            case 1:
                sprite.setDirection(1);
                break;

            case 2:
                sprite.setDirection(2);
                break;

            case 3:
                sprite.setDirection(3);
                break;

            case 4:
                sprite.setDirection(4);
                break;

            default:
                break;
        }
    }

    public void moveSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (sprite.moving) {
            switch (sprite.direction) {
                case 1:
                    sprite.posY -= sprite.speed;
                    break;

                case 2:
                    sprite.posY += sprite.speed;
                    break;

                case 3:
                    // The step is applied with no collision test, so callers use canMove first.
                    sprite.posX -= 2 * sprite.speed;
                    break;

                case 4:
                    sprite.posX += 2 * sprite.speed;
                    break;

                default:
                    break;
            }
        }
    }

    public boolean isWalkable(int tileX, int tileY) {
        if (tileX < 0 || tileX >= mapCols || tileY < 0 || tileY >= mapRows) {
            return false;
        }
        // blockMap and mapFlags are indexed [column][row]. A blockMap value of 0 or below, or a
        // negative flag, blocks the tile.
        if (blockMap[tileX][tileY] <= 0) {
            return false;
        }
        if (mapFlags[tileX][tileY] < 0) {
            return false;
        }
        return true;
    }

    public boolean isOnScreen(Sprite sprite) {
        // cameraX and cameraY are the negated view origin. With cameraX -100 and a screen 240
        // wide, a sprite is horizontally visible when its x is above 100 minus its width and below
        // 340.
        return sprite.posX + sprite.width > -cameraX && sprite.posY + sprite.height > -cameraY && sprite.posX < -cameraX + screenWidth && sprite.posY < -cameraY + screenHeight;
    }
}
