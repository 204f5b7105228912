/*
 * Builds the app's network-side tasks through Groundy's builder. Each static method puts its
 * inputs into named args and usually attaches a CallbacksManager and a typed callback object. The
 * callback classes receive results through their @OnSuccess, @OnFailure and @OnCancel handlers, so
 * the arg names here and the @Param keys read there must match what each task writes. Only the
 * list, Facebook cache list, image and frameset requests set a group id, and cancelGroup works
 * through that id. getImage alone can answer without any task, from BitmapCache.
 */
package com.valroto.android.foxadhd.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.valroto.android.foxadhd.BitmapCache;
import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.callbacks.CallbackBitlyLink;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadFile;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadFrameset;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadImage;
import com.valroto.android.foxadhd.callbacks.CallbackGigyaLogin;
import com.valroto.android.foxadhd.callbacks.CallbackGigyaPasswordReset;
import com.valroto.android.foxadhd.callbacks.CallbackGigyaRegistration;
import com.valroto.android.foxadhd.callbacks.CallbackJsonCacheFacebook;
import com.valroto.android.foxadhd.callbacks.CallbackPublishGif;
import com.valroto.android.foxadhd.callbacks.CallbackUserCacheMessage;
import com.valroto.android.foxadhd.callbacks.CallbackUserComment;
import com.valroto.android.foxadhd.callbacks.CallbackUserLogin;
import com.valroto.android.foxadhd.callbacks.CallbackVideoInfo;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.telly.groundy.CallbacksManager;
import com.telly.groundy.Groundy;
import com.telly.groundy.GroundyManager;
import com.telly.groundy.GroundyService;
import com.telly.groundy.TaskHandler;

import java.net.MalformedURLException;

public class ContentServiceManagement {

    /**
     * Sentinel ages passed unchanged as the cache age argument of tasks: -1, 0 and Long.MAX_VALUE.
     * How each one is interpreted is left to the receiving task.
     */
    public static final long CACHE_AGE_FOREVER = -1;
    public static final long CACHE_AGE_NEVER_EXCEPT_FAILURE = 0;
    public static final long CACHE_AGE_ANY = Long.MAX_VALUE;

    private final static String TAG = ContentServiceManagement.class.getName();

    /**
     * Chooses both the task class and the URL builder in getJsonList: the first four use paged
     * list URLs and the three USER_ ones use user URLs.
     */
    public enum RequestType {SERIES, SHORTS, GIFS, CACHE, USER_FAVORITES, USER_POSTS, USER_PROFILE}

    /**
     * Integer tags given to Groundy as task groups. cancelGroup passes the same value, so every
     * task started with one of these can be cancelled together. The values must stay distinct, or
     * cancelling one group would also hit the other.
     */
    public enum GroupIds {
        SERIES(1),
        SHORTS(2),
        GIFS(3),
        CACHE(4),
        GIF_MAKER(5),
        EPISODE_DOWNLOAD(6),
        USER_CONTENT(7),
        PROFILE(8);

        private final int value;

