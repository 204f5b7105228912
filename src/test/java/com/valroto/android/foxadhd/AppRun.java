package com.valroto.android.foxadhd;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.DataShorts;
import com.valroto.android.foxadhd.data.json.StandardizeMapper;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/**
 * The app as its launcher starts it, against the server in stubs/: for the start and the job tests.
 */
public class AppRun implements AutoCloseable {
    public static final int[] NAV_BUTTONS = { R.id.button_shows, R.id.button_shorts, R.id.button_gif, R.id.button_cache };
    public final ActivityWelcomePortrait activity;
    public final ActivityController<ActivityWelcomePortrait> controller;

    private AppRun(ActivityController<ActivityWelcomePortrait> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app in touch mode, as a user's tap leaves it: lists show no selected row. */
    public static AppRun launch() throws Exception {
        // The server is up before the activity starts loading from it.
        StubServer.start();
        // Touch mode is set before the activity is built, so its lists start without a selected
        // row.
        new Instrumentation().setInTouchMode(true);
        // setup() takes the activity through create, start, resume and visible.
        return new AppRun(Robolectric.buildActivity(ActivityWelcomePortrait.class).setup());
    }

    /** Lets background work and the main thread run until the condition holds, for up to 60 s. */
    public void waitFor(String what, Condition condition) throws Exception {
        // The deadline is checked only after the condition, so a condition that holds just at 60
        // 000 ms still passes.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Work posted to the main thread, such as results from background threads, runs before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The sleep gives background threads time between idles.
            Thread.sleep(20);
        }
    }

    public ListView showsList() {
        return (ListView) activity.findViewById(R.id.primary_content).findViewById(android.R.id.list);
    }

    public void waitForShows() throws Exception {
        waitFor("the shows page", new Condition() {
            @Override
            public boolean holds() {
                ListView list = showsList();
                // Header and footer rows don't count: the page is there only once it has at least
                // one content row.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });
    }

    /** Stored credentials without a stored profile, as Ann after an earlier log-in; the app loads her profile. */
    public static void logInAsReturningUser(boolean facebookLinked) {
        Context context = RuntimeEnvironment.getApplication();
        // The user file's name is built from the same id as "u", so the two must match.
        context.getSharedPreferences(context.getString(R.string.global_shared_pref), Context.MODE_PRIVATE).edit()
                .putString("u", "8d1f02ab").commit();
        context.getSharedPreferences(context.getString(R.string.user_shared_pref, "8d1f02ab"), Context.MODE_PRIVATE).edit()
                .putBoolean("fb", facebookLinked).commit();
        // commit() writes synchronously, so loadCredentials sees both values.
        UserSession.getInstance().loadCredentials();
    }

    /** Asks for the log-in drawer, as a log-in-first popup does, and waits for its screen with the view. */
    public void openDrawer(int shownId) throws Exception {
        LoginRequestBroadcasts.sendLoginRequest(activity);
        waitFor("the drawer", () -> shown(shownId));
    }

    /** Types the e-mail and password into the log-in drawer and taps its log-in button. */
    public void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    /** Waits for the logged-in user's profile, from the server or stored. */
    public void waitForLogIn() throws Exception {
        waitFor("the log-in", () -> UserSession.getInstance().isProfileLoaded());
    }

    /** Waits for the drawer's profile of the user with that name. */
    public void waitForProfile(String name) throws Exception {
        waitFor("the profile of " + name, () -> shown(R.id.username)
                && name.equals(((TextView) activity.findViewById(R.id.username)).getText().toString()));
    }

    /** Whether the activity has the view with the id, shown. */
    public boolean shown(int id) {
        View view = activity.findViewById(id);
        // isShown is false when the view or any ancestor is not visible or not attached.
        return view != null && view.isShown();
    }

    /** Runs two seconds of the main thread, drawing each tenth, so scrolls and animations end. */
    public void settle() {
        View window = activity.getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The loop runs 20 × 100 ms = 2 s.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            window.draw(new Canvas(frame));
        }
    }

    /**
     * Empties the image cache and lays the page's list out, so that its rows ask for their images
     * again, then reloads the list, as a pull does, while the images are on their way.
     */
    public static void reloadWhileItsImagesLoad(ListFragment page) throws InterruptedException {
        // With the cache empty, rows drawn again must ask for their images anew.
        BitmapCache.clear();
        ListView list = page.getListView();
        ((AbstractContentList) page.getListAdapter()).notifyDataSetChanged();
        // Measuring and laying out now makes the list rebind its rows at once, not at the next
        // frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // A shown progress bar means at least one row is still waiting for its image.
        assertNotNull(find(list, R.id.progress_bar));
        // The images arrive, and the list is reloaded before the app hears of them.
        Thread.sleep(1000);
        ((AbstractContentList) page.getListAdapter()).clear();
    }

    /** The first shown view with the id in the view's tree, or null. */
    public static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        // The instanceof check in the condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the text views on screen, in view order. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or off-screen view is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Closes the activity, stops the server and forgets the process's state. */
    @Override
    public void close() throws Exception {
        // The activity goes through pause, stop and destroy in that order.
        controller.pause().stop().destroy();
        StubServer.stop();
        forgetTheProcess();
    }

    /**
     * Forgets the ad manager, which the next test's application creates again, and the videos' times: a
     * process creates its application once, Robolectric once per test, in one process.
     */
    public static void forgetTheProcess() throws Exception {
        // These fields are found by name, so a rename makes getDeclaredField throw
        // NoSuchFieldException.
        forget(AdManager.class, "instance");
        forget(TemporalVideoData.class, "INSTANCE");
    }

    /** The FileProvider keeps the folders it shares from the first app of the process; each test's app has its own. */
    public static void forgetTheFileProvidersFolders() throws Exception {
        // This field is read by name; if it is absent, NoSuchFieldException ends the test.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /** The first short of the server's feed, as the app maps it. */
    public static StandardizedDataItem aShort() throws Exception {
        // The port must match StubServer's. get(0) throws when the feed maps to no item.
        return StandardizeMapper.map(new ObjectMapper().readValue(new URL("http://127.0.0.1:8765/shorts"), DataShorts.class)).get(0);
    }

    private static void forget(Class<?> singleton, String field) throws Exception {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        // The field is static, so the receiver is null. A final field would make set throw
        // IllegalAccessException.
        instance.set(null, null);
    }

    /**
     * This has a single method, so the callers pass lambdas.
     */
    public interface Condition {
        boolean holds();
    }
}
