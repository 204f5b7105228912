/*
 * Adds session-aware entry points on top of ContentServiceManagement. Each one reads the current
 * user from the UserSession singleton and either forwards to the matching inherited request
 * builder or, for comments, reports failure straight to the caller's callback when no profile is
 * loaded. Likes change the local session at the same moment the request is built, with no
 * callback, so the session shows the new state without waiting for any server answer.
 * downloadVideo instead hands a file download to VideoDownloadService through an Intent, and
 * getDownloadVideoItemId reads the id back from the bundle that request carried.
 */
package com.valroto.android.foxadhd.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.valroto.android.foxadhd.UserSession;
import com.valroto.android.foxadhd.callbacks.CallbackPublishGif;
import com.valroto.android.foxadhd.callbacks.CallbackUserCacheMessage;
import com.valroto.android.foxadhd.callbacks.CallbackUserComment;
import com.valroto.android.foxadhd.callbacks.CallbackUserProfile;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.telly.groundy.CallbacksManager;
import com.telly.groundy.TaskHandler;

import java.io.File;
import java.security.NoSuchAlgorithmException;

public class ContentManagement extends ContentServiceManagement {

    private final static String TAG = ContentManagement.class.getName();

    /**
     * Does nothing when the session has no credentials, so no task is built and no callback fires.
     */
    public static void refreshProfile(Context context, CallbacksManager callbackManager, long cacheAgeMs) {
        if (UserSession.getInstance().hasCredentials()) {
            Log.v(TAG, "refreshProfile requesting profile");
            // Limit 0, null sort and offset 0 are unused by the USER_PROFILE branch, which builds
            // its URL without them. The task joins the GroupIds.PROFILE group, so cancelGroup with
            // PROFILE can stop it.
            getJsonList(context, callbackManager, RequestType.USER_PROFILE, GroupIds.PROFILE, cacheAgeMs, 0, null, 0, new CallbackUserProfile() {
                @Override
                public void onProfileReceiveSuccess(ResponseProfile profile) {
                    Log.v(TAG, "refreshProfile received profile");
                    // The base callback has already stored this profile before calling here.
                    UserSession.getInstance().setProfile(profile);
                }

                @Override
                public void onProfileReceiveFailed(String errorMessage) {
                    Log.v(TAG, "refreshProfile profile error " + errorMessage);
                }

                @Override
                public void onProfileReceiveCancelled() {
                }
            });
        }
    }

    public static void setLike(Context context, StandardizedDataItem.ContentType contentType, int id, boolean like) {
        UserSession userSession = UserSession.getInstance();
        // Without a loaded profile the call is silently ignored: no request is sent and the
        // session does not change.
        if (userSession.isProfileLoaded()) {
            String uid = userSession.getUsername();
            // The request carries no callback, so the local like set is changed whether or not the
            // server accepts it.
            if (like)  {
                likeToApi(context, uid, contentType, id);
                userSession.addLike(contentType, id);
            } else {
                unlikeToApi(context, uid, contentType, id);
                userSession.removeLike(contentType, id);
            }
        }
    }

    public static void comment(Context context, CallbacksManager callbackManager, StandardizedDataItem.ContentType contentType, int id, String comment, CallbackUserComment callback) {
        UserSession userSession = UserSession.getInstance();
        if (userSession.isProfileLoaded()) {
            String uid = userSession.getUsername();
            commentToApi(context, callbackManager, uid, contentType, id, comment, callback);
        } else {
            // Without a profile the failure handler is called directly, on the caller's thread,
            // before any task exists.
            callback.userMessageFailed(contentType.value, id, "Must be logged in.");
        }
    }

    public static void commentCache(Context context, CallbacksManager callbackManager, String comment, CallbackUserCacheMessage callback) {
        UserSession userSession = UserSession.getInstance();
        if (userSession.isProfileLoaded()) {
            String uid = userSession.getUsername();
            cacheCommentToApi(context, callbackManager, uid, StandardizedDataItem.ContentType.CACHE_COMMENT, comment, callback);
        } else {
            callback.userMessageFailed(StandardizedDataItem.ContentType.CACHE_COMMENT.value, "Must be logged in.");
        }
    }

    public static TaskHandler publishGif(Context context, CallbacksManager callbackManager, String frameset, int startFrame, int endFrame, int x, int y, int width, int height, String upperText, String lowerText, CallbackPublishGif callback) {
        // No login check here, unlike comment: the username is read as it is and sent as the uid.
        String uid = UserSession.getInstance().getUsername();
        return publishGifUid(context, uid, callbackManager, frameset, startFrame, endFrame, x, y, width, height, upperText, lowerText, callback);
    }

    /**
     * Starts VideoDownloadService writing to app-private storage as <name>.mp4. A null or empty
     * name falls back to a hash of the URL, so the same URL maps to the same file. The id and
     * content type travel in a nested bundle so the finished download can be matched back. The
     * download cipher key goes along, so the service writes the file encrypted.
     */
    public static void downloadVideo(Context context, StandardizedDataItem.ContentType contentType, int id, String videoUrl, String filenameMaybe) throws NoSuchAlgorithmException {
        String filename;

        // fall back to a hash of the url when no filename is given
        if (filenameMaybe == null || filenameMaybe.length() <= 0) {
            filename = FoxAdhdUtils.md5Hex(videoUrl);
        } else {
            filename = filenameMaybe;
        }
        // Example: the name ep12 gives ep12.mp4, while a null or empty name gives the URL hash
        // plus .mp4; the file always goes under getFilesDir().
        filename += ".mp4";

        File downloadDir = context.getFilesDir();

        Intent service = new Intent(context, VideoDownloadService.class);
        service.putExtra("com.talletec.downloadservice.videourl", videoUrl);
        service.putExtra("com.talletec.downloadservice.videofile", new File(downloadDir, filename).getAbsolutePath());
        service.putExtra("com.talletec.downloadservice.key", FoxAdhdUtils.getDownloadCipherKey(context));

        Bundle bundle = new Bundle();

        bundle.putInt("id", id);
        bundle.putSerializable("content_type", contentType);

        // getDownloadVideoItemId reads from this nested bundle, under the key id.
        service.putExtra("com.talletec.downloadservice.extra", bundle);

        context.startService(service);
    }

    /**
     * Expects the nested extra bundle from downloadVideo; Bundle.getInt returns 0 when id is
     * absent.
     */
    public static int getDownloadVideoItemId(Bundle bundle) {
        return bundle.getInt("id");
    }
}
