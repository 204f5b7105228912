/*
 * Downloads a video from a URL given in an intent into a local file, optionally encrypting its
 * first segment, and reports progress, completion or failure through local broadcasts.
 * onHandleIntent drives each download: UrlConnector opens the connection, the copy loop writes
 * data and calls onProgressCheckCancel after every chunk, and sendProgressUpdate, sendComplete or
 * sendFailed publish the outcome. Cancellation state is a static map shared by cancelDownload,
 * clearCancelList and the worker thread. A static helper fetches a SMIL caption list and saves the
 * first caption it can download, and the caption file name is derived from the video file name so
 * both paths agree on it.
 */
package com.valroto.android.foxadhd.data;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.valroto.android.foxadhd.SmilParser;
import com.talletec.android.tsllib.DeviceUtils;
import com.talletec.android.tsllib.TsllIoException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.abstractj.kalium.NaCl;
import org.xmlpull.v1.XmlPullParserException;

/**
 * IntentService queues the start intents and runs onHandleIntent for them one at a time on its
 * single worker thread.
 */
public class VideoDownloadService extends IntentService {

    /**
     * Every broadcast uses this one action; receivers read INTENT_PARAM_TYPE to tell
     * UPDATE_PROGRESS, DOWNLOAD_COMPLETE and DOWNLOAD_FAILED apart, and INTENT_PARAM_USER_DATA is
     * echoed on each so a receiver can match it to its request.
     */
    public static final String BROADCAST_ACTION_DOWNLOAD_SERVICE = "com.talletec.downloadservice.broadcastaction";

    public static final String INTENT_PARAM_VIDEO_URL = "com.talletec.downloadservice.videourl";
    public static final String INTENT_PARAM_VIDEO_FILE = "com.talletec.downloadservice.videofile";
    public static final String INTENT_PARAM_PROGRESS = "com.talletec.downloadservice.progress";
    public static final String INTENT_PARAM_USER_DATA = "com.talletec.downloadservice.extra";
    public static final String INTENT_PARAM_TYPE = "com.talletec.downloadservice.command_type";
    public static final String INTENT_PARAM_ERROR = "com.talletec.downloadservice.error_message";
    public static final String INTENT_PARAM_CAPTION_FILE = "com.talletec.downloadservice.captionfile";
    public static final String INTENT_PARAM_CAPTION_MIMETYPE = "com.talletec.downloadservice.captionmimetype";
    /**
     * Only whether this byte array is present and non-empty matters here: it switches on
     * encryption, while the cipher key itself comes from FoxAdhdUtils.getDownloadCipherKey.
     */
    public static final String INTENT_PARAM_KEY = "com.talletec.downloadservice.key";
    public static final String INTENT_PARAM_ISENCRYPTED = "com.talletec.downloadservice.secure";
    public static final int UPDATE_PROGRESS = 8344;
    public static final int DOWNLOAD_COMPLETE = 8445;
    public static final int DOWNLOAD_FAILED = 8446;

    /**
     * Fewer plaintext bytes than this are treated as an incomplete download and reported as a
     * failure.
     */
    private static final long MIN_VIDEO_SIZE = 50000;
    private static final String TAG = VideoDownloadService.class.getName();
    // used to track cancellations
    private static final ConcurrentHashMap<Integer, Boolean> sCancelled = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the send methods can rely on
     * it.
     */
    private LocalBroadcastManager mBroadcastManager;

    public VideoDownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String videoUrl = intent.getStringExtra(INTENT_PARAM_VIDEO_URL);
        final String dest = intent.getStringExtra(INTENT_PARAM_VIDEO_FILE);
        final byte[] key = intent.getByteArrayExtra(INTENT_PARAM_KEY);
        // Expected to be a Bundle, because onProgressCheckCancel casts it to one to look up the
        // item id.
        final Parcelable userData = intent.getParcelableExtra(INTENT_PARAM_USER_DATA);
        String captionDest = null;
        String captionMime = null;
        boolean isEncrypted = false;

