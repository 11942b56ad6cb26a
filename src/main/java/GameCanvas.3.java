import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
  public static String noRecordText = "没有记录";
  public static String statusText;
  public static String infoText;
  public static final String[] categoryNames = { "挂饰", "武器", "衣服", "指环", "帽子" };
  public static final String[] sellCancelOptions = { "卖出", "取消" };
  public static final String[] toggleLabels = { "关", "开" };
  public static final String[] levelUpMessages = { "下等级未达到，不可以升级", "可以升级" };
  public static final String[] skillMessages = { "没有足够的技能点", "不可以升级！" };
  public static final String[] spellMessages = { "不能使用此法术！", "法力不够！" };
  public static final String[] statNames = { "血", "内力" };
  public static String[] extraTextsA;
  public static String[] extraTextsB;
  public static final byte[] itemIds = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
  public byte[] bufferA = new byte[4];
  public byte[] buffer4 = new byte[4];
  public static final int[][] levelTable = { { 0, 30, 6, 2 }, { 10, 20, 4, 6 }, { 15, 25, 6, 8 }, { 20, 30, 5, 10 },
      { 24, 35, 4, 13 }, { 28, 40, 5, 15 }, { 30, 45, 5, 20 }, { 35, 50, 6, 30 } };
  public static byte dialogIndex2;
  public static byte gameState2;
  public boolean isActive;
  public boolean downPressed;
  public boolean isLoaded;
  public boolean canSave2;
  public static final Font defaultFont = Font.getFont(0, 1, 0);
  private Thread gameThread;
  public static long frameDelay;
  public static Item hud;
  public static Item commonPak;
  public static int screenHeight;
  public static Random random = new Random();
  public static Image backgroundImage;
  public static Image[] itemImages;
  public static Image[] iconImages;
  public static Sprite player;
  public static int spriteCount;
  public static int effectCount;
  public static Sprite[] sprites = new Sprite[200];
  public static ShotPattern[] effects = new ShotPattern[200];
  public int tileWidth;
  public boolean effectFlag;
  public int gold;
  public static int animTick;
  public int animFrame2;
  public int delay;
  public static int menuMode;
  public static int frameReady = 0;
  public boolean isActive2 = true;
  public int groupId;
  public static int gameState;
  private static String[] recordNames = new String[100];
  private static int loadCount;
  private static int saveCount;
  private static RoleVar[] roleVars = new RoleVar[50];
  private static int skillCount;
  private static int roleVarCount;
  private boolean isLocked = false;
  private int centerY;
  public static int menuLevel = 0;
  public boolean bossSpawned = false;
  public int cutsceneStep = 0;
  public boolean flashOn = false;
  public int speed = 5;
  public boolean isFighting;
  public int currentMp;
  public boolean hasItems;
  public boolean isAttacking;
  public int actionTarget;
  public int attackTick;
  public int attackDuration;
  public int boardHeight;
  public int mapIndex = 0;
  public String pakName = "";
  public String scriptName = "";
  public long frameStartTime;
  public long frameElapsed;
  public long renderTime = 0L;
  public long idleTime = 0L;

  public final boolean evaluateComparison(String expr) {
    String empty = "";
    int pos = 0;
    // "]" stands for ">=" and "[" for "<="
    String operators[] = { "<", "=", ">", "!", "]", "[" };
    int op = -1;
    // Each operator is one character, and the first one in this list found anywhere in expr wins,
    // not the leftmost one; "a!b" means not-equal.
    for (int i = 0; i < operators.length; i++) {
      pos = expr.indexOf(operators[i]);
      if (pos >= 0) {
        op = i;
        break;
      }
    }

    if (pos == -1) {
      return false;
    }
    // The left side is looked up untrimmed as a variable name. The right side falls back to an
    // integer literal when the lookup gives -1, so a variable holding -1 is read as a literal.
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
      // The character just before the operator is dropped, so a space must precede it: in "a<1 &&
      // b>2" pos is 4 and first is "a<1". Only one && or || is split, and && is looked for first.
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

  public int directionIndex(String name) {
    // Unrecognised names fall back to 7, the same as "d_l". Matching is case-sensitive, so callers
    // lowercase first.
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

  public final int getVariableValueIgnoreCase(String name) {
    for (int i = 0; i < roleVarCount; i++) {
      if (roleVars[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return roleVars[i].value;
      }
    }

    return -1;
  }

  public static int parseNumber(String text) {
    int value = Integer.valueOf(text).intValue();
    return value;
  }

  public final String getArgument(String line, int index) {
    // Drops the one-character command code, and the appended comma ends the last field. Index is
    // 1-based: "3a,b" gives "a" for 1 and "b" for 2. With no arguments this returns null.
    String args = new String(line.substring(1, line.length()).trim());
    if (args.length() <= 0) {
      return null;
    } else {
      args = (new StringBuffer()).append(args).append(",").toString();
      return getDelimitedPart(args, index, ",");
    }
  }

  public final boolean getBooleanArgument(String line, int index) {
    if (getArgument(line, index).toLowerCase().compareTo("true") == 0) {
      return true;
    } else {
      return false;
    }
  }

  public final int getIntArgument(String line, int index) {
    // The trimmed text is checked with findSkill, but the literal is parsed untrimmed, so a
    // numeric argument padded with spaces makes Integer.valueOf throw.
    String arg = getArgument(line, index).trim();
    if (findSkill(arg) >= 0) {
      return getVariableValueIgnoreCase(arg);
    } else {
      return parseNumber(getArgument(line, index));
    }
  }

  public static String getDelimitedPart(String text, int index, String delimiter) {
    // Index is 1-based: for "a,b,c," and 2, start is 2 and end is 3, giving "b".
    int start = findDelimiterEnd(text, index, delimiter);
    int end = findDelimiterStart(text, index, delimiter);
    return new String(text.substring(start, end));
  }

  public static int findDelimiterEnd(String text, int index, String delimiter) {
    // Returns the offset just after the (index-1)th delimiter, or -1 when there are fewer.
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

  public static int findDelimiterStart(String text, int index, String delimiter) {
    // Returns the position of the index-th delimiter, or the text length when there is none.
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
    // State 3 runs one script line per frame, with saveCount as the line pointer. State 4, set by
    // startAction, pauses the script until the movement ends.
    if (gameState == 3) {
      if (saveCount < loadCount) {
        if (recordNames[saveCount].charAt(0) == 'C') {
          centerY = screenHeight / 2;
        }
        // A '1' line loads a new script, which resets the pointer to 0, so the pointer is not
        // advanced here.
        if (recordNames[saveCount].charAt(0) == '1') {
          executeCommand(recordNames[saveCount]);
        } else {
          if (recordNames[saveCount].charAt(0) != '9') {
            isLocked = false;
          }
          executeCommand(recordNames[saveCount]);
          saveCount++;
        }
      } else {
        // Past the last line the script is dropped, and state 5 stops stepping.
        clearScriptLines();
        gameState = 5;
      }
    }
  }

  // Runs one script line; its first character selects the command
  public final void executeCommand(String line) {
    // Lines ending with ':' are labels for jumpToLabel and do nothing.
    if (line.charAt(line.length() - 1) == ':') {
      return;
    }
    System.out.println((new StringBuffer()).append("c").append((int) line.charAt(0)).toString());
    switch (line.charAt(0)) {
      default:
        System.out.println("run command");
        break;

      case 48: // '0'
        enterPak(getArgument(line, 1));
        break;

      case 49: // '1'
        scriptName = getArgument(line, 1);
        loadScript(hud, scriptName);
        break;

      case 50: // '2'
        startLoading(getArgument(line, 1));
        break;

      case 51: // '3'
        loadMap(getArgument(line, 1), getArgument(line, 2));
        break;

      case 52: // '4'
        addTiledSprite(getIntArgument(line, 1), directionIndex(getArgument(line, 2).toLowerCase()),
            getIntArgument(line, 3), getIntArgument(line, 4), getArgument(line, 5), getArgument(line, 6));
        break;

      case 53: // '5'
        player.setDirection(directionIndex(getArgument(line, 1).toLowerCase()));
        break;

      case 54: // '6'
        findSpriteByX(getIntArgument(line, 1)).direction = (byte) directionIndex(getArgument(line, 2).toLowerCase());
        break;

      case 55: // '7'
        finishLoading();
        break;

      case 56: // '8'
        resetView(getIntArgument(line, 1), getIntArgument(line, 2));
        break;

      case 57: // '9'
        loadCharacter(getArgument(line, 1), getArgument(line, 2), getIntArgument(line, 3));
        break;

      case 58: // ':'
        // assignment: name = value, or name = a op b
        String operators[] = { "+", "-", "*", "/", "%" };
        line = line.substring(1, line.length());
        int target = findSkill(getDelimitedPart(line, 1, "=").trim());
        int eq = line.indexOf('=');
        int opPos = 0;
        int op = -1;
        // The first operator in this list found anywhere after the command code decides. Target
        // names must hold none of these characters, and a leading minus on a literal is read as
        // subtraction. Example: ":hp = hp + 5" stores hp's value plus 5.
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
          int left = 0;
          int right = 0;
          left = getVariableValueIgnoreCase(leftText);
          if (left == -1) {
            left = parseNumber(leftText);
          }
          right = getVariableValueIgnoreCase(rightText);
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
              // On division by zero the result stays 0, and 0 is still stored.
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
          String valueText = line.substring(eq + 1, line.length()).trim();
          if (findSkill(valueText) >= 0) {
            roleVars[target].value = getVariableValueIgnoreCase(valueText);
          } else {
            roleVars[target].value = parseNumber(valueText);
          }
        }
        break;

      case 59: // ';'
        // when the condition fails, skip ahead to the next "<" line
        if (!evaluateCondition(getArgument(line, 1))) {
          // Skips to the first line that is exactly "<", so blocks do not nest. The pointer is
          // left on that "<" line and stepScript's increment moves past it; animFrame2 advances in
          // step. With no "<" line the script runs to its end.
          for (int index = saveCount; index < loadCount; index++) {
            if (recordNames[index].compareTo("<") == 0) {
              break;
            }
            saveCount++;
            animFrame2++;
          }

        }
        break;

      case 60: // '<'
        break;

      case 61: // '='
        // jumpToLabel puts the pointer on the label line, and stepScript's increment resumes on
        // the line after it. An unknown label goes on with the next line.
        jumpToLabel(getArgument(line, 1));
        break;

      case 62: // '>'
        // clearScriptLines resets the pointer. The increment stepScript makes afterwards is undone
        // when the next script loads.
        gameState = 5;
        clearScriptLines();
        break;

      case 63: // '?'
        addVariable(getArgument(line, 1), getIntArgument(line, 2));
        break;

      case 64: // '@'
        addSprite(getIntArgument(line, 1), directionIndex(getArgument(line, 2).toLowerCase()),
            getIntArgument(line, 3), getIntArgument(line, 4), getArgument(line, 5).toLowerCase());
        break;

      case 65: // 'A'
        findSpriteByName(getArgument(line, 1).toLowerCase()).hidden = !getBooleanArgument(line, 2);
        break;

      case 66: // 'B'
        findSpriteByName(getArgument(line, 1).toLowerCase()).phase = getIntArgument(line, 2);
        break;

      case 67: // 'C'
        loadDialog(getArgument(line, 1), getBooleanArgument(line, 2));
        break;

      case 68: // 'D'
        hasItems = getBooleanArgument(line, 1);
        break;

      case 69: // 'E'
        boardHeight = findSpriteByName(getArgument(line, 1).toLowerCase()).x;
        startAction(directionIndex(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3));
        break;

      case 70: // 'F'
        mapIndex = getIntArgument(line, 1);
        break;

      case 71: // 'G'
        releaseResources(true);
        loadMenuImages();
        break;

      case 72: // 'H'
        break;
    }
    // animFrame2 counts executed lines as progress against delay, the line count. '=' lines set it
    // through jumpToLabel, and '0' and '1' lines are not counted.
    if (line.charAt(0) != '=' && line.charAt(0) != '0' && line.charAt(0) != '1') {
      animFrame2++;
    }
    // saveCount still points at the current line here. When the next line is a '7' line, progress
    // jumps to one short of the total.
    if (saveCount + 1 <= loadCount - 1 && recordNames[saveCount + 1].charAt(0) == '7') {
      animFrame2 = delay - 1;
    }
  }

  public void startAction(int direction, int steps) {
    actionTarget = direction;
    attackTick = 0;
    int stepSize = findSpriteByX(boardHeight).stepSize;
    // A boardHeight of 0 moves the player through handleMove in run, so no sprite is turned.
    if (boardHeight != 0) {
      findSpriteByX(boardHeight).direction = (byte) direction;
    }
    // Frames needed are steps tiles of tileWidth at stepSize per frame, minus one because run
    // keeps moving while attackTick++ <= attackDuration. Example: 2 steps, tileWidth 16 and
    // stepSize 4 give 7, which is 8 moving frames.
    attackDuration = steps * (tileWidth / stepSize) - 1;
    isAttacking = true;
    setScriptState((byte) 4);
  }

  public void setScriptState(byte state) {
    gameState = state;
  }

  public void addVariable(String name, int value) {
    RoleVar roleVar = new RoleVar();
    roleVar.name = name;
    roleVar.value = value;
    // Entries are appended with no duplicate check, and lookups return the first match. The table
    // holds 50 entries, and a 51st add throws.
    roleVars[skillCount++] = roleVar;
    roleVarCount++;
  }

  public void clearVariables() {
    for (int i = 0; i < roleVarCount; i++) {
      roleVars[i] = null;
    }

    roleVarCount = 0;
    skillCount = 0;
    roleVars = new RoleVar[50];
  }

  public void clearScriptLines() {
    for (int i = 0; i < loadCount; i++) {
      recordNames[i] = null;
    }

    saveCount = 0;
    loadCount = 0;
  }

  private boolean loadScript(Item pak, String name) {
    if (name != null && name.trim().length() > 0) {
      if (pak.findEntry(name) < 0) {
        if (commonPak == null) {
          return false;
        }

        pak = commonPak;
      }
      // Falls back to commonPak when pak lacks the entry. The trailing '\r' flushes the last line.
      String text = (new StringBuffer()).append(pak.getText(name)).append('\r').toString();
      int lineCount = 0;
      int lineStart = 0;
      clearScriptLines();
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '\r') {
          String scriptLine = new String(text.substring(lineStart, i).trim());
          // The next line starts at the '\r' itself; trim removes it and any following '\n'. Blank
          // lines are dropped, so line indices count only non-empty lines.
          lineStart = i;
          if (scriptLine.trim().length() > 0) {
            // At most 100 lines are held.
            recordNames[loadCount++] = scriptLine;
          }
        }
      }

      delay = loadCount;
      setScriptState((byte) 3);
      return true;
    } else {
      return false;
    }
  }

  public final void jumpToLabel(String label) {
    for (int i = 0; i < loadCount; i++) {
      // Labels match case-insensitively and must be exactly the name followed by ':'.
      if (recordNames[i].toLowerCase().compareTo((new StringBuffer()).append(label.toLowerCase()).append(":").toString()) == 0) {
        saveCount = i;
        animFrame2 = i;
        break;
      }
    }

  }

  public int getVariableValue(String name) {
    for (int i = 0; i < roleVarCount; i++) {
      // Case-sensitive, unlike getVariableValueIgnoreCase.
      if (roleVars[i].name.compareTo(name) == 0) {
        return roleVars[i].value;
      }
    }

    return -1;
  }

  public final void run() {
    while (true) {
      if (isActive2) {
        frameStartTime = System.currentTimeMillis();
        animTick++;
        stepScript();
        processInput();
        switch (gameState2) {
          case 1: // '\001'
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

          case 6: // '\006'
            if (!flashOn && !bossSpawned) {
              if (getVariableValue("gs") >= 3 && !isFighting && currentMp % 1000 == 30) {
                // The unsigned shift keeps the value non-negative, so the index stays in range.
                showMessage(tipTexts[(random.nextInt() >>> 1) % tipTexts.length]);
              } else {
                currentMp++;
              }

              if (isAttacking) {
                if (attackTick++ <= attackDuration) {
                  if (boardHeight != 0) {
                    Sprite actor = findSpriteByX(boardHeight);
                    actor.setTarget(actionTarget);
                    for (int i = 0; i < actor.steps.length; i++) {
                      actor.setTarget(actor.steps[i]);
                      if (canMove(actor)) {
                        moveSprite(actor);
                      }
                    }

                    actor.setDirection(actionTarget);
                  } else {
                    handleMove(actionTarget);
                  }
                } else {
                  isAttacking = false;
                  setScriptState((byte) 3);
                  boardHeight = -1;
                }
              } else {
                handleDiagonalKeys();
              }
              for (int i = 0; i < spriteCount; i++) {
                if (!sprites[i].hidden && isOnScreen(sprites[i])) {
                  if (sprites[i].type <= 13 && sprites[i].type >= 5) {
                    for (int j = 0; j < effectCount; j++) {
                      // Effects with pattern 8 to 12 are tested against the player; all others are
                      // tested against sprites of types 5 to 13.
                      if (effects[j] != null && (effects[j].pattern < 8 || effects[j].pattern > 12)) {
                        effects[j].checkHit(sprites[i]);
                      }
                      if (effects[j] != null && effects[j].pattern >= 8 && effects[j].pattern <= 12) {
                        effects[j].checkHit(player);
                      }
                    }

                  }
                  if (sprites[i].type >= 5 && sprites[i].type <= 13 && animTick % 2 == 0) {
                    updateActor(sprites[i]);
                  }
                  hitTargets(sprites[i]);
                  // A summoning type 20 sprite adds values[valueIndex] on every other tick to the
                  // hp of the sprite whose spriteId equals its ownerId. After three such ticks it
                  // triggers that sprite and stops, so values needs at least three entries.
                  if (sprites[i].type == 20 && sprites[i].summoning && animTick % 2 == 0) {
                    for (int j = 0; j < spriteCount; j++) {
                      if (sprites[i].ownerId == sprites[j].spriteId) {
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
                        if (sprites[i].ownerId == sprites[j].spriteId) {
                          sprites[j].triggered = true;
                        }
                      }

                      sprites[i].summoning = false;
                    }
                  }
                  if (sprites[i].type == 23 && sprites[i].triggered) {
                    for (int j = 0; j < spriteCount; j++) {
                      // A triggered type 23 sprite moves 2 pixels a frame until its right edge
                      // passes that of a sprite it owns, then it is marked dead.
                      if (sprites[j].ownerId == sprites[i].spriteId
                          && sprites[i].posX + sprites[i].width > sprites[j].posX + sprites[j].width) {
                        sprites[i].triggered = false;
                        sprites[i].dead = true;
                      }
                    }

                    if (sprites[i].triggered) {
                      sprites[i].posX += 2;
                    }
                  }
                  if (sprites[i].type == 24 && sprites[i].phase == 1) {
                    Sprite fading = sprites[i];
                    fading.timer++;
                    // A type 24 sprite in phase 1 hides after 16 frames.
                    if (sprites[i].timer >= 16) {
                      sprites[i].hidden = true;
                    }
                  }
                }
              }

              for (int i = 0; i < effectCount; i++) {
                if (effects[i] != null) {
                  // Other pack names keep the previous menuLevel.
                  if (pakName.equals("/0.pack")) {
                    menuLevel = 0;
                  } else if (pakName.equals("/1.pack")) {
                    menuLevel = 1;
                  } else if (pakName.equals("/2.pack")) {
                    menuLevel = 2;
                  } else if (pakName.equals("/3.pack")) {
                    menuLevel = 3;
                  } else if (pakName.equals("/4.pack")) {
                    menuLevel = 4;
                  } else if (pakName.equals("/5.pack")) {
                    menuLevel = 5;
                  }
                  effects[i].checkTerrain(menuLevel);
                }
              }
              checkScriptTriggers();
            }
            break;
        }
        // Finished effects leave a null slot and effectCount is not reduced, so every loop over
        // effects checks for null.
        for (int i = 0; i < effectCount; i++) {
          if (effects[i] != null) {
            if (effects[i].finished) {
              effects[i] = null;
            } else {
              effects[i].update();
            }
          }
        }

        releaseScene();
        renderTime = System.currentTimeMillis() - frameStartTime;
        repaint();
        // wait until the frame has been painted
        while (frameReady == 0) {
          Thread.yield();
        }
        // Cleared so the next frame waits for its own paint.
        frameReady = 0;
        frameElapsed = System.currentTimeMillis() - frameStartTime;
        idleTime = System.currentTimeMillis() - frameStartTime;
        try {
          // Sleeps out the rest of frameDelay: with 60 ms and a 25 ms frame it sleeps 35 ms. A
          // longer frame does not sleep.
          if (frameElapsed < frameDelay) {
            Thread.sleep(frameDelay - frameElapsed);
          }
        } catch (Exception ignored) {
        }
      }
    }
  }

}
