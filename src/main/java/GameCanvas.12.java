import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    public static String[] mainMenuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
    public static String noRecordText = "\u6ca1\u6709\u8bb0\u5f55";
    public static String recordText;
    public static final String[] switchLabels = {"\u5173", "\u5f00"};
    public static final String[] skillMessages = {"没有足够的技能点", "不可以升级！"};
    public static final String[] statLabels = {"生命", "力量", "防御", "内力提升", "需要等级"};
    public static final byte[] keyIndexTable = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
    /** 随机生成的按键序列 */
    public byte[] bufferA = new byte[4];
    /** 玩家输入的按键序列，-1 表示尚未输入 */
    public byte[] inputBuffer = new byte[4];
    public byte bottomBarCount;
    public int barValue;
    /** 技能升级表：[2] 等级上限，[3] 初次学习所需技能点 */
    public static final int[][] levelTable = {{0, 30, 6, 2},{10, 20, 4, 6},{15, 25, 6, 8},{20, 30, 5, 10},{24, 35, 4, 13},{28, 40, 5, 15},{30, 45, 5, 20},{35, 50, 6, 30}};
    public static byte itemKind;
    public static byte dialogIndex2;
    public static byte gameState2;
    public boolean isPaused;
    public boolean isActive;
    public boolean firePressed;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public boolean allowKeysWhenPaused = false;
    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();
    public static Image bgImage2;
    public static Image backgroundImage;
    public static String[] dialogLines2;
    public int dialogIndex;
    public int dialogLineOffset;
    public int charIndex;
    public int characterIndex;
    public boolean dialogDone;
    public static Image[] effectImages;
    public static Image itemImages[];
    public static Image[] actionIcons;
    public static Sprite player;
    public static int spriteCount;
    /**
     * Holds up to 200 sprites. Only the first spriteCount entries are valid.
     */
    public static Sprite sprites[] = new Sprite[200];
    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public static int animTick;
    public static int windowWidth;
    public boolean isHurt;
    public Player bgmPlayer;
    public static Graphics graphics;
    public int drawnStartY;

    /** 按等级区分的可选列表 */
    public static final byte[][] enabledKeys = {
            {0, 1, 2, 5, 6, 7, 10, 13, 14},
            {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}
    };

    public static final byte[] itemSlots = {0, 1, 2, 3, 4, 5, 6, 7};

    public static byte[] equipSlots;
    public static byte[] bagFlags;
    public static byte[] bagItems;
    public static byte[] armSlotFlags;
    public static byte[] bagSlots;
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
    public static int gameState;
    private boolean firstRun = true;
    private boolean itemUsedInScene = false;
    private boolean isLocked = false;
    private boolean isFighting = false;
    private int dialogSlideY;
    private int avatarSlideX;
    public boolean bossSpawned = false;
    public int cutsceneStep = 0;
    public Image[] cutsceneImages;
    public int cinemaBarHeight;
    public int fadeSpeed = 5;
    public boolean flashOn = false;
    public int bgOffset = 0;
    public Image[] burstImages;
    public int flashBarHeight;
    public int speed = 5;
    public int circleRadius;
    public int circleGrowth = 20;
    public int selectedItem = 0;
    public int selectedSkill;
    public int skillPoints;
    public int chestCount = 0;
    public int[] skillLevels = new int[8];
    public int bagSelect = 0;
    public static final String[] characterNames = {"沉香", "孙悟空", "泥鳅精", "黑熊精", "人鱼天师", "神秘人物", "巴姆"};
    public static final String[] faceFiles = {"/rFace", "/girlFace", "/snakeFace", "/bearFace", "/fishFace", "/godFace", "/baMuFace"};
    public String[] creditLines;
    public boolean isAutoAdvance;
    public int actionTarget;
    public String pakName = "";
    public String scriptName = "";

    public void loadCharacter(String name, String text, int characterIndex) {
        int i;
        int found = -1;
        // Names must match exactly. An unknown name only clears firePressed and leaves the dialog
        // state untouched.
        for(i = 0; i < characterNames.length; ++i) {
            if(name.compareTo(characterNames[i]) == 0) {
                found = i;
                break;
            }
        }

        this.firePressed = false;
        if(found != -1) {
            this.characterIndex = characterIndex;
            this.dialogLineOffset = 0;
            this.dialogIndex = 0;
            this.charIndex = 0;
            this.dialogDone = false;
            bgImage2 = this.loadImage(new StringBuffer().append(faceFiles[found]).append(".png").toString());
            backgroundImage = this.loadImage("/p.png");

            // Lines are wrapped to a width 20 pixels narrower than the screen.
            dialogLines2 = wrapText(text, screenWidth - 20);
            this.gameState2 = 8;
            this.dialogSlideY = -10;
            this.avatarSlideX = -10;
            this.isLocked = true;
            this.setScriptState((byte)4);
        }
    }

    public void loadDialog(String text, boolean autoAdvance) {
        this.creditLines = wrapText(text, screenWidth - 20);
        this.isAutoAdvance = autoAdvance;
        this.gameState2 = 12;
        this.setScriptState((byte)4);
    }

    /**
     * 把背包从 start 开始的一页放入显示数组
     * @param start 背包起始索引
     */
    public void loadBagPage(int start) {
        // start + bagFlags.length must not exceed bagItems.length.
        for(int i = 0; i < this.bagFlags.length; ++i) {
            this.bagFlags[i] = this.bagItems[start + i];
        }
    }

    public void loadDeckPage(int start) {
        for(int i = 0; i < this.armSlotFlags.length; ++i) {
            this.armSlotFlags[i] = this.bagSlots[start + i];
        }
    }

    public void fillChoicesFromItems(int start) {
        for(int i = 0; i < this.bagSlotsExtra.length; ++i) {
            // Ids are stored plus one so that 0 can mean an empty choice. Positions past the end
            // of the list are zeroed.
            if(i + start < itemSlots.length) {
                this.bagSlotsExtra[i] = (byte)(itemSlots[i + start] + 1);
            } else {
                this.bagSlotsExtra[i] = 0;
            }
        }

    }

    public void fillChoicesFromTable(int start) {
        int table = 0;
        // Levels above 5 read the second row of enabledKeys.
        if(player.level > 5) {
            table = 1;
        }

        for(int i = 0; i < this.bagSlotsExtra.length; ++i) {
            if(i + start < enabledKeys[table].length) {
                this.bagSlotsExtra[i] = (byte)(enabledKeys[table][i + start] + 1);
            } else {
                this.bagSlotsExtra[i] = 0;
            }
        }

    }

    public void updateState() {
        // Both icon arrays are dropped on every call, whatever the state, so nothing may draw them
        // afterwards without reloading them.
        effectImages = null;
        actionIcons = null;
        System.gc();
        boolean ok;
        int i;
        switch(gameState2) {
            case 18:
                if(actionResult == 0) {
                    int valuegg = 0;
                    if(bagIndex < 4) {
                        // Indices below 4 are equipped slots being taken off. Otherwise the cursor
                        // minus the scroll offset picks the entry on the displayed bag page.
                        ok = storeEquipped(bagIndex);
                    } else {
                        ok = equipItem(bagCursor - bagScroll);
                    }

                    // On failure gameState2 stays 18 and a message dialog is shown instead.
                    if(!ok) {
                        showMessageDialog(2);
                        break;
                    }

                    gameState2 = 17;

                } else {
                    gameState2 = 17;
                }
                break;
            case 19:
                if (bagSelect == 0) {
                    gameState2 = 23;
                } else {
                    if (actionResult == 0) {
                        if (skillLevels[selectedSkill] == 0) {
                            // First learning costs column 3 of the skill's row and sets level 1,
                            // clamped to the cap. chestCount counts learned skills and never
                            // exceeds the eight table rows.
                            if (skillPoints >= levelTable[selectedSkill][3]) {
                                ++skillLevels[selectedSkill];
                                if (skillLevels[selectedSkill] > levelTable[selectedSkill][2]) {
                                    skillLevels[selectedSkill] = levelTable[selectedSkill][2];
                                }

                                skillPoints -= levelTable[selectedSkill][3];
                                ++chestCount;
                                if (chestCount > 8) {
                                    chestCount = 8;
                                }

                                if (skillPoints < 0) {
                                    skillPoints = 0;
                                }

                                gameState2 = 23;
                            } else {
                                showMessageDialog(-2);
                            }
                        } else if (skillPoints > skillLevels[selectedSkill] && skillLevels[selectedSkill] < levelTable[selectedSkill][2]) {
                            ++skillLevels[selectedSkill];
                            skillPoints -= skillLevels[selectedSkill];
                            gameState2 = 23;
                        } else {
                            showMessageDialog(-2);
                        }
                    } else {
                        gameState2 = 23;
                    }
                }
                break;
            case 21:
                if(actionResult == 0) {
                    applyCardEffect(this.armSlotFlags[this.armCursor - this.animFrame * 3] - 1);
                    bagSlots[armCursor] = 0;
                    loadDeckPage(animFrame * 2);
                }
                gameState2 = 20;
                break;
            case 27:
                if (actionResult == 0) {
                    if (itemKind == 25) {
                        // Selling returns half the price in column 5 with integer division, so a
                        // price of 15 gives 7. Slot ids are 1-based and 0 marks an empty slot.
                        player.gold += skillStats[bagSlots[cursorB] - 1][5] / 2;
                        bagSlots[cursorB] = 0;
                        loadDeckPage(bagColumns * 2);
                    } else if (itemKind == 26) {
                        player.gold += itemStats[bagItems[cursorB] - 1][5] / 2;
                        bagItems[cursorB] = 0;
                        loadBagPage(bagColumns * 2);
                    }
                }
                gameState2 = dialogIndex2;
                break;
            case 28:
                if (actionResult == 0) {
                    int result = 0;
                    boolean done = false;
                    if (itemKind == 25) {
                        for (i = 0; i < bagSlots.length; i++) {
                            if (bagSlots[i] == 0) {
                                // Buying uses only the first empty slot. If gold is short, result
                                // 1 is set and nothing changes. If there is no empty slot, result
                                // 2 is set. The chosen id sits at battleTurn - choiceStride * 2 in
                                // the current choice page.
                                if (player.gold < skillStats[bagSlotsExtra[battleTurn - choiceStride * 2] - 1][5]) {
                                    result = 1;
                                } else {
                                    bagSlots[i] = bagSlotsExtra[battleTurn - choiceStride * 2];
                                    player.gold -= skillStats[bagSlotsExtra[battleTurn - choiceStride * 2] - 1][5];
                                }
                                done = true;
                                break;
                            }
                        }
                        if (done) {
                            loadDeckPage(bagColumns * 2);
                        } else {
                            result = 2;
                        }
                    } else if (itemKind == 26) {
                        for (i = 0; i < bagItems.length; i++) {
                            if (bagItems[i] == 0) {
                                if (player.gold < itemStats[bagSlotsExtra[battleTurn - choiceStride * 2] - 1][5]) {
                                    result = 1;
                                } else {
                                    bagItems[i] = bagSlotsExtra[battleTurn - choiceStride * 2];
                                    player.gold -= itemStats[bagSlotsExtra[battleTurn - choiceStride * 2] - 1][5];
                                }
                                done = true;
                                break;
                            }
                        }
                        if (done) {
                            loadBagPage(bagColumns * 2);
                        } else {
                            result = 2;
                        }
                    }
                    if (result == 1) {
                        showMessageDialog(1);
                    } else if (result == 2) {
                        showMessageDialog(3);
                    } else {
                        // Only a completed purchase returns to the state saved in dialogIndex2. A
                        // failure leaves the state to the message dialog.
                        gameState2 = dialogIndex2;
                    }
                } else {
                    gameState2 = dialogIndex2;
                }
                break;
            default:
                break;
        }
    }

    public boolean storeEquipped(int slot) {
        boolean saved = false;

        int i;
        // Takes the first empty bag slot. When the bag is full nothing changes and false is
        // returned.
        for(i = 0; i < this.bagItems.length; ++i) {
            if(this.bagItems[i] == 0) {
                this.bagItems[i] = equipSlots[slot];
                if(slot == 1) {
                    player.armorStyle = 0;
                }

                saved = true;
                break;
            }
        }

        if(saved) {
            // Stats are removed while the id is still in equipSlots, and only then is the slot
            // cleared.
            this.applyItemStats(equipSlots[slot] - 1, -1);
            equipSlots[slot] = 0;
            loadBagPage(bagScroll);
            return true;
        } else {
            return false;
        }
    }

    public boolean equipItem(int index) {
        // Column 0 of an item row is its equipment slot and column 6 its required level. index
        // addresses the displayed page while bagCursor addresses the whole bag, so the page must
        // have been loaded at bagScroll.
        int slot = itemStats[bagFlags[index] - 1][0];
        if(player.level >= itemStats[bagFlags[index] - 1][6]) {
            if(equipSlots[slot] == 0) {
                equipSlots[slot] = bagFlags[index];
                this.bagItems[this.bagCursor] = 0;
                this.applyItemStats(equipSlots[slot] - 1, 1);
            } else {
                byte prev = equipSlots[slot];
                // The old item's stats are removed before the new id is written, because
                // applyItemStats reads the id it is given from equipSlots.
                this.applyItemStats(equipSlots[slot] - 1, -1);
                equipSlots[slot] = bagFlags[index];
                this.bagItems[this.bagCursor] = prev;
                this.applyItemStats(equipSlots[slot] - 1, 1);
            }

            // Items 5 to 7 in slot 1 set armorStyle to 1 to 3. Other items in that slot keep the
            // previous style.
            if(slot == 1 && equipSlots[slot] - 1 >= 5 && equipSlots[slot] - 1 <= 7) {
                player.armorStyle = equipSlots[slot] - 1 - 4;
            }

            loadBagPage(bagScroll);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 加上或减去装备效果
     * @param item 装备索引
     * @param sign 1 为穿上，-1 为卸下
     */
    public void applyItemStats(int item, int sign) {
        // Slot type 1 changes only attack. Types 0, 2 and 3 change max hp, defense and luck from
        // the same columns.
        switch(itemStats[item][0]) {
            case 0:
                player.maxHp += sign * itemStats[item][1];
                player.defense += sign * itemStats[item][3];
                player.luck += sign * itemStats[item][4];
                break;
            case 1:
                player.attack += sign * itemStats[item][2];
                break;
            case 2:
                player.maxHp += sign * itemStats[item][1];
                player.defense += sign * itemStats[item][3];
                player.luck += sign * itemStats[item][4];
                break;
            case 3:
                player.maxHp += sign * itemStats[item][1];
                player.defense += sign * itemStats[item][3];
                player.luck += sign * itemStats[item][4];
                break;
            default:
                break;
        }

    }

    public void applyCardEffect(int index) {
        // Type 0 moves hp by column 1 and type 1 moves mp by column 4, both through clamping
        // helpers.
        switch(skillStats[index][0]) {
            case 0:
                addAttack(skillStats[index][1]);
                break;
            case 1:
                addHealth(skillStats[index][4]);
                break;
            default:
                break;
        }

        // The flag is set only in state 5, while script /01.s of /0.pak runs and firstRun is
        // false.
        if (gameState == 5 && pakName.equals("/0.pak") && scriptName.equals("/01.s") && !firstRun) {
            itemUsedInScene = true;
        }
    }

    public void addAttack(int amount) {
        // hp is kept within 0 to maxHp, and negative amounts are allowed.
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        } else if (player.hp < 0) {
            player.hp = 0;
        }
    }

    public void addHealth(int amount) {
        // mp is kept within 0 to maxMp, and negative amounts are allowed.
        player.mp += amount;
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        } else if (player.mp < 0) {
            player.mp = 0;
        }

    }

    public void addPower(int amount) {
        // rage is kept within 0 to 100.
        player.rage += amount;
        if (player.rage > 100) {
            player.rage = 100;
        } else if (player.rage < 0) {
            player.rage = 0;
        }

    }

    /**
     * Returns false only when bagSlots has no entries.
     */
    public boolean addCard(byte card) {
        for(int i = 0; i < this.bagSlots.length; ++i) {
            // 放进空格
            if(bagSlots[i] == 0) {
                bagSlots[i] = card;
                return true;
            }

            // 已满时先使用第一格，再把新的放进去
            if(i + 1 == this.bagSlots.length) {
                this.applyCardEffect(this.bagSlots[0] - 1);
                this.bagSlots[0] = card;
                return true;
            }
        }
        return false;
    }

    public void pushBag(byte item) {
        for(int i = 0; i < this.bagItems.length; ++i) {
            if(this.bagItems[i] == 0) {
                this.bagItems[i] = item;
                break;
            }

            // A full bag shifts every entry one place left, dropping bagItems[0], and puts the new
            // item last. The outer loop then ends because i is already the last index.
            if(i + 1 == this.bagItems.length) {
                for(int j = 0; j < this.bagItems.length; ++j) {
                    if(j + 1 == this.bagItems.length) {
                        this.bagItems[j] = item;
                        break;
                    }

                    this.bagItems[j] = this.bagItems[j + 1];
                }
            }
        }

    }

    public int totalCostForLevel(int level) {
        int total = 0;
        for(int lv = 1; lv < level; ++lv) {
            // Every pass adds the same term, which is computed from level rather than lv, so the
            // result is (level - 1) times that term. For level 12 the term is 20 + 100 + 2 * 20 =
            // 160, which gives 1760. Level 1 gives 0.
            total += 20 + level / 10 * 100 + (level - level / 10 * 10) * (10 + level / 10 * 10);
        }
        return total;
    }

    /**
     * 升级
     * @param level 当前等级
     */
    public boolean tryLevelUp(int level) {
        // Experience is never deducted on level-up, so nextLevelExp acts as a cumulative threshold
        // compared against total exp.
        player.nextLevelExp = this.totalCostForLevel(player.level);
        if(player.exp < player.nextLevelExp) {
            return false;
        }
        ++player.level;
        skillPoints += 4; // 一级提升4个技能点

        // 先卸下装备效果，提升基础属性后再加回去
        byte[] previous = new byte[4];
        for(int k = 0; k < 4; ++k) {
            previous[k] = equipSlots[k];
            if(equipSlots[k] > 0) {
                applyItemStats(equipSlots[k] - 1, -1);
            }
        }

        // Growth uses the level passed in, which the callers shown give as the level before the
        // increment. With integer division, level 5 adds 20 + 10 = 30 max hp and 10 + 5 = 15 max
        // mp.
        player.maxHp += (20 + 20 * level / 10);
        player.maxMp += (10 + 10 * level / 10);

        player.attack++;
        player.defense++;
        // Equipment bonuses are removed at this point, so hp and mp are refilled to the base
        // maxima. The bonuses re-added below raise maxHp but leave hp as set here.
        player.hp = player.maxHp;
        player.mp = player.maxMp;

        for(int k = 0; k < 4; ++k) {
            if(previous[k] > 0) {
                applyItemStats(previous[k] - 1, 1);
            }
        }
        return true;
    }

    public static int[][] waveX = {
            {21,40,58,89,110,126,147,167},
            {13,30,10,20,47,78,90,93,122,129,159},
            {0,29,56,59,58,60,81,78,83,110}};

    public static int[][] waveY = {
            {97,107,113,104,117,108,97,113},
            {208,176,143,92,103,108,85,55,62,29,31},
            {140,144,142,130,94,77,54,21,7,4}};

    /* simple wave control*/
    public boolean isAnimating=false;
    public Image[] cursorFrames;
    public int cursorX, cursorY=0;
    public int charCount;
    public int startX;
    public int endX;

    public void drawWave ()
    {
        if(isAnimating)
        {
            // cursorY selects one of the three paths. The wave stops once every point of that path
            // has been reached.
            if (cursorX >= waveX[ cursorY ].length)
            {
               stopWave ();
               return;
            }

            // 随机位置的闪烁帧
            for(int a=0;a<20;a++)
            {
                // The unsigned shift makes the value non-negative, so the modulo gives 0 to
                // screenWidth - 1.
                int x=(random.nextInt()>>> 1)%GameCanvas.screenWidth;
                int y=(random.nextInt()>>> 1)%GameCanvas.screenHeight;
                // Frame 1 holds two halves side by side. Clipping to half its width and shifting
                // by the parity of endX alternates between the halves on each call.
                graphics.setClip(x,y,cursorFrames[1].getWidth()/2,cursorFrames[1].getHeight());
                graphics.drawImage(cursorFrames[1],x-(endX % 2) * cursorFrames[1].getWidth()/2,y,20);
            }
            endX++;

            //draw the wave
            int scrolner = 0;
            // Draws from the last point back over cursorX + 1 points. The newest point uses frame
            // 0 and the trail uses frame 1. Rows of waveX and waveY must have the same length.
            for(int a = waveX[ cursorY ].length - 1; a >= waveX[ cursorY ].length - 1 - cursorX; a--)
            {
                if(a == waveX[ cursorY ].length - 1 - cursorX)
                {
                    scrolner = 0;
                }
                else
                {
                    scrolner = 1;
                }
                graphics.setClip(charCount + cameraX + waveX[ cursorY ][a], startX + cameraY + waveY[ cursorY ][a],
                        cursorFrames[scrolner].getWidth(), cursorFrames[scrolner].getHeight());
                graphics.drawImage(cursorFrames[scrolner], charCount + cameraX + waveX[ cursorY ][a],
                        startX + cameraY + waveY[ cursorY ][a], 20);
            }

            // cursorX advances every second animTick.
            if(animTick % 2 == 0)
            {
                cursorX++;
            }
        }
    }

    public void stopWave()
    {
        isAnimating = false;
        // cursorFrames is nulled here, so drawWave must not run again until frames are loaded and
        // isAnimating is set.
        cursorFrames = null;
        System.gc();
    }

    public void initCode()
    {
        firePressed=true;
        bossSpawned=true;
        barValue=0;
        cutsceneStep = 0;
        circleRadius = 0;
        bottomBarCount=0;
        inputBuffer[0] = -1; inputBuffer[1] = -1;  inputBuffer[2] = -1; inputBuffer[3] = -1;
        for(int a = 0; a < 4; a++)
        {
            // Four random digits form the code the player must repeat. inputBuffer holds -1 until
            // each key is entered.
            bufferA[ a ] = (byte)(Math.abs(random.nextInt()) % 10);
        }
        cinemaBarHeight = 0;
        this.cutsceneImages = new Image[1];
        cutsceneImages[ 0 ] = loadImage("/mg9.png");
    }


    public void updateCode()
    {
        if(bossSpawned)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if(cutsceneStep == 0){
//              开始播放幕布
                if(cinemaBarHeight < 40)
                {
                    cinemaBarHeight += fadeSpeed;
                }
                if (cinemaBarHeight >= 40)
                {
                    allowKeysWhenPaused=true;
                    // 输入时限
                    if (barValue < 80){
                        barValue++;
                    } else {
                        endCodeStage();
                    }

                    // 输入的键码是否与 bufferA[ ] 的键码匹配
                    if(inputBuffer[ bottomBarCount ] == bufferA[ bottomBarCount ]){
                        bottomBarCount++;
                        //全部匹配了
                        if (bottomBarCount > 3) {
                            cutsceneStep = 1;
                            isFighting = true;
                            bottomBarCount = 0;
                        }
                    } else if ( (bottomBarCount == 0 && inputBuffer[ bottomBarCount ] != -1) || (inputBuffer[ bottomBarCount ] != bufferA[ bottomBarCount ] && inputBuffer[ bottomBarCount ] != -1) ){
                        endCodeStage();
                    }
                }
            } else {
                graphics.setColor(0xffffff);
                if(cutsceneStep == 1){
//                  扩散的圆圈
                    if(circleRadius >= screenHeight /2){
                        cutsceneStep = 2;
                    } else {
                        circleRadius += circleGrowth;
                        graphics.drawArc(player.posX + cameraX + player.width / 2 - circleRadius / 2, player.posY + cameraY + player.height / 2 - circleRadius / 2, circleRadius, circleRadius, 0, 360);
                    }
                } else if(cutsceneStep >= 2 && cutsceneStep < 20){
                    cutsceneStep++;
//                  生成技能特效
                    if(cutsceneStep % 2 == 0){
                        for(int a=0;a<6;a++)
                        {
                            // random.nextInt() % n keeps the sign, so offsets go both ways. With
                            // screenWidth 240, x is posX - 80 plus anything from -119 to 119.
                            this.addEffect(new ShotPattern(cutsceneImages[0], player.posX + random.nextInt() % (screenWidth / 2) - screenWidth / 3, player.posY + random.nextInt() % (screenHeight / 2), 0, 13, player.direction, (byte)1, player));
                        }
                        return;
                    }
                }
//              如果结束
                else if (cutsceneStep >= 20)
                {
                    endCodeStage();
                }
            }
        }
    }

    public void endCodeStage()
    {
        bossSpawned=false;
        this.cutsceneImages=null;
        System.gc();
        firePressed=false;
        allowKeysWhenPaused=false;

        /* 结束*/
        player.rage=0;

        Sprite e;
        for (int i = 0; i < spriteCount; i++) {
            e = sprites[i];

            if (isFighting)
            {
                // Damage lands only after a full code match has set isFighting, and only on live,
                // on-screen sprites of types 5 to 13. With attack 20 and defense 8 the hit is 3 *
                // 12 = 36.
                if (e.type >= 5 && e.type <= 13 && !e.isDead)
                {
                    if (isOnScreen( e ))
                    {
                        sprites[ i ].hp -= 3 * (player.attack - sprites[ i ].defense);
                        if (sprites[ i ].hp < 0) {
                            sprites[ i ].hp = 0;

                            if (e.type != 0) {
                                sprites[ i ].isDead = true;
                            }

                            player.exp += sprites[i].attack;
                            addHealth(5);
                            if (tryLevelUp(player.level)) {
                            }

                            addHitEffect(sprites[ i ]);
                        } else {
                            sprites[ i ].hitAttack = player.attack;
                            if (sprites[ i ].hurtTimer >= 20) {
                                sprites[ i ].hurtTimer = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    public void updateEffect()
    {
        if(flashOn)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if(bgOffset == 0){
//              开始播放幕布
                if(flashBarHeight < 40)
                {
                    flashBarHeight+=speed;
                }
                if (flashBarHeight >= 40)
                {
                    allowKeysWhenPaused=true;
                    // 输入时限
                    if (barValue < 80){
                        barValue++;
                    } else {
                        endEffect();
                    }

                    // 输入的键码是否与 bufferA[ ] 的键码匹配
                    if(inputBuffer[ bottomBarCount ] == bufferA[ bottomBarCount ]){
                        bottomBarCount++;
                        //全部匹配了
                        if (bottomBarCount > 3) {
                            bgOffset = 1;
                            bottomBarCount = 0;
                        }
                    } else if ( (bottomBarCount == 0 && inputBuffer[ bottomBarCount ] != -1) || (inputBuffer[ bottomBarCount ] != bufferA[ bottomBarCount ] && inputBuffer[ bottomBarCount ] != -1) ){
                        endEffect();
                    }
                }
            } else {
                graphics.setColor(0xffffff);
                if(bgOffset == 1){
//                  扩散的圆圈
                    if(circleRadius >= screenHeight /2){
                        bgOffset = 2;
                    } else {
                        circleRadius += circleGrowth;
                        graphics.drawArc(player.posX + cameraX + player.width / 2 - circleRadius / 2, player.posY + cameraY + player.height / 2 - circleRadius / 2, circleRadius, circleRadius, 0, 360);
                    }
                } else if(bgOffset >= 2 && bgOffset < 20){
                    bgOffset++;
                    if(bgOffset % 2 == 0){
                        // Every even step flashes a filled circle around the player, sized by
                        // mapCols and mapRows plus 20 pixels.
                        graphics.fillArc(player.posX + cameraX - 10, player.posY + cameraY - 10, mapCols +20, mapRows +20, 0, 360);
                    }

//                  生成技能特效
                    for(int a=0;a<4;a++)
                    {
                        // Eight shots are added per frame during steps 2 to 19. Each is scattered
                        // up to half the sprite size plus 4 around its centre.
                        this.addEffect(new ShotPattern(burstImages[0], player.posX + player.width / 2 + random.nextInt() % (player.width / 2 + 5), player.posY + player.height / 2 + random.nextInt() % (player.height / 2 + 5), 0, -2, player.direction, (byte)1, player));
                        this.addEffect(new ShotPattern(burstImages[1], player.posX + player.width / 2 + random.nextInt() % (player.width / 2 + 5), player.posY + player.height / 2 + random.nextInt() % (player.height / 2 + 5), 0, -2, player.direction, (byte)1, player));
                    }
                    return;
                }
//              如果结束
                else if(bgOffset >= 20)
                {
                    endEffect();
                }
            }
        }
    }

    public void endEffect()
    {
        flashOn=false;
        this.burstImages=null;
        System.gc();
        firePressed=false;
        allowKeysWhenPaused=false;
    }
}