        try {
            byte inBuff[] = new byte[1048576];

            // The caption is not downloaded here; it is attached only if a file already exists at
            // the name derived from dest. A null dest makes new File throw a NullPointerException,
            // which neither catch handles, so dest is required.
            captionDest = makeCaptionFilenameFromVideoFilename(dest);
            if(!(new File(captionDest)).exists())
                captionDest = null;
            if(captionDest != null)
                captionMime = "application/x-subrip";

            Log.d(TAG, "Downloaded captions " + captionDest);
            Log.d(TAG, "Downloading video " + videoUrl + " to destination " + dest);

            // if this throws, the catch deletes the destination file
            UrlConnector conn = new UrlConnector(videoUrl).connect();
            URLConnection connection = conn.getConnection();
            URL url = conn.getUrl();
            // Is -1 when the length is unknown or larger than Integer.MAX_VALUE; it feeds only the
            // progress percentage, not the size check.
            final int fileLength = connection.getContentLength();
            long downloadBytes = 0;
            boolean cancelCheck = false;

            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = null;

            try {
                output = new FileOutputStream(dest);

                // Encrypted layout: a fresh 24-byte nonce, then the SecretBox output for the first
                // segment of up to 1048576 plaintext bytes, then the remaining bytes written by
                // the loop below without encryption.
                if(key != null && key.length > 0) {
                    isEncrypted = true;
                    byte nonce[] = new byte[24];

                    NaCl.sodium().randombytes(nonce, nonce.length);

                    output.write(nonce);

                    // read in the first segment
                    int read = 0;
                    int offset = 0;
                    // One read may return fewer bytes than asked, so this keeps filling inBuff
                    // until it holds 1048576 bytes or the stream ends. For a 300000-byte video it
                    // stops at offset 300000 with read == -1, and the next loop then reads -1 at
                    // once.
                    while(read != -1 && offset < 1048576) {
                        read = input.read(inBuff, offset, 1048576 - offset);

                        if (read != -1)
                            offset += read;
                    }

                    // A full buffer is passed as is; a shorter segment is trimmed with
                    // Arrays.copyOf so the ciphertext covers only the bytes actually read. The
                    // nonce written above must be the one used here for the segment to decrypt.
                    byte outBuff[] = (new org.abstractj.kalium.crypto.SecretBox(FoxAdhdUtils.getDownloadCipherKey(this)))
                            .encrypt(nonce, offset == 1048576 ? inBuff : Arrays.copyOf(inBuff, offset));

                    output.write(outBuff);
                    // the first segment counts towards the size check and the progress
                    downloadBytes = offset;
                }

                // Each chunk is written before the cancel check, so a cancellation takes effect
                // after at most one more buffer of up to 1048576 bytes.
                while(!cancelCheck) {
                    final int count = input.read(inBuff);

                    if (count == -1)
                        break;

                    // Progress is downloadBytes * 100 / fileLength. For example, 524288 of 2097152
                    // bytes gives 25. The long arithmetic keeps the product from overflowing an
                    // int. An unknown length (-1) or 0 reports 0.
                    downloadBytes += count;

                    output.write(inBuff, 0, count);

                    // publishing the progress....
                    cancelCheck = onProgressCheckCancel(url, userData, fileLength > 0 ? (int) (downloadBytes * 100 / fileLength) : 0);
                }

            } finally {
                // Streams are closed on every path, including exceptions, before the cancel or
                // error branches delete files.
                if (output != null) {
                    output.flush();
                    output.close();
                }

                input.close();
            }

            // verify that the data wasn't clearly incomplete
            boolean downloadSucceeded = downloadBytes >= MIN_VIDEO_SIZE;

            // are we cancelled?
            if (cancelCheck) {
                // A cancelled download removes both the partial video and the existing caption
                // file, then reports failure rather than completion.
                if (captionDest != null)
                    (new File(captionDest)).delete();

                if (dest != null)
                    (new File(dest)).delete();

                sendFailed(videoUrl, "Download cancelled", userData);
                return;
            }

            // we didn't actually get enough data
            if (!downloadSucceeded) {
                // logged as an error without stack trace
                Log.e(TAG, "Completed video download insufficient size.");

                // reporting so it can be tried again
                sendFailed(videoUrl, "Video download failed validity check", userData);
                return;
            }
        } catch (IOException e) {
            // Covers connect failures, a destination that cannot be opened, and read or write
            // errors; the partial video and caption file are deleted before reporting.
            Log.e(TAG, "Error downloading file", e);

            // on error delete whatever we downloaded
            if (captionDest != null)
                (new File(captionDest)).delete();

            if (dest != null)
                (new File(dest)).delete();

            sendFailed(videoUrl, e.getMessage(), userData);
            return;
        } catch (NoSuchAlgorithmException e) {
            // Can come from the MD5 step in makeCaptionFilenameFromVideoFilename, which runs
            // before any network work starts.
            Log.e(TAG, "Unable to download due to algorithm support error", e);

            // on error delete whatever we downloaded
            if (captionDest != null)
                (new File(captionDest)).delete();

            if (dest != null)
                (new File(dest)).delete();

            sendFailed(videoUrl, e.getMessage(), userData);
            return;
        }

