import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
   public static String mapName;
   public static String tilesetName;
   public static final String[] shopNames = new String[]{"物品店铺", "装备店铺"};
   public static final String[] toggleLabels = new String[]{"关", "开"};
   public static String[] extraTextsB;
   public static final byte[] indexBytes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
   public byte stepIndex = 0;
   public static final int[][] levelTable = new int[][]{{0, 30, 6, 2}, {10, 20, 4, 6}, {15, 25, 6, 8}, {20, 30, 5, 10}, {24, 35, 4, 13}, {28, 40, 5, 15}, {30, 45, 5, 20}, {35, 50, 6, 30}};
   public static byte menuIndex;
   public static byte gameState;
   public boolean firePressed;
   public boolean isLoaded;
   public static final Font font = Font.getFont(0, 1, 0);
   public static boolean debugMode = false;
   public boolean allowKeysWhenPaused = false;
   public static long frameDelay;
   public static Item mainPak;
   public static Item commonPak;
   public static int screenWidth;
   public static int screenHeight;
   public static Random random = new Random();
   public static Image[] dialogRectImages;
   public static Image bgjImage;
   public static Image deadImage;
   public static Image attackImage;
   public static Image[] hpImages;
   public static Image mapIconImage;
   public static Image[] lianhuaImages;
   public static Image[] skillImages;
   public static Image itemImage;
   public static Image numberImage;
   public static Image frameImage;
   public static Image[] frameImages;
   public static Image[] iconImages;
   public static int mapWidth = 400;
   public byte[][] blockMap;
   public byte[][] mapFlags;
   public Image mapImage;
   public static Sprite player;
   public static int spriteCount;
   public static int effectCount;
   public static Sprite[] sprites = new Sprite[200];
   public static ShotPattern[] effects = new ShotPattern[200];
   public int cameraY;
   public int cameraX;
   public int mapCols;
   public int mapRows;
   public int tileWidth;
   public int tileHeight;
   public int bufCols;
   public int bufRows;
   public static byte imageCacheCount;
   public static byte imageCacheSize = 20;
   /**
    * Static fields initialize in textual order, so imageCacheSize must stay declared above these
    * arrays.
    */
   public static String[] imageKeys = new String[imageCacheSize];
   public static Image[] imageCache = new Image[imageCacheSize];
   public int dataPos;
   public String currentScene;
   public int magicCost;
   public static String[] dialogLines;
   public int animFrame2;
   public int delay;
   public boolean isSelected;
   public boolean isHurt;
   public long prevKeyTime;
   public long keyTime;
   public int currentKey;
   public Player bgmPlayer;
   public Image backBuffer;
   public static Graphics bufferGraphics;
   public static Graphics graphics;
   public int bufWidth;
   public int bufHeight;
   public boolean isDialogOpen;
   public static byte[] equipData;
   public static byte[] petData;
   public static byte[] bagCounts;
   public static byte[] skillData;
   public static byte[] bagItems;
   public static byte[] taskData;
   public static byte[] shopData;
   public boolean firstInit = true;
   public int tileCount;
   public static int gameMode;
   private static int loadCount;
   private static Variable[] roleVars = new Variable[50];
   private static int roleVarCount;
   private boolean itemRewardPending = true;
   private boolean tipPending = true;
   private boolean fireSkillPending = false;
   public String[] objectNames;
   public int[] objectIds;
   public static int bossHp;
   public static byte cheatFlag = 0;
   public int selectIndex = 0;
   public boolean mapShown = false;
   public int stepCounter;
   public int skillIndex = 0;
   public int itemIndex = 0;
   public int skillLabelWidth;
   public int itemLabelWidth;
   public int skillPoints;
   public int chestCount = 0;
   public int[] skillLevels = new int[8];
   public int mapIndex = 0;
   public int playerTileX;
   public int playerTileY;
   public String pakFileName = "";
   public String scriptFileName = "";

   // Scripted story events: fire once the required enemies on the current map are gone
   private void checkStoryTriggers() {
      if (gameMode == 5 && this.pakFileName.equals("/0.pak") && this.scriptFileName.equals("/0.s") && this.stepIndex == 10) {
         // Scans up to the first live type-24 sprite; the trigger fires only when slot i+1 is
         // null, meaning the last sprite was reached without finding one. The sprite list must
         // stay packed from slot 0 with no null gaps. enterPak empties the list and drops
         // spriteCount to 0, so the loop ends once it has fired.
         for(int i = 0; i < spriteCount && (sprites[i].type != 24 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               this.enterPak("/0.pak");
               this.scriptFileName = "/01.s";
               this.loadScript(mainPak, this.scriptFileName);
               this.stepIndex = 0;
            }
         }
      }

      // One-shot reward: itemRewardPending is cleared, so this fires only once. The first bag slot
      // is overwritten with item 6.
      if (gameMode == 5 && this.pakFileName.equals("/0.pak") && this.scriptFileName.equals("/01.s") && this.itemRewardPending) {
         player.frameIndex = 0;
         bagItems[0] = 6;
         player.tipText = String.valueOf((new StringBuffer()).append("\u5f97\u5230").append(itemTable[indexBytes[5]][0]));
         // The tip timer restarts only once it has reached 20; a lower value is kept as it is.
         if (player.tipTimer >= 20) {
            player.tipTimer = 0;
         }

         this.tipPending = false;
         this.itemRewardPending = false;
      }

      if (gameMode == 5 && this.pakFileName.equals("/0.pak") && this.scriptFileName.equals("/01.s") && this.fireSkillPending) {
         this.skillLevels[0] = 1;
         this.chestCount = 1;
         this.fireSkillPending = false;
         this.mapIndex = 2;
         this.showMessage("\u5b66\u4f1a\u4e86\u521d\u7ea7\u706b\u6cd5\u672f\uff0c\u8bf7\u63091\u62167\u952e\u79fb\u52a8\u6cd5\u672f\u9009\u6846\uff0c\u6309\u201c*\u201d\u952e\u4f7f\u7528\u6b64\u6cd5\u672f", true);
      }

      if (gameMode == 5 && this.pakFileName.equals("/1.pak") && mapName.equals("/boss1.map")) {
         // Fires when no live sprite of types 5 to 11 remains before the first null slot.
         for(int i = 0; i <= 200 && (sprites[i].type < 5 || sprites[i].type > 11 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               player.nextStage = player.stage + 1;
               player.setAction((byte)0);
               this.scriptFileName = "/dialogto2.s";
               this.loadScript(mainPak, this.scriptFileName);
               break;
            }
         }
      }

      if (gameMode == 5 && this.pakFileName.equals("/3.pak") && mapName.equals("/Boss2.map")) {
         // Waits for the type-12 sprite to die, then marks every remaining type 5 to 10 sprite
         // dead before moving on.
         for(int i = 0; i <= 200 && (sprites[i].type != 12 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               for(int j = 0; j <= 200; ++j) {
                  if (sprites[j].type >= 5 && sprites[j].type <= 10 && !sprites[j].dead) {
                     sprites[j].dead = true;
                  }

                  if (sprites[j + 1] == null) {
                     break;
                  }
               }

               this.playSound((byte)8);
               player.nextStage = player.stage + 1;
               player.setAction((byte)0);
               this.scriptFileName = "/dialogto4.s";
               this.loadScript(mainPak, this.scriptFileName);
               break;
            }
         }
      }

      // Once no live type 5 to 10 sprite remains, two exits are opened; under /36.s below, a third
      // is added.
      if (gameMode == 5 && this.pakFileName.equals("/3.pak") && (this.scriptFileName.equals("/31.s") || this.scriptFileName.equals("/32.s") || this.scriptFileName.equals("/33.s") || this.scriptFileName.equals("/34.s") || this.scriptFileName.equals("/35.s"))) {
         for(int i = 0; i <= 200 && (sprites[i].type < 5 || sprites[i].type > 10 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               this.setMapEvent(19, 6, 15, 7, "", "");
               this.setMapEvent(17, 5, 10, 4, "/to30.s", "");
               break;
            }
         }
      }

      if (gameMode == 5 && this.pakFileName.equals("/3.pak") && this.scriptFileName.equals("/36.s")) {
         for(int i = 0; i <= 200 && (sprites[i].type < 5 || sprites[i].type > 10 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               this.setMapEvent(19, 6, 15, 7, "", "");
               this.setMapEvent(17, 5, 10, 4, "/to30.s", "");
               this.setMapEvent(16, 6, 22, 5, "/toBoss2.s", "");
               break;
            }
         }
      }

      if (gameMode == 5 && this.pakFileName.equals("/5.pak") && mapName.equals("/boss3.map")) {
         // Same pattern as Boss2 but with type 13, and the method returns here either way.
         for(int i = 0; i <= 200 && (sprites[i].type != 13 || sprites[i].dead); ++i) {
            if (sprites[i + 1] == null) {
               for(int j = 0; j <= 200; ++j) {
                  if (sprites[j].type >= 5 && sprites[j].type <= 10 && !sprites[j].dead) {
                     sprites[j].dead = true;
                  }

                  if (sprites[j + 1] == null) {
                     break;
                  }
               }

               player.nextStage = player.stage + 1;
               player.setAction((byte)0);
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
      // Four copies offset by one pixel form the outline. The text is drawn last so it sits on
      // top. Anchor 20 is TOP|LEFT.
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, 20);
   }

   public static String[] wrapText(String text, int maxWidth) {
      int lineStart = 0;
      int lineWidth = 0;
      int lineCount = 0;
      Vector lines = new Vector();
      // The appended newline flushes the final line, so empty text yields one empty line.
      String textWithEnd = String.valueOf((new StringBuffer()).append(text).append('\n'));

      for(int i = 0; i < textWithEnd.length(); ++i) {
         lineWidth += font.charWidth(textWithEnd.charAt(i));
         // The width includes the character that crosses maxWidth, and that character starts the
         // next line. With 6-pixel characters and maxWidth 20, the fourth character brings the
         // width to 24, so the line holds three characters.
         if (lineWidth >= maxWidth || textWithEnd.charAt(i) == '\n') {
            String str = new String(textWithEnd.substring(lineStart, i));
            lines.addElement(str);
            lineStart = i;
            // A newline is dropped rather than carried to the next line, so consecutive newlines
            // give empty lines.
            if (textWithEnd.charAt(i) == '\n') {
               ++lineStart;
            }

            ++lineCount;
            lineWidth = 0;
         }
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      return result;
   }

   public void loadRoleRecord() {
      try {
         RecordStore rms = RecordStore.openRecordStore("ROLE", true);
         if (rms.getNumRecords() > 0) {
            byte[] data = rms.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            this.clearVariables();
            // Fields are read in exactly the order saveRoleRecord writes them, so changing one
            // side breaks existing records.
            int varCount = dis.readInt();

            for(int i = 0; i < varCount; ++i) {
               this.addVariable(dis.readUTF(), dis.readInt());
            }

            this.pakFileName = dis.readUTF();
            this.scriptFileName = dis.readUTF();
            this.loadScript(commonPak, "/start.s");
            // enterPak replaces mainPak and clears images and sprites, so it must run before the
            // scenario script is loaded from mainPak.
            this.enterPak(this.pakFileName);
            this.loadScript(mainPak, this.scriptFileName);
            mapName = dis.readUTF();
            tilesetName = dis.readUTF();
            // The map is loaded only when no tileset image is present; enterPak above nulls
            // mapImage through clearEffects.
            if (this.mapImage == null) {
               this.loadMapData();
            }

            this.mapIndex = dis.readInt();
            this.skillPoints = dis.readInt();
            this.chestCount = dis.readInt();
            bossHp = dis.readInt();
            cheatFlag = dis.readByte();
            this.playerTileX = dis.readInt();
            this.playerTileY = dis.readInt();
            // A fresh player replaces any existing one, and its stats come from the record.
            player = new Sprite(0, 0);
            player.level = dis.readInt();
            player.exp = dis.readInt();
            player.hp = dis.readInt();
            player.maxHp = dis.readInt();
            player.mp = dis.readInt();
            player.maxMp = dis.readInt();
            player.attack = dis.readInt();
            player.defense = dis.readInt();
            player.money = dis.readInt();
            // These counts come from the record and index fixed arrays: 8 skills, plus 4 equip
            // slots and 36 bag slots allocated in initGame. A larger count throws, and the catch
            // below turns that into a console message, leaving the fields read so far in place.
            int skillCount = dis.readInt();

            for(int i = 0; i < skillCount; ++i) {
               this.skillLevels[i] = dis.readInt();
            }

            int equipCount = dis.readInt();

            for(int i = 0; i < equipCount; ++i) {
               equipData[i] = dis.readByte();
            }

            int countsSize = dis.readInt();

            for(int i = 0; i < countsSize; ++i) {
               bagCounts[i] = dis.readByte();
            }

            int itemsSize = dis.readInt();

            for(int i = 0; i < itemsSize; ++i) {
               bagItems[i] = dis.readByte();
            }

            dis.close();
            bais.close();
         }

         rms.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't load Role RMS");
      }

   }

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
         dos.writeInt(this.mapIndex);
         dos.writeInt(this.skillPoints);
         dos.writeInt(this.chestCount);
         dos.writeInt(bossHp);
         dos.writeByte(cheatFlag);
         // Stores the pixel position as a tile index: posX 100 with 16-pixel tiles saves tile 6.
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
         dos.writeInt(player.money);
         // The skill count is always written as 8, matching the size of skillLevels.
         dos.writeInt(8);

         for(int i = 0; i < 8; ++i) {
            dos.writeInt(this.skillLevels[i]);
         }

         dos.writeInt(equipData.length);

         for(int i = 0; i < equipData.length; ++i) {
            dos.writeByte(equipData[i]);
         }

         dos.writeInt(bagCounts.length);

         for(int i = 0; i < bagCounts.length; ++i) {
            dos.writeByte(bagCounts[i]);
         }

         dos.writeInt(bagItems.length);

         for(int i = 0; i < bagItems.length; ++i) {
            dos.writeByte(bagItems[i]);
         }

         byte[] data = baos.toByteArray();
         // Record 1 is the only record. The first addRecord in a new store receives id 1, and
         // later saves overwrite it.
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

   public void initGame(boolean fromSave) {
      this.startLoading("");
      this.delay = 10;

      try {
         attackImage = Image.createImage("/attack.png");
         bgjImage = Image.createImage("/bgj.png");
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
      mapIconImage = mainPak.getImage("/map.png");
      iconImages = new Image[6];
      iconImages[0] = this.loadImage("/icon.png");
      iconImages[1] = this.loadImage("/icon1.png");
      iconImages[2] = this.loadImage("/babyBack.png");
      iconImages[3] = this.loadImage("/babyHp.png");
      iconImages[4] = this.loadImage("/babyTime.png");
      iconImages[5] = this.loadImage("/babysp.png");
      skillImages = new Image[2];
      skillImages[0] = mainPak.getImage("/skill0.png");
      skillImages[1] = mainPak.getImage("/skill1.png");
      itemImage = mainPak.getImage("/item.png");
      this.loadSpriteData();
      // Every read from /m.pak, including loadSpriteData, must come before release.
      mainPak.release();
      commonPak = new Item("/co.pak");
      this.cameraX = 0;
      this.cameraY = 0;
      this.animFrame2 = 0;
      // These arrays are allocated once per canvas, and later calls reuse them with their
      // contents.
      if (this.firstInit) {
         equipData = new byte[4];
         bagCounts = new byte[36];
         bagItems = new byte[36];
         shopData = new byte[12];
         petData = new byte[3];
         skillData = new byte[9];
         taskData = new byte[6];
         this.firstInit = false;
      }

      if (!fromSave) {
         this.clearVariables();
         this.loadScript(commonPak, "/var.s");

         // The variable script runs for loadCount steps before the start script is loaded.
         for(int i = 0; i < loadCount; ++i) {
            this.stepScript();
         }

         this.loadScript(commonPak, "/start.s");
      } else {
         this.loadRoleRecord();
      }

      this.firePressed = false;
   }

   public static void clearImageCache() {
      // Sprites are dropped along with the images, and spriteCount is reset to 0.
      for(int i = 0; i < spriteCount; ++i) {
         sprites[i] = null;
      }

      spriteCount = 0;
      // The old arrays are released before the collector runs, so the cached images can be freed
      // before the new arrays are allocated.
      imageKeys = null;
      imageCache = null;
      System.gc();
      imageKeys = new String[imageCacheSize];
      imageCache = new Image[imageCacheSize];
      imageCacheCount = 0;
   }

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

         // On a miss, the last slot whose key is empty is reused; otherwise the image is appended
         // at imageCacheCount. The arrays hold imageCacheSize entries.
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
         // The given pak is preferred when it contains the key; otherwise loading falls back to
         // loadImage on iApp.game.
         if (pak != null && pak.indexOf(key) >= 0) {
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

   public void enterPak(String name) {
      this.pakFileName = name;
      // Old sprites, cached images, effects and the tileset are released before the new pak is
      // opened. The lianhua and number images are loaded once and kept across paks.
      clearImageCache();
      this.clearEffects();
      if (lianhuaImages == null) {
         lianhuaImages = new Image[3];

         for(int i = 0; i < 3; ++i) {
            lianhuaImages[i] = this.loadImage(String.valueOf((new StringBuffer("/lianhua")).append(i).append(".png")));
         }
      }

      if (numberImage == null) {
         numberImage = this.loadImage("/number.png");
      }

      mainPak = new Item(this.pakFileName);
      gameState = 9;
      this.animFrame2 = 0;
   }

   public void loadMapData() {
      this.dataPos = 0;
      this.loadTileset(tilesetName);
      byte[] data = mainPak.getBytes(mapName);
      // The header is four signed bytes: columns, rows, tile width and tile height. Cells follow
      // row by row as (block, flag) pairs but are stored indexed [column][row].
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

      // Map objects: 16-bit id, name length, then name bytes
      byte objectCount = data[this.dataPos++];
      // The count is a signed byte, so a count above 127 reads as negative and the allocation
      // throws.
      this.objectNames = new String[objectCount];
      this.objectIds = new int[objectCount];

      for(int i = 0; i < objectCount; ++i) {
         // Big-endian 16-bit id: the high byte is shifted without a mask, so it keeps its sign.
         // Bytes 0x01,0x2C give 300; bytes 0xFF,0x00 give -256.
         int objectId = data[this.dataPos++] << 8 | data[this.dataPos++] & 255;
         byte nameLength = data[this.dataPos++];
         this.objectIds[i] = objectId;
         this.objectNames[i] = new String(data, this.dataPos, nameLength);
         this.dataPos += nameLength;
      }

      this.currentScene = tilesetName;
      // One extra column covers the partial tile while the camera scrolls, and two are needed when
      // the screen width is not a whole number of tiles. A width of 240 with 16-pixel tiles gives
      // 16 columns; a width of 170 gives 12.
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
      // Number of tiles in the tileset image: a 128x64 image of 16x16 tiles holds 8*4 = 32. This
      // needs mapImage, which loadTileset sets above.
      this.tileCount = this.mapImage.getWidth() / this.tileWidth * (this.mapImage.getHeight() / this.tileHeight);
   }

   public boolean loadMap(String mapFile, String tileset) {
      this.cameraX = 0;
      this.cameraY = 0;
      this.isDialogOpen = true;
      this.mapShown = false;
      mapName = mapFile;
      tilesetName = tileset;
      this.stepCounter = 0;
      mapWidth = 400;
      // Label widths include 10 pixels of padding around the text.
      this.skillLabelWidth = font.stringWidth(String.valueOf((new StringBuffer()).append(skillTable[this.skillIndex][0]).append(this.skillLevels[this.skillIndex]).append("级"))) + 10;
      this.itemLabelWidth = font.stringWidth(itemTable[this.itemIndex][0]) + 10;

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
      // clearEffects also drops mapImage, so loadTileset below must follow it.
      this.clearEffects();
      System.gc();
      this.magicCost = 0;
      // The player survives map changes and always takes slot 0, where the story-trigger scans
      // start.
      if (player == null) {
         player = new Sprite(bossHp, 0);
      }

      player.team = 1;
      sprites[spriteCount++] = player;
      player.reset();
      this.dataPos = 0;
      this.loadTileset(tileset);
      // Same map format as in loadMapData.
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
         int index = data[this.dataPos++] << 8 | data[this.dataPos++] & 255;
         byte nameLength = data[this.dataPos++];
         this.objectIds[i] = index;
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
      this.tileCount = this.mapImage.getWidth() / this.tileWidth * (this.mapImage.getHeight() / this.tileHeight);
      return true;
   }

   public void clearEffects() {
      for(int i = 0; i < effectCount; ++i) {
         effects[i] = null;
      }

      effectCount = 0;
      // The tileset image is dropped here too, and callers reload it through loadTileset.
      this.mapImage = null;
      System.gc();
   }

   public void loadTileset(String name) {
      this.mapImage = mainPak.getImage(name);
      System.gc();
   }

   public static int toGameKey(int code) {
      int gameKey = -1;
      // Soft keys and number keys share game codes: 50, 52, 54, 56 and 53 are the keypad '2', '4',
      // '6', '8' and '5'.
      switch(code) {
      case -7:
         gameKey = -7;
         break;
      case -6:
      case -5:
      case 53:
         gameKey = -5;
         break;
      case -4:
      case 54:
         gameKey = -4;
         break;
      case -3:
      case 52:
         gameKey = -3;
         break;
      case -2:
      case 56:
         gameKey = -2;
         break;
      case -1:
      case 50:
         gameKey = -1;
         break;
      // Unmapped codes return -1, the same value as codes -1 and 50, so callers cannot tell them
      // apart.
      default:
         gameKey = -1;
      }

      return gameKey;
   }

   public final void keyPressed(int code) {
      // Presses are ignored while firePressed is set, unless allowKeysWhenPaused is true. The
      // previous press time is kept alongside the new one.
      if (!this.firePressed || this.allowKeysWhenPaused) {
         this.prevKeyTime = this.keyTime;
         this.keyTime = System.currentTimeMillis();
         this.isHurt = true;
         this.currentKey = translateKey(code);
      }
   }
}
