import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Outside menuMode 3 the main menu cursor values are 0 new, 1 continue, 2 sound, 3 help, 4
     * about and 5 exit.
     */
    public static String[] mainMenuItems = { "新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏" };
    public static String statusText;
    public static String infoText;
    public static final String[] shopNames = { "物品店铺", "装备店铺" };
    /**
     * Outside menuMode 3 the pause cursor values are 0 back, 1 sound, 2 save and 3 exit.
     */
    public static String[] pauseMenu = { "返回游戏", "声音：", "保存游戏", "退出游戏" };
    public static final String[] onOffLabels = { "关", "开" };
    public static final String[] upgradeMessages = { "没有足够的技能点", "不可以升级！" };
    public static final String[] statNames = { "血", "内力" };
	public byte[] bufferA = new byte[4];
    public byte[] buffer4 = new byte[4];
    public byte bottomBarCount;
    public static final int[][] levelTable = { { 0, 30, 6, 2 }, { 10, 20, 4, 6 }, { 15, 25, 6, 8 }, { 20, 30, 5, 10 },
            { 24, 35, 4, 13 }, { 28, 40, 5, 15 }, { 30, 45, 5, 20 }, { 35, 50, 6, 30 } };
    public static byte cursorPanel;
    public static byte itemKind;
    public static byte dialogIndex2;
	public static byte gameState2;
    public boolean isPaused;
    public boolean pressedKeyB;
    public boolean isActive;
    public boolean downPressed;
    /**
     * This is the MIDP system face, bold style, medium size. All text widths and line heights here
     * come from this font.
     */
    public static final Font font = Font.getFont(0, 1, 0);
    public static final int fontHeight = GameCanvas.font.getHeight();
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
    public boolean dialogDone;
    public static Image[] introImages;
    public static Image[] menuCursorImages;
    public static Image[] effectImages;
	public static Image barImage;
	public static Image arrowImage2;
	public static Image numberImage;
	public static Image boxImage;
	public static Image boxIndexImage;
	public static Image armImage;
    public static Image[] actionIcons;
    public static Image arrowImage;
    public static Image[] boxFrames;
    public static Image roleEquipImage;
    public static Image[] animFrames;
    public static Sprite player;
    public int focusIndex;
    public int gold;
    public int menuCursor = 0;
    public static String[] dialogLines;
    public static int windowWidth;
    public static int windowHeight;
    public boolean isHurt;
    public long lastTime;
    public long currentTime;
    public int keyCode;
    public int drawnStartX;
    public static int menuMode;
    public BackgroundScroller backgroundScroller;
    public BackgroundScroller optionButton;
    public BackgroundScroller exitButton;
    public BackgroundScroller equipPanel;
    public BackgroundScroller boxPanel;
    public BackgroundScroller battlePanel;
    public BackgroundScroller aboutButton;
	public static byte[] equipSlots;
	public static byte[] bagFlags;
	public static byte[] bagItems;
	public static byte[] armSlotFlags;
	public static byte[] bagSlots;
	public static byte[] bagSlotsExtra;
    public static byte[] armSlots;
	public static int equipTab;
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
    public boolean canSave = false;
    private boolean idleReady = true;
    public boolean bossSpawned = false;
    public int selectedSkill2 = 0;
    public int bonusPoints = 0;
    public int nameScroll = 0;
    public int selectedItem = 0;
    public int cardCount = 0;
    public int cardPick = 0;
    public static int fogAlpha = 0;
    public static int itemPanelState = 0;
    public int selectedSkill;
    public int skillLabelWidth;
    public int itemLabelWidth;
    /**
     * One level per skill index 0..7, read when building the skill label.
     */
    public int[] skillLevels = new int[8];
    public int bagSelect = 0;
    public int mapIndex = 0;
    public boolean exitRequested;

    // Handles the pending key press according to the current game state
    public void processInput() {
        while(!this.isHurt) return;
        
        // The method runs only while isHurt is set. When allowKeysWhenPaused is true, every key
        // goes to the digit buffer below instead of the state handlers.
        if (!this.allowKeysWhenPaused) {
            // gameState2 is static, so reading it through this is the same field as
            // GameCanvas.gameState2.
            switch(this.gameState2) {
                // Any key leaves state 2 for the main menu.
                case 2:
                    GameCanvas.gameState2 = 4;
                    break;
                // Reading a help/about text
                case 3:
                	// Close on the back key or fire
                    if (this.keyCode == -7 || GameCanvas.toGameKey(this.keyCode) == -5) {
                        GameCanvas.dialogLines = null;
                        GameCanvas.effectImages = null;
                        GameCanvas.gameState2 = 4;
                    }
                    break;
                // Main menu
                case 4:
                	// Menu without the sound entry
                    if (GameCanvas.menuMode == 3) {             
                        switch(GameCanvas.toGameKey(this.keyCode)) {
                        	// Fire
                            case -5:
                                switch(this.menuCursor) {
                                	// New Game
                                    case 0:
                                        // The menu images are dropped before the game loads, and
                                        // System.gc() asks the runtime to reclaim them.
                                        GameCanvas.menuCursorImages = null;
                                        GameCanvas.introImages = null;
                                        System.gc();
                                        this.initGame(false);
                                        break;
                                	// Old Game
                                    case 1:
                                        // Continue works only when canSave is set. Otherwise fire
                                        // does nothing here.
                                        if (this.canSave) {
                                            GameCanvas.menuCursorImages = null;
                                            GameCanvas.introImages = null;
                                            this.exitRequested = true;
                                            this.initGame(true);
                                        }
                                        break;
                                	// Game Help / About
                                    case 2:    
                                    case 3:
                                        // A failed load ends the loop silently, so later slots
                                        // stay null. If list3.png fails, slots 3..7 are null.
                                        try {
                                            GameCanvas.effectImages = new Image[8];
                                            for(int i = 0; i < GameCanvas.effectImages.length; ++i) {
                                                GameCanvas.effectImages[i] = Image.createImage("/list" + i + ".png");
                                            }
                                        } catch (Exception e) {
                                        }
                                        // Subtracting 2 maps help to text 0 and about to text 1.
                                        // The text is wrapped 20 pixels narrower than the screen.
                                        GameCanvas.dialogLines = this.wrapText(GameCanvas.storyAndHelpTexts[this.menuCursor - 2], GameCanvas.screenWidth - 20);
                                        this.listIndex = 0;
                                        GameCanvas.gameState2 = 3;
                                        break;
                                    // Exit game
                                    case 4:
                                        this.iApp.quit();
                                        break;
                                }
                                break;
                            // Down arrow
                            case -2:
                                if (++this.menuCursor > GameCanvas.mainMenuItems.length - 1) {
                                    this.menuCursor = 0;
                                }
                                break;
                            // Up Arrow
                            case -1:
                                if (--this.menuCursor < 0) {
                                    this.menuCursor = GameCanvas.mainMenuItems.length - 1;
                                }
                                break;
                        }
                    } else {
                        switch(GameCanvas.toGameKey(this.keyCode)) {
                            case -5:
                                switch(this.menuCursor) {
                                	// New Game
                                    case 0:
                                        GameCanvas.menuCursorImages = null;
                                        GameCanvas.introImages = null;
                                        System.gc();
                                        this.initGame(false);
                                        break;
                                	// Old Game
                                    case 1:
                                        if (this.canSave) {
                                            GameCanvas.menuCursorImages = null;
                                            GameCanvas.introImages = null;
                                            this.exitRequested = true;
                                            this.initGame(true);
                                        }
                                        break;
                                	// Sound: on or off
                                    case 2:
                                        this.toggleMusic();
                                        break;
                               	 	// Game Help / About
                                    case 3:
                                    case 4:
                                        try {
                                            GameCanvas.effectImages = new Image[8];
                                            for(int i = 0; i < GameCanvas.effectImages.length; ++i) {
                                                GameCanvas.effectImages[i] = Image.createImage("/list" + i + ".png");
                                            }
                                        } catch (Exception e) {
                                        }

                                        // Subtracting 3 skips the sound entry at index 2, so help
                                        // and about still read texts 0 and 1.
                                        GameCanvas.dialogLines = this.wrapText(GameCanvas.storyAndHelpTexts[this.menuCursor - 3], GameCanvas.screenWidth - 20);
                                        this.listIndex = 0;
                                        GameCanvas.gameState2 = 3;
                                        break;
	                             // Exit game
                                    case 5:
                                        this.iApp.quit();
                                }
                                break;
                            case -2:
                                if (++this.menuCursor > GameCanvas.mainMenuItems.length - 1) {
                                    this.menuCursor = 0;
                                }
                                break;
                            case -1:
                                if (--this.menuCursor < 0) {
                                    this.menuCursor = GameCanvas.mainMenuItems.length - 1;
                                }
                        }
                    }
                    break;
                default:
                    break;
                // In game
                case 6:
                    // This switch uses the raw keyCode rather than toGameKey, so it lists both the
                    // negative codes and the digit keys. Codes 48..57 are the characters '0'..'9',
                    // 35 is '#' and 42 is '*'.
                    switch(this.keyCode) {
                        case -7:
                            try {
                                GameCanvas.effectImages = new Image[8];
                                for(int i = 0; i < GameCanvas.effectImages.length; ++i) {
                                    GameCanvas.effectImages[i] = Image.createImage("/list" + i + ".png");
                                }
                            } catch (Exception e) {
                            }
                            // The window is sized to the widest pause label plus 18 pixels. Its
                            // height is one font line per entry plus 20, for example 16 * 4 + 20 =
                            // 84.
                            GameCanvas.windowWidth = GameCanvas.font.stringWidth(GameCanvas.pauseMenu[0]);
                            for(int i = 0; i < GameCanvas.pauseMenu.length; ++i) {
                                if (GameCanvas.font.stringWidth(GameCanvas.pauseMenu[i]) > GameCanvas.windowWidth) {
                                    GameCanvas.windowWidth = GameCanvas.font.stringWidth(GameCanvas.pauseMenu[i]);
                                }
                            }
                            GameCanvas.windowWidth += 18;
                            GameCanvas.windowHeight = GameCanvas.fontHeight * GameCanvas.pauseMenu.length + 20;
                            this.menuCursor = 0;
                            GameCanvas.gameState2 = 11;
                            break;

                        case -6:
                            if (this.player.state == 0) {
                            	this.initMenu();
                            }
                            break;
                        case -5:
                        case 53:
                            this.currentTime = System.currentTimeMillis();
                            // Any direction except 3 marks its entry in keyPressed. The checks
                            // below give index 2 priority over 1 over 0, which map to states 3, 2
                            // and 1. A state changes only from state 0.
                            if (this.player.direction != 3) {
                                this.player.keyPressed[this.player.direction] = true;
                            }
                            if (this.player.state <= 3) {
                                if (this.player.state == 0) {
                                    if (this.player.keyPressed[2]) {
                                        this.player.setState((byte) 3);
                                    } else if (this.player.keyPressed[1]) {
                                        this.player.setState((byte) 2);
                                    } else if (this.player.keyPressed[0]) {
                                        this.player.setState((byte) 1);
                                    }
                                }
                            }
                            // lastTime gets the same time as currentTime, the moment of this
                            // press.
                            this.lastTime = this.currentTime;
                            break;
                        // Each direction sets a different pair of flags. 6 sets isPaused and
                        // downPressed, 4 sets pressedKeyB and isActive, 8 sets pressedKeyB and
                        // downPressed, and 2 sets isPaused and isActive. The pair identifies the
                        // key, not any single flag.
                        case -4:
                        case 54:
                            this.isPaused = true;
                            this.downPressed = true;
                            break;
                        case -3:
                        case 52:
                            this.pressedKeyB = true;
                            this.isActive = true;
                            break;
                        case -2:
                        case 56:
                            this.pressedKeyB = true;
                            this.downPressed = true;
                            break;
                        case -1:
                        case 50:
                            this.isPaused = true;
                            this.isActive = true;
                            break;
                        case 35:
                            this.useItemSlot(this.selectedItem);
                            break;
                        case 42:
                            this.castSkill(this.selectedSkill2);
                            break;
                        // Key 0
                        case 48:
                            // The hp test is exact: any value other than 100 blocks this, and so
                            // does an already spawned boss.
                            if (!this.bossSpawned && this.player.hp == 100) {
                                this.initCode();
                                this.showMessage("请按照屏幕上方提示按键发动必杀。");
                            }
                            break;
                        case 49:
                            // Keys 1 and 7 cycle selectedSkill2 through 0..7 with wraparound, one
                            // value per entry of skillLevels.
                            if (++this.selectedSkill2 > 7) {
                                this.selectedSkill2 = 0;
                            }

                            this.nameScroll = 0;
                            // This value is 5 minus the skill name's pixel width, so any name
                            // wider than 5 pixels gives a negative value. A 40-pixel name gives
                            // -35.
                            this.bonusPoints = 5 - GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.selectedSkill2][0]);
                            GameCanvas.fogAlpha = 0;
                            // The label width covers the name, the level number and "级", plus 10
                            // pixels. A 56-pixel string gives 66.
                            this.skillLabelWidth = GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.selectedSkill2][0] + this.skillLevels[this.selectedSkill2] + "级") + 10;
                            break;
                        case 51:
                            if (++this.selectedItem > 7) {
                                this.selectedItem = 0;
                            }
                            this.cardPick = 0;
                            // The item panel is reset whenever the item changes. On a 176-pixel
                            // screen cardCount starts at 158.
                            this.cardCount = GameCanvas.screenWidth - 18;
                            GameCanvas.itemPanelState = 0;
                            this.itemLabelWidth = GameCanvas.font.stringWidth(GameCanvas.itemTable2[this.selectedItem][0]) + 10;
                            break;
                        case 55:
                            if (--this.selectedSkill2 < 0) {
                                this.selectedSkill2 = 7;
                            }
                            this.nameScroll = 0;
                            this.bonusPoints = 5 - GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.selectedSkill2][0]);
                            GameCanvas.fogAlpha = 0;
                            this.skillLabelWidth = GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.selectedSkill2][0] + this.skillLevels[this.selectedSkill2] + "级") + 10;
                            break;
                        case 57:
                            if (--this.selectedItem < 0) {
                                this.selectedItem = 7;
                            }

                            this.cardPick = 0;
                            this.cardCount = GameCanvas.screenWidth - 18;
                            GameCanvas.itemPanelState = 0;
                            this.itemLabelWidth = GameCanvas.font.stringWidth(GameCanvas.itemTable2[this.selectedItem][0]) + 10;
                            break;
	                        default:
	                            break;
                    }
                    break;
                // Dialog
                case 8:
                	// If dialog is not done then do nothing
                    if (this.dialogDone) {
                    	// Last page reached: close the dialog
                        if (this.dialogIndex + this.dialogLineOffset >= GameCanvas.dialogLines2.length - 1) {
                            this.focusIndex = -1;
                            GameCanvas.bgImage2 = null;
                            GameCanvas.backgroundImage = null;
                            System.gc();
                            this.setScriptState((byte) 3);
                            GameCanvas.gameState2 = 6;
                        } else {
                            // Advance two lines
                            this.dialogDone = false;
                            // Pages hold two lines, so the next page starts two lines on, with
                            // typing restarted from its first character.
                            this.dialogIndex += 2;
                            this.dialogLineOffset = 0;
                            this.charIndex = 0;
                        }
                    }
                    break;
                case 11:
                	// (Pause) Menu 
                    switch(GameCanvas.toGameKey(this.keyCode)) {
                    	// back
                        case -7:
                            this.menuCursor = 0;
                            GameCanvas.effectImages = null;
                            GameCanvas.gameState2 = 6;
                            break;
                        default:
                            break;
                        case -5:
                            // Menu without the sound entry
                            if (GameCanvas.menuMode == 3) {
                                // With menuMode 3 the pause menu has no sound entry, so save and
                                // exit sit at 1 and 2 instead of 2 and 3.
                                switch(this.menuCursor) {
                                	// Back
                                    case 0:
                                        this.menuCursor = 0;
                                        GameCanvas.effectImages = null;
                                        GameCanvas.gameState2 = 6;
                                    	break;
                                	// Save game
                                    case 1:
                                        this.showMessageDialog(4);
                                    	break;
                                	// Exit game
                                    case 2:
                                        // Java zero-fills the new arrays, so none of the abandoned
                                        // run's slots stay in them when the main menu returns.
                                        GameCanvas.equipSlots = new byte[4];
                                        GameCanvas.bagItems = new byte[36];
                                        GameCanvas.bagSlots = new byte[36];
                                        GameCanvas.armSlots = new byte[12];
                                        this.releaseResources(true);
                                        this.loadMenuImages();
                                    	break;
                                }
                            } else {
                                switch(this.menuCursor) {
                                case 0:
                                	// Back
                                    GameCanvas.effectImages = null;
                                    this.menuCursor = 0;
                                    GameCanvas.gameState2 = 6;
                                    break;
                                case 1:
                                	// (Toggle) Music: on or off
                                    this.toggleMusic();
                                    break;
                                case 2:
                                	// Save game
                                    this.showMessageDialog(4);
                                    break;
                                case 3:
                                	// Exit game
                                    GameCanvas.equipSlots = new byte[4];
                                    GameCanvas.bagItems = new byte[36];
                                    GameCanvas.bagSlots = new byte[36];
                                    GameCanvas.armSlots = new byte[12];
                                    this.releaseResources(true);
                                    this.loadMenuImages();
		                            break;
		                        }
                            }
                            break;
                        // pressedDown:
                        case -2:
                            if (++this.menuCursor > GameCanvas.pauseMenu.length - 1) {
                                this.menuCursor = 0;
                            }
                            break;
                        // pressedUp:
                        case -1:
	                        if (--this.menuCursor < 0) {
	                            this.menuCursor = GameCanvas.pauseMenu.length - 1;
	                        }
	                        break;
                    }
                    break;
                case 12:
                    this.setScriptState((byte) 3);
                    GameCanvas.gameState2 = 6;
                    break;
                case 15:
                    // Every key goes to the menu scroller first. Back also sends it -6.
                    this.backgroundScroller.setKey(this.keyCode);
                    switch(GameCanvas.toGameKey(this.keyCode)) {
	                    case -7:
                            this.backgroundScroller.setKey(-6);
                            break;
	                    // All other keys
	                    default:
                            break;
						case -5:
                            // Each page builds its own panel, sends -6 to the menu scroller and
                            // sets both gameState2 and nextState to the page's state: 0→16, 1→17,
                            // 2→20, 3→23, 4→24.
                            switch (this.backgroundScroller.page) {
	                            case 0:
	                                GameCanvas.barImage = this.loadImage(this.player.imageName);
	                                GameCanvas.arrowImage2 = this.loadImage("/roleState.png");
	                                GameCanvas.numberImage = this.loadImage("/number.png");
	                                this.exitButton = new BackgroundScroller(GameCanvas.animFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                	this.backgroundScroller.setKey(-6);
                                	GameCanvas.gameState2 = 16;
                                    this.backgroundScroller.nextState = 16;
                                    break;
                            	case 1:
                                    GameCanvas.equipTab = 0;
                                    GameCanvas.bagIndex = 0;
                                	this.loadBagPage(0);
                                    GameCanvas.arrowImage = this.loadImage("/equipImg.png");
                                    GameCanvas.roleEquipImage = this.loadImage("/roleEquip.png");
                                    GameCanvas.boxImage = this.loadImage("/box.png");
                                    GameCanvas.boxIndexImage = this.loadImage("/boxIndex.png");
                                    GameCanvas.boxFrames = new Image[3];
                                    GameCanvas.boxFrames[0] = this.loadImage("/bx0.png");
                                    GameCanvas.boxFrames[1] = this.loadImage("/bx1.png");
                                    GameCanvas.boxFrames[2] = this.loadImage("/bx2.png");
                                    this.equipPanel = new BackgroundScroller(GameCanvas.animFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                	this.backgroundScroller.setKey(-6);
                                	GameCanvas.gameState2 = 17;
                                    this.backgroundScroller.nextState = 17;
                                    break;
                            	case 2:
                                    GameCanvas.animFrame = 0;
                                    GameCanvas.armCursor = 0;
                                    // Nine flags cover the three visible rows of three columns in
                                    // state 20. The array is recreated before the first deck page
                                    // is loaded.
                                    GameCanvas.armSlotFlags = new byte[9];
                                	this.loadDeckPage(0);
                                    GameCanvas.armImage = this.loadImage("/arm.png");
                                    GameCanvas.boxImage = this.loadImage("/box.png");
                                    GameCanvas.boxIndexImage = this.loadImage("/boxIndex.png");
                                    GameCanvas.boxFrames = new Image[3];
                                    GameCanvas.boxFrames[0] = this.loadImage("/px0.png");
                                    GameCanvas.boxFrames[1] = this.loadImage("/px1.png");
                                    GameCanvas.boxFrames[2] = this.loadImage("/px2.png");
                                    this.boxPanel = new BackgroundScroller(GameCanvas.animFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                	this.backgroundScroller.setKey(-6);
                                	GameCanvas.gameState2 = 20;
                                    this.backgroundScroller.nextState = 20;
                                    break;
                            	case 3:
                                    this.optionButton = new BackgroundScroller(GameCanvas.animFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                	this.backgroundScroller.setKey(-6);
                                    this.selectedSkill = 0;
                                    this.skillLabelWidth = GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.selectedSkill][0]) + 10;
                                	GameCanvas.gameState2 = 23;
                                    	this.backgroundScroller.nextState = 23;
                                    	break;
	                            case 4:
	                                // The current map's task text is wrapped to 100 pixels.
	                                GameCanvas.dialogLines = this.wrapText(GameCanvas.taskTexts[this.mapIndex], 100);
	                                this.aboutButton = new BackgroundScroller(GameCanvas.animFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, 20, (byte) 2);
	                                this.backgroundScroller.setKey(-6);
	                                GameCanvas.gameState2 = 24;
                            		this.backgroundScroller.nextState = 24;
                            		break;
                            }
                            break;
                    }
                    break;
                case 16:
                	// Role status
                	if (this.keyCode == -7) {
                        this.initMenu();
                		this.exitButton.setKey(-6);
                        this.exitButton.nextState = 15;
                	}
                	break;
                case 17:
                	// Show Equipment
                    this.keyCode = GameCanvas.toGameKey(this.keyCode);
                    if (this.keyCode == -7) {
                        // Going back gives the panel key -6 and nextState 15, and sets page to 1,
                        // the entry that opened this screen.
                        this.initMenu();
                		this.equipPanel.setKey(-6);
                        this.equipPanel.nextState = 15;
                		this.backgroundScroller.page = 1;
                	} else if (this.keyCode == -1) {
                        // bagIndex 0..3 selects one of the four equipSlots. A value of 4 means the
                        // cursor is in the bag list, where bagCursor moves instead. Up from the
                        // bag returns to slot 3.
                        if (GameCanvas.bagIndex < 4) {
                            if (--GameCanvas.bagIndex < 0) {
                                GameCanvas.bagIndex = 0;
                            }
                        } else {
                            GameCanvas.bagIndex = 3;
                        }
                    } else if (this.keyCode == -2) {
                        // Down from slot 3 reaches 4 and enters the bag list. It never goes past
                        // 4.
                        if (GameCanvas.bagIndex < 4) {
                            ++GameCanvas.bagIndex;
                        }
                    } else if (this.keyCode == -3) {
                        if (GameCanvas.bagIndex < 4) {
                            if (--GameCanvas.bagIndex < 0) {
                                GameCanvas.bagIndex = 0;
                            }
                        } else {
                            if (--GameCanvas.bagCursor < 0) {
                                GameCanvas.bagCursor = 0;
                            }

                            // The window follows the cursor back up once the cursor moves above
                            // its first entry, and the page is reloaded.
                            if (GameCanvas.bagCursor < GameCanvas.bagScroll) {
                                --GameCanvas.bagScroll;
                                if (GameCanvas.bagScroll < 0) {
                                    GameCanvas.bagScroll = 0;
                                }

                                this.loadBagPage(GameCanvas.bagScroll);
                            }
                        }
                    } else if (this.keyCode == -4) {
                        if (GameCanvas.bagIndex < 4) {
                            if (GameCanvas.bagIndex < 4) {
                                ++GameCanvas.bagIndex;
                            }
                    	} else {
                            // bagCursor stays within the 36 bag entries, 0..35.
                            if (++GameCanvas.bagCursor > 35) {
                                GameCanvas.bagCursor = 35;
                            }

                            // Three bag entries are visible starting at bagScroll. The window
                            // moves when the cursor is more than 2 past it. bagScroll stops at 33,
                            // so the last window is 33..35.
                            if (GameCanvas.bagCursor - GameCanvas.bagScroll > 2) {
                                ++GameCanvas.bagScroll;
                                if (GameCanvas.bagScroll > 33) {
                                    GameCanvas.bagScroll = 33;
                                }

                                this.loadBagPage(GameCanvas.bagScroll);
                            }
                    	}
                	} else if (this.keyCode == -5) {
                        boolean hasItem = false;
                        if (GameCanvas.bagIndex < 4) {
                            // A value of 1 or more counts as an item. Zero or a negative byte
                            // leaves the detail dialog closed.
                            if (GameCanvas.equipSlots[GameCanvas.bagIndex] >= 1) {
                                hasItem = true;
                            }
                    	} else if (GameCanvas.bagFlags[GameCanvas.bagCursor - GameCanvas.bagScroll] >= 1) {
                            hasItem = true;
                    	}

                        if (hasItem) {
                            this.showDetailDialog(0);
                            GameCanvas.gameState2 = 18;
                    	}
                	}
                	break;
	            case 18:
	                // Detail dialogs share one pattern. Left and right set actionResult to 0 or 1,
	                // fire or key 5 (code 53) confirms through updateState, and back returns to
	                // the screen that opened the dialog.
	                if (this.keyCode == -7) {
	                    GameCanvas.actionIcons = null;
	                	GameCanvas.gameState2 = 17;
                	} else if (this.keyCode == -3) {
	                    GameCanvas.actionResult = 0;
                	} else if (this.keyCode == -4) {
	                    GameCanvas.actionResult = 1;
                	} else if ((this.keyCode == -5) || (this.keyCode == 53)) {
                		this.updateState();
                	}
                	break;
	            case 19:
	                if (this.keyCode == -7) {
	                    GameCanvas.effectImages = null;
	                    GameCanvas.actionIcons = null;
	                	GameCanvas.gameState2 = 23;
                	} else if (this.keyCode == -3) {
                		// In state 19 the two-way choice is offered only when bagSelect is 1.
                		if (this.bagSelect == 1) {
	                        GameCanvas.actionResult = 0;
                        }
                	} else if (this.keyCode == -4) {
                		if (this.bagSelect == 1) {
	                        GameCanvas.actionResult = 1;
                        }
                	} else if ((this.keyCode == -5) || (this.keyCode == 53)) {
                		this.updateState();
                	}
                	break;
                case 20:
                    this.keyCode = GameCanvas.toGameKey(this.keyCode);
                    if (this.keyCode == -7) {
                        this.initMenu();
                        this.boxPanel.setKey(-6);
                        this.boxPanel.nextState = 15;
                        this.backgroundScroller.page = 2;
                    } else if (this.keyCode == -1) {
                        // The grid has three columns, so a step of 3 moves one row. A move off
                        // either end is undone, so armCursor stays in 0..bagSlots.length - 1.
                        GameCanvas.armCursor -= 3;
                        if (GameCanvas.armCursor < 0) {
                            GameCanvas.armCursor += 3;
                    	}

                        // animFrame is the first visible row and three rows are visible. The page
                        // is reloaded from index animFrame * 3.
                        if (GameCanvas.armCursor / 3 < GameCanvas.animFrame) {
                            --GameCanvas.animFrame;
                            if (GameCanvas.animFrame < 0) {
                                GameCanvas.animFrame = 0;
                            }

                            this.loadDeckPage(GameCanvas.animFrame * 3);
                    	}
                	} else if (this.keyCode == -2) {
                        GameCanvas.armCursor += 3;
                        if (GameCanvas.armCursor > GameCanvas.bagSlots.length - 1) {
                            GameCanvas.armCursor -= 3;
                    	}

                        if (GameCanvas.armCursor / 3 - GameCanvas.animFrame > 2) {
                            ++GameCanvas.animFrame;
                            if (GameCanvas.animFrame > (GameCanvas.bagSlots.length - 1) / 3) {
                                GameCanvas.animFrame = (GameCanvas.bagSlots.length - 1) / 3;
                    	}

                            this.loadDeckPage(GameCanvas.animFrame * 3);
                    	}
                	} else if (this.keyCode == -3) {
                        // armCursor / 3 * 3 is the first index of the current row, so left and
                        // right stay inside it. For armCursor 7 the row is 6..8.
                        if (GameCanvas.armCursor > GameCanvas.armCursor / 3 * 3) {
                            --GameCanvas.armCursor;
                    	}
                	} else if (this.keyCode == -4) {
                        if (GameCanvas.armCursor < GameCanvas.armCursor / 3 * 3 + 2) {
                            ++GameCanvas.armCursor;
                    	}
                	} else if ((this.keyCode == -5) && (GameCanvas.armSlotFlags[GameCanvas.armCursor - GameCanvas.animFrame * 3] >= 1)) {
                        this.showDetailDialog(1);
                        GameCanvas.gameState2 = 21;
                	}
                	break;
                case 21:
                    if(this.keyCode == -7) {
                        GameCanvas.actionIcons = null;
                        GameCanvas.gameState2 = 20;
                	} else if (this.keyCode == -3) {
                        GameCanvas.actionResult = 0;
                	} else if (this.keyCode == -4) {
	                    GameCanvas.actionResult = 1;
                	} else if ((this.keyCode == -5) || (this.keyCode == 53)) {
                		this.updateState();
                	}
                	break;
                case 23:
                	this.keyCode = GameCanvas.toGameKey(this.keyCode);
                	if (this.keyCode == -5) {
                        this.showDetailDialog(-1);
                		GameCanvas.gameState2 = 19;
                	} else if (this.keyCode == -7) {
                        this.initMenu();
                		this.optionButton.setKey(-6);
                        this.optionButton.nextState = 15;
                		this.backgroundScroller.page = 3;
                	} else if (this.keyCode == -1) {
                        // Up raises selectedSkill and down lowers it, both held in 0..7.
                        ++this.selectedSkill;
                        if (this.selectedSkill > 7) {
                            this.selectedSkill = 7;
                    	}
                	} else if (this.keyCode == -2) {
                        --this.selectedSkill;
                        if (this.selectedSkill < 0) {
                            this.selectedSkill = 0;
                    	}
                	} else if (this.keyCode == -3) {
                        // Left and right move by 3 between 0..2 and 3..5. Skills 6 and 7 have no
                        // horizontal move.
                        if (this.selectedSkill >= 3 && this.selectedSkill <= 5) {
                            this.selectedSkill -= 3;
                    	}
                	} else if (this.keyCode == -4) {
                        if (this.selectedSkill <= 2) {
                            this.selectedSkill += 3;
                    	}
                	}
                	break;
	            case 24:
	            	if (this.keyCode == -7) {
	                    this.initMenu();
	                	this.aboutButton.setKey(-6);
	                    this.aboutButton.nextState = 15;
	                	this.backgroundScroller.page = 4;
	            	}
	            	break;
                case 25:
                case 26:
                	// Item selection state
                	this.keyCode = GameCanvas.toGameKey(this.keyCode);
                    // Each panel keeps its own cursor and top visible row. Panel 0 uses cursorB
                    // and bagColumns, and panel 1 uses battleTurn and choiceStride. Both are
                    // copied into locals and only the active panel's pair is written back, except
                    // when the cursor crosses panels.
                    int menuCount = 0;
                    int menuIndex = 0;
                    if (GameCanvas.cursorPanel == 0) {
                        menuCount = GameCanvas.cursorB;
                        menuIndex = GameCanvas.bagColumns;
                	} else {
                        menuCount = GameCanvas.battleTurn;
                        menuIndex = GameCanvas.choiceStride;
                	}

                    // picIdx keeps the cursor from before the move, so picIdx / 2 * 2 is the first
                    // index of its two-column row. For picIdx 7 that is 6, and the row holds 6 and
                    // 7.
                    int picIdx = menuCount;
                    if (this.keyCode == -7) {
                		this.battlePanel.setKey(-6);
                	} else if (this.keyCode == -5) {
                        if (GameCanvas.cursorPanel == 0) {
                            if (GameCanvas.itemKind == 25) {
                                // Flag arrays are indexed relative to the window as menuCount -
                                // menuIndex * 2, which runs 0..5 for three rows of two. A flag of
                                // 1 or more marks an occupied slot. Detail modes are 2 and 4 for
                                // the left panel and 3 and 5 for the right, chosen by state 25 or
                                // 26.
                                if (GameCanvas.armSlotFlags[menuCount - menuIndex * 2] >= 1) {
                                    this.showDetailDialog(2);
                            	}
                			} else if (GameCanvas.itemKind == 26 && GameCanvas.bagFlags[menuCount - menuIndex * 2] >= 1) {
                                this.showDetailDialog(4);
                        	}
                		} else if (GameCanvas.cursorPanel == 1 && GameCanvas.bagSlotsExtra[menuCount - menuIndex * 2] >= 1) {
                            if (GameCanvas.itemKind == 25) {
                                this.showDetailDialog(3);
                		} else if (GameCanvas.itemKind == 26) {
                                this.showDetailDialog(5);
		                    }
		                }
                	} else if (this.keyCode == -4) {
                        // Column 0 steps to column 1. From column 1 the value reaches rowStart +
                        // 2, which means the cursor is leaving the row to the right.
                        if (menuCount < picIdx / 2 * 2 + 2) {
                            ++menuCount;
                    	}

                        if (GameCanvas.cursorPanel == 0) {
                            if (menuCount >= picIdx / 2 * 2 + 2) {
                                GameCanvas.cursorB = picIdx / 2 * 2 + 1;
                                GameCanvas.bagColumns = menuIndex;
                                // Crossing into the right-hand panel keeps the same visible row.
                                // Example: cursorB 7 with bagColumns 2 is row 3, which is visible
                                // row 1; with choiceStride 4 the new battleTurn is 4 * 2 + (3 - 2)
                                // * 2 = 10, row 5, which is also visible row 1 of that panel.
                                GameCanvas.battleTurn = GameCanvas.choiceStride * 2 + (GameCanvas.cursorB / 2 - GameCanvas.bagColumns) * 2;
                                GameCanvas.cursorPanel = 1;
                    		} else {
                                GameCanvas.cursorB = menuCount;
                                GameCanvas.bagColumns = menuIndex;
                    		}
                		} else {
                            // No panel lies to the right of panel 1, so the cursor is held at
                            // column 1.
                            if (menuCount >= picIdx / 2 * 2 + 2) {
                                menuCount = picIdx / 2 * 2 + 1;
                    	}

                    	GameCanvas.battleTurn = menuCount;
                    	GameCanvas.choiceStride = menuIndex;
                		}
                	} else if (this.keyCode == -3) {
                        // For a cursor inside its row this test always holds, so left always steps
                        // back. From column 0 the result is rowStart - 1, which means the cursor
                        // is leaving the row to the left.
                        if (menuCount >= picIdx / 2 * 2) {
                            --menuCount;
                    	}

                        if (GameCanvas.cursorPanel == 1) {
                            if (menuCount < picIdx / 2 * 2) {
                                GameCanvas.battleTurn = picIdx / 2 * 2;
                                GameCanvas.choiceStride = menuIndex;
                                // This mirrors the rightward crossing and lands in column 1 of the
                                // left panel on the same visible row. Example: battleTurn 10 with
                                // choiceStride 4 and bagColumns 2 gives cursorB = 2 * 2 + (5 - 4)
                                // * 2 + 1 = 7.
                                GameCanvas.cursorB = GameCanvas.bagColumns * 2 + (GameCanvas.battleTurn / 2 - GameCanvas.choiceStride) * 2 + 1;
                                GameCanvas.cursorPanel = 0;
                    		} else {
                                GameCanvas.battleTurn = menuCount;
                                GameCanvas.choiceStride = menuIndex;
                    		}
                		} else {
                            // No panel lies to the left of panel 0, so the cursor is held at
                            // column 0.
                            if (menuCount < picIdx / 2 * 2) {
                                menuCount = picIdx / 2 * 2;
                    	}

                    	GameCanvas.cursorB = menuCount;
                    	GameCanvas.bagColumns = menuIndex;
                		}
                	} else if (this.keyCode == -2) {
                        // A step of 2 moves one row. A step past the last index of bagSlots is
                        // undone, so with 36 slots the cursor stays in 0..35.
                        menuCount += 2;
                        if (menuCount > GameCanvas.bagSlots.length - 1) {
                            menuCount -= 2;
                    	}

                        // Three rows are visible. The window scrolls once the cursor's row is more
                        // than 2 below menuIndex. With 36 slots the top row is capped at (36 - 1)
                        // / 2 - 2 = 15, so the last window shows rows 15 to 17.
                        if (menuCount / 2 - menuIndex > 2) {
                            ++menuIndex;
                            if (menuIndex > (GameCanvas.bagSlots.length - 1) / 2 - 2) {
                                menuIndex = (GameCanvas.bagSlots.length - 1) / 2 - 2;
                    	}

                            // The visible page is reloaded from its first index, menuIndex * 2.
                            // State 26 reads loadBagPage on the left and fillChoicesFromTable on
                            // the right. State 25 uses loadDeckPage and fillChoicesFromItems.
                            if (GameCanvas.cursorPanel == 0) {
                                if (this.gameState2 == 26) {
                                    this.loadBagPage(menuIndex * 2);
                            	} else {
                                    this.loadDeckPage(menuIndex * 2);
                            	}
                        	} else if (this.gameState2 == 26) {
                                this.fillChoicesFromTable(menuIndex * 2);
                        	} else {
                                this.fillChoicesFromItems(menuIndex * 2);
                    		}
		                }

                        if (GameCanvas.cursorPanel == 0) {
                            GameCanvas.cursorB = menuCount;
                            GameCanvas.bagColumns = menuIndex;
                		} else {
                            GameCanvas.battleTurn = menuCount;
                            GameCanvas.choiceStride = menuIndex;
                		}
                	} else if (this.keyCode == -1) {
                        menuCount -= 2;
                        if (menuCount < 0) {
                            menuCount += 2;
                    	}

                        // The window scrolls up once the cursor's row rises above the top visible
                        // row, and the top row never goes below 0.
                        if (menuCount / 2 < menuIndex) {
                            --menuIndex;
                            if (menuIndex < 0) {
                                menuIndex = 0;
                    	}

                            if (GameCanvas.cursorPanel == 0) {
                                if (this.gameState2 == 26) {
                                    this.loadBagPage(menuIndex * 2);
                            	} else {
                                    this.loadDeckPage(menuIndex * 2);
                            	}
                        	} else if (this.gameState2 == 26) {
                                this.fillChoicesFromTable(menuIndex * 2);
                        	} else {
                                this.fillChoicesFromItems(menuIndex * 2);
                    		}
		                }

                        if (GameCanvas.cursorPanel == 0) {
                            GameCanvas.cursorB = menuCount;
                            GameCanvas.bagColumns = menuIndex;
                		} else {
                            GameCanvas.battleTurn = menuCount;
                            GameCanvas.choiceStride = menuIndex;
                		}
                	}
                	break;
                case 27:
                case 28:
                    if (this.keyCode == -7) {
                        // States 27 and 28 return to whichever state was saved in dialogIndex2.
                        GameCanvas.gameState2 = GameCanvas.dialogIndex2;
                	} else if (this.keyCode == -3) {
                        GameCanvas.actionResult = 0;
                	} else if (this.keyCode == -4) {
                        GameCanvas.actionResult = 1;
                	} else if ((this.keyCode == -5) || (this.keyCode == 53)) {
                		this.updateState();
                	}
                	break;
                    case 29:
                    case 30:
                    case 31:
                    case 34:
                        // These states react only to fire, and they return to the state saved in
                        // dialogIndex2.
                        if (this.keyCode == -5) {
			                GameCanvas.effectImages = null;
                            GameCanvas.gameState2 = GameCanvas.dialogIndex2;
                    }
	                break;
            }
        }
        
        
        
        // Digit keys store their number in the input buffer
        else {
            // Only digit keys write here, into buffer4[bottomBarCount]. bottomBarCount must stay
            // in 0..3 for the 4-entry buffer. Other keys are ignored.
            switch(this.keyCode) {
            case 48:
                this.buffer4[this.bottomBarCount] = 0;
                break;
            case 49:
                this.buffer4[this.bottomBarCount] = 1;
                break;
            case 50:
                this.buffer4[this.bottomBarCount] = 2;
                break;
            case 51:
                this.buffer4[this.bottomBarCount] = 3;
                break;
            case 52:
                this.buffer4[this.bottomBarCount] = 4;
                break;
            case 53:
                this.buffer4[this.bottomBarCount] = 5;
                break;
            case 54:
                this.buffer4[this.bottomBarCount] = 6;
                break;
            case 55:
                this.buffer4[this.bottomBarCount] = 7;
                break;
            case 56:
                this.buffer4[this.bottomBarCount] = 8;
                break;
            case 57:
                this.buffer4[this.bottomBarCount] = 9;
            }
        }

        // Clearing isHurt last means each stored keyCode is handled once, whichever branch ran.
        this.isHurt = false;
	}
}
