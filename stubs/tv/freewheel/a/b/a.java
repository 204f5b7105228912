// Stand-in for FreeWheel's obfuscated ad context tv.freewheel.a.b.a (IAdContext) as this app calls
// it. It serves no ads: a submitted request completes successfully with no ad slots, so AdManager
// starts the content. The setters are ignored.
package tv.freewheel.a.b;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a {
    private final d constants = new d();
    private final Map<String, List<h>> listeners = new HashMap<String, List<h>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** getConstants. */
    public d a() {
        return constants;
    }

    /** setProfile. */
    public void a(String profile, String temporalSlotProfile, String videoPlayerSlotProfile,
            String siteSectionSlotProfile) {
    }

    /** setSiteSection. */
    public void a(String siteSectionId, int randomNumber, int networkId, int idType, int fallbackId) {
    }

    /** setVideoAsset. */
    public void a(String videoAssetId, double durationSeconds, String location, int autoPlayType,
            int randomNumber, int networkId, int idType, int fallbackId, int durationType) {
    }

    /** setActivity. */
    public void a(Activity activity) {
    }

    /** registerVideoDisplayBase. */
    public void a(FrameLayout videoDisplayBase) {
    }

    /** addEventListener: a listener may be added for several events. */
    public void a(String eventName, h listener) {
        List<h> list = listeners.get(eventName);
        if (list == null) {
            list = new ArrayList<h>();
            listeners.put(eventName, list);
        }
        list.add(listener);
    }

    /**
     * submitRequest: the request succeeds at once with no slots. Its REQUEST_COMPLETE event reaches
     * the listeners on the main thread, unless the context was disposed of first.
     */
    public void a(double timeoutSeconds) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put(constants.ax(), "true");
                g event = new g(constants.s(), info);
                List<h> list = listeners.get(event.a());
                if (list != null) {
                    for (h listener : new ArrayList<h>(list)) {
                        listener.a(event);
                    }
                }
            }
        });
    }

    /** getSlotsByTimePositionClass: there are none. */
    public List<i> a(int timePositionClass) {
        return new ArrayList<i>();
    }

    /** getSlotByCustomId: there are none. */
    public i a(String customId) {
        return null;
    }

    /** setVideoState. */
    public void b(int videoState) {
    }

    /** setActivityState. */
    public void c(int activityState) {
    }

    /** dispose: the listeners are dropped. */
    public void k() {
        listeners.clear();
    }
}
