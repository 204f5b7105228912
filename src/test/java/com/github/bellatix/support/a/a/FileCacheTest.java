/*
 * Stores an entry with status 200 and three bytes under a URL key, in a cache backed by a
 * temporary folder. It reads the entry back under the same key and checks that a different URL
 * finds nothing.
 */
package com.github.bellatix.support.a.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An entry put in the file cache comes back under the same key, and only under it. */
public class FileCacheTest {

    /**
     * The TemporaryFolder rule gives each test an empty folder and deletes it afterwards, so no
     * entry from an earlier run can answer.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entryRoundTripsThroughItsFile() throws Exception {
        ResponseFileCache cache = new ResponseFileCache();
        cache.setDirectory(folder.getRoot());
        cache.put("http://h/a?x=1", new CachedResponse.Entry(200, new byte[]{1, 2, 3}));

        CachedResponse.Entry entry = (CachedResponse.Entry) cache.get("http://h/a?x=1");
        assertEquals(200, entry.getStatus());
        assertArrayEquals(new byte[]{1, 2, 3}, entry.getData());
        assertNull(cache.get("http://h/b"));
    }
}
