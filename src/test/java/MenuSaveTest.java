/*
 * Drives the game menus and saving with key presses on the shared booted MIDlet, and checks the
 * results in GameCanvas's public static fields and in painted frames. play() brings the game to
 * state 6 on the first map from whatever the previous test left: an open page, a later script, or
 * no player at all. settle() then pages through dialogs until the script waits. openPage and
 * closePage go from play to a menu page and back. The tests run in name order, jobs before the
 * rule_ tests, and each one starts with play().
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 13-19 on the one booted MIDlet (see Phone): each test is in play on a new game, sets its
 * situation through public fields, then acts with the keys. The helpers serve ShopStoryTest too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {
    /**
     * Key codes as the tests pass them to keyPressed. W is the screen width in pixels, used as the
     * row stride when indexing frame pixels.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7, W = 176;

    /** In play on the first map (state 6, script stopped): a new game from the main menu if not. */
    static GameCanvas play(boolean killEnemies) throws Exception {
        GameCanvas g = Phone.game();
        GameCanvas.frameDelay = 20; // the loop's frame time (60 ms): only faster
        Phone.waitFor(() -> !iApp.game.keysLocked, 5000); // keys are taken again (loading, level-up flash)
        // At most three backs, to close a game-menu page or box (states 15 and up) while a player
        // exists. The loop stops as soon as the state drops below 15.
        for (int i = 0; i < 3 && GameCanvas.screenState >= 15 && GameCanvas.player != null; i++) {
            Phone.press(BACK); // a page left open by a failed test
            Phone.waitFor(() -> GameCanvas.screenState == 6 || GameCanvas.screenState == 15, 5000);
        }
        // In play but on a script other than the first map's /0.s: the pause menu's fourth entry
        // exits to the main menu, so a new game follows below.
        if (GameCanvas.screenState == 6 && !"/0.s".equals(g.scriptFileName)) {
            keys(BACK, DOWN, DOWN, DOWN, FIRE); // exit from the pause menu
        }
        // No play at all, whether title screens, the main menu or after the exit above: Phone.menu
        // reaches the main menu with the cursor on the first entry, and fire starts a new game.
        if (GameCanvas.screenState != 6 || GameCanvas.player == null) {
            g = Phone.menu();
            Phone.press(FIRE);
        }
        settle(g, killEnemies);
        return g;
    }

    /** Lets the scripts run, paging through dialogs and text panels, until play waits for keys. */
    static void settle(GameCanvas g, boolean killEnemies) throws Exception {
        // Ends only in play (6) with scriptState 5. Meanwhile Phone.talk presses fire on typed-out
        // dialogs and text panels.
        Phone.talk(() -> GameCanvas.screenState == 6 && GameCanvas.scriptState == 5);
        if (killEnemies) {
            // Types 5 to 13 are treated as enemies, as PlayTest.put does. The |= leaves the dead
            // flag of every other sprite as it was.
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                Sprite s = GameCanvas.sprites[i];
                s.dead |= s.type >= 5 && s.type <= 13;
            }
        }
    }

    /**
     * Each press waits for the game loop to take it before the next one is sent, so the order of
     * the presses holds.
     */
    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            Phone.press(c);
        }
    }

    /**
     * Fails with an AssertionError after 5 s.
     */
    static void await(BooleanSupplier cond) throws Exception {
        Phone.waitFor(cond, 5000);
    }


    static void waitState(int state) throws Exception {
        await(() -> GameCanvas.screenState == state);
    }

    /** Opens the game menu and the page `page` (reached with right presses) with fire. */
    static void openPage(int page, int state) throws Exception {
        Phone.press(MENU);
        waitState(15);
        for (int i = 0; i < page; i++) {
            Phone.press(RIGHT);
        }
        Phone.press(FIRE);
        waitState(state);
    }

    /** Back to the menu bar, then back to play. */
    static void closePage() throws Exception {
        // The first back must reach the menu bar at once, since it is asserted without waiting.
        // The return to play after the second back is awaited.
        Phone.press(BACK);
        assertEquals("back on the menu bar", 15, GameCanvas.screenState);
        Phone.press(BACK);
        waitState(6);
    }

    @Test
    public void job13_pauseMenuBackSoundSaveAndExit() throws Exception {
        GameCanvas g = play(true);
        Phone.press(BACK);
        assertEquals("pause menu", 11, GameCanvas.screenState);
        // The pause window is centred on the 176 x 208 screen. Entry text starts 9 px in and 10 px
        // down, one font height per entry.
        int x = (W - GameCanvas.windowWidth) / 2 + 9, y = (208 - GameCanvas.windowHeight) / 2 + 10, fh = GameCanvas.fontHeight;
        Phone.Shot s = Phone.next(() -> GameCanvas.screenState == 11);
        assertTrue("entries drawn", Phone.textAt(s, x, y, GameCanvas.pauseMenu[0], 0xffff00)
                && Phone.textAt(s, x, y + 3 * fh, GameCanvas.pauseMenu[3], 0xffff00));
        Phone.press(BACK);
        assertEquals("back to play", 6, GameCanvas.screenState);

        // Back opens the pause menu, down goes to entry 1 and fire toggles it. onOffIndex 0 is
        // off, with the background player no longer started.
        keys(BACK, DOWN, FIRE);
        assertEquals("sound off", 0, GameCanvas.onOffIndex);
        assertNotEquals(Player.STARTED, g.bgmPlayer.getState());
        s = Phone.next(() -> GameCanvas.onOffIndex == 0);
        // When off, the entry's label is the menu text with a suffix added.
        assertTrue("label off", Phone.textAt(s, x, y + fh, GameCanvas.pauseMenu[1] + "关", 0xffff00));
        Phone.press(FIRE);
        assertEquals("sound on", 1, GameCanvas.onOffIndex);
        assertEquals(Player.STARTED, g.bgmPlayer.getState());

        // Down to entry 2: the saving box (32) shows, then play resumes after the save.
        keys(DOWN, FIRE);
        assertEquals("saving box", 32, GameCanvas.screenState);
        waitState(6);
        // Record 1 of store ROLE begins with a count of UTF/int pairs, which are skipped here.
        // Then come the pack and script names of the save.
        RecordStore rs = RecordStore.openRecordStore("ROLE", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        for (int i = in.readInt(); i > 0; i--) {
            in.readUTF();
            in.readInt();
        }
        assertEquals("/0.pak", in.readUTF());
        assertEquals("/0.s", in.readUTF());

        // Non-zero inventory set just before the exit, so the test can show that the exit clears
        // it.
        GameCanvas.bagItems[0] = 3;
        GameCanvas.bagSlots[0] = 2;
        GameCanvas.equipSlots[1] = 4;
        // Back, then down three to exit: this gives state 2 with no player and a zeroed bag and
        // equipment. canSave stays true because a save now exists.
        keys(BACK, DOWN, DOWN, DOWN, FIRE);
        assertEquals("menu reloaded", 2, GameCanvas.screenState);
        assertNull(GameCanvas.player);
        assertTrue("inventory emptied", GameCanvas.bagItems[0] + GameCanvas.bagSlots[0] + GameCanvas.equipSlots[1] == 0);
        assertTrue("continue enabled", g.canSave);
    }

    @Test
    public void job14_continueLoadsTheSavedGame() throws Exception {
        GameCanvas g = play(true);
        Sprite p = GameCanvas.player;
        // walk down-right off the start tile (5, 7)
        g.keyPressed(DOWN);
        // Walks until posY reaches 128, which is row 8 at 16 px a tile. Two more ticks let the
        // last step finish before the tile is read.
        await(() -> p.posY >= 128);
        g.keyReleased(DOWN);
        Phone.frames(2);
        // The tile is pixel / 16, so posY 128 gives row 8. The load is checked by tile, not by
        // pixel.
        int tx = p.posX / 16, ty = p.posY / 16;
        // Each field gets a distinct value, so a field lost or swapped in the save shows up in the
        // list compare below.
        p.level = 3;
        p.exp = 77;
        p.hp = 50;
        p.maxHp = 130;
        p.gold = 345;
        p.mp = 20;
        p.maxMp = 70;
        p.attack = 25;
        p.defense = 9;
        int[] skills = {2, 1, 0, 0, 0, 0, 0, 0};
        System.arraycopy(skills, 0, g.skillLevels, 0, 8);
        g.skillPoints = 5;
        g.learnedSkillCount = 2;
        // 36-byte arrays, as the game holds them. Clones are handed to the game so the expected
        // arrays cannot change.
        byte[] eq = {0, 4, 0, 0}, bag = Arrays.copyOf(new byte[] {1, 9, 14}, 36), cards = Arrays.copyOf(new byte[] {3, 8}, 36);
        GameCanvas.equipSlots = eq.clone();
        GameCanvas.bagItems = bag.clone();
        GameCanvas.bagSlots = cards.clone();
        // Pause menu, down twice to save, then wait for play.
        keys(BACK, DOWN, DOWN, FIRE);
        waitState(6);
        // Exit to state 2, then fire to reach the main menu (4).
        keys(BACK, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(4, GameCanvas.screenState);
        // Cleared in memory so that only the load can bring the skill values back.
        g.skillPoints = g.learnedSkillCount = 0;
        Arrays.fill(g.skillLevels, 0);
        // Down to main-menu row 1. The frame painted with menuCursor 1 must show that row's entry
        // in the selected style.
        Phone.press(DOWN);
        assertTrue(Phone.rowShows(Phone.next(() -> g.menuCursor == 1), 1, GameCanvas.mainMenuItems[1]));
        Phone.press(FIRE);
        // Enemies are not killed here, so the loaded state is compared as the load left it.
        settle(g, false);
        Sprite q = GameCanvas.player;
        assertEquals(Arrays.asList("/0.pak", "/0.s", "/0.map"), Arrays.asList(g.pakFileName, g.scriptFileName, GameCanvas.mapName));
        assertEquals("tile", Arrays.asList(tx, ty), Arrays.asList(q.posX / 16, q.posY / 16));
        assertEquals(Arrays.asList(3, 77, 50, 130, 20, 70, 25, 9, 345),
                Arrays.asList(q.level, q.exp, q.hp, q.maxHp, q.mp, q.maxMp, q.attack, q.defense, q.gold));
        assertArrayEquals(skills, g.skillLevels);
        assertEquals(Arrays.asList(5, 2), Arrays.asList(g.skillPoints, g.learnedSkillCount));
        assertArrayEquals(eq, GameCanvas.equipSlots);
        assertArrayEquals(bag, GameCanvas.bagItems);
        assertArrayEquals(cards, GameCanvas.bagSlots);

        // A store with no record is no save.
        RecordStore.deleteRecordStore("ROLE");
        // Recreated empty rather than left deleted, so checkSaveRecord meets a store with no
        // record 1.
        RecordStore.openRecordStore("ROLE", true).closeRecordStore();
        g.checkSaveRecord();
        assertFalse(g.canSave);
    }

    @Test
    public void job15_gameMenuPagesAndStatus() throws Exception {
        GameCanvas g = play(true);
        Sprite p = GameCanvas.player;
        p.level = 7;
        p.hp = p.maxHp = 10; // characters per stat: 5, 3, 11, 4, 2
        p.mp = p.maxMp = 3;
        p.exp = p.nextLevelExp = 12345;
        p.attack = 1234;
        p.defense = 56;
        Phone.press(MENU);
        assertEquals("menu bar", 15, GameCanvas.screenState);
        // Right twice from page 0 gives page 2. Left three times from 2 goes 1, 0, 4, so the bar
        // wraps over five pages.
        keys(RIGHT, RIGHT);
        assertEquals(2, g.menuBar.page);
        keys(LEFT, LEFT, LEFT);
        assertEquals("wraps", 4, g.menuBar.page);
        // Right from 4 wraps to page 0, which fire opens as the status page (16).
        keys(RIGHT, FIRE);
        assertEquals("status page", 16, GameCanvas.screenState);
        Phone.Shot s = Phone.next(() -> GameCanvas.screenState == 16 && g.statusPanel.selected == 0);
        assertTrue("level", Phone.textAt(s, 134, 69, "7 级", 0xffff00));
        // number strips of 7-pixel glyphs
        int[][] rows = {{60, 89, 5}, {60, 109, 3}, {60, 129, 11}, {60, 149, 4}, {134, 149, 2}};
        // Each row is {x, y, expected count}. Glyph n is counted while the pixel at (x + 7n + 3, y
        // + 5) has the strip colour 0xffe080. For example, hp and max hp of 10 give 5 glyphs.
        for (int[] r : rows) {
            int n = 0;
            while ((s.px[(r[1] + 5) * W + r[0] + 7 * n + 3] & 0xffffff) == 0xffe080) {
                n++;
            }
            assertEquals("glyphs at " + r[0] + "," + r[1], r[2], n);
        }
        closePage();
    }

    @Test
    public void job16_equipTakeOffAndLevelMessage() throws Exception {
        GameCanvas g = play(true);
        Sprite p = GameCanvas.player;
        p.level = 1;
        int atk = p.attack;
        GameCanvas.equipSlots = new byte[4];
        GameCanvas.bagItems = Arrays.copyOf(new byte[] {4, 8}, 36); // iron axe, level-20 axe
        // Cursor and scroll reset, so the key counts below land on known places.
        GameCanvas.bagCursor = GameCanvas.bagScroll = 0;
        openPage(1, 17);
        // Four downs take the cursor into the bag; the item equipped below is the one in bag slot
        // 0.
        keys(DOWN, DOWN, DOWN, DOWN);
        assertEquals("in the bag", 4, GameCanvas.bagIndex);
        // Fire opens the detail box, and a second fire equips the item and returns to the bag page
        // (17).
        Phone.press(FIRE);
        assertEquals("detail box", 18, GameCanvas.screenState);
        Phone.press(FIRE);
        assertEquals(17, GameCanvas.screenState);
        // The axe moves to equipment slot 1 and empties bag slot 0, adding 10 attack at level 1.
        assertEquals("worn as weapon", Arrays.asList(4, 0, atk + 10), Arrays.asList((int) GameCanvas.equipSlots[1], (int) GameCanvas.bagItems[0], p.attack));

        // Up to the equipment row, left twice, then fire twice takes the axe off. It returns to
        // bag slot 0 and its 10 attack is removed.
        keys(UP, LEFT, LEFT, FIRE, FIRE);
        assertEquals("taken off", Arrays.asList(0, 4, atk), Arrays.asList((int) GameCanvas.equipSlots[1], (int) GameCanvas.bagItems[0], p.attack));

        // Back into the bag, right to slot 1 with the level-20 axe, then fire twice. At level 1
        // this shows the level message (30) instead of equipping, and fire returns to the page
        // with the axe still in slot 1.
        keys(DOWN, DOWN, DOWN, RIGHT, FIRE, FIRE);
        assertEquals("level message", 30, GameCanvas.screenState);
        Phone.press(FIRE);
        assertEquals(Arrays.asList(17, 8), Arrays.asList((int) GameCanvas.screenState, (int) GameCanvas.bagItems[1]));
        closePage();
    }

    /**
     * The bag pages three at a time, and the page shown agrees with the cursor when the page is
     * opened again; equipping on a taken slot swaps, moving both items' stats.
     */
    @Test
    public void rule_equipPagesTheBagAndSwapsOnATakenSlot() throws Exception {
        GameCanvas g = play(true);
        Sprite p = GameCanvas.player;
        p.level = 5;
        GameCanvas.equipSlots = new byte[] {0, 0, 9, 0}; // rag coat (id 8) worn
        GameCanvas.bagItems = Arrays.copyOf(new byte[] {0, 0, 0, 0, 10}, 36); // new coat (id 9, level 5)
        int hp = p.maxHp, def = p.defense;
        GameCanvas.bagCursor = GameCanvas.bagScroll = 0;
        openPage(1, 17);
        // Four downs reach the bag and four rights reach bag slot 4. The view scrolls so slot 4 is
        // the last of three shown: top 2, showing slots 2 to 4.
        keys(DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(Arrays.asList(4, 2), Arrays.asList(GameCanvas.bagCursor, GameCanvas.bagScroll));
        assertEquals("page 2..4 shown", 10, GameCanvas.bagPage[2]);
        // Detail box, then equip on a taken slot. The worn coat (stored 9) goes to bag slot 4 and
        // the new one (10) is worn, and the page copy follows.
        keys(FIRE, FIRE);
        // itemStats rows are indexed by id, which is the stored byte minus 1. Here column 1 moves
        // max hp and column 3 moves defense, for example maxHp after = maxHp before - old[1] +
        // new[1].
        int[] o = GameCanvas.itemStats[8], n = GameCanvas.itemStats[9];
        assertEquals("swapped", Arrays.asList(10, 9, 9, hp - o[1] + n[1], def - o[3] + n[3]), Arrays.asList((int) GameCanvas.equipSlots[2],
                (int) GameCanvas.bagItems[4], (int) GameCanvas.bagPage[2], p.maxHp, p.defense));
        closePage();
        // Reopening must rebuild bagPage from bagScroll, so the three shown slots equal bag slots
        // top to top + 2.
        openPage(1, 17);
        int top = GameCanvas.bagScroll;
        assertArrayEquals("page at the cursor", Arrays.copyOfRange(GameCanvas.bagItems, top, top + 3), GameCanvas.bagPage);
        closePage();
    }

    @Test
    public void job17_useACardFromTheBox() throws Exception {
        GameCanvas g = play(true);
        Sprite p = GameCanvas.player;
        GameCanvas.bagSlots = Arrays.copyOf(new byte[] {1}, 36); // card 0: +20 hp
        p.hp = 50;
        p.maxHp = 90;
        // Card box is page 2 (state 20). armPage[0] mirrors bag slot 0 on the first row.
        openPage(2, 20);
        assertEquals(1, GameCanvas.armPage[0]);
        Phone.press(FIRE);
        assertEquals("card box", 21, GameCanvas.screenState);
        // Fire in the box uses the card: 50 + 20 = 70 hp, under the max of 90. The slot and its
        // page copy both empty.
        Phone.press(FIRE);
        assertEquals("effect, card gone", Arrays.asList(20, 70, 0, 0),
                Arrays.asList((int) GameCanvas.screenState, p.hp, (int) GameCanvas.bagSlots[0], (int) GameCanvas.armPage[0]));
        closePage();
    }

    /** The box pages a row of three at a time; an inner-power card raises mp; the page stays. */
    @Test
    public void rule_cardBoxPagesByRowsAndKeepsItsPageAfterUse() throws Exception {
        GameCanvas g = play(true);
        Sprite p = GameCanvas.player;
        byte[] cards = new byte[36];
        // In a grid three wide, slot 9 is row 3, column 0, and slot 10 sits beside it.
        cards[9] = 1;
        cards[10] = 5; // card 4: +20 mp
        GameCanvas.bagSlots = cards;
        p.mp = 10;
        p.maxMp = 60;
        openPage(2, 20);
        // Three downs move the cursor 0, 3, 6, 9, one row at a time. Row 3 lies past the shown
        // rows 0 to 2, so armTopRow becomes 1 and slots 3 to 11 are shown.
        keys(DOWN, DOWN, DOWN);
        assertEquals(Arrays.asList(9, 1), Arrays.asList(GameCanvas.armCursor, GameCanvas.armTopRow));
        assertArrayEquals("rows 1..3 shown", Arrays.copyOfRange(cards, 3, 12), GameCanvas.armPage);
        // Right to slot 10, then fire twice: mp goes 10 + 20 = 30 and the slot empties, while the
        // shown page keeps top row 1.
        keys(RIGHT, FIRE, FIRE);
        assertEquals(Arrays.asList(30, 0), Arrays.asList(p.mp, (int) GameCanvas.bagSlots[10]));
        assertArrayEquals("same page, card gone", Arrays.copyOfRange(GameCanvas.bagSlots, 3, 12), GameCanvas.armPage);
        closePage();
    }

    @Test
    public void job18_learnAndRaiseWithSkillPoints() throws Exception {
        GameCanvas g = play(true);
        // Only skill 0 learned, at level 1, with 7 points, so skill 1 is the next one open.
        Arrays.fill(g.skillLevels, 0);
        g.skillLevels[0] = 1;
        g.learnedSkillCount = 1;
        g.skillPoints = 7;
        openPage(3, 23);
        // On this page, up raises selectedSkill by one.
        Phone.press(UP);
        assertEquals(1, g.selectedSkill);
        Phone.press(FIRE);
        assertEquals("skill box", 19, GameCanvas.screenState);
        // Learning skill 1 costs 6 points, as the rule test below also shows, so 7 - 6 = 1 is
        // left.
        Phone.press(FIRE);
        assertEquals("learned for skillTable[1][3]", Arrays.asList(23, 1, 1), Arrays.asList((int) GameCanvas.screenState, g.skillLevels[1], g.skillPoints));
        // With 1 point left, the next raise is refused and the not-enough-points box (34) opens.
        keys(FIRE, FIRE);
        assertEquals("not enough points", 34, GameCanvas.screenState);
        Phone.press(FIRE);
        assertEquals(Arrays.asList(23, 1), Arrays.asList((int) GameCanvas.screenState, g.skillLevels[1]));
        // 3 points raise skill 1 to level 2 and leave 1, so this raise costs 2.
        g.skillPoints = 3;
        keys(FIRE, FIRE);
        assertEquals("raised for the new level", Arrays.asList(2, 1), Arrays.asList(g.skillLevels[1], g.skillPoints));
        closePage();
    }

    /** Learning unlocks the next skill only; a locked skill or one at its cap takes no points. */
    @Test
    public void rule_skillsUnlockInOrderAndStopAtTheirCap() throws Exception {
        GameCanvas g = play(true);
        Arrays.fill(g.skillLevels, 0);
        g.skillLevels[0] = 6; // at its cap, skillTable[0][2]
        g.learnedSkillCount = 1;
        g.skillPoints = 50;
        openPage(3, 23);
        // Skill 0 is at its cap, so fire twice changes nothing and all 50 points stay.
        keys(FIRE, FIRE);
        assertEquals(Arrays.asList(23, 6, 50), Arrays.asList((int) GameCanvas.screenState, g.skillLevels[0], g.skillPoints));
        keys(UP, UP, FIRE, FIRE); // skill 2, still locked
        assertEquals(Arrays.asList(0, 50), Arrays.asList(g.skillLevels[2], g.skillPoints));
        // Down to skill 1, learn it for 6 points, up to skill 2, learn it for 8 points. This
        // leaves 50 - 6 - 8 = 36 points and three skills counted.
        keys(DOWN, FIRE, FIRE, UP, FIRE, FIRE); // skill 1, then 2
        assertEquals(Arrays.asList(1, 1, 50 - 6 - 8, 3), Arrays.asList(g.skillLevels[1], g.skillLevels[2], g.skillPoints, g.learnedSkillCount));
        closePage();
    }

    @Test
    public void job19_taskPageShowsTheCurrentTask() throws Exception {
        GameCanvas g = play(true);
        // The task page splits task 5's text into dialogLines; joined, they give taskTexts[5]
        // back.
        g.taskIndex = 5;
        Phone.press(MENU);
        // Left from page 0 wraps to page 4, the task page (24).
        keys(LEFT, FIRE);
        assertEquals("task page", 24, GameCanvas.screenState);
        String[] lines = GameCanvas.dialogLines;
        assertEquals(GameCanvas.taskTexts[5], String.join("", lines));
        Phone.Shot s = Phone.next(() -> GameCanvas.screenState == 24 && g.taskPanel.selected == 0);
        int fh = GameCanvas.fontHeight;
        // Lines start at x 38 in 0xd8d8d8 and are centred vertically, each fontHeight + 5 high.
        // For example, two lines of a 14-pixel font start at (208 - 38) / 2 = 85.
        assertTrue(Phone.textAt(s, 38, (208 - (fh + 5) * lines.length) / 2, lines[0], 0xd8d8d8));
        closePage();
    }
}
