/*
 * Plays the first map through the real game loop. Each test calls play() to reach state 6 with no
 * script, dialog, flash, key stage or key lock running. It then places the player with put(), adds
 * enemies with foe() and places them with reach(), and acts through keys. Static g and p hold the
 * canvas and the player sprite, and play() refreshes them because a new game replaces the player.
 * Tests run in name order: job06 starts the game and reads the intro, and z_job09d kills the hero
 * last. Waits poll shared static state with a 5 s limit.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6 to 12 on the one booted MIDlet (see Phone): a new game from the menu, then keys through
 * the game loop. Set-ups far apart on the map go through public fields (positions, hp, mp, rage,
 * bag); the action under test goes through the keys. Names fix the order: intro first, death last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * STAR and HASH are the character codes of '*' and '#'; digit keys are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, HASH = 35;
    static final int HX = 100, HY = 120; // an open spot of the first map
    static GameCanvas g;
    static Sprite p;

    @Test
    public void job06_newGameLoadsThenFaceDialogsThenPanelThenMap() throws Exception {
        g = Phone.menu();
        g.taskIndex = 9; // F0 sets it back (job07)
        Phone.press(FIRE);
        assertEquals("loading", 9, state());
        assertEquals("var.s ran", 0, g.getVariableValue("talk"));
        // A loading frame with progress above 3 must show green pixels in the row 24 px from the
        // bottom.
        Phone.Shot bar = Phone.next(() -> state() == 9 && g.loadProgress > 3);
        assertTrue("bar painted", count(bar.px, 0x00ff00, GameCanvas.screenHeight - 24, 1) > 0);
        int last = -1, steps = 0;
        // Samples progress every 2 ms while loading. It must never pass loadTotal and must rise
        // more than three times.
        while (state() == 9) {
            assertTrue(g.loadProgress <= g.loadTotal);
            steps += g.loadProgress > last ? 1 : 0;
            last = g.loadProgress;
            Thread.sleep(2);
        }
        assertTrue("progress grew step by step", steps > 3);
        until(() -> state() == 8);
        assertEquals("start.s", "/0.pak/0.s", g.pakFileName + g.scriptFileName);
        assertTrue("hero's face, left", g.characterIndex == 0 && GameCanvas.faceImage != null);
        assertEquals("又是砍柴的一天，要收集十个柴火才能回家。", String.join("", GameCanvas.speechLines));
        // charIndex growing between polls shows the speech is typed out over frames, not shown at
        // once.
        until(() -> g.charIndex > 1);
        int typed = g.charIndex;
        until(() -> g.charIndex > typed);
        closeDialog();
        until(() -> state() == 8);
        assertEquals("stranger's face, right", 1, g.characterIndex);
        closeDialog();
        until(() -> state() == 12);
        assertEquals("训练任务一：收集10个柴火。用5键或OK键劈开柴火就能拾取。", String.join("", g.creditLines));
        Phone.press(FIRE);
        assertEquals(6, state());
        play();
        assertSame(GameCanvas.sprites[0], p);
        List<Integer> t = Phone.trail();
        // The trail from the last main menu: menu, loading, play, two dialogs with play between,
        // the panel, then play.
        assertEquals(Arrays.asList(4, 9, 6, 8, 6, 8, 6, 12, 6), t.subList(t.lastIndexOf(4), t.size()));
        // Runs a dialog command directly with an 80-character text, long enough for more than two
        // lines, so closeDialog has pages to step through.
        g.executeCommand("9沉香," + new String(new char[80]).replace('\0', '字') + ",0"); // more pages
        assertTrue(GameCanvas.speechLines.length > 2);
        closeDialog();
        play();
    }

    /** The level script's 2,3,4,@,D,8,5,F,7,E,B,A,> (9, C: job06) as the intro left them; 6. */
    @Test
    public void job07_levelScriptCommandsTookEffect() throws Exception {
        play();
        assertEquals("2", "训练场", g.placeName);
        assertEquals("3", "/0.map/tile0.png 22x18", GameCanvas.mapName + GameCanvas.tilesetName + " " + g.mapCols + "x" + g.mapRows);
        // 4: type, centred on a tile corner (col, row); E walked the helper a tile down-left
        assertArrayEquals("4, E", new int[] {1, 12 * 16 - 12 - 32, 8 * 16 - 16 + 16}, txy(script("/talk.s")));
        assertArrayEquals(new int[] {3, 8 * 16 - 12, 5 * 16 - 16}, txy(script("/shop1.s")));
        Sprite villager = g.findSpriteByName("villager");
        assertArrayEquals("@", new int[] {2, 240, 40}, txy(villager));
        assertTrue("@ enabled, B, A", villager.enabled && villager.phase == 1 && villager.hidden);
        assertTrue("D", g.spawnMapSprites);
        // Type 24 is the firewood that job09c cuts.
        assertEquals("7 put out the map's firewood", 10, sprites().filter(s -> s.type == 24).count());
        assertArrayEquals("8: 5 tiles right, 7 down", new int[] {0, 80, 112}, txy(p));
        assertEquals("5", 8, p.direction);
        assertEquals("F", 0, g.taskIndex);
        assertEquals(">", 5, GameCanvas.scriptState);
        g.executeCommand("61,u_r"); // the data's "61,d_l" leaves the helper as it was
        assertEquals(6, script("/talk.s").direction);
    }

    @Test
    public void job08a_walkScrollsAndBlockedTilesStop() throws Exception {
        play();
        put(HX, HY);
        // Each row is {key, x sign, y sign}. Arrows and the digits 2, 6, 4, 8 all move diagonally,
        // for example UP goes left and up.
        int[][] keys = {{UP, -1, -1}, {RIGHT, 1, -1}, {LEFT, -1, 1}, {DOWN, 1, 1}, {'2', -1, -1}, {'6', 1, -1}, {'4', -1, 1}, {'8', 1, 1}};
        for (int[] k : keys) {
            int x = p.posX, y = p.posY, cx = g.cameraX, cy = g.cameraY;
            hold(k[0], 3);
            // moved that way, and the map scrolled with the player
            assertArrayEquals("key " + k[0], new int[] {k[1], k[2], x - p.posX, y - p.posY},
                    new int[] {Integer.signum(p.posX - x), Integer.signum(p.posY - y), g.cameraX - cx, g.cameraY - cy});
            assertTrue(g.cameraX <= 0 && g.cameraY <= 0);
        }
        // box 1 px left of the pond (block -4, col 13), then of the wall (block 7 flag -8, col 14)
        for (int[] at : new int[][] {{13 * 16 - 21, 44}, {14 * 16 - 21, 176}}) {
            put(at[0], at[1]);
            // Held down for 4 ticks: x must stay as put, blocked on the right, while y grows.
            hold(DOWN, 4);
            assertEquals("blocked on the right", at[0], p.posX);
            assertTrue("free downwards", p.posY > at[1]);
        }
    }

    @Test
    public void job08b_eventTileAndTouchedSpriteRunTheirScripts() throws Exception {
        play();
        put(9 * 16 - 17, 12 * 16 + 4 - 26); // box centre 1 px left of the event tile (col 9, row 12)
        g.keyPressed(RIGHT);
        until(() -> state() == 12);
        g.keyReleased(RIGHT);
        assertEquals("evt0.s", "石碑上写着：左软键打开游戏菜单，右软键打开系统菜单。", String.join("", g.creditLines));
        Phone.press(FIRE);
        play();
        // Still on the event tile after the panel. The event ran once and must not run again.
        hold(RIGHT, 2);
        assertEquals("once: staying on the tile runs nothing", 6, state());

        Sprite helper = script("/talk.s");
        put(helper.posX + 16, helper.posY); // boxes 1 px apart
        Sprite near = g.addSprite(helper.type, 7, 0, p.posY, "false"); // boxes 2 px apart on the right
        // Puts near's box 2 px right of the player's box. Walking left touches only the helper, so
        // talk.s runs and not evt0.s.
        near.posX = p.posX + p.boxOffsetX + p.boxWidth + 2 - near.boxOffsetX;
        near.scriptPath = "/evt0.s";
        int x = p.posX;
        g.keyPressed(LEFT);
        until(() -> p.posX != x); // one step into it
        g.keyReleased(LEFT);
        until(() -> state() == 8);
        assertEquals("talk.s counted", 1, g.getVariableValue("talk"));
        assertEquals("砍够十个柴火，我就教你使用法术。", String.join("", GameCanvas.speechLines));
        near.hidden = true;
        closeDialog();
        play();
    }

    @Test
    public void job09a_attackHurtsKillsGivesExperienceAndLevelsUp() throws Exception {
        play();
        put(HX, HY);
        p.setDirection(8);
        Sprite imp = reach(foe(7, 1000));
        fire();
        assertTrue("attacking", p.state >= 1 && p.state <= 3);
        until(() -> imp.hp < 1000);
        settle();
        // Damage is attack minus defense, for example attack 20 against defense 5 leaves 985.
        assertEquals("attack - defense", 1000 - (p.attack - imp.defense), imp.hp);
        imp.hp = 1000;
        p.setDirection(7); // facing left: one hit as well
        fire();
        until(() -> imp.hp < 1000);
        settle();
        assertEquals("left: attack - defense", 1000 - (p.attack - imp.defense), imp.hp);
        int exp = p.exp, level = p.level;
        // hp 1, so the next strike kills. Experience rises by the imp's attack, and this first
        // kill raises the level by one.
        imp.hp = 1;
        fire();
        until(() -> imp.dead);
        assertEquals("experience = its attack", exp + imp.attack, p.exp);
        assertEquals("first kill levels up", level + 1, p.level);
    }

    /** A brute (as tall as the player) walks up and strikes: attack - defense off the player's hp. */
    @Test
    public void job09b_enemiesMoveAndHitBack() throws Exception {
        play();
        put(HX, HY);
        p.hp = p.maxHp;
        Sprite brute = foe(9, 1000);
        brute.enabled = true;
        brute.posX -= 30; // facing right on its way: one hit a strike (see job09a)
        brute.posY += 8;
        // Waits until the brute has walked into range, then until it has struck.
        until(() -> brute.posX > p.posX - 30);
        until(() -> p.hp < p.maxHp);
        settle();
        assertEquals(p.maxHp - (brute.attack - p.defense), p.hp);
        brute.dead = brute.hidden = true;
        Sprite caster = foe(5, 1000); // its down-left shot crosses the player's box (z_job09d)
        caster.posX += 28;
        caster.posY -= 6;
        caster.attack = p.defense + 20;
        caster.magicType = 8;
        int hp = p.hp;
        // Starts the spell effect directly with magicType 8, then removes the caster, so only the
        // shot can lower hp. Its attack beats defense by 20.
        g.addMagicEffect(caster);
        caster.dead = caster.hidden = true;
        until(() -> p.hp < hp); // with no enemy left on the screen
    }

    @Test
    public void job09c_breakablesGiveFirewoodCardsItemsAndTheChestOpens() throws Exception {
        play();
        put(HX, HY);
        p.setDirection(7); // facing down-left: the strike covers the player's centre
        // Counts of filled slots taken before the breaks, for comparison after each one.
        int wood = g.firewoodCount, cards = count(GameCanvas.bagSlots), items = count(GameCanvas.bagItems);
        // hit() puts the first live sprite of the type in reach and strikes once. Type 24 gives
        // firewood, 19 a card and 22 an item.
        Sprite w = hit(24);
        until(() -> w.dead);
        assertEquals(wood + 1, g.firewoodCount);
        assertEquals("得到" + (wood + 1) + "个柴火", p.message);
        Sprite jar = hit(19);
        until(() -> jar.dead);
        assertEquals("a card", cards + 1, count(GameCanvas.bagSlots));
        Sprite crate = hit(22);
        until(() -> crate.dead);
        assertEquals("an item", items + 1, count(GameCanvas.bagItems));
        // Type 23 is linked to the chest (20) by ownerId. Striking the chest opens it, kills the
        // lid and adds a card.
        Sprite lid = find(s -> s.type == 23), chest = hit(20);
        assertEquals(chest.id, lid.ownerId);
        until(() -> chest.opened && lid.dead);
        assertEquals("a card from it", cards + 2, count(GameCanvas.bagSlots));
        chest.hidden = true;
    }

    @Test
    public void job10_spellsCastSpendMpHitAndStopAtWallsOrAreRefused() throws Exception {
        play();
        g.activeSkill = 0;
        // Keys 1 and 7 step activeSkill up and down.
        Phone.press('1');
        assertEquals(1, g.activeSkill);
        Phone.press('7');
        assertEquals(0, g.activeSkill);
        put(HX, HY);
        p.setDirection(7); // shots fly down-left
        Sprite imp = foe(7, 1000);
        imp.posX -= 20; // in the shot's path
        imp.posY -= 2;
        int cost = GameCanvas.skillTable[0][1];
        // Each row is {skill 0 level, mp, expected error}. Unlearned gives error 0, and learned
        // with mp one short gives 1. mp is unchanged when a cast is refused.
        for (int[] c : new int[][] {{0, p.maxMp, 0}, {1, cost - 1, 1}}) { // not learned, mp short
            g.skillLevels[0] = c[0];
            p.mp = c[1];
            Phone.press(STAR);
            assertTrue(g.castFailed);
            assertArrayEquals(new int[] {c[2], c[1]}, new int[] {g.castErrorIndex, p.mp});
        }
        // red() counts pure red pixels in the middle band, where the message is drawn.
        assertTrue("message shown", red(Phone.next(() -> g.castFailed)) > 0);
        p.mp = p.maxMp;
        ShotPattern shot = cast();
        assertEquals("mp spent", p.maxMp - cost, p.mp);
        until(() -> imp.hp < 1000);
        assertTrue("the shot ends on the hit", shot.bullets[0].finished);

        put(40, 100); // the left border wall 2 tiles away down-left
        p.setDirection(7);
        p.mp = p.maxMp;
        ShotPattern toWall = cast();
        Bullet b = toWall.bullets[0];
        until(() -> b.finished);
        assertTrue("stopped early", b.age < b.lifetime);
        // The bullet's centre pixel divided by 16 indexes blockMap by column, then row; 7 is the
        // wall block here.
        assertEquals("on a wall tile", 7, g.blockMap[(b.x + toWall.frameWidth / 2) / 16][(b.y + toWall.frameHeight / 2) / 16]);
    }

    /** A killed enemy is gone: shots fly through it and it gives no experience again. */
    @Test
    public void job10b_shotsPassDeadEnemies() throws Exception {
        play();
        put(HX, HY);
        p.setDirection(7);
        // hp 0 and dead before the cast: a bullet older than 4 ticks has flown on past the
        // corpse's spot.
        Sprite corpse = foe(7, 0);
        corpse.posX -= 20; // in the shot's path, as in job10
        corpse.posY -= 2;
        corpse.dead = true;
        g.skillLevels[0] = 1;
        p.mp = p.maxMp;
        int exp = p.exp;
        Bullet b = cast().bullets[0];
        until(() -> b.finished);
        assertTrue("flew on: age " + b.age, b.age > 4);
        assertEquals("no experience", exp, p.exp);
    }

    @Test
    public void job11_itemUsesTheSelectedCardOrReportsNone() throws Exception {
        play();
        g.selectedItem = 0;
        // Keys 3 and 9 step selectedItem up and down.
        Phone.press('3');
        assertEquals(1, g.selectedItem);
        Phone.press('9');
        assertEquals(0, g.selectedItem);
        Phone.press('3');
        Arrays.fill(GameCanvas.bagSlots, (byte) 0);
        GameCanvas.bagSlots[4] = 2; // card 1: +30 hp
        p.hp = p.maxHp - 40;
        Phone.press(HASH);
        // 40 below max plus 30 leaves max - 10.
        assertEquals(p.maxHp - 10, p.hp);
        assertEquals("used up", 0, GameCanvas.bagSlots[4]);
        // The second press finds the slot empty: outOfStock is set and hp stays the same.
        Phone.press(HASH);
        assertTrue("out of stock", g.outOfStock);
        assertEquals(p.maxHp - 10, p.hp);
        assertTrue("message shown", red(Phone.next(() -> g.outOfStock)) > 0);
    }

    @Test
    public void job12_specialAttackRightDigitsLandWrongDigitEnds() throws Exception {
        play();
        put(HX, HY);
        Sprite near = foe(7, 1000), far = foe(7, 1000);
        // near stays on screen 40 px right; far, at 330, 10, is off screen.
        near.posX += 40;
        far.posX = 330;
        far.posY = 10;
        // Rage 99 does not start the key stage; 100 does.
        p.rage = 99;
        Phone.press('0');
        assertFalse("gauge not full", g.codeStageActive);
        p.rage = 100;
        Phone.press('0');
        assertTrue("key stage", g.codeStageActive);
        until(() -> g.allowKeysWhenLocked);
        for (int i = 0; i < 4; i++) {
            final int k = i;
            Phone.press('0' + g.codeDigits[i]); // digits go to enteredDigits
            // Each right digit raises matchedDigits. After the fourth the cutscene may take over,
            // so the wait also accepts cutsceneStep.
            until(() -> g.matchedDigits > k || g.cutsceneStep > 0);
        }
        until(() -> near.hp < 1000);
        settle();
        // Three hits of attack - defense each, on screen only. For example, 20 against 5 gives
        // 1000 - 45 = 955.
        int hp = 1000 - 3 * (p.attack - near.defense);
        assertEquals("3 x (attack - defense) on screen", hp, near.hp);
        assertEquals("off screen", 1000, far.hp);
        assertEquals(0, p.rage);

        p.rage = 100;
        Phone.press('0');
        until(() -> g.allowKeysWhenLocked);
        // (d + 1) % 10 differs from the first code digit, for example 9 becomes 0.
        Phone.press('0' + (g.codeDigits[0] + 1) % 10);
        Phone.waitFor(() -> !g.codeStageActive, 1000); // at once, not at the time limit
        settle();
        assertEquals("wrong digit: no damage", hp, near.hp);
        assertEquals(0, p.rage);
    }

    @Test
    public void rule_damageFloorAndLevelUpThreshold() throws Exception {
        play();
        put(HX, HY);
        p.setDirection(8);
        Sprite tough = reach(foe(7, 1000));
        // Defense 20 above attack, so damage falls to the floor of 3 to 7.
        tough.defense = p.attack + 20;
        fire();
        until(() -> tough.hp < 1000);
        settle();
        assertTrue("floor 3..7: " + (1000 - tough.hp), tough.hp >= 993 && tough.hp <= 997);
        tough.dead = true;
        // exp is set so that the kill's gain of imp.attack lands 1 short of need, then exactly on
        // it. Only the second raises the level, and play() runs between the two.
        int level = p.level, need = g.totalCostForLevel(level);
        for (int shortBy : new int[] {1, 0}) {
            Sprite imp = reach(foe(7, 1));
            p.exp = need - imp.attack - shortBy;
            fire();
            until(() -> imp.dead);
            assertEquals("exp " + p.exp + " of " + need, level + 1 - shortBy, p.level);
            play();
        }
    }

    /** Only hp below 0 is a death (z_job09d): at exactly 0 the hero still strikes. */
    @Test
    public void rule_heroAtZeroHpFightsOn() throws Exception {
        play();
        put(HX, HY);
        p.hp = 0;
        settle();
        // At hp 0 a strike must still begin.
        fire();
        until(() -> p.state >= 1 && p.state <= 3);
        p.hp = p.maxHp;
    }

    @Test
    public void z_job09d_deathShowsDefeatThenTheMainMenu() throws Exception {
        play();
        put(HX, HY);
        Sprite caster = foe(5, 1000); // its down-left shot crosses the player's box
        caster.enabled = true;
        caster.posX += 28;
        caster.posY -= 6;
        caster.attack = p.defense + 20;
        // hp 1 against a shot 20 over defense leaves hp below 0, which is a death.
        p.hp = 1;
        Phone.Shot s = Phone.next(() -> state() == 13);
        assertTrue("dead", p.dead);
        // The defeat box is centred, and its text line starts 10 px below the box top.
        int boxTop = (GameCanvas.screenHeight - GameCanvas.windowHeight) / 2;
        assertTrue("战斗失败 text", count(s.px, 0xd8d8d8, boxTop + 10, GameCanvas.fontHeight) > 0);
        until(() -> state() == 2);
        assertNull(GameCanvas.player);
        List<Integer> t = Phone.trail();
        // The last three trail states are play, defeat and title (2); fire then reaches the main
        // menu.
        assertEquals(Arrays.asList(6, 13, 2), t.subList(t.size() - 3, t.size()));
        Phone.press(FIRE);
        assertEquals("main menu", 4, state());
    }

    /** On the map, no script, dialog or effect running; a new game first when none runs. */
    static void play() throws Exception {
        g = Phone.game();
        // A new game starts only when no player exists; otherwise this only waits.
        if (GameCanvas.player == null) {
            Phone.menu();
            Phone.press(FIRE);
        }
        Phone.talk(() -> state() == 6 && GameCanvas.scriptState == 5 && !g.flashOn && !g.codeStageActive && !g.keysLocked);
        p = GameCanvas.player;
    }

    /** Fire pages on (two lines a page) until the dialog closes. */
    static void closeDialog() throws Exception {
        while (state() == 8) {
            until(() -> g.dialogDone);
            int page = g.dialogIndex;
            // Two lines a page: the page is last once dialogIndex + dialogLineOffset reaches the
            // last line index.
            boolean last = page + g.dialogLineOffset >= GameCanvas.speechLines.length - 1;
            Phone.press(FIRE);
            assertTrue("next page", last || g.dialogIndex == page + 2);
        }
    }

    /** The player at map pixel x, y, the camera centred on it; enemies dead and out of the way. */
    static void put(int x, int y) throws Exception {
        sprites().filter(s -> s.type >= 5 && s.type <= 13).forEach(s -> s.dead = s.hidden = true);
        p.posX = x;
        p.posY = y;
        // The centring offset is clamped between 0 and screenWidth - map width, so the view never
        // passes the map's edges. For example, x 100 with a 24-wide player and 22 columns gives
        // min(0, 76 - 100) = -24, then max(176 - 352, -24) = -24.
        g.cameraX = Math.max(GameCanvas.screenWidth - g.mapCols * 16, Math.min(0, (GameCanvas.screenWidth - p.width) / 2 - x));
        g.cameraY = Math.max(GameCanvas.screenHeight - g.mapRows * 16, Math.min(0, (GameCanvas.screenHeight - p.height) / 2 - y));
        // left and top are the player's screen position, set to match the new camera.
        p.left = x + g.cameraX;
        p.top = y + g.cameraY;
        g.redrawMap = true; // the map is drawn afresh
        settle();
    }

    /** Two ticks on: what the paint thread started (updateCode, sprite updates) is done. */
    static void settle() throws Exception {
        Phone.frames(2);
    }

    static void until(BooleanSupplier c) throws Exception {
        Phone.waitFor(c, 5000);
    }

    static int state() {
        return GameCanvas.screenState;
    }

    static void hold(int code, int ticks) throws Exception {
        // Holds the key for at least ticks loop ticks from now.
        int t = GameCanvas.animTick;
        g.keyPressed(code);
        until(() -> GameCanvas.animTick >= t + ticks);
        g.keyReleased(code);
        settle(); // the frame that read the key has made its last step
    }

    static void fire() throws Exception {
        // Presses only when the player is idle (state 0) and keys are open, so each call is one
        // new strike.
        until(() -> p.state == 0 && !g.keysLocked);
        Phone.press(FIRE);
    }

    /** The first live thing of a type put in reach and struck once. */
    static Sprite hit(int type) throws Exception {
        Sprite s = reach(find(t -> t.type == type && !t.dead));
        fire();
        return s;
    }

    static ShotPattern cast() throws Exception {
        // Copies the effect slots before the cast. The new shot is the one in a changed slot with
        // pattern 0.
        ShotPattern[] before = GameCanvas.effects.clone();
        Phone.press(STAR);
        for (int i = 0; i < GameCanvas.effectCount; i++) {
            ShotPattern e = GameCanvas.effects[i];
            if (e != null && e != before[i] && e.pattern == 0) {
                return e;
            }
        }
        throw new AssertionError("no shot");
    }

    /** A new enemy on the player's spot, standing still until enabled. */
    static Sprite foe(int type, int hp) {
        Sprite s = g.addSprite(type, 7, p.posX, p.posY, "false");
        s.hp = hp;
        return s;
    }

    /** Its box on the player's centre: in reach. */
    static Sprite reach(Sprite s) {
        // Puts the sprite's box centre on the player's centre, using each sprite's own box
        // offsets.
        s.posX = p.posX + p.width / 2 - s.boxOffsetX - s.boxWidth / 2;
        s.posY = p.posY + p.height / 2 - s.boxOffsetY - s.boxHeight / 2;
        return s;
    }

    static Stream<Sprite> sprites() {
        return Arrays.stream(GameCanvas.sprites, 0, GameCanvas.spriteCount);
    }

    static Sprite find(Predicate<Sprite> which) {
        // Throws NoSuchElementException when no sprite matches.
        return sprites().filter(which).findFirst().get();
    }

    static Sprite script(String path) {
        return find(s -> path.equals(s.scriptPath));
    }

    static int[] txy(Sprite s) {
        return new int[] {s.type, s.posX, s.posY};
    }

    static int count(byte[] bag) {
        int n = 0;
        for (byte b : bag) {
            n += b != 0 ? 1 : 0;
        }
        return n;
    }

    static int count(int[] px, int rgb, int y, int h) {
        int n = 0;
        // Counts matching pixels over full rows y to y + h - 1.
        for (int i = y * GameCanvas.screenWidth; i < (y + h) * GameCanvas.screenWidth; i++) {
            n += (px[i] & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    /** Red message pixels across the middle of the screen. */
    static int red(Phone.Shot s) {
        return count(s.px, 0xff0000, (GameCanvas.screenHeight - GameCanvas.fontHeight) / 2, GameCanvas.fontHeight);
    }
}
