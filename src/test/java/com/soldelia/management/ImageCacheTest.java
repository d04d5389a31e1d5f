/*
 * Checks two image caches under Robolectric. MemoryCache has a size budget counted in kilobytes,
 * evicts the least recently used entry and keeps an existing entry when a key is put again.
 * FileCache prunes a folder by file age and total size, and drops a file whose length does not
 * match the asked size. The FileCache tests build files of a chosen length and modification time
 * in a temporary folder, and tearDown releases whichever FileCache a test made.
 */
package com.soldelia.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    /**
     * A long, so products such as 20 * MB are computed in long arithmetic; 1024 * 1024 itself fits
     * in an int.
     */
    private static final long MB = 1024 * 1024;

    /**
     * JUnit creates the folder before each test and deletes it afterwards, so every FileCache test
     * starts from an empty directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept in a field so tearDown can release it even when an assertion fails partway through a
     * test.
     */
    private FileCache fileCache;

    @After
    public void tearDown() {
        // Stays null in the MemoryCache tests, which never create a FileCache.
        if (fileCache != null) {
            fileCache.release();
        }
    }

    @Test
    public void memoryCacheCountsKilobytesAndEvictsLeastRecentlyUsed() {
        // Each 64x64 ARGB bitmap takes 16 KB; the budget holds two of them.
        MemoryCache cache = new MemoryCache(32);
        Bitmap first = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The test expects put to answer true when the entry is added.
        assertTrue(cache.put("first", first));
        assertTrue(cache.put("second", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        // The count is in kilobytes: 16 + 16 = 32, exactly the budget of 32, so nothing has been
        // evicted yet.
        assertEquals(32, cache.getSize());

        assertFalse("an existing entry is kept", cache.put("first", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // The == compares references, so the stored bitmap must still be the original and not the
        // 1x1 one; this get also counts as a use of "first".
        assertTrue(cache.get("first") == first);

        // "first" was used last, so "second" goes when a third one comes in.
        cache.put("third", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // A third 16 KB bitmap would bring the total to 48 KB, over the budget of 32, so one entry
        // must go.
        assertNull(cache.get("second"));
        assertNotNull(cache.get("first"));
        assertNotNull(cache.get("third"));

        cache.clear();
        // After clear the test expects the size to be 0.
        assertEquals(0, cache.getSize());
    }

    @Test
    public void memoryCacheCountsTinyBitmapsAsOneKilobyte() {
        MemoryCache cache = new MemoryCache(10);
        // A 2x2 ARGB bitmap is 16 bytes; the test expects it to count as 1 KB, not as the 0 that
        // 16 / 1024 would give.
        cache.put("tiny", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertEquals(1, cache.getSize());
    }

    @Test
    public void fileCacheKeepsFilesUnderTheLimit() throws IOException {
        File dir = folder.newFolder("cache");
        // The file is an hour old, yet it is expected to stay: 10 MB is below the 50 MB the next
        // test works with, so age alone does not trigger pruning.
        File old = file(dir, "old", 10 * MB, System.currentTimeMillis() - 3600000L);
        fileCache = new FileCache(dir.getAbsolutePath());
        fileCache.pruneCaches();
        assertTrue(old.exists());
    }

    @Test
    public void fileCachePrunesOldFilesThenTheOldestHalf() throws IOException {
        File dir = folder.newFolder("cache");
        long now = System.currentTimeMillis();
        // The four files come to 80 MB, over the limit, so pruning runs.
        File stale = file(dir, "stale", 20 * MB, now - 3600000L);
        File a = file(dir, "a", 20 * MB, now - 60000L);
        File b = file(dir, "b", 20 * MB, now - 40000L);
        File c = file(dir, "c", 20 * MB, now - 20000L);
        fileCache = new FileCache(dir.getAbsolutePath());
        fileCache.pruneCaches();

        assertFalse("untouched for over five minutes", stale.exists());
        // 60 MB remain, still over 50 MB: the oldest one of three goes.
        assertFalse(a.exists());
        // Half of three files is expected to round down to one, so b and c, 40 MB together, stay.
        assertTrue(b.exists());
        assertTrue(c.exists());
    }

    @Test
    public void fileCacheDropsAFileOfTheWrongSize() throws IOException {
        File dir = folder.newFolder("cache");
        File f = file(dir, "image", 100, System.currentTimeMillis());
        fileCache = new FileCache(dir.getAbsolutePath());
        assertTrue(fileCache.hasCache("image", 100));
        assertTrue("size 0 skips the check", fileCache.hasCache("image", 0));
        // This check comes after the two matching ones because a mismatch is expected to delete
        // the file, as the next assertion confirms.
        assertFalse(fileCache.hasCache("image", 200));
        assertFalse(f.exists());
    }

    /**
     * setLength gives the file its length without writing any data, so 20 MB files are cheap to
     * make. The modification time is set only after close, so no write can move it afterwards.
     */
    private static File file(File dir, String name, long length, long modified) throws IOException {
        File f = new File(dir, name);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(length);
        raf.close();
        f.setLastModified(modified);
        return f;
    }
}