        GroupIds(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The callback is typed Object because each request type uses its own callback class, and it
     * must hold handlers for the task picked below. Limit, sort and offset apply only to the list
     * types; profile, favorites and posts ignore them.
     */
    public static void getJsonList(Context context, CallbacksManager callbackManager, RequestType method, GroupIds groupId, long cacheMaxAgeMs, int limit, FoxAdhdUtils.SortType sort, int offset, Object callback) {
        // A raw Class is used because the chosen task type differs per case.
        Class responseTask;
        String url;

        // pick the task and build the url for the request type
        switch (method) {
            case SERIES:
                responseTask = TaskJsonShows.class;
                url = FoxAdhdUtils.buildListUrl(context, R.string.url_shows, limit, sort, offset);
                break;
            case SHORTS:
                responseTask = TaskJsonShorts.class;
                url = FoxAdhdUtils.buildListUrl(context, R.string.url_shorts, limit, sort, offset);
                break;
            case GIFS:
                responseTask = TaskJsonGifs.class;
                url = FoxAdhdUtils.buildListUrl(context, R.string.url_gifs, limit, sort, offset);
                break;
            case CACHE:
                responseTask = TaskJsonCache.class;
                url = FoxAdhdUtils.buildListUrl(context, R.string.url_cache, limit, sort, offset);
                break;
            case USER_PROFILE:
                responseTask = TaskJsonProfile.class;
                url = FoxAdhdUtils.buildUserUrl(context, R.string.url_profile);
                break;
            case USER_FAVORITES:
                responseTask = TaskJsonFavorites.class;
                url = FoxAdhdUtils.buildUserUrl(context, R.string.url_favorites);
                break;
            case USER_POSTS:
                responseTask = TaskJsonContributions.class;
                url = FoxAdhdUtils.buildUserUrl(context, R.string.url_contribution);
                break;
            // Unreachable for the seven current constants; a new RequestType without a case here
            // throws.
            default:
                throw new IllegalArgumentException("Unsupported RequestType received");
        }

        Log.v(TAG, url);

        // url and cacheMaxAgeMs are the arg names the list tasks read. The group lets cancelGroup
        // stop a pending list load, for example GroupIds.SERIES with the value 1.
        Groundy.create(responseTask)
                .callbackManager(callbackManager)
                .group(groupId.getValue())
                .arg("url", url)
                .arg("cacheMaxAgeMs", cacheMaxAgeMs)
                .callback(callback)
                .a(context);
    }

    /**
     * Get JSON data for the facebook cache list.
     */
    public static void getFacebookCacheList(Context context, CallbacksManager callbackManager, GroupIds groupId, long cacheMaxAgeMs, int limit, FoxAdhdUtils.SortType sort, int offset, CallbackJsonCacheFacebook callback) {
        // Paged like the list types, but it always runs TaskUserCacheFacebook, and its cache age
        // goes under the key cache_max_age_ms instead of cacheMaxAgeMs.
        String url = FoxAdhdUtils.buildListUrl(context, R.string.url_cache_fb, limit, sort, offset);

        Groundy.create(TaskUserCacheFacebook.class)
                .callbackManager(callbackManager)
                .group(groupId.getValue())
                .arg("url", url)
                .arg("cache_max_age_ms", cacheMaxAgeMs)
                .callback(callback)
                .a(context);
    }

    /**
     * On a BitmapCache hit no task is made and onReceiveImageSuccess runs at once on the caller's
     * thread. On a miss a TaskDownloadImage is built with sdcardOk set to false, and the callback
     * gets the result later.
     */
    public static void getImage(Context context, CallbacksManager callbackManager, GroupIds groupId, int requestId, String url, long cacheMaxAgeMs, CallbackDownloadImage callback) {
        Bitmap bm = BitmapCache.get(url);
        if (bm == null) {
            Groundy.create(TaskDownloadImage.class)
                    .callbackManager(callbackManager)
                    .group(groupId.getValue())
                    .arg("url", url)
                    .arg("requestId", requestId)
                    .arg("cacheMaxAgeMs", cacheMaxAgeMs)
                    .arg("sdcardOk", false)
                    .callback(callback)
                    .a(context);
        } else {
            String file = null;
            // If the URL cannot be turned into a local path, the exception is dropped and the
            // success call gets a null file along with the cached bitmap.
            try {
                // bitmap is already cached, report its local file directly
                file = TaskUtils.getLocalFilePath(context, cacheMaxAgeMs, url, false).getAbsolutePath();

            } catch (MalformedURLException e) {
            }

            callback.onReceiveImageSuccess(url, requestId, file, bm);
        }
    }

    public static TaskHandler getFrameSet(Context context, CallbacksManager callbackManager, GroupIds groupId, int requestId, String url, int startFrame, int frameCount, String extension, CallbackDownloadFrameset callback) {
        // Returns the Groundy handler so the caller keeps a reference to this frame download; it
        // is also grouped, so cancelGroup reaches it.
        return Groundy.create(TaskDownloadFrameSet.class)
                .callbackManager(callbackManager)
                .group(groupId.getValue())
                .arg("request_id", requestId)
                .arg("frameset", url)
                .arg("start_frame", startFrame)
                .arg("frame_count", frameCount)
                .arg("frame_type", extension)
                .callback(callback)
                .a(context);
    }

    /**
     * The session is stored by the success callback, with the profile the server answers.
     */
    public static void login(Context context, CallbacksManager callbackManager, String uid, String sig, int time, String user, boolean isfb, String fbId, CallbackUserLogin callback) {
        // No group or cache age is set. user and fbid are sent to the task but are not among the
        // values the login callback reads back.
        Groundy.create(TaskUserLogin.class)
                .arg("uid", uid)
                .arg("sig", sig)
                .arg("time", time)
                .arg("user", user)
                .arg("isfb", isfb)
                .arg("fbid", fbId)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    /**
     * No CallbacksManager or callback is attached, so success or failure is never reported;
     * setLike updates the session itself instead.
     */
    public static void likeToApi(Context context, String uid, StandardizedDataItem.ContentType contentType, int id) {
        Groundy.create(TaskUserLike.class)
                .arg("uid", uid)
                .arg("media_type", contentType.value)
                .arg("media_id", id)
                .a(context);
    }

    /**
     * Mirror of likeToApi, using TaskUserUnlike with the same three args.
     */
    public static void unlikeToApi(Context context, String uid, StandardizedDataItem.ContentType contentType, int id) {
        Groundy.create(TaskUserUnlike.class)
                .arg("uid", uid)
                .arg("media_type", contentType.value)
                .arg("media_id", id)
                .a(context);

    }

    /**
     * Sends the content type's numeric value, not the enum, under media_type.
     */
    public static void commentToApi(Context context, CallbacksManager callbackManager, String uid, StandardizedDataItem.ContentType contentType, int id, String comment, CallbackUserComment callback) {
        Groundy.create(TaskUserComment.class)
                .arg("uid", uid)
                .arg("media_type", contentType.value)
                .arg("media_id", id)
                .arg("comment", comment)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    public static void cacheCommentToApi(Context context, CallbacksManager callbackManager, String uid, StandardizedDataItem.ContentType contentType, String comment, CallbackUserCacheMessage callback) {
        // Same as commentToApi but with no media_id; ContentManagement passes CACHE_COMMENT as the
        // type.
        Groundy.create(TaskUserCacheMessage.class)
                .arg("uid", uid)
                .arg("media_type", contentType.value)
                .arg("comment", comment)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    /**
     * Takes the uid explicitly; ContentManagement.publishGif supplies it from UserSession. The
     * frame range, offsets, width and caption texts each go under their own arg name.
     */
    protected static TaskHandler publishGifUid(Context context, String uid, CallbacksManager callbackManager, String frameset, int startFrame, int endFrame, int x, int y, int width, int height, String upperText, String lowerText, CallbackPublishGif callback) {
        return Groundy.create(TaskCreateGif.class)
                .arg("uid", uid)
                .arg("frameset", frameset)
                .arg("startFrame", startFrame)
                .arg("endFrame", endFrame)
                .arg("x", x)
                .arg("y", y)
                .arg("width", width)
                .arg("upperText", upperText)
                .arg("lowerText", lowerText)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    /**
     * get the login callback data
     */
    public static void requestGigyaLogin(Context context, CallbacksManager callbackManager, String email, String password, CallbackGigyaLogin callback) {
        // Returns nothing and sets no group, so once started the caller has no handle to cancel it
        // and the outcome only comes through the callback; the two Gigya requests below behave the
        // same way.
        Groundy.create(TaskGigyaLogin.class)
                .arg("email", email)
                .arg("password", password)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    /**
     * get the registration callback data
     */
    public static void requestGigyaRegistration(Context context, CallbacksManager callbackManager, String email, String password, String nickname, CallbackGigyaRegistration callback) {
        Groundy.create(TaskGigyaRegistration.class)
                .arg("email", email)
                .arg("password", password)
                .arg("nickname", nickname)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    /**
     * get the password reset callback data
     */
    public static void requestGigyaPasswordReset(Context context, CallbacksManager callbackManager, String email, CallbackGigyaPasswordReset callback) {
        Groundy.create(TaskGigyaPasswordReset.class)
                .arg("email", email)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    public static TaskHandler requestVideoStream(Context context, int id, String smilUrl, String videoUrl, StandardizedDataItem.ContentType contentType, CallbacksManager callbackManager, CallbackVideoInfo callback) {
        // The threshold 60000l under cacheThresholdMilli is 60 seconds in milliseconds.
        // CallbackVideoInfo reads the same id and contentType keys in each of its handlers.
        return Groundy.create(TaskVideoInfo.class)
                .arg("id", id)
                .arg("smilUrl", smilUrl)
                .arg("videoUrl", videoUrl)
                .arg("contentType", contentType)
                .arg("cacheThresholdMilli", 60000l)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    public static TaskHandler getFile(Context context, CallbacksManager callbackManager, String url, long cacheMaxAgeMs, boolean downloadIfNeeded, CallbackDownloadFile callback) {
        // The downloadIfNeeded flag is sent under the key sdcardOk, the same key that getImage
        // fixes to false.
        return Groundy.create(TaskDownloadFile.class)
                .arg("url", url)
                .arg("sdcardOk", downloadIfNeeded)
                .arg("cacheMaxAgeMs", cacheMaxAgeMs)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }

    /**
     * cancel of one of the groups
     */
    public static void cancelGroup(Context context, GroupIds groupId) {
        // Cancels by the enum's integer value. The listener only logs the cancelled group id and
        // ignores the response details.
        GroundyManager.cancelTasksByGroup(context, groupId.getValue(), new GroundyManager.CancelListener() {
            @Override
            public void onCancelResult(int cancelledGroupId, GroundyService.CancelGroupResponse cancelGroupResponse) {
                Log.v(TAG, "Cancelled download for group " + cancelledGroupId);
            }
        });
    }

    /**
     * Obtain a share link for the specified content.
     *
     * @return a handle to the task
     */
    public static TaskHandler makeBitlyLink(Context context, CallbacksManager callbackManager, StandardizedDataItem.ContentType mediatype, int mediaid, int startTime, CallbackBitlyLink callback) {
        String mediaTypeString;

        // Maps the two video content types to the strings the link task receives, so EPISODE_VIDEO
        // becomes episode; any other type throws before a task is built.
        switch (mediatype) {
            case SHORTS_VIDEO:
                mediaTypeString = "short";
                break;

            case EPISODE_VIDEO:
                mediaTypeString = "episode";
                break;

            default:
                throw new IllegalArgumentException("only supports video content types");
        }

        return Groundy.create(TaskMakeBitlyLink.class)
                .arg("media_type", mediaTypeString)
                .arg("media_id", mediaid)
                .arg("start_time", startTime)
                .callbackManager(callbackManager)
                .callback(callback)
                .a(context);
    }
}
