import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
   public static String[] mainMenuItems = {"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u58f0\u97f3\uff1a",
         "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
   public static String statusText;
   public static String infoText;
   public static String[] pauseMenu = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u4fdd\u5b58\u6e38\u620f",
         "\u9000\u51fa\u6e38\u620f"};
   public static final String[] toggleLabels = {"\u5173", "\u5f00"};
   public static final String[] skillMessages = {"\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u70b9",
         "\u4e0d\u53ef\u4ee5\u5347\u7ea7\uff01"};
   public static final String[] spellMessages = {"\u4e0d\u80fd\u4f7f\u7528\u6b64\u6cd5\u672f\uff01",
         "\u6cd5\u529b\u4e0d\u591f\uff01"};
   public static final String[] statNames = {"\u8840", "\u5185\u529b"};
   public static String[] extraTextsA;
   public static String[] extraTextsB;
   public static final String[] itemColumnHeaders = {"ID", "\u9053\u5177\u540d\u5b57", "\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1",
         "\u5185\u529b", "\u4f69\u5e26\u90e8\u4f4d", "\u9053\u5177\u63cf\u8ff0"};
   public static final String[][] itemTable2 = {{"\u699b\u5b50", "\u4f7f\u7528\u7269\u54c1",
         "\u8fde\u677e\u9f20\u90fd\u7231\u5403\u7684\u575a\u679c\uff0c\u6ca1\u4e1c\u897f\u5403\u65f6\u52c9\u5f3a\u53ef\u4ee5\u679c\u8179\u3002"},
         {"\u767d\u841d\u535c", "\u4f7f\u7528\u7269\u54c1",
         "\u841d\u535c\u5c31\u70ed\u8336\uff0c\u5927\u592b\u6ee1\u8857\u722c\u3002"},
         {"\u7ea2\u82f9\u679c", "\u4f7f\u7528\u7269\u54c1",
         "\u8272\u5f69\u9c9c\u8273\u5473\u9053\u53c8\u597d\u7684\u597d\u4e1c\u897f\u3002"},
         {"\u4e1c\u5761\u8098\u5b50", "\u4f7f\u7528\u7269\u54c1",
         "\u7edd\u5bf9\u7684\u7f8e\u5473\uff0c\u82ac\u9999\u56db\u6ea2\uff0c\u662f\u597d\u5473\u53c8\u8fc5\u901f\u8865\u5145\u4f53\u529b\u7684\u597d\u4e1c\u897f\u554a\u3002"},
         {"\u82b1\u9732\u8349", "\u4f7f\u7528\u7269\u54c1",
         "\u56de\u590d\u4f53\u529b\uff0c\u4f7f\u4eba\u7cbe\u795e\u723d\uff0c\u53d1\u6325\u66f4\u5927\u7684\u5a01\u529b\u3002"},
         {"\u56db\u53f6\u8349", "\u4f7f\u7528\u7269\u54c1",
         "\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u4f53\u6c14\uff0c\u6548\u679c\u66f4\u597d\u3002"},
         {"\u96ea\u83b2\u8349", "\u4f7f\u7528\u7269\u54c1",
         "\u836f\u4e2d\u738b\u540e\uff0c\u662f\u767e\u5e74\u4e00\u5f97\u7684\u5b9d\u836f\u3002"},
         {"\u7ea2\u83b2\u8349", "\u4f7f\u7528\u7269\u54c1",
         "\u975e\u5e38\u73cd\u8d35\u7684\u836f\u8349,\u662f\u96ea\u83b2\u4e2d\u7684\u6781\u54c1,\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u9b54\u529b\u3002"}};
   public static final byte[] itemIds = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
   public static final byte[] indexBytes = {0, 1, 2, 3, 4, 5, 6, 7};
   public byte[] bufferA = new byte[4];
   public byte[] buffer4 = new byte[4];
   public byte bottomBarCount;
   public int hudLeft;
   public byte firewoodCount = 0;
   public static final int[][] itemStats = {{0, 3, 0, 20, 5, 10, 0}, {0, 10, 0, 20, 10, 30, 5}, {0, 20, 0, 20, 20, 80, 10},
         {1, 0, 10, 0, 0, 15, 0}, {1, 0, 20, 0, 0, 30, 5}, {1, 0, 40, 0, 0, 50, 10}, {1, 0, 60, 0, 0, 80, 15},
         {1, 0, 100, 0, 0, 120, 20}, {2, 5, 0, 20, 5, 10, 0}, {2, 15, 0, 35, 8, 20, 5}, {2, 30, 0, 40, 10, 40, 10},
         {2, 60, 0, 60, 20, 80, 15}, {2, 100, 0, 80, 40, 130, 20}, {3, 8, 0, 20, 5, 20, 0},
         {3, 15, 0, 20, 10, 50, 10}, {3, 30, 0, 20, 25, 90, 20}};
   public static final int[][] skillStats = {{0, 20, 0, 0, 0, 10}, {0, 30, 0, 0, 0, 20}, {0, 60, 0, 0, 0, 30},
         {0, 100, 0, 0, 0, 40}, {1, 0, 0, 0, 20, 15}, {1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 60, 30},
         {1, 0, 0, 0, 80, 35}};
   public static final int[][] levelTable = {{0, 30, 6, 2}, {10, 20, 4, 6}, {15, 25, 6, 8}, {20, 30, 5, 10}, {24, 35, 4, 13},
         {28, 40, 5, 15}, {30, 45, 5, 20}, {35, 50, 6, 30}};
   public static byte cursorPanel;
   public static byte itemKind;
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
   /**
    * Both fonts are the same: system face, bold, medium size.
    */
   public static final Font font = Font.getFont(0, 1, 0);
   public static final Font defaultFont = Font.getFont(0, 1, 0);
   public static final int fontHeight = font.getHeight();
   public static final int largeFontHeight = defaultFont.getHeight();
   public static boolean debugMode = false;
   public boolean allowKeysWhenPaused = false;
   private Thread gameThread;
   public static long frameDelay;
   public static Item resourcePak;
   public static Item fallbackPak;
   public static int screenWidth;
   public static int screenHeight;
   public int tickCount = 0;
   public int comboCount = 0;
   public static Random random = new Random();
   public static Image bgImage2;
   public static Image[] dialogRectImages;
   public static Image backgroundImage;
   public static Image bgImage;
   public static Image frameImage;
   public static String[] dialogLines2;
   public int dialogIndex;
   public int dialogLineOffset;
   public int charIndex;
   public int characterIndex;
   public boolean dialogDone;
   public static Image attackImage;
   public static Image cursorImage;
   public static Image logoImage;
   public static Image[] introImages;
   public static Image[] menuCursorImages;
   public static Image[] buttonImages;
   public static Image cornerIcon;
   public static Image[] lotusImages;
   public static Image[] charImages;
   public static Image[] effectImages;
   public static Image[] skillImages;
   public static Image[] itemImages;
   public static Image[] iconImages;
   public static Image gridBackground;
   public static Image barImage;
   public static Image arrowImage2;
   public static Image numberImage;
   public static Image boxImage;
   public static Image boxIndexImage;
   public static Image armImage;
   public static Image bannerImage;
   public static Image[] actionIcons;
   public static Image arrowImage;
   public static Image[] boxFrames;
   public static Image roleEquipImage;
   public static Image[] animFrames;
   public static Image[] barImages;
   public static byte onOffIndex = 1;
   public static int mapWidth = 400;
   public byte moveDir = 0;
   public byte[][] blockMap;
   public byte[][] mapFlags;
   public static byte[] spriteData;
   public static byte tileSize = 28;
   public Image mapImage;
   public static Sprite player;
   public static int sceneIndex;
   public static int effectCount;
   public static Sprite[] sprites = new Sprite[200];
   public static ShotPattern[] effects = new ShotPattern[200];
   public byte selectedSlot = 2;
   public int panelY;
   public int playerX;
   public int playerY;
   public int cameraX;
   public int cameraY;
   public int mapCols;
   public int mapRows;
   public int col;
   public static byte loadStep;
   public static byte imageCacheSize = 20;
   /**
    * Both cache arrays are sized when the class loads; changing imageCacheSize afterwards does not
    * resize them.
    */
   public static String[] imageKeys = new String[imageCacheSize];
   public static Image[] imageCache = new Image[imageCacheSize];
   public int currentHP2;
   public int maxHP;
   public boolean blocked;
   public boolean effectFlag;
   public int hitFrame;
   public int gold;
   public String currentScene;
   public int special;
   public int maxSpeed = 6;
   public boolean isVisible = true;
   public static int animTick;
   public int menuCursor = 0;
   public static String[] dialogLines;
   /**
    * Room for five text lines plus 26 pixels.
    */
   public static final int listHeight = fontHeight * 5 + 26;
   public static int windowWidth;
   public static int windowHeight;
   public int animFrame2;
   public int delay;
   public static boolean hasSaveData;
   public boolean isSelected;
   public boolean isHurt;
   public long prevKeyTime;
   public long keyTime;
   public long lastTime;
   public long currentTime;
   public int keyCode;
   public Player bgmPlayer;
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
   public static int menuMode;
   public static final byte[] keyCodeTable = {1, 6, 2, 5, 20, 22, 21};
   public static final byte[] keyCodeMapped = {-1, -2, -3, -4, -5, -6, -7};
   public BackgroundScroller backgroundScroller;
   public BackgroundScroller optionButton;
   public BackgroundScroller exitButton;
   public BackgroundScroller equipPanel;
   public BackgroundScroller boxPanel;
   public BackgroundScroller battlePanel;
   public BackgroundScroller aboutButton;
   /**
    * buttonX and buttonY are parallel, one pair per button.
    */
   public int[] buttonX = {68, 21, 67, 114, 45, 74, 103};
   public int[] buttonY = {18, 48, 83, 46, 145, 145, 145};
   public int menuX = 72;
   public int menuY = 55;
   public static final byte[][] enabledKeys = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
   public static final byte[] itemSlots = {0, 1, 2, 3, 4, 5, 6, 7};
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
   public boolean firstInit = true;
   public int listIndex = 0;
   public int scrollOffset = -4;
   public static int frameReady = 0;
   public boolean isActive2 = true;
   public boolean canSave = false;
   public int overlayLimit;
   public int groupId;
   public int lastMode;
   public int scrollLimit;
   public static int gameState;
   /**
    * Fixed capacities: 100 record names and 50 role variables.
    */
   private static String[] recordNames = new String[100];
   private static int loadCount;
   private static int saveCount;
   private static RoleVar[] roleVars = new RoleVar[50];
   private static int skillCount;
   private static int roleVarCount;
   private boolean idleReady = true;
   private boolean introDone = true;
   private boolean dialogPending = true;
   private boolean hintShown = false;
   private boolean isLocked = false;
   private boolean isFighting = false;
   private int dialogSlideY;
   private int avatarSlideX;
   private int centerY;
   public String[] dialogLines3;
   public int[] objectIds;
   public static byte lastSound = 0;
   public static int bossHp;
   public static byte cheatFlag = 0;
   public static int bossHp2 = 0;
   /**
    * waveX and waveY are parallel: each row pairs with the same row of waveY, with 8, 11 and 10
    * points.
    */
   public static int[][] waveX = {{21, 40, 58, 89, 110, 126, 147, 167}, {13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
         {0, 29, 56, 59, 58, 60, 81, 78, 83, 110}};
   public static int[][] waveY = {{97, 107, 113, 104, 117, 108, 97, 113},
         {208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31}, {140, 144, 142, 130, 94, 77, 54, 21, 7, 4}};
   public boolean isAnimating = false;
   public Image[] cursorFrames;
   public int cursorX;
   public int cursorY = 0;
   public int charCount;
   public int startX;
   public int endX;
   public boolean bossSpawned = false;
   public int cutsceneStep = 0;
   public Image[] cutsceneImages;
   public int cinemaBarHeight;
   public int fadeSpeed = 5;
   public boolean flashOn = false;
   public int bgOffset = 0;
   public Image[] burstImages;
   public int choiceIndex;
   public int speed = 5;
   public int circleRadius;
   public int circleGrowth = 20;
   public String messageText;
   public boolean flatStyle;
   public int messageY;
   public int maxChoices = 5;
   public int messageDir = 1;
   public boolean isHoldingKey;
   public int damage;
   public int comboHits = 0;
   public int comboValue;
   public int comboTimer;
   /**
    * hudXs and hudYs are parallel, eight positions.
    */
   public int[] hudXs = {50, 50, 50, 100, 100, 100, 100, 100};
   public int[] hudYs = {145, 122, 99, 145, 122, 99, 76, 53};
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
   public int skillPoints;
   public int chestCount = 0;
   public int borderPhase;
   public boolean castFailed;
   public boolean isLost;
   public int castFailTicks;
   public int itemCount;
   public byte castErrorIndex = 0;
   public int[] skillLevels = new int[8];
   public int bagSelect = 0;
   public static final String[] characterNames = {"\u6c89\u9999", "\u5b59\u609f\u7a7a", "\u6ce5\u9cc5\u7cbe",
         "\u9ed1\u718a\u7cbe", "\u4eba\u9c7c\u5929\u5e08", "\u795e\u79d8\u4eba\u7269", "\u5df4\u59c6"};
   public static final String[] faceFiles = {"/rFace", "/girlFace", "/snakeFace", "/bearFace", "/fishFace", "/godFace",
         "/baMuFace"};
   public String[] creditLines;
   public boolean isAutoAdvance;
   public boolean hasItems;
   public boolean isAttacking;
   public int finalFrame;
   public int actionTarget;
   public int attackTick;
   public int attackDuration;
   public int mapIndex = 0;
   public int cursorRow;
   public int cursorCol;
   public boolean exitRequested;
   public String inputBuffer = "";
   public String pakName = "";
   public String scriptName = "";
   public long frameStartTime;
   public long frameElapsed;
   public long routeTime = 0L;
   public long renderTime = 0L;

   public GameCanvas() {
      this.setFullScreenMode(true);
      screenWidth = 176;
      // pick the device layout from the reported screen height
      if (screenHeight == 182) {
         menuMode = 1;
         screenHeight = 204;
      } else if (screenHeight == 144) {
         menuMode = 0;
         screenHeight = 208;
      } else if (screenHeight == 220) {
         menuMode = 2;
         screenHeight = 220;
      }

      // Whichever branch ran above, screenHeight ends as 208; only menuMode keeps the branch's
      // effect.
      screenHeight = 208;
      // Layout 3 uses a main menu and a pause menu that are each one entry shorter than the
      // defaults.
      if (menuMode == 3) {
         mainMenuItems = new String[]{"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
               "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
         pauseMenu = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
      } else if (menuMode == 1) {
         storyAndHelpTexts[0] = "\n\n\u6545\u4e8b\u80cc\u666f\uff1a\u4eba\u65cf\u4e0e\u9f99\u65cf\u672c\u5df2\u548c\u5e73\u5171\u5904\u51e0\u4e2a\u4e16\u7eaa\uff0c\u4e00\u6b21\u4eba\u9f99\u6b22\u5e86\u7684\u5bb4\u4f1a\u4e0a\u9f99\u738b\u88ab\u5bb3\uff0c\u4eba\u7c7b\u56fd\u738b\u88ab\u8bec\u9677\u4e3a\u51f6\u624b\uff0c\u9f99\u65cf\u5df4\u59c6\u51b3\u5b9a\u6d88\u706d\u4eba\u7c7b\uff0c\u4e3b\u89d2\u9f99\u6218\u58eb\u5e15\u7d22\u89c9\u5f97\u4e8b\u51fa\u6709\u56e0\uff0c\u4e3a\u4e86\u5f04\u6e05\u4e8b\u60c5\u771f\u76f8\uff0c\u4ed6\u7ad9\u5728\u4e86\u4eba\u7c7b\u4e00\u8fb9......\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\nOk\u548c5\u952e\uff1a\u780d\u6740\n0\u30011\u30013\u30017\u30019\u3001*\u3001#\u548c\u53cc\u51fb#\u952e\u662f\u53d1\u9b54\u6cd5\n\u6c14\u69fd\u6ee1\u540e\uff0c\u53cc\u51fb*\u952e\uff0c\u5fc5\u6740\n";
      }

      equipSlots = new byte[4];
      bagItems = new byte[36];
      bagSlots = new byte[36];
      armSlots = new byte[12];
      // May be null if the file is absent.
      logoImage = this.loadImage("/logo.png");
      gameState2 = 1;

      // The arrays are static, so a second canvas would otherwise inherit the previous one's
      // objects.
      for(int i = 0; i < sprites.length; ++i) {
         sprites[i] = null;
      }

      for(int i = 0; i < effects.length; ++i) {
         effects[i] = null;
      }

      // Frame delay in milliseconds.
      frameDelay = 20L;
      // Started last, so the game loop sees every field above already set.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   protected void showNotify() {
      // Music is only touched once gameState2 reaches 2, which loadMenuImages sets after the menu
      // assets are in. Layout 3 never starts or stops it here.
      if (gameState2 >= 2 && menuMode != 3) {
         this.playMusic();
      }

      frameReady = 1;
   }

   protected void hideNotify() {
      if (gameState2 >= 2 && menuMode != 3) {
         this.stopMusic();
      }

      frameReady = 1;
      // Releases whatever key was last recorded, so a key held while the canvas is hidden is not
      // left pressed.
      this.keyReleased(this.keyCode);
   }

   public static int translateKey(int key) {
      // some handsets report positive codes for the soft and direction keys
      if (menuMode == 1) {
         key = Math.abs(key);

         // keyCodeTable and keyCodeMapped are parallel and must stay the same length, e.g. 20
         // becomes -5. In layout 1 a code not in the table comes back as its absolute value, so
         // -11 comes back as 11 and is not turned into -7 below.
         for(int i = 0; i < keyCodeTable.length; ++i) {
            if (key == keyCodeTable[i]) {
               return keyCodeMapped[i];
            }
         }
      }

      if (key == -11) {
         return -7;
      }

      return key;
   }

   public void startMusic() {
      try {
         // Any failure is swallowed and leaves bgmPlayer unset or unprepared. The try blocks in
         // playMusic and stopMusic then absorb the resulting exceptions.
         this.bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
         this.bgmPlayer.realize();
         // -1 loops the track indefinitely.
         this.bgmPlayer.setLoopCount(-1);
         this.bgmPlayer.prefetch();
      } catch (Exception e) {
      }

   }

   public void playMusic() {
      // Does nothing while sound is off.
      if (onOffIndex != 0) {
         try {
            // Rewinding makes every resume start the track from the beginning.
            this.bgmPlayer.setMediaTime(0L);
            this.bgmPlayer.start();
         } catch (Exception e) {
         }

      }
   }

   public void stopMusic() {
      if (onOffIndex != 0) {
         try {
            this.bgmPlayer.stop();
            this.bgmPlayer.realize();
         } catch (Exception e) {
         }

      }
   }

   public void releaseMusic() {
      if (this.bgmPlayer != null) {
         try {
            // 400 is Player.STARTED; only a running player is stopped before it is released.
            if (this.bgmPlayer.getState() == 400) {
               this.bgmPlayer.stop();
            }
         } catch (Exception e) {
         }

         this.bgmPlayer.deallocate();
         this.bgmPlayer.close();
         // Cleared so later play and stop calls fail inside their own try blocks instead of using
         // a closed player.
         this.bgmPlayer = null;
      }

   }

   public void toggleMusic() {
      if (onOffIndex == 0) {
         onOffIndex = 1;
         this.playMusic();
      } else {
         // Stop before clearing the flag, because stopMusic does nothing once onOffIndex is 0. The
         // other branch sets the flag first for the same reason.
         this.stopMusic();
         onOffIndex = 0;
      }

   }

   public void loadSoundSetting() {
      // Sound defaults to on when there is no stored setting or the store cannot be read.
      onOffIndex = 1;

      try {
         RecordStore store = RecordStore.openRecordStore("SND", true);
         if (store.getNumRecords() > 0) {
            // Any nonzero stored byte counts as on.
            onOffIndex = store.getRecord(1)[0];
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   public void saveSoundSetting() {
      byte[] data = new byte[]{onOffIndex};

      try {
         RecordStore store = RecordStore.openRecordStore("SND", true);
         if (store.getNumRecords() > 0) {
            // The setting lives in the store's first record, id 1, which the first save creates.
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   public void loadSpriteData() {
      spriteData = resourcePak.readBytes("/spr.spr");
      // The count is the first two bytes read big-endian, e.g. 0x01, 0x2C gives 300. The high byte
      // is sign-extended by the shift, so it must be below 0x80, or the count goes negative and
      // the arrays below cannot be created.
      int count = spriteData[0] << 8 | spriteData[1] & 255;
      extraTextsA = new String[count];
      extraTextsB = new String[count];
      this.loadSpriteTable("/spr.sps", count, extraTextsA, extraTextsB);
   }

   // splits a '|'-separated text into alternating entries of the two arrays
   private void loadSpriteTable(String path, int count, String[] evenEntries, String[] oddEntries) {
      String text = null;
      if (resourcePak != null) {
         text = resourcePak.readText(path);
      }

      // The fallback pak is read when resourcePak is unset or does not return the text.
      if (text == null) {
         text = fallbackPak.readText(path);
      }

      int index = 0;
      int start = 0;

      // Entry k goes to evenEntries[k / 2] when k is even and to oddEntries[k / 2] when odd, so
      // "a|b|c|d|" gives {a, c} and {b, d}. Text after the last '|' is never stored, so every
      // entry needs its own trailing bar. More than twice the array length in entries overflows
      // the arrays.
      for(int pos = 0; pos < text.length(); ++pos) {
         if (text.charAt(pos) == '|') {
            if (index % 2 == 0) {
               evenEntries[index / 2] = new String(text.substring(start, pos));
            } else {
               oddEntries[index / 2] = new String(text.substring(start, pos));
            }

            ++index;
            start = pos + 1;
         }
      }

   }

   /**
    * Returns null when the image cannot be created, so callers must allow for a missing image.
    */
   public Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Not find Image ").append(path).toString());
         return null;
      }
   }

   public void loadMenuImages() {
      animTick = 0;
      logoImage = null;
      resourcePak = new Item("/ma.pak");
      introImages = new Image[5];

      for(int i = 0; i < introImages.length; ++i) {
         // Reads /m0.png to /m4.png.
         introImages[i] = resourcePak.readImage(new StringBuffer().append("/m").append(i).append(".png").toString());
      }

      menuCursorImages = new Image[2];
      menuCursorImages[0] = resourcePak.readImage("/menu0.png");
      menuCursorImages[1] = resourcePak.readImage("/menu1.png");
      this.playMusic();
      this.checkSaveRecord();
      this.groupId = 0;
      this.lastMode = screenHeight;
      this.scrollLimit = -10;
      this.menuCursor = 0;
      // The menu pak is held only while these images are read; later readers must open their own.
      resourcePak = null;
      // Set last, so showNotify and hideNotify start handling music only after everything above is
      // loaded.
      gameState2 = 2;
   }

   public void checkSaveRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("ROLE", true);
         // Any record in the ROLE store counts as a save. On an exception canSave keeps its
         // previous value.
         if (store.getNumRecords() > 0) {
            this.canSave = true;
            System.out.println("haveRecord");
         } else {
            this.canSave = false;
            System.out.println("NORecord");
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Returns the index of the first of the roleVarCount entries whose name matches ignoring case,
    * or -1 if none does. A null name throws.
    */
   public final int findSkill(String name) {
      for(int i = 0; i < roleVarCount; ++i) {
         if (roleVars[i].name.toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
            return i;
         }
      }

      return -1;
   }
}
