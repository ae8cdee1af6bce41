/*
 * Tests IconCacheReader by building a cache file in memory with a DataOutputStream, writing it to
 * the fixed cache path, and checking the key-to-Bitmap map that getBitmapFromCacheFile returns.
 * Each test appends entries through entry(), then read() writes all bytes at once and parses them.
 * The After hook deletes the file so no test sees another's data.
 */
package com.aliyun.theme.jar.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconCacheReaderTest {
    /**
     * getBitmapFromCacheFile takes no path, so every test writes its bytes to this location.
     */
    private static final File CACHE = new File("/data/system/auitheme/iconscache/icon.dat");
    /**
     * The entry type field holds a Bitmap.Config ordinal.
     */
    private static final int ARGB_8888 = Bitmap.Config.ARGB_8888.ordinal();

    private final ByteArrayOutputStream file = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(file);

    @After
    public void removeCache() {
        CACHE.delete();
    }

    @Test
    public void keyJoinsTrimmedParts() {
        // Surrounding spaces are trimmed, and the null second part adds nothing between the two =
        // signs.
        assertEquals("com.a==3", IconCacheReader.getIconKey(" com.a ", null, 3));
    }

    @Test
    public void readsEachIconUnderItsKey() throws IOException {
        entry("a", ARGB_8888, 2, 4);
        entry("b", ARGB_8888, 2, 4);
        Map<String, Bitmap> icons = read();
        assertEquals(Set.of("a", "b"), icons.keySet());
        assertIcon(icons, "a", 2);
        assertIcon(icons, "b", 2);
    }

    @Test
    public void failuresKeepTheEntriesReadBefore() throws IOException {
        // The previous test's file was deleted, so with no file the reader returns an empty map
        // instead of throwing.
        assertTrue(IconCacheReader.getBitmapFromCacheFile().isEmpty());

        entry("good", ARGB_8888, 2, 4);
        // Type 99 is no valid config ordinal, so reading stops here and "after" is lost too.
        entry("bad", 99, 2, 4);
        entry("after", ARGB_8888, 2, 4);
        assertEquals(Set.of("good"), read().keySet());
    }

    @Test
    public void cutEntryIsLeftOut() throws IOException {
        entry("good", ARGB_8888, 2, 4);
        // The header promises 4 pixels but only 2 follow, so the file ends mid-entry.
        entry("cut", ARGB_8888, 2, 2);
        Map<String, Bitmap> icons = read();
        assertEquals(Set.of("good"), icons.keySet());
        assertIcon(icons, "good", 2);
    }

    @Test
    public void readsIconsOfEverySize() throws IOException {
        entry("small", ARGB_8888, 2, 4);
        // A 3x3 entry between 2x2 ones checks that the reader advances by each entry's own pixel
        // count.
        entry("big", ARGB_8888, 3, 9);
        entry("after", ARGB_8888, 2, 4);
        Map<String, Bitmap> icons = read();
        assertIcon(icons, "small", 2);
        assertIcon(icons, "big", 3);
        assertIcon(icons, "after", 2);
    }

    /** Writes an entry of a square icon, with only the first {@code written} of its pixels. */
    private void entry(String key, int type, int size, int written) throws IOException {
        // A 12-byte zero header is written once, before the first entry.
        if (file.size() == 0) {
            out.write(new byte[12]);
        }
        out.writeInt(1);
        out.write(key.getBytes());
        // The key is zero-padded to 200 bytes, which assumes a single-byte-per-char key shorter
        // than 200.
        out.write(new byte[200 - key.length()]);
        // Seven header ints follow; for size 3 the fifth is 12 and the last is 36, the total pixel
        // byte count.
        for (int value : new int[] {type, 160, size, size, 4 * size, 0, 4 * size * size}) {
            out.writeInt(value);
        }
        for (int i = 0; i < written; i++) {
            out.writeInt(pixel(key, i));
        }
    }

    private Map<String, Bitmap> read() throws IOException {
        CACHE.getParentFile().mkdirs();
        Files.write(CACHE.toPath(), file.toByteArray());
        return IconCacheReader.getBitmapFromCacheFile();
    }

    private static int pixel(String key, int i) {
        // For key "a" and index 1 this gives 0xFF006101, so a pixel in the wrong icon or position
        // fails the check.
        return 0xFF000000 | key.charAt(0) << 8 | i;
    }

    private static void assertIcon(Map<String, Bitmap> icons, String key, int size) {
        Bitmap icon = icons.get(key);
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        for (int i = 0; i < size * size; i++) {
            // Pixel i sits at column i % size and row i / size, so pixels are stored row by row.
            assertEquals(pixel(key, i), icon.getPixel(i % size, i / size));
        }
    }
}