        // Reached only when no branch above returned: the copy finished, was not cancelled and met
        // MIN_VIDEO_SIZE. The 100 percent update goes out first so receivers see it before
        // DOWNLOAD_COMPLETE.
        sendProgressUpdate(userData, 100);
        sendComplete(videoUrl, dest, captionDest, captionMime, isEncrypted, userData);

        Log.d(TAG, "download complete");
    }

    /**
     * Holds a URL string and, after connect, the parsed URL and open connection; getUrl and
     * getConnection return null until connect has been called.
     */
    private static class UrlConnector {
        private final String urlString;
        private URL url;
        private URLConnection connection;

        public UrlConnector(String urlString) {
            this.urlString = urlString;
        }

        public URL getUrl() {
            return url;
        }

        public URLConnection getConnection() {
            return connection;
        }

        /**
         * Returns this so callers can chain construction, connect and the getters. A malformed URL
         * surfaces as MalformedURLException, an IOException, so callers' IOException handlers
         * cover it.
         */
        public UrlConnector connect() throws IOException {
            url = new URL(urlString);
            connection = url.openConnection();

            // timeout 30 seconds to connect, 60 minutes to read
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60 * 60000);

            connection.connect();

            return this;
        }
    }


    /**
     * Parses the SMIL document at url and tries its captions in order, saving each through
     * CaptionTransformer to dest; the first that succeeds returns its absolute path. A caption
     * failing with a URI or I/O error is logged and the next one overwrites the same dest. Returns
     * null when none succeeds or the metadata cannot be read or parsed.
     */
    public  static String downloadCaptionFile(String url, String dest) throws TsllIoException {
        try {
            // open and parse XML
            UrlConnector conn = new UrlConnector(url).connect();
            SmilParser.VideoInfo videoInfo = SmilParser.parse(new BufferedInputStream(conn.getConnection().getInputStream()));

            // use the first caption that can be downloaded
            for (SmilParser.CaptionInfo captionInfo : videoInfo.captions) {
                File captionDest = new File(dest);
                BufferedReader from = null;
                BufferedWriter to = null;

                try {
                    // download the file
                    URLConnection captionConnection = new UrlConnector(DeviceUtils.normalizeUrl(captionInfo.src).toString()).connect().getConnection();
                    from = new BufferedReader(new InputStreamReader(captionConnection.getInputStream()));
                    to = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(captionDest)));

                    // transform and save it
                    new CaptionTransformer(captionInfo.type).saveToFile(from, to);

                    return captionDest.getAbsolutePath();
                } catch (URISyntaxException e) {
                    Log.e(TAG, "Caption file not found", e);
                } catch (IOException e) {
                    Log.e(TAG, "Caption read file error", e);
                } finally {
                    // Closing in finally releases both streams even when the transform fails;
                    // close can itself throw an IOException, which the outer catch clauses then
                    // handle.
                    if (from != null)
                        from.close();

                    if (to != null)
                        to.close();
                }
            }
        } catch (TsllIoException e) {
            // Authorization failures are not swallowed like the others: they reach the caller
            // after logging.
            Log.e(TAG, "Authorization Error", e);
            throw e;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing caption data", e);
        } catch (IOException e) {
            Log.e(TAG, "Caption metadata read error", e);
        }

        return null;
    }

    /**
     * Called after every chunk, so the progress broadcast and the cancel lookup happen at the same
     * rate.
     */
    protected boolean onProgressCheckCancel(URL url, Parcelable userData, int progress) {
        // sending out progress updates
        sendProgressUpdate(userData, progress);

        // Cancellation is keyed by the item id ContentManagement reads from the user data, so
        // cancelDownload must be given that same id.
        Integer itemId = ContentManagement.getDownloadVideoItemId((Bundle) userData);

        // check for cancellation
        return sCancelled.containsKey(itemId);
    }

    /**
     * Progress values run 0 to 100 and are sent once per chunk without deduplication, so a
     * receiver may see the same percentage many times for large files.
     */
    private void sendProgressUpdate(final Parcelable userData, final int progress) {
        // sending out progress updates
        Intent localIntent = new Intent(BROADCAST_ACTION_DOWNLOAD_SERVICE);
        localIntent.putExtra(INTENT_PARAM_PROGRESS, progress);
        localIntent.putExtra(INTENT_PARAM_USER_DATA, userData);
        localIntent.putExtra(INTENT_PARAM_TYPE, UPDATE_PROGRESS);
        mBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * captionFile and captionMimeType are null when no caption file existed; isEncrypted tells the
     * receiver whether the file starts with a nonce and an encrypted segment.
     */
    private void sendComplete(String videoUrl, String videoFile, String captionFile, String captionMimeType, boolean isEncrypted, Parcelable userData) {
        // sending out the completion notice
        Intent localIntent = new Intent(BROADCAST_ACTION_DOWNLOAD_SERVICE);

        localIntent.putExtra(INTENT_PARAM_VIDEO_URL, videoUrl);
        localIntent.putExtra(INTENT_PARAM_VIDEO_FILE, videoFile);
        localIntent.putExtra(INTENT_PARAM_CAPTION_FILE, captionFile);
        localIntent.putExtra(INTENT_PARAM_CAPTION_MIMETYPE, captionMimeType);
        localIntent.putExtra(INTENT_PARAM_ISENCRYPTED, isEncrypted);
        localIntent.putExtra(INTENT_PARAM_USER_DATA, userData);
        localIntent.putExtra(INTENT_PARAM_TYPE, DOWNLOAD_COMPLETE);

        mBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * message may be null, for example when an IOException carries no message.
     */
    private void sendFailed(String videoUrl, String message, Parcelable userData) {
        // sending out the failure notice
        Intent localIntent = new Intent(BROADCAST_ACTION_DOWNLOAD_SERVICE);

        localIntent.putExtra(INTENT_PARAM_VIDEO_URL, videoUrl);
        localIntent.putExtra(INTENT_PARAM_ERROR, message);
        localIntent.putExtra(INTENT_PARAM_USER_DATA, userData);
        localIntent.putExtra(INTENT_PARAM_TYPE, DOWNLOAD_FAILED);

        mBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Example: /data/videos/clip.mp4 becomes /data/videos/ plus the md5Hex of clip.mp4 plus .srt,
     * so the caption sits beside the video under a name built only from the video's file name.
     */
    public static String makeCaptionFilenameFromVideoFilename(String dest) throws NoSuchAlgorithmException {
        File videoFile = new File(dest);
        return new File(videoFile.getParentFile(), FoxAdhdUtils.md5Hex(videoFile.getName()) + ".srt").getAbsolutePath();
    }

    /**
     * Marks an item id as cancelled; a running download with that id stops after its next chunk.
     * Entries stay until clearCancelList, so a later download with the same id also stops at its
     * first chunk.
     */
    public static void cancelDownload(Integer itemId) {
        sCancelled.put(itemId, true);
    }

    /**
     * Empties the shared cancellation set for every item id at once.
     */
    public static void clearCancelList() {
        sCancelled.clear();
    }
}
