/*
 * Drives the game through the emulated phone: each test takes the shared running GameCanvas from
 * Phone, presses keys, waits for frames captured by Phone.next and checks screen pixels and
 * GameCanvas statics. The jobs cover the intro, menu cursor, sound toggle, help and about, and
 * exit; the rules check wrapText, script variables, conditions and script flow. All tests share
 * static game state, so each sets what it relies on, such as onOffIndex or the variable list,
 * instead of trusting the test before it.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu jobs and the script rules, played on the one booted MIDlet (see Phone). The names fix
 * the order: the exit job destroys the MIDlet and the game loop stops with it, so it runs last;
 * whatever needs the running loop belongs in this class, before it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    @Test
    public void job1_logoThenBlinkingIntroThenMenuWithMusic() throws Exception {
        GameCanvas g = Phone.game();
        // The prompt band of the intro: the yellow prompt shows two ticks and hides two.
        boolean shown = false, hidden = false;
        long end = System.currentTimeMillis() + 3000;
        // Samples painted frames in state 2 until both a shown and a hidden prompt have been seen,
        // giving up after 3 seconds.
        while (!(shown && hidden) && System.currentTimeMillis() < end) {
            Phone.Shot s = Phone.next(() -> GameCanvas.screenState == 2);
            // The prompt band is 40 pixels tall, starting 52 pixels above the bottom of the
            // screen.
            boolean on = Phone.yellowCount(s.px, 0, GameCanvas.screenHeight - 52, GameCanvas.screenWidth, 40) > 0;
            // Ticks 0 and 1 of each group of four show it and 2 and 3 hide it: tick 6 gives 2,
            // hidden.
            assertEquals("prompt at tick " + s.tick, s.tick % 4 < 2, on);
            shown |= on;
            hidden |= !on;
        }
        assertTrue("prompt blinks", shown && hidden);
        // The trail lists painted states in order, so the logo (1) came before the intro (2).
        assertEquals("painted states", Arrays.asList(1, 2), Phone.trail().subList(0, 2));
        assertTrue("logo painted on white", Phone.logoOnWhite);
        assertEquals("the layout of the phone's 220-pixel screen", 2, GameCanvas.menuMode);
        assertNotNull("music player", g.bgmPlayer);
        assertEquals("music playing", Player.STARTED, g.bgmPlayer.getState());
        // Keypad 5 leaves the intro for the menu (state 4) at once, and the next painted frame is
        // a menu frame.
        Phone.press('5');
        assertEquals(4, GameCanvas.screenState);
        Phone.next(() -> GameCanvas.screenState == 4);
        assertEquals(Arrays.asList(1, 2, 4), Phone.trail().subList(0, 3));
    }

    @Test
    public void job2_menuCursorWrapsAndContinueShowsNoRecord() throws Exception {
        GameCanvas g = Phone.menu();
        Phone.press(Phone.UP);
        // Up from the first row wraps to row 5, so the menu has six rows.
        assertEquals(5, g.menuCursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, g.menuCursor);
        Phone.press(Phone.DOWN);
        assertEquals(1, g.menuCursor);
        // With no save, the continue row shows noRecordText.
        assertFalse("no save yet", g.canSave);
        Phone.Shot s = Phone.next(() -> g.menuCursor == 1);
        assertTrue("continue row shows the no-record label", Phone.rowShows(s, 1, GameCanvas.noRecordText));
    }

    @Test
    public void job3_soundEntryTogglesMusicAndTheSettingIsStored() throws Exception {
        GameCanvas g = Phone.menu();
        // Sound is forced on first, so the first fire turns it off whatever earlier tests left.
        GameCanvas.onOffIndex = 1;
        // Two steps down from the first row reach row 2, the sound entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("sound off", 0, GameCanvas.onOffIndex);
        assertNotEquals("music stopped", Player.STARTED, g.bgmPlayer.getState());
        Phone.Shot s = Phone.next(() -> GameCanvas.onOffIndex == 0);
        assertTrue("label off", Phone.rowShows(s, 2, GameCanvas.mainMenuItems[2] + "关"));
        g.saveSoundSetting();
        // Overwritten before loading, so the assertion proves the value came from the store.
        GameCanvas.onOffIndex = 1;
        g.loadSoundSetting();
        assertEquals("off read back", 0, GameCanvas.onOffIndex);

        Phone.press(Phone.FIRE);
        assertEquals("sound on", 1, GameCanvas.onOffIndex);
        assertEquals("music playing", Player.STARTED, g.bgmPlayer.getState());
        s = Phone.next(() -> GameCanvas.onOffIndex == 1);
        assertTrue("label on", Phone.rowShows(s, 2, GameCanvas.mainMenuItems[2] + "开"));
        g.saveSoundSetting(); // now over the stored record
        GameCanvas.onOffIndex = 0;
        g.loadSoundSetting();
        assertEquals("on read back", 1, GameCanvas.onOffIndex);
    }

    @Test
    public void job4_helpAndAboutOpenTheirTextAndBackOrFireReturns() throws Exception {
        GameCanvas g = Phone.menu();
        // Three steps down reach row 3, help.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("help open", 3, GameCanvas.screenState);
        assertText(GameCanvas.storyAndHelpTexts[0]);
        Phone.waitFor(() -> g.scrollOffset < 0, 3000); // the long help text scrolls up
        Phone.press(Phone.BACK);
        assertEquals("back to the menu", 4, GameCanvas.screenState);

        // Back leaves the cursor on help, so one step down reaches about.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("about open", 3, GameCanvas.screenState);
        assertText(GameCanvas.storyAndHelpTexts[1]);
        Phone.press(Phone.FIRE);
        assertEquals("fire back to the menu", 4, GameCanvas.screenState);
        // Leaving a text screen clears the wrapped lines.
        assertNull(GameCanvas.dialogLines);
    }

    private static void assertText(String text) {
        String[] lines = GameCanvas.dialogLines;
        assertTrue("wrapped into lines", lines.length > 1);
        // Newlines only break lines and are dropped; every other character must survive wrapping
        // in order.
        assertEquals(text.replace("\n", ""), String.join("", lines));
    }

    /** Help and about rest on wrapText: no line runs past the width asked for, no character is lost. */
    @Test
    public void rule_wrapTextKeepsLinesWithinTheWidth() throws Exception {
        Phone.game();
        // Wraps 20 pixels narrower than the screen.
        int width = GameCanvas.screenWidth - 20;
        for (String text : GameCanvas.storyAndHelpTexts) {
            String[] lines = GameCanvas.wrapText(text, width);
            assertEquals(text.replace("\n", ""), String.join("", lines));
            for (String line : lines) {
                int w = 0; // measured as wrapText measures, char by char
                for (char c : line.toCharArray()) {
                    w += GameCanvas.font.charWidth(c);
                }
                assertTrue(w + " px: " + line, w <= width);
            }
        }
    }

    @Test
    public void script1_variablesAndAssignments() throws Exception {
        GameCanvas g = Phone.game();
        // Cleared first so variables from other tests cannot change the results.
        g.clearVariables();
        g.executeCommand("?a,17");
        g.executeCommand("?b,5");
        g.executeCommand("?r,0");
        // Integer arithmetic: 17 / 5 is 3 and 17 % 5 is 2.
        String[][] cases = {{":r = a + b", "22"}, {":r = a - b", "12"}, {":r = a * b", "85"}, {":r = a / b", "3"},
                {":r = a % b", "2"}, {":r = b + 3", "8"}, {":r = b", "5"}, {":r = 40", "40"}};
        for (String[] c : cases) {
            g.executeCommand(c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), g.getVariableValue("r"));
        }
        assertEquals("operands unchanged", 17, g.getVariableValue("a"));
        // A space after the comma is allowed.
        g.executeCommand("?c, 9");
        assertEquals("a space before the number", 9, g.getVariableValue("c"));
    }

    @Test
    public void script2_conditions() throws Exception {
        GameCanvas g = Phone.game();
        g.clearVariables();
        g.addVariable("a", 5);
        g.addVariable("b", 7);
        // From these cases: "!" means not equal, "]" at least (a]5 holds with a 5, a]6 fails) and
        // "[" at most (b[6 fails with b 7).
        for (String c : new String[] {"a<7", "a<b", "a=5", "b>a", "a!6", "a]5", "b]5", "a[5", "a[6", "a=5 && b=7", "a=4 || b=7"}) {
            assertTrue(c, g.evaluateCondition(c));
        }
        for (String c : new String[] {"a<5", "b<a", "a=6", "a>5", "a!5", "a]6", "b[6", "a=5 && b=8", "a=4 || b=8"}) {
            assertFalse(c, g.evaluateCondition(c));
        }
    }

    /**
     * A script file run by the game loop: a false ";" skips to "<", "=" jumps to a label (forward,
     * and back in a loop), and ">" stops it (scriptState 5) before the last line.
     */
    @Test
    public void script3_skipsJumpsAndStops() throws Exception {
        GameCanvas g = Phone.game();
        g.clearVariables();
        // The test pack replaces mainPak, so the script named by the command is read from /t1.pak;
        // the static stays set for the tests after this one.
        GameCanvas.mainPak = new Item("/t1.pak");
        g.executeCommand("1/flow.s");
        // The script runs on the game loop, so the test waits up to 5 seconds for it to stop.
        Phone.waitFor(() -> GameCanvas.scriptState == 5, 5000);
        assertEquals("loop ran until n=3", 3, g.getVariableValue("n"));
        assertEquals("only the true block ran; the jump and the stop skipped 99 and 77", 10, g.getVariableValue("hit"));
    }

    @Test
    public void z_job5_exitSavesTheSoundSettingAndClosesTheMidlet() throws Exception {
        GameCanvas g = Phone.menu();
        GameCanvas.onOffIndex = 1;
        // Deleting the store first makes the saved setting its first record, id 1.
        try {
            RecordStore.deleteRecordStore("SND");
        } catch (RecordStoreNotFoundException none) {
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // sound off
        assertEquals(0, GameCanvas.onOffIndex);
        // Three more steps down from the sound entry reach row 5, exit.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        MIDlet midlet = iApp.instance;
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 3000); // notifyDestroyed reached the emulator
        assertNull("music released", g.bgmPlayer);
        RecordStore snd = RecordStore.openRecordStore("SND", false);
        // The setting is stored as a single byte, 0 for off.
        assertArrayEquals("stored setting", new byte[] {0}, snd.getRecord(1));
        snd.closeRecordStore();
        GameCanvas.onOffIndex = 1;
        // A fresh load reads the stored off setting back over the forced on value.
        g.loadSoundSetting(); // what the next start reads
        assertEquals(0, GameCanvas.onOffIndex);
    }
}
