/*
 * Checks the pack reader Item against classpath resources, using two packs that hold an entry of
 * the same name. Each test builds Item objects on a pack path and reads entries by name as bytes,
 * text and images. It then checks that missing entries, non-image entries and a released pack give
 * -1 or null. Phone.game() must run first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The pack reader: entry "/x" of pack "/p.pak" is the classpath resource "/p.pak/x". */
public class ItemPackTest {

    @Test
    public void readsEntriesOfItsOwnPackAsBytesTextAndImages() throws Exception {
        Phone.game(); // images need the emulator's device
        Item one = new Item("/t1.pak"), two = new Item("/t2.pak");
        // A found entry gives its index, here 0; a missing one gives -1, as the second test shows.
        assertEquals(0, one.findEntry("/i.png"));
        // 1528 bytes: more than one read buffer
        assertArrayEquals(resource("/t1.pak/i.png"), one.getBytes("/i.png"));
        assertEquals("第一包\r\n", one.getText("/s.txt"));
        assertEquals("the same entry name in another pack", "第二包", two.getText("/s.txt"));
        Image image = one.getImage("/i.png");
        assertEquals(24, image.getWidth());
        assertEquals(20, image.getHeight());
    }

    @Test
    public void missingEntriesAndReleasedPacksGiveNothing() throws Exception {
        Phone.game();
        Item pack = new Item("/t1.pak");
        assertEquals(-1, pack.findEntry("/none.png"));
        assertEquals(-1, new Item("/t2.pak").findEntry("/i.png"));
        assertNull(pack.getBytes("/none.png"));
        assertNull(pack.getText("/none.txt"));
        assertNull(pack.getImage("/none.png"));
        assertNull("not an image", pack.getImage("/s.txt"));
        pack.release();
        assertEquals(-1, pack.findEntry("/i.png"));
        assertNull(pack.getBytes("/i.png"));
        assertNull(pack.getText("/s.txt"));
    }

    /**
     * Reads a whole resource through a 4096-byte buffer to get the expected bytes for getBytes.
     * The loop stops when read returns -1 or 0.
     */
    private static byte[] resource(String name) throws Exception {
        try (InputStream in = ItemPackTest.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
