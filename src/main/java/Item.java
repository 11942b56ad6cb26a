/*
 * Reads entries of a pack from the classpath. Every reader goes through open, which joins the pack
 * path and the entry name; getText and getImage build on getBytes. A missing entry or a read error
 * comes back as -1 or null, never as an exception. release clears the path, so every later call
 * finds nothing.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource pack. A pack is a directory of classpath resources named after the pack: entry
 * "/spr.spr" of pack "/m.pak" is the resource "/m.pak/spr.spr" (src/main/resources/m.pak/spr.spr).
 * Text entries are UTF-8, with "\r\n" line ends for scripts. After release the pack finds and
 * reads nothing.
 */
public class Item {
    /**
     * The prefix of every resource name; null after release.
     */
    private String path;

    public Item(String name) {
        path = name;
    }

    // Opens an entry, or returns null when it is missing or the pack is released.
    private InputStream open(String name) {
        if (path == null || name == null) {
            return null;
        }
        // No separator is added, so an entry name carries its own leading slash.
        return getClass().getResourceAsStream(path + name);
    }

    /**
     * Returns 0 when the entry exists and -1 when it does not.
     */
    public int findEntry(String name) {
        InputStream in = open(name);
        if (in == null) {
            return -1;
        }
        try {
            // The stream is opened only to test that the entry exists; a failure to close it does
            // not change the answer.
            in.close();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns the entry's bytes, or null when it is missing or cannot be read.
     */
    public byte[] getBytes(String name) {
        InputStream in = open(name);
        if (in == null) {
            System.out.println(new StringBuffer().append("Not find ").append(path).append(name).toString());
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read gives no more bytes; a 2500-byte entry takes reads
            // of 1024, 1024 and 452.
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any read error drops what was read so far.
            return null;
        }
    }

    /**
     * Returns the entry decoded as UTF-8, or null when it is missing or cannot be read.
     */
    public String getText(String name) {
        byte[] data = getBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default charset if UTF-8 decoding throws.
            return new String(data);
        }
    }

    /**
     * Returns the entry as an image, or null when it is missing or not an image.
     */
    public Image getImage(String name) {
        byte[] data = getBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public void release() {
        path = null;
    }
}
