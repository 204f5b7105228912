/*
 * Checks `SmilParser` against minimal SMIL documents built by `parse`, which wraps a fragment in
 * the smil, body and seq envelope and feeds its UTF-8 bytes as a stream. One test reads the ref's
 * source and size and shows that only textstreams with the two SubRip types are kept, in document
 * order. The other shows that a `responseCode` param of 403 throws `ForbiddenException`. A plain
 * `Application` is configured, so the app's own application class doesn't run.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talletec.android.tsllib.ForbiddenException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SMIL of a release as the video info task reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmilParserTest {

    private static SmilParser.VideoInfo parse(String body) throws Exception {
        return SmilParser.parse(new ByteArrayInputStream(("<?xml version=\"1.0\"?><smil><body><seq>" + body
                + "</seq></body></smil>").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void theVideoAndOnlyItsSubripCaptionsAreRead() throws Exception {
        SmilParser.VideoInfo plain = parse("<ref src=\"http://h/v.mp4\" height=\"360\" width=\"640\"/>");
        assertEquals("http://h/v.mp4", plain.url);
        assertEquals(360, plain.height);
        assertEquals(640, plain.width);
        assertTrue(plain.captions.isEmpty());

        SmilParser.VideoInfo captioned = parse("<ref src=\"http://h/v.mp4\" height=\"360\" width=\"640\"/>"
                + "<textstream src=\"http://h/a.srt\" type=\"application/x-subrip\"/>"
                + "<textstream src=\"http://h/b.vtt\" type=\"text/vtt\"/>"
                + "<textstream src=\"http://h/c.srt\" type=\"text/srt\"/>");
        // Of the three textstreams the .vtt one is dropped, leaving a.srt at index 0 and c.srt at
        // index 1.
        assertEquals(2, captioned.captions.size());
        assertEquals("http://h/a.srt", captioned.captions.get(0).src);
        assertEquals("text/srt", captioned.captions.get(1).type);
    }

    @Test(expected = ForbiddenException.class)
    public void aResponseCode403IsRefused() throws Exception {
        parse("<ref src=\"\" title=\"Unauthorized\"><param name=\"responseCode\" value=\"403\"/></ref>");
    }
}
