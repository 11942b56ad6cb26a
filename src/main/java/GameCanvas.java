/*
 * Runs a J2ME game on one canvas. The constructor starts a thread that loops in run. Each frame it
 * steps the script interpreter, handles the one pending key in processInput and updates the world
 * for the current screenState. It then calls repaint and waits until paint sets frameReady before
 * sleeping out the rest of frameDelay. screenState selects both what a key does and what paint
 * draws, from the logo, intro and main menu through loading, play and dialogs to the menu,
 * equipment, skill, card and shop pages. Level content comes from pak files through script lines
 * that executeCommand runs one per frame. Role progress and the sound switch are kept in the ROLE
 * and SND record stores.
 */
import javax.microedition.lcdui.Canvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: runs the game loop, takes the keys, runs the level scripts and draws every
 * screen. Its static tables hold the Chinese display text, so any edit to them changes what the
 * player reads.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Indexed by taskIndex, which script 'F' lines and the tutorial trigger set. Menu page 4 wraps
     * the current entry at 100 pixels and centres it in the task panel.
     */
    public static final String[] taskTexts = {
        "训练任务一：收集10个柴火",
        "训练任务二：按3或者9键移动物品选框，按“#”键使用物品",
        "训练任务三：按1或者7键移动法术选框，按“*”键使用法术",
        "任务一：找到龙爪洞",
        "任务二：找到妖怪所在的龙爪洞内厅",
        "任务三:打败泥鳅精(小心她的疯狂乱抓哦,最好找机会多用法术吧)",
        "任务四:破除妖怪的幻术,找到蚊须洞的入口(最好记的走过的路径,不要重复的跑冤枉路哈)",
        "任务五：找到藏在蚊须洞深处的妖怪头子",
        "任务六：打败黑熊精",
        "任务七：进入天师洞，不过天师洞藏在雪山的深处，似乎并没有入口",
        "任务八：找到天师老祖藏身的洞穴",
        "任务九：和天师老祖切磋武艺，并打败他，让他心服口服"
    };

    // 故事和帮助介绍
    public static final String[] storyAndHelpTexts = {// 故事介绍
            "\n\n故事背景："
            + "负责看护神灯宝莲的仙女三圣母因为打瞌睡而遗失了宝灯，"
            + "去凡间找寻宝莲灯的三圣母却被偷走神灯的妖怪打伤，"
            + "受伤的三圣母遇到了善良的农夫并在他的照料下恢复了健康，"
            + "美丽的仙女被农夫的善良所打动深深的爱上了他并有了爱情的结晶他们的孩子沉香。"
            + "好景不长，发现神灯丢失的天界找到了三圣母并把她抓回了天界，"
            + "时光荏苒，当年的沉香已经长大……\n" + "按键帮助：\n" + "方向键及2、4、6、8键: 四方向行走\n"
            + "左软键：游戏菜单、确定\n" + "右软键：系统菜单、取消\n" + "Ok和5键：攻击\n" + "1、7键选择法术，3、9键选择物品\n"
            + "*键使用法术，#键使用物品\n" + "气槽满后，按0键，必杀\n", "\n发行：云岚工作室。\n"
    };

    /**
     * The sound entry ends in a colon and carries no on/off value of its own. Like pauseMenu, this
     * array is not final. Outside menuMode 3 the main menu cursor values are 0 new, 1 continue,
     * 2 sound, 3 help, 4 about and 5 exit.
     */
    public static String[] mainMenuItems = new String[]{
            "新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"
    };

    /**
     * Shown in place of the continue entry of the main menu whenever checkSaveRecord found no ROLE
     * record, so the player can see that there is nothing to load.
     */
    public static String noRecordText = "没有记录";

    public static String statusText;
    public static String infoText;


	/**
	 * 装备类别名称
	 */
    public static final String[] categoryNames = {"挂饰", "武器", "衣服", "指环", "帽子"};

	/**
	 * 店铺标识
	 */
    public static final String[] shopNames = {"物品店铺", "装备店铺"};
    /**
     * Button labels for the shop detail window. drawPanel uses sellCancelOptions in state 27 and
     * buyCancelOptions in state 28, and actionResult 0 picks the first label while 1 picks cancel.
     */
    public static final String[] buyCancelOptions = {"买进", "取消"};
    public static final String[] sellCancelOptions = {"卖出", "取消"};

    /**
     * Pause menu entries, where menuCursor 0 returns, 1 toggles sound, 2 saves and 3 exits. Layout
     * 3 replaces the array in the constructor with three entries and no sound line, which moves
     * save and exit up by one; processInput checks menuMode to match.
     */
    public static String[] pauseMenu = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
    /**
     * Indexed by onOffIndex to append the off or on word to the sound entry of both the main and
     * pause menus.
     */
    public static final String[] toggleLabels = {"关", "开"};
    /**
     * Index 0 is the default line in a skill detail and index 1 replaces it when the selected
     * skill can still be upgraded.
     */
    public static final String[] levelUpMessages = {"下等级未达到，不可以升级", "可以升级"};
    /**
     * Prefixes for the skill detail lines, used in the column order of skillTable; the last one is
     * only shown for a skill that is not yet learned.
     */
    public static final String[] skillLabels = {"伤害：", "消耗魔法：", "最大等级：", "需要技能点："};
    /**
     * Both lines are drawn together in message state 34, which updateState opens when a skill
     * upgrade is refused for lack of points.
     */
    public static final String[] skillMessages = {"没有足够的技能点", "不可以升级！"};
    /**
     * castErrorIndex picks the line: 0 when the chosen skill has no level yet, 1 when the player's
     * mana is below the skill's cost.
     */
    public static final String[] spellMessages = {"不能使用此法术！", "法力不够！"};
    /**
     * Labels for the kind and description lines at the top of an item or card detail window.
     */
    public static final String[] headerLabels = {"属性", "说明"};
    /**
     * Labels for itemStats columns 1, 2, 3, 4 and 6, in that order, when an equipment detail is
     * built.
     */
    public static final String[] statLabels = {"生命", "力量", "防御", "内力提升", "需要等级"};
    /**
     * Bonus labels for card details: index 0 for a card whose cardStats column 0 is 0 (health),
     * index 1 for kind 1 (inner power).
     */
    public static final String[] statNames = {"血", "内力"};
    /**
     * Filled by loadSpriteData from the '|' separated table in spr.sps; both arrays are sized from
     * the count stored in the first two bytes of spr.spr.
     */
    public static String[] spriteImageNames;
    public static String[] spriteNames;
    /**
     * During play one entry is chosen at random for the scrolling message bar, once every 1000
     * frames, after the gs variable reaches 3 and while no special attack is being fought.
     */
    public static String[] tipTexts = {
            "游戏提示，* 键: 使用当前选中法术，# 键：使用当前选中物品，5 键和OK键：攻击敌人，0键：",
            "今天天气不错！",
            "游戏提示，5 键和OK键：攻击敌人，1或7键：切换法术，3或9键：切换物品",
            "宝莲灯是一个传统的中国神话故事，以爱和人定胜天为主题，是很不错的故事哦！", 
            "听说后世有个叫云岚的地方，很繁华，有机会一定去看看！",
            "前方危机重重，要多加小心！",
        };

    /**
     * One row per skill, 0 to 7: the name and a description. The name followed by the skill level
     * and a level suffix forms the labels on the HUD and the skill tree.
     */
    public static final String[][] spellInfoTable = {
            {"火柱术", "低级的火法术，但是很实用的。"},
            {"水球术", "低级的水法术，水好凉哦！"},
            {"霹雳术", "发射微弱的电火花，不过还是有用的。"},
            {"风刃术", "发射若干道锋利的风刃。"},
            {"风暴术", "狂风卷起了尘土，仿佛要吹走面前的一切。"},
            {"爆炎法", "狂暴的火炎，将一切烧个干净。"},
            {"雷电术", "漫天的雷电瞬间将凡间变成地狱。"},
            {"天降神罚", "神的愤怒通过我的手宣泄了。"}
    };

    public static final String[] itemColumnHeaders = {"ID", "道具名字", "生命", "力量", "防御", "内力", "佩带部位", "道具描述"};
    /**
     * Rows are item indices, that is a stored item id minus one, and line up with itemStats.
     * Column 1 is the name, column 2 the kind text and column 3 the description shown in details.
     */
    public static final String[][] itemTable = {
            {"0", "红绒头巾 ", "帽子", "佩带饰品，效果因人而异，同时也是身份的象征。"},
            {"1", "银头圈", "帽子", "由难得一见的红宝石串联做成，极其珍贵，一般为王公贵族所有，据说佩带后有神秘效果，能提高自身的能力。"},
            {"2", "金头圈 ", "帽子", "绿松石为稀世珍宝，百年难寻，串联成串的更是难得一见，有镇魂辟邪的作用，可以激发自己身体内的潜在能量。"},
            {"3", "铁斧", "武器 ", "普通人家中都有的工具，其锋利程度也就是够劈劈柴罢了。"},
            {"4", "锋利斧头 ", "武器", "由打铁名家打造，非同寻常，一般被用做武器。"},
            {"5", "玄铁斧头 ", "武器", "玄铁乃是天外飞石，坠落入地后为人所寻获，百年难寻。铸成铁斧威力惊人，且坚固异常，但自身重量极大，须武功高强的人才能运用自如。"},
            {"6", "玄古战斧", "武器", "远古黄帝大战蚩尤时的武器，流传千古后后世遗留级少。"},
            {"7", "劈山斧 ", "武器", "附有神力的法宝，但若不是投缘之人不可使用。"},
            {"8", "破布袄", "衣服", "穿在身上御寒的衣服，质地十分差。"},
            {"9", "新棉袄", "衣服", "过年节时才会穿上的好衣服，是孩子们一年的启盼。"},
            {"10", "华丽披风", "衣服", "非常漂亮的好衣服，说不准还附带法力哦。"},
            {"11", "麒麟盔甲", "衣服", "防御力极高，据传说还有提升使用人战斗力的效果，是瓦岗军头领翟让曾经使用过的盔甲，后为人所盗，不明去向。"},
            {"12", "战神盔甲", "衣服", "外表普通，传说为女娲用补天石为伏羲制作的盔甲，穿戴后有许多神秘的效果，历代帝王都在寻找，但始终没有任何线索。"},
            {"13", "金色戒指 ", "手指", "用上等翡翠所加工成的戒指，佩带后可以增加精力。"},
            {"14", "蓝宝石戒指 ", "手指", "新疆和田所产上等白玉加工而成，十分名贵，能提高使用者的气血值，使其精力旺盛。"},
            {"15", "翡翠戒指 ", "手指", "珍贵的玛瑙制作戒指，据说有很多效果，能使人精神振奋，提高攻击力。"},

    };


   /**
    * Rows are card indices, a stored card id minus one, and line up with cardStats. Column 0 is
    * the name used in labels and reward messages, column 1 the kind text and column 2 the
    * description.
    */
   public static final String[][] cardTable = {{"\u699b\u5b50", "\u4f7f\u7528\u7269\u54c1",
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

   /**
    * Item indices a type 22 sprite can reward; one is chosen at random and pushed into the bag as
    * index plus one. Index 7 is not in the list.
    */
   public static final byte[] itemIds = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};

   /**
    * Card indices that chests, type 19 sprites and kills can reward; addCard stores the chosen
    * index plus one so that 0 stays free to mean an empty slot.
    */
   public static final byte[] cardIds = {0, 1, 2, 3, 4, 5, 6, 7};

    /** 随机生成的按键序列 */
   public byte[] codeDigits = new byte[4];

    /** 玩家输入的按键序列，-1 表示尚未输入 */
   public byte[] enteredDigits = new byte[4];
   /**
    * Count of code digits already matched in the special attack, and also the index of the next
    * digit processInput writes and updateCode checks.
    */
   public byte matchedDigits;
   public int hudLeft;
   /**
    * Counts type 24 sprites collected in the first level; checkStoryTriggers moves the story on
    * when it reaches 10 and sets it back to 0.
    */
   public byte firewoodCount = 0;
   /**
    * One row per item index, parallel to itemTable. Column 0 is the equip slot 0 to 3, column 1
    * health, 2 attack, 3 defense, 4 the value added to player.luck, 5 the price and 6 the level
    * needed to wear it.
    */
   public static final int[][] itemStats = {{0, 3, 0, 20, 5, 10, 0}, {0, 10, 0, 20, 10, 30, 5}, {0, 20, 0, 20, 20, 80, 10},
         {1, 0, 10, 0, 0, 15, 0}, {1, 0, 20, 0, 0, 30, 5}, {1, 0, 40, 0, 0, 50, 10}, {1, 0, 60, 0, 0, 80, 15},
         {1, 0, 100, 0, 0, 120, 20}, {2, 5, 0, 20, 5, 10, 0}, {2, 15, 0, 35, 8, 20, 5}, {2, 30, 0, 40, 10, 40, 10},
         {2, 60, 0, 60, 20, 80, 15}, {2, 100, 0, 80, 40, 130, 20}, {3, 8, 0, 20, 5, 20, 0},
         {3, 15, 0, 20, 10, 50, 10}, {3, 30, 0, 20, 25, 90, 20}};
   /**
    * One row per card index. Column 0 is the kind, 0 for health and 1 for mana; column 1 is the
    * health amount, column 4 the mana amount and column 5 the price.
    */
   public static final int[][] cardStats = {{0, 20, 0, 0, 0, 10}, {0, 30, 0, 0, 0, 20}, {0, 60, 0, 0, 0, 30},
         {0, 100, 0, 0, 0, 40}, {1, 0, 0, 0, 20, 15}, {1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 60, 30},
         {1, 0, 0, 0, 80, 35}};

	/**
	 * 技能表：[0]基础伤害，[1]消耗内力，[2] 等级上限，[3] 初次学习所需技能点
	 */
   public static final int[][] skillTable = {{0, 30, 6, 2}, {10, 20, 4, 6}, {15, 25, 6, 8}, {20, 30, 5, 10}, {24, 35, 4, 13},
         {28, 40, 5, 15}, {30, 45, 5, 20}, {35, 50, 6, 30}};

	// 0 = left (own goods) panel, 1 = right panel of the shop screen
   public static byte cursorPanel;
   /**
    * 25 for the card shop, 26 for the equipment shop and 0 after releaseScene closes the shop
    * panel. openShop also uses the kind as the screenState the shop runs in.
    */
   public static byte shopKind;
   /**
    * State to go back to when a detail or message window closes; showDetailDialog stores the state
    * that was current when the window opened.
    */
   public static byte returnState;
   /**
    * Static and read every frame by processInput and paint, so a change made by either takes
    * effect for the rest of that frame and the next.
    */
   public static byte screenState;
   /**
    * Set in pairs by the direction keys during play; handleDiagonalKeys turns each pair into one
    * of the diagonal directions 5 to 8, and keyReleased clears all four.
    */
   public boolean upHeld;
   public boolean downHeld;
   public boolean leftHeld;
   public boolean rightHeld;
   /**
    * While set, keyPressed drops presses unless allowKeysWhenLocked is true. Loading, the special
    * attack code stage and the level-up effect set it.
    */
   public boolean keysLocked;
   public boolean cancelPressed;
   public boolean isLoaded;
   public boolean canSave2;
   /**
    * Both fonts are the same. fontHeight is read once from this font, so all text layout assumes
    * it.
    */
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static final int fontHeight = font.getHeight();
   public static final int largeFontHeight = defaultFont.getHeight();
   public static boolean debugMode = false;
   /**
    * Lets presses through keysLocked and sends them to the digit buffer in processInput instead of
    * the state handlers; set once the code stage bars are fully open and cleared when the stage
    * ends.
    */
   public boolean allowKeysWhenLocked = false;
   private Thread gameThread;
   /**
    * Target frame length in milliseconds: 20 while the logo shows, raised to 60 when run loads the
    * menu.
    */
   public static long frameDelay;
   /**
    * Pak that scripts, maps and images are read from. loadMenuImages opens and drops ma.pak,
    * initGame uses m.pak, and enterPak replaces it with each level pak.
    */
   public static Item mainPak;
   /**
    * Fallback pak for scripts and sprite tables, opened in initGame and dropped by finishLoading
    * and releaseResources.
    */
   public static Item commonPak;
   public static int screenWidth;
   public static int screenHeight;
   public int tickCount = 0;
   public int comboCount = 0;
   /**
    * Shared source of random choices. Callers shift with >>> 1 before a modulo to get a
    * non-negative remainder, as in the tip choice and map sprite directions.
    */
   public static Random random = new Random();
   public static Image faceImage;
   /**
    * Eight frame images, /diaRect0 to /diaRect7, for the dialog, credits and message bar boxes;
    * loaded in initGame.
    */
   public static Image[] dialogRectImages;
   public static Image continueArrowImage;
   public static Image bgImage;
   public static Image deadImage;
   /**
    * Dialog text wrapped to screenWidth - 20, shown two lines at a time starting at dialogIndex.
    */
   public static String[] speechLines;
   /**
    * Index of the first of the two speech lines on show; a key after both are typed moves it on by
    * 2.
    */
   public int dialogIndex;
   /**
    * 0 while the first shown line is being typed, 1 while the second one is.
    */
   public int dialogLineOffset;
   /**
    * Number of characters of the current line already revealed; paint adds one per frame.
    */
   public int charIndex;
   /**
    * 0 draws the speaker's face on the left of the dialog box, any other value on the right.
    */
   public int characterIndex;
   /**
    * Set by paint when both shown lines are fully typed; only then does a key advance or close the
    * dialog.
    */
   public boolean dialogDone;
   public static Image attackImage;
   public static Image cursorImage;
   public static Image logoImage;
   /**
    * Five images from ma.pak: index 0 is the menu and intro background, 1 and 2 are animation
    * strips and 3 and 4 title images.
    */
   public static Image[] introImages;
   public static Image[] menuCursorImages;
   public static Image[] buttonImages;
   public static Image minimapImage;
   /**
    * Loading screen images, loaded on demand by startLoading or enterPak and dropped by
    * finishLoading.
    */
   public static Image[] lotusImages;
   public static Image[] menuBarImages;
   /**
    * Frame images for menu windows and detail dialogs, /list0 to /list7, loaded when such a window
    * opens and nulled when it closes.
    */
   public static Image[] listRectImages;
   public static Image[] skillImages;
   /**
    * Holds the image of the last cast skill's effect, which castSkill loads per skill.
    */
   public static Image[] itemImages;
   /**
    * Holds the image of the last enemy spell, which addMagicEffect loads per spell type.
    */
   public static Image[] iconImages;
   public static Image gridBackground;
   public static Image roleImage;
   public static Image roleStateImage;
   public static Image numberImage;
   public static Image boxImage;
   public static Image boxIndexImage;
   public static Image armImage;
   public static Image goldImage;
   /**
    * Detail window button images: index 0 is the button background and index 1 a sheet of four
    * label rows.
    */
   public static Image[] actionIcons;
   public static Image equipImage;

	// left end, right end and thumb of the bag scroll bar
   public static Image[] boxFrames;
   public static Image roleEquipImage;
   public static Image[] pageFrames;
   public static Image[] barImages;

	/**
	 * Index into toggleLabels, so it must be 0 or 1.
	 */
   public static byte onOffIndex = 1;
   public static int mapWidth = 400;
   public byte moveDir = 0;
   /**
    * Base tile per cell, indexed [col][row]. A value of 0 or below is not walkable, and its
    * absolute value minus one picks the tile in the tileset image.
    */
   public byte[][] blockMap;
   /**
    * Second layer per cell: a negative value blocks, 1 to tilesetTileCount - 1 is an overlay tile,
    * and values above tilesetTileCount mark sprites that finishLoading can spawn.
    */
   public byte[][] mapFlags;
   /**
    * Raw bytes of spr.spr; the first two form a big-endian sprite count.
    */
   public static byte[] spriteData;
   public static byte tileSize = 28;
   public Image mapImage;
   /**
    * The player sprite. loadMap puts it in sprite slot 0, and canMove, hitTargets and the HUD read
    * it directly.
    */
   public static Sprite player;
   public static int sceneIndex;
   public static int effectCount;

   /**
    * Fixed pool of 200 sprites; spriteCount counts used slots from index 0. loadMap,
    * clearImageCache and releaseResources null the used slots.
    */
   public static Sprite[] sprites = new Sprite[200];
   /**
    * Effect pool. Slots become null when an effect finishes, and addEffect reuses the first null
    * slot below effectCount before it appends.
    */
   public static ShotPattern[] effects = new ShotPattern[200];
   public byte selectedSlot = 2;
   public int panelY;
   public int playerX;
   public int playerY;
   /**
    * Map scroll offsets in pixels, 0 or negative; a map point is drawn at its map x plus cameraX.
    * scrollMap keeps them between 0 and the screen size minus the map size.
    */
   public int cameraX;
   public int cameraY;
   /**
    * Map size in tiles, read from the first two bytes of the map data.
    */
   public int mapCols;
   public int mapRows;
   public int col;
   public static byte loadStep;
   /**
    * Size of the two parallel cache arrays, imageKeys and imageCache, that clearImageCache
    * recreates.
    */
   public static byte imageCacheSize = 20;
   public static String[] imageKeys = new String[imageCacheSize];
   public static Image[] imageCache = new Image[imageCacheSize];
   public int currentHP2;
   public int maxHP;
   /**
    * Set by canMove when one of its tile tests failed.
    */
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
    * Height of a detail window's text area: five text lines plus a 26-pixel header. With a
    * 16-pixel font that is 106.
    */
   public static final int listHeight = fontHeight * 5 + 26;
   /**
    * Size of the centred window drawn for the pause menu and for detail and message dialogs; each
    * opener sets it before changing state.
    */
   public static int windowWidth;
   public static int windowHeight;
   /**
    * Loading bar progress; loadTotal is the script's line count, and paint clamps loadProgress to
    * loadTotal - 1.
    */
   public int loadProgress;
   public int loadTotal;
   public static boolean attackLanded;
   public boolean isSelected;
   /**
    * Set by keyPressed on the event thread and read by processInput on the game thread.
    * keyReleased clears it too, so a key pressed and released before the next frame is never
    * handled.
    */
   public boolean keyPending;
   public long prevKeyTime;
   public long keyTime;
   public long lastTime;
   public long currentTime;
   public int keyCode;
   public Player bgmPlayer;
   /**
    * Tile cache bufCols by bufRows tiles in size. A map cell is drawn at col % bufCols and row %
    * bufRows, so the cache wraps around as the camera moves.
    */
   public Image backBuffer;
   /**
    * graphics is only valid inside paint, which sets it at the start and clears it at the end; all
    * drawing helpers use it.
    */
   public static Graphics bufferGraphics;
   public static Graphics graphics;
   /**
    * Tile range currently held in backBuffer; drawScrollingMap compares it with the visible range
    * to draw only the columns and rows that came into view.
    */
   public int drawnStartX;
   public int drawnStartY;
   public int drawnEndX;
   public int drawnEndY;
   public int bufWidth;
   public int bufHeight;
   /**
    * Makes drawScrollingMap clear and redraw the whole buffer; loadMap and setMapEvent set it.
    */
   public boolean redrawMap;
   /**
    * Layout chosen in the constructor from the screen height. Layout 1 also remaps positive key
    * codes in translateKey, and layout 3 drops the sound entries from both menus.
    */
   public static int menuMode;
   /**
    * Positive key codes that layout 1 maps, by position, to the negative codes in keyCodeMapped:
    * for example 1 becomes -1, 20 becomes -5 and 21 becomes -7.
    */
   public static final byte[] keyCodeTable = {1, 6, 2, 5, 20, 22, 21};
   public static final byte[] keyCodeMapped = {-1, -2, -3, -4, -5, -6, -7};
   /**
    * Page panels, one per menu page; each is created when its page opens and nulled by
    * releaseScene once its finished flag is set.
    */
   public BackgroundScroller menuBar;
   public BackgroundScroller skillPanel;
   public BackgroundScroller statusPanel;
   public BackgroundScroller equipPanel;
   public BackgroundScroller boxPanel;
   public BackgroundScroller shopPanel;
   public BackgroundScroller taskPanel;
   /**
    * Equipment slot positions: 0 to 3 are the worn slots, 4 to 6 the bag cells shown. The two
    * arrays are parallel.
    */
   public int[] equipSlotX = {68, 21, 67, 114, 45, 74, 103};
   public int[] equipSlotY = {18, 48, 83, 46, 145, 145, 145};
   /**
    * Where the slot category name is drawn on the equipment page, relative to the panel origin.
    */
   public int menuX = 72;
   public int menuY = 55;

    /** 按等级区分的可选列表 */
   public static final byte[][] shopItemIds = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
   /**
    * Card indices the card shop offers; fillChoicesFromItems stores each one plus one.
    */
   public static final byte[] shopCardIds = {0, 1, 2, 3, 4, 5, 6, 7};
   /**
    * Worn item per slot 0 to 3, stored as item index plus one; 0 means the slot is empty.
    */
   public static byte[] equipSlots;
   /**
    * Window onto bagItems: three entries on the equipment page and six in the equipment shop.
    */
   public static byte[] bagPage;
   /**
    * 36 equipment items, each an item index plus one, with 0 for an empty cell.
    */
   public static byte[] bagItems;
   /**
    * Window onto bagSlots: nine entries on the card page and six in the card shop.
    */
   public static byte[] armPage;
   /**
    * 36 card slots, each a card index plus one, with 0 for an empty slot. The HUD card panel,
    * useItemSlot and the card shop read it.
    */
   public static byte[] bagSlots;
   /**
    * Six shop choices for the visible rows, each an index plus one; 0 leaves the cell empty.
    */
   public static byte[] shopPage;
   public static byte[] armSlots;
   public static int equipTab;
   /**
    * Equipment page cursor: 0 to 3 picks a worn slot, and 4 means the cursor is in the bag row,
    * where bagCursor gives the bag index.
    */
   public static int bagIndex;
   public static int bagCursor;
   /**
    * First bag index shown in the three bag cells of the equipment page.
    */
   public static int bagScroll;
   /**
    * First visible row of the three-column card grid.
    */
   public static int armTopRow;
   public static int armCursor;
   /**
    * Button chosen in a detail window: 0 is the action, such as equip, use, sell, buy or upgrade,
    * and 1 is cancel.
    */
   public static int actionResult;
   /**
    * Shop cursors are absolute indices into the player's list (left) or the shop list (right),
    * each paired with the first visible row of its two-column panel.
    */
   public static int leftCursor;
   public static int leftTopRow;
   public static int rightCursor;
   public static int rightTopRow;
   /**
    * Makes initGame allocate the inventory and page arrays only on its first call.
    */
   public boolean firstInit = true;
   /**
    * Text scroll position for drawPanel; a scrollStep of -4 moves detail text up four pixels every
    * second frame.
    */
   public int scrollOffset = 0;
   public int scrollStep = -4;
   /**
    * Handshake between run and paint: run waits while it is 0, and paint, showNotify and
    * hideNotify set it to 1.
    */
   public static int frameReady = 0;
   /**
    * The game loop does nothing while this is false.
    */
   public boolean loopEnabled = true;
   /**
    * True when a ROLE record exists; it enables the continue entry on the main menu.
    */
   public boolean canSave = false;
   /**
    * Number of tiles in the tileset image; mapFlags values above it are sprite markers.
    */
   public int tilesetTileCount;
   public int groupId;
   public int lastMode;
   public int scrollLimit;
   /**
    * 3 runs one script line per frame, 4 waits for a dialog or movement to end, and 5 means the
    * script has finished. Story triggers and tile scripts only fire in state 5.
    */
   public static int scriptState;
   /**
    * Fixed capacities: 100 script lines and 50 role variables.
    */
   private static String[] scriptLines = new String[100];
   /**
    * scriptLineIndex is the next line to run and scriptLineCount the number of lines loaded.
    */
   private static int scriptLineCount;
   private static int scriptLineIndex;
   private static RoleVar[] roleVars = new RoleVar[50];
   /**
    * nextRoleVar is the next free slot and roleVarCount the number in use; addVariable advances
    * both and clearVariables resets both.
    */
   private static int nextRoleVar;
   private static int roleVarCount;
   private boolean idleReady = true;
   /**
    * Tutorial flags. The first-level reward sets introDone false, which turns on the hint and
    * skill lessons, and sets walkEnabled false, which stops handleMove moving the player until the
    * first skill cast enables it again.
    */
   private boolean introDone = true;
   private boolean walkEnabled = true;
   private boolean hintShown = false;
   private boolean isLocked = false;
   /**
    * Set when the whole code is entered; endCodeStage then damages enemies and clears it. While
    * set, no random tips are shown.
    */
   private boolean isFighting = false;
   /**
    * Slide-in counters for the dialog box and the face; both start at -10 and rise by 2 per frame,
    * the box first.
    */
   private int dialogSlideY;
   private int avatarSlideX;
   /**
    * Gap above and below the credits box. A 'C' script line sets it to half the screen, and paint
    * lowers it by 16 per frame until 0.
    */
   private int centerY;
   /**
    * Event tiles of the map: objectIds holds the tile index row * mapCols + col, and objectNames
    * holds the script name without its leading '/'.
    */
   public String[] objectNames;
   public int[] objectIds;
   public static byte lastSound = 0;
   /**
    * Passed as the first argument when loadMap creates a player sprite; saved and restored with
    * the role.
    */
   public static int playerType;
   public static byte cheatFlag = 0;
   public static int bossHp2 = 0;
   /**
    * Three wave paths as point lists, offset by waveOffsetX plus cameraX when drawn; waveY holds
    * the matching y values.
    */
   public static int[][] waveX = {{21, 40, 58, 89, 110, 126, 147, 167}, {13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
         {0, 29, 56, 59, 58, 60, 81, 78, 83, 110}};
   public static int[][] waveY = {{97, 107, 113, 104, 117, 108, 97, 113},
         {208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31}, {140, 144, 142, 130, 94, 77, 54, 21, 7, 4}};

    /* simple wave control*/
   public boolean waveActive = false;
   /**
    * Frame 0 is the head of the wave and frame 1 holds two halves side by side for the trail and
    * sparkles.
    */
   public Image[] waveFrames;
   public int waveStep;
   public int wavePath = 0;
   public int waveOffsetX;
   public int waveOffsetY;
   public int waveFlicker;
   /**
    * True during the key-code special attack; keys are locked and paint draws the bars and digits.
    */
   public boolean codeStageActive = false;
   /**
    * Code stage phase: 0 waits for input, 1 grows the circle, 2 to 19 spawn effects, and 20 ends
    * the stage.
    */
   public int cutsceneStep = 0;
   public Image[] cutsceneImages;
   /**
    * Height of the letterbox bars; input opens once they reach 40.
    */
   public int cinemaBarHeight;
   public int cinemaBarSpeed = 5;
   /**
    * True during the level-up effect, which updateEffect advances and endEffect ends.
    */
   public boolean flashOn = false;
   /**
    * Level-up effect phase, stepped like cutsceneStep; gainExperience starts it at 1, so the
    * effect skips the input phase.
    */
   public int effectStep = 0;
   public Image[] burstImages;
   public int effectBarHeight;
   public int effectBarSpeed = 5;
   /**
    * Diameter passed to drawArc for the expanding circle; it grows by circleGrowth each frame
    * until half the screen height.
    */
   public int circleRadius;
   public int circleGrowth = 20;
   /**
    * Text of the scrolling message bar, set by showMessage and drawn by drawMessageBar.
    */
   public String messageText;
   /**
    * Draws the message bar with plain coloured lines instead of border images.
    */
   public boolean flatStyle;
   /**
    * Top of the message bar: -(fontHeight + 6) when hidden above the screen, 0 when fully shown.
    */
   public int messageY;
   public int messageSpeed = 5;
   /**
    * 1 while the bar slides in, -1 while it slides out.
    */
   public int messageDir = 1;
   public boolean isHoldingKey;
   /**
    * X of the scrolling text; it starts at the right edge and moves left 3 pixels per frame.
    */
   public int messageX;
   /**
    * Completed scrolls of the text; the bar slides out after the first.
    */
   public int messagePasses = 0;
   public int comboValue;
   public int comboTimer;
   /**
    * Skill tree node positions, one for each skill 0 to 7. The two arrays are parallel.
    */
   public int[] skillNodeX = {50, 50, 50, 100, 100, 100, 100, 100};
   public int[] skillNodeY = {145, 122, 99, 145, 122, 99, 76, 53};
   /**
    * Skill cast by the star key; keys 1 and 7 change it.
    */
   public int activeSkill = 0;
   /**
    * X of the sliding HUD skill label, which drawSkillPanel moves.
    */
   public int skillLabelX = 0;
   public int skillLabelTicks = 0;
   /**
    * Card index used by the pound key; keys 3 and 9 change it.
    */
   public int selectedItem = 0;
   public int itemLabelX = 0;
   public int itemLabelTicks = 0;
   /**
    * 0 slides in, 1 holds and 2 slides out for the HUD skill label; itemPanelState does the same
    * for the card label.
    */
   public static int skillPanelState = 0;
   public static int itemPanelState = 0;
   /**
    * Skill under the cursor on the skill tree page.
    */
   public int selectedSkill;
   /**
    * Label width in pixels: the text width plus 10 for padding.
    */
   public int skillLabelWidth;
   public int itemLabelWidth;
   /**
    * Points to spend on skills; tryLevelUp adds 4 per level and updateState spends them.
    */
   public int skillPoints;

	// skills with an index from here on are drawn locked
   public int learnedSkillCount = 0;
   /**
    * Shifts the colour gradient of drawBorderGlow by one each call, which animates the border.
    */
   public int borderPhase;
   /**
    * Error notices for casting and for using an absent card. Each setter clears the other, and
    * each draw method skips while the other is set.
    */
   public boolean castFailed;
   public boolean outOfStock;
   public int castFailTicks;
   public int outOfStockTicks;
   public byte castErrorIndex = 0;

   /**
    * Level of each of the 8 skills; 0 means not learned.
    */
   public int[] skillLevels = new int[8];
   /**
    * 1 when the selected skill can be upgraded; showDetailDialog(-1) sets it.
    */
   public int canUpgrade = 0;
   /**
    * Speaker names that loadCharacter matches exactly; the same index picks the face file.
    */
   public static final String[] characterNames = {"\u6c89\u9999", "\u5b59\u609f\u7a7a", "\u6ce5\u9cc5\u7cbe",
         "\u9ed1\u718a\u7cbe", "\u4eba\u9c7c\u5929\u5e08", "\u795e\u79d8\u4eba\u7269", "\u5df4\u59c6"};
   /**
    * Face image base names, parallel to characterNames; '.png' is appended when loading.
    */
   public static final String[] faceFiles = {"/rFace", "/girlFace", "/snakeFace", "/bearFace", "/fishFace", "/godFace",
         "/baMuFace"};
   /**
    * Text of a 'C' script line, wrapped for the centred box in state 12.
    */
   public String[] creditLines;
   public boolean isAutoAdvance;
   /**
    * When a 'D' line sets it, finishLoading creates sprites from map flag markers; startLoading
    * clears it.
    */
   public boolean spawnMapSprites;
   /**
    * A scripted movement is running; run moves the actor each frame until actionTick passes
    * actionDuration.
    */
   public boolean actionRunning;
   public int finalFrame;
   public int actionDirection;
   public int actionTick;
   public int actionDuration;
   /**
    * Current task text index, saved with the role.
    */
   public int taskIndex = 0;
   public int cursorRow;
   public int cursorCol;
   /**
    * Set when continuing a saved game so that finishLoading moves the view to the saved tile.
    */
   public boolean continueRequested;
   /**
    * Name shown at the top by drawTopMessage; startLoading sets it.
    */
   public String placeName = "";
   /**
    * Name of the entered pak; the story triggers and the save record use it.
    */
   public String pakFileName = "";
   /**
    * Name of the last loaded script, saved with the role and checked by the story triggers.
    */
   public String scriptFileName = "";
   public long frameStartTime;
   public long frameElapsed;
   public long routeTime = 0L;
   public long renderTime = 0L;

   /**
    * Sets full-screen mode, picks the layout, allocates the inventory arrays, loads the logo and
    * then starts the game thread. The thread runs run() at once, so every field it reads must be
    * set before start.
    */
   public GameCanvas() {
      this.setFullScreenMode(true);
      // The width is fixed at 176 pixels whatever the device reports.
      screenWidth = 176;
      // pick the device layout from the reported screen height
      screenHeight = this.getHeight();
      // Each known device height picks a menuMode. An unrecognised height leaves menuMode at its
      // default of 0.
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

      // The height is fixed at 208 after the layout is chosen, so only menuMode keeps the result
      // of the device test.
      screenHeight = 208;
      // Layout 3 uses menu lists without the sound entry; processInput and paint check menuMode so
      // that their cursor indices match these lists.
      if (menuMode == 3) {
         mainMenuItems = new String[]{"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
               "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
         pauseMenu = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
      } else if (menuMode == 1) {
         // Layout 1 swaps in a different story and key help text, which the help entry shows.
         storyAndHelpTexts[0] = "\n\n\u6545\u4e8b\u80cc\u666f\uff1a\u4eba\u65cf\u4e0e\u9f99\u65cf\u672c\u5df2\u548c\u5e73\u5171\u5904\u51e0\u4e2a\u4e16\u7eaa\uff0c\u4e00\u6b21\u4eba\u9f99\u6b22\u5e86\u7684\u5bb4\u4f1a\u4e0a\u9f99\u738b\u88ab\u5bb3\uff0c\u4eba\u7c7b\u56fd\u738b\u88ab\u8bec\u9677\u4e3a\u51f6\u624b\uff0c\u9f99\u65cf\u5df4\u59c6\u51b3\u5b9a\u6d88\u706d\u4eba\u7c7b\uff0c\u4e3b\u89d2\u9f99\u6218\u58eb\u5e15\u7d22\u89c9\u5f97\u4e8b\u51fa\u6709\u56e0\uff0c\u4e3a\u4e86\u5f04\u6e05\u4e8b\u60c5\u771f\u76f8\uff0c\u4ed6\u7ad9\u5728\u4e86\u4eba\u7c7b\u4e00\u8fb9......\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\nOk\u548c5\u952e\uff1a\u780d\u6740\n0\u30011\u30013\u30017\u30019\u3001*\u3001#\u548c\u53cc\u51fb#\u952e\u662f\u53d1\u9b54\u6cd5\n\u6c14\u69fd\u6ee1\u540e\uff0c\u53cc\u51fb*\u952e\uff0c\u5fc5\u6740\n";
      }

      // Allocated before the thread starts; initGame allocates them again on its first call.
      equipSlots = new byte[4];
      bagItems = new byte[36];
      bagSlots = new byte[36];
      armSlots = new byte[12];
      logoImage = this.loadImage("/logo.png");
      // State 1 shows the logo until run loads the menu after 20 frames.
      screenState = 1;

      // The pools are static, so they keep their contents across instances; they are cleared here
      // before use.
      for(int i = 0; i < sprites.length; ++i) {
         sprites[i] = null;
      }

      for(int i = 0; i < effects.length; ++i) {
         effects[i] = null;
      }

      // The logo phase runs at 20 ms per frame; run raises it to 60 when the menu loads.
      frameDelay = 20L;
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   protected void showNotify() {
      // Music is only touched once screenState reaches 2, which loadMenuImages sets after the menu
      // assets are in. Layout 3 never starts or stops it here.
      if (screenState >= 2 && menuMode != 3) {
         this.playMusic();
      }

      // Sets frameReady so the wait loop in run can finish even if no paint follows.
      frameReady = 1;
   }

   protected void hideNotify() {
      if (screenState >= 2 && menuMode != 3) {
         this.stopMusic();
      }

      frameReady = 1;
      // Clears the held direction flags and the pending key as a key release would.
      this.keyReleased(this.keyCode);
   }

   /**
    * Maps device key codes to the negative codes the handlers use. Example: in layout 1 a code of
    * -20 becomes 20 through Math.abs and then -5, the fire code; in any layout -11 becomes -7, the
    * back code.
    */
   public static int translateKey(int key) {
      // some handsets report positive codes for the soft and direction keys
      if (menuMode == 1) {
         key = Math.abs(key);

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

   /**
    * Creates, realizes and prefetches a MIDI player from /bg.mid with a loop count of -1, which
    * loops it without end. Failures are swallowed, so bgmPlayer can stay null.
    */
   public void startMusic() {
      try {
         this.bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
         this.bgmPlayer.realize();
         this.bgmPlayer.setLoopCount(-1);
         this.bgmPlayer.prefetch();
      } catch (Exception e) {
      }

   }

   /**
    * Restarts the music from the beginning, only while sound is on; a null or failed player only
    * hits the caught exception.
    */
   public void playMusic() {
      if (onOffIndex != 0) {
         try {
            this.bgmPlayer.setMediaTime(0L);
            this.bgmPlayer.start();
         } catch (Exception e) {
         }

      }
   }

   /**
    * Stops the player while sound is on; toggleMusic calls it before clearing onOffIndex so this
    * check still passes.
    */
   public void stopMusic() {
      if (onOffIndex != 0) {
         try {
            this.bgmPlayer.stop();
            this.bgmPlayer.realize();
         } catch (Exception e) {
         }

      }
   }

   /**
    * Stops a running player, then deallocates and closes it and drops the reference.
    */
   public void releaseMusic() {
      if (this.bgmPlayer != null) {
         try {
            // Only a running player is stopped before it is released.
            if (this.bgmPlayer.getState() == Player.STARTED) {
               this.bgmPlayer.stop();
            }
         } catch (Exception e) {
         }

         this.bgmPlayer.deallocate();
         this.bgmPlayer.close();
         this.bgmPlayer = null;
      }

   }

   /**
    * The order matters. Turning on sets onOffIndex first so playMusic sees sound on, and turning
    * off stops the music before clearing it so stopMusic still acts.
    */
   public void toggleMusic() {
      if (onOffIndex == 0) {
         onOffIndex = 1;
         this.playMusic();
      } else {
         this.stopMusic();
         onOffIndex = 0;
      }

   }

   /**
    * Reads the sound switch from the first byte of record 1 in store SND. It defaults to on when
    * there is no record or the read fails.
    */
   public void loadSoundSetting() {
      onOffIndex = 1;

      try {
         RecordStore store = RecordStore.openRecordStore("SND", true);
         if (store.getNumRecords() > 0) {
            onOffIndex = store.getRecord(1)[0];
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Writes the one-byte sound switch to record 1 of SND, adding the record on the first save.
    */
   public void saveSoundSetting() {
      byte[] data = new byte[]{onOffIndex};

      try {
         RecordStore store = RecordStore.openRecordStore("SND", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the sprite count from the first two bytes of spr.spr, big-endian, then fills both name
    * tables from spr.sps. Example: bytes 0x01 and 0x02 give a count of 258.
    */
   public void loadSpriteData() {
      spriteData = mainPak.getBytes("/spr.spr");
      int count = spriteData[0] << 8 | spriteData[1] & 255;
      spriteImageNames = new String[count];
      spriteNames = new String[count];
      this.loadSpriteTable("/spr.sps", count, spriteImageNames, spriteNames);
   }

   // splits a '|'-separated text into alternating entries of the two arrays
   private void loadSpriteTable(String path, int count, String[] evenEntries, String[] oddEntries) {
      String text = null;
      if (mainPak != null) {
         text = mainPak.getText(path);
      }

      // The fallback pak is read when mainPak is unset or does not return the text.
      if (text == null) {
         text = commonPak.getText(path);
      }

      // index counts fields: even ones go to evenEntries and odd ones to oddEntries, each at index
      // / 2. Example: 'a|b|c|d|' gives evenEntries a, c and oddEntries b, d; text after the last
      // '|' is not stored.
      int index = 0;
      int start = 0;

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
    * Returns null when the image can't be created, after printing the path; callers that draw the
    * result need the image to exist.
    */
   public Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Not find Image ").append(path).toString());
         return null;
      }
   }

   /**
    * Loads the five intro images and two menu cursor images from ma.pak, starts the music, checks
    * for a save and switches to the intro in state 2. mainPak is dropped once these images are
    * read.
    */
   public void loadMenuImages() {
      animTick = 0;
      logoImage = null;
      mainPak = new Item("/ma.pak");
      introImages = new Image[5];

      for(int i = 0; i < introImages.length; ++i) {
         introImages[i] = mainPak.getImage(new StringBuffer().append("/m").append(i).append(".png").toString());
      }

      menuCursorImages = new Image[2];
      menuCursorImages[0] = mainPak.getImage("/menu0.png");
      menuCursorImages[1] = mainPak.getImage("/menu1.png");
      this.playMusic();
      // Sets canSave so that the menu knows whether to offer the continue entry.
      this.checkSaveRecord();
      this.groupId = 0;
      this.lastMode = screenHeight;
      this.scrollLimit = -10;
      this.menuCursor = 0;
      mainPak = null;
      screenState = 2;
   }

   /**
    * Any record in ROLE counts as a save; the store is created if it is missing.
    */
   public void checkSaveRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("ROLE", true);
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
    * Case-insensitive lookup by name over the first roleVarCount variables; returns the slot, or
    * -1 when no variable matches.
    */
   public final int findVariable(String name) {
      for(int i = 0; i < roleVarCount; ++i) {
         if (roleVars[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return i;
         }
      }

      return -1;
   }
  public static int spriteCount;
  public int tileWidth;
  public static int packIndex = 0;
  public int tipCounter;
  public int actionSpriteId;
  public long idleTime = 0L;

  /**
   * Takes the first operator in table order, not by position in the text, and compares the left
   * variable with the right variable or number. Example: 'gs]3' with gs at 4 splits at ']' and
   * returns 4 >= 3, which is true.
   */
  public final boolean evaluateComparison(String expr) {
    int pos = 0;
    // "]" stands for ">=" and "[" for "<="
    String operators[] = { "<", "=", ">", "!", "]", "[" };
    int op = -1;
    for (int i = 0; i < operators.length; i++) {
      pos = expr.indexOf(operators[i]);
      if (pos >= 0) {
        op = i;
        break;
      }
    }

    // A condition with no operator is false.
    if (pos == -1) {
      return false;
    }
    int left = getVariableValueIgnoreCase(expr.substring(0, pos));
    String rightText = expr.substring(pos + 1, expr.length());
    int right = getVariableValueIgnoreCase(rightText);
    if (getVariableValueIgnoreCase(rightText) == -1) {
      right = parseNumber(rightText);
    }
    switch (op) {
      case 0:
        return left < right;

      case 1:
        return left == right;

      case 2:
        return left > right;

      case 3:
        return left != right;

      case 4:
        return left >= right;

      case 5:
        return left <= right;
    }
    return true;
  }

  /**
   * Splits on the first '&&', or failing that on '||', and combines the two comparisons, so one
   * operator per condition is supported. The character just before the operator is dropped, so a
   * space is expected there. Example: 'a=1 && b<2' tests 'a=1' and 'b<2'.
   */
  public final boolean evaluateCondition(String expr) {
    String operators[] = { "&&", "||" };
    int pos = -1;
    int op = -1;
    for (int i = 0; i < operators.length; i++) {
      pos = expr.indexOf(operators[i]);
      if (pos >= 0) {
        op = i;
        break;
      }
    }

    if (op >= 0) {
      String first = expr.substring(0, pos - 1).trim();
      String second = expr.substring(pos + 2, expr.length()).trim();
      if (op == 0) {
        return evaluateComparison(first) && evaluateComparison(second);
      } else {
        return evaluateComparison(first) || evaluateComparison(second);
      }
    } else {
      return evaluateComparison(expr);
    }
  }

  /**
   * Maps the diagonal names to directions 5 to 8; any other name gives 7, the same as 'd_l'.
   */
  public int directionIndex(String name) {
    int index = 7;
    if (name.compareTo("u_l") == 0) {
      index = 5;
    } else if (name.compareTo("u_r") == 0) {
      index = 6;
    } else if (name.compareTo("d_l") == 0) {
      index = 7;
    } else if (name.compareTo("d_r") == 0) {
      index = 8;
    }
    return index;
  }

  /**
   * Case-insensitive value lookup. It returns -1 when no variable matches, so a variable that
   * holds -1 looks the same as a missing one to callers that test for -1.
   */
  public final int getVariableValueIgnoreCase(String name) {
    for (int i = 0; i < roleVarCount; i++) {
      if (roleVars[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return roleVars[i].value;
      }
    }

    return -1;
  }

  /**
   * Throws NumberFormatException on text that is not a plain integer, so script arguments must be
   * clean numbers or variable names.
   */
  public static int parseNumber(String text) {
    return Integer.valueOf(text).intValue();
  }

  /**
   * Drops the command character, trims, appends a comma and returns field index, counting from 1.
   * Example: '3/a.map,/t.png' gives '/t.png' for argument 2. Fields keep their inner spaces, and
   * only getIntArgument trims them. Returns null when nothing follows the command.
   */
  public final String getArgument(String line, int index) {
    String args = new String(line.substring(1, line.length()).trim());
    if (args.length() <= 0) {
      return null;
    } else {
      args = (new StringBuffer()).append(args).append(",").toString();
      return getDelimitedPart(args, index, ",");
    }
  }

  /**
   * True only for the text 'true' in any case with no spaces around it; any other text is false.
   */
  public final boolean getBooleanArgument(String line, int index) {
    if (getArgument(line, index).toLowerCase().compareTo("true") == 0) {
      return true;
    } else {
      return false;
    }
  }

  public final int getIntArgument(String line, int index) {
    // A variable name gives its value; else the trimmed text is read as a number.
    String arg = getArgument(line, index).trim();
    if (findVariable(arg) >= 0) {
      return getVariableValueIgnoreCase(arg);
    } else {
      return parseNumber(arg);
    }
  }

  /**
   * Returns field index, counting from 1, between delimiters; the last field runs to the end of
   * text.
   */
  public static String getDelimitedPart(String text, int index, String delimiter) {
    int start = findDelimiterEnd(text, index, delimiter);
    int end = findDelimiterStart(text, index, delimiter);
    return new String(text.substring(start, end));
  }

  /**
   * Start of field index: 0 for the first field, otherwise just past the (index - 1)th delimiter,
   * or -1 when there are too few delimiters.
   */
  public static int findDelimiterEnd(String text, int index, String delimiter) {
    if (index == 1) {
      return 0;
    }
    int from = 0;
    int count = 1;
    do {
      int found;
      if ((found = text.indexOf(delimiter, from)) == -1) {
        return -1;
      }
      count++;
      from = found + delimiter.length();
    } while (count != index);
    return from;
  }

  /**
   * End of field index: the position of the index-th delimiter, or the text length when there are
   * fewer.
   */
  public static int findDelimiterStart(String text, int index, String delimiter) {
    int count = 0;
    int from = 0;
    do {
      int found;
      if ((found = text.indexOf(delimiter, from)) == -1) {
        return text.length();
      }
      count++;
      if (count == index) {
        return found;
      }
      from = found + delimiter.length();
    } while (true);
  }

  public final void stepScript() {
    // State 3 runs one script line per frame, with scriptLineIndex as the line pointer. State 4,
    // set by startAction, pauses the script until the movement ends.
    if (scriptState == 3) {
      if (scriptLineIndex < scriptLineCount) {
        // 'C' lines reset centerY so that the credits box opens from the middle of the screen.
        if (scriptLines[scriptLineIndex].charAt(0) == 'C') {
          centerY = screenHeight / 2;
        }
        // A '1' line loads a new script, which resets scriptLineIndex to 0, so the index must not
        // be advanced after it.
        if (scriptLines[scriptLineIndex].charAt(0) == '1') {
          executeCommand(scriptLines[scriptLineIndex]);
        } else {
          // Every line except '9' clears isLocked; loadCharacter sets it again for a dialog.
          if (scriptLines[scriptLineIndex].charAt(0) != '9') {
            isLocked = false;
          }
          executeCommand(scriptLines[scriptLineIndex]);
          scriptLineIndex++;
        }
      } else {
        // Past the last line the lines are cleared and the state becomes 5.
        clearScriptLines();
        scriptState = 5;
      }
    }
  }

  // Runs one script line; its first character selects the command
  public final void executeCommand(String line) {
    // Label lines ending in ':' are only jump targets and do nothing when run.
    if (line.charAt(line.length() - 1) == ':') {
      return;
    }
    // Prints the command character's code as a trace.
    System.out.println((new StringBuffer()).append("c").append((int) line.charAt(0)).toString());
    switch (line.charAt(0)) {
      default:
        System.out.println("run command");
        break;

      // 0: enter a pak by name, which clears the image cache, sprites and effects and shows the
      // loading screen.
      case '0':
        enterPak(getArgument(line, 1));
        break;

      // 1: load a script from mainPak, or from commonPak when mainPak lacks it, and start running
      // it from its first line.
      case '1':
        scriptFileName = getArgument(line, 1);
        loadScript(mainPak, scriptFileName);
        break;

      // 2: show the loading screen with the given place name.
      case '2':
        startLoading(getArgument(line, 1));
        break;

      // 3: load a map file and a tileset image.
      case '3':
        loadMap(getArgument(line, 1), getArgument(line, 2));
        break;

      // 4: add a sprite centred on a tile, with type, direction name, column, row, image name and
      // script path.
      case '4':
        addTiledSprite(getIntArgument(line, 1), directionIndex(getArgument(line, 2).toLowerCase()),
            getIntArgument(line, 3), getIntArgument(line, 4), getArgument(line, 5), getArgument(line, 6));
        break;

      case '5':
        player.setDirection(directionIndex(getArgument(line, 1).toLowerCase()));
        break;

      // 6: turn the sprite with the given id to a named direction.
      case '6':
        findSpriteById(getIntArgument(line, 1)).direction = (byte) directionIndex(getArgument(line, 2).toLowerCase());
        break;

      // 7: finish loading, spawn marked sprites if enabled and start play.
      case '7':
        finishLoading();
        break;

      // 8: place the camera and the player at a tile column and row.
      case '8':
        resetView(getIntArgument(line, 1), getIntArgument(line, 2));
        break;

      // 9: open a dialog with a speaker name, the text and the face side.
      case '9':
        loadCharacter(getArgument(line, 1), getArgument(line, 2), getIntArgument(line, 3));
        break;

      case ':':
        // assignment: name = value, or name = a op b
        String operators[] = { "+", "-", "*", "/", "%" };
        // Example: ':hp = hp - 5' with hp at 20 finds '=' and then the first operator in table
        // order, '-', and stores 15. The target name must already be a variable.
        line = line.substring(1, line.length());
        int target = findVariable(getDelimitedPart(line, 1, "=").trim());
        int eq = line.indexOf('=');
        int opPos = 0;
        int op = -1;
        for (int i = 0; i < operators.length; i++) {
          opPos = line.indexOf(operators[i]);
          if (opPos >= 0) {
            op = i;
            break;
          }
        }

        if (op >= 0) {
          String leftText = line.substring(eq + 1, opPos).trim();
          String rightText = line.substring(opPos + 1, line.length()).trim();
          int left = getVariableValueIgnoreCase(leftText);
          if (left == -1) {
            left = parseNumber(leftText);
          }
          int right = getVariableValueIgnoreCase(rightText);
          if (right == -1) {
            right = parseNumber(rightText);
          }
          int result = 0;
          switch (op) {
            case 0:
              result = left + right;
              break;

            case 1:
              result = left - right;
              break;

            case 2:
              result = left * right;
              break;

            case 3:
              // Division or remainder by 0 prints an error and stores 0.
              if (right != 0) {
                result = left / right;
              } else {
                System.out.println("cmd error!");
              }
              break;

            case 4:
              if (right != 0) {
                result = left % right;
              } else {
                System.out.println("cmd error!");
              }
              break;
            default:
              break;
          }
          roleVars[target].value = result;
        } else {
          // Without an operator the value is a variable's value or a parsed number.
          String valueText = line.substring(eq + 1, line.length()).trim();
          if (findVariable(valueText) >= 0) {
            roleVars[target].value = getVariableValueIgnoreCase(valueText);
          } else {
            roleVars[target].value = parseNumber(valueText);
          }
        }
        break;

      case ';':
        // when the condition fails, skip ahead to the next "<" line
        if (!evaluateCondition(getArgument(line, 1))) {
          // Skips to the first line that is exactly "<", so blocks do not nest. The pointer is left
          // on that "<" line and stepScript's increment moves past it; loadProgress advances in
          // step. With no "<" line the script runs to its end.
          for (int index = scriptLineIndex; index < scriptLineCount; index++) {
            if (scriptLines[index].compareTo("<") == 0) {
              break;
            }
            scriptLineIndex++;
            loadProgress++;
          }

        }
        break;

      // Block end marker; reached in normal flow it does nothing.
      case '<':
        break;

      // '=': jump to the line 'label:'; stepScript then advances past the label line.
      case '=':
        jumpToLabel(getArgument(line, 1));
        break;

      // '>': end the script at once; state 5 lets the story triggers and tile scripts run.
      case '>':
        scriptState = 5;
        clearScriptLines();
        break;

      // '?': declare a variable with an initial value. Duplicates are not checked, and lookups
      // return the first match.
      case '?':
        addVariable(getArgument(line, 1), getIntArgument(line, 2));
        break;

      // '@': add a sprite at pixel x and y; a fifth argument of 'false' creates it with its AI
      // turned off.
      case '@':
        addSprite(getIntArgument(line, 1), directionIndex(getArgument(line, 2).toLowerCase()),
            getIntArgument(line, 3), getIntArgument(line, 4), getArgument(line, 5).toLowerCase());
        break;

      // 'A': show a named sprite with true or hide it with false.
      case 'A':
        findSpriteByName(getArgument(line, 1).toLowerCase()).hidden = !getBooleanArgument(line, 2);
        break;

      // 'B': set a named sprite's phase.
      case 'B':
        findSpriteByName(getArgument(line, 1).toLowerCase()).phase = getIntArgument(line, 2);
        break;

      // 'C': show centred text and pause the script; the second argument is kept in isAutoAdvance.
      case 'C':
        loadDialog(getArgument(line, 1), getBooleanArgument(line, 2));
        break;

      // 'D': turn spawning from map markers on or off for the next '7' line.
      case 'D':
        spawnMapSprites = getBooleanArgument(line, 1);
        break;

      // 'E': move a named sprite by a direction name and a number of tiles; the script waits in
      // state 4.
      case 'E':
        actionSpriteId = findSpriteByName(getArgument(line, 1).toLowerCase()).id;
        startAction(directionIndex(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3));
        break;

      // 'F': set the task index.
      case 'F':
        taskIndex = getIntArgument(line, 1);
        break;

      // 'G': return to the main menu, freeing the player.
      case 'G':
        releaseResources(true);
        loadMenuImages();
        break;

      // 'H': open shop kind 25 or 26.
      case 'H':
        openShop(getIntArgument(line, 1));
        break;
    }
    // loadProgress counts executed lines as progress against loadTotal, the line count. '=' lines
    // set it through jumpToLabel, and '0' and '1' lines are not counted.
    if (line.charAt(0) != '=' && line.charAt(0) != '0' && line.charAt(0) != '1') {
      loadProgress++;
    }
    // scriptLineIndex still points at the current line here. When the next line is a '7' line,
    // progress jumps to one short of the total.
    if (scriptLineIndex + 1 <= scriptLineCount - 1 && scriptLines[scriptLineIndex + 1].charAt(0) == '7') {
      loadProgress = loadTotal - 1;
    }
  }

  public void startAction(int direction, int steps) {
    actionDirection = direction;
    actionTick = 0;
    // The step size is the actor's speed, and tileWidth / stepSize uses integer division.
    int stepSize = findSpriteById(actionSpriteId).speed;
    // An actionSpriteId of 0 moves the player through handleMove in run, so no sprite is turned.
    if (actionSpriteId != 0) {
      findSpriteById(actionSpriteId).direction = (byte) direction;
    }
    // Frames needed are steps tiles of tileWidth at stepSize per frame, minus one because run
    // keeps moving while actionTick++ <= actionDuration. Example: 2 steps, tileWidth 16 and
    // stepSize 4 give 7, which is 8 moving frames.
    actionDuration = steps * (tileWidth / stepSize) - 1;
    actionRunning = true;
    setScriptState((byte) 4);
  }

  public void setScriptState(byte state) {
    scriptState = state;
  }

  /**
   * Appends at nextRoleVar; the array holds 50 entries.
   */
  public void addVariable(String name, int value) {
    RoleVar roleVar = new RoleVar();
    roleVar.name = name;
    roleVar.value = value;
    roleVars[nextRoleVar++] = roleVar;
    roleVarCount++;
  }

  /**
   * Resets the variable table to empty with a new 50-entry array.
   */
  public void clearVariables() {
    for (int i = 0; i < roleVarCount; i++) {
      roleVars[i] = null;
    }

    roleVarCount = 0;
    nextRoleVar = 0;
    roleVars = new RoleVar[50];
  }

  public void clearScriptLines() {
    for (int i = 0; i < scriptLineCount; i++) {
      scriptLines[i] = null;
    }

    scriptLineIndex = 0;
    scriptLineCount = 0;
  }

  private boolean loadScript(Item pak, String name) {
    if (name != null && name.trim().length() > 0) {
      if (pak.findEntry(name) < 0) {
        if (commonPak == null) {
          return false;
        }

        pak = commonPak;
      }
      // A carriage return is appended so the last line is closed like the others.
      String text = (new StringBuffer()).append(pak.getText(name)).append('\r').toString();
      int lineStart = 0;
      clearScriptLines();
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '\r') {
          String scriptLine = new String(text.substring(lineStart, i).trim());
          // lineStart points at the '\r' itself; the trim removes it, together with any '\n' from
          // CRLF text.
          lineStart = i;
          if (scriptLine.trim().length() > 0) {
            scriptLines[scriptLineCount++] = scriptLine;
          }
        }
      }

      // The loading bar counts progress against the number of lines.
      loadTotal = scriptLineCount;
      setScriptState((byte) 3);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Finds the first line equal to label plus ':' ignoring case; an unknown label leaves the
   * pointer where it is.
   */
  public final void jumpToLabel(String label) {
    for (int i = 0; i < scriptLineCount; i++) {
      if (scriptLines[i].toLowerCase().compareTo((new StringBuffer()).append(label.toLowerCase()).append(":").toString()) == 0) {
        scriptLineIndex = i;
        loadProgress = i;
        break;
      }
    }

  }

  /**
   * Case-sensitive, unlike getVariableValueIgnoreCase; returns -1 when the name is absent.
   */
  public int getVariableValue(String name) {
    for (int i = 0; i < roleVarCount; i++) {
      if (roleVars[i].name.compareTo(name) == 0) {
        return roleVars[i].value;
      }
    }

    return -1;
  }

  /**
   * Frame order: count animTick, run one script line, handle one key, update the state, update
   * effects and release closed panels, then repaint, wait for paint and sleep the rest of
   * frameDelay.
   */
  public final void run() {
    while (true) {
      if (loopEnabled) {
        frameStartTime = System.currentTimeMillis();
        animTick++;
        stepScript();
        processInput();
        switch (screenState) {
          case 1:
            // Logo timing by frame: at 4 the sound setting and music player are set up, and after
            // 20 the menu is loaded, which leaves state 1.
            if (animTick == 4) {
              if (menuMode != 3) {
                loadSoundSetting();
                startMusic();
              }
              break;
            }
            if (animTick == 5 || animTick == 10) {
              // nothing
            } else if (animTick > 20) {
              frameDelay = 60L;
              loadMenuImages();
              if (menuMode != 3) {
                playMusic();
              }
            }
            break;

          // Play state; the world stops while the level-up effect or the code stage runs.
          case 6:
            if (!flashOn && !codeStageActive) {
              // A tip is shown when tipCounter % 1000 is 30, so once every 1000 frames, and only
              // after the gs variable reaches 3 and outside a special attack.
              if (getVariableValue("gs") >= 3 && !isFighting && tipCounter % 1000 == 30) {
                showMessage(tipTexts[(random.nextInt() >>> 1) % tipTexts.length]);
              }
              tipCounter++;

              if (actionRunning) {
                // Post-increment: the actor moves while actionTick, before counting, is at most
                // actionDuration.
                if (actionTick++ <= actionDuration) {
                  if (actionSpriteId != 0) {
                    Sprite actor = findSpriteById(actionSpriteId);
                    actor.faceDirection(actionDirection);
                    // Each part of the direction in moveSteps is tried on its own, as handleMove
                    // does for the player.
                    for (int i = 0; i < actor.moveSteps.length; i++) {
                      actor.faceDirection(actor.moveSteps[i]);
                      if (canMove(actor)) {
                        moveSprite(actor);
                      }
                    }

                    actor.setDirection(actionDirection);
                  } else {
                    // Actor 0 is the player, moved through handleMove so that the camera follows.
                    handleMove(actionDirection);
                  }
                } else {
                  // Movement done: the script resumes and the actor id is cleared.
                  actionRunning = false;
                  setScriptState((byte) 3);
                  actionSpriteId = -1;
                }
              } else {
                // Without a scripted move, the held key pairs move the player diagonally.
                handleDiagonalKeys();
              }
              // Effects with pattern 8 to 12 are tested against the player, once a frame; all
              // others are tested against sprites of types 5 to 13.
              for (int j = 0; j < effectCount; j++) {
                if (effects[j] != null && effects[j].pattern >= 8 && effects[j].pattern <= 12) {
                  effects[j].checkHit(player);
                }
              }
              // For each visible sprite: effect hits on enemies 5 to 13, their AI every second
              // frame, melee hits, the summoning of type 20 and the timers of types 23 and 24.
              for (int i = 0; i < spriteCount; i++) {
                if (!sprites[i].hidden && isOnScreen(sprites[i])) {
                  if (sprites[i].type <= 13 && sprites[i].type >= 5) {
                    for (int j = 0; j < effectCount; j++) {
                      if (effects[j] != null && (effects[j].pattern < 8 || effects[j].pattern > 12)) {
                        effects[j].checkHit(sprites[i]);
                      }
                    }

                  }
                  if (sprites[i].type >= 5 && sprites[i].type <= 13 && animTick % 2 == 0) {
                    updateActor(sprites[i]);
                  }
                  hitTargets(sprites[i]);
                  // A summoning type 20 sprite adds values[valueIndex] to the hp of the sprite
                  // whose id is its ownerId, every second frame. After three steps it resets,
                  // marks that sprite triggered and stops summoning.
                  if (sprites[i].type == 20 && sprites[i].summoning && animTick % 2 == 0) {
                    for (int j = 0; j < spriteCount; j++) {
                      if (sprites[i].ownerId == sprites[j].id) {
                        sprites[j].hp += sprites[i].values[sprites[i].valueIndex];
                        sprites[j].valueIndex++;
                      }
                    }

                    sprites[i].phase++;
                    sprites[i].valueIndex++;
                    if (sprites[i].phase == 3) {
                      sprites[i].valueIndex = 0;
                      sprites[i].phase = 0;

                      for (int j = 0; j < spriteCount; j++) {
                        if (sprites[i].ownerId == sprites[j].id) {
                          sprites[j].triggered = true;
                        }
                      }

                      sprites[i].summoning = false;
                    }
                  }
                  // A triggered type 23 moves right 2 pixels per frame until its right edge passes
                  // that of a sprite it owns, then it is marked dead.
                  if (sprites[i].type == 23 && sprites[i].triggered) {
                    for (int j = 0; j < spriteCount; j++) {
                      if (sprites[j].ownerId == sprites[i].id
                          && sprites[i].posX + sprites[i].width > sprites[j].posX + sprites[j].width) {
                        sprites[i].triggered = false;
                        sprites[i].dead = true;
                      }
                    }

                    if (sprites[i].triggered) {
                      sprites[i].posX += 2;
                    }
                  }
                  // A type 24 sprite in phase 1 hides once its timer reaches 16 frames.
                  if (sprites[i].type == 24 && sprites[i].phase == 1) {
                    sprites[i].timer++;
                    if (sprites[i].timer >= 16) {
                      sprites[i].hidden = true;
                    }
                  }
                }
              }

              for (int i = 0; i < effectCount; i++) {
                if (effects[i] != null) {
                  // Other pack names keep the previous packIndex.
                  if (pakFileName.equals("/0.pack")) {
                    packIndex = 0;
                  } else if (pakFileName.equals("/1.pack")) {
                    packIndex = 1;
                  } else if (pakFileName.equals("/2.pack")) {
                    packIndex = 2;
                  } else if (pakFileName.equals("/3.pack")) {
                    packIndex = 3;
                  } else if (pakFileName.equals("/4.pack")) {
                    packIndex = 4;
                  } else if (pakFileName.equals("/5.pack")) {
                    packIndex = 5;
                  }
                  // Each effect is tested against the terrain of the current pack index.
                  effects[i].checkTerrain(packIndex);
                }
              }
              checkStoryTriggers();
            }
            break;
        }
        // Finished effects free their slot for addEffect to reuse, and the rest advance one step;
        // this runs in every screen state.
        for (int i = 0; i < effectCount; i++) {
          if (effects[i] != null) {
            if (effects[i].finished) {
              effects[i] = null;
            } else {
              effects[i].update();
            }
          }
        }

        // Frees the images of panels whose closing has finished.
        releaseScene();
        renderTime = System.currentTimeMillis() - frameStartTime;
        repaint();
        // wait until the frame has been painted
        while (frameReady == 0) {
          Thread.yield();
        }
        frameReady = 0;
        // Only the time left over is slept, so a slow frame is not followed by any extra delay.
        frameElapsed = System.currentTimeMillis() - frameStartTime;
        idleTime = System.currentTimeMillis() - frameStartTime;
        try {
          if (frameElapsed < frameDelay) {
            Thread.sleep(frameDelay - frameElapsed);
          }
        } catch (Exception ignored) {
        }
      }
    }
  }
   public static String mapName;
   public static String tilesetName;
   public static byte menuIndex;
   public static Image[] hpImages;
   public static Image[] frameImages;
   public int tileHeight;
   public int bufCols;
   public int bufRows;
   public static byte imageCacheCount;
   public int dataPos;
   public int lastSpriteId;
   private boolean fireSkillPending = false;
   public int selectIndex = 0;
   public boolean mapShown = false;
   public int stepCounter;
   public int playerTileX;
   public int playerTileY;

   // Scripted story events: fire once the required enemies on the current map are gone
   private void checkStoryTriggers() {
      // First-level trigger: with 10 firewood, once the scan reaches a slot followed by a null one
      // without meeting a live type 24 sprite, the pak is entered again and /01.s is loaded.
      if (scriptState == 5 && this.pakFileName.equals("/0.pak") && this.scriptFileName.equals("/0.s") && this.firewoodCount == 10) {
         for(int i = 0; i < spriteCount && (sprites[i].type != 24 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               this.enterPak("/0.pak");
               this.scriptFileName = "/01.s";
               this.loadScript(mainPak, this.scriptFileName);
               this.firewoodCount = 0;
            }
         }
      }

      // One-shot reward: walkEnabled is cleared, so this fires only once. The first bag slot
      // is overwritten with item 6.
      if (scriptState == 5 && this.pakFileName.equals("/0.pak") && this.scriptFileName.equals("/01.s") && this.walkEnabled) {
         player.frameIndex = 0;
         bagSlots[0] = 6;
         player.message = String.valueOf((new StringBuffer()).append("\u5f97\u5230").append(cardTable[cardIds[5]][0]));
         // rewardTimer is restarted only once it has reached 20, so a timer that is still counting
         // is left alone.
         if (player.rewardTimer >= 20) {
            player.rewardTimer = 0;
         }

         this.introDone = false;
         this.walkEnabled = false;
      }

      // Set by applyCardEffect during the tutorial: the first card use teaches skill 0, unlocks
      // one skill and moves to task 2.
      if (scriptState == 5 && this.pakFileName.equals("/0.pak") && this.scriptFileName.equals("/01.s") && this.fireSkillPending) {
         this.skillLevels[0] = 1;
         this.learnedSkillCount = 1;
         this.fireSkillPending = false;
         this.taskIndex = 2;
         this.showMessage("\u5b66\u4f1a\u4e86\u521d\u7ea7\u706b\u6cd5\u672f\uff0c\u8bf7\u63091\u62167\u952e\u79fb\u52a8\u6cd5\u672f\u9009\u6846\uff0c\u6309\u201c*\u201d\u952e\u4f7f\u7528\u6b64\u6cd5\u672f", true);
      }

      // First boss map: when the scan finds no live enemy of type 5 to 11 before a null slot, the
      // player goes to the next stage and the transition dialog script runs.
      if (scriptState == 5 && this.pakFileName.equals("/1.pak") && mapName.equals("/boss1.map")) {
         for(int i = 0; i <= 200 && (sprites[i].type < 5 || sprites[i].type > 11 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               player.nextStage = player.stage + 1;
               player.setAction(0);
               this.scriptFileName = "/dialogto2.s";
               this.loadScript(mainPak, this.scriptFileName);
               break;
            }
         }
      }

      // Second boss map: once no live type 12 sprite is found up to the last sprite, every live
      // enemy of type 5 to 10 dies, sound 8 plays and the next dialog script loads.
      if (scriptState == 5 && this.pakFileName.equals("/3.pak") && mapName.equals("/Boss2.map")) {
         for(int i = 0; i <= 200 && (sprites[i].type != 12 || sprites[i].dead); ++i) {
            if (i + 1 == spriteCount) {
               for(int j = 0; j <= 200; ++j) {
                  if (sprites[j].type >= 5 && sprites[j].type <= 10 && !sprites[j].dead) {
                     sprites[j].dead = true;
                  }

                  if (j + 1 == spriteCount) {
                     break;
                  }
               }

               this.playSound((byte)8);
               player.nextStage = player.stage + 1;
               player.setAction(0);
               this.scriptFileName = "/dialogto4.s";
               this.loadScript(mainPak, this.scriptFileName);
               break;
            }
         }
      }

      // Cave rooms /31.s to /35.s: clearing the enemies rewrites two tiles and makes the second
      // one an exit that runs /to30.s.
      if (scriptState == 5 && this.pakFileName.equals("/3.pak") && (this.scriptFileName.equals("/31.s") || this.scriptFileName.equals("/32.s") || this.scriptFileName.equals("/33.s") || this.scriptFileName.equals("/34.s") || this.scriptFileName.equals("/35.s"))) {
         for(int i = 0; i <= 200 && (sprites[i].type < 5 || sprites[i].type > 10 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               this.setMapEvent(19, 6, 15, 7, "", "");
               this.setMapEvent(17, 5, 10, 4, "/to30.s", "");
               break;
            }
         }
      }

      // Room /36.s also opens a third tile that runs /toBoss2.s.
      if (scriptState == 5 && this.pakFileName.equals("/3.pak") && this.scriptFileName.equals("/36.s")) {
         for(int i = 0; i <= 200 && (sprites[i].type < 5 || sprites[i].type > 10 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               this.setMapEvent(19, 6, 15, 7, "", "");
               this.setMapEvent(17, 5, 10, 4, "/to30.s", "");
               this.setMapEvent(16, 6, 22, 5, "/toBoss2.s", "");
               break;
            }
         }
      }

      if (scriptState == 5 && this.pakFileName.equals("/5.pak") && mapName.equals("/boss3.map")) {
         // Same pattern as Boss2 but with type 13 and no sound, and the method returns here either
         // way.
         for(int i = 0; i <= 200 && (sprites[i].type != 13 || sprites[i].dead); ++i) {
            if (i + 1 == spriteCount) {
               for(int j = 0; j <= 200; ++j) {
                  if (sprites[j].type >= 5 && sprites[j].type <= 10 && !sprites[j].dead) {
                     sprites[j].dead = true;
                  }

                  if (j + 1 == spriteCount) {
                     break;
                  }
               }

               player.nextStage = player.stage + 1;
               player.setAction(0);
               this.scriptFileName = "/dialogend.s";
               this.loadScript(mainPak, this.scriptFileName);
               return;
            }
         }

         return;
      }
   }

   public static void drawOutlinedString(String text, int x, int y, int outlineColor, int textColor) {
      graphics.setColor(outlineColor);
      // Four copies offset by one pixel form the outline. The text is drawn last so it sits on top.
      graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Breaks text at each '\n' and wherever the font's character widths reach maxWidth; the
    * overflowing character starts the next line. Example: 'abcdef' with 4-pixel characters and
    * maxWidth 10 gives 'ab', 'cd' and 'ef'. A newline is appended so that the last line is
    * flushed.
    */
   public static String[] wrapText(String text, int maxWidth) {
      int lineStart = 0;
      int lineWidth = 0;
      Vector lines = new Vector();
      String textWithEnd = String.valueOf((new StringBuffer()).append(text).append('\n'));

      for(int i = 0; i < textWithEnd.length(); ++i) {
         lineWidth += font.charWidth(textWithEnd.charAt(i));
         if (lineWidth >= maxWidth || textWithEnd.charAt(i) == '\n') {
            lines.addElement(textWithEnd.substring(lineStart, i));
            lineStart = i;
            if (textWithEnd.charAt(i) == '\n') {
               ++lineStart;
            }

            // The new line's width starts with the overflowing character, since that character
            // begins it.
            lineWidth = textWithEnd.charAt(i) == '\n' ? 0 : font.charWidth(textWithEnd.charAt(i));
         }
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      return result;
   }

   /**
    * Reads record 1 of ROLE in the order saveRoleRecord writes it: variables, pak and script
    * names, map and tileset, task, skill points, learned count, player type, cheat flag, tile
    * position, player stats, then skills, worn items, bag items and cards. Any failure prints a
    * message and leaves the fields read so far in place.
    */
   public void loadRoleRecord() {
      try {
         RecordStore rms = RecordStore.openRecordStore("ROLE", true);
         if (rms.getNumRecords() > 0) {
            byte[] data = rms.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            this.clearVariables();
            int varCount = dis.readInt();

            for(int i = 0; i < varCount; ++i) {
               this.addVariable(dis.readUTF(), dis.readInt());
            }

            this.pakFileName = dis.readUTF();
            this.scriptFileName = dis.readUTF();
            // Each loadScript replaces the lines of the one before, so the saved script is the one
            // left to run once the saved pak is entered.
            this.loadScript(commonPak, "/start.s");
            this.enterPak(this.pakFileName);
            this.loadScript(mainPak, this.scriptFileName);
            mapName = dis.readUTF();
            tilesetName = dis.readUTF();
            // enterPak nulls mapImage through clearEffects, so this reads the saved map and
            // tileset.
            if (this.mapImage == null) {
               this.loadMapData();
            }

            this.taskIndex = dis.readInt();
            this.skillPoints = dis.readInt();
            this.learnedSkillCount = dis.readInt();
            playerType = dis.readInt();
            cheatFlag = dis.readByte();
            // The saved tile is applied later by finishLoading through resetView, when
            // continueRequested is set.
            this.playerTileX = dis.readInt();
            this.playerTileY = dis.readInt();
            // A new player sprite replaces any current one before its stats are read.
            player = new Sprite(0, 0);
            player.level = dis.readInt();
            player.exp = dis.readInt();
            player.hp = dis.readInt();
            player.maxHp = dis.readInt();
            player.mp = dis.readInt();
            player.maxMp = dis.readInt();
            player.attack = dis.readInt();
            player.defense = dis.readInt();
            player.gold = dis.readInt();
            int skillCount = dis.readInt();

            // Counts come from the record, so each array must be at least as long as the count
            // saved for it.
            for(int i = 0; i < skillCount; ++i) {
               this.skillLevels[i] = dis.readInt();
            }

            int equipCount = dis.readInt();

            for(int i = 0; i < equipCount; ++i) {
               equipSlots[i] = dis.readByte();
            }

            int bagItemCount = dis.readInt();

            for(int i = 0; i < bagItemCount; ++i) {
               bagItems[i] = dis.readByte();
            }

            int bagSlotCount = dis.readInt();

            for(int i = 0; i < bagSlotCount; ++i) {
               bagSlots[i] = dis.readByte();
            }

            dis.close();
            bais.close();
         }

         rms.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't load Role RMS");
      }

   }

   /**
    * Writes the whole role state to record 1 of ROLE, replacing it if present; the field order
    * must match loadRoleRecord exactly.
    */
   public void saveRoleRecord() {
      try {
         RecordStore rms = RecordStore.openRecordStore("ROLE", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeInt(roleVarCount);

         for(int i = 0; i < roleVarCount; ++i) {
            dos.writeUTF(roleVars[i].name);
            dos.writeInt(roleVars[i].value);
         }

         dos.writeUTF(this.pakFileName);
         dos.writeUTF(this.scriptFileName);
         dos.writeUTF(mapName);
         dos.writeUTF(tilesetName);
         dos.writeInt(this.taskIndex);
         dos.writeInt(this.skillPoints);
         dos.writeInt(this.learnedSkillCount);
         dos.writeInt(playerType);
         dos.writeByte(cheatFlag);
         // The position is saved as whole tiles and the pixel remainder is lost. Example: posX 50
         // with 16-pixel tiles saves tile 3.
         dos.writeInt(player.posX / this.tileWidth);
         dos.writeInt(player.posY / this.tileHeight);
         dos.writeInt(player.level);
         dos.writeInt(player.exp);
         dos.writeInt(player.hp);
         dos.writeInt(player.maxHp);
         dos.writeInt(player.mp);
         dos.writeInt(player.maxMp);
         dos.writeInt(player.attack);
         dos.writeInt(player.defense);
         dos.writeInt(player.gold);
         // The skill count is written as a literal 8, matching skillLevels.
         dos.writeInt(8);

         for(int i = 0; i < 8; ++i) {
            dos.writeInt(this.skillLevels[i]);
         }

         dos.writeInt(equipSlots.length);

         for(int i = 0; i < equipSlots.length; ++i) {
            dos.writeByte(equipSlots[i]);
         }

         dos.writeInt(bagItems.length);

         for(int i = 0; i < bagItems.length; ++i) {
            dos.writeByte(bagItems[i]);
         }

         dos.writeInt(bagSlots.length);

         for(int i = 0; i < bagSlots.length; ++i) {
            dos.writeByte(bagSlots[i]);
         }

         byte[] data = baos.toByteArray();
         if (rms.getNumRecords() > 0) {
            rms.setRecord(1, data, 0, data.length);
         } else {
            rms.addRecord(data, 0, data.length);
         }

         baos.close();
         rms.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't save Role RMS");
      }

   }

   /**
    * Shows the loading screen, loads HUD images, sprite tables and commonPak, and resets the
    * tutorial flags. It then either runs /var.s to create the variables and queues /start.s, or
    * loads the saved role.
    */
   public void initGame(boolean fromSave) {
      this.startLoading("");
      // A fixed total of 10 is used until a script sets its own line count.
      this.loadTotal = 10;

      // A failure here stops the rest of the block, so later dialog images stay unloaded.
      try {
         attackImage = Image.createImage("/attack.png");
         bgImage = Image.createImage("/bgj.png");
         deadImage = Image.createImage("/dead.png");
         dialogRectImages = new Image[8];

         for(int i = 0; i < 8; ++i) {
            dialogRectImages[i] = Image.createImage(String.valueOf((new StringBuffer("/diaRect")).append(i).append(".png")));
         }
      } catch (Exception e) {
      }

      this.isSelected = false;
      dialogLines = null;
      mainPak = new Item("/m.pak");
      hpImages = new Image[2];
      hpImages[0] = mainPak.getImage("/hp0.png");
      hpImages[1] = mainPak.getImage("/hp1.png");
      minimapImage = mainPak.getImage("/map.png");
      barImages = new Image[6];
      barImages[0] = this.loadImage("/icon.png");
      barImages[1] = this.loadImage("/icon1.png");
      barImages[2] = this.loadImage("/babyBack.png");
      barImages[3] = this.loadImage("/babyHp.png");
      barImages[4] = this.loadImage("/babyTime.png");
      barImages[5] = this.loadImage("/babysp.png");
      skillImages = new Image[2];
      skillImages[0] = mainPak.getImage("/skill0.png");
      skillImages[1] = mainPak.getImage("/skill1.png");
      gridBackground = mainPak.getImage("/item.png");
      this.loadSpriteData();
      // mainPak is released once its images and sprite data are read; a later enterPak opens a
      // level pak.
      mainPak.release();
      commonPak = new Item("/co.pak");
      this.cameraX = 0;
      this.cameraY = 0;
      this.loadProgress = 0;
      this.firewoodCount = 0;
      this.introDone = true;
      this.walkEnabled = true;
      this.fireSkillPending = false;
      if (this.firstInit) {
         equipSlots = new byte[4];
         bagItems = new byte[36];
         bagSlots = new byte[36];
         armSlots = new byte[12];
         bagPage = new byte[3];
         armPage = new byte[9];
         shopPage = new byte[6];
         this.firstInit = false;
      }

      if (!fromSave) {
         // A new game starts with fresh variables from /var.s. The loop calls stepScript exactly
         // scriptLineCount times, so /var.s should hold lines that each finish in one step.
         this.clearVariables();
         this.loadScript(commonPak, "/var.s");

         // The variable script runs for scriptLineCount steps before the start script is loaded.
         for(int i = 0; i < scriptLineCount; ++i) {
            this.stepScript();
         }

         this.loadScript(commonPak, "/start.s");
      } else {
         this.loadRoleRecord();
      }

      // Keys are unlocked here while the loading screen is still shown.
      this.keysLocked = false;
   }

   /**
    * Also empties the sprite pool, then replaces both cache arrays with empty ones, so every
    * cached image is dropped.
    */
   public static void clearImageCache() {
      for(int i = 0; i < spriteCount; ++i) {
         sprites[i] = null;
      }

      spriteCount = 0;
      imageKeys = null;
      imageCache = null;
      System.gc();
      imageKeys = new String[imageCacheSize];
      imageCache = new Image[imageCacheSize];
      imageCacheCount = 0;
   }

   /**
    * Returns the image cached under key, or loads it from pak, or from the resource path when pak
    * lacks it. A slot whose key is the empty string is reused; otherwise the cache grows by one.
    */
   public static Image getCachedImage(Item pak, String key) {
      int cacheIndex = -1;

      for(int i = 0; i < imageCacheCount; ++i) {
         if (key.compareTo(imageKeys[i]) == 0) {
            cacheIndex = i;
            break;
         }
      }

      if (cacheIndex == -1) {
         int freeSlot = -1;

         for(int i = 0; i < imageCacheCount; ++i) {
            if (imageKeys[i] == "") {
               freeSlot = i;
            }
         }

         int index = imageCacheCount;
         if (freeSlot != -1) {
            index = freeSlot;
         }

         imageKeys[index] = key;
         if (pak != null && pak.findEntry(key) >= 0) {
            imageCache[index] = pak.getImage(key);
         } else {
            imageCache[index] = iApp.game.loadImage(key);
         }

         if (freeSlot == -1) {
            ++imageCacheCount;
            return imageCache[imageCacheCount - 1];
         } else {
            return imageCache[index];
         }
      } else {
         return imageCache[cacheIndex];
      }
   }

   /**
    * Switches to a level pak: clears cached images, sprites and effects, loads the loading-screen
    * images if needed, opens the pak and shows the loading screen with progress 0.
    */
   public void enterPak(String name) {
      this.pakFileName = name;
      clearImageCache();
      this.clearEffects();
      if (lotusImages == null) {
         lotusImages = new Image[3];

         for(int i = 0; i < 3; ++i) {
            lotusImages[i] = this.loadImage(String.valueOf((new StringBuffer("/lianhua")).append(i).append(".png")));
         }
      }

      if (numberImage == null) {
         numberImage = this.loadImage("/number.png");
      }

      mainPak = new Item(this.pakFileName);
      screenState = 9;
      this.loadProgress = 0;
   }

   /**
    * Reads mapName and tilesetName as loadMap does, but keeps the sprites and the player;
    * loadRoleRecord uses it when restoring a save.
    */
   public void loadMapData() {
      this.dataPos = 0;
      this.loadTileset(tilesetName);
      byte[] data = mainPak.getBytes(mapName);
      // Byte layout: columns, rows, tile width and tile height, then a block byte and a flag byte
      // for each cell, then the object list. Each size is one signed byte, so values above 127
      // can't be stored.
      this.mapCols = data[this.dataPos++];
      this.mapRows = data[this.dataPos++];
      this.tileWidth = data[this.dataPos++];
      this.tileHeight = data[this.dataPos++];
      this.blockMap = new byte[this.mapCols][this.mapRows];
      this.mapFlags = new byte[this.mapCols][this.mapRows];

      for(int i = 0; i < this.mapRows; ++i) {
         for(int j = 0; j < this.mapCols; ++j) {
            // Cells are stored row by row but indexed [col][row].
            this.blockMap[j][i] = data[this.dataPos++];
            this.mapFlags[j][i] = data[this.dataPos++];
         }
      }

      // Map objects: 16-bit id, name length, then name bytes
      byte objectCount = data[this.dataPos++];
      this.objectNames = new String[objectCount];
      this.objectIds = new int[objectCount];

      for(int i = 0; i < objectCount; ++i) {
         // Two bytes big-endian: the high byte is taken signed and the low byte unsigned.
         int objectId = data[this.dataPos++] << 8 | data[this.dataPos++] & 255;
         byte nameLength = data[this.dataPos++];
         this.objectIds[i] = objectId;
         // The name bytes are decoded with the platform's default encoding.
         this.objectNames[i] = new String(data, this.dataPos, nameLength);
         this.dataPos += nameLength;
      }

      this.currentScene = tilesetName;
      // One spare column when the width divides evenly and two otherwise, so a partly scrolled
      // view still fits. Example: 176 / 16 = 11 gives 12 columns, and 24-pixel tiles give 7 + 2 =
      // 9.
      if (screenWidth % this.tileWidth == 0) {
         this.bufCols = screenWidth / this.tileWidth + 1;
      } else {
         this.bufCols = screenWidth / this.tileWidth + 2;
      }

      if (screenHeight % this.tileHeight == 0) {
         this.bufRows = screenHeight / this.tileHeight + 1;
      } else {
         this.bufRows = screenHeight / this.tileHeight + 2;
      }

      this.backBuffer = Image.createImage(this.bufCols * this.tileWidth, this.bufRows * this.tileHeight);
      this.bufWidth = this.backBuffer.getWidth();
      this.bufHeight = this.backBuffer.getHeight();
      bufferGraphics = this.backBuffer.getGraphics();
      // Tiles in the tileset image. Example: a 64 by 48 image with 16-pixel tiles holds 4 * 3 =
      // 12.
      this.tilesetTileCount = this.mapImage.getWidth() / this.tileWidth * (this.mapImage.getHeight() / this.tileHeight);
   }

   /**
    * Loads a new map: resets the camera and pools, puts the player in slot 0, reads the map the
    * same way as loadMapData and rebuilds the back buffer. It always returns true.
    */
   public boolean loadMap(String mapFile, String tileset) {
      this.cameraX = 0;
      this.cameraY = 0;
      this.redrawMap = true;
      this.mapShown = false;
      mapName = mapFile;
      tilesetName = tileset;
      this.stepCounter = 0;
      mapWidth = 400;
      // The HUD label widths are set for the current skill and card.
      this.skillLabelWidth = font.stringWidth(String.valueOf((new StringBuffer()).append(spellInfoTable[this.activeSkill][0]).append(this.skillLevels[this.activeSkill]).append("级"))) + 10;
      this.itemLabelWidth = font.stringWidth(cardTable[this.selectedItem][0]) + 10;

      for(int i = 0; i < spriteCount; ++i) {
         sprites[i] = null;
      }

      for(int i = 0; i < effectCount; ++i) {
         effects[i] = null;
      }

      spriteCount = 0;
      effectCount = 0;
      this.mapFlags = null;
      this.blockMap = null;
      clearImageCache();
      this.clearEffects();
      System.gc();
      this.lastSpriteId = 0;
      // The player sprite is kept across maps and created only when there is none.
      if (player == null) {
         player = new Sprite(playerType, 0);
      }

      player.team = 1;
      // The player always takes slot 0, which canMove relies on to detect enemy contact.
      sprites[spriteCount++] = player;
      player.reset();
      this.dataPos = 0;
      this.loadTileset(tileset);
      byte[] data = mainPak.getBytes(mapFile);
      this.mapCols = data[this.dataPos++];
      this.mapRows = data[this.dataPos++];
      this.tileWidth = data[this.dataPos++];
      this.tileHeight = data[this.dataPos++];
      this.blockMap = new byte[this.mapCols][this.mapRows];
      this.mapFlags = new byte[this.mapCols][this.mapRows];

      for(int i = 0; i < this.mapRows; ++i) {
         for(int j = 0; j < this.mapCols; ++j) {
            this.blockMap[j][i] = data[this.dataPos++];
            this.mapFlags[j][i] = data[this.dataPos++];
         }
      }

      byte objectCount = data[this.dataPos++];
      this.objectNames = new String[objectCount];
      this.objectIds = new int[objectCount];

      for(int i = 0; i < objectCount; ++i) {
         int objectId = data[this.dataPos++] << 8 | data[this.dataPos++] & 255;
         byte nameLength = data[this.dataPos++];
         this.objectIds[i] = objectId;
         this.objectNames[i] = new String(data, this.dataPos, nameLength);
         this.dataPos += nameLength;
      }

      this.currentScene = tileset;
      if (screenWidth % this.tileWidth == 0) {
         this.bufCols = screenWidth / this.tileWidth + 1;
      } else {
         this.bufCols = screenWidth / this.tileWidth + 2;
      }

      if (screenHeight % this.tileHeight == 0) {
         this.bufRows = screenHeight / this.tileHeight + 1;
      } else {
         this.bufRows = screenHeight / this.tileHeight + 2;
      }

      this.backBuffer = Image.createImage(this.bufCols * this.tileWidth, this.bufRows * this.tileHeight);
      this.bufWidth = this.backBuffer.getWidth();
      this.bufHeight = this.backBuffer.getHeight();
      bufferGraphics = this.backBuffer.getGraphics();
      this.tilesetTileCount = this.mapImage.getWidth() / this.tileWidth * (this.mapImage.getHeight() / this.tileHeight);
      return true;
   }

   /**
    * Also drops the tileset image, so a map must load it again through loadTileset.
    */
   public void clearEffects() {
      for(int i = 0; i < effectCount; ++i) {
         effects[i] = null;
      }

      effectCount = 0;
      this.mapImage = null;
      System.gc();
   }

   // Plays sound effect id as a short tone while sound is on; lastSound keeps the last id.
   public void playSound(byte id) {
      lastSound = id;
      if (onOffIndex != 0) {
         try {
            Manager.playTone(ToneControl.C4 + id, 200, 80);
         } catch (Exception e) {
         }
      }
   }

   public void loadTileset(String name) {
      this.mapImage = mainPak.getImage(name);
      System.gc();
   }

   /**
    * Maps raw or translated codes to the codes the menus use: -1 up, -2 down, -3 left, -4 right,
    * -5 fire and -7 back. Unlisted keys also give -1, the up code.
    */
   public static int toGameKey(int code) {
      int gameKey = -1;
      // Soft keys and number keys share game codes.
      switch(code) {
      case -7:
         gameKey = -7;
         break;
      case -6:
      case -5:
      case KEY_NUM5:
         gameKey = -5;
         break;
      case -4:
      case KEY_NUM6:
         gameKey = -4;
         break;
      case -3:
      case KEY_NUM4:
         gameKey = -3;
         break;
      case -2:
      case KEY_NUM8:
         gameKey = -2;
         break;
      case -1:
      case KEY_NUM2:
         gameKey = -1;
         break;
      default:
         gameKey = -1;
      }

      return gameKey;
   }

   public final void keyPressed(int code) {
      // Presses are ignored while keysLocked is set, unless allowKeysWhenLocked is true. The
      // previous press time is kept alongside the new one.
      if (!this.keysLocked || this.allowKeysWhenLocked) {
         this.prevKeyTime = this.keyTime;
         this.keyTime = System.currentTimeMillis();
         this.keyCode = translateKey(code);
         this.keyPending = true;
      }
   }
    public static final String[] onOffLabels = { "关", "开" };
    public static final String[] upgradeMessages = { "没有足够的技能点", "不可以升级！" };
    /**
     * Id of the sprite the player last bumped into, or -1; canMove sets it, and moving or closing
     * a dialog resets it.
     */
    public int focusIndex;

    // Handles the pending key press according to the current game state
    public void processInput() {
        if (!this.keyPending) return;
        
        // The method runs only while keyPending is set. When allowKeysWhenLocked is true, every key
        // goes to the digit buffer below instead of the state handlers.
        if (!this.allowKeysWhenLocked) {
            // screenState is static, so reading it through this is the same field as
            // GameCanvas.screenState.
            switch(this.screenState) {
                // Any key on the intro screen opens the main menu.
                case 2:
                    GameCanvas.screenState = 4;
                    break;
                // Reading a help/about text
                case 3:
                	// Close on the back key or fire
                    if (this.keyCode == -7 || GameCanvas.toGameKey(this.keyCode) == -5) {
                        GameCanvas.dialogLines = null;
                        GameCanvas.listRectImages = null;
                        GameCanvas.screenState = 4;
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
                                            this.continueRequested = true;
                                            this.initGame(true);
                                        }
                                        break;
                                	// Game Help / About
                                    case 2:    
                                    case 3:
                                        try {
                                            GameCanvas.listRectImages = new Image[8];
                                            for(int i = 0; i < GameCanvas.listRectImages.length; ++i) {
                                                GameCanvas.listRectImages[i] = Image.createImage("/list" + i + ".png");
                                            }
                                        } catch (Exception e) {
                                        }
                                        // In layout 3, cursor 2 and 3 show storyAndHelpTexts
                                        // entries 0 and 1.
                                        GameCanvas.dialogLines = this.wrapText(GameCanvas.storyAndHelpTexts[this.menuCursor - 2], GameCanvas.screenWidth - 20);
                                        this.scrollOffset = 0;
                                        GameCanvas.screenState = 3;
                                        break;
                                    // Exit game
                                    case 4:
                                        iApp.quit();
                                        break;
                                }
                                break;
                            // Down arrow
                            case -2:
                                // Wraps around; the count comes from mainMenuItems, which layout 3
                                // shortens to five.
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
                                            this.continueRequested = true;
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
                                            GameCanvas.listRectImages = new Image[8];
                                            for(int i = 0; i < GameCanvas.listRectImages.length; ++i) {
                                                GameCanvas.listRectImages[i] = Image.createImage("/list" + i + ".png");
                                            }
                                        } catch (Exception e) {
                                        }

                                        // Cursor 3 and 4 show storyAndHelpTexts entries 0 and 1.
                                        GameCanvas.dialogLines = this.wrapText(GameCanvas.storyAndHelpTexts[this.menuCursor - 3], GameCanvas.screenWidth - 20);
                                        this.scrollOffset = 0;
                                        GameCanvas.screenState = 3;
                                        break;
	                             // Exit game
                                    case 5:
                                        iApp.quit();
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
                    // negative codes and the digit keys.
                    switch(this.keyCode) {
                        // Back opens the pause menu, sized to its widest label plus 18 pixels, and
                        // to one font line per entry plus 20.
                        case -7:
                            try {
                                GameCanvas.listRectImages = new Image[8];
                                for(int i = 0; i < GameCanvas.listRectImages.length; ++i) {
                                    GameCanvas.listRectImages[i] = Image.createImage("/list" + i + ".png");
                                }
                            } catch (Exception e) {
                            }
                            GameCanvas.windowWidth = GameCanvas.font.stringWidth(GameCanvas.pauseMenu[0]);
                            for(int i = 0; i < GameCanvas.pauseMenu.length; ++i) {
                                if (GameCanvas.font.stringWidth(GameCanvas.pauseMenu[i]) > GameCanvas.windowWidth) {
                                    GameCanvas.windowWidth = GameCanvas.font.stringWidth(GameCanvas.pauseMenu[i]);
                                }
                            }
                            GameCanvas.windowWidth += 18;
                            GameCanvas.windowHeight = GameCanvas.fontHeight * GameCanvas.pauseMenu.length + 20;
                            this.menuCursor = 0;
                            GameCanvas.screenState = 11;
                            break;

                        // The left soft key opens the game menu only while the player is in state
                        // 0.
                        case -6:
                            if (this.player.state == 0) {
                            	this.initMenu();
                            }
                            break;
                        case -5:
                        case KEY_NUM5:
                            this.currentTime = System.currentTimeMillis();
                            // Any state except 3 marks its entry in keyPressed. The checks
                            // below give index 2 priority over 1 over 0, which map to states 3, 2
                            // and 1. A state changes only from state 0.
                            if (this.player.state != 3) {
                                this.player.keyPressed[this.player.state] = true;
                            }
                            if (this.player.state <= 3) {
                                if (this.player.state == 0) {
                                    if (this.player.keyPressed[2]) {
                                        this.player.setAction(3);
                                    } else if (this.player.keyPressed[1]) {
                                        this.player.setAction(2);
                                    } else if (this.player.keyPressed[0]) {
                                        this.player.setAction(1);
                                    }
                                }
                            }
                            this.lastTime = this.currentTime;
                            break;
                        // Each direction sets a different pair of flags. 6 sets upHeld and
                        // rightHeld, 4 sets downHeld and leftHeld, 8 sets downHeld and
                        // rightHeld, and 2 sets upHeld and leftHeld. The pair identifies the
                        // key, not any single flag.
                        case -4:
                        case KEY_NUM6:
                            this.upHeld = true;
                            this.rightHeld = true;
                            break;
                        case -3:
                        case KEY_NUM4:
                            this.downHeld = true;
                            this.leftHeld = true;
                            break;
                        case -2:
                        case KEY_NUM8:
                            this.downHeld = true;
                            this.rightHeld = true;
                            break;
                        case -1:
                        case KEY_NUM2:
                            this.upHeld = true;
                            this.leftHeld = true;
                            break;
                        // Pound uses the selected card and star casts the active skill.
                        case KEY_POUND:
                            this.useItemSlot(this.selectedItem);
                            break;
                        case KEY_STAR:
                            this.castSkill(this.activeSkill);
                            break;
                        // Key 0
                        case KEY_NUM0:
                            // The rage test is exact: any value other than 100 blocks this, and so
                            // does a code stage that is already running.
                            if (!this.codeStageActive && this.player.rage == 100) {
                                this.initCode();
                                this.showMessage("请按照屏幕上方提示按键发动必杀。");
                            }
                            break;
                        case KEY_NUM1:
                            // Keys 1 and 7 cycle activeSkill through 0..7 with wraparound, one
                            // value per entry of skillLevels.
                            if (++this.activeSkill > 7) {
                                this.activeSkill = 0;
                            }

                            this.skillLabelTicks = 0;
                            this.skillLabelX = 5 - GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.activeSkill][0]);
                            GameCanvas.skillPanelState = 0;
                            this.skillLabelWidth = GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.activeSkill][0] + this.skillLevels[this.activeSkill] + "级") + 10;
                            break;
                        case KEY_NUM3:
                            // Keys 3 and 9 cycle selectedItem through 0 to 7 with wraparound.
                            if (++this.selectedItem > 7) {
                                this.selectedItem = 0;
                            }
                            this.itemLabelTicks = 0;
                            // The item panel is reset whenever the item changes. On a 176-pixel
                            // screen itemLabelX starts at 158.
                            this.itemLabelX = GameCanvas.screenWidth - 18;
                            GameCanvas.itemPanelState = 0;
                            this.itemLabelWidth = GameCanvas.font.stringWidth(GameCanvas.cardTable[this.selectedItem][0]) + 10;
                            break;
                        case KEY_NUM7:
                            if (--this.activeSkill < 0) {
                                this.activeSkill = 7;
                            }
                            this.skillLabelTicks = 0;
                            this.skillLabelX = 5 - GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.activeSkill][0]);
                            GameCanvas.skillPanelState = 0;
                            this.skillLabelWidth = GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.activeSkill][0] + this.skillLevels[this.activeSkill] + "级") + 10;
                            break;
                        case KEY_NUM9:
                            if (--this.selectedItem < 0) {
                                this.selectedItem = 7;
                            }

                            this.itemLabelTicks = 0;
                            this.itemLabelX = GameCanvas.screenWidth - 18;
                            GameCanvas.itemPanelState = 0;
                            this.itemLabelWidth = GameCanvas.font.stringWidth(GameCanvas.cardTable[this.selectedItem][0]) + 10;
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
                        if (this.dialogIndex + this.dialogLineOffset >= GameCanvas.speechLines.length - 1) {
                            this.focusIndex = -1;
                            GameCanvas.faceImage = null;
                            GameCanvas.continueArrowImage = null;
                            System.gc();
                            this.setScriptState((byte) 3);
                            GameCanvas.screenState = 6;
                        } else {
                            // Advance two lines
                            this.dialogDone = false;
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
                            GameCanvas.listRectImages = null;
                            GameCanvas.screenState = 6;
                            break;
                        default:
                            break;
                        case -5:
                            // Menu without the sound entry
                            if (GameCanvas.menuMode == 3) {
                                switch(this.menuCursor) {
                                	// Back
                                    case 0:
                                        this.menuCursor = 0;
                                        GameCanvas.listRectImages = null;
                                        GameCanvas.screenState = 6;
                                    	break;
                                	// Save game
                                    case 1:
                                        this.showMessageDialog(4);
                                    	break;
                                	// Exit game
                                    case 2:
                                        // Exit clears the inventory so that the next game starts
                                        // empty.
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
                                    GameCanvas.listRectImages = null;
                                    this.menuCursor = 0;
                                    GameCanvas.screenState = 6;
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
                // Any key closes the centred text and resumes the script.
                case 12:
                    this.setScriptState((byte) 3);
                    GameCanvas.screenState = 6;
                    break;
                // Every key is passed to the menu bar; back then also passes -6.
                case 15:
                    this.menuBar.setKey(this.keyCode);
                    switch(GameCanvas.toGameKey(this.keyCode)) {
	                    case -7:
                            this.menuBar.setKey(-6);
                            break;
	                    // All other keys
	                    default:
                            break;
						case -5:
                            // Each page builds its own panel, sends -6 to the menu scroller and
                            // sets both screenState and nextState to the page's state: 0→16, 1→17,
                            // 2→20, 3→23, 4→24.
                            switch (this.menuBar.page) {
	                            case 0:
	                                GameCanvas.roleImage = this.loadImage(this.player.imageName);
	                                GameCanvas.roleStateImage = this.loadImage("/roleState.png");
	                                GameCanvas.numberImage = this.loadImage("/number.png");
	                                this.statusPanel = new BackgroundScroller(GameCanvas.pageFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, Graphics.TOP | Graphics.LEFT, (byte) 2);
                                	this.menuBar.setKey(-6);
                                	GameCanvas.screenState = 16;
                                    this.menuBar.nextState = 16;
                                    break;
                            	case 1:
                                    GameCanvas.equipTab = 0;
                                    GameCanvas.bagIndex = 0;
                                    // Three bag entries are visible; the equipment shop uses six.
                                    GameCanvas.bagPage = new byte[3];
                                	this.loadBagPage(GameCanvas.bagScroll);
                                    GameCanvas.equipImage = this.loadImage("/equipImg.png");
                                    GameCanvas.roleEquipImage = this.loadImage("/roleEquip.png");
                                    GameCanvas.boxImage = this.loadImage("/box.png");
                                    GameCanvas.boxIndexImage = this.loadImage("/boxIndex.png");
                                    GameCanvas.boxFrames = new Image[3];
                                    GameCanvas.boxFrames[0] = this.loadImage("/bx0.png");
                                    GameCanvas.boxFrames[1] = this.loadImage("/bx1.png");
                                    GameCanvas.boxFrames[2] = this.loadImage("/bx2.png");
                                    this.equipPanel = new BackgroundScroller(GameCanvas.pageFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, Graphics.TOP | Graphics.LEFT, (byte) 2);
                                	this.menuBar.setKey(-6);
                                	GameCanvas.screenState = 17;
                                    this.menuBar.nextState = 17;
                                    break;
                            	case 2:
                                    GameCanvas.armTopRow = 0;
                                    GameCanvas.armCursor = 0;
                                    GameCanvas.armPage = new byte[9];
                                	this.loadDeckPage(0);
                                    GameCanvas.armImage = this.loadImage("/arm.png");
                                    GameCanvas.boxImage = this.loadImage("/box.png");
                                    GameCanvas.boxIndexImage = this.loadImage("/boxIndex.png");
                                    GameCanvas.boxFrames = new Image[3];
                                    GameCanvas.boxFrames[0] = this.loadImage("/px0.png");
                                    GameCanvas.boxFrames[1] = this.loadImage("/px1.png");
                                    GameCanvas.boxFrames[2] = this.loadImage("/px2.png");
                                    this.boxPanel = new BackgroundScroller(GameCanvas.pageFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, Graphics.TOP | Graphics.LEFT, (byte) 2);
                                	this.menuBar.setKey(-6);
                                	GameCanvas.screenState = 20;
                                    this.menuBar.nextState = 20;
                                    break;
                            	case 3:
                                    this.skillPanel = new BackgroundScroller(GameCanvas.pageFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, Graphics.TOP | Graphics.LEFT, (byte) 2);
                                	this.menuBar.setKey(-6);
                                    this.selectedSkill = 0;
                                    this.skillLabelWidth = GameCanvas.font.stringWidth(GameCanvas.spellInfoTable[this.selectedSkill][0]) + 10;
                                	GameCanvas.screenState = 23;
                                    	this.menuBar.nextState = 23;
                                    	break;
	                            case 4:
	                                GameCanvas.dialogLines = this.wrapText(GameCanvas.taskTexts[this.taskIndex], 100);
	                                this.taskPanel = new BackgroundScroller(GameCanvas.pageFrames, null, 0, -GameCanvas.screenHeight, 0, 0, 0, 8, Graphics.TOP | Graphics.LEFT, (byte) 2);
	                                this.menuBar.setKey(-6);
	                                GameCanvas.screenState = 24;
                            		this.menuBar.nextState = 24;
                            		break;
                            }
                            break;
                    }
                    break;
                case 16:
                	// Role status
                	if (this.keyCode == -7) {
                        this.initMenu();
                		this.statusPanel.setKey(-6);
                        this.statusPanel.nextState = 15;
                	}
                	break;
                case 17:
                	// Show Equipment
                    this.keyCode = GameCanvas.toGameKey(this.keyCode);
                    // Back returns to the menu bar with page 1 selected.
                    if (this.keyCode == -7) {
                        this.initMenu();
                		this.equipPanel.setKey(-6);
                        this.equipPanel.nextState = 15;
                		this.menuBar.page = 1;
                	} else if (this.keyCode == -1) {
                        // Up moves among worn slots 0 to 3; from the bag row it jumps to slot 3.
                        if (GameCanvas.bagIndex < 4) {
                            if (--GameCanvas.bagIndex < 0) {
                                GameCanvas.bagIndex = 0;
                            }
                        } else {
                            GameCanvas.bagIndex = 3;
                        }
                    } else if (this.keyCode == -2) {
                        // Down from slot 3 moves to index 4, the bag row.
                        if (GameCanvas.bagIndex < 4) {
                            ++GameCanvas.bagIndex;
                        }
                    } else if (this.keyCode == -3) {
                        // Left moves among worn slots; in the bag row it moves bagCursor and
                        // scrolls back once the cursor passes the first visible cell.
                        if (GameCanvas.bagIndex < 4) {
                            if (--GameCanvas.bagIndex < 0) {
                                GameCanvas.bagIndex = 0;
                            }
                        } else {
                            if (--GameCanvas.bagCursor < 0) {
                                GameCanvas.bagCursor = 0;
                            }

                            if (GameCanvas.bagCursor < GameCanvas.bagScroll) {
                                --GameCanvas.bagScroll;
                                if (GameCanvas.bagScroll < 0) {
                                    GameCanvas.bagScroll = 0;
                                }

                                this.loadBagPage(GameCanvas.bagScroll);
                            }
                        }
                    } else if (this.keyCode == -4) {
                        // Right from a worn slot moves on toward the bag row. In the bag row it
                        // moves bagCursor up to 35 and scrolls once the cursor passes the third
                        // visible cell; bagScroll stops at 33 so that all three cells stay filled.
                        if (GameCanvas.bagIndex < 4) {
                            if (GameCanvas.bagIndex < 4) {
                                ++GameCanvas.bagIndex;
                            }
                    	} else {
                            if (++GameCanvas.bagCursor > 35) {
                                GameCanvas.bagCursor = 35;
                            }

                            if (GameCanvas.bagCursor - GameCanvas.bagScroll > 2) {
                                ++GameCanvas.bagScroll;
                                if (GameCanvas.bagScroll > 33) {
                                    GameCanvas.bagScroll = 33;
                                }

                                this.loadBagPage(GameCanvas.bagScroll);
                            }
                    	}
                	} else if (this.keyCode == -5) {
                        // Fire opens the detail only when the chosen slot holds an item.
                        boolean hasItem = false;
                        if (GameCanvas.bagIndex < 4) {
                            if (GameCanvas.equipSlots[GameCanvas.bagIndex] >= 1) {
                                hasItem = true;
                            }
                    	} else if (GameCanvas.bagPage[GameCanvas.bagCursor - GameCanvas.bagScroll] >= 1) {
                            hasItem = true;
                    	}

                        if (hasItem) {
                            this.showDetailDialog(0);
                            GameCanvas.screenState = 18;
                    	}
                	}
                	break;
	            // Equipment detail: left and right choose the button, and fire or 5 applies it
	            // through updateState.
	            case 18:
	                if (this.keyCode == -7) {
	                    GameCanvas.actionIcons = null;
	                	GameCanvas.screenState = 17;
                	} else if (this.keyCode == -3) {
	                    GameCanvas.actionResult = 0;
                	} else if (this.keyCode == -4) {
	                    GameCanvas.actionResult = 1;
                	} else if ((this.keyCode == -5) || (this.keyCode == KEY_NUM5)) {
                		this.updateState();
                	}
                	break;
	            case 19:
	                if (this.keyCode == -7) {
	                    GameCanvas.listRectImages = null;
	                    GameCanvas.actionIcons = null;
	                	GameCanvas.screenState = 23;
                	} else if (this.keyCode == -3) {
                		// In state 19 the two-way choice is offered only when canUpgrade is 1.
                		if (this.canUpgrade == 1) {
	                        GameCanvas.actionResult = 0;
                        }
                	} else if (this.keyCode == -4) {
                		if (this.canUpgrade == 1) {
	                        GameCanvas.actionResult = 1;
                        }
                	} else if ((this.keyCode == -5) || (this.keyCode == KEY_NUM5)) {
                		this.updateState();
                	}
                	break;
                // Card grid of three columns; armCursor indexes bagSlots directly.
                case 20:
                    this.keyCode = GameCanvas.toGameKey(this.keyCode);
                    if (this.keyCode == -7) {
                        this.initMenu();
                        this.boxPanel.setKey(-6);
                        this.boxPanel.nextState = 15;
                        this.menuBar.page = 2;
                    } else if (this.keyCode == -1) {
                        // Up moves one row and stays put from the top row.
                        GameCanvas.armCursor -= 3;
                        if (GameCanvas.armCursor < 0) {
                            GameCanvas.armCursor += 3;
                    	}

                        // armTopRow is the first visible row and three rows are visible. The page
                        // is reloaded from index armTopRow * 3.
                        if (GameCanvas.armCursor / 3 < GameCanvas.armTopRow) {
                            --GameCanvas.armTopRow;
                            if (GameCanvas.armTopRow < 0) {
                                GameCanvas.armTopRow = 0;
                            }

                            this.loadDeckPage(GameCanvas.armTopRow * 3);
                    	}
                	} else if (this.keyCode == -2) {
                        // Down moves one row and is undone past the last slot; the view scrolls
                        // when the cursor goes below the third visible row.
                        GameCanvas.armCursor += 3;
                        if (GameCanvas.armCursor > GameCanvas.bagSlots.length - 1) {
                            GameCanvas.armCursor -= 3;
                    	}

                        if (GameCanvas.armCursor / 3 - GameCanvas.armTopRow > 2) {
                            ++GameCanvas.armTopRow;
                            if (GameCanvas.armTopRow > (GameCanvas.bagSlots.length - 1) / 3) {
                                GameCanvas.armTopRow = (GameCanvas.bagSlots.length - 1) / 3;
                    	}

                            this.loadDeckPage(GameCanvas.armTopRow * 3);
                    	}
                	} else if (this.keyCode == -3) {
                        // Left and right stay within the cursor's row of three.
                        if (GameCanvas.armCursor > GameCanvas.armCursor / 3 * 3) {
                            --GameCanvas.armCursor;
                    	}
                	} else if (this.keyCode == -4) {
                        if (GameCanvas.armCursor < GameCanvas.armCursor / 3 * 3 + 2) {
                            ++GameCanvas.armCursor;
                    	}
                	} else if ((this.keyCode == -5) && (GameCanvas.armPage[GameCanvas.armCursor - GameCanvas.armTopRow * 3] >= 1)) {
                        this.showDetailDialog(1);
                        GameCanvas.screenState = 21;
                	}
                	break;
                // Card detail: fire with button 0 uses the card.
                case 21:
                    if(this.keyCode == -7) {
                        GameCanvas.actionIcons = null;
                        GameCanvas.screenState = 20;
                	} else if (this.keyCode == -3) {
                        GameCanvas.actionResult = 0;
                	} else if (this.keyCode == -4) {
	                    GameCanvas.actionResult = 1;
                	} else if ((this.keyCode == -5) || (this.keyCode == KEY_NUM5)) {
                		this.updateState();
                	}
                	break;
                // Skill tree: up raises selectedSkill because higher skills sit higher in each
                // column, down lowers it, both clamped to 0 to 7, and left and right jump between
                // skills 0 to 2 and 3 to 5.
                case 23:
                	this.keyCode = GameCanvas.toGameKey(this.keyCode);
                	if (this.keyCode == -5) {
                        this.showDetailDialog(-1);
                		GameCanvas.screenState = 19;
                	} else if (this.keyCode == -7) {
                        this.initMenu();
                		this.skillPanel.setKey(-6);
                        this.skillPanel.nextState = 15;
                		this.menuBar.page = 3;
                	} else if (this.keyCode == -1) {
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
                        if (this.selectedSkill >= 3 && this.selectedSkill <= 5) {
                            this.selectedSkill -= 3;
                    	}
                	} else if (this.keyCode == -4) {
                        if (this.selectedSkill <= 2) {
                            this.selectedSkill += 3;
                    	}
                	}
                	break;
	            // Back returns to the menu bar with page 4 selected.
	            case 24:
	            	if (this.keyCode == -7) {
	                    this.initMenu();
	                	this.taskPanel.setKey(-6);
	                    this.taskPanel.nextState = 15;
	                	this.menuBar.page = 4;
	            	}
	            	break;
                case 25:
                case 26:
                	// Item selection state
                	this.keyCode = GameCanvas.toGameKey(this.keyCode);
                    // Each panel keeps its own cursor and top visible row. Panel 0 uses leftCursor
                    // and leftTopRow, and panel 1 uses rightCursor and rightTopRow. Both are
                    // copied into locals and only the active panel's pair is written back, except
                    // when the cursor crosses panels.
                    int cursor = 0;
                    int topRow = 0;
                    if (GameCanvas.cursorPanel == 0) {
                        cursor = GameCanvas.leftCursor;
                        topRow = GameCanvas.leftTopRow;
                	} else {
                        cursor = GameCanvas.rightCursor;
                        topRow = GameCanvas.rightTopRow;
                	}

                    // oldCursor keeps the cursor from before the move, so oldCursor / 2 * 2 is the
                    // first index of its two-column row. For oldCursor 7 that is 6, and the row
                    // holds 6 and 7.
                    int oldCursor = cursor;
                    // Back closes the shop panel.
                    if (this.keyCode == -7) {
                		this.shopPanel.setKey(-6);
                	} else if (this.keyCode == -5) {
                        if (GameCanvas.cursorPanel == 0) {
                            if (GameCanvas.shopKind == 25) {
                                // Flag arrays are indexed relative to the window as cursor -
                                // topRow * 2, which runs 0..5 for three rows of two. A flag of
                                // 1 or more marks an occupied slot. Detail modes are 2 and 4 for
                                // the left panel and 3 and 5 for the right, chosen by state 25 or
                                // 26.
                                if (GameCanvas.armPage[cursor - topRow * 2] >= 1) {
                                    this.showDetailDialog(2);
                            	}
                			} else if (GameCanvas.shopKind == 26 && GameCanvas.bagPage[cursor - topRow * 2] >= 1) {
                                this.showDetailDialog(4);
                        	}
                		} else if (GameCanvas.cursorPanel == 1 && GameCanvas.shopPage[cursor - topRow * 2] >= 1) {
                            if (GameCanvas.shopKind == 25) {
                                this.showDetailDialog(3);
                		} else if (GameCanvas.shopKind == 26) {
                                this.showDetailDialog(5);
		                    }
		                }
                	} else if (this.keyCode == -4) {
                        // Right moves within the two-cell row; from column 1 of the left panel it
                        // crosses to the right panel.
                        if (cursor < oldCursor / 2 * 2 + 2) {
                            ++cursor;
                    	}

                        if (GameCanvas.cursorPanel == 0) {
                            if (cursor >= oldCursor / 2 * 2 + 2) {
                                GameCanvas.leftCursor = oldCursor / 2 * 2 + 1;
                                GameCanvas.leftTopRow = topRow;
                                // Crossing into the right-hand panel keeps the same visible row.
                                // Example: leftCursor 7 with leftTopRow 2 is row 3, which is
                                // visible row 1; with rightTopRow 4 the new rightCursor is 4 * 2 +
                                // (3 - 2) * 2 = 10, row 5, which is also visible row 1 of that
                                // panel.
                                GameCanvas.rightCursor = GameCanvas.rightTopRow * 2 + (GameCanvas.leftCursor / 2 - GameCanvas.leftTopRow) * 2;
                                GameCanvas.cursorPanel = 1;
                    		} else {
                                GameCanvas.leftCursor = cursor;
                                GameCanvas.leftTopRow = topRow;
                    		}
                		} else {
                            if (cursor >= oldCursor / 2 * 2 + 2) {
                                cursor = oldCursor / 2 * 2 + 1;
                    	}

                    	GameCanvas.rightCursor = cursor;
                    	GameCanvas.rightTopRow = topRow;
                		}
                	} else if (this.keyCode == -3) {
                        // Left mirrors right: from column 0 of the right panel it crosses to the
                        // left panel.
                        if (cursor >= oldCursor / 2 * 2) {
                            --cursor;
                    	}

                        if (GameCanvas.cursorPanel == 1) {
                            if (cursor < oldCursor / 2 * 2) {
                                GameCanvas.rightCursor = oldCursor / 2 * 2;
                                GameCanvas.rightTopRow = topRow;
                                // This mirrors the rightward crossing and lands in column 1 of the
                                // left panel on the same visible row. Example: rightCursor 10 with
                                // rightTopRow 4 and leftTopRow 2 gives leftCursor = 2 * 2 + (5 - 4)
                                // * 2 + 1 = 7.
                                GameCanvas.leftCursor = GameCanvas.leftTopRow * 2 + (GameCanvas.rightCursor / 2 - GameCanvas.rightTopRow) * 2 + 1;
                                GameCanvas.cursorPanel = 0;
                    		} else {
                                GameCanvas.rightCursor = cursor;
                                GameCanvas.rightTopRow = topRow;
                    		}
                		} else {
                            if (cursor < oldCursor / 2 * 2) {
                                cursor = oldCursor / 2 * 2;
                    	}

                    	GameCanvas.leftCursor = cursor;
                    	GameCanvas.leftTopRow = topRow;
                		}
                	} else if (this.keyCode == -2) {
                        cursor += 2;
                        if (cursor > GameCanvas.bagSlots.length - 1) {
                            cursor -= 2;
                    	}

                        // Three rows are visible. The window scrolls once the cursor's row is more
                        // than 2 below topRow. With 36 slots the top row is capped at (36 - 1)
                        // / 2 - 2 = 15, so the last window shows rows 15 to 17.
                        if (cursor / 2 - topRow > 2) {
                            ++topRow;
                            if (topRow > (GameCanvas.bagSlots.length - 1) / 2 - 2) {
                                topRow = (GameCanvas.bagSlots.length - 1) / 2 - 2;
                    	}

                            // The visible page is reloaded from its first index, topRow * 2.
                            // State 26 reads loadBagPage on the left and fillChoicesFromTable on
                            // the right. State 25 uses loadDeckPage and fillChoicesFromItems.
                            if (GameCanvas.cursorPanel == 0) {
                                if (this.screenState == 26) {
                                    this.loadBagPage(topRow * 2);
                            	} else {
                                    this.loadDeckPage(topRow * 2);
                            	}
                        	} else if (this.screenState == 26) {
                                this.fillChoicesFromTable(topRow * 2);
                        	} else {
                                this.fillChoicesFromItems(topRow * 2);
                    		}
		                }

                        if (GameCanvas.cursorPanel == 0) {
                            GameCanvas.leftCursor = cursor;
                            GameCanvas.leftTopRow = topRow;
                		} else {
                            GameCanvas.rightCursor = cursor;
                            GameCanvas.rightTopRow = topRow;
                		}
                	} else if (this.keyCode == -1) {
                        // Up moves one row and scrolls once the cursor rises above topRow.
                        cursor -= 2;
                        if (cursor < 0) {
                            cursor += 2;
                    	}

                        if (cursor / 2 < topRow) {
                            --topRow;
                            if (topRow < 0) {
                                topRow = 0;
                    	}

                            if (GameCanvas.cursorPanel == 0) {
                                if (this.screenState == 26) {
                                    this.loadBagPage(topRow * 2);
                            	} else {
                                    this.loadDeckPage(topRow * 2);
                            	}
                        	} else if (this.screenState == 26) {
                                this.fillChoicesFromTable(topRow * 2);
                        	} else {
                                this.fillChoicesFromItems(topRow * 2);
                    		}
		                }

                        if (GameCanvas.cursorPanel == 0) {
                            GameCanvas.leftCursor = cursor;
                            GameCanvas.leftTopRow = topRow;
                		} else {
                            GameCanvas.rightCursor = cursor;
                            GameCanvas.rightTopRow = topRow;
                		}
                	}
                	break;
                case 27:
                case 28:
                    if (this.keyCode == -7) {
                        // States 27 and 28 return to whichever state was saved in returnState.
                        GameCanvas.screenState = GameCanvas.returnState;
                	} else if (this.keyCode == -3) {
                        GameCanvas.actionResult = 0;
                	} else if (this.keyCode == -4) {
                        GameCanvas.actionResult = 1;
                	} else if ((this.keyCode == -5) || (this.keyCode == KEY_NUM5)) {
                		this.updateState();
                	}
                	break;
                    case 29:
                    case 30:
                    case 31:
                    case 34:
                        // These states react only to fire, and they return to the state saved in
                        // returnState.
                        if (this.keyCode == -5) {
			                GameCanvas.listRectImages = null;
                            GameCanvas.screenState = GameCanvas.returnState;
                    }
	                break;
            }
        }
        
        
        
        // Digit keys store their number in the input buffer
        else {
            // Only digit keys write here, into enteredDigits[matchedDigits]. matchedDigits must
            // stay in 0..3 for the 4-entry buffer. Other keys are ignored.
            switch(this.keyCode) {
            case KEY_NUM0:
                this.enteredDigits[this.matchedDigits] = 0;
                break;
            case KEY_NUM1:
                this.enteredDigits[this.matchedDigits] = 1;
                break;
            case KEY_NUM2:
                this.enteredDigits[this.matchedDigits] = 2;
                break;
            case KEY_NUM3:
                this.enteredDigits[this.matchedDigits] = 3;
                break;
            case KEY_NUM4:
                this.enteredDigits[this.matchedDigits] = 4;
                break;
            case KEY_NUM5:
                this.enteredDigits[this.matchedDigits] = 5;
                break;
            case KEY_NUM6:
                this.enteredDigits[this.matchedDigits] = 6;
                break;
            case KEY_NUM7:
                this.enteredDigits[this.matchedDigits] = 7;
                break;
            case KEY_NUM8:
                this.enteredDigits[this.matchedDigits] = 8;
                break;
            case KEY_NUM9:
                this.enteredDigits[this.matchedDigits] = 9;
            }
        }

        // Clearing keyPending last means each stored keyCode is handled once, whichever branch ran.
        this.keyPending = false;
	}


    /**
     * Opens a detail window for the selected skill (-1), a worn or bag item (0), a card (1), the
     * player's goods in a shop (2 for cards, 4 for equipment) or the shop's offer (3 for cards, 5
     * for equipment). It loads the frame and button images, builds the text into dialogLines and
     * sets the state the window runs in.
     */
    public void showDetailDialog(int type) {
        animTick = 0;
        actionResult = 0;
        scrollOffset = 0;
        // The current state is kept in returnState so the caller can return to it when the detail
        // window closes.
        returnState = screenState;
        int itemIndex = 0;
        try {
            listRectImages = new Image[8];
            for (int i = 0; i < listRectImages.length; ++i) {
                listRectImages[i] = Image.createImage("/list" + i + ".png");
            }
        } catch (Exception e) {
            ;
        }

        actionIcons = new Image[2];
        actionIcons[0] = loadImage("/select.png");
        actionIcons[1] = loadImage("/use.png");
        String levelMessage;
        // Type -1 describes the selected skill. The columns of skillTable follow skillLabels:
        // damage, mana cost, maximum level and skill points needed.
        if (type == -1) {
            levelMessage = levelUpMessages[0];
            canUpgrade = 0;
            actionResult = 1;
            // The checks run in order, and later ones override earlier ones. The default is the
            // "level not reached" text, then the maximum-level text, then "can upgrade". canUpgrade
            // = 1 and actionResult = 0 only when the skill is both unlocked and below its maximum.
            if (skillLevels[selectedSkill] >= skillTable[selectedSkill][2]) {
                levelMessage = "已经达到最大等级，不能再升级";
            }

            // selectedSkill <= learnedSkillCount allows the next locked skill to be learned as
            // well as the learned ones to be raised.
            if (selectedSkill <= learnedSkillCount && skillLevels[selectedSkill] < skillTable[selectedSkill][2]) {
                levelMessage = levelUpMessages[1];
                canUpgrade = 1;
                actionResult = 0;
            }

            String skillInfo = spellInfoTable[selectedSkill][1] + '\n' + skillLabels[0] + skillTable[selectedSkill][0] + '\n' + skillLabels[1] + skillTable[selectedSkill][1] + '\n' + skillLabels[2] + skillTable[selectedSkill][2] + '\n' + "技能等级：" + skillLevels[selectedSkill] + '\n' + levelMessage + '\n';
            // An unlearned skill also shows the points needed to learn it.
            if (skillLevels[selectedSkill] == 0) {
                skillInfo = skillInfo + skillLabels[3] + skillTable[selectedSkill][3] + '\n';
            }

            dialogLines = wrapText(skillInfo, 100);
            screenState = 19;
        } else if (type == 0) {
            if (bagIndex < 4) {
                // Stored ids are index plus one, so one is subtracted to index the tables.
                itemIndex = equipSlots[bagIndex] - 1;
            } else {
                itemIndex = bagPage[bagCursor - bagScroll] - 1;
            }

            screenState = 18;
        } else if (type == 1) {
            itemIndex = armPage[armCursor - armTopRow * 3] - 1;
            screenState = 21;
        } else if (type == 2) {
            itemIndex = armPage[leftCursor - leftTopRow * 2] - 1;
            screenState = 27;
        } else if (type == 3) {
            itemIndex = shopPage[rightCursor - rightTopRow * 2] - 1;
            screenState = 28;
        } else if (type == 4) {
            itemIndex = bagPage[leftCursor - leftTopRow * 2] - 1;
            screenState = 27;
        } else if (type == 5) {
            itemIndex = shopPage[rightCursor - rightTopRow * 2] - 1;
            screenState = 28;
        }

        String bonusLine;
        int price;
        // Types 1 to 3 read cardStats and cardTable; types 0, 4 and 5 read itemStats and
        // itemTable. Type -1 matches neither inner branch, so it keeps the skill text built above.
        if (type != 0 && type != 4 && type != 5) {
            if (type >= 1 && type <= 3) {
                // The price is column 5, halved when selling in the card shop (type 2). Example:
                // card 3 costs 40 and sells for 20.
                price = cardStats[itemIndex][5];
                // selling returns half the price
                if (type == 2) {
                    price /= 2;
                }

                bonusLine = "";
                // Column 0 of cardStats picks the bonus shown: 0 shows column 1 as health, and 1
                // shows column 4 as inner power. Any other value shows no bonus line.
                if (cardStats[itemIndex][0] == 0) {
                    bonusLine = statNames[0] + "：" + '+' + cardStats[itemIndex][1] + "\n";
                } else if (cardStats[itemIndex][0] == 1) {
                    bonusLine = statNames[1] + "：" + '+' + cardStats[itemIndex][4] + "\n";
                }

                dialogLines = wrapText(headerLabels[0] + "：" + cardTable[itemIndex][1] + "\n" + headerLabels[1] + "：" + cardTable[itemIndex][2] + "\n" + bonusLine + "价格" + "：" + price + "金币", 100);
            }
        } else {
            // Equipment price is itemStats column 5, halved when selling (type 4). Example: item 5
            // costs 50 and sells for 25.
            price = itemStats[itemIndex][5];
            if (type == 4) {
                price /= 2;
            }

            // Kind, description, then health, attack and defense with '+', column 4 without it,
            // the level needed and the price.
            dialogLines = wrapText(headerLabels[0] + "：" + itemTable[itemIndex][2] + "\n" + headerLabels[1] + "：" + itemTable[itemIndex][3] + "\n" + statLabels[0] + "：" + '+' + itemStats[itemIndex][1] + "\n" + statLabels[1] + "：" + '+' + itemStats[itemIndex][2] + "\n" + statLabels[2] + "：" + '+' + itemStats[itemIndex][3] + "\n" + statLabels[3] + "：" + itemStats[itemIndex][4] + "\n" + statLabels[4] + "：" + '+' + itemStats[itemIndex][6] + "\n" + "价格" + "：" + price + "金币", 100);
        }

        // Fixed width of 138 pixels; the height fits listHeight, one more line for the buttons and
        // a 20-pixel margin.
        windowWidth = 138;
        windowHeight = listHeight + fontHeight + 20;
    }

    /**
     * An unknown type leaves the window size and screenState unchanged. Types 1 to 3 do not reset
     * animTick.
     */
    public void showMessageDialog(int type) {
        try {
            listRectImages = new Image[8];
            for (int i = 0; i < listRectImages.length; ++i) {
                listRectImages[i] = Image.createImage("/list" + i + ".png");
            }
        } catch (Exception e) {
            ;
        }

        String message;
        if (type == -2) {
            animTick = 0;
            message = skillMessages[0];
            windowWidth = font.stringWidth(message) + 18;
            // Type -2 is sized for both lines of skillMessages, which state 34 draws one under the
            // other; the width fits the first line only.
            windowHeight = skillMessages.length * fontHeight + 20;
            screenState = 34;
        } else if (type == -1) {
            animTick = 0;
            message = "任务完成！";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            screenState = 33;
        } else if (type == 0) {
            animTick = 0;
            message = "战斗失败";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            screenState = 13;
        } else if (type == 1) {
            // States 29 to 31 close on fire and go back to returnState, which was set when the
            // detail window opened.
            message = "金钱不够！";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            screenState = 29;
        } else if (type == 2) {
            message = "等级不够！";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            screenState = 30;
        } else if (type == 3) {
            message = "箱子已满！";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            screenState = 31;
        } else if (type == 4) {
            message = "正在保存数据...";
            windowWidth = font.stringWidth(message) + 18;
            windowHeight = fontHeight + 20;
            animTick = 0;
            // paint saves once animTick reaches 1 and returns to play after that, so animTick is
            // reset here.
            screenState = 32;
        }

    }

    /**
     * Draws text from a glyph strip: each character gets a clip one glyph wide, and the strip is
     * shifted so the wanted glyph lands in it. Example: '7' at position 2 with charWidth 7 clips x
     * + 14 and draws the strip at x + (2 - 7) * 7 = x - 35.
     */
    public void drawImageText(String text, Image image, int x, int y, int charWidth) {
        int offset = 0;
        int imageHeight = image.getHeight();

        for (int i = 0; i < text.length(); ++i) {
            // digits map to glyphs 0-9, '/', '+', '*' to glyph 10 and '%', '-', '#' to glyph 11
            if (text.charAt(i) != '/' && text.charAt(i) != '+' && text.charAt(i) != '*') {
                if (text.charAt(i) != '%' && text.charAt(i) != '-' && text.charAt(i) != '#') {
                    offset = text.charAt(i) - '0';
                } else {
                    offset = 11;
                }
            } else {
                offset = 10;
            }

            graphics.setClip(x + i * charWidth, y, charWidth, imageHeight);
            graphics.drawImage(image, x + (i - offset) * charWidth, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Loads /p0.png and /p1.png, the frames passed to every page panel.
     */
    public Image[] loadPageImages() {
        Image[] images = new Image[2];
        for (int i = 0; i < 2; ++i) {
            images[i] = loadImage("/p" + i + ".png");
        }
        return images;
    }

    /**
     * Loads the cursor and menu bar images, creates the menu bar panel with positions running from
     * below the screen to screenHeight minus the bar height, and enters state 15.
     */
    public void initMenu() {
        cursorImage = loadImage("/dao.png");
        menuBarImages = new Image[1];
        menuBarImages[0] = loadImage("/gameMenu.png");
        menuBar = new BackgroundScroller(menuBarImages, null, 0, screenHeight + menuBarImages[0].getHeight(), 0, screenHeight - menuBarImages[0].getHeight(), 0, -5, Graphics.TOP | Graphics.LEFT, (byte) 1);
        pageFrames = loadPageImages();
        screenState = 15;
        animTick = 0;
    }

    /**
     * Opens the shop of the given kind, 25 items (cards) or 26 equipment: the left panel shows the
     * player's goods, the right one what the shop sells, six cells each.
     */
    public void openShop(int kind) {
        shopKind = (byte) kind;
        cursorPanel = 0;
        leftCursor = 0;
        leftTopRow = 0;
        rightCursor = 0;
        rightTopRow = 0;
        armImage = loadImage(kind == 25 ? "/arm.png" : "/equipImg.png");
        goldImage = loadImage("/gold.png");
        numberImage = loadImage("/number.png");
        boxImage = loadImage("/box.png");
        boxIndexImage = loadImage("/boxIndex.png");
        pageFrames = loadPageImages();
        shopPage = new byte[6];
        // The card shop pages armPage over bagSlots with card choices; the equipment shop pages
        // bagPage over bagItems with choices picked by player level.
        if (kind == 25) {
            armPage = new byte[6];
            loadDeckPage(0);
            fillChoicesFromItems(0);
        } else {
            bagPage = new byte[6];
            loadBagPage(0);
            fillChoicesFromTable(0);
        }
        shopPanel = new BackgroundScroller(pageFrames, null, 0, -screenHeight, 0, 0, 0, 8, Graphics.TOP | Graphics.LEFT, (byte) 2);
        // The shop kind doubles as the screenState, 25 or 26.
        screenState = shopKind;
    }

    /**
     * Any release clears the pending key and all held flags, whichever key was released.
     */
    protected final void keyReleased(int keyCode) {
        this.keyPending = false;
        this.canSave2 = false;
        this.isLoaded = false;
        this.cancelPressed = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.downHeld = false;
        this.upHeld = false;
    }


    /**
     * Pairs are tested in a fixed order, so if more flags are set the first matching pair wins.
     */
    public void handleDiagonalKeys() {
        if (upHeld && leftHeld) {
            handleMove(5);
        } else if (upHeld && rightHeld) {
            handleMove(6);
        } else if (downHeld && leftHeld) {
            handleMove(7);
        } else if (downHeld && rightHeld) {
            handleMove(8);
        }
    }

    /**
     * One AI step for an enemy: face the player when close or wander otherwise, try each step of
     * its direction, then cast timed spells, set boss poses, summon and start an attack. Bosses
     * follow a 400-frame cycle of animTick. Always returns false.
     */
    public boolean updateActor(Sprite sprite) {
        if (sprite.dead) {
            return false;
        }
        if (!sprite.enabled) {
            return false;
        }
        boolean attacking = false;
        // Distances are in whole tiles.
        int distX = Math.abs(sprite.posX - player.posX) / this.tileWidth;
        int distY = Math.abs(sprite.posY - player.posY) / this.tileHeight;
        // Facing follows the player diagonally: 5 when the sprite is right of and below the
        // player, 7 right and above, 8 left and above, 6 left and below. On an equal x or y the
        // direction is kept.
        if ((distX <= 2 && distY <= 2 && (sprite.type > 4 || sprite.type < 10) || distX <= 4 && distY <= 4 && (sprite.type == 5 || sprite.type == 6) || sprite.type == 11 || sprite.type == 12 || sprite.type == 13) && (sprite.type != 11 || animTick % 400 <= 100 || animTick % 400 >= 200)) {
            if (sprite.posX > player.posX && sprite.posY > player.posY) {
                sprite.setDirection(5);
            } else if (sprite.posX > player.posX && sprite.posY < player.posY) {
                sprite.setDirection(7);
            } else if (sprite.posX < player.posX && sprite.posY < player.posY) {
                sprite.setDirection(8);
            } else if (sprite.posX < player.posX && sprite.posY > player.posY) {
                sprite.setDirection(6);
            }
        } else if (sprite.type != 13 && sprite.type != 11 && animTick % 5 == 0) {
            // Otherwise, every fifth frame, a random diagonal from 5 to 8 is picked; types 11 and
            // 13 don't wander.
            sprite.setDirection(Math.abs(random.nextInt() % 4) + 5);
        }

        // The facing is saved because each move step turns the sprite.
        byte savedDirection = sprite.direction;

        for (int i = 0; i < sprite.moveSteps.length; ++i) {
            sprite.faceDirection(sprite.moveSteps[i]);
            if (canMove(sprite)) {
                byte reverse;
                if (blocked) {
                    // turn around when the way is blocked
                    reverse = 1;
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

            // touchedTarget from canMove means this step reached the sprite in slot 0.
            if (touchedTarget) {
                attacking = true;
            }
        }

        sprite.setDirection(savedDirection);

        // Types 5 and 6 cast spell 8 every eighth frame while within four tiles.
        if (distX <= 4 && distY <= 4 && (sprite.type == 5 || sprite.type == 6) && animTick % 8 == 0) {
            attacking = true;
            sprite.magicType = 8;
            addMagicEffect(sprite);
        }

        // Bosses 11, 12 and 13 cast every tenth frame during frames 101 to 199 of the cycle; 13
        // also casts spell 12 at frame 0.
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

        // The phase picks the boss pose: 11 uses 4 in frames 301 to 399 and 2 otherwise, and 12
        // uses 3 in frames 101 to 199 and 1 otherwise.
        if (sprite.type == 11 && animTick % 400 > 300 && animTick % 400 < 400) {
            sprite.phase = 4;
            attacking = true;
        } else if (sprite.type == 11) {
            sprite.phase = 2;
        }

        // At frame 300, boss 12 adds four random enemies of type 5 to 9 at columns 10 to 17 and
        // rows 5 to 10, when at most 20 enemies are alive.
        if (sprite.type == 12 && animTick % 400 == 300) {
            byte aliveCount = 0;
            for (int i = 0; i < spriteCount; ++i) {
                if (sprites[i].type >= 5 && sprites[i].type <= 13 && !sprites[i].dead) {
                    ++aliveCount;
                }
            }
            // summon minions while few enemies remain
            if (aliveCount <= 20) {
                addTiledSprite(Math.abs(random.nextInt() % 5) + 5, 6, Math.abs(random.nextInt() % 8) + 10, Math.abs(random.nextInt() % 6) + 5, "", "");
                addTiledSprite(Math.abs(random.nextInt() % 5) + 5, 6, Math.abs(random.nextInt() % 8) + 10, Math.abs(random.nextInt() % 6) + 5, "", "");
                addTiledSprite(Math.abs(random.nextInt() % 5) + 5, 6, Math.abs(random.nextInt() % 8) + 10, Math.abs(random.nextInt() % 6) + 5, "", "");
                addTiledSprite(Math.abs(random.nextInt() % 5) + 5, 6, Math.abs(random.nextInt() % 8) + 10, Math.abs(random.nextInt() % 6) + 5, "", "");
            }
        }

        // At frame 250, boss 13 adds one type 11 or 12 at columns 14 to 21 and rows 7 to 12 under
        // the same limit.
        if (sprite.type == 13 && animTick % 400 == 250) {
            byte aliveCount = 0;
            for (int i = 0; i < spriteCount; ++i) {
                if (sprites[i].type >= 5 && sprites[i].type <= 13 && !sprites[i].dead) {
                    ++aliveCount;
                }
            }
            if (aliveCount <= 20) {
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
            sprite.setAction(1);
        }

        return false;
    }


    /**
     * Keeps backBuffer as a wrapping tile cache: only columns and rows new since the last frame
     * are drawn into it, then it is copied to the screen in up to four clipped pieces.
     */
    public void drawScrollingMap() {
        // Camera values are 0 or negative, so the first visible tile is -cameraX / tileWidth.
        // Example: cameraX -40 with 16-pixel tiles gives column 2.
        int startCol = -cameraX / tileWidth;
        int endCol = startCol + bufCols - 1;
        int startRow = -cameraY / tileHeight;
        int endRow = startRow + bufRows - 1;
        if (redrawMap) {
            redrawMap = false;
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
        // The horizontal change is drawn first over the rows drawn so far, and the vertical pass
        // then uses the updated columns.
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
        if (endX > offsetX) {
            if (endY > offsetY) {
                graphics.drawImage(backBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(0, 0, screenWidth, bufHeight - offsetY);
                graphics.drawImage(backBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, bufHeight - offsetY, screenWidth, endY);
                graphics.drawImage(backBuffer, -offsetX, bufHeight - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (endY > offsetY) {
            graphics.setClip(0, 0, bufWidth - offsetX, screenHeight);
            graphics.drawImage(backBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bufWidth - offsetX, 0, endX, screenHeight);
            graphics.drawImage(backBuffer, bufWidth - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(0, 0, bufWidth - offsetX, bufHeight - offsetY);
            graphics.drawImage(backBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bufWidth - offsetX, 0, endX, bufHeight - offsetY);
            graphics.drawImage(backBuffer, bufWidth - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, bufHeight - offsetY, bufWidth - offsetX, endY);
            graphics.drawImage(backBuffer, -offsetX, bufHeight - offsetY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bufWidth - offsetX, bufHeight - offsetY, endX, endY);
            graphics.drawImage(backBuffer, bufWidth - offsetX, bufHeight - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        // Restores the full clip for later drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws base and overlay tiles for a range into the buffer at their wrapped positions,
     * skipping cells off the map. Negative values only mark blocking, so they are made positive
     * before drawing.
     */
    public void drawTileRange(int startCol, int startRow, int endCol, int endRow) {
        int overlayTile = 0;
        int tilesPerRow = mapImage.getWidth() / tileWidth;
        bufferGraphics.setColor(0);
        for (int col = startCol; col <= endCol; ++col) {
            if (col >= 0 && col < mapCols) {
                int x = col % bufCols * tileWidth;
                for (int row = startRow; row <= endRow; ++row) {
                    if (row >= 0 && row < mapRows) {
                        int y = row % bufRows * tileHeight;
                        int tile = blockMap[col][row];
                        if (tile < 0) {
                            tile *= -1;
                        }
                        // Tile ids count from 1, left to right and top to bottom in the tileset.
                        // Example: tile 6 with 4 tiles per row is column 1, row 1.
                        int srcX = (tile - 1) % tilesPerRow * tileWidth;
                        int srcY = (tile - 1) / tilesPerRow * tileHeight;
                        bufferGraphics.setClip(x, y, tileWidth, tileHeight);
                        if (tile != 0) {
                            bufferGraphics.drawRegion(mapImage, srcX, srcY, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Tile 0 is filled black.
                            bufferGraphics.fillRect(x, y, tileWidth, tileHeight);
                        }
                        overlayTile = mapFlags[col][row];
                        if (overlayTile < 0) {
                            overlayTile *= -1;
                        }
                        int overlaySrcX = (overlayTile - 1) % tilesPerRow * tileWidth;
                        int overlaySrcY = (overlayTile - 1) / tilesPerRow * tileHeight;
                        // An overlay id is drawn only when it is below tilesetTileCount. Higher ids
                        // and 0 leave the base tile alone.
                        if (overlayTile != 0 && overlayTile <= tilesetTileCount - 1) {
                            bufferGraphics.drawRegion(mapImage, overlaySrcX, overlaySrcY, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }
    public static byte stageVariant;
    public int charLevel;
    public boolean touchedTarget;
    public int lastTileIndex;
    public boolean messageVisible;
    public int messageScrolling;

    /**
     * Drops the images of panels that have finished closing, checked in play (6) and on the menu
     * bar (15).
     */
    public void releaseScene() {
        switch (GameCanvas.screenState) {
            case 6:
                if (menuBar != null && menuBar.finished) {
                    menuBar = null;
                    pageFrames = null;
                    menuBarImages = null;
                    cursorImage = null;
                }

                if (shopPanel != null && shopPanel.finished) {
                    shopPanel = null;
                    shopKind = 0;
                    armImage = null;
                    goldImage = null;
                    numberImage = null;
                    pageFrames = null;
                    boxImage = null;
                    boxIndexImage = null;
                }

                break;

            case 15:
                if (statusPanel != null && statusPanel.finished) {
                    statusPanel = null;
                    roleImage = null;
                    roleStateImage = null;
                    numberImage = null;
                }

                if (equipPanel != null && equipPanel.finished) {
                    roleEquipImage = null;
                    equipPanel = null;
                    equipImage = null;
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

                if (skillPanel != null && skillPanel.finished) {
                    skillPanel = null;
                }

                if (taskPanel != null && taskPanel.finished) {
                    taskPanel = null;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Yellow place name with a black outline in the top band.
     */
    public void drawTopMessage() {
        if (placeName != null) {
            graphics.setClip(0, 0, screenWidth, 80);
            drawOutlinedString(placeName, 30, 4, 0, 16776960);
        }
    }

    /**
     * Starts the bar just above the screen, moving down 5 pixels per frame, with the text not yet
     * scrolling.
     */
    public void showMessage(String text) {
        messageY = -(fontHeight + 6);
        messageSpeed = 5;
        messageScrolling = 0;
        messageText = text;
        messageDir = 1;
        messageVisible = true;
        flatStyle = false;
    }

    // The same bar, drawn with the two-line border when flat is true.
    public void showMessage(String text, boolean flat) {
        showMessage(text);
        flatStyle = flat;
    }

    public void drawMessageBar() {
        if (!messageVisible) {
            return;
        }

        drawBorderPanel(dialogRectImages, 0, messageY, screenWidth, fontHeight + 6);
        // The bar steps messageSpeed px per frame from above the screen and can overshoot past 0.
        // This snaps it to 0 and starts the scroll.
        if (messageDir > 0 && messageScrolling == 0 && messageY >= 0) {
            messageY = 0;
            isHoldingKey = true;
            messageX = screenWidth;
            messageScrolling = 1;
            messagePasses = 0;
        }
        if (messageDir > 0 && messageY < 0 || messageDir < 0 && messageY > -(fontHeight + 6)) {
            messageY += messageDir * messageSpeed;
        }

        graphics.setClip(0, 0, screenWidth, fontHeight + 6);
        graphics.setColor(0xffff00);
        graphics.drawString("\u6D88\u606F\uFF1A", 4, messageY + 3, Graphics.TOP | Graphics.LEFT);

        if (messageScrolling >= 1) {
            messageX -= 3;
            graphics.setClip(font.stringWidth("\u6D88\u606F\uFF1A"), 3, screenWidth - font.stringWidth("\u6D88\u606F\uFF1A") - 4, fontHeight + 6);
            graphics.setColor(0xffffff);
            graphics.drawString(messageText, messageX, messageY + 3, Graphics.TOP | Graphics.LEFT);
            // The text restarts at the right edge once it has moved its own width plus the visible
            // width past the left; after one pass the bar slides back up.
            if (messageX < -font.stringWidth(messageText) - (screenWidth - font.stringWidth("\u6D88\u606F\uFF1A") - 4)) {
                messagePasses++;
                messageX = screenWidth;
                if (messagePasses >= 1) {
                    messageScrolling = 0;
                    messageDir = -1;
                }
            }
        }

        // Hidden once the bar is fully above the screen.
        if (messageDir < 0 && messageY <= -(fontHeight + 6)) {
            hideMessage();
        }
    }

    public void hideMessage() {
        messageVisible = false;
        System.gc();
    }

    /**
     * Draws the minimap image at the top right and a small triangle at the player's position,
     * scaled to 20 pixels across the map and pointing its diagonal way. Example: posX 320 on a
     * 640-pixel map puts it 10 pixels in.
     */
    public void drawDirectionArrow() {
        graphics.setClip(screenWidth - minimapImage.getWidth(), 4, minimapImage.getWidth(), minimapImage.getHeight());
        graphics.drawImage(minimapImage, screenWidth - minimapImage.getWidth(), 4, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(65280);

        int mapX = 20 * player.posX / (mapCols * tileWidth);
        int mapY = 20 * player.posY / (mapRows * tileHeight);
        switch (player.direction) {
            case 5:
                graphics.fillTriangle(screenWidth - minimapImage.getWidth() + 7 + mapX - 2, 10 + mapY - 2, screenWidth - minimapImage.getWidth() + 7 + mapX + 2, 10 + mapY, screenWidth - minimapImage.getWidth() + 7 + mapX, 10 + mapY + 2);
                break;

            case 6:
                graphics.fillTriangle(screenWidth - minimapImage.getWidth() + 7 + mapX + 2, 10 + mapY - 2, screenWidth - minimapImage.getWidth() + 7 + mapX - 2, 10 + mapY, screenWidth - minimapImage.getWidth() + 7 + mapX, 10 + mapY + 2);
                break;

            case 7:
                graphics.fillTriangle(screenWidth - minimapImage.getWidth() + 7 + mapX - 2, 10 + mapY + 2, screenWidth - minimapImage.getWidth() + 7 + mapX + 2, 10 + mapY, screenWidth - minimapImage.getWidth() + 7 + mapX, 10 + mapY - 2);
                break;

            case 8:
                graphics.fillTriangle(screenWidth - minimapImage.getWidth() + 7 + mapX + 2, 10 + mapY + 2, screenWidth - minimapImage.getWidth() + 7 + mapX, 10 + mapY - 2, screenWidth - minimapImage.getWidth() + 7 + mapX - 2, 10 + mapY);
                break;

            default:
                break;
        }
    }

    public void drawOutOfStock() {
        // The message shows for about 21 frames. outOfStockTicks only grows here, so it must be
        // reset when outOfStock is set. Nothing is drawn while castFailed is also set.
        if (!outOfStock || castFailed) {
            return;
        }

        outOfStockTicks++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xff0000);
        // x is the text centre.
        graphics.drawString("\u8BE5\u7269\u54C1\u6570\u91CF\u4E3A0", screenWidth / 2, (screenHeight - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        if (outOfStockTicks > 20) {
            outOfStock = false;
        }
    }

    /**
     * Centred error line shown for about 21 frames; castFailTicks must be reset when castFailed is
     * set, as castSkill does.
     */
    public void drawCastError() {
        if (!castFailed || outOfStock) {
            return;
        }

        castFailTicks++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xff0000);
        graphics.drawString(spellMessages[castErrorIndex], (screenWidth - font.stringWidth(spellMessages[castErrorIndex])) / 2, (screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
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
        // Card i sits in row 7 - i, so card 0 is the bottom cell. Example: selectedItem 2 gives 40
        // + 5 * 16 + 1 = 121.
        int selectedY = panelTop + (7 - selectedItem) * cellHeight + 1;

        // itemLabelX is the label x. It slides left 8 px per frame to labelLeft, holds until
        // itemLabelTicks passes 20, then slides right. itemLabelTicks is only counted up here, so
        // it must be 0 when the panel opens.
        switch (itemPanelState) {
            case 0:
                itemLabelX -= 8;
                if (itemLabelX < labelLeft) {
                    itemLabelX = labelLeft;
                    itemPanelState = 1;
                }
                break;

            case 1:
                if (++itemLabelTicks > 20) {
                    itemPanelState = 2;
                }
                break;

            case 2:
                itemLabelX += 8;
                if (itemLabelX > labelLeft + itemLabelWidth + 5) {
                    itemLabelX = labelLeft + itemLabelWidth + 5;
                }
                break;

            default:
                break;
        }
        // Once back at the end, 16 more pixels move the label off screen, which the next test
        // treats as closed.
        if (itemPanelState == 2 && itemLabelX == labelLeft + itemLabelWidth + 5) {
            itemLabelX += 16;
        }
        if (itemLabelX == labelLeft + itemLabelWidth + 21) {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff00);
        graphics.fillRoundRect(itemLabelX, selectedY, itemLabelWidth, fontHeight, 2, 4);
        graphics.setColor(0);
        graphics.drawString(cardTable[selectedItem][0], itemLabelX + 5, selectedY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(12820074);
        // The frame follows the label: it sits at panelLeft plus however far the label has moved
        // from labelLeft.
        graphics.drawRect(panelLeft + itemLabelX - labelLeft, panelTop, cellWidth + 3, cellHeight * 8 + 3);
        graphics.setColor(5392431);
        graphics.drawRect(panelLeft + 1 + itemLabelX - labelLeft, panelTop + 1, cellWidth + 1, cellHeight * 8 + 1);
        graphics.drawImage(gridBackground, panelLeft + 1 + itemLabelX - labelLeft, panelTop + 1, Graphics.TOP | Graphics.LEFT);

        // Rows whose number is not found in any bag slot are drawn covered.
        for (int row = 1; row <= 8; row++) {
            for (int slot = 0; slot < 36; slot++) {
                if (bagSlots[slot] == row) {
                    break;
                }
                if (slot == 35) {
                    graphics.drawImage(skillImages[1], panelLeft + 1 + itemLabelX - labelLeft, panelTop + (8 - row) * cellHeight + 1, Graphics.TOP | Graphics.LEFT);
                }
            }

        }
        drawBorderGlow(panelLeft + 1 + itemLabelX - labelLeft, selectedY, cellWidth, cellHeight);
    }

    // Slides in from the left edge, holds for 20 frames, then slides back out.
    public void drawSkillPanel() {
        int margin = 0;
        int panelTop = 40;
        int cellWidth = 16;
        int cellHeight = 16;
        int panelLeft = margin + 4 + cellWidth;
        // activeSkill must be 0 to 7 to index skillLevels.
        int selectedY = panelTop + (7 - activeSkill) * cellHeight + 1;

        // This mirrors drawItemPanel. skillLabelX is the label x, moving right to panelLeft (20)
        // and back out, and skillLabelTicks is the hold counter, which must start at 0.
        switch (skillPanelState) {
            case 0:
                skillLabelX += 8;
                if (skillLabelX > panelLeft) {
                    skillLabelX = panelLeft;
                    skillPanelState = 1;
                }
                break;

            case 1:
                if (++skillLabelTicks > 20) {
                    skillPanelState = 2;
                }
                break;

            case 2:
                skillLabelX -= 8;
                if (skillLabelX < panelLeft - skillLabelWidth - 5) {
                    skillLabelX = panelLeft - skillLabelWidth - 5;
                }
                break;

            default:
                break;
        }
        if (skillPanelState == 2 && skillLabelX == panelLeft - skillLabelWidth - 5) {
            skillLabelX -= 16;
        }
        if (skillLabelX == panelLeft - skillLabelWidth - 21) {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff00);
        graphics.fillRoundRect(skillLabelX, selectedY, skillLabelWidth, fontHeight, 2, 4);
        graphics.setColor(0);
        graphics.drawString(spellInfoTable[activeSkill][0] + skillLevels[activeSkill] + "\u7EA7", skillLabelX + 5, selectedY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(12820074);
        // The column is drawn 20 pixels left of the label, so with skillLabelX at 20 it starts at
        // x 0.
        graphics.drawRect(margin - 20 + skillLabelX, panelTop, cellWidth + 3, cellHeight * 8 + 3);
        graphics.setColor(5392431);
        graphics.drawRect(margin + 1 - 20 + skillLabelX, panelTop + 1, cellWidth + 1, cellHeight * 8 + 1);
        graphics.drawImage(skillImages[0], margin + 1 - 20 + skillLabelX, panelTop + 1, Graphics.TOP | Graphics.LEFT);

        for (int slot = 7; slot >= 0; slot--) {
            // The top 8 - learnedSkillCount cells are covered. Skill s sits in cell 7 - s, so with
            // learnedSkillCount 3, skills 0 to 2 show and skills 3 to 7 are covered.
            if (slot < 8 - learnedSkillCount) {
                graphics.drawImage(skillImages[1], margin + 1 - 20 + skillLabelX, panelTop + slot * cellHeight + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawBorderGlow(margin + 1 - 20 + skillLabelX, selectedY, cellWidth, cellHeight);
    }

    /**
     * Draws the portrait frame chosen by health, then the health, mana and experience bars clipped
     * to width times value over maximum. Example: with maxHp 120, hp 120 shows frame 0, hp 50
     * frame 1 and hp 20 frame 2, and a 60-pixel bar at hp 30 shows 15 pixels. maxHp must be at
     * least 3.
     */
    public void drawPlayerBars() {
        if (player.state <= 3) {
            graphics.setClip(0, 8, barImages[0].getWidth() / 3, 8 + barImages[0].getHeight());
            graphics.drawImage(barImages[0], (-2 + (player.hp - 9) / (player.maxHp / 3)) * barImages[0].getWidth() / 3, 8, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(barImages[2], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(barImages[2], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(barImages[2], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            // Low health bar blinks.
            if (player.hp > player.maxHp / 3 || animTick % 4 > 1) {
                graphics.setClip(barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 16, barImages[3].getWidth() * player.hp / player.maxHp, barImages[3].getHeight());
                graphics.drawImage(barImages[3], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 16, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 10, barImages[4].getWidth() * player.mp / player.maxMp, barImages[4].getHeight());
            graphics.drawImage(barImages[4], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 4, barImages[5].getWidth() * player.expPercent / 100, barImages[5].getHeight());
            graphics.drawImage(barImages[5], barImages[0].getWidth() / 3, 8 + barImages[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The cursor entry is drawn outlined in red, and entry 1 gets the on/off word except in layout
     * 3.
     */
    public void drawPauseMenu(int x, int y) {
        drawBorderPanel(listRectImages, x, y, windowWidth, windowHeight);
        graphics.setClip(x, y, windowWidth, windowHeight);
        String itemText = "";

        for (int index = 0; index < pauseMenu.length; index++) {
            graphics.setColor(0xffff00);
            itemText = pauseMenu[index];
            if (menuMode != 3 && index == 1) {
                itemText = pauseMenu[index] + toggleLabels[onOffIndex];
            }
            if (index == menuCursor) {
                drawOutlinedString(itemText, x + 9, y + 10 + index * fontHeight, 0xff0000, 16776960);
            } else {
                graphics.drawString(itemText, x + 9, y + 10 + index * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Sets the tile at col, row to the given block and flag values and, when script is not empty,
     * makes the tile an event that runs it (script is "/name.s", stored without its '/'). A tile
     * keeps one event however often it is set.
     */
    public void setMapEvent(int col, int row, int block, int flag, String script, String name) {
        blockMap[col][row] = (byte) block;
        mapFlags[col][row] = (byte) flag;
        redrawMap = true;
        if (script.length() > 0) {
            int tile = row * mapCols + col;
            int index = indexOfTile(tile);
            if (index < 0) {
                index = objectIds.length;
                int[] ids = new int[index + 1];
                String[] names = new String[index + 1];
                System.arraycopy(objectIds, 0, ids, 0, index);
                System.arraycopy(objectNames, 0, names, 0, index);
                ids[index] = tile;
                objectIds = ids;
                objectNames = names;
            }
            objectNames[index] = script.substring(1);
        }
    }

    public int indexOfTile(int tile) {
        // Returns the first object on this tile that has a script line, or -1. objectIds and
        // objectNames are parallel, and objectNames must be at least as long.
        for (int object = 0; object < objectIds.length; object++) {
            if (tile == objectIds[object] && objectNames[object] != null) {
                return object;
            }
        }

        return -1;
    }

    public void handleMove(int direction) {
        if (walkEnabled) {
            // The player does not move while player.state is 1, 2 or 3.
            if (player.state == 1 || player.state == 2 || player.state == 3) {
                return;
            }
            player.setDirection(direction);
            focusIndex = -1;
            // The tile under the centre of the collision box. Example: a box centre at x 40, y 70
            // with 16-pixel tiles on a 30-column map is 4 * 30 + 2 = 122.
            int tileIndex = (player.posY + player.boxOffsetY + player.boxHeight / 2) / tileHeight * mapCols + (player.posX + player.boxOffsetX + player.boxWidth / 2) / tileWidth;
            int objectIndex = indexOfTile(tileIndex);
            // A tile's script fires only when arriving from a different tile, and only in
            // scriptState 5.
            if (objectIndex != -1 && lastTileIndex != tileIndex && scriptState == 5) {
                lastTileIndex = tileIndex;
                loadScript(mainPak, "/" + objectNames[objectIndex]);
                return;
            }
            lastTileIndex = tileIndex;
            byte savedDirection = player.direction;
            // Each entry of player.moveSteps is tried on its own, so a blocked one does not stop
            // the others. The original direction is restored afterwards.
            for (int i = 0; i < player.moveSteps.length; i++) {
                player.faceDirection(player.moveSteps[i]);
                if (canMove(player)) {
                    moveAndRedraw(player.moveSteps[i]);
                }
            }

            player.setDirection(savedDirection);
        } else {
            // Tutorial hints while walking is off: the use-item hint, then the use-skill hint once
            // a skill is learned.
            if (scriptState == 5 && pakFileName.equals("/0.pak") && scriptFileName.equals("/01.s") && !introDone && !hintShown) {
                player.message = "\u8BF7\u4F7F\u7528\u7269\u54C1";
            }
            if (scriptState == 5 && pakFileName.equals("/0.pak") && scriptFileName.equals("/01.s") && !introDone && learnedSkillCount == 1) {
                player.message = "\u8BF7\u4F7F\u7528\u6CD5\u672F";
            }
            if (player.rewardTimer >= 20) {
                player.rewardTimer = 0;
            }
        }
    }

    public boolean canMove(Sprite sprite) {
        // charLevel, blocked and touchedTarget are outputs of this call and are reset on every
        // call. focusIndex is only written when the player steps off the map or an overlap sets it.
        charLevel = -1;
        blocked = false;
        touchedTarget = false;
        int boxX = sprite.posX + sprite.boxOffsetX;
        int boxY = sprite.posY + sprite.boxOffsetY;
        int nextX = sprite.posX;
        int nextY = sprite.posY;
        // Horizontal steps are twice the speed, matching moveSprite and scrollMap.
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
        // The whole sprite must stay inside the map; touching the far edge is refused.
        if (nextX < 0 || nextY < 0 || nextX + sprite.width >= mapCols * tileWidth || nextY + sprite.height >= mapRows * tileHeight) {
            if (sprite.id == 0) {
                focusIndex = -1;
            }
            return false;
        }
        charLevel = 0;
        // Nine box points are tested, the four corners, the four edge midpoints and the centre,
        // and any unwalkable tile blocks.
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
        // Reset to true for each sprite that is tested.
        boolean clear = true;
        // Only visible sprites within two tiles are tested, at the moved box's corners and centre.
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
            clear = true;
            if (sprites[index].containsPoint(boxX, boxY)) {
                clear = false;
            } else if (sprites[index].containsPoint(boxX + sprite.boxWidth, boxY)) {
                clear = false;
            } else if (sprites[index].containsPoint(boxX, boxY + sprite.boxHeight)) {
                clear = false;
            } else if (sprites[index].containsPoint(boxX + sprite.boxWidth, boxY + sprite.boxHeight)) {
                clear = false;
            } else if (sprites[index].containsPoint(boxX + sprite.boxWidth / 2, boxY + sprite.boxHeight / 2)) {
                clear = false;
            }
            if (clear) {
                continue;
            }
            // For the player (team 1), each overlapped sprite with hp above 0 becomes the focus
            // and its script is loaded. For any other sprite, only array slot 0 sets
            // touchedTarget.
            if (sprite.team == 1 && sprites[index].hp > 0) {
                focusIndex = sprites[index].id;
                loadScript(mainPak, sprites[index].scriptPath);
            } else if (sprite.team != 1 && index == 0 && sprite.hp > 0) {
                touchedTarget = true;
                focusIndex = sprite.id;
            }
        }

        // Overlap does not block: the move is allowed and only the focus and contact fields
        // change.
        return true;
    }

    /**
     * Passes on only the four straight directions; any other value leaves the sprite as it is.
     */
    public void setSpriteDirection(Sprite sprite, byte direction) {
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

    /**
     * Moves one straight step only while sprite.moving is set; x steps are 2 * speed.
     */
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

    /**
     * A cell is open when it is on the map, its block is positive and its flag is not negative.
     */
    public boolean isWalkable(int tileX, int tileY) {
        if (tileX < 0 || tileX >= mapCols || tileY < 0 || tileY >= mapRows) {
            return false;
        }
        if (blockMap[tileX][tileY] <= 0) {
            return false;
        }
        if (mapFlags[tileX][tileY] < 0) {
            return false;
        }
        return true;
    }

    /**
     * Overlap test between the sprite and the view rectangle, which starts at -cameraX, -cameraY.
     */
    public boolean isOnScreen(Sprite sprite) {
        return sprite.posX + sprite.width > -cameraX && sprite.posY + sprite.height > -cameraY && sprite.posX < -cameraX + screenWidth && sprite.posY < -cameraY + screenHeight;
    }
    public static String promptText;

    /**
     * Linear search of the used slots; returns null when absent or for a negative id.
     */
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

    /**
     * Exact match on the stored name; script callers lowercase their argument first, so only
     * lower-case names can match from scripts.
     */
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

    public boolean canScroll(int direction) {
        int playerCenterX = player.left + player.width / 2;
        int playerCenterY = player.top + player.height / 2;
        int halfScreenW = screenWidth / 2;
        int halfScreenH = screenHeight / 2;

        // Directions are 1 up, 2 down, 3 left and 4 right. The map scrolls right only once the
        // player's centre reaches the middle of the screen. An unknown direction always allows
        // scrolling.
        if (direction == 4) {
            return playerCenterX >= halfScreenW;
        }
        if (direction == 3) {
            return playerCenterX <= halfScreenW;
        }
        if (direction == 2) {
            return playerCenterY >= halfScreenH;
        }
        if (direction == 1) {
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
            case 2:  // down
                // The test reduces to cameraY > screenHeight - map height, so the map scrolls
                // while its bottom is below the screen and is then clamped. Example: 20 rows of
                // 16-pixel tiles on a 208-pixel screen stop at -112.
                if (cameraY - distance > screenHeight - mapRows * tileHeight - distance) {
                    cameraY -= distance;
                    if (cameraY < screenHeight - mapRows * tileHeight) {
                        cameraY = screenHeight - mapRows * tileHeight;
                    }
                    return true;
                }
                return false;
            case 1:  // up
                if (cameraY < 0) {
                    cameraY += distance;
                    if (cameraY > 0) {
                        cameraY = 0;
                    }
                    return true;
                }
                return false;
            case 4:  // right
                if (cameraX - 2 * distance > screenWidth - mapCols * tileWidth - 2 * distance) {
                    // Horizontal scrolling moves twice the distance, which is why resetView steps
                    // columns by 2 * player.speed.
                    cameraX -= 2 * distance;
                    if (cameraX < screenWidth - mapCols * tileWidth) {
                        cameraX = screenWidth - mapCols * tileWidth;
                    }
                    return true;
                }
                return false;
            case 3:  // left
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

    /**
     * The camera scrolls only once the player is past the middle of the screen and the map has
     * room left; otherwise player.moveWithin is called with the screen bounds.
     */
    private void moveAndRedraw(int direction) {
        if (canScroll(direction)) {
            if (scrollMap(direction, player.speed)) {
                player.move(direction);
            } else {
                player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
        }
    }

    public void resetView(int tileX, int tileY) {
        cameraY = 0;
        cameraX = 0;
        player.reset();
        // Steps right and then down from the map's origin to move the camera and player to tile
        // tileX, tileY. player.speed must be positive or these loops never end.
        for (int x = 0; x < tileX * tileWidth; x += 2 * player.speed) {
            moveAndRedraw(4);
        }
        for (int y = 0; y < tileY * tileHeight; y += player.speed) {
            moveAndRedraw(2);
        }
    }

    /**
     * Drops sprites, effects, map data, commonPak and most shared images before a return to the
     * menu; with freePlayer the player is dropped too, so that loadMap creates a new one.
     */
    public void releaseResources(boolean freePlayer) {
        if (freePlayer) {
            player = null;
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        spriteCount = 0;
        effectCount = 0;
        listRectImages = null;
        bgImage = null;
        deadImage = null;
        numberImage = null;
        dialogRectImages = null;
        currentScene = null;
        itemImages = null;
        mapImage = null;
        buttonImages = null;
        backBuffer = null;
        roleImage = null;
        roleStateImage = null;
        menuBarImages = null;
        cursorImage = null;
        clearImageCache();
        mapFlags = null;
        blockMap = null;
        commonPak = null;
        System.gc();
    }

    public Sprite addTiledSprite(int type, int direction, int col, int row, String imageName, String path) {
        // With all 200 slots taken, no sprite is added.
        if (spriteCount == sprites.length) {
            return null;
        }
        for (int i = 0; i < spriteCount; i++) {
            // A sprite of the same type already centred on this tile is returned instead of a
            // duplicate.
            if (sprites[i].type == type && sprites[i].posX == col * tileWidth - sprites[i].width / 2 && sprites[i].posY == row * tileHeight - sprites[i].height / 2) {
                return sprites[i];
            }
        }
        lastSpriteId++;
        Sprite s = new Sprite(type, lastSpriteId);
        s.setDirection(direction);
        // Sprites are centred on the tile's top-left corner. Example: col 3, tileWidth 16, width
        // 24 gives posX 36.
        s.posX = col * tileWidth - s.width / 2;
        s.posY = row * tileHeight - s.height / 2;
        s.imageName = imageName;
        s.scriptPath = path;
        sprites[spriteCount] = s;
        spriteCount++;
        // A type 20 sprite gets a type 23 partner on the same tile. The partner takes the next id,
        // so ownerId = lastSpriteId - 1 is the type 20 sprite's id.
        if (type == 20) {
            s.id = lastSpriteId;
            addTiledSprite(23, 6, col, row, "", "");
        }
        if (type == 23) {
            s.ownerId = lastSpriteId - 1;
            // The partner is moved by up to 4 pixels either way on each axis.
            s.posX += random.nextInt() % 5;
            s.posY += random.nextInt() % 5;
        }
        return s;
    }

    /**
     * Places a sprite at pixel coordinates; unlike addTiledSprite it does not look for duplicates.
     * The text 'false' turns its AI off, since updateActor returns early for it.
     */
    public Sprite addSprite(int type, int direction, int x, int y, String active) {
        lastSpriteId++;
        Sprite s = new Sprite(type, lastSpriteId);
        s.setDirection(direction);
        s.posX = x;
        s.posY = y;
        if (active.compareTo("false") == 0) {
            s.enabled = false;
        }
        s.imageName = "";
        s.scriptPath = "";
        sprites[spriteCount] = s;
        spriteCount++;
        return s;
    }

    /**
     * Locks keys, stops scripted movement and spawning, loads the lotus and number images if they
     * are missing and shows the loading screen.
     */
    public void startLoading(String name) {
        keysLocked = true;
        actionRunning = false;
        spawnMapSprites = false;
        animTick = 0;
        loadProgress = 0;
        if (lotusImages == null) {
            lotusImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                lotusImages[i] = loadImage(new StringBuffer().append("/lianhua").append(i).append(".png").toString());
            }
        }
        if (numberImage == null) {
            numberImage = loadImage("/number.png");
        }
        placeName = name;
        isVisible = false;
        screenState = 9;
    }

    public void finishLoading() {
        if (spawnMapSprites) {
            for (int x = 0; x < mapCols; x++) {
                for (int y = 0; y < mapRows; y++) {
                    // Flags above tilesetTileCount encode a sprite type. Example: with
                    // tilesetTileCount 10, flag 13 gives type 2.
                    if (mapFlags[x][y] > tilesetTileCount) {
                        // The unsigned shift makes the value non-negative, so the direction is
                        // 5 to 8.
                        int diagonal = (random.nextInt() >>> 1) % 4;
                        int type = (mapFlags[x][y] - (tilesetTileCount + 1));
                        addTiledSprite(type, diagonal + 5, x, y, null, null);
                    }
                }
            }
        }
        // The loading-screen images and commonPak are dropped once play starts.
        isVisible = true;
        lotusImages = null;
        numberImage = null;
        commonPak = null;
        System.gc();
        if (continueRequested) {
            resetView(playerTileX, playerTileY);
            continueRequested = false;
        }
        keysLocked = false;
        screenState = 6;
        System.out.println("loadFinish");
    }

    /**
     * Fills the inside dark brown, then frames it with edge and corner images from an 8-image set;
     * in the dialog state 8 or in flat style, plain two-colour lines replace the edge images.
     */
    public final void drawBorderPanel(Image[] images, int x, int y, int width, int height) {
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(0x3D1202);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int cellW = images[0].getWidth();
        int cellH = images[0].getHeight();
        if (screenState != 8 && !flatStyle) {
            // Edge tiles are placed cellW apart, and the count rounds up so the last tile reaches
            // under the corner. Example: width 100 with 8-pixel cells draws 11 tiles.
            for (int i = 0; i < (width - 2 * cellW) / cellW + 1; i++) {
                // Indices 0, 2, 5 and 7 are the corners, 1 and 6
                // the top and bottom edges, and 3 and 4 the sides.
                graphics.drawImage(images[1], x + cellW + cellW * i, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[6], x + cellW + cellW * i, y + height - cellH, Graphics.TOP | Graphics.LEFT);
            }
            for (int i = 0; i < (height - 2 * cellH) / cellH + 1; i++) {
                graphics.drawImage(images[3], x, y + cellH + cellH * i, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[4], x + width - cellW, y + cellH + cellH * i, Graphics.TOP | Graphics.LEFT);
            }
        } else {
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
        graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[2], x + width - cellW, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[5], x, y + height - cellH, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[7], x + width - cellW, y + height - cellH, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a panel from strip images, clipping one cell at a time, then calls paintScreen to draw
     * the page content inside it.
     */
    public void drawTiledPanel(Image[] images, int x, int y, int width, int height) {
        graphics.setColor(0x310003);
        graphics.fillRect(x, y, width, height);
        int cellW = images[1].getWidth();
        int cellH = images[1].getHeight() / 4;
        for (int i = 0; i < width / cellW; i++) {
            graphics.setClip(x + i * cellW, y, cellW, cellH);
            graphics.drawImage(images[1], x + i * cellW, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x + i * cellW, y + height - cellH, cellW, cellH);
            graphics.drawImage(images[1], x + i * cellW, y + height - cellH - 3 * cellH, Graphics.TOP | Graphics.LEFT);
        }
        cellW = images[1].getWidth() / 2;
        cellH = images[1].getHeight() / 2;
        for (int i = 0; i < height / cellH; i++) {
            graphics.setClip(x, y + i * cellH, cellW, cellH);
            graphics.drawImage(images[1], x, y + i * cellH - cellH / 2, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x + width - cellW, y + i * cellH, cellW, cellH);
            graphics.drawImage(images[1], x + width - cellW - cellW, y + i * cellH - cellH / 2, Graphics.TOP | Graphics.LEFT);
        }
        cellW = images[0].getWidth() / 2;
        cellH = images[0].getHeight() / 2;
        graphics.setClip(x, y, cellW, cellH);
        graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + width - cellW, y, cellW, cellH);
        graphics.drawImage(images[0], x + width - cellW - cellW, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, y + height - cellH, cellW, cellH);
        graphics.drawImage(images[0], x, y + height - cellH - cellH, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + width - cellW, y + height - cellH, cellW, cellH);
        graphics.drawImage(images[0], x + width - cellW - cellW, y + height - cellH - cellH, Graphics.TOP | Graphics.LEFT);
        paintScreen(x, y, width, height);
    }

	/**
	 * Draws the page content for the current state at the panel origin: role status (16),
	 * equipment (17, 18 and 30), cards (20 and 21), the skill tree (23), task text (24) and the
	 * shop grids (25 to 31).
	 */
	public void paintScreen(int originX, int originY, int areaWidth, int areaHeight) {
		switch(screenState) {
		case 16: {
			int width = roleImage.getWidth();
			int height = roleImage.getHeight();
			int x = originX + (screenWidth - width) / 2;
			int y = originY + (screenHeight - height) / 2;
			// The glyph width assumes 11 glyphs in the number strip.
			int glyphWidth = numberImage.getWidth()/11;
			// The status image has five rows: name and level, health, mana, experience, then
			// attack and defense.
			int rowHeight = roleStateImage.getHeight()/5;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(roleImage, x, y , Graphics.TOP | Graphics.LEFT);
			x = originX + (screenWidth - roleStateImage.getWidth())/2 - 10;
			y = originY + (screenHeight - roleStateImage.getHeight())/2 + 10;
			graphics.drawImage(roleStateImage, x, y , Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xffff00);
			graphics.drawString("沉香", x + 38, y + 5, Graphics.TOP | Graphics.LEFT);
			graphics.drawString((new StringBuffer()).append("").append(player.level).append(" ").append("级").toString(), x + roleStateImage.getWidth(), y + 5, Graphics.TOP | Graphics.LEFT);
			drawImageText((new StringBuffer()).append("").append(player.hp).append("/").append(player.maxHp).toString(), numberImage, x + 38, y + rowHeight + 5, glyphWidth);
			drawImageText((new StringBuffer()).append("").append(player.mp).append("/").append(player.maxMp).toString(), numberImage, x + 38, y + rowHeight * 2 + 5, glyphWidth);
			drawImageText((new StringBuffer()).append("").append(player.exp).append("/").append(player.nextLevelExp).toString(), numberImage, x + 38, y + rowHeight * 3 + 5, glyphWidth);
			drawImageText((new StringBuffer()).append("").append(player.attack).toString(), numberImage, x + 38, y + rowHeight * 4 + 5, glyphWidth);
			drawImageText((new StringBuffer()).append("").append(player.defense).toString(), numberImage, x + roleStateImage.getWidth(), y + rowHeight * 4 + 5, glyphWidth);
			break;
		}
		case 17:
		case 18:
		case 30: {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int barWidth = 70 + boxFrames[2].getWidth();
			int barHeight = boxFrames[2].getHeight();
			int barX = (screenWidth - barWidth) / 2;
			// The bar sits under the slot at equipSlotY.length - 3, the first bag slot row, so it
			// moves if the slot table changes.
			int barY = originY + equipSlotY[equipSlotY.length - 3] + boxImage.getHeight() + 5;
			graphics.setColor(0x939672);
			graphics.fillRect(barX, barY, barWidth, barHeight);
			graphics.setColor(0);
			graphics.fillRect(barX, barY + 1, barWidth, barHeight - 2);
			graphics.drawImage(boxFrames[0], barX - boxFrames[0].getWidth(), barY - 2, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(boxFrames[1], barX + barWidth, barY - 2, Graphics.TOP | Graphics.LEFT);
			// The scroll thumb moves 2 pixels per bag index, so bagCursor 35 puts it 70 pixels in,
			// the bar's inner width.
			graphics.drawImage(boxFrames[2], barX + bagCursor * 2, barY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(roleEquipImage, originX + (screenWidth - roleEquipImage.getWidth()) / 2, originY + 20, Graphics.TOP | Graphics.LEFT);
			int iconCols = equipImage.getWidth() / 24;
			for(int i = 0; i < equipSlotX.length; i++) {
				int sx = originX + equipSlotX[i];
				int sy = originY + equipSlotY[i];
				graphics.setClip(sx, sy, boxImage.getWidth(), boxImage.getWidth());
				graphics.drawImage(boxImage, sx, sy, Graphics.TOP | Graphics.LEFT);
				// slots 0-3 hold equipped items, the rest show the bag
				if(i < 4 && equipSlots[i] >= 1 || i >= 4 && bagPage[i - 4] >= 1) {
					byte itemId;
					if(i < 4 && equipSlots[i] >= 1) {
						itemId = equipSlots[i];
					} else {
						itemId = bagPage[i - 4];
					}
					int iconX = sx + (boxImage.getWidth() - 24) / 2;
					int iconY = sy + (boxImage.getHeight() - 24) / 2;
					graphics.setClip(iconX, iconY, 24, 24);
					// Item ids start at 1 (0 means empty), so id - 1 indexes a sheet of 24x24
					// icons, iconCols per row. With iconCols = 4 and id 6, the sheet shifts 24 px
					// left and 24 px up to show column 1, row 1.
					graphics.drawImage(equipImage, iconX - 24 * ((itemId - 1) % iconCols), iconY - 24 * ((itemId - 1) / iconCols), Graphics.TOP | Graphics.LEFT);
				}
			}
			// Cursor pass: the cursor image sits at the centre of the chosen slot and shifts by
			// one pixel every two frames.
			for(int i = 0; i < equipSlotX.length; i++) {
				int sx = originX + equipSlotX[i];
				int sy = originY + equipSlotY[i];
				if(screenState == 17) {
					graphics.setClip(sx + boxImage.getWidth()/2 + animTick / 2 % 2, sy + boxImage.getHeight()/2 + animTick / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
					if(bagIndex < 4 && i == bagIndex) {
						graphics.drawImage(boxIndexImage, sx + boxImage.getWidth()/2 + animTick / 2 % 2, sy + boxImage.getHeight()/2 + animTick / 2 % 2, Graphics.TOP | Graphics.LEFT);
					} else if(bagIndex >= 4 && i == 4 + (bagCursor - bagScroll)) {
						graphics.drawImage(boxIndexImage, sx + boxImage.getWidth()/2 + animTick / 2 % 2, sy + boxImage.getHeight()/2 + animTick / 2 % 2, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			graphics.setClip(originX + menuX, originY + menuY, 50, 30);
			drawOutlinedString(categoryNames[bagIndex > categoryNames.length - 1 ? categoryNames.length - 1 : bagIndex], originX + menuX, originY + menuY, 0xff0000, 0xffffff);
			break;
		}
		case 20:
		case 21: {
			int iconCols = armImage.getWidth()/24;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int gridCols = 3;
			int gridLeft = (screenWidth - boxImage.getWidth()*gridCols)/2;
			int trackHeight = 55 + boxFrames[2].getHeight();
			int trackWidth = boxFrames[2].getWidth();
			int x = originX + gridLeft + boxImage.getWidth()*3 + 5;
			int y = originY + 60 + (boxImage.getHeight()*3 - trackHeight)/2;
			graphics.setColor(0x939672);
			graphics.fillRect(x, y, trackWidth, trackHeight);
			graphics.setColor(0);
			graphics.fillRect(x + 1, y, trackWidth - 2, trackHeight);
			graphics.drawImage(boxFrames[0], x - 2, y - boxFrames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(boxFrames[1], x - 2, y + trackHeight, Graphics.TOP | Graphics.LEFT);
			// The thumb moves 5 pixels per row of the cursor.
			graphics.drawImage(boxFrames[2], x, y + armCursor / 3 * 5, Graphics.TOP | Graphics.LEFT);
			// Fixed 3x3 grid, so armPage needs at least 9 entries.
			for(int i = 0; i < 9; i++) {
				int cellX = originX + gridLeft + boxImage.getWidth() * (i % gridCols);
				int cellY = originY + 60 + boxImage.getHeight() * (i / gridCols);
				graphics.setClip(cellX, cellY, boxImage.getWidth(), boxImage.getHeight());
				graphics.drawImage(boxImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
				if(armPage[i] >= 1) {
					int iconX = cellX + (boxImage.getWidth() - 24)/2;
					int iconY = cellY + (boxImage.getHeight() - 24)/2;
					graphics.setClip(iconX, iconY, 24, 24);
					graphics.drawImage(armImage, iconX - 24 * ((armPage[i] - 1) % iconCols), iconY - 24 * ((armPage[i] - 1) / iconCols), Graphics.TOP | Graphics.LEFT);
				}
			}
			for(int i = 0; i < 9; i++) {
				int cellX = originX + gridLeft + boxImage.getWidth() * (i % gridCols);
				int cellY = originY + 60 + boxImage.getHeight() * (i / gridCols);
				// armTopRow is the first visible row; subtracting 3 per row gives the on-screen
				// cell index.
				if(screenState == 20 && armCursor - armTopRow * 3 == i) {
					graphics.setClip(cellX + boxImage.getWidth()/2 + animTick / 2 % 2, cellY + boxImage.getHeight()/2 + animTick / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
					graphics.drawImage(boxIndexImage, cellX + boxImage.getWidth()/2 + animTick / 2 % 2, cellY + boxImage.getHeight()/2 + animTick / 2 % 2, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
		}
		case 23: {
			int cellW = 16;
			int cellH = 16;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xffff00);
			// Remaining skill points are centred 25 pixels below skill 0.
			graphics.drawString((new StringBuffer()).append("\u5269\u4f59\u6280\u80fd\u70b9\uff1a").append(skillPoints).toString(), originX + (screenWidth - font.stringWidth((new StringBuffer()).append("\u5269\u4f59\u6280\u80fd\u70b9\uff1a").append(skillPoints).toString())) / 2, originY + skillNodeY[0] + 25, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xffffff);
			// Lines join skills 0 to 2, skills 3 to 7, and skill 2 to skill 5.
			graphics.drawLine(originX + skillNodeX[0] + cellW / 2, originY + skillNodeY[0], originX + skillNodeX[2] + cellW / 2, originY + skillNodeY[2]);
			graphics.drawLine(originX + skillNodeX[3] + cellW / 2, originY + skillNodeY[3], originX + skillNodeX[7] + cellW / 2, originY + skillNodeY[7]);
			graphics.drawLine(originX + skillNodeX[2], originY + skillNodeY[2] + cellH / 2, originX + skillNodeX[5], originY + skillNodeY[5] + cellH / 2);
			for(int i = 0; i < skillNodeX.length; i++) {
				graphics.setColor(0xc39e6a);
				graphics.drawRect(originX + skillNodeX[i] - 2, originY + skillNodeY[i] - 2, cellW + 2, cellH + 2);
				graphics.setColor(0x52482f);
				graphics.fillRect(originX + skillNodeX[i] - 1, originY + skillNodeY[i] - 1, cellW + 1, cellH + 1);
			}
			for(int i = 0; i < skillNodeX.length; i++) {
				graphics.setClip(originX + skillNodeX[i], originY + skillNodeY[i], cellW, cellH);
				// skillImages[0] is a vertical strip with skill 7 at the top, so skill i is
				// shifted up by 7 - i cells.
				graphics.drawImage(skillImages[0], originX + skillNodeX[i], originY + skillNodeY[i] - (skillNodeX.length - 1 - i) * cellH, Graphics.TOP | Graphics.LEFT);
				// Skills from learnedSkillCount on are covered by the lock image.
				if(i >= learnedSkillCount) {
					graphics.drawImage(skillImages[1], originX + skillNodeX[i], originY + skillNodeY[i], Graphics.TOP | Graphics.LEFT);
				}
			}
			drawBorderGlow(originX + skillNodeX[selectedSkill] - 2, originY + skillNodeY[selectedSkill] - 2, cellW + 2, cellH + 2);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The label width is recomputed every frame for the selected skill.
			skillLabelWidth = font.stringWidth((new StringBuffer()).append(spellInfoTable[selectedSkill][0]).append(skillLevels[selectedSkill]).append("\u7ea7").toString()) + 10;
			int labelX = originX + skillNodeX[selectedSkill] + (cellW - skillLabelWidth) / 2;
			int labelY = originY + skillNodeY[selectedSkill] - fontHeight - 8;
			graphics.setColor(0xffff00);
			graphics.fillRoundRect(labelX, labelY, skillLabelWidth, fontHeight + 4, 2, 4);
			graphics.setColor(0);
			graphics.drawString((new StringBuffer()).append(spellInfoTable[selectedSkill][0]).append(skillLevels[selectedSkill]).append("\u7ea7").toString(), labelX + 5, labelY + 2, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 24:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xd8d8d8);
			for(int i = 0; i < dialogLines.length; i++) {
				// Lines are centred vertically with 5 pixels between them, in a 100-pixel column
				// matching the wrap width.
				graphics.drawString(dialogLines[i], originX + (screenWidth - 100)/ 2, originY + (screenHeight - (fontHeight + 5) * dialogLines.length)/ 2 + i * (fontHeight + 5), Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 31: {
			int iconCols = armImage.getWidth() / 24;
			// byte0 first picks the shop title and then holds each cell's id.
			byte byte0 = 0;
			graphics.setClip(originX, originY, screenWidth, 60);
			if(shopKind == 25) {
				byte0 = 0;
			} else if(shopKind == 26) {
				byte0 = 1;
			}
			drawOutlinedString(shopNames[byte0], originX + (screenWidth - font.stringWidth(shopNames[byte0]))/ 2, originY + 10, 0xff0000, 0xffff00);
			graphics.drawImage(goldImage, originX + 15, originY + 40, Graphics.TOP | Graphics.LEFT);
			// Gold is drawn with 7-pixel glyphs from the number strip.
			drawImageText((new StringBuffer()).append("").append(player.gold).toString(), numberImage, originX + 15 + goldImage.getWidth() + 5, originY + 42, 7);
			int imgWidth = boxImage.getWidth();
			int imgHeight = boxImage.getHeight();
			for(int i = 0; i < 6; i++) {
				// The left grid starts 10 pixels in and the right grid 100 pixels in; each is two
				// cells wide and three rows tall.
				int cellX = originX + 10 + (i%2) * imgWidth;
				int cellY = originY + 60 + (i/2) * imgHeight;
				graphics.setClip(cellX, cellY, imgWidth, imgHeight);
				graphics.drawImage(boxImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
				if(shopKind == 25)
					byte0 = armPage[i];
				else if(shopKind == 26)
					byte0 = bagPage[i];
				if(byte0 >= 1) {
					int iconX = cellX + (imgWidth - 24)/2;
					int iconY = cellY + (imgHeight - 24)/2;
					graphics.setClip(iconX, iconY, 24, 24);
					graphics.drawImage(armImage, iconX - 24 * ((byte0 - 1) % iconCols), iconY - 24 * ((byte0 - 1) / iconCols), Graphics.TOP | Graphics.LEFT);
				}
			}
			for(int i = 0; i < 6; i++) {
				int cellX = originX + 10 + (i%2) * imgWidth;
				int cellY = originY + 60 + (i/2) * imgHeight;
				// leftTopRow is the scrolled row count; each row holds 2 cells, so this gives the
				// visible cell index.
				if((screenState == 25 || screenState == 26) && cursorPanel == 0 && leftCursor - leftTopRow * 2 == i) {
					graphics.setClip(cellX + boxImage.getWidth()/2 + (animTick / 2 %2), cellY + boxImage.getHeight()/2 + (animTick / 2 % 2), boxImage.getWidth(), boxImage.getHeight());
					graphics.drawImage(boxIndexImage, cellX + boxImage.getWidth()/2 + (animTick / 2 % 2), cellY + boxImage.getHeight()/2 + (animTick / 2 % 2), Graphics.TOP | Graphics.LEFT);
				}
			}
			for(int i = 0; i < 6; i++) {
				int cellX = originX + 100 + (i%2) * imgWidth;
				int cellY = originY + 60 + (i/2) * imgHeight;
				graphics.setClip(cellX, cellY, imgWidth, imgHeight);
				graphics.drawImage(boxImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
				if(shopPage[i] >= 1) {
					int iconX = cellX + (imgWidth - 24)/2;
					int iconY = cellY + (imgHeight - 24)/2;
					graphics.setClip(iconX, iconY, 24, 24);
					graphics.drawImage(armImage, iconX - 24 * ((shopPage[i] - 1) % iconCols), iconY - 24 * ((shopPage[i] - 1) / iconCols), Graphics.TOP | Graphics.LEFT);
				}
			}
			for(int i = 0; i < 6; i++) {
				int cellX = originX + 100 + (i%2) * imgWidth;
				int cellY = originY + 60 + (i/2) * imgHeight;
				if((screenState == 25 || screenState == 26) && cursorPanel == 1 && rightCursor - rightTopRow * 2 == i) {
					graphics.setClip(cellX + boxImage.getWidth()/2 + (animTick / 2 %2), cellY + boxImage.getHeight()/2 + (animTick / 2 % 2), boxImage.getWidth(), boxImage.getHeight());
					graphics.drawImage(boxIndexImage, cellX + boxImage.getWidth()/2 + (animTick / 2 % 2), cellY + boxImage.getHeight()/2 + (animTick / 2 % 2), Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	// Draws an animated dashed frame: red/yellow normally, green on the skill screen
	public void drawBorderGlow(int x, int y, int width, int height) {
		graphics.setClip(x, y, width + 8, height + 8);
		if(screenState != 23) {
			for(int i = 0; i < width; i++) {
				// Red stays 255 while green cycles with borderPhase, giving a red-to-yellow run.
				// With width = 18 and phase 0, pixel 0 gets green 0 and pixel 9 gets 127. width and
				// height must be above 0 or the modulo throws.
				graphics.setColor(255, 255*((width - i + borderPhase)%width)/width, 0);
				graphics.fillRect(x + i, y, 1, 2);
				graphics.fillRect(x + width - 1 - i, y + height, 1, 2);
			}
			for(int i = 0; i < height; i++) {
				graphics.setColor(255, 255*((height - i + borderPhase)%height)/height, 0);
				graphics.fillRect(x + width - 1, y + i, 2, 1);
				graphics.fillRect(x, y + height - 1 - i, 2, 1);
			}
		} else {
			for(int i = 0; i < width; i++) {
				// On the skill page the same gradient runs from black to green.
				graphics.setColor(0, 255*((width - i + borderPhase)%width)/width,0);
				graphics.fillRect(x + i, y, 1, 2);
				graphics.fillRect(x + width - 1 - i, y + height, 1, 2);
			}

			for(int i = 0; i < height; i++) {
				graphics.setColor(0, 255*((height - i + borderPhase)%height)/height,0);
				graphics.fillRect(x + width - 1, y + i, 2, 1);
				graphics.fillRect(x, y + height - 1 - i, 2, 1);
			}
		}
		borderPhase++;
	}

	/**
	 * Joins four bytes big-endian. Example: 0, 0, 1, 2 gives 258.
	 */
	public static int bytesToInt(byte p[]) {
		return (p[0] & 0xff) << 24 | (p[1] & 0xff) << 16 | (p[2] & 0xff) << 8 | p[3] & 0xff;
	}

	/**
	 * Draws a bordered text window and scrolls its lines; in detail states it also adds the item
	 * or skill icon, its name and two buttons. The colour in use is restored at the end.
	 */
	public void drawPanel(String[] strings, int x, int y, int w, int h) {
		drawBorderPanel(listRectImages, x, y, w, h);

		int savedColor = graphics.getColor();
		graphics.setColor(216 << 16 | 216 << 8 | 216);
		if (screenState == 3) {
			graphics.setClip(x, y + 5, w, h - 10);
			// Scrolls up 2px per call while the text is taller than the visible height, then holds
			// one step short of fitting. For example, with screenHeight 100 and 100px of text (110
			// with the 10px margin), it stops at -8, because stepping to -10 would make it fit and
			// is undone.
			if (10 + fontHeight * strings.length > screenHeight - scrollOffset) {
				scrollOffset -= 2;
				if (10 + fontHeight * strings.length <= screenHeight - scrollOffset) {
					scrollOffset += 2;
				}
			}
			for (int i = 0; i < strings.length; i++) {
				graphics.drawString(strings[i], x + 4, y + scrollOffset + 5 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			graphics.setClip(x + 2, y + 26, w - 4, listHeight - 26);
			// scroll the text upwards every second frame
			if (animTick % 2 == 0) {
				scrollOffset += scrollStep;
				// Short text scrolls until its first line reaches the top of the clipped area. Long
				// text scrolls until it has moved its own height. Overshooting steps are undone, so
				// the offset holds at the limit.
				if (dialogLines.length * fontHeight <= listHeight - 26) {
					if (scrollOffset < -(listHeight - 26)) {
						scrollOffset -= scrollStep;
					}
				} else {
					if (scrollOffset < -dialogLines.length * fontHeight) {
						scrollOffset -= scrollStep;
					}
				}
			}
			for (int i = 0; i < strings.length; i++) {
				// Text starts listHeight below the window top and rises into the clipped band as
				// scrollOffset falls.
				graphics.drawString(strings[i], x + 5, y + listHeight + scrollOffset + i * fontHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		int iconIndex = 0;
		// The icon cell is 24 pixels square, at 8, 4 inside the window.
		graphics.setClip(x + 8, y + 4, 24, 24);
		switch (screenState) {
		case 18: {
			// icon sheet is a grid of 24x24 cells
			int cols = equipImage.getWidth() / 24;
			// Cursor positions 0-3 are equipped slots. Later positions index the visible list,
			// offset by bagScroll.
			if (bagIndex < 4) {
				iconIndex = equipSlots[bagIndex] - 1;
			} else {
				iconIndex = bagPage[bagCursor - bagScroll] - 1;
			}
			graphics.drawImage(equipImage, x + 8 - iconIndex % cols * 24, y + 4 - iconIndex / cols * 24, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(x, y, w, h);
			graphics.setColor(255 << 16 | 255 << 8 | 0 << 0);
			graphics.drawString(itemTable[iconIndex][1], x + 8 + 24 + 10, y + 4, Graphics.TOP | Graphics.LEFT);
			int bx = 0;
			// Button label rows: a worn item's first button uses row 1 and a bag item's uses row
			// 0; the second button always uses row 2.
			int row = bagIndex < 4 ? 1 : 0;
			int by = 0;
			int lx = 0;
			int ly = 0;
			for (int b = 0; b < 2; b++) {
				int shake = 0;
				if (actionResult == b) {
					shake = animTick / 2 % 2;
				}
				// Buttons sit 8 pixels in from each side; the chosen one shifts by a pixel every
				// two frames.
				bx = x + 8 + b * (w - actionIcons[0].getWidth() - 8 * 2) + shake;
				by = y + h - actionIcons[0].getHeight() - 8;
				graphics.setClip(bx, by, actionIcons[0].getWidth(), actionIcons[0].getHeight());
				graphics.drawImage(actionIcons[0], bx, by, Graphics.TOP | Graphics.LEFT);
				lx = bx + (actionIcons[0].getWidth() - actionIcons[1].getWidth()) / 2;
				ly = by;
				if (b == 1) {
					row = 2;
				}
				// the label sheet holds four rows, one label each
				graphics.setClip(lx, ly, actionIcons[1].getWidth(), actionIcons[1].getHeight() / 4);
				graphics.drawImage(actionIcons[1], lx, ly - row * actionIcons[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
			}
		}
			break;
		case 19: {
			graphics.setClip(x + 6, y + 6, 24, 24);
			graphics.setColor(82 << 16 | 72 << 8 | 47);
			graphics.fillRect(x + 7, y + 7, 18, 18);
			graphics.setClip(x + 8, y + 8, 16, 16);
			// The skill icon strip uses 16px frames in reverse order, so selectedSkill 7 shows the
			// top frame.
			graphics.drawImage(skillImages[0], x + 8, y + 8 - (7 - selectedSkill) * 16, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(x, y, 120, listHeight);
			graphics.setColor(255 << 16 | 255 << 8 | 0 << 0);
			graphics.drawString(spellInfoTable[selectedSkill][0], x + 8 + 24 + 10, y + 8, Graphics.TOP | Graphics.LEFT);
			int bx = 0;
			int by = 0;
			// The skill detail's first button uses label row 3 and the second row 2.
			int row = 3;
			int lx = 0;
			int ly = 0;
			for (int b = 0; b < 2; b++) {
				if (b == 0) {
					// The left button is drawn only when canUpgrade is non-zero.
					if (canUpgrade == 0) {
						continue;
					}
				}
				int shake = 0;
				if (actionResult == b) {
					shake = animTick / 2 % 2;
				}
				bx = x + 8 + b * (w - actionIcons[0].getWidth() - 8 * 2) + shake;
				by = y + h - actionIcons[0].getHeight() - 8;
				graphics.setClip(bx, by, actionIcons[0].getWidth(), actionIcons[0].getHeight());
				graphics.drawImage(actionIcons[0], bx, by, Graphics.TOP | Graphics.LEFT);
				lx = bx + (actionIcons[0].getWidth() - actionIcons[1].getWidth()) / 2;
				ly = by;
				if (b == 1) {
					row = 2;
				}
				graphics.setClip(lx, ly, actionIcons[1].getWidth(), actionIcons[1].getHeight() / 4);
				graphics.drawImage(actionIcons[1], lx, ly - row * actionIcons[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
			}
		}
			break;
		case 21: {
			int cols = armImage.getWidth() / 24;
			// The card list scrolls by rows of three, while the shop lists below use rows of two.
			iconIndex = armPage[armCursor - armTopRow * 3] - 1;
			graphics.drawImage(armImage, x + 8 - iconIndex % cols * 24, y + 4 - iconIndex / cols * 24, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(x, y, w, h);
			graphics.setColor(255 << 16 | 255 << 8 | 0 << 0);
			graphics.drawString(cardTable[iconIndex][0], x + 8 + 24 + 10, y + 4, Graphics.TOP | Graphics.LEFT);
			int bx = 0;
			int by = 0;
			// The card detail's first button uses label row 0.
			int row = 0;
			int lx = 0;
			int ly = 0;
			for (int b = 0; b < 2; b++) {
				int shake = 0;
				if (actionResult == b) {
					shake = animTick / 2 % 2;
				}
				bx = x + 8 + b * (w - actionIcons[0].getWidth() - 8 * 2) + shake;
				by = y + h - actionIcons[0].getHeight() - 8;
				graphics.setClip(bx, by, actionIcons[0].getWidth(), actionIcons[0].getHeight());
				graphics.drawImage(actionIcons[0], bx, by, Graphics.TOP | Graphics.LEFT);
				lx = bx + (actionIcons[0].getWidth() - actionIcons[1].getWidth()) / 2;
				ly = by;
				if (b == 1) {
					row = 2;
				}
				graphics.setClip(lx, ly, actionIcons[1].getWidth(), actionIcons[1].getHeight() / 4);
				graphics.drawImage(actionIcons[1], lx, ly - row * actionIcons[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
			}
		}
			break;
		case 27:
		case 28: {
			int cols = armImage.getWidth() / 24;
			if (screenState == 27) {
				if (shopKind == 25) {
					iconIndex = armPage[leftCursor - leftTopRow * 2] - 1;
				} else if (shopKind == 26) {
					iconIndex = bagPage[leftCursor - leftTopRow * 2] - 1;
				}
			} else if (screenState == 28) {
				iconIndex = shopPage[rightCursor - rightTopRow * 2] - 1;
			}
			// Both shops draw icons from armImage, which openShop loads for the shop kind.
			graphics.drawImage(armImage, x + 2 - iconIndex % cols * 24, y + 2 - iconIndex / cols * 24, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(x, y, w, h);
			graphics.setColor(0 << 16 | 255 << 8 | 0 << 0);
			// The name stays empty when shopKind is neither 25 nor 26.
			String s = "";
			if (shopKind == 25) {
				s = cardTable[iconIndex][0];
			} else if (shopKind == 26) {
				s = itemTable[iconIndex][1];
			}
			graphics.drawString(s, x + 2 + 24 + 10, y + 2, Graphics.TOP | Graphics.LEFT);
			String[] options = sellCancelOptions;
			if (screenState == 28) {
				options = buyCancelOptions;
			}
			for (int k = 0; k < options.length; k++) {
				graphics.setColor(255 << 16 | 255 << 8 | 0 << 0);
				int shake = 0;
				if (actionResult == k) {
					graphics.setColor(255 << 16 | 0 << 8 | 0 << 0);
					shake = animTick / 2 % 2;
				}
				// Option 0 is placed at the left and option 1 right-aligned; the chosen one is
				// red.
				graphics.drawString(options[k], x + 5 + k * (w - font.stringWidth(options[k]) - 5) + shake,
						y + h - fontHeight - 4, Graphics.TOP | Graphics.LEFT);
			}
		}
			break;
		default:
			break;
		}

		graphics.setColor(savedColor);
	}
	public static String[] infoLines;
	public boolean showDetail;
	public int menuOffset = 0;
	public int pageIndex;
	/**
	 * Lets attacker hit other sprites. A type 0 attacker marks the type 18 sprites it overlaps,
	 * sampling nine points of each sprite (x at 0, w/4 and w/2; y at 0, h/2 and 2h/3) inside the
	 * other, in both directions. Damage samples nine points of the target on the attacker's facing
	 * side only. A sprite in state 4 or already dead never hits anything.
	 */
	public void hitTargets(Sprite attacker) {
		if(attacker.state==4 || attacker.dead)
			return;
		if(attacker.type==0){
			for(int i=0;i<spriteCount;i++){
				if(sprites[i].type==18&&(sprites[i].containsPoint(attacker.posX, attacker.posY)
				||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY)
				||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY)
				||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height/2)
				||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY+attacker.height/2)
				||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY+attacker.height/2)
				||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height*2/3)
				||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY+attacker.height*2/3)
				||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY+attacker.height*2/3)
				||attacker.containsPoint(sprites[i].posX, sprites[i].posY)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/4, sprites[i].posY)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/2, sprites[i].posY)
				||attacker.containsPoint(sprites[i].posX, sprites[i].posY+sprites[i].height/2)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/4, sprites[i].posY+sprites[i].height/2)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/2, sprites[i].posY+sprites[i].height/2)
				||attacker.containsPoint(sprites[i].posX, sprites[i].posY+sprites[i].height*2/3)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/4, sprites[i].posY+sprites[i].height*2/3)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/2, sprites[i].posY+sprites[i].height*2/3)))
				sprites[i].hitFlag=1;
			}
		}
		// Damage is only resolved while attackLanded is false. Any hit in a default case below sets
		// it to true, so later calls skip this block until it is cleared again.
		if(!attackLanded && (attacker.state==1 ||attacker.state==2||attacker.state==3)) {
			int attackerCenterY=attacker.posY+attacker.height/2;
			int attackerCenterX=attacker.posX+attacker.width/2;
			// A player attacker checks enemies 5 to 13 and objects 19 to 24 except 23; an attacker
			// of type 5 or above checks every sprite.
			for(int i=0;i<spriteCount;i++) {
				///players attack monster
				///monster attack players
				if((attacker.type==0&&sprites[i].type>=5&&sprites[i].type<=13)
					||(attacker.type==0&&sprites[i].type>=19&&sprites[i].type<=24&&sprites[i].type!=23)
					||(attacker.type>=5)
				  ) {
					boolean hitApplied=false;
					int targetCenterY=sprites[i].posY+sprites[i].height/2;
					int targetCenterX=sprites[i].posX+sprites[i].width/2;
					// A target must be alive, not the attacker, within 30 pixels centre to centre
					// on both axes, and on screen.
					if(sprites[i].dead||sprites[i]==attacker ||
					Math.abs(attackerCenterY-targetCenterY)>30||Math.abs(attackerCenterX-targetCenterX)>30 ||!isOnScreen(sprites[i])) {
						// 非玩家的攻击者只判定第一个目标
						if(attacker!=player)
							return;
						continue;
					}
					byte attackDirection=attacker.direction;
					// Directions 5 and 7 sample points from the attacker's left edge to its
					// middle; 6 and 8 sample further right, up to its full width.
					switch(attackDirection) {
					case 5:
					case 7:
						if(
							sprites[i].containsPoint(attacker.posX, attacker.posY)
							||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY)
							||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY)
							||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height/2)
							||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY+attacker.height/2)
							||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY+attacker.height/2)
							||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height*2/3)
							||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY+attacker.height*2/3)
							||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY+attacker.height*2/3)
						) {
							// Damage is attack minus defense; when that is 0 or less, a random 3
							// to 7 is dealt instead. Example: 20 against 12 deals 8.
							int attack=attacker.attack-sprites[i].defense;
							if(attack<=0)
								attack=((random.nextInt()>>>1)%5)+3;
							hitApplied = true;
							// A type 11 attacker hitting the player pushes the player one step
							// along each part of the attacker's direction, where canMove allows.
							// This only happens when animTick%400 is outside 101..199. The
							// player's own direction is saved and restored around this.
							if(attacker.type==11&&sprites[i].type==0&&(animTick%400<=100||animTick%400>=200)) {
								int savedDirection=player.direction;
								player.setDirection(attackDirection);
								for(int j=0;j<player.moveSteps.length;j++){
									player.faceDirection(player.moveSteps[j]);
									if(canMove(player))
										moveAndRedraw(player.moveSteps[j]);
								}
								player.setDirection(savedDirection);
							}
							switch(sprites[i].type){
							// Type 20 opens, and each sprite it owns that still holds its box
							// gives a random card and is marked dead.
							case 20:
								sprites[i].opened=true;
								for(int k=0;k<spriteCount;k++) {
									if(sprites[i].id==sprites[k].ownerId&&sprites[k].hasBox){
										int index=Math.abs(random.nextInt())%cardIds.length;
											if(addCard((byte)(cardIds[index]+1)))
											player.message=new StringBuffer().append("得到")
											.append(cardTable[cardIds[index]][0]).toString();
											else
											{
												player.message="箱子已满！";
											}
											if(player.rewardTimer>=20)
												player.rewardTimer=0;
										sprites[k].hasBox=false;
										sprites[k].dead=true;
									}
								}
								break;
							case 21:
								showMessage("It's connect to xxx");
								break;
							// Types 19, 22 and 24 give their reward once, guarded by rewarded: a
							// random card, a random item or one firewood.
							case 19:
								if(sprites[i].hitFlag<sprites[i].hitLimit)
								sprites[i].hitFlag=1;
								if(!sprites[i].rewarded){
									sprites[i].rewarded=true;
									int index=Math.abs(random.nextInt())%cardIds.length;
									addCard((byte)(cardIds[index]+1));
									player.message=new StringBuffer().append("得到")
									.append(cardTable[cardIds[index]][0]).toString();
									if(player.rewardTimer>=20)
									player.rewardTimer=0;
								}
								break;
							case 22:
								if(sprites[i].hitFlag<sprites[i].hitLimit)
								sprites[i].hitFlag=1;
								if(!sprites[i].rewarded){
									sprites[i].rewarded=true;
									int index=Math.abs(random.nextInt())%itemIds.length;
									pushBag((byte)(itemIds[index]+1));
									player.message=new StringBuffer().append("得到")
									.append(itemTable[itemIds[index]][1]).toString();
									if(player.rewardTimer>=20)
									player.rewardTimer=0;
								}
								break;
							case 24:
								if(sprites[i].hitFlag<sprites[i].hitLimit)
								sprites[i].hitFlag=1;
								if(!sprites[i].rewarded){
									firewoodCount++;
									sprites[i].rewarded=true;
									player.message=new StringBuffer().append("得到")
									.append(firewoodCount).append("个柴火").toString();
									if(player.rewardTimer>=20)
									player.rewardTimer=0;
								}
							break;
							// Any other type takes the damage, and attackLanded stops further
							// damage until it is cleared.
							default:							
								sprites[i].hp-=attack;
								GameCanvas.attackLanded=true;
							}
						}
						break;
					case 6:
					case 8:
						if(!(sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY)
						||sprites[i].containsPoint(attacker.posX+attacker.width*3/4, attacker.posY)
						||sprites[i].containsPoint(attacker.posX+attacker.width, attacker.posY)
						||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height/2)
						||sprites[i].containsPoint(attacker.posX+attacker.width*3/4, attacker.posY+attacker.height/2)
						||sprites[i].containsPoint(attacker.posX+attacker.width, attacker.posY+attacker.height/2)
						||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height*2/3)
						||sprites[i].containsPoint(attacker.posX+attacker.width*3/4, attacker.posY+attacker.height*2/3)
						||sprites[i].containsPoint(attacker.posX+attacker.width, attacker.posY+attacker.height*2/3)
						))break;
						int attack=attacker.attack-sprites[i].defense;
						if(attack<=0)
							attack=((random.nextInt()>>>1)%5)+3;
						hitApplied = true;
						if(attacker.type==11&&sprites[i].type==0&&(animTick%400<=100||animTick%400>=200)) {
							int savedDirection=player.direction;
							player.setDirection(attackDirection);
							for(int j=0;j<player.moveSteps.length;j++){
								player.faceDirection(player.moveSteps[j]);
								if(canMove(player))
									moveAndRedraw(player.moveSteps[j]);
							}
							player.setDirection(savedDirection);
						}
						switch(sprites[i].type){
						case 19:
							if(sprites[i].hitFlag<sprites[i].hitLimit)
							sprites[i].hitFlag=1;
							if(!sprites[i].rewarded){
								sprites[i].rewarded=true;
								int index=Math.abs(random.nextInt())%cardIds.length;
								addCard((byte)(cardIds[index]+1));
								player.message=new StringBuffer().append("得到")
								.append(cardTable[cardIds[index]][0]).toString();
								if(player.rewardTimer>=20)
								player.rewardTimer=0;
							}
							break;
						case 20:
							sprites[i].opened=true;
							for(int k=0;k<spriteCount;k++) {
								if(sprites[i].id==sprites[k].ownerId&&sprites[k].hasBox){
									int index=Math.abs(random.nextInt())%cardIds.length;
									if(addCard((byte)(cardIds[index]+1)))
									player.message=new StringBuffer().append("得到")
									.append(cardTable[cardIds[index]][0]).toString();
									else
									{
										player.message="箱子已满！";
									}
									if(player.rewardTimer>=20)
										player.rewardTimer=0;
									sprites[k].hasBox=false;
									sprites[k].dead=true;
								}
							}
							break;
						case 21:
							showMessage("It's connect to xxx");
							break;
						case 22:
							if(sprites[i].hitFlag<sprites[i].hitLimit)
							sprites[i].hitFlag=1;
							if(!sprites[i].rewarded){
								sprites[i].rewarded=true;
								int index=Math.abs(random.nextInt())%itemIds.length;
								pushBag((byte)(itemIds[index]+1));
								player.message=new StringBuffer().append("得到")
								.append(itemTable[itemIds[index]][1]).toString();
								if(player.rewardTimer>=20)
								player.rewardTimer=0;
							}
							break;
						case 24:
							if(sprites[i].hitFlag<sprites[i].hitLimit)
							sprites[i].hitFlag=1;
							if(!sprites[i].rewarded){
								firewoodCount++;
								sprites[i].rewarded=true;
								player.message=new StringBuffer().append("得到")
								.append(firewoodCount).append("个柴火").toString();
								if(player.rewardTimer>=20)
								player.rewardTimer=0;
							}
						break;
						default:							
							sprites[i].hp-=attack;
							GameCanvas.attackLanded=true;
						}
						break;
					}

					if(hitApplied) {
						// Only a negative hp counts as a kill. A kill sets hp to 0, marks
						// non-player sprites dead, gives experience to the player, opens the
						// failure dialog when the player died and runs the ending script for type
						// 10.
						if(sprites[i].hp<0) {
							sprites[i].hp=0;
							if(sprites[i].type!=0)
							sprites[i].dead=true;
							if(attacker==player)
							gainExperience(sprites[i]);
							if(sprites[i]==player) {
								showMessageDialog(0);
							}else if(sprites[i].type==9){
							}
							addHitEffect(sprites[i]);
							if(sprites[i].type==10)
								showEnding();
						}else{
							// A surviving target records the attacker's attack value and restarts
							// its hit timer if that has run out.
							sprites[i].lastDamage=attacker.attack;
							if(sprites[i].hitTimer>=20)
							sprites[i].hitTimer=0;
						}
					}
					// 非玩家的攻击者只判定第一个目标
					if(attacker!=player)
						return;
				}
			}
		}
	}
	/**
	 * Adds the target's attack as experience, 10 mana and 5 rage, gives a card on a roll of 1, 3
	 * or 4 out of 0 to 9, and plays the level-up effect when tryLevelUp succeeds.
	 */
	public void gainExperience(Sprite target) {
		boolean levelUp = false;
		player.exp += target.attack;
		addMp(10);
		addRage(5);

		int roll=Math.abs(random.nextInt())%10;
		if(roll==1||roll==3||roll==4){
			int index=Math.abs(random.nextInt())%cardIds.length;
			try{
				if(addCard((byte)(cardIds[index]+1))){
					player.message=new StringBuffer().append("得到")
					.append(cardTable[cardIds[index]][0]).toString();
				}
			}catch(Exception e){
				System.out.println("justHere");
			}
		}

		// Keys lock and effectStep starts at 1, so the effect begins with the circle and skips key
		// input.
		if(tryLevelUp(player.level)) {
			keysLocked = true;
			effectStep = 1;
			flashOn = true;
			circleRadius = 0;
			
			burstImages=new Image[2];
			burstImages[0]=loadImage("/doc0.png");
			burstImages[1]=loadImage("/doc1.png");

			player.message = "升级！！！";
			// The message shows the experience total for the next level, from totalCostForLevel.
			showMessage("沉香升为"+player.level+"级，到下一级尚需要"+totalCostForLevel(player.level)+"点经验。");
			levelUp = true;
		}
		if(roll==1||roll==3||roll==4||levelUp){
			if(player.rewardTimer>=20)
				player.rewardTimer=0;
		}
	}
	/**
	 * Reuses the first null slot below effectCount, otherwise appends and grows effectCount.
	 */
	public void addEffect(ShotPattern effect){
		boolean placed=false;
		for(int i=0;i<effectCount;i++){
			if(effects[i]==null){
				effects[i]=effect;
				placed=true;
				break;
			}
		}
		if(!placed){
			effects[effectCount]=effect;
			effectCount++;
		}
	}
	/**
	 * Loads the image for spell types 8 to 12 and adds an effect at the caster, with its attack as
	 * the damage.
	 */
	public void addMagicEffect(Sprite source) {
		if(source.magicType<0||source.magicType>12)
			return;
		int damage=source.attack;
		switch(source.magicType) {
			case 8:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg8.png");
				break;
			case 9:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg8.png");
				break;
			case 10:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg0.png");
				break;
			case 11:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg1.png");
				break;
			case 12:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg7.png");
			default:
				break;
		}
		addEffect(new ShotPattern(iconImages[0],source.posX, source.posY, damage, source.magicType, source.id, (byte)0, source));
	}
	/**
	 * Uses the first bag slot holding card index + 1 and empties it; when no slot does, the
	 * out-of-stock notice starts.
	 */
	public void useItemSlot(int index) {
		if(index>=0&&index<8)
		{
			for(int i=0;i<36;i++){
				if(bagSlots[i]==index+1){
					applyCardEffect(index);
					bagSlots[i]=0;
					loadDeckPage(0);
					break;
				}
				else{
					if(i==35){
						outOfStock=true;
						castFailed=false;
						outOfStockTicks=0;
					}
				}
			}
		}
	}
	/**
	 * Casts skill index: a notice is shown when the skill is unlearned or mana is short; otherwise
	 * the mana is spent and an effect launched that deals the base damage plus 3 per level.
	 * Example: skill 2 at level 2 deals 15 + 6 = 21.
	 */
	public void castSkill(int index) {
		if(index>=0&&index<8){
			if(skillLevels[index]<=0) {
				castFailed=true;
				outOfStock=false;
				castFailTicks=0;
				castErrorIndex=0;
				return;
			}
			if(player.mp<skillTable[index][1]) {
				castFailed=true;
				castFailTicks=0;
				castErrorIndex=1;
				return;
			}
			// The tutorial ends on the first cast: walking is turned on, mana is set to
			// player.savedMaxMp and the closing dialog script loads.
			if(scriptState==5&&pakFileName.equals("/0.pak")&&scriptFileName.equals("/01.s")&&!hintShown&&!introDone){
				walkEnabled=true;
				player.mp=player.savedMaxMp;
				scriptFileName="/dialogendtra.s";
				loadScript(mainPak,scriptFileName);
			}
			addMp(-skillTable[index][1]);
			int attack=skillTable[index][0]+skillLevels[index]*3;
			switch(index){		
			case 0:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg0.png");
				break;
			case 1:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg1.png");
				break;
			case 2:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg2.png");
				break;
			case 3:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg3.png");
				break;
			case 4:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg4.png");
				break;
			case 5:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg5.png");
				break;
			case 6:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg6.png");
				break;
			case 7:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg6.png");
				break;
			default:
			}
			// The effect's pattern is the skill index, 0 to 7, so run tests it against enemies.
			addEffect(new ShotPattern(itemImages[0], player.posX, player.posY, attack, index, 0, (byte)0, player));
		}
	}
	/**
	 * Death effect at the target, with pattern -1 and no damage.
	 */
	public void addHitEffect(Sprite target) {
		addEffect(new ShotPattern(deadImage, target.posX, target.posY, 0, -1, target.id, (byte)1, target));
	}
	public void showEnding() {
		loadScript(mainPak,"/end.s");
	}
    public static String recordText;
    public static final String[] switchLabels = {"\u5173", "\u5f00"};
    public static final byte[] keyIndexTable = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Frames spent on code input: the stage ends at 80, and the red time bar shrinks from 40
     * pixels by half this value.
     */
    public int barValue;

    public void loadCharacter(String name, String text, int characterIndex) {
        int i;
        int found = -1;
        // Names must match exactly. An unknown name only clears keysLocked and leaves the dialog
        // state untouched.
        for(i = 0; i < characterNames.length; ++i) {
            if(name.compareTo(characterNames[i]) == 0) {
                found = i;
                break;
            }
        }

        this.keysLocked = false;
        if(found != -1) {
            this.characterIndex = characterIndex;
            this.dialogLineOffset = 0;
            this.dialogIndex = 0;
            this.charIndex = 0;
            this.dialogDone = false;
            faceImage = this.loadImage(new StringBuffer().append(faceFiles[found]).append(".png").toString());
            continueArrowImage = this.loadImage("/p.png");

            // Text wraps to the screen width minus 20.
            speechLines = wrapText(text, screenWidth - 20);
            this.screenState = 8;
            this.dialogSlideY = -10;
            this.avatarSlideX = -10;
            this.isLocked = true;
            // The script waits in state 4 until the dialog is closed.
            this.setScriptState((byte)4);
        }
    }

    /**
     * Shows centred text in state 12 and pauses the script until a key is pressed.
     */
    public void loadDialog(String text, boolean autoAdvance) {
        this.creditLines = wrapText(text, screenWidth - 20);
        this.isAutoAdvance = autoAdvance;
        this.screenState = 12;
        this.setScriptState((byte)4);
    }

    /**
     * 把背包从 start 开始的一页放入显示数组
     * @param start 背包起始索引
     */
    public void loadBagPage(int start) {
        // start + bagPage.length must not exceed bagItems.length.
        for(int i = 0; i < this.bagPage.length; ++i) {
            this.bagPage[i] = this.bagItems[start + i];
        }
    }

    /**
     * Copies bagSlots from start into armPage; start plus armPage.length must stay within 36.
     */
    public void loadDeckPage(int start) {
        for(int i = 0; i < this.armPage.length; ++i) {
            this.armPage[i] = this.bagSlots[start + i];
        }
    }

    /**
     * Fills the shop cells with card ids from shopCardIds, each index plus one, starting at start;
     * cells past the list stay empty. Example: start 6 fills cards 6 and 7 and leaves four cells
     * empty.
     */
    public void fillChoicesFromItems(int start) {
        for(int i = 0; i < this.shopPage.length; ++i) {
            if(i + start < shopCardIds.length) {
                this.shopPage[i] = (byte)(shopCardIds[i + start] + 1);
            } else {
                this.shopPage[i] = 0;
            }
        }

    }

    public void fillChoicesFromTable(int start) {
        int table = 0;
        // Levels above 5 read the second row of shopItemIds.
        if(player.level > 5) {
            table = 1;
        }

        // Same layout as the card list: ids plus one, empty past the end.
        for(int i = 0; i < this.shopPage.length; ++i) {
            if(i + start < shopItemIds[table].length) {
                this.shopPage[i] = (byte)(shopItemIds[table][i + start] + 1);
            } else {
                this.shopPage[i] = 0;
            }
        }

    }

    /**
     * Carries out the chosen button of the open detail window and picks the next state; the
     * window's images are freed first.
     */
    public void updateState() {
        listRectImages = null;
        actionIcons = null;
        System.gc();
        boolean ok;
        int i;
        switch(screenState) {
            case 18:
                if(actionResult == 0) {
                    if(bagIndex < 4) {
                        ok = storeEquipped(bagIndex);
                    } else {
                        // equipItem takes the visible cell index and clears bagItems[bagCursor]
                        // itself.
                        ok = equipItem(bagCursor - bagScroll);
                    }

                    // On failure the level message (type 2, state 30) is shown instead, also when
                    // the cause is a full bag.
                    if(!ok) {
                        showMessageDialog(2);
                        break;
                    }

                    screenState = 17;

                } else {
                    screenState = 17;
                }
                break;
            case 19:
                if (canUpgrade == 0) {
                    screenState = 23;
                } else {
                    if (actionResult == 0) {
                        if (skillLevels[selectedSkill] == 0) {
                            // First learning costs column 3 of the skill's row and sets level 1,
                            // clamped to the cap. learnedSkillCount counts learned skills and never
                            // exceeds the eight table rows.
                            if (skillPoints >= skillTable[selectedSkill][3]) {
                                ++skillLevels[selectedSkill];
                                if (skillLevels[selectedSkill] > skillTable[selectedSkill][2]) {
                                    skillLevels[selectedSkill] = skillTable[selectedSkill][2];
                                }

                                skillPoints -= skillTable[selectedSkill][3];
                                ++learnedSkillCount;
                                if (learnedSkillCount > 8) {
                                    learnedSkillCount = 8;
                                }

                                if (skillPoints < 0) {
                                    skillPoints = 0;
                                }

                                screenState = 23;
                            } else {
                                showMessageDialog(-2);
                            }
                        } else if (skillPoints > skillLevels[selectedSkill] && skillLevels[selectedSkill] < skillTable[selectedSkill][2]) {
                            ++skillLevels[selectedSkill];
                            skillPoints -= skillLevels[selectedSkill];
                            screenState = 23;
                        } else {
                            showMessageDialog(-2);
                        }
                    } else {
                        screenState = 23;
                    }
                }
                break;
            case 21:
                // Using a card applies it, empties its slot and reloads the visible page.
                if(actionResult == 0) {
                    applyCardEffect(this.armPage[this.armCursor - this.armTopRow * 3] - 1);
                    bagSlots[armCursor] = 0;
                    loadDeckPage(armTopRow * 3);
                }
                screenState = 20;
                break;
            case 27:
                if (actionResult == 0) {
                    if (shopKind == 25) {
                        // Selling returns half the price, indexed by the absolute left cursor.
                        // Example: card 0 costs 10 and sells for 5.
                        player.gold += cardStats[bagSlots[leftCursor] - 1][5] / 2;
                        bagSlots[leftCursor] = 0;
                        loadDeckPage(leftTopRow * 2);
                    } else if (shopKind == 26) {
                        player.gold += itemStats[bagItems[leftCursor] - 1][5] / 2;
                        bagItems[leftCursor] = 0;
                        loadBagPage(leftTopRow * 2);
                    }
                }
                screenState = returnState;
                break;
            case 28:
                if (actionResult == 0) {
                    int result = 0;
                    boolean done = false;
                    if (shopKind == 25) {
                        for (i = 0; i < bagSlots.length; i++) {
                            if (bagSlots[i] == 0) {
                                // Buying uses only the first empty slot. If gold is short, result
                                // 1 is set and nothing changes. If there is no empty slot, result
                                // 2 is set. The chosen id sits at rightCursor - rightTopRow * 2 in
                                // the current choice page.
                                if (player.gold < cardStats[shopPage[rightCursor - rightTopRow * 2] - 1][5]) {
                                    result = 1;
                                } else {
                                    bagSlots[i] = shopPage[rightCursor - rightTopRow * 2];
                                    player.gold -= cardStats[shopPage[rightCursor - rightTopRow * 2] - 1][5];
                                }
                                done = true;
                                break;
                            }
                        }
                        if (done) {
                            loadDeckPage(leftTopRow * 2);
                        } else {
                            result = 2;
                        }
                    } else if (shopKind == 26) {
                        for (i = 0; i < bagItems.length; i++) {
                            if (bagItems[i] == 0) {
                                if (player.gold < itemStats[shopPage[rightCursor - rightTopRow * 2] - 1][5]) {
                                    result = 1;
                                } else {
                                    bagItems[i] = shopPage[rightCursor - rightTopRow * 2];
                                    player.gold -= itemStats[shopPage[rightCursor - rightTopRow * 2] - 1][5];
                                }
                                done = true;
                                break;
                            }
                        }
                        if (done) {
                            loadBagPage(leftTopRow * 2);
                        } else {
                            result = 2;
                        }
                    }
                    if (result == 1) {
                        showMessageDialog(1);
                    } else if (result == 2) {
                        showMessageDialog(3);
                    } else {
                        // Only a completed purchase returns to the state saved in returnState. A
                        // failure leaves the state to the message dialog.
                        screenState = returnState;
                    }
                } else {
                    screenState = returnState;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves a worn item to the first empty bag cell and takes off its stats; it fails when the bag
     * is full. Slot 1 also resets the armor style.
     */
    public boolean storeEquipped(int slot) {
        boolean saved = false;

        int i;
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
            this.applyItemStats(equipSlots[slot] - 1, -1);
            equipSlots[slot] = 0;
            loadBagPage(bagScroll);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wears the bag item at the visible index in the slot given by itemStats column 0, when the
     * player's level meets column 6; an item already in that slot swaps into the bag cell.
     */
    public boolean equipItem(int index) {
        int slot = itemStats[bagPage[index] - 1][0];
        if(player.level >= itemStats[bagPage[index] - 1][6]) {
            if(equipSlots[slot] == 0) {
                equipSlots[slot] = bagPage[index];
                this.bagItems[this.bagCursor] = 0;
                this.applyItemStats(equipSlots[slot] - 1, 1);
            } else {
                byte prev = equipSlots[slot];
                this.applyItemStats(equipSlots[slot] - 1, -1);
                equipSlots[slot] = bagPage[index];
                this.bagItems[this.bagCursor] = prev;
                this.applyItemStats(equipSlots[slot] - 1, 1);
            }

            // Weapons 5 to 7 set an armor style of 1 to 3.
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
        switch(itemStats[item][0]) {
            case 0:
                player.maxHp += sign * itemStats[item][1];
                player.defense += sign * itemStats[item][3];
                player.luck += sign * itemStats[item][4];
                break;
            // Weapons, in slot 1, change only attack; the other slots change health, defense and
            // luck.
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

    /**
     * Card kind 0 heals by column 1 and kind 1 restores mana by column 4, both clamped to their
     * range.
     */
    public void applyCardEffect(int index) {
        switch(cardStats[index][0]) {
            case 0:
                addHp(cardStats[index][1]);
                break;
            case 1:
                addMp(cardStats[index][4]);
                break;
            default:
                break;
        }

        // The flag is set only in state 5, while script /01.s of /0.pak runs and introDone is
        // false.
        if (scriptState == 5 && pakFileName.equals("/0.pak") && scriptFileName.equals("/01.s") && !introDone) {
            fireSkillPending = true;
        }
    }

    /**
     * Keeps hp between 0 and maxHp.
     */
    public void addHp(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        } else if (player.hp < 0) {
            player.hp = 0;
        }
    }

    /**
     * Keeps mp between 0 and maxMp.
     */
    public void addMp(int amount) {
        player.mp += amount;
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        } else if (player.mp < 0) {
            player.mp = 0;
        }

    }

    /**
     * Keeps rage between 0 and 100; the special attack needs exactly 100.
     */
    public void addRage(int amount) {
        player.rage += amount;
        if (player.rage > 100) {
            player.rage = 100;
        } else if (player.rage < 0) {
            player.rage = 0;
        }

    }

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

    /**
     * Puts an item in the first empty bag cell; when the bag is full, all items shift down by one
     * and the new one takes the last cell, so the first item is dropped.
     */
    public void pushBag(byte item) {
        for(int i = 0; i < this.bagItems.length; ++i) {
            if(this.bagItems[i] == 0) {
                this.bagItems[i] = item;
                break;
            }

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

    /**
     * Experience needed for the next level: level - 1 equal terms, each 20 + (level / 10) * 100 +
     * (level % 10) * (10 + (level / 10) * 10), all built from level. Example: level 3 gives 2 * 50
     * = 100, and level 12 gives 11 * 160 = 1760.
     */
    public int totalCostForLevel(int level) {
        int total = 0;
        for(int lv = 1; lv < level; ++lv) {
            total += 20 + level / 10 * 100 + (level - level / 10 * 10) * (10 + level / 10 * 10);
        }
        return total;
    }

    /**
     * 升级
     * @param level 当前等级
     */
    public boolean tryLevelUp(int level) {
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

        // Growth uses the old level: from level 12, maxHp gains 20 + 24 = 44 and maxMp gains 10 +
        // 12 = 22. Each call raises at most one level.
        player.maxHp += (20 + 20 * level / 10);
        player.maxMp += (10 + 10 * level / 10);

        player.attack++;
        player.defense++;
        player.hp = player.maxHp;
        player.mp = player.maxMp;

        for(int k = 0; k < 4; ++k) {
            if(previous[k] > 0) {
                applyItemStats(previous[k] - 1, 1);
            }
        }
        return true;
    }

    /**
     * Draws sparkles at 20 random points and a wave trail along the chosen path, adding one point
     * every second frame, and stops at the path's end.
     */
    public void drawWave ()
    {
        if(waveActive)
        {
            // wavePath selects one of the three paths. The wave stops once every point of that path
            // has been reached.
            if (waveStep >= waveX[ wavePath ].length)
            {
               stopWave ();
               return;
            }

            // 随机位置的闪烁帧
            for(int a=0;a<20;a++)
            {
                int x=(random.nextInt()>>> 1)%GameCanvas.screenWidth;
                int y=(random.nextInt()>>> 1)%GameCanvas.screenHeight;
                // Frame 1 holds two halves side by side. Clipping to half its width and shifting
                // by the parity of waveFlicker alternates between the halves on each call.
                graphics.setClip(x,y,waveFrames[1].getWidth()/2,waveFrames[1].getHeight());
                graphics.drawImage(waveFrames[1],x-(waveFlicker % 2) * waveFrames[1].getWidth()/2,y, Graphics.TOP | Graphics.LEFT);
            }
            waveFlicker++;

            //draw the wave
            int frame = 0;
            // Draws from the last point back over waveStep + 1 points. The newest point uses frame
            // 0 and the trail uses frame 1. Rows of waveX and waveY must have the same length.
            for(int a = waveX[ wavePath ].length - 1; a >= waveX[ wavePath ].length - 1 - waveStep; a--)
            {
                if(a == waveX[ wavePath ].length - 1 - waveStep)
                {
                    frame = 0;
                }
                else
                {
                    frame = 1;
                }
                graphics.setClip(waveOffsetX + cameraX + waveX[ wavePath ][a], waveOffsetY + cameraY + waveY[ wavePath ][a],
                        waveFrames[frame].getWidth(), waveFrames[frame].getHeight());
                graphics.drawImage(waveFrames[frame], waveOffsetX + cameraX + waveX[ wavePath ][a],
                        waveOffsetY + cameraY + waveY[ wavePath ][a], Graphics.TOP | Graphics.LEFT);
            }

            // waveStep advances every second animTick.
            if(animTick % 2 == 0)
            {
                waveStep++;
            }
        }
    }

    public void stopWave()
    {
        waveActive = false;
        // waveFrames is nulled here, so drawWave must not run again until frames are loaded and
        // waveActive is set.
        waveFrames = null;
        System.gc();
    }

    /**
     * Starts the special attack: locks keys, sets the entered digits to -1, picks four random
     * digits and resets the bars and timers.
     */
    public void initCode()
    {
        keysLocked=true;
        codeStageActive=true;
        barValue=0;
        cutsceneStep = 0;
        circleRadius = 0;
        matchedDigits=0;
        enteredDigits[0] = -1; enteredDigits[1] = -1;  enteredDigits[2] = -1; enteredDigits[3] = -1;
        for(int a = 0; a < 4; a++)
        {
            // Four random digits form the code the player must repeat. enteredDigits holds -1 until
            // each key is entered.
            codeDigits[ a ] = (byte)(Math.abs(random.nextInt()) % 10);
        }
        cinemaBarHeight = 0;
        this.cutsceneImages = new Image[1];
        cutsceneImages[ 0 ] = loadImage("/mg9.png");
    }


    /**
     * Advances the code stage once per paint. The bars grow to 40, then entered digits are checked
     * in order against codeDigits within 80 frames; a full match plays the circle and spawns
     * effects, and endCodeStage deals the damage.
     */
    public void updateCode()
    {
        if(codeStageActive)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if(cutsceneStep == 0){
//              开始播放幕布
                if(cinemaBarHeight < 40)
                {
                    cinemaBarHeight += cinemaBarSpeed;
                }
                if (cinemaBarHeight >= 40)
                {
                    allowKeysWhenLocked=true;
                    // 输入时限
                    if (barValue < 80){
                        barValue++;
                    } else {
                        endCodeStage();
                    }

                    // 输入的键码是否与 codeDigits[ ] 的键码匹配
                    if(enteredDigits[ matchedDigits ] == codeDigits[ matchedDigits ]){
                        matchedDigits++;
                        //全部匹配了
                        if (matchedDigits > 3) {
                            cutsceneStep = 1;
                            isFighting = true;
                            matchedDigits = 0;
                        }
                    } else if ( (matchedDigits == 0 && enteredDigits[ matchedDigits ] != -1) || (enteredDigits[ matchedDigits ] != codeDigits[ matchedDigits ] && enteredDigits[ matchedDigits ] != -1) ){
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

    /**
     * Unlocks keys and empties rage. When the code was matched, it deals 3 * (attack - defense) to
     * every live on-screen enemy of type 5 to 13, and kills give experience and mana. Example:
     * attack 30 against defense 10 deals 60.
     */
    public void endCodeStage()
    {
        codeStageActive=false;
        this.cutsceneImages=null;
        System.gc();
        keysLocked=false;
        allowKeysWhenLocked=false;

        /* 结束*/
        player.rage=0;

        Sprite e;
        for (int i = 0; i < spriteCount; i++) {
            e = sprites[i];

            if (isFighting)
            {
                if (e.type >= 5 && e.type <= 13 && !e.dead)
                {
                    if (isOnScreen( e ))
                    {
                        sprites[ i ].hp -= 3 * (player.attack - sprites[ i ].defense);
                        if (sprites[ i ].hp < 0) {
                            sprites[ i ].hp = 0;

                            if (e.type != 0) {
                                sprites[ i ].dead = true;
                            }

                            player.exp += sprites[i].attack;
                            addMp(5);
                            tryLevelUp(player.level);

                            addHitEffect(sprites[ i ]);
                            if (e.type == 10) {
                                showEnding();
                            }
                        } else {
                            sprites[ i ].lastDamage = player.attack;
                            if (sprites[ i ].hitTimer >= 20) {
                                sprites[ i ].hitTimer = 0;
                            }
                        }
                    }
                }
            }
        }
        isFighting = false;
    }

    /**
     * Mirrors updateCode for the level-up flash. Started at step 1, it draws the expanding circle,
     * then flashes a filled arc on even steps and adds eight burst effects each frame until step
     * 20.
     */
    public void updateEffect()
    {
        if(flashOn)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if(effectStep == 0){
//              开始播放幕布
                if(effectBarHeight < 40)
                {
                    effectBarHeight+=effectBarSpeed;
                }
                if (effectBarHeight >= 40)
                {
                    allowKeysWhenLocked=true;
                    // 输入时限
                    if (barValue < 80){
                        barValue++;
                    } else {
                        endEffect();
                    }

                    // 输入的键码是否与 codeDigits[ ] 的键码匹配
                    if(enteredDigits[ matchedDigits ] == codeDigits[ matchedDigits ]){
                        matchedDigits++;
                        //全部匹配了
                        if (matchedDigits > 3) {
                            effectStep = 1;
                            matchedDigits = 0;
                        }
                    } else if ( (matchedDigits == 0 && enteredDigits[ matchedDigits ] != -1) || (enteredDigits[ matchedDigits ] != codeDigits[ matchedDigits ] && enteredDigits[ matchedDigits ] != -1) ){
                        endEffect();
                    }
                }
            } else {
                graphics.setColor(0xffffff);
                if(effectStep == 1){
//                  扩散的圆圈
                    if(circleRadius >= screenHeight /2){
                        effectStep = 2;
                    } else {
                        circleRadius += circleGrowth;
                        graphics.drawArc(player.posX + cameraX + player.width / 2 - circleRadius / 2, player.posY + cameraY + player.height / 2 - circleRadius / 2, circleRadius, circleRadius, 0, 360);
                    }
                } else if(effectStep >= 2 && effectStep < 20){
                    effectStep++;
                    if(effectStep % 2 == 0){
                        graphics.fillArc(player.posX + cameraX - 10, player.posY + cameraY - 10, mapCols +20, mapRows +20, 0, 360);
                    }

//                  生成技能特效
                    for(int a=0;a<4;a++)
                    {
                        this.addEffect(new ShotPattern(burstImages[0], player.posX + player.width / 2 + random.nextInt() % (player.width / 2 + 5), player.posY + player.height / 2 + random.nextInt() % (player.height / 2 + 5), 0, -2, player.direction, (byte)1, player));
                        this.addEffect(new ShotPattern(burstImages[1], player.posX + player.width / 2 + random.nextInt() % (player.width / 2 + 5), player.posY + player.height / 2 + random.nextInt() % (player.height / 2 + 5), 0, -2, player.direction, (byte)1, player));
                    }
                    return;
                }
//              如果结束
                else if(effectStep >= 20)
                {
                    endEffect();
                }
            }
        }
    }

    /**
     * Ends the level-up flash and unlocks keys.
     */
    public void endEffect()
    {
        flashOn=false;
        this.burstImages=null;
        System.gc();
        keysLocked=false;
        allowKeysWhenLocked=false;
    }
	public static byte previousState;
	public boolean running;
	public int introFrame;
	private boolean busy = false;
	public boolean keyHeld;

	//Instance Methods
	protected final void paint(Graphics g) {
		if(g == null)
			return;
		// graphics is valid only during paint and is cleared at the end, so drawing helpers must
		// not run outside it.
		this.graphics = g;
		this.graphics.setFont(this.font);
		
		switch(screenState) {
			case 1:
				if(this.logoImage != null) {
					this.graphics.setColor(16777215);
					this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					this.graphics.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			// Intro: the background, a six-frame animation that stops on frame 5, then the title
			// images, a looping five-frame strip and a blinking prompt; introFrame advances every
			// third frame.
			case 2:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				
				this.graphics.drawImage(this.introImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				if(this.animTick % 3 == 2)
					++this.introFrame;
				this.graphics.setClip((this.screenWidth - this.introImages[1].getWidth() / 6) / 2 - 5, (this.screenHeight - this.introImages[1].getHeight()) / 2 + 5, this.introImages[1].getWidth() / 6, this.introImages[1].getHeight());
				if(this.introFrame <= 5)
					this.graphics.drawImage(this.introImages[1], (this.screenWidth - this.introImages[1].getWidth() / 6) / 2 - this.introFrame * this.introImages[1].getWidth() / 6 - 5, (this.screenHeight - this.introImages[1].getHeight()) / 2 + 5, Graphics.TOP | Graphics.LEFT);
				else
					this.graphics.drawImage(this.introImages[1], (this.screenWidth - this.introImages[1].getWidth() / 6) / 2 - 5 * this.introImages[1].getWidth() / 6 - 5, (this.screenHeight - this.introImages[1].getHeight()) / 2 + 5, Graphics.TOP | Graphics.LEFT);
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				if(this.introFrame > 4) {
					this.graphics.drawImage(this.introImages[3], (this.screenWidth - this.introImages[3].getWidth() / 6) / 2 - this.introImages[3].getWidth() / 2 + 10, (this.screenHeight - this.introImages[3].getHeight()) / 2 - 50, Graphics.TOP | Graphics.LEFT);
					this.graphics.drawImage(this.introImages[4], (this.screenWidth - this.introImages[4].getWidth() / 6) / 2 - this.introImages[4].getWidth() / 2, (this.screenHeight - this.introImages[4].getHeight()) / 2 + 20, Graphics.TOP | Graphics.LEFT);
				}
				if(this.introFrame > 5 && this.animTick % 50 / 10 != 4) {
					this.graphics.setClip((this.screenWidth - this.introImages[2].getWidth() / 5) / 2, (this.screenHeight - this.introImages[2].getHeight()) / 2 - 10, this.introImages[2].getWidth() / 5, this.introImages[2].getHeight());
					this.graphics.drawImage(this.introImages[2], (this.screenWidth - this.introImages[2].getWidth() / 5) / 2 - (this.introFrame - 6) % 5 * this.introImages[2].getWidth() / 5, (this.screenHeight - this.introImages[2].getHeight()) / 2 - 10, Graphics.TOP | Graphics.LEFT);
				}
				if(this.animTick % 4 < 2) {
					int promptWidth = this.font.stringWidth("按任意键继续");
					int i4 = (this.screenWidth - promptWidth) / 2 - 24 - 5;
					int textY = this.screenHeight - 52;
					g.setClip(i4 + 29, textY + 7, promptWidth, 25);
					this.drawOutlinedString("按任意键继续", i4 + 29, textY + 7, 16711680, 16776960);
				}
				break;
			// Loading screen: a bobbing lotus whose right half is drawn mirrored with drawRegion
			// transform 2, then the progress bar.
			case 9:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				this.graphics.drawImage(this.lotusImages[0], this.screenWidth / 2 - this.lotusImages[0].getWidth(), this.screenHeight / 2 - this.lotusImages[0].getHeight() - Math.abs(this.animTick % 6 - 3), Graphics.TOP | Graphics.LEFT);
				this.graphics.setClip(this.screenWidth / 2 - this.lotusImages[2].getWidth() / 4, this.screenHeight / 2 + Math.abs(this.animTick % 6 - 3), this.lotusImages[2].getWidth() / 4, this.lotusImages[2].getHeight());
				this.graphics.drawImage(this.lotusImages[2], this.screenWidth / 2 - (this.animTick / 2 % 4 + 1) * this.lotusImages[2].getWidth() / 4, this.screenHeight / 2 + Math.abs(this.animTick % 6 - 3), Graphics.TOP | Graphics.LEFT);
				this.graphics.setClip(this.screenWidth / 2 - this.lotusImages[0].getWidth() + 8, this.screenHeight / 2 - this.lotusImages[0].getHeight() + 8 - Math.abs(this.animTick % 6 - 3), this.lotusImages[1].getWidth() / 4, this.lotusImages[1].getHeight());
				this.graphics.drawImage(this.lotusImages[1], this.screenWidth / 2 - this.lotusImages[0].getWidth() + 8 - this.animTick / 2 % 4 * this.lotusImages[1].getWidth() / 4, this.screenHeight / 2 - this.lotusImages[0].getHeight() + 8 - Math.abs(this.animTick % 6 - 3), Graphics.TOP | Graphics.LEFT);
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				// mirrored copies for the right half
				g.drawRegion(this.lotusImages[0], 0, 0, this.lotusImages[0].getWidth(), this.lotusImages[0].getHeight(), 2, this.screenWidth / 2 - 1, this.screenHeight / 2 - this.lotusImages[0].getHeight() - Math.abs(this.animTick % 6 - 3), 0);
				g.drawRegion(this.lotusImages[1], this.animTick / 2 % 4 * this.lotusImages[1].getWidth() / 4, 0, this.lotusImages[1].getWidth() / 4, this.lotusImages[1].getHeight(), 2, this.screenWidth / 2 - 1, this.screenHeight / 2 - this.lotusImages[0].getHeight() + 8 - Math.abs(this.animTick % 6 - 3), 0);
				g.drawRegion(this.lotusImages[2], this.animTick / 2 % 4 * this.lotusImages[2].getWidth() / 4, 0, this.lotusImages[2].getWidth() / 4, this.lotusImages[2].getHeight(), 2, this.screenWidth / 2 - 1, this.screenHeight / 2 + Math.abs(this.animTick % 6 - 3), 0);
				// loadProgress is clamped to loadTotal-1, so the bar never reaches full width.
				// loadTotal must be greater than zero, or the division throws. Example:
				// screenWidth 176 gives a 136-pixel bar, and 5 of 10 fills 68.
				if(this.loadProgress > this.loadTotal - 1)
					this.loadProgress = this.loadTotal - 1;
				this.graphics.setColor(65280);
				this.graphics.fillRect(20, this.screenHeight - 26, (this.screenWidth - 40) * this.loadProgress / this.loadTotal, 6);
				this.graphics.setColor(16777215);
				this.graphics.drawRect(20, this.screenHeight - 26, this.screenWidth - 40, 6);
				break;
			case 3:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				this.drawPanel(this.dialogLines, 0, 0, this.screenWidth, this.screenHeight);
				break;
			case 4:
				// The labels are copied so the on/off suffix and the no-record text never change
				// the static mainMenuItems.
				String[] menuLabels = new String[mainMenuItems.length];
				this.graphics.drawImage(this.introImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				for(int idx = 0; idx < mainMenuItems.length; ++idx)
					menuLabels[idx] = mainMenuItems[idx];
				if(this.menuMode != 3)
					menuLabels[2] = mainMenuItems[2] + toggleLabels[this.onOffIndex];
				if(!this.canSave)
					menuLabels[1] = noRecordText;
				// The cursors sit beside the selected label, whose width also sets every row's
				// clip and left edge.
				int textWidth = this.font.stringWidth(menuLabels[this.menuCursor]);
				int textHeight = this.fontHeight;
				this.graphics.drawImage(this.menuCursorImages[0], (this.screenWidth - textWidth) / 2 - 16 - 5 + this.animTick % 2, 53 + this.menuCursor * (textHeight + 2), Graphics.TOP | Graphics.LEFT);
				this.graphics.drawImage(this.menuCursorImages[1], (this.screenWidth - textWidth) / 2 + textWidth + 5 + (this.animTick + 1) % 2, 53 + this.menuCursor * (textHeight + 2), Graphics.TOP | Graphics.LEFT);
				for(int idx = 0; idx < mainMenuItems.length; ++idx) {
					this.graphics.setClip((this.screenWidth - textWidth) / 2, 50 + idx * (textHeight + 2), textWidth, textHeight);
					this.drawOutlinedString(menuLabels[idx], (this.screenWidth - textWidth) / 2, 50 + idx * (textHeight + 2), 16711680, 16776960);
				}
				menuLabels = null;
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				break;
			case 6:
			case 8:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				// The map, sprites, effects and HUD are drawn in play and under the overlays; page
				// states draw them only while their panel's selected field is not 0.
				if(screenState == 6 || screenState == 11 || screenState == 12 || screenState == 8 || screenState == 15 || screenState == 16 && this.statusPanel.selected != 0 || screenState == 17 && this.equipPanel.selected != 0 || screenState == 20 && this.boxPanel.selected != 0 || screenState == 23 && this.skillPanel.selected != 0 || screenState == 24 && this.taskPanel.selected != 0 || screenState == 34 || screenState == 25 || screenState == 26 || screenState == 13 || screenState == 33 || screenState == 31 || screenState == 32) {
					this.graphics.setColor(0);
					this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					this.drawScrollingMap();
					if(this.codeStageActive || this.flashOn) {
						if(this.animTick % 3 == 0)
							this.graphics.setColor(16777215);
						else if(this.animTick % 3 == 1)
							this.graphics.setColor(0);
						if(this.animTick % 3 != 2)
							this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					}
					this.updateEffect();
					// Both updates run inside paint, so the code stage and the level-up effect
					// advance once per painted frame.
					this.updateCode();
					// Visible sprites are sorted by their bottom edge so that lower ones are drawn
					// on top.
					int[] sortKeys = new int[spriteCount];
					int[] sortedIndices = new int[spriteCount];
					int visibleCount = 0;
					for(int idx = 0; idx < sortKeys.length; ++idx) {
						if(this.isOnScreen(sprites[idx])) {
							sortKeys[visibleCount] = sprites[idx].posY + sprites[idx].height;
							sortedIndices[visibleCount] = idx;
							++visibleCount;
						}
					}
					int indexSwap;
					int keySwap;
					for(int idx = 0; idx < visibleCount; ++idx) {
						for(int idx2 = idx + 1; idx2 < visibleCount; ++idx2) {
							if(sortKeys[idx] > sortKeys[idx2]) {
								keySwap = sortKeys[idx];
								sortKeys[idx] = sortKeys[idx2];
								sortKeys[idx2] = keySwap;
								indexSwap = sortedIndices[idx];
								sortedIndices[idx] = sortedIndices[idx2];
								sortedIndices[idx2] = indexSwap;
							}
						}
					}
					for(int idx = 0; idx < visibleCount; ++idx) {
						if(sprites[sortedIndices[idx]].type != 23) {
							sprites[sortedIndices[idx]].draw(this.cameraX, this.cameraY);
							if(sprites[sortedIndices[idx]].type == 20) {
								for(int j = 0; j < 200; ++j) {
									// Type-23 sprites are drawn only here, right after the type-20
									// sprite whose id equals their ownerId. Only the first
									// match in the 200-slot array is drawn, and it is drawn
									// whether or not it is on screen itself.
									if(sprites[j].type == 23 && sprites[sortedIndices[idx]].id == sprites[j].ownerId) {
										sprites[j].draw(this.cameraX, this.cameraY);
										break;
									}
								}
							}
						}
					}
					for(int idx = 0; idx < effectCount; ++idx) {
						if(effects[idx] != null)
							effects[idx].draw(this.cameraX, this.cameraY);
					}
					this.drawWave();
					this.drawTopMessage();
					this.drawPlayerBars();
					this.drawDirectionArrow();
					this.drawItemPanel();
					this.drawSkillPanel();
					this.drawCastError();
					this.drawOutOfStock();
				}
				if(screenState == 11) {
					this.drawPauseMenu((this.screenWidth - this.windowWidth) / 2, (this.screenHeight - this.windowHeight) / 2);
				} else if(screenState == 13 || screenState == 33) {
					// The failure and task-complete windows return to the main menu after 20
					// frames, clearing the inventory.
					if(this.animTick >= 20) {
						this.equipSlots = new byte[4];
						this.bagItems = new byte[36];
						this.bagSlots = new byte[36];
						this.armSlots = new byte[12];
						this.releaseResources(true);
						this.loadMenuImages();
						break;
					}
					this.drawBorderPanel(this.listRectImages, (this.screenWidth - this.windowWidth) / 2, (this.screenHeight - this.windowHeight) / 2, this.windowWidth, this.windowHeight);
					this.graphics.setColor(14211288);
					this.graphics.setClip((this.screenWidth - this.windowWidth) / 2, (this.screenHeight - this.windowHeight) / 2, this.windowWidth, this.windowHeight);
					String resultText = "";
					if(screenState == 13)
						resultText = "战斗失败";
					else
						resultText = "任务完成！";
					this.graphics.drawString(resultText, (this.screenWidth - this.windowWidth) / 2 + 9, (this.screenHeight - this.windowHeight) / 2 + 10, Graphics.TOP | Graphics.LEFT);
				}
				switch(screenState) {
					case 8: {
						// The dialog box is 44 pixels tall; it shrinks in to that height as
						// dialogSlideY reaches 0, then the face slides in 14 pixels per frame.
						int panelHeight = 44;
						if(this.dialogSlideY < 0)
							this.dialogSlideY += 2;
						else if(this.avatarSlideX < 0)
							this.avatarSlideX += 2;
						this.drawBorderPanel(this.dialogRectImages, 0, this.screenHeight - panelHeight - this.dialogSlideY * 2, this.screenWidth, panelHeight + this.dialogSlideY * 2);
						this.graphics.setClip(0, this.screenHeight - panelHeight - this.faceImage.getHeight(), this.screenWidth, this.faceImage.getHeight() + panelHeight);
						if(this.characterIndex == 0)
							this.graphics.drawImage(this.faceImage, 0 + this.avatarSlideX * 7, this.screenHeight - panelHeight - this.faceImage.getHeight(), Graphics.TOP | Graphics.LEFT);
						else
							this.graphics.drawImage(this.faceImage, this.screenWidth - this.avatarSlideX * 7 - this.faceImage.getWidth(), this.screenHeight - panelHeight - this.faceImage.getHeight(), Graphics.TOP | Graphics.LEFT);
						// The continue arrow bobs while more lines remain and stays still on the
						// last page.
						if(this.dialogDone) {
							int arrowOffset = this.animTick / 2 % 2;
							if(this.dialogIndex + this.dialogLineOffset >= this.speechLines.length - 1)
								arrowOffset = 0;
							this.graphics.drawImage(this.continueArrowImage, this.screenWidth - this.continueArrowImage.getWidth() - 4, this.screenHeight - this.continueArrowImage.getHeight() - 4 + arrowOffset, Graphics.TOP | Graphics.LEFT);
						}
						if(this.avatarSlideX >= 0) {
							this.graphics.setColor(16777215);
							if(this.dialogLineOffset == 0)
								this.graphics.drawString(this.speechLines[this.dialogIndex].substring(0, this.charIndex), 4, this.screenHeight - panelHeight + 4, Graphics.TOP | Graphics.LEFT);
							else {
								this.graphics.drawString(this.speechLines[this.dialogIndex], 4, this.screenHeight - panelHeight + 4, Graphics.TOP | Graphics.LEFT);
								this.graphics.drawString(this.speechLines[this.dialogIndex + 1].substring(0, this.charIndex), 4, this.screenHeight - panelHeight + 24, Graphics.TOP | Graphics.LEFT);
							}
							// typewriter effect: reveal one more character per frame, at most two lines
							if(this.charIndex <= this.speechLines[this.dialogIndex + this.dialogLineOffset].length() - 1)
								++this.charIndex;
							else {
								++this.dialogLineOffset;
								if(this.dialogLineOffset <= 1 && this.dialogIndex + this.dialogLineOffset <= this.speechLines.length - 1)
									this.charIndex = 0;
								else {
									--this.dialogLineOffset;
									this.dialogDone = true;
								}
							}
						}
						break;
					}
					case 12: {
						// The credits box opens from the centre by 16 pixels per frame, and the
						// text appears once it is fully open.
						if(this.centerY > 0)
							this.centerY -= 16;
						else
							this.centerY = 0;
						this.drawBorderPanel(this.dialogRectImages, 0, this.centerY, this.screenWidth, this.screenHeight - 2 * this.centerY);
						this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						this.graphics.setColor(16777215);
						int textTop = (this.screenHeight - this.fontHeight * this.creditLines.length) / 2;
						for(int line = 0; line < this.creditLines.length && this.centerY == 0; ++line)
							this.graphics.drawString(this.creditLines[line], 4, textTop + this.fontHeight * line, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 34:
						// Each open panel advances and draws itself; the equipment, card, skill
						// and shop panels are not drawn while their detail window covers them.
						if(this.menuBar != null) {
							this.menuBar.tick();
							this.menuBar.render();
						}
						if(this.statusPanel != null) {
							this.statusPanel.tick();
							this.statusPanel.render();
						}
						if(this.equipPanel != null) {
							this.equipPanel.tick();
							if(screenState != 18)
								this.equipPanel.render();
						}
						if(this.boxPanel != null) {
							this.boxPanel.tick();
							if (screenState != 21)
								this.boxPanel.render();
						}
						if(this.skillPanel != null) {
							this.skillPanel.tick();
							if(screenState != 19)
								this.skillPanel.render();
						}
						if(this.taskPanel != null) {
							this.taskPanel.tick();
							this.taskPanel.render();
						}
						if(this.shopPanel != null) {
							this.shopPanel.tick();
							if(screenState != 27)
								this.shopPanel.render();
						}
						// Detail states draw the text window over the panels.
						if(screenState == 19 || screenState == 18 || screenState == 21 || screenState == 27 || screenState == 28)
							this.drawPanel(this.dialogLines, (this.screenWidth - this.windowWidth) / 2, (this.screenHeight - this.windowHeight) / 2, this.windowWidth, this.windowHeight);
						if(screenState == 29 || screenState == 30 || screenState == 31 || screenState == 32 || screenState == 34) {
							int panelX = (this.screenWidth - this.windowWidth) / 2;
							int panelY = (this.screenHeight - this.windowHeight) / 2;
							this.drawBorderPanel(this.listRectImages, panelX, panelY, this.windowWidth, this.windowHeight);
							this.graphics.setColor(14211288);
							this.graphics.setClip(panelX + 9, panelY + 10, this.windowWidth, this.windowHeight);
							if(screenState == 34) {
								this.graphics.drawString(skillMessages[0], panelX + 9, panelY + 10, Graphics.TOP | Graphics.LEFT);
								this.graphics.drawString(skillMessages[1], panelX + 9, panelY + 10 + this.fontHeight, Graphics.TOP | Graphics.LEFT);
							} else if(screenState == 29) {
								this.graphics.drawString("金钱不够！", panelX + 9, panelY + 10, Graphics.TOP | Graphics.LEFT);
							} else if(screenState == 30) {
								this.graphics.drawString("等级不够！", panelX + 9, panelY + 10, Graphics.TOP | Graphics.LEFT);
							} else if(screenState == 31) {
								this.graphics.drawString("箱子已满！", panelX + 9, panelY + 10, Graphics.TOP | Graphics.LEFT);
							} else if(screenState == 32) {
								this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
								this.graphics.drawString("正在保存数据...", panelX + 9, panelY + 10, Graphics.TOP | Graphics.LEFT);
								// The save happens on the first frame after showMessageDialog(4),
								// so the message is painted once before the save.
								if(this.animTick == 1) {
									System.out.println("save data");
									this.saveRoleRecord();
								} else if(this.animTick > 1) {
									this.listRectImages = null;
									screenState = 6;
								}
							}
						}
				}
				break;
		}
		
		if(this.codeStageActive) {
			this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, this.screenWidth, this.cinemaBarHeight);
			this.graphics.fillRect(0, this.screenHeight - this.cinemaBarHeight, this.screenWidth, this.cinemaBarHeight);
			// Digits appear once the letterbox bars are at least 40 high. attackImage is a
			// 12-frame strip, and codeDigits[i] picks the frame. Columns i-2 place four cells
			// around the centre.
			if(this.cinemaBarHeight >= 40) {
				for(int i = 0; i < 4; ++i) {
					this.graphics.setClip(this.screenWidth / 2 + (i - 2) * this.attackImage.getWidth() / 12, this.fontHeight + 8, this.attackImage.getWidth() / 12, this.attackImage.getHeight());
					this.graphics.drawImage(this.attackImage, this.screenWidth / 2 + (i - 2) * this.attackImage.getWidth() / 12 - this.codeDigits[i] * this.attackImage.getWidth() / 12, this.fontHeight + 8, Graphics.TOP | Graphics.LEFT);
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
				this.graphics.setColor(16711680);
				// The red time bar shrinks from 40 pixels as barValue rises to 80.
				this.graphics.fillRect(this.screenWidth / 2 - 2 * this.attackImage.getWidth() / 12, this.fontHeight * 2 + 10, 40 - this.barValue / 2, 4);
				this.graphics.setColor(16777215);
				this.graphics.drawRect(this.screenWidth / 2 - 2 * this.attackImage.getWidth() / 12 - 1, this.fontHeight * 2 + 9, 42, 5);
				this.graphics.setColor(0);
			}
			// codeDigits holds 4 entries, so matchedDigits must be at most 4.
			for(int i = 0; i < this.matchedDigits; ++i) {
				this.graphics.setClip(this.screenWidth / 2 + (i - 2) * this.attackImage.getWidth() / 12, this.screenHeight - (this.fontHeight + 8), this.attackImage.getWidth() / 12, this.attackImage.getHeight());
				this.graphics.drawImage(this.attackImage, this.screenWidth / 2 + (i - 2) * this.attackImage.getWidth() / 12 - this.codeDigits[i] * this.attackImage.getWidth() / 12, this.screenHeight - (this.fontHeight + 8), Graphics.TOP | Graphics.LEFT);
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
		}
		if(this.flashOn) {
			this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.graphics.setColor(0);
			// While flashOn is set, the level-up effect draws its bars.
			this.graphics.fillRect(0, 0, this.screenWidth, this.effectBarHeight);
			this.graphics.fillRect(0, this.screenHeight - this.effectBarHeight, this.screenWidth, this.effectBarHeight);
			// The level-up overlay draws the digit row and time bar the same way, from codeDigits
			// and barValue.
			if(this.effectBarHeight >= 40) {
				for(int i = 0; i < 4; ++i) {
					this.graphics.setClip(this.screenWidth / 2 + (i - 2) * this.attackImage.getWidth() / 12, this.fontHeight + 8, this.attackImage.getWidth() / 12, this.attackImage.getHeight());
					this.graphics.drawImage(this.attackImage, this.screenWidth / 2 + (i - 2) * this.attackImage.getWidth() / 12 - this.codeDigits[i] * this.attackImage.getWidth() / 12, this.fontHeight + 8, Graphics.TOP | Graphics.LEFT);
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
				this.graphics.setColor(16711680);
				this.graphics.fillRect(this.screenWidth / 2 - 2 * this.attackImage.getWidth() / 12, this.fontHeight * 2 + 10, 40 - this.barValue / 2, 4);
				this.graphics.setColor(16777215);
				this.graphics.drawRect(this.screenWidth / 2 - 2 * this.attackImage.getWidth() / 12 - 1, this.fontHeight * 2 + 9, 42, 5);
				this.graphics.setColor(0);
			}
		}
		if(screenState == 6)
			this.drawMessageBar();
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(16777215);
		
		try {
			// Full rage shows a blinking hint; the try catches a missing player before a game
			// starts.
			if(this.player.rage == 100 && this.animTick % 4 > 1) {
				this.graphics.drawString("必杀槽满", 5, this.screenHeight - this.fontHeight - 5, Graphics.TOP | Graphics.LEFT);
				this.graphics.drawString("按0发动", 120, this.screenHeight - this.fontHeight - 5, Graphics.TOP | Graphics.LEFT);
			}
		} catch(Exception ex) {
		}
		// Releases the wait in run for this frame.
		GameCanvas.frameReady = 1;
		this.graphics = null;
	}
}
