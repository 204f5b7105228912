/*
 * Drives VideoPlayer against Robolectric's ShadowMediaPlayer, which needs each data source
 * registered with its media info before the player prepares it. Each test calls load and then
 * idles the main looper, so work posted during loading runs before the player's state is read. The
 * first test covers the rule for accepting a caption file; the second covers the reset of playback
 * position.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerTest {

    /** Files of 500 bytes or less hold no usable captions; larger SubRip files become a caption track. */
    @Test
    public void onlyASubripFileOver500BytesBecomesTheCaptionTrack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // MediaInfo takes a 60000 ms duration and a zero preparation delay, so preparation
        // finishes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://h/v.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The three arrays line up by index: a 500-byte SubRip file, a 501-byte SubRip file, and a
        // 501-byte file declared as text/vtt. The expected results are false, true and false.
        boolean[] loaded = new boolean[3];
        int[] sizes = {500, 501, 501};
        String[] types = {"application/x-subrip", "application/x-subrip", "text/vtt"};
        for (int i = 0; i < loaded.length; i++) {
            // Every file is named .srt, so in the third case only the declared type differs from
            // the accepted case.
            File captions = new File(context.getCacheDir(), i + ".srt");
            try (FileWriter out = new FileWriter(captions)) {
                // The cue header is followed by enough 'A's and the whole string is cut to exactly
                // sizes[i] characters. All the characters are ASCII, so with an ASCII-compatible
                // default charset the file is exactly that many bytes.
                char[] text = ("1\n00:00:01,000 --> 00:00:02,000\n" + "A".repeat(sizes[i])).substring(0, sizes[i]).toCharArray();
                out.write(text);
            }
            VideoPlayer player = new VideoPlayer(context, null, null, null);
            player.load(new WidgetVideoPlayerView.PlaybackItem(), "http://h/v.mp4", captions.getPath(), types[i]);
            // Caption loading posted by load has run only after this idle, so hasCaptions is read
            // after it.
            shadowOf(Looper.getMainLooper()).idle();
            loaded[i] = player.hasCaptions();
        }
        assertEquals("[false, true, false]", Arrays.toString(loaded));
    }

    /** A seek in the playing video does not carry over to the next video loaded. */
    @Test
    public void aNewlyLoadedVideoStartsAtTheBeginning() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://h/v.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication(), null, null, null);
        player.load(new WidgetVideoPlayerView.PlaybackItem(), "http://h/v.mp4", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        player.play();
        // The seek goes to 30000, halfway into the 60000 ms video.
        player.seekTo(30000);
        // The same URL is loaded again; the expected position of 0 shows that load resets the
        // position rather than keeping the earlier seek.
        player.load(new WidgetVideoPlayerView.PlaybackItem(), "http://h/v.mp4", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
    }
}
