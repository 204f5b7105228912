// Stand-in for FreeWheel's obfuscated constants tv.freewheel.a.b.d (IConstants) as this app calls
// them. The values are the stand-in's own; only event names and info keys are ever compared.
package tv.freewheel.a.b;

public class d {
    /** ID_TYPE_CUSTOM. */
    public int c() {
        return 0;
    }

    /** VIDEO_ASSET_DURATION_TYPE_EXACT. */
    public int d() {
        return 0;
    }

    /** VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED. */
    public int e() {
        return 0;
    }

    /** VIDEO_STATE_PLAYING. */
    public int f() {
        return 1;
    }

    /** VIDEO_STATE_PAUSED. */
    public int g() {
        return 2;
    }

    /** VIDEO_STATE_STOPPED. */
    public int h() {
        return 3;
    }

    /** VIDEO_STATE_COMPLETED. */
    public int i() {
        return 4;
    }

    /** ACTIVITY_STATE_START. */
    public int l() {
        return 1;
    }

    /** ACTIVITY_STATE_RESTART. */
    public int m() {
        return 2;
    }

    /** ACTIVITY_STATE_PAUSE. */
    public int n() {
        return 3;
    }

    /** ACTIVITY_STATE_RESUME. */
    public int o() {
        return 4;
    }

    /** ACTIVITY_STATE_STOP. */
    public int p() {
        return 5;
    }

    /** EVENT_REQUEST_COMPLETE. */
    public String s() {
        return "requestComplete";
    }

    /** EVENT_REQUEST_CONTENT_VIDEO_PAUSE. */
    public String t() {
        return "requestContentVideoPause";
    }

    /** EVENT_REQUEST_CONTENT_VIDEO_RESUME. */
    public String u() {
        return "requestContentVideoResume";
    }

    /** EVENT_SLOT_ENDED. */
    public String w() {
        return "slotEnded";
    }

    /** Ad events AdManager takes as an ad stopping (K, Q, X) or playing (R, W). */
    public String K() {
        return "adStopped";
    }

    public String Q() {
        return "adPaused";
    }

    public String R() {
        return "adStarted";
    }

    public String W() {
        return "adResumed";
    }

    public String X() {
        return "adEnded";
    }

    /** TIME_POSITION_CLASS_PREROLL. */
    public int z() {
        return 1;
    }

    /** TIME_POSITION_CLASS_MIDROLL. */
    public int A() {
        return 2;
    }

    /** INFO_KEY_CUSTOM_ID. */
    public String ag() {
        return "customId";
    }

    /** INFO_KEY_SUCCESS. */
    public String ax() {
        return "success";
    }
}
