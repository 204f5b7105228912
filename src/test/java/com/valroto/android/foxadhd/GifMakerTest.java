/*
 * Robolectric tests that drive ActivityGifMaker against the StubServer on a 640x360 landscape mdpi
 * screen, with some tests overriding the screen size. The tests cover the range bar, the still
 * toggle, the crop grips, the overlay texts, GIF creation, sharing, late and failed server
 * answers, and frame loading. open() stores the short's time in TemporalVideoData, builds the
 * activity with the extras the player passes, waits for the frames and draws the window once so
 * the crop square is placed. drag() sends touches through dispatchTouchEvent. frames() and
 * waitFor() advance the main looper in 20 ms steps, and waitFor() also sleeps so background
 * downloads can finish. setUp() and close() start and stop the server around each test, so no test
 * sees another's activity or files.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talletec.android.tsllib.CropView;
import com.talletec.android.tsllib.RangeSeekBarInt;
import com.telly.groundy.CallbacksManager;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadFrameset;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.DataRequestGifPublish;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The GIF maker opened on a short of the server's feed with the extras the player gives it, on a
 * landscape screen of 640x360 px: the server's frames are 320x180, shown at twice their size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class GifMakerTest {
    /**
     * Set only by open(); close() tears the activity down only when a test created it.
     */
    private ActivityController<ActivityGifMaker> controller;
    /**
     * Holds the instance open() built; after controller.recreate() the live activity is
     * controller.get(), not this field.
     */
    private ActivityGifMaker maker;
    /**
     * The short from setUp(): passed as the "data" extra, and compared against the create
     * request's frameset.
     */
    private StandardizedDataItem item;

    /** Starts the server and takes the first short of its feed. */
    @Before
    public void setUp() throws Exception {
        AppRun.forgetTheFileProvidersFolders();
        StubServer.start();
        // Needs the server already started, since the short is taken from the server's feed.
        item = AppRun.aShort();
    }

    /** Also forgets the process's state, as AppRun does. */
    @After
    public void close() throws Exception {
        if (controller != null) {
            // Runs the lifecycle in the framework's order before the server goes away, so no
            // teardown work reaches a stopped server.
            controller.pause().stop().destroy();
        }
        StubServer.stop();
        AppRun.forgetTheProcess();
    }

    /**
     * Range bar values run 0..71; every drag targets a thumb through thumbX(), which converts a
     * value to a pixel position.
     */
    @Test
    public void theRangeSelectorAndTheStillToggleChooseTheFramesShown() throws Exception {
        open(0);
        RangeSeekBarInt bar = (RangeSeekBarInt) maker.findViewById(R.id.range_seek);
        TextView toggle = (TextView) maker.findViewById(R.id.still_motion_text);
        assertEquals(25, framesShown());  // the first third of the bar, 0..24

        // The drag starts on the max thumb at value 24 and ends at value 36, so the selection
        // becomes 0..36, which is 37 frames.
        drag(bar, thumbX(24), 0, thumbX(36) - thumbX(24));
        assertEquals(37, framesShown());
        // Still narrows the preview to one frame; the second click restores the same 37 frames, so
        // the toggle keeps the range it left.
        toggle.performClick();
        assertEquals(1, framesShown());
        assertEquals("Still", toggle.getText().toString());
        toggle.performClick();
        assertEquals(37, framesShown());
        assertEquals("GIF", toggle.getText().toString());

        ViewGroup row = (ViewGroup) bar.getParent();  // the bar taken off the screen and put back
        row.removeView(bar);
        // Re-adding the bar makes it lay out again; frames(3) gives it a width before thumbX()
        // reads it, and the drag then checks that touch still works on it.
        row.addView(bar, 2);
        frames(3);
        // The finger lands at value 18, between the thumbs, so it grabs the whole selection;
        // moving it 10 values gives 10..46, still 37 frames.
        drag(bar, (thumbX(0) + thumbX(36)) / 2, 0, thumbX(10) - thumbX(0));  // the whole selection
        assertEquals(37, framesShown());
        assertEquals(10, (int) bar.getSelectedMinValue());

        // Cancel ends the activity with RESULT_CANCELED and returns no GIF.
        maker.findViewById(R.id.cancel_button).performClick();
        assertTrue(maker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(maker).getResultCode());
    }

    @Test
    public void theGripsResizeTheCropAndTheTextsFollowIt() throws Exception {
        open(0);
        CropView crop = (CropView) maker.findViewById(R.id.crop);
        View topLeft = maker.findViewById(R.id.grip_top_left);
        View bottomRight = maker.findViewById(R.id.grip_bottom_right);
        FloatingEditText upper = (FloatingEditText) maker.findViewById(R.id.upper_text);
        FloatingEditText lower = (FloatingEditText) maker.findViewById(R.id.lower_text);

        // Grabs the 32 px grip at its centre (16, 16) and moves it 40 px left and 40 px up; the
        // opposite corner stays at (410, 270).
        drag(topLeft, 16, 16, -40);
        Rect r = crop.getScreenCoordCropRect();
        assertEquals(new Rect(190, 50, 410, 270), r);  // 180 px square centred on the screen, grown by 40
        // Each grip is a 32 px square that sits inside a corner of the crop, so the grips move
        // with every resize.
        assertEquals(new Rect(r.left, r.top, r.left + 32, r.top + 32), frameOf(topLeft));
        assertEquals(new Rect(r.right - 32, r.bottom - 32, r.right, r.bottom), frameOf(bottomRight));
        drag(bottomRight, 16, 16, 40);  // the top-left corner stays
        r = crop.getScreenCoordCropRect();
        assertEquals(new Rect(190, 50, 450, 310), r);

        // Tapping add_text moves focus into the upper text, so the user can type there at once.
        maker.findViewById(R.id.add_text).performClick();
        assertTrue(upper.hasFocus());
        upper.setText("TOP");
        lower.requestFocus();
        lower.setText("BOTTOM");
        // The IME's Done on the lower text sends focus to the frame view; three frames let that
        // focus change run.
        lower.onEditorAction(EditorInfo.IME_ACTION_DONE);
        frames(3);
        assertTrue(maker.findViewById(R.id.frame).hasFocus());
        // The upper text spans the crop's width along its top edge, and the lower text spans it
        // along its bottom edge.
        assertEquals(new Rect(r.left, r.top, r.right, r.top + upper.getHeight()), frameOf(upper));
        assertEquals(new Rect(r.left, r.bottom - lower.getHeight(), r.right, r.bottom), frameOf(lower));
    }

    @Test
    public void createMakesTheGifOfTheSelectionShowsItAndSharesIt() throws Exception {
        // At 1000 ms the selection covers frames 25..49, 25 frames, as the decoded GIF below
        // confirms.
        open(1000);
        ((TextView) maker.findViewById(R.id.upper_text)).setText("TOP");
        maker.findViewById(R.id.publish_gif_button).performClick();
        // One frame lets the dialog fragment's transaction commit, so findFragmentByTag can find
        // it.
        frames(1);
        GifResultDialog dialog = (GifResultDialog) maker.getSupportFragmentManager().findFragmentByTag("gif_result_dialog");
        final View result = dialog.getDialog().findViewById(R.id.publish_result_container);
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.publish_progress_container).getVisibility());
        // The server builds the GIF in the background; waitFor keeps pumping frames until the
        // dialog swaps the progress box for the result.
        waitFor("the GIF", new AppRun.Condition() {
            @Override
            public boolean holds() {
                return result.getVisibility() == View.VISIBLE;
            }
        });
        // the GIF and the progress box are squares half the screen high
        View gif = dialog.getDialog().findViewById(R.id.publish_gif);
        // 180 is half of the 360 px screen height.
        assertEquals(180, gif.getLayoutParams().width);
        assertEquals(180, gif.getLayoutParams().height);
        assertEquals(180, dialog.getDialog().findViewById(R.id.publish_progress_container).getLayoutParams().height);

        dialog.getDialog().findViewById(R.id.publish_share).performClick();
        // The activity started is the share chooser; the real share intent is carried in its
        // EXTRA_INTENT.
        Intent share = (Intent) shadowOf(maker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        Uri stream = (Uri) share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valroto.android.foxadhd.fileprovider", stream.getAuthority());
        DataRequestGifPublish request = dialog.getArguments().getParcelable("args");
        // The GIF is read back through the file provider's URI, and ImageIO checks that the file
        // decodes as a GIF.
        try (InputStream in = maker.getContentResolver().openInputStream(stream);
             ImageInputStream image = ImageIO.createImageInputStream(in)) {
            ImageReader reader = ImageIO.getImageReaders(image).next();
            reader.setInput(image);
            // The GIF's width equals the request's bounds, so it was made at the crop's size in
            // frame pixels, not screen pixels.
            assertEquals(request.bounds.width(), reader.getWidth(0));
            assertEquals(25, reader.getNumImages(true));  // frames 25..49
        }

        // a GIF that came but could not be saved is shared as its link
        GifPublishFragment.GifPollResult unsaved = new GifPublishFragment.GifPollResult();
        unsaved.shortUrl = "http://127.0.0.1:8765/b/gif";
        // The result has only a short URL and no file, so the next share must fall back to sending
        // text.
        maker.onGifReady(unsaved);
        dialog.getDialog().findViewById(R.id.publish_share).performClick();
        share = (Intent) shadowOf(maker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(unsaved.shortUrl));

        // Done also ends with RESULT_CANCELED, even after a GIF was made.
        dialog.getDialog().findViewById(R.id.publish_done).performClick();
        assertTrue(maker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(maker).getResultCode());
    }

    @Test
    public void aTurnWhileTheGifIsMadeStillShowsIt() throws Exception {
        open(1000);
        maker.findViewById(R.id.publish_gif_button).performClick();
        frames(1);
        // Recreates the activity while the create request is still pending.
        controller.recreate();
        // The test reads controller.get() here because the maker field still points at the
        // destroyed instance; the dialog and its Dialog may be briefly null while they are
        // restored.
        waitFor("the GIF", () -> {
            GifResultDialog dialog = (GifResultDialog) controller.get().getSupportFragmentManager().findFragmentByTag("gif_result_dialog");
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().findViewById(R.id.publish_result_container).getVisibility() == View.VISIBLE;
        });
    }

    /** A create answered after the minute ran out starts the poll's timer again, which goes on ticking. */
    @Test
    public void aPollAfterALateCreateAnswerIsTimedAgain() throws Exception {
        open(1000);
        // Reflection reads StubServer's private static field; holding the monitor of its value
        // delays the server's answer until the clock has been advanced.
        Field running = StubServer.class.getDeclaredField("running");
        running.setAccessible(true);
        synchronized (running.get(null)) {  // the server answers the create once the minute is over
            maker.findViewById(R.id.publish_gif_button).performClick();
            frames(1);
            // Advancing 61 s pushes the shadow clock one second past the minute, before the answer
            // arrives.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        }
        URL made = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_base) + "made/1000.gif");
        // Polls the made file for up to 1000 tries of 20 ms, about 20 s, until it answers 200,
        // which shows the server has finished the create.
        for (int i = 0; i < 1000 && ((HttpURLConnection) made.openConnection()).getResponseCode() != 200; i++) {
            Thread.sleep(20);
        }
        StubServer.stop();  // a server that lost the GIF: "not ready" from now on
        StubServer.start();
        final GifResultDialog dialog = (GifResultDialog) maker.getSupportFragmentManager().findFragmentByTag("gif_result_dialog");
        // The done button showing means the poll is running after the late answer.
        waitFor("the poll", () -> dialog.getDialog().findViewById(R.id.publish_done).getVisibility() == View.VISIBLE);
        TextView processing = (TextView) dialog.getDialog().findViewById(R.id.publish_processing_gif);
        String shown = processing.getText().toString();
        // Thirteen frames are 260 ms of shadow time; the processing text must change over them, so
        // the restarted timer is still ticking.
        frames(13);
        assertNotEquals(shown, processing.getText().toString());
        dialog.getDialog().findViewById(R.id.publish_done).performClick();  // the poll ends
    }

    @Test
    public void aCreateTheServerDoesNotAnswerShowsItsMessage() throws Exception {
        open(0);
        // With the server stopped, the create fails with a network error instead of an answer.
        StubServer.stop();
        maker.findViewById(R.id.publish_gif_button).performClick();
        waitFor("the message", new AppRun.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // The toast uses a custom view, so the text is read from its toast_text view.
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(maker.getString(R.string.gif_create_failed, "Network communication error"), message.getText().toString());
        // One frame confirms that no result dialog was committed after the failure.
        frames(1);
        assertNull(maker.getSupportFragmentManager().findFragmentByTag("gif_result_dialog"));
    }

    /**
     * At 4000 ms the selection runs into the short's last frame and the bar's last value, checking
     * how both limits are clamped.
     */
    @Test
    public void theFramesStopAtTheVideosEndAndTheRangeAtTheBarsEnd() throws Exception {
        open(4000);  // frames from 97 of the short's 120
        RangeSeekBarInt bar = (RangeSeekBarInt) maker.findViewById(R.id.range_seek);
        TextView toggle = (TextView) maker.findViewById(R.id.still_motion_text);
        // Only 97..120 exist, so 24 of the usual 25 frames are shown.
        assertEquals(24, framesShown());
        assertEquals("00:04", ((TextView) maker.findViewById(R.id.time_current)).getText().toString());
        assertEquals("00:05", ((TextView) maker.findViewById(R.id.time_total)).getText().toString());

        // A drag as wide as the bar pins the max thumb at 71.
        drag(bar, thumbX(24), 0, bar.getWidth());
        // Dragging the min thumb from 0 to the end makes it meet the max at 71, which turns the
        // toggle to Still.
        drag(bar, thumbX(0), 0, bar.getWidth());
        assertEquals("Still", toggle.getText().toString());
        assertEquals(71, (int) bar.getSelectedMinValue());
        // leaving a still that no toggle remembered opens one frame, kept within the bar
        toggle.performClick();
        // One frame cannot open upward past 71, so the range becomes 70..71.
        assertEquals(70, (int) bar.getSelectedMinValue());
        assertEquals(71, (int) bar.getSelectedMaxValue());
    }

    @Test
    public void theCropStaysASquareBetweenItsLimitsInsideTheImage() throws Exception {
        open(0);
        CropView crop = (CropView) maker.findViewById(R.id.crop);
        // The crop grows from (230, 90)-(410, 270), but the square is capped at the image's 360 px
        // height.
        drag(maker.findViewById(R.id.grip_bottom_right), 16, 16, 400);
        assertEquals(new Rect(230, 0, 590, 360), crop.getScreenCoordCropRect());  // the image's height
        // Moving the top-left grip 400 px inward shrinks the crop to its 120 px minimum, with the
        // bottom-right corner fixed at (590, 360).
        drag(maker.findViewById(R.id.grip_top_left), 16, 16, 400);
        assertEquals(new Rect(470, 240, 590, 360), crop.getScreenCoordCropRect());  // a third of the screen's height
        // Dragging inside the crop moves it without resizing; a 1000 px move stops at the image's
        // right and bottom edges, which are 640 and 360.
        drag(crop, 530, 300, 1000);
        assertEquals(new Rect(520, 240, 640, 360), crop.getScreenCoordCropRect());
    }

    @Test
    @Config(qualifiers = "w480dp-h360dp-land-mdpi")
    public void aTapOutsideTheCropOfALetterboxedImageKeepsTheControlsShown() throws Exception {
        open(0);  // the image is 480x270, 45 px below the top; the crop (150, 90)-(330, 270)
        View controls = maker.findViewById(R.id.frame_selection_controls);
        // A move of 0 is a tap. At (240, 75) it lies inside the image, which spans 45..315, but
        // above the crop's top at 90.
        drag(maker.findViewById(R.id.crop), 240, 75, 0);
        frames(60);  // a tap inside would hide them after a second
        // The controls keep their resting offset; a tap inside the crop would have moved them
        // within the 1.2 s just run.
        assertEquals(maker.getResources().getDimension(R.dimen.gifmaker_control_translatey), controls.getTranslationY(), 0);
        maker.findViewById(R.id.publish_gif_button).performClick();  // the frames are shown at 1.5 times their size
        frames(1);
        // Crop (150, 90)-(330, 270), taken relative to the image at (0, 45), gives (150, 45)-(330,
        // 225); dividing by 1.5 gives (100, 30)-(220, 150).
        assertEquals(new Rect(100, 30, 220, 150), ((DataRequestGifPublish) maker.getSupportFragmentManager()
                .findFragmentByTag("gif_result_dialog").getArguments().getParcelable("args")).bounds);
    }

    @Test
    @Config(qualifiers = "w320dp-h180dp-land-mdpi")
    public void theCreateRequestHasTheSelectionInFramePixels() throws Exception {
        // The 320x180 screen matches the frames' own size, so one screen pixel maps to one frame
        // pixel.
        open(1000);  // frames decoded at half size on this screen, shown at twice that
        ((TextView) maker.findViewById(R.id.lower_text)).setText("BOTTOM");
        CropView crop = (CropView) maker.findViewById(R.id.crop);
        maker.findViewById(R.id.publish_gif_button).performClick();
        frames(1);
        DataRequestGifPublish request = maker.getSupportFragmentManager().findFragmentByTag("gif_result_dialog")
                .getArguments().getParcelable("args");
        assertEquals(item.frameset, request.frameset);
        assertEquals(25, request.startFrame);
        assertEquals(49, request.endFrame);
        Rect shown = crop.getImageCroppedImageRect();
        // Doubling the rect cropped from the half-size decoded image gives full frame pixels,
        // which equal the screen crop's width here.
        assertEquals(new Rect(shown.left * 2, shown.top * 2, shown.right * 2, shown.bottom * 2), request.bounds);
        assertEquals(crop.getScreenCoordCropRect().width(), request.bounds.width());
        // An untouched text is sent as an empty string, not null.
        assertEquals("", request.upperText);
        assertEquals("BOTTOM", request.lowerText);
    }

    @Test
    public void framesThatDoNotLoadLeaveGapsAndTheScaleStaysOne() throws Exception {
        // Each result is recorded as "requestId:scale:" plus one mark per image: '+' for a loaded
        // image, '-' for null. A failure is recorded as "requestId failed".
        final List<String> got = new ArrayList<String>();
        CallbackDownloadFrameset callback = new CallbackDownloadFrameset() {
            @Override
            public void onReceiveFramesetSuccess(int requestId, Bitmap[] images, int scale) {
                StringBuilder loaded = new StringBuilder(requestId + ":" + scale + ":");
                for (Bitmap image : images) {
                    loaded.append(image == null ? '-' : '+');
                }
                got.add(loaded.toString());
            }

            @Override
            public void onReceiveFramesetFailed(int requestId, String error) {
                got.add(requestId + " failed");
            }

            @Override
            public void onProgressUpdate(int requestId, int progress) {
            }

            @Override
            public void onReceiveFramesetCancelled(int requestId) {
            }
        };
        // Frames are requested directly through ContentManagement, with no activity involved.
        CallbacksManager callbacks = CallbacksManager.init(null);
        // Request 1 asks for four frames from 119 of a 120-frame short, so the last two do not
        // exist.
        ContentManagement.getFrameSet(RuntimeEnvironment.getApplication(), callbacks, ContentServiceManagement.GroupIds.GIF_MAKER,
                1, item.frameset, 119, 4, item.frameType, callback);
        // Request 2 names a frameset the server does not have.
        ContentManagement.getFrameSet(RuntimeEnvironment.getApplication(), callbacks, ContentServiceManagement.GroupIds.GIF_MAKER,
                2, "no-such-frameset", 1, 2, item.frameType, callback);
        waitFor("both frame sets", new AppRun.Condition() {
            @Override
            public boolean holds() {
                return got.size() == 2;
            }
        });
        // Missing frames arrive as null gaps inside a successful result with scale 1; the unknown
        // frameset also reports success, with every slot empty.
        assertTrue(got.toString(), got.contains("1:1:++--"));
        assertTrue(got.toString(), got.contains("2:1:--"));
    }

    /** Opens the maker on the short at timeMs, as the player hands them over, and waits for its frames. */
    private void open(int timeMs) throws Exception {
        TemporalVideoData.AssociatedListViewId list = TemporalVideoData.AssociatedListViewId.SHORTS_LIST_ID;
        // The maker reads its start time from this store for the same list, content type and id
        // that the extras name.
        TemporalVideoData.getInstance().setVideoTime(list, item.contentType, item.id, timeMs);
        controller = Robolectric.buildActivity(ActivityGifMaker.class,
                new Intent().putExtra("data", item).putExtra("listId", list)).setup();
        maker = controller.get();
        // Waits until the frames are loaded before the first draw.
        framesShown();
        // The screen draws a frame: the crop view places its square on its first draw.
        View window = maker.getWindow().getDecorView();
        // Robolectric does not draw on its own, so the decor view is rendered once into a
        // throwaway bitmap the size of the window.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        frames(3);
    }

    /** Waits for the frames being loaded and gives the number the preview plays. */
    private int framesShown() throws Exception {
        waitFor("the frames", new AppRun.Condition() {
            @Override
            public boolean holds() {
                // The progress bar is set to GONE once the frame set has loaded.
                return maker.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
            }
        });
        // The crop view plays the selection as an AnimationDrawable, one drawable frame per video
        // frame.
        AnimationDrawable preview = (AnimationDrawable) ((CropView) maker.findViewById(R.id.crop)).getDrawable();
        assertTrue(preview.isRunning());
        return preview.getNumberOfFrames();
    }

    /** Screen x, in the range bar, of the thumb at value v: the track is inset by half a thumb. */
    private float thumbX(int v) {
        View bar = maker.findViewById(R.id.range_seek);
        // The inset is half the thumb drawable's intrinsic width, so value 0 sits at the inset and
        // value 71 at the width minus the inset.
        float inset = maker.getResources().getDrawable(R.drawable.gif_slider).getIntrinsicWidth() / 2f;
        // The track spans the width less two insets and is divided into 71 steps.
        return inset + v * (bar.getWidth() - 2 * inset) / 71;
    }

    /**
     * A finger put on the view at (x, y) of the view, moved by d across and d down (across only on
     * the range bar, at its middle) in one move and lifted, with screen frames between.
     */
    private void drag(View view, float x, float y, float d) throws Exception {
        boolean bar = view instanceof RangeSeekBarInt;
        // Adding getLeft()/getTop() here and subtracting them when the event is built cancels out,
        // so events carry coordinates local to the view.
        float startX = view.getLeft() + x;
        float startY = view.getTop() + (bar ? view.getHeight() / 2f : y);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // DOWN is sent at the start point; MOVE and UP are both sent at the end point, so the
            // whole drag is one step.
            float moved = i == 0 ? 0 : d;
            MotionEvent event = MotionEvent.obtain(0, 0, actions[i],
                    startX + moved - view.getLeft(), startY + (bar ? 0 : moved) - view.getTop(), 0);
            view.dispatchTouchEvent(event);
            // MotionEvent.obtain takes from a pool, so each event is recycled after it is
            // dispatched.
            event.recycle();
            // Three frames after each event let touch handling, layout and animations settle
            // before the next event.
            frames(3);
        }
    }

    private static Rect frameOf(View view) {
        // The view's bounds in its parent's coordinates, for comparison with the crop's screen
        // rect.
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Lets the main thread run n screen frames of 20 ms. */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each idleFor advances the shadow clock by 20 ms and runs the main-looper tasks that
            // come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs frames while background work goes on, until the condition holds, for up to 20 s. */
    private static void waitFor(String what, AppRun.Condition condition) throws Exception {
        // The deadline uses the real clock, because background threads run in real time while the
        // shadow clock only moves through frames().
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frames(1);
            // The real sleep gives background threads time to post their results between frames.
            Thread.sleep(20);
        }
    }
}
