/*
 * Boots the MIDlet once per JVM and gives the tests key presses, waits and frame checks. game()
 * starts MicroEmulator's headless runner on a daemon thread, waits for iApp.game, adds painted()
 * as the display's repaint listener and waits past the logo states. Later calls return the same
 * canvas. painted() runs on the emulator thread for every frame: it logs state changes, notes a
 * logo on white, and copies the frame into a Shot when a condition set by next() holds. Tests poll
 * through waitFor.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * The real MIDlet iApp, booted once per JVM in MicroEmulator's headless device and shared by the
 * tests. Paint runs on the emulator's event thread; a repaint listener watches every painted frame.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;
    /**
     * Guarded by its own lock, because painted() adds to it on the emulator thread while tests
     * copy it.
     */
    private static final List<Integer> trail = new ArrayList<>();
    /** Set when a logo frame (state 1) was painted on white. */
    static volatile boolean logoOnWhite;

    /** A painted frame: its pixels (screenWidth x screenHeight) and the animTick it was painted at. */
    static final class Shot {
        int[] px;
        int tick;
    }

    /** The screen states of the painted frames so far, in order, repeats dropped. */
    static List<Integer> trail() {
        synchronized (trail) {
            return new ArrayList<>(trail);
        }
    }

    /**
     * Set by next() and cleared by painted() after one grab. Both threads use it, so it is
     * volatile.
     */
    private static volatile BooleanSupplier wanted;
    private static volatile Shot shot;
    /**
     * Read and written only inside the synchronized game(), so the boot runs once.
     */
    private static boolean booted;

    static synchronized GameCanvas game() throws Exception {
        if (!booted) {
            booted = true;
            Thread t = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"}));
            t.setDaemon(true);
            t.start();
            // GameCanvas is not touched before the MIDlet made it: its fonts need the device.
            waitFor(() -> iApp.game != null, 10000);
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            // The display's context field is private, so reflection is used to reach the component
            // that takes repaint listeners.
            Field context = display.getClass().getDeclaredField("context");
            context.setAccessible(true);
            ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(Phone::painted);
            // States 2 and up come after the logo (state 1), which painted() can watch from here
            // on.
            waitFor(() -> GameCanvas.screenState >= 2, 10000);
        }
        return iApp.game;
    }

    private static void painted(MutableImage img) {
        int state = GameCanvas.screenState;
        synchronized (trail) {
            // A state is added only when it differs from the last one, so a run of frames in one
            // state appears once.
            if (trail.isEmpty() || trail.get(trail.size() - 1) != state) {
                trail.add(state);
            }
        }
        BooleanSupplier w = wanted;
        boolean grab = w != null && w.getAsBoolean();
        // Pixels are read only for logo frames or a wanted frame.
        if (state != 1 && !grab) {
            return;
        }
        int[] px = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        img.getRGB(px, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // A white top-left pixel on a logo frame counts as the logo on white.
        if (state == 1 && (px[0] & 0xffffff) == 0xffffff) {
            logoOnWhite = true;
        }
        if (grab) {
            Shot s = new Shot();
            s.px = px;
            s.tick = GameCanvas.animTick;
            // wanted is cleared before shot is set, so each next() call receives exactly one
            // frame.
            wanted = null;
            shot = s;
        }
    }

    /** The next frame painted while the condition holds. */
    static Shot next(BooleanSupplier when) throws Exception {
        // shot is reset first, so a frame grabbed for an earlier call is never returned. Fails
        // after 3 s.
        shot = null;
        wanted = when;
        waitFor(() -> shot != null, 3000);
        return shot;
    }

    static void waitFor(BooleanSupplier cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(2);
        }
    }

    /** A key press held until the game loop has handled it, then released. */
    static void press(int code) throws Exception {
        GameCanvas g = game();
        g.keyPressed(code);
        // keyPending going false is the sign that the loop has read the press. Only then is the
        // key released.
        waitFor(() -> !g.keyPending, 3000);
        g.keyReleased(code);
    }

    /** The main menu (state 4) with the cursor on the first entry. */
    static GameCanvas menu() throws Exception {
        GameCanvas g = game();
        // From state 2 or 3, one back reaches the main menu. Any state other than 4 after that
        // fails.
        if (GameCanvas.screenState == 2 || GameCanvas.screenState == 3) {
            press(BACK);
        }
        if (GameCanvas.screenState != 4) {
            throw new AssertionError("not at the main menu: state " + GameCanvas.screenState);
        }
        g.menuCursor = 0;
        return g;
    }

    /** The pure yellow pixels (text colour) in a w x h box of a frame. */
    static int yellowCount(int[] px, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((px[j * GameCanvas.screenWidth + i] & 0xffffff) == 0xffff00) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Whether main-menu row `row` of the frame shows `text`, where the menu puts a selected row. */
    static boolean rowShows(Shot s, int row, String text) {
        // Centred horizontally, with rows from y 50 spaced a font height plus 2. For example, row
        // 1 of a 14-pixel font is at 66.
        int w = GameCanvas.font.stringWidth(text), h = GameCanvas.font.getHeight();
        return textAt(s, (GameCanvas.screenWidth - w) / 2, 50 + row * (h + 2), text, 0xffff00);
    }

    /** Whether the frame shows text in colour rgb at x, y: the font's glyph pixels and no others. */
    static boolean textAt(Shot s, int x, int y, String text, int rgb) {
        int w = GameCanvas.font.stringWidth(text), h = GameCanvas.font.getHeight(), n = 0;
        Image ref = Image.createImage(w, h);
        Graphics gr = ref.getGraphics();
        gr.setFont(GameCanvas.font);
        gr.setColor(0);
        gr.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] r = new int[w * h];
        ref.getRGB(r, 0, w, 0, 0, w, h);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = r[j * w + i] & 0xffffff; // full, none or part (smoothed edge) of a glyph
                boolean got = (s.px[(y + j) * GameCanvas.screenWidth + x + i] & 0xffffff) == rgb;
                // Fails where a solid glyph pixel lacks the colour or a blank pixel has it.
                // Smoothed edge pixels may be either.
                if (c == 0 && !got || c == 0xffffff && got) {
                    return false;
                }
                n += c == 0 ? 1 : 0;
            }
        }
        // n counts solid glyph pixels, so text that draws none of them is not a match.
        return n > 0;
    }

    /** Pages through dialogs (once typed out) and text panels until the condition holds. */
    static void talk(BooleanSupplier until) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("stuck in state " + GameCanvas.screenState + " script " + iApp.game.scriptFileName);
            }
            // Fire is pressed only once a dialog (8) is fully typed, or on a text panel (12).
            // Gives up after 40 s, naming the state and the script.
            if (GameCanvas.screenState == 8 && iApp.game.dialogDone || GameCanvas.screenState == 12) {
                press(FIRE);
            }
            Thread.sleep(5);
        }
    }

    /** n ticks of the game loop on. */
    static void frames(int n) throws Exception {
        // Waits until animTick is n past its value now, for at most 5 s.
        int t = GameCanvas.animTick + n;
        waitFor(() -> GameCanvas.animTick >= t, 5000);
    }
}
