/*
 * Drives the running game from JUnit through its shop screens and its story scripts, using the
 * game's own key handling and script runner instead of calling shop or story code directly. Each
 * test starts a fresh game with MenuSaveTest.play and then moves sprites, sets fields or presses
 * keys until a wanted screenState or script file shows up. The shared GameCanvas statics (player,
 * sprites, bag and shop arrays, screenState) carry every result the assertions read, so the tests
 * run in name order and each one builds its own starting state. The helpers shop, playOn, jump,
 * stepOnto and chop hold the waiting logic that the tests would otherwise repeat.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 20 (shops) and 21 (story) through the game's own scripts; helpers from MenuSaveTest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopStoryTest {
    /**
     * Key codes passed to keyPressed and Phone.press; the digit and '#'/'*' keys are sent as their
     * chars further down.
     */
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    /** The live sprites of the types from..to. */
    static List<Sprite> sprites(int from, int to) {
        // Only indices below spriteCount are live table entries, so the stream stops there and
        // also drops sprites already flagged dead.
        return Arrays.stream(GameCanvas.sprites, 0, GameCanvas.spriteCount).filter(s -> s.type >= from && s.type <= to && !s.dead)
                .collect(Collectors.toList());
    }

    /** Walks into the merchant `name` (put just below the player) and talks until its shop opens. */
    static void shop(GameCanvas g, String name, int state) throws Exception {
        // The merchant is found by name, so a missing one fails with a null pointer at the next
        // line and not through an assertion.
        Sprite p = GameCanvas.player, m = g.findSpriteByName(name);
        // Types 1 to 4 are cleared off to x = -100, so the walk down meets only the merchant; that
        // moves the merchant too, which is why its position is set after this loop.
        for (Sprite s : sprites(1, 4)) {
            s.posX = -100; // the other people out of the way
        }
        // Ten pixels straight below the player, so holding DOWN for the waitState(8) period bumps
        // into it.
        m.posX = p.posX;
        m.posY = p.posY + 10;
        g.keyPressed(DOWN);
        MenuSaveTest.waitState(8);
        g.keyReleased(DOWN);
        // Answers every dialog until the wanted shop screen is up; the assert then checks that the
        // shop kind matches that state.
        Phone.talk(() -> GameCanvas.screenState == state);
        assertEquals(state, GameCanvas.shopKind);
    }

    /** Lets the game run on, through its dialogs, until script `name` has run to its end. */
    static void playOn(GameCanvas g, String name) throws Exception {
        // Idle means script `name` is loaded, the game is in state 6 and the script runner sits in
        // state 5; it is checked twice because it can already hold before a trigger has switched
        // scripts.
        BooleanSupplier idle = () -> name.equals(g.scriptFileName) && GameCanvas.screenState == 6 && GameCanvas.scriptState == 5;
        Phone.talk(idle);
        Phone.frames(2); // a trigger names its script before loading it: the next frame has it running
        Phone.talk(idle);
    }

    @Test
    public void job20_itemShopBuysAndSellsAtHalfPrice() throws Exception {
        GameCanvas g = MenuSaveTest.play(true);
        Sprite p = GameCanvas.player;
        p.gold = 100;
        GameCanvas.bagSlots = new byte[36];
        shop(g, "elder", 25);
        // The elder's page holds the six card ids 1 to 6.
        assertArrayEquals("the shop's cards", new byte[] {1, 2, 3, 4, 5, 6}, GameCanvas.shopPage);
        // Two RIGHT presses move the cursor from the bag panel to the shop panel.
        MenuSaveTest.keys(RIGHT, RIGHT);
        assertEquals("right panel", 1, GameCanvas.cursorPanel);
        Phone.press(FIRE);
        assertEquals("buy box", 28, GameCanvas.screenState);
        Phone.press(FIRE);
        // After the buy the shop screen (25) is back, slot 0 holds card 1, and gold has dropped by
        // that card's price from cardStats.
        assertEquals("bought for the price", Arrays.asList(25, 1, 1, 100 - GameCanvas.cardStats[0][5]),
                Arrays.asList((int) GameCanvas.screenState, (int) GameCanvas.bagSlots[0], (int) GameCanvas.armPage[0], p.gold));
        MenuSaveTest.keys(LEFT, LEFT);
        assertEquals(Arrays.asList(0, 0), Arrays.asList((int) GameCanvas.cursorPanel, GameCanvas.leftCursor));
        Phone.press(FIRE);
        assertEquals("sell box", 27, GameCanvas.screenState);
        Phone.press(FIRE);
        // The sum assumes a price of 10: 100 - 10 after buying, then + 5, half the price, on
        // selling, with the slot emptied again.
        assertEquals("sold for half", Arrays.asList(0, 100 - 10 + 5), Arrays.asList((int) GameCanvas.bagSlots[0], p.gold));
        // BACK leaves the shop, and the game must come back to play state 6.
        Phone.press(BACK);
        MenuSaveTest.waitState(6);
    }

    @Test
    public void job21_storyTriggersRunToTheEnding() throws Exception {
        GameCanvas g = MenuSaveTest.play(true);
        Sprite p = GameCanvas.player;
        p.hp = p.maxHp = 9999;
        List<Sprite> wood = sprites(24, 24);
        // All firewood but one is killed, and the script must not yet move on from /0.s with that
        // one left standing.
        Sprite last = wood.remove(wood.size() - 1);
        for (Sprite s : wood) {
            s.dead = true;
        }
        // Setting the count to 10 first shows that the count alone does not end the training while
        // a firewood still lives.
        g.firewoodCount = 10;
        Phone.frames(5);
        assertEquals("one firewood left", "/0.s", g.scriptFileName);
        g.firewoodCount = 9;
        last.posX = p.posX + 5; // in reach of the player's blow, whichever way he faces
        last.posY = p.posY + 4;
        Phone.press(FIRE);
        // Breaking the last firewood takes the count from 9 back to 10, which fires /01.s, and
        // that script puts card 6 in slot 0.
        MenuSaveTest.await(() -> g.firewoodCount == 10);
        playOn(g, "/01.s");
        MenuSaveTest.await(() -> GameCanvas.bagSlots[0] == 6);

        // Five presses of '3' step the selection from 0 up to item 5.
        MenuSaveTest.keys('3', '3', '3', '3', '3');
        assertEquals(5, g.selectedItem);
        Phone.press('#');
        // '#' uses the selected card, which teaches the first skill (level 1) and empties its
        // slot.
        MenuSaveTest.await(() -> g.skillLevels[0] == 1);
        assertEquals("card used", 0, GameCanvas.bagSlots[0]);
        Phone.press('*');
        assertEquals("/dialogendtra.s", g.scriptFileName);
        // The cast must take exactly skillTable[0][1] from a full mp bar.
        assertEquals("the lesson spends only its cost", p.maxMp - GameCanvas.skillTable[0][1], p.mp);
        playOn(g, "/1.s");
        assertEquals(Arrays.asList("/1.pak", "/1.s", "/boss1.map"), Arrays.asList(g.pakFileName, g.scriptFileName, GameCanvas.mapName));

        // sprites(5, 11) are the foes on the boss map; the first is kept alive so the check that
        // the script holds has a live enemy.
        List<Sprite> foes = sprites(5, 11);
        last = foes.remove(0);
        for (Sprite s : foes) {
            s.dead = true;
        }
        Phone.frames(5);
        assertEquals("one enemy left", "/1.s", g.scriptFileName);
        last.dead = true;
        // Killing the last foe has to bring up /dialogto2.s within 5000 ms.
        Phone.waitFor(() -> "/dialogto2.s".equals(g.scriptFileName), 5000);
        playOn(g, "/2.s");
        assertEquals(Arrays.asList("/2.pak", "/2.s", "/2.map"), Arrays.asList(g.pakFileName, g.scriptFileName, GameCanvas.mapName));
    }

    /** From 2.pak on: the exits of the 3.pak rooms, the two summoning bosses, the chief and the ending. */
    @Test
    public void job21b_laterTriggersRunThroughTheRoomsAndBossesToTheEnding() throws Exception {
        GameCanvas g = MenuSaveTest.play(true);
        Sprite p = GameCanvas.player;
        p.hp = p.maxHp = 9999;
        // jump skips the training and the first boss by loading their end scripts directly.
        jump(g, "/dialogendtra.s", "/1.s");
        jump(g, "/dialogto2.s", "/2.s");
        stepOnto(g, 13, 3, "/31.s");
        // On /room.map, blockMap[19][6] = 8 is the closed door tile that the kills below must
        // change.
        assertEquals(Arrays.asList("/3.pak", "/room.map", 8), Arrays.asList(g.pakFileName, GameCanvas.mapName, (int) g.blockMap[19][6]));
        // Tile index = row * mapCols + col, here row 5, col 17: the exit that stepOnto uses later
        // must not be registered yet.
        assertEquals("no exit while enemies live", -1, g.indexOfTile(5 * g.mapCols + 17));
        for (Sprite s : sprites(5, 10)) {
            s.dead = true;
        }
        Phone.frames(5);
        assertEquals("the door opens", 15, g.blockMap[19][6]);
        // The door script may run on several frames, but the exit name may be stored only once.
        assertArrayEquals("one exit, however often it is set", new String[] {"to30.s"}, g.objectNames);
        stepOnto(g, 17, 5, "/30.s");
        stepOnto(g, 10, 4, "/36.s");
        stepOnto(g, 16, 6, "/Boss2.s");

        Sprite bear = sprites(12, 12).get(0);
        bear.posX = p.posX + 40; // on screen: it acts
        // Fills the sprite table with dead summons until two slots are left, so the boss's
        // summoning runs close to the table's limit.
        while (GameCanvas.spriteCount < GameCanvas.sprites.length - 2) { // a long fight's dead summons
            g.addSprite(5, 7, 0, 0, "false").dead = true;
        }
        // Puts animTick at 290 of a 400-tick cycle: for 1234, 1234 % 400 = 34, so +656 gives 1890,
        // and 1890 % 400 = 290.
        GameCanvas.animTick += 690 - GameCanvas.animTick % 400; // just before tick 300 of a cycle
        MenuSaveTest.await(() -> !sprites(5, 9).isEmpty()); // four, less any that fell on one tile
        bear.dead = true;
        MenuSaveTest.await(() -> "/dialogto4.s".equals(g.scriptFileName));
        // When the bear dies, every summon of types 5 to 10 must die with it.
        assertEquals("its summons die with it", 0, sprites(5, 10).size());
        playOn(g, "/4.s");
        stepOnto(g, 13, 9, "/5.s");
        assertEquals(Arrays.asList("/5.pak", "/boss3.map"), Arrays.asList(g.pakFileName, GameCanvas.mapName));
        Sprite sage = sprites(13, 13).get(0);
        sage.posX = p.posX + 40;
        // Same arithmetic with 640, which lands on 240 of the cycle.
        GameCanvas.animTick += 640 - GameCanvas.animTick % 400; // just before tick 250
        // The sage must summon exactly one sprite of type 11 or 12.
        MenuSaveTest.await(() -> sprites(11, 12).size() == 1);
        sage.dead = true;
        playOn(g, "/dialogend.s");

        Sprite chief = sprites(10, 10).get(0);
        for (Sprite s : sprites(5, 9)) {
            s.dead = true;
        }
        // With the chief disabled it stays on the player's spot, and at hp 1 one strike kills it.
        chief.enabled = false; // stands still
        chief.hp = 1;
        chief.posX = p.posX;
        chief.posY = p.posY;
        Phone.press(FIRE);
        MenuSaveTest.await(() -> chief.dead);
        MenuSaveTest.waitState(12);
        String end = new Item("/5.pak").getText("/end.s");
        // The credit lines joined together must equal end.s from its second char up to the first
        // comma.
        assertEquals("ending text", end.substring(1, end.indexOf(',')), String.join("", g.creditLines));
        Phone.talk(() -> GameCanvas.screenState == 2); // fire, once the level-up flash is over
        // After the ending, the main menu (state 2) leaves player null.
        assertNull("back to the main menu", GameCanvas.player);
    }

    /** Loads script `name` of the current pack while the script is idle: the game's thread runs it. */
    static void jump(GameCanvas g, String name, String next) throws Exception {
        // executeCommand with "1" and a file name loads that script of the current pack; the
        // script thread then runs it.
        g.executeCommand("1" + name);
        playOn(g, next);
    }

    /** Steps right onto tile col, row from 1 px before it (PlayTest's job08b), then plays on. */
    static void stepOnto(GameCanvas g, int col, int row, String next) throws Exception {
        PlayTest.play();
        // For col 13, row 3 this puts the player at x = 191, y = 26.
        PlayTest.put(col * 16 - 17, row * 16 + 4 - 26);
        g.keyPressed(RIGHT);
        // Walking right stops once the script runner leaves its idle state 5, which means the
        // tile's trigger fired.
        MenuSaveTest.await(() -> GameCanvas.scriptState != 5);
        g.keyReleased(RIGHT);
        playOn(g, next);
    }

    /** A box opened while the shop slides away, then closed: the game still goes back to play. */
    @Test
    public void rule_shopLeftWithABoxOpenedOnTheWayReturnsToPlay() throws Exception {
        GameCanvas g = MenuSaveTest.play(true);
        shop(g, "elder", 25);
        // BACK starts the shop sliding away and FIRE opens the buy box before the slide ends.
        MenuSaveTest.keys(RIGHT, RIGHT, BACK, FIRE);
        assertEquals("buy box over the leaving shop", 28, GameCanvas.screenState);
        Phone.frames(40); // the shop has slid away meanwhile
        Phone.press(BACK);
        MenuSaveTest.waitState(6);
    }

    /** The chief killed by a spell, not a strike, runs the ending too. */
    @Test
    public void rule_chiefKilledBySpellRunsTheEnding() throws Exception {
        GameCanvas g = MenuSaveTest.play(true);
        jump(g, "/dialogendtra.s", "/1.s");
        jump(g, "/dialogto2.s", "/2.s");
        jump(g, "/to3.s", "/31.s");
        jump(g, "/dialogto4.s", "/4.s");
        jump(g, "/to5.s", "/5.s");
        // /dialogend.s is both loaded and awaited, since that script stays current while the chief
        // fight runs.
        jump(g, "/dialogend.s", "/dialogend.s");
        for (Sprite s : sprites(5, 9)) {
            s.dead = true;
        }
        Sprite p = GameCanvas.player, chief = sprites(10, 10).get(0);
        chief.enabled = false;
        chief.hp = 1;
        p.setDirection(7); // the shot flies down-left, through the chief
        // Centers the chief's hit box 20 px left of and 2 px above the player's center, so the
        // spell shot crosses it.
        chief.posX = p.posX + p.width / 2 - chief.boxOffsetX - chief.boxWidth / 2 - 20;
        chief.posY = p.posY + p.height / 2 - chief.boxOffsetY - chief.boxHeight / 2 - 2;
        // The skill is given directly and mp is filled, so '*' casts without the training.
        g.skillLevels[0] = 1;
        p.mp = p.maxMp;
        Phone.press('*');
        MenuSaveTest.await(() -> chief.dead);
        MenuSaveTest.waitState(12);
        Phone.talk(() -> GameCanvas.screenState == 2); // the ending's panel, then the main menu
    }

    /** After the training (gs 3) a tip comes once the frame counter passes 30, and it stays on the bar; so does a level-up line. */
    @Test
    public void rule_tipAndLevelUpLineAfterTheTrainingStayOnTheBar() throws Exception {
        GameCanvas g = MenuSaveTest.play(true);
        GameCanvas.player.hp = GameCanvas.player.maxHp = 9999;
        jump(g, "/dialogendtra.s", "/1.s");
        // Starting the counter at 25 makes the tip come due a few frames later, once it passes 30.
        g.tipCounter = 25;
        MenuSaveTest.await(() -> g.tipCounter > 30);
        String tip = g.messageText;
        assertTrue(tip, Arrays.asList(GameCanvas.tipTexts).contains(tip));
        MenuSaveTest.await(() -> g.messageY == 0); // fully in view
        Phone.frames(5);
        // assertSame proves that the tip string was not swapped for another tip while it stayed
        // shown.
        assertSame("the same tip", tip, g.messageText);

        PlayTest.play();
        Sprite p = PlayTest.p, imp = PlayTest.reach(PlayTest.foe(7, 1));
        // Exp is set exactly imp.attack short of the level's total cost, so the strike that
        // follows has to bring the level-up line.
        p.exp = g.totalCostForLevel(p.level) - imp.attack;
        PlayTest.fire();
        MenuSaveTest.await(() -> g.messageText.startsWith("沉香升为"));
        String line = g.messageText;
        // The line must outlast the level-up flash.
        MenuSaveTest.await(() -> !g.flashOn);
        Phone.frames(5);
        assertSame("the level-up line", line, g.messageText);
    }

    /** A new game after a left training starts it afresh: its firewood count, and the lesson's flags once /01.s gave the card. */
    @Test
    public void rule_aNewGameStartsTheTrainingAfresh() throws Exception {
        GameCanvas g = MenuSaveTest.play(true);
        chop(1);
        // Quits to the main menu through the pause menu in the middle of the training.
        MenuSaveTest.keys(BACK, DOWN, DOWN, DOWN, FIRE); // 退出游戏
        MenuSaveTest.play(true);
        chop(1);
        // After one chop in the new game the count is 1, not 2.
        assertEquals("counted afresh", 1, g.firewoodCount);
        chop(9);
        playOn(g, "/01.s");
        MenuSaveTest.await(() -> GameCanvas.bagSlots[0] == 6);
        MenuSaveTest.play(true); // 退出游戏 off /0.s, then a new game
        PlayTest.play();
        int x = PlayTest.p.posX;
        PlayTest.hold(RIGHT, 3);
        // The hero must walk again in a new game started after /01.s gave the card.
        assertNotEquals("the hero walks", x, PlayTest.p.posX);
    }

    /** Breaks n firewood with the fire key. */
    static void chop(int n) throws Exception {
        PlayTest.play();
        // HX, HY is PlayTest's fixed spot; facing 7 lets each hit reach firewood type 24.
        PlayTest.put(PlayTest.HX, PlayTest.HY);
        PlayTest.p.setDirection(7);
        for (int i = 0; i < n; i++) {
            Sprite w = PlayTest.hit(24);
            MenuSaveTest.await(() -> w.dead);
        }
    }

    /** The equipment shop lists by level; buying checks the money and the room; selling pays half. */
    @Test
    public void rule_equipmentShopListsByLevelAndChecksMoneyAndRoom() throws Exception {
        GameCanvas g = MenuSaveTest.play(true);
        Sprite p = GameCanvas.player;
        p.level = 6;
        p.gold = 5;
        // Copying into 36 bytes pads with zeros, so only slot 0 holds item 2.
        GameCanvas.bagItems = Arrays.copyOf(new byte[] {2}, 36); // silver band, price 30
        shop(g, "maiden", 26);
        byte[] list = new byte[6];
        for (int i = 0; i < 6; i++) {
            // shopPage stores item ids plus one, so the level-6 list is rebuilt from row 1 of
            // shopItemIds.
            list[i] = (byte) (GameCanvas.shopItemIds[1][i] + 1);
        }
        assertArrayEquals("the list above level 5", list, GameCanvas.shopPage);
        assertEquals(2, GameCanvas.bagPage[0]);
        MenuSaveTest.keys(RIGHT, RIGHT, FIRE, FIRE);
        assertEquals("not enough gold", 29, GameCanvas.screenState);
        Phone.press(FIRE);
        assertEquals(26, GameCanvas.screenState);
        // A refused buy leaves both the gold and bag slot 1 as they were.
        assertEquals(Arrays.asList(5, 0), Arrays.asList(p.gold, (int) GameCanvas.bagItems[1]));
        MenuSaveTest.keys(LEFT, LEFT, FIRE, FIRE);
        // Selling item 2 pays half its itemStats price, 5 + 15 for the price of 30, and empties
        // slot 0.
        assertEquals("sold for half", Arrays.asList(5 + GameCanvas.itemStats[1][5] / 2, 0), Arrays.asList(p.gold, (int) GameCanvas.bagItems[0]));
        // Every slot is set to item 1, so the buy fails on room even with 1000 gold.
        Arrays.fill(GameCanvas.bagItems, (byte) 1);
        p.gold = 1000;
        MenuSaveTest.keys(RIGHT, RIGHT, FIRE, FIRE);
        assertEquals("box full", 31, GameCanvas.screenState);
        Phone.press(FIRE);
        assertEquals(Arrays.asList(26, 1000), Arrays.asList((int) GameCanvas.screenState, p.gold));
        Phone.press(BACK);
        MenuSaveTest.waitState(6);
    }
}
