/*
 * Static helpers shared across the app: building request URLs from the base URL resource (list,
 * user, signed download, frame and video-platform URLs), preparing WebViews and loading a GIF into
 * them, showing toasts, popups, progress and message dialogs, and launching the system share
 * chooser for text or a GIF. Most methods are stateless and independent of each other.
 * buildSignedDownloadUrl relies on md5Hex for its signature, and getFileUri produces the kind of
 * content URI that shareGif grants read access to. The only shared state is one
 * RegistryPersistentUserState, created when the class loads and handed out by getUserState.
 */
package com.valroto.android.foxadhd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valroto.android.foxadhd.auth.AuthManager;
import com.valroto.android.foxadhd.data.json.DataTitle;
import com.valroto.android.foxadhd.data.json.RegistryPersistentUserState;
import com.talletec.android.tsllib.DeviceUtils;
import com.talletec.android.tsllib.WebViewCustomError;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FoxAdhdUtils {

    /**
     * Fully qualified class name, used by every Log call here except the GIF loading error, which
     * logs under its own tag.
     */
    private static final String TAG = FoxAdhdUtils.class.getName();
    /**
     * Created once at class load and returned to every caller of getUserState; nothing in this
     * class replaces or resets it.
     */
    private static final RegistryPersistentUserState userState = new RegistryPersistentUserState();

    public static Uri getFileUri(Context context, File file) {
        if (file.getAbsolutePath().startsWith(context.getExternalCacheDir().getAbsolutePath())) {
            return Uri.fromFile(file);
        } else {
            // The authority must belong to a FileProvider declared for the app, and the file must
            // lie in one of its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(
                    context,
                    "com.valroto.android.foxadhd.fileprovider",
                    file);
        }
    }

    /** Creates, shows and returns a progress dialog. */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog p = new ProgressDialog(context);
        // The transparent window background leaves only the custom layout visible.
        p.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        p.setIndeterminate(true);
        p.setIndeterminateDrawable(context.getResources().getDrawable(
                R.drawable.pizza_progress));
        // setContentView runs only after show(), once the dialog has built its default view, so
        // the custom layout replaces that view instead of being replaced by it.
        p.show();
        p.setContentView(R.layout.progress_dialog);

        return p;
    }

    public static byte[] getDownloadCipherKey(final Context context) {

        // The key is kept Base64-encoded in a string resource and is decoded into a new array on
        // every call. Malformed Base64 makes decode throw IllegalArgumentException.
        return Base64.decode(context.getString(R.string.downloaded_file_cipher_key), Base64.DEFAULT);
    }

    /**
     * Returns a download URL for the given hash, signed with the api key configured in strings.
     * Returns videoUrl unchanged if MD5 is not available.
     */
    public static String buildSignedDownloadUrl(final Context context, final String videoUrl, final String hash) {
        // The caller's URL is only the fallback result when MD5 is unavailable; the signed URL is
        // built from resources and the hash alone.
        String signedUrl = videoUrl;
        try {
            // Result shape: <base>/<download path>?hash=<hash>&mm=<signature|timestamp>.
            Uri.Builder builder = Uri.parse(context.getString(R.string.url_base)).buildUpon();
            builder.appendPath(context.getString(R.string.url_download));
            builder.appendQueryParameter("hash", hash);

            // The same millisecond string is both hashed and sent, so the signature and the plain
            // timestamp always match.
            String timeMillis = String.valueOf(System.currentTimeMillis());
            // The signed input is hash, API key and timestamp joined by '|', e.g. hash "abc" and
            // timestamp "1700" give "abc|<key>|1700". The key itself never appears in the URL.
            String signature = md5Hex(String.format("%s|%s|%s", hash, context.getString(R.string.adhd_download_api_key), timeMillis));
            // appendQueryParameter percent-encodes the value, so the '|' separator is sent as %7C.
            builder.appendQueryParameter("mm", String.format("%s|%s", signature, timeMillis));

            Log.d(TAG, builder.toString());
            signedUrl = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Only a failed MD5 lookup is caught; any other exception propagates to the caller.
            Log.e(TAG, "No such algorithm.", e);
        }

        // If MD5 is unavailable, the videoUrl passed in is returned in its place.
        return signedUrl;
    }

    public static String formatTitle(DataTitle title) {
        // A null title yields a fixed placeholder instead of throwing.
        if (title == null) {
            return "No Title";
        }
        else if (title.secondLine != null && title.secondLine.length() > 0) {
            return title.firstLine + "\n" + title.secondLine;
        } else {
            return title.firstLine;
        }
    }

    public static void loadErrorPage(WebViewCustomError view) {
        // A null view is ignored.
        if( view != null ) {
            view.loadUrl(view.getContext().getString(R.string.webview_on_error_url));
        }
    }

    /**
     * A new MessageDigest is created on each call, so no digest state is shared between calls. The
     * input is encoded with the platform default charset.
     */
    public static String md5Hex(final String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        StringBuilder hex = new StringBuilder();

        // Create Hex String
        for (byte b : md.digest(data.getBytes())) {
            // Masking with 0xFF turns the signed byte into 0..255 before formatting, so byte -1
            // prints as "ff". Every byte gives exactly two lowercase digits, so the result always
            // has 32 characters.
            hex.append(String.format("%02x", b & 0xFF));
        }

        return hex.toString();
    }

    /**
     * Chooses the sort parameter in buildListUrl.
     */
    public enum SortType {
        LATEST,
        POPULAR,
    }

    /**
     * Parameters are added in the order limit, sort, offset. For example, limit 20, POPULAR and
     * offset 40 give <base>/<filter>?limit=20&sort=popular&offset=40. appendPath encodes the
     * resource text as a single segment, so any '/' in it is escaped.
     */
    public static String buildListUrl(final Context context, final int filterParamResId, final int limit, final SortType sortType, final int offset) {
        Uri.Builder builder = Uri.parse(context.getString(R.string.url_base)).buildUpon();

        builder.appendPath(context.getString(filterParamResId));
        builder.appendQueryParameter("limit", Integer.toString(limit));

        // Every value other than POPULAR, LATEST included, maps to "latest". A null sortType
        // throws NullPointerException at the switch.
        switch(sortType) {
            case POPULAR:
                builder.appendQueryParameter("sort", "popular");
                break;
            default:
                builder.appendQueryParameter("sort", "latest");
                break;
        }

        builder.appendQueryParameter("offset", Integer.toString(offset));
        return builder.build().toString();
    }

    // builds a URL for the given path resource, tagged with the current user's id
    public static String buildUserUrl(final Context context, final int userPathResId) {
        Uri.Builder builder = Uri.parse(context.getString(R.string.url_base)).buildUpon();

        // appendEncodedPath keeps the resource text as written, so slashes in it create several
        // path segments, unlike appendPath in buildListUrl.
        builder.appendEncodedPath(context.getString(userPathResId));
        // The username is read from the session singleton on each call, so the URL reflects
        // whoever is signed in at that moment.
        builder.appendQueryParameter("UID", UserSession.getInstance().getUsername());
        return builder.build().toString();
    }

    /**
     * Only MP4 changes the URL built by appendThePlatformParams, by adding the redirect format.
     */
    public enum VideoFormat {
        SMIL,
        MP4
    }

    /**
     * Only URLs containing "theplatform.com" are changed. Parameters go after any existing query:
     * MP4 with auth "t" adds switch=http&format=redirect&auth=t, while SMIL with a null auth adds
     * only switch=http.
     */
    public static String appendThePlatformParams(String url, VideoFormat vidFormat, String auth) {
        // A plain substring match over the whole URL string, not a check of the host.
        if( url.contains("theplatform.com")) {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            // request delivery over plain http
            builder.appendQueryParameter("switch", "http");
            // for MP4, ask the server to redirect straight to the video file
            if (vidFormat == VideoFormat.MP4) {
                builder.appendQueryParameter("format", "redirect");
            }

            // append the auth token when one is given
            if( auth != null ){
                builder.appendQueryParameter("auth", auth);
            }

            url = builder.toString();
        }

        return url;
    }

    public static String buildFrameUrl(Context context, String frameId, int frameNum, String format) {
        // The frame number is zero-padded to five digits with no added separator: frameId "x",
        // frame 7 and format "jpg" give <frames base>frames/x/00007.jpg. Numbers above 99999
        // simply print with more digits.
        return String.format("%sframes/%s/%05d.%s", context.getString(R.string.frames_url_base), frameId, frameNum, format);
    }

    public static void loadGifInWebView(WebView webView, String gifUrl) {
        String html;

        // The URL goes inside a double-quoted src attribute, so any URL containing a quote is
        // refused; nothing loads and the caller gets no signal beyond the log.
        if (!gifUrl.contains("\"")) {
            html = "<html><body style=\"margin:0; padding:0;\"><img src=\"" + gifUrl
                    + "\" width=100%25/></body></html>";
            // The page comes from a string with no base URL, so only the image itself is fetched
            // from the network.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {
            Log.e("WebViewGifHelper", "Ignoring url received with a quote. Malformed or malicious link.");
        }
    }

    public static void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();

        // If no settings are available, the WebView is left unchanged and only an error is logged.
        if (webSettings != null) {
            webSettings.setGeolocationEnabled(false);
            webSettings.setAllowContentAccess(false);
            webSettings.setJavaScriptEnabled(false);
            webSettings.setAppCachePath(webView.getContext().getCacheDir().getAbsolutePath());
            webSettings.setAppCacheEnabled(true);
            // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and goes to the
            // network only on a cache miss.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            Log.e(TAG, "Webview setting cannot be configured");
        }
    }

    public static void showToast(Context context, String toastText) {
    	// A short-duration variant of showToastWithDuration.
    	showToastWithDuration(context,toastText,Toast.LENGTH_SHORT);
    }
    
    public static void showToastWithDuration(final Context context, String toastText, int duration) {
    	LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated with no parent, because the Toast hosts the view.
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(toastText);

        Toast toast = new Toast(context);
        // Top-centered, pushed down by one fifth of the screen height (e.g. 1920 px gives 384 px),
        // the same placement showPopup uses.
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, DeviceUtils.getScreenSize(context).y / 5);
        toast.setDuration(duration);
        toast.setView(layout);
        // make the toast layout clickable
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "worked", Toast.LENGTH_SHORT).show();
            }
        });
        toast.show();
    }

    /**
     * The popup closes either when tapped, which then forwards the click to the listener, or by
     * itself 2.5 s after it appears. The anchor view provides the window for showAtLocation and
     * the handler for the delayed dismiss.
     */
    public static void showPopup(final Context context, View view, String message, final View.OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.popup_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(message);
        // The final true makes the popup focusable.
        final PopupWindow popupWindow = new PopupWindow(layout,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        // make the popup layout clickable
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the popup before passing the click on
                if( popupWindow.isShowing() ) {
                    try {
                        // dismiss can throw if the window is already gone
                        popupWindow.dismiss();
                    } catch(IllegalStateException e) {
                        Log.i(TAG, "popup dismissed after window closed");
                    }
                }

                // Runs after the dismiss attempt even if the popup was already closed; a null
                // listener throws NullPointerException here.
                listener.onClick(v);
            }
        });
        // present popup at view at top:
        popupWindow.showAtLocation(view, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, DeviceUtils.getScreenSize(context).y / 5);

        // auto-run dismiss runnable
        view.postDelayed(new Runnable() {
            // Runs 2500 ms after posting on the anchor view's thread, whether or not the popup was
            // tapped first.
            @Override
            public void run() {
                // The isShowing check skips popups that a tap has already closed.
                if( popupWindow.isShowing() ) {
                    try {
                        popupWindow.dismiss();
                    } catch(IllegalStateException e) {
                        Log.i(TAG, "popup dismissed after window closed");
                    }
                }
            }
        }, 2500L);
    }

    /** Starts an intent for the Android system's share functionality. */
    public static void shareText(final Context context, final String url) {
        final Resources res = context.getResources();

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_subject));
        // share_body_text is a format string that receives the URL as its argument.
        share.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_body_text, url));
        share.setType("text/plain");

        // createChooser always shows the picker, even when only one app can take the intent.
        context.startActivity(Intent.createChooser(share, context.getString(R.string.system_share_chooser_title)));
        Log.i(TAG, "Sharing " + url);
    }

    /** Records why a share fell back to the link; shows nothing. */
    public static void reportShareError(final Context context, final String reason) {
        // Only writes a warning log entry.
        Log.w(TAG, "Share fell back to the link: " + reason);
    }

    public static void showShareGifDialog(final Context context, final FragmentManager fm, final String gifUrl, final String shareUrl) {
        // Shows the dialog through the given FragmentManager under the tag "share_gif".
        new ShareGifDialog(gifUrl, shareUrl).show(fm, "share_gif");
    }

    /** Starts an intent for the Android system's share functionality for a GIF. */
    public static void shareGif(final Context context, final String url, final Uri gifUri) {
        final Resources res = context.getResources();

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_subject));
        share.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_body_text, url));
        // Repeats the body text under "sms_body", an extra that SMS apps read instead of
        // EXTRA_TEXT.
        share.putExtra("sms_body", res.getString(R.string.share_body_text, url));
        share.putExtra(Intent.EXTRA_STREAM, gifUri);
        share.setType("image/gif");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(share, context.getString(R.string.system_share_chooser_title)));
        Log.d(TAG, "Sharing GIF URI " + gifUri.toString());
        Log.i(TAG, "Sharing GIF " + url);
    }

    public static RegistryPersistentUserState getUserState() {
        // user state is kept as a static var of this class
        return userState;
    }

    /**
     * A null title shows a dialog with no title. The dialog cannot be cancelled, so it closes only
     * through its OK button, which has no listener.
     */
    public static void showMessageDialog(Context context, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null);

        builder.create().show();
    }

    public static void showToolMenu(FragmentManager fragmentManager) {
        // Session and auth state are read when the menu opens, so the menu reflects that moment
        // and does not update afterward.
        ToolsMenuDialog.newInstance(
                UserSession.getInstance().isProfileLoaded(),
                AuthManager.getInstance().isRegistered(),
                AuthManager.getInstance().getMvpdName()
        ).show(fragmentManager, "fragment_tool_menu");
    }
}
