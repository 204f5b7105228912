package com.github.bellatix.support.a.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An entry put in the file cache comes back under the same key, and only under it. */
public class FileCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entryRoundTripsThroughItsFile() throws Exception {
        c cache = new c();
        cache.setDirectory(folder.getRoot());
        cache.put("http://h/a?x=1", new b.a(200, new byte[]{1, 2, 3}));

        b.a entry = (b.a) cache.get("http://h/a?x=1");
        assertEquals(200, entry.a());
        assertArrayEquals(new byte[]{1, 2, 3}, entry.b());
        assertNull(cache.get("http://h/b"));
    }
}
