/*
 * Wraps a video player in a FrameLayout that draws frames on a TextureView and overlays a progress
 * bar, a playback controller and a closed-caption text view, while reporting playback events to
 * AdManager and to a VideoEventTagger watch record. Content enters through loadItem. Downloaded
 * episodes go to loadVideo, and encrypted ones first pass through a DecrypterThread that writes a
 * cache file and posts loadVideo back on the UI thread. Streamed items go through loadUrlVideo and
 * the caller's onVideoInfo request, whose VideoInfoListener replies (including an authorization
 * retry) end in loadVideo. The player's onPrepared, onCompletion and onError callbacks then move
 * the view between PlayerMode values through setMode, which owns layer visibility, while
 * requestedMode keeps what was last asked for so onPrepared can choose between starting an ad and
 * pausing.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.auth.AuthManager;
import com.valroto.android.foxadhd.callbacks.CallbackVideoInfo;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.talletec.android.tsllib.CustomFontTextView;
import com.talletec.android.tsllib.VideoControllerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/*
 * A widget that shows video contents, with a playback controller and closed captions.
 */
public class WidgetVideoPlayerView extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnTimedTextListener, TextureView.SurfaceTextureListener, VideoControllerView.MediaPlayerControl {

    /**
     * States the view can be in; setMode maps each one to a visibility of the progress bar,
     * texture and controller. The same type stores the last requested mode, which is only ever
     * assigned IDLE, PLAY or PAUSE.
     */
    public static enum PlayerMode {IDLE, LOADING_VIDEO, PLAY, AD, PAUSE}

    private static final String logTag = WidgetVideoPlayerView.class.getName();
    /**
     * Bound to the looper of the thread that constructs the view; DecrypterThread posts its
     * results through it so loadVideo and setMode run there rather than on the worker thread.
     */
    private final Handler handler = new Handler();   // queues actions on the UI thread
    private TextureView textureView;
    private ProgressBar progressBar;
    /**
     * Wraps the texture's SurfaceTexture. It is created in initViews, onSurfaceTextureAvailable or
     * attachMediaPlayer, and released and set to null in onSurfaceTextureDestroyed.
     */
    private Surface surface;
    private CustomFontTextView captionsView;
    private ImageButton closedCaptionButton;
    private WidgetVideoControllerCustomView controllerView;
    /**
     * The player currently driving this view; it is null after detachMediaPlayer, which is why
     * most player methods check it first.
     */
    private VideoPlayer mediaPlayer;

    private View.OnClickListener fullScreenClickListener = null;
    /**
     * Only stored here; isFullScreen reports it and each new watch record receives it. Switching
     * full screen goes through fullScreenClickListener, not this field.
     */
    private boolean fullScreen = false;
    private PlayerMode mode = PlayerMode.IDLE;       // mode to tell us what we are presently doing
    /**
     * onPrepared reads this to decide whether to start an ad break or to pause; setMode never
     * changes it.
     */
    private PlayerMode requestedMode = PlayerMode.IDLE;   // last known requested mode
    /**
     * Item and start position of the most recent load. VideoInfoListener compares replies against
     * it so that answers for an earlier item are dropped, and attachMediaPlayer replaces it with a
     * copy of the player's source.
     */
    private PlaybackItem currentItem = new PlaybackItem();
    /**
     * Each loader interrupts the previous thread and drops it before starting a new one.
     */
    private DecrypterThread decrypterThread;  // only one allowed at a time
    /**
     * Watch record for the current playback session. Pause, seek, error and completion fill it,
     * and it is handed to VideoEventTagger when startPlayback opens a new session or when release
     * runs.
     */
    private VideoEventTagger.WatchRecord playbackTracker;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnCompletionListener completionListener;
    /**
     * True while the full-screen listener runs, so that isControllerAllowed returns false; it is
     * cleared on attach to a window and in attachMediaPlayer.
     */
    private boolean clickPending = false;

    /**
     * Every constructor defers to initViews, so the layout and player exist however the view is
     * created.
     */
    public WidgetVideoPlayerView(Context context) {
        super(context);
        initViews(context);
    }

    public WidgetVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WidgetVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates the layout into this view and builds a default controller anchored here with its
     * volume control hidden. It then creates a VideoPlayer, passing this view as each of its three
     * listeners. setController or attachMediaPlayer may later replace the controller or the
     * player.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.list_item_video_player_widget, this);

        textureView = (TextureView) findViewById(R.id.video_texture);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        progressBar.setIndeterminate(true);
        // Registering here makes onSurfaceTextureAvailable create the surface once the texture
        // becomes ready.
        textureView.setSurfaceTextureListener(this);

        controllerView = new WidgetVideoControllerCustomView(context);
        controllerView.setAnchorView(this);
        controllerView.setVolumeControlVisibility(false);
        controllerView.setMediaPlayer(this);
        // Tapping the video shows the controller if it is hidden; this listener never hides it.
        textureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!controllerView.isShowing())
                    controllerView.show();
            }
        });

        // The player is created before the surface check below, so a surface built there can be
        // passed straight to it.
        mediaPlayer = new VideoPlayer(getContext(), this, this, this);
        mediaPlayer.setOnTimedTextListener(this);

        // If the texture is already available, create the surface here and hand it to the player.
        if (textureView.isAvailable()) {
            surface = new Surface(textureView.getSurfaceTexture());
            mediaPlayer.setSurface(surface);
        }
        captionsView = (CustomFontTextView) findViewById(R.id.captions);
        closedCaptionButton = (ImageButton) findViewById(R.id.closed_caption_button);
        closedCaptionButton.setOnClickListener(captionToggleListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(logTag, "onAttachToWindow");
        // Any full-screen click recorded before the view was attached stops blocking
        // isControllerAllowed.
        clickPending = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(logTag, "onDetachedToWindow");
    }

    /*
     * Allows the caller to hook up a different close caption button.
     */
    public void setClosedCaptionButton(ImageButton button) {
        closedCaptionButton = button;
        // captionToggleListener reads the closedCaptionButton field, so once this is assigned it
        // toggles the new button.
        closedCaptionButton.setOnClickListener(captionToggleListener);
    }

    /**
     * Swaps in a controller supplied by the caller and wires it exactly as initViews wires the
     * default one, so later show and hide calls go to the new controller.
     */
    public void setController(WidgetVideoControllerCustomView videoController, boolean volControlVisible) {
        controllerView = videoController;
        controllerView.setAnchorView(this);
        controllerView.setVolumeControlVisibility(volControlVisible);
        controllerView.setMediaPlayer(this);
    }


    /**
     * The CC button's selected state is the only caption setting; it counts only while the button
     * is visible.
     */
    public boolean isCaptionsShown() {
        return closedCaptionButton.getVisibility() == VISIBLE && closedCaptionButton.isSelected();
    }

    public void setFullScreen(boolean full) {
        fullScreen = full;
    }

    public void setOnFullScreenClickListener(View.OnClickListener listener) {
        fullScreenClickListener = listener;
    }

    public void setOnVideoErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }


    /**
     * Runs when the player finishes preparing. If PLAY was last requested and an item is loaded,
     * it tells AdManager whether this is a resume (the view was in PAUSE) or a fresh start,
     * switches to AD, and asks AdManager to prepare an ad. The duration is passed in whole seconds
     * by integer division, for example 125500 gives 125. The player is not started here. In every
     * other case it shows the controller with show(0) and settles in PAUSE.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(logTag, String.format("onPrepared: %s %s", currentItem.getShowName(), requestedMode == PlayerMode.PLAY ? "PLAY" : "OTHER"));

        if (requestedMode == PlayerMode.PLAY && currentItem.getContentType()!=null) {
            // make sure ad manager knows we are playing
            if (mode == PlayerMode.PAUSE) {
                // resuming from pause
                AdManager.getInstance().onVideoResumed();
            } else {
                // starting playback
                AdManager.getInstance().onVideoStarted();
            }

            setMode(PlayerMode.AD);
            AdManager.getInstance().prepareAd(WidgetVideoPlayerView.this, currentItem.getContentType(), currentItem.getMediaId(),
                    getDuration() / 1000, currentItem.getShowName());

        } else {
            controllerView.show(0);
            setMode(PlayerMode.PAUSE);
        }
    }

    /**
     * Closes out the watch record with the current position and an error mark. The caller's error
     * listener then decides the return value, and the method returns false when no listener is
     * set.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (playbackTracker != null) {
            playbackTracker.updateProgress(getCurrentTimePosition());
            playbackTracker.recordError();
        }

        if (errorListener != null)
            return errorListener.onError(mediaPlayer, what, extra);
        return false;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Records the full duration as progress and moves to PAUSE before notifying the caller's
     * listener and then AdManager, so the caller already sees the view in PAUSE.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playbackTracker != null)
            playbackTracker.updateProgress(getDuration());
        setMode(PlayerMode.PAUSE);

        if (completionListener != null)
            completionListener.onCompletion(mediaPlayer);
        AdManager.getInstance().onVideoCompleted();

    }

    /**
     * Only refreshes the controller's volume icon and leaves controller visibility as it is;
     * startPlayback calls it right after show().
     */
    public void hideController() {
        if (controllerView != null) {
            controllerView.refreshVolumeIcon();
        }
    }

    // Set desired texture view dimensions.
    public void setVideoDimensions(final int videoWidth, final int videoHeight) {
        textureView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (LayoutParams) textureView.getLayoutParams();
                params.width = textureView.getWidth();
                // The height is the width times height/width of the video. For example, a 1000 px
                // view with 1920x1080 video gives 1000 * 0.5625 = 562 px. The work is posted so
                // that getWidth() is measured after layout.
                params.height = (int) (((float) textureView.getWidth() * ((float) videoHeight / (float) videoWidth)));
                // For a nonzero width, a videoWidth of 0 makes the float ratio infinite and the
                // int cast gives Integer.MAX_VALUE. If videoHeight is also 0 the ratio is NaN and
                // the cast gives 0.
                textureView.setLayoutParams(params);
            }
        });

    }

    private void setProgressVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    // returns true if we are prepared() to play
    public boolean isPrepared() {
        Log.d(logTag, mediaPlayer != null ? mediaPlayer.isReady() ? "isPrepared() yes" : "isPrepared() no" : "isPrepared() no media player attached");
        // A detached view (null player) never counts as prepared, which also keeps setMode(PAUSE)
        // from showing the controller.
        return mediaPlayer != null && mediaPlayer.isReady();
    }

    public PlayerMode getMode() {
        return mode;
    }

    /*
    Change which layers are visible. Does not update field for requested mode.
     */
    public void setMode(PlayerMode mode) {
        this.mode = mode;
        Log.d(logTag, "setMode: " + mode.toString());
        // Each mode sets the progress bar, the texture visibility and the keep-screen-on flag
        // outright, and only PLAY and LOADING_VIDEO keep the screen on. The controller is hidden
        // in every mode except PAUSE, which shows it only when the player is prepared and
        // otherwise leaves it as it was.
        switch (this.mode) {
            case IDLE:
                setProgressVisibility(false);
                textureView.setVisibility(INVISIBLE);
                textureView.setKeepScreenOn(false);
                controllerView.hide();
                break;
            case AD:
                setProgressVisibility(false);
                textureView.setVisibility(INVISIBLE);
                textureView.setKeepScreenOn(false);
                controllerView.hide();
                break;
            case PLAY:
                setProgressVisibility(false);
                textureView.setVisibility(VISIBLE);
                textureView.setKeepScreenOn(true);
                controllerView.hide();
                break;
            case PAUSE:
                setProgressVisibility(false);
                textureView.setVisibility(VISIBLE);
                textureView.setKeepScreenOn(false);
                if (isPrepared()) {
                    controllerView.show(0);
                }

                break;
            case LOADING_VIDEO:
                setProgressVisibility(true);
                textureView.setVisibility(INVISIBLE);
                textureView.setKeepScreenOn(true);
                controllerView.hide();
                break;
        }
    }

    public String getLoadedUrl() {
        // Returns an empty string rather than null when no player is attached.
        return mediaPlayer != null ? mediaPlayer.getUrl() : "";
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(logTag, "onSurfaceTextureAvailable");
        surface = new Surface(surfaceTexture);

        // if we have a media player, attach the new surface
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(logTag, "onSurfaceTextureSizeChanged");
    }

    /**
     * The player is paused and detached only if it is rendering to this view's surface, so a
     * player already moved to another view keeps its own surface. This view's surface is released
     * either way. Returning true tells the TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(logTag, "onSurfaceTextureDestroyed");

        // If the media player uses this surface, pause it and ditch the surface
        if (mediaPlayer != null && mediaPlayer.isSurfaceCurrent(surface)) {
            // Pause playback for now
            mediaPlayer.pause();
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }


    //#       Media Player Control Functions


    // Release the media player and stop any ad
    public void release() {
        Log.d(logTag, "release() " + toString());
        // record any remaining playback progress
        if (isPrepared() && playbackTracker != null) {
            playbackTracker.updateProgress(getCurrentTimePosition());
            VideoEventTagger.getInstance().addRecord(playbackTracker);
            playbackTracker = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Both the shown mode and the requested mode return to IDLE, so a later onPrepared
            // takes its non-PLAY branch.
            setMode(PlayerMode.IDLE);
            requestedMode = PlayerMode.IDLE;
        }
        // AdManager is told playback stopped even when no player is attached.
        AdManager.getInstance().onVideoStopped();
        AdManager.getInstance().pauseAd();
    }

    /**
     * Only downloaded EPISODE_VIDEO items play from local files, using the stored file names,
     * caption type and encryption flag. Every other item is streamed: a SMIL URL and an MP4 URL
     * are built without a token, and the listener is asked for video info.
     */
    public void loadItem(StandardizedDataItem dataItem, int videoPosition, ContentResultListener listener) throws IOException {
        // Prefer a local download, otherwise stream.
        RegistryPersistentDeviceState register = RegistryPersistentDeviceState.getInstance();

        if (dataItem.contentType == StandardizedDataItem.ContentType.EPISODE_VIDEO && register.isDownloaded(dataItem.id)) {
            RegistryPersistentDeviceState.DownloadState.DownloadMetaData metaData = register.getDownloadedFileMetadata(dataItem.id);

            loadVideo(dataItem, metaData.videoFilename, metaData.captionFilename, metaData.captionMimeType, metaData.isEncrypted, videoPosition);
        } else {
            String smilUrl = FoxAdhdUtils.appendThePlatformParams(dataItem.videoUrl, FoxAdhdUtils.VideoFormat.SMIL, null);
            String videoUrl = FoxAdhdUtils.appendThePlatformParams(dataItem.videoUrl, FoxAdhdUtils.VideoFormat.MP4, null);
            loadUrlVideo(dataItem, smilUrl, videoUrl, videoPosition, listener);
        }
    }

    /**
     * Common end point of the load paths. It records the item and start position, pauses any ad,
     * shows loading, resets the caption views and cancels a running decrypter. Then it either
     * starts a DecrypterThread or loads the file into the player and seeks. The decrypter later
     * calls this method again with the decrypted cache file and isEncrypted false, which takes the
     * direct branch.
     */
    private void loadVideo(StandardizedDataItem dataItem, String videoFilename, String captionFilename, String captionMimeType, boolean isEncrypted, int position) throws IOException {
        currentItem.setItem(dataItem, position);
        AdManager.getInstance().pauseAd();

        setMode(PlayerMode.LOADING_VIDEO);

        Log.d(logTag, String.format("Loading video %s with captions %s at %d", videoFilename, captionFilename, currentItem.getPosition()));

        // default to SubRip when a caption file has no mime type
        captionMimeType = captionFilename != null && captionMimeType == null ? "application/x-subrip" : captionMimeType;

        // only show CC button if a caption filename exists
        closedCaptionButton.setVisibility(captionFilename == null ? GONE : VISIBLE);

        // turn off CC view since we don't have any captions loaded yet for this content
        captionsView.setText("");
        captionsView.setVisibility(GONE);

        // Stop any decrypter still running.
        if (decrypterThread != null) {
            // interrupt only sets the thread's flag. The decrypter checks that flag between reads
            // and twice before loading, so a replaced decrypt never reaches loadVideo.
            decrypterThread.interrupt();
            decrypterThread = null;
        }

        if (mediaPlayer != null) {  // just in case it's not assigned, don't kill app

            if (isEncrypted) {
                // Don't update video position until we have finished decoding
                decrypterThread = new DecrypterThread(currentItem, videoFilename, captionFilename, captionMimeType);

                decrypterThread.start();
            } else {
                // Unencrypted files are loaded straight into the player, then seeked to the stored
                // start position.
                mediaPlayer.load(currentItem, videoFilename, captionFilename, captionMimeType);
                seekTo(currentItem.getPosition());
            }
        }
    }

    /**
     * A single shared callback instance. Each streamed load replaces its listener, and the
     * isCurrentItem checks in its methods discard replies meant for earlier items.
     */
    private final VideoInfoListener videoInfoCallback = new VideoInfoListener();

    /**
     * Receives the outcome of the caller's video-info request and of authorization. Success loads
     * the returned URLs, while failure or cancellation returns the view to IDLE. An authorization
     * failure starts AuthManager's flow with this object as the callback, and the token reply
     * rebuilds both URLs with the token and loads again.
     */
    private class VideoInfoListener extends CallbackVideoInfo implements AuthManager.AuthCallback {

        private ContentResultListener listener;

        public VideoInfoListener() {
        }

        public void setListener(ContentResultListener l) {
            listener = l;
        }

        /*
         * Called when the video info request completes
         */
        @Override
        public void onReceiveInfoSuccess(int itemId, final StandardizedDataItem.ContentType contentType, String videoUrl, String captionUrl, String captionMimeType) {
            Log.d(logTag, "video info received");
            // Did user request a different item before this completed?
            if (!WidgetVideoPlayerView.this.isCurrentItem(itemId, contentType)) {
                return;      // Item originally requested is NOT the currently active item
            }

            // A reply that arrives after the view has left its window is dropped.
            if (getWindowToken() == null)
                return;

            try {
                // The URLs from the info reply go to onMediaInfo on the listener before the video
                // is loaded.
                if (listener != null)
                    listener.onMediaInfo(videoUrl, captionUrl, captionMimeType);
                // The returned URL is passed in place of a file name with isEncrypted false, so it
                // goes directly to the player.
                loadVideo(currentItem.item, videoUrl, captionUrl, captionMimeType, false, currentItem.getPosition());
            } catch (IOException e) {
                Log.e(logTag, "Error loading video", e);
                FoxAdhdUtils.showToast(getContext(), "Unable to load video");
            }
        }

        @Override
        public void onReceiveInfoFailed(int itemId, StandardizedDataItem.ContentType contentType, String error) {
            Log.e(logTag, "video info request failed");
            // Did user request a different item before this completed?
            if (!WidgetVideoPlayerView.this.isCurrentItem(itemId, contentType)) {
                return;      // Item originally requested is NOT the currently active item
            }

            if (getWindowToken() == null)
                return;

            FoxAdhdUtils.showToast(getContext(), error);
            setMode(PlayerMode.IDLE);

            // The failure is reported to the listener only after the view has shown the error and
            // gone IDLE.
            if (listener != null)
                listener.onContentFailed(itemId, contentType, error);
        }

        @Override
        public void onReceiveInfoCancelled(int itemId, StandardizedDataItem.ContentType contentType) {
            Log.d(logTag, "video info request cancelled");
            // Did user request a different item before this completed?
            if (!WidgetVideoPlayerView.this.isCurrentItem(itemId, contentType)) {
                return;      // Item originally requested is NOT the currently active item
            }

            if (getWindowToken() == null)
                return;

            setMode(PlayerMode.IDLE);
        }

        @Override
        public void onAuthFailure(int itemId, StandardizedDataItem.ContentType contentType) {
            Log.d(logTag, "onAuthFailure");

            if (!WidgetVideoPlayerView.this.isCurrentItem(itemId, contentType)) {
                return;      // Item originally requested is NOT the currently active item
            }

            AuthManager authManager = AuthManager.getInstance();

            // If no AuthManager instance exists, the authorization failure is silently ignored.
            if (authManager != null) {
                Log.d(logTag, "onAuthFailure - doing auth request");
                authManager.doAuthorization(this);
            }
        }

        @Override
        public void onAuthorizationFailed(String callbackKey, boolean isCancelled, String errorString) {
            Log.d(logTag, "notifyAuthenFailed");

            // An empty error string is replaced by the mvpd_access_denied string resource before
            // the dialog is shown and the failure is reported.
            if (errorString.isEmpty())
                errorString = getContext().getString(R.string.mvpd_access_denied);

            FoxAdhdUtils.showMessageDialog(getContext(), null, errorString);

            // Notify caller that we cannot handle this
            listener.onContentFailed(currentItem.getItemId(), currentItem.getContentType(), errorString);
        }

        @Override
        public void onTokenReceived(String callbackKey, String token) {
            Log.d(logTag, "notifyAuthenComplete");

            if (getWindowToken() == null)
                return;

            String smilUrl = FoxAdhdUtils.appendThePlatformParams(currentItem.getVideoUrl(), FoxAdhdUtils.VideoFormat.SMIL, token);   // build SMIL URL
            String videoUrl = FoxAdhdUtils.appendThePlatformParams(currentItem.getVideoUrl(), FoxAdhdUtils.VideoFormat.MP4, token); // build MP4 URL
            Log.d(logTag, String.format("smil: %s, video: %s", smilUrl, videoUrl));
            // now duplicate the handler for preparing the video since we have the URL

            loadUrlVideo(currentItem.item, smilUrl, videoUrl, currentItem.getPosition(), videoInfoCallback.listener);
            // startPlayback runs before preparation has finished. It only records PLAY as the
            // requested mode and shows loading, and onPrepared then begins playback.
            startPlayback();
        }

        @Override
        public void onAuthorizationCleared(String callbackKey) {
            Log.d(logTag, "notifyAuthenAborted");
            // Tell the caller that authorization was aborted
            listener.onContentFailed(currentItem.getItemId(), currentItem.getContentType(), "aborted");
        }
    }

    /**
     * Starts a streamed load. It stores the item, shows loading, hides the CC button and captions,
     * and cancels any decrypter, then passes both URLs and the shared videoInfoCallback to the
     * caller's onVideoInfo. Nothing is loaded into the player here, and the listener must not be
     * null because it is called directly.
     */
    private void loadUrlVideo(StandardizedDataItem dataItem, String smilUrl, String videoUrl, int position, ContentResultListener listener) {
        currentItem.setItem(dataItem, position);
        setMode(PlayerMode.LOADING_VIDEO);

        Log.d(logTag, String.format("Loading video %s at %d", smilUrl, position));

        AdManager.getInstance().pauseAd();

        // hide the CC button for streamed video
        closedCaptionButton.setVisibility(GONE);

        // turn off CC view since we don't have any captions loaded yet for this content
        captionsView.setText("");
        captionsView.setVisibility(GONE);

        // Stop any decrypter still running.
        if (decrypterThread != null) {
            decrypterThread.interrupt();
            decrypterThread = null;
        }

        // The listener is stored before the request goes out, so a callback that arrives during
        // onVideoInfo itself still finds it.
        videoInfoCallback.setListener(listener);
        listener.onVideoInfo(currentItem.getItemId(), smilUrl, videoUrl, videoInfoCallback);
    }

    /**
     * Re-prepares the player's current source and seeks to the item's start position, not to where
     * playback stopped, then requests playback. An IOException drops the view to IDLE with a
     * toast.
     */
    public void reloadVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.prepare();
                mediaPlayer.seekTo(currentItem.getPosition());
                startPlayback();
            } catch (IOException e) {
                Log.e(logTag, "Unable to reload video after error", e);
                FoxAdhdUtils.showToast(getContext(), "Unable to automatically restart video");
                setMode(PlayerMode.IDLE);
            }
        }
    }

    //#     player methods
    @Override
    public void start() {
        // Controller entry point; behaves the same as startPlayback.
        startPlayback();
    }

    /**
     * Records PLAY as the requested mode, then acts on the player's state. When prepared, it tells
     * AdManager this is a resume or a start, switches to PLAY, starts the player, shows the
     * controller and opens a new watch record, and it switches straight to AD if AdManager has an
     * active slot. While the player is still preparing it only shows loading and leaves the start
     * to onPrepared. Otherwise the view goes IDLE.
     */
    public void startPlayback() {
        Log.d(logTag, "start()");
        requestedMode = PlayerMode.PLAY;
        if (isPrepared()) {
            // See if we can start/resume playback
            if (mode == PlayerMode.PAUSE || mode == PlayerMode.PLAY) {
                // resuming from pause
                AdManager.getInstance().onVideoResumed();
            } else {
                // starting playback
                AdManager.getInstance().onVideoStarted();
            }
            setMode(PlayerMode.PLAY);
            mediaPlayer.play();
            controllerView.show();
            hideController();
            // The previous session's record is submitted before a fresh one replaces it, so each
            // start or resume opens a new record.
            VideoEventTagger.getInstance().addRecord(playbackTracker);
            playbackTracker = new VideoEventTagger.WatchRecord(getLoadedUrl(), getDuration(), isFullScreen());

            if (AdManager.getInstance().isSlotActive()) {
                Log.d(logTag, "Ad pending. Resume.");
                // resuming a movie that had a pending slot
                setMode(PlayerMode.AD);
                AdManager.getInstance().prepareAd(WidgetVideoPlayerView.this, currentItem.getContentType(), currentItem.getMediaId(),
                        getDuration() / 1000, currentItem.getShowName());

            } else {
                Log.d(logTag, "No pending ads.");
            }

        } else if (mediaPlayer != null && mediaPlayer.isPreparing()) {
            // Still preparing; show loading until the video is prepared
            Log.d(logTag, "start() waiting on video to finish preparing");
            setMode(PlayerMode.LOADING_VIDEO);
        } else {
            Log.d(logTag, "start() not loaded");
            setMode(PlayerMode.IDLE);
        }
    }

    @Override
    public void pause() {
        // The requested mode becomes PAUSE even when no player is attached, so a later onPrepared
        // shows the controller instead of starting an ad.
        requestedMode = PlayerMode.PAUSE;
        if (mediaPlayer != null) {
            // With a player attached, the view pauses, keeps the controller up, and writes a pause
            // and the current position into the watch record.
            setMode(PlayerMode.PAUSE);
            mediaPlayer.pause();
            controllerView.show(0);
            if (playbackTracker != null) {
                playbackTracker.recordPause();
                playbackTracker.updateProgress(getCurrentTimePosition());
            }
            AdManager.getInstance().onVideoPaused();
        }
    }

    // Return the duration of the current video.
    @Override
    public int getDuration() {
        // Returns 0 when no player is attached.
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentTimePosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null) {
            // A seek is classified for the watch record only while prepared, by comparing it with
            // the current position. For example, seeking to 30000 from 45000 records a backward
            // seek, and an equal position records nothing. The seek is passed to the player
            // whenever one is attached.
            if (isPrepared() && this.playbackTracker != null) {
                if (pos > getCurrentTimePosition())
                    this.playbackTracker.recordSeekForward();
                else if (pos < getCurrentTimePosition())
                    this.playbackTracker.recordSeekBackward();
            }
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always reports no buffered portion.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public void toggleFullScreen() {
        fullScreenToggle();
    }

    /**
     * Full-screen switching is delegated to the caller's listener, which receives this view;
     * fullScreen changes only through setFullScreen. With no listener set, nothing happens and
     * clickPending stays as it was.
     */
    public void fullScreenToggle() {
        if (fullScreenClickListener != null) {
            clickPending = true;   // don't let controller fade out during click processing
            fullScreenClickListener.onClick(this);
        }
    }

    /**
     * A null TimedText is ignored, and a cue with null text hides and clears a visible caption
     * view. Non-null text is shown only while the CC button is selected. Trailing newlines are
     * stripped and the rest become <br/> so that Html.fromHtml keeps the line breaks; for example
     * "Hi\nthere\n" becomes "Hi<br/>there".
     */
    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        if (text != null) {
            String subText = text.getText();
            if (subText == null && captionsView.getVisibility() == VISIBLE) {
                // turn off caption view since we have no captions for this frame
                captionsView.setVisibility(GONE);
                captionsView.setText("");
            } else if (subText != null && closedCaptionButton.isSelected()) {
                if (captionsView.getVisibility() != VISIBLE)
                    captionsView.setVisibility(VISIBLE);
                subText = subText.replaceAll("\n+$", ""); // kill trailing newlines on Html fromHtml string
                subText = subText.replace("\n", "<br/>");
                captionsView.setText(Html.fromHtml(subText));
            }
        }
    }


    //#     end player methods
    private final View.OnClickListener captionToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closedCaptionButton.setSelected(!closedCaptionButton.isSelected());
            if (!closedCaptionButton.isSelected()) {
                captionsView.setVisibility(GONE);
                captionsView.setText("");
            }
        }
    };

    /**
     * Sets the selection without touching captionsView, so deselecting here leaves the current
     * caption on screen.
     */
    public void setCaptionSelected(boolean selected) {
        closedCaptionButton.setSelected(selected);
    }

    /**
     * Worker that turns an encrypted download into a playable cache file away from the UI thread,
     * then posts loadVideo back through handler. It keeps a reference to the PlaybackItem it was
     * given rather than a copy, and reads that object's item and position when it posts.
     */
    private class DecrypterThread extends Thread {

        private final PlaybackItem item;
        private final String videoPath, captionPath, captionMimeType;

        public DecrypterThread(PlaybackItem item, String videoPath, String captionPath, String captionMimeType) {
            this.item = item;
            this.videoPath = videoPath;
            this.captionPath = captionPath;
            this.captionMimeType = captionMimeType;

            Log.d(logTag, String.format("Decrypter started with %s and %s of type %s at %d", videoPath, captionPath, captionMimeType, item.getPosition()));
        }

        @Override
        public void run() {
            super.run();
            decrypt();
        }

        /**
         * The file is read as a 24-byte nonce, then a first bufferful that is decrypted with
         * SecretBox under the download cipher key, then the remaining bytes, which are copied
         * unchanged. The output always goes to tmp.mp4 in the cache directory, overwriting any
         * earlier one.
         */
        private void decrypt() {

            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(videoPath);
                final File cacheFile = new File(getContext().getCacheDir(), "tmp.mp4");
                out = new FileOutputStream(cacheFile);

                org.abstractj.kalium.crypto.SecretBox cipher = new org.abstractj.kalium.crypto.SecretBox(FoxAdhdUtils.getDownloadCipherKey(getContext()));
                final byte[] bufferCrypt = new byte[1048592];
                final byte[] nonce = new byte[24];

                // read the binary nonce that is 24 bytes long
                int count = in.read(nonce);

                // A file too short to supply the whole nonce is rejected; the RuntimeException
                // reaches the catch below, which returns the view to IDLE.
                if (count != nonce.length) {
                    throw new RuntimeException("Invalid format");
                }

                // only the first chunk is encrypted; the rest is copied as is
                count = in.read(bufferCrypt);
                // If nothing follows the nonce, read returns -1, nothing is written, and the load
                // of the empty cache file is still posted.
                if (count != -1) {
                    // a first segment shorter than the buffer is decrypted from the bytes read only
                    byte[] decrypted = cipher.decrypt(nonce, count == bufferCrypt.length ? bufferCrypt : Arrays.copyOf(bufferCrypt, count));
                    out.write(decrypted, 0, decrypted.length);

                    // Interruption is checked between reads, so a replaced decrypter stops copying
                    // early and skips the post below.
                    while (!isInterrupted() && (count = in.read(bufferCrypt)) != -1) {
                        out.write(bufferCrypt, 0, count);
                    }
                }

                // The flag is checked here on the worker and again inside the posted runnable on
                // the UI thread, because a newer load may interrupt this thread after the post but
                // before it runs.
                if (!isInterrupted())
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isInterrupted()) {
                                try {
                                    // Passes the decrypted path with isEncrypted false, so
                                    // loadVideo loads it directly instead of starting another
                                    // decrypter. loadVideo first interrupts and clears
                                    // decrypterThread, which by then is this finished thread.
                                    loadVideo(DecrypterThread.this.item.item, cacheFile.getAbsolutePath(), captionPath, captionMimeType, false, DecrypterThread.this.item.getPosition());
                                } catch (IOException ex) {
                                    setMode(PlayerMode.IDLE);
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });

            } catch (final IOException e) {
                // Failures are handed to the UI thread, because setMode changes views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMode(PlayerMode.IDLE);
                        e.printStackTrace();
                    }
                });
            } catch (final RuntimeException ex) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMode(PlayerMode.IDLE);
                        ex.printStackTrace();
                    }
                });
            } finally {
                // Both streams are closed here whether decryption finished, failed or was
                // interrupted.
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    public boolean isLoadedItem(int itemId, StandardizedDataItem.ContentType contentType) {
        // Checks the player's own source rather than currentItem; returns false when no player is
        // attached or the player has no source.
        return mediaPlayer != null && mediaPlayer.getSource() != null &&
                (
                        mediaPlayer.getSource().getItemId() == itemId &&
                                mediaPlayer.getSource().getContentType() == contentType
                );
    }

    // Used to detect if one of our requests for info is for the current playing item.
    public boolean isCurrentItem(int itemId, StandardizedDataItem.ContentType contentType) {
        // When no item is set, currentItem reports id -1 and a null content type.
        return currentItem.getItemId() == itemId &&
                currentItem.getContentType() == contentType;
    }

    /**
     * Restores what hideControls hid. Only views left INVISIBLE come back, so a CC button or
     * caption view set to GONE because there are no captions stays hidden. The controller returns
     * only for a prepared video that is not playing.
     */
    public void showControls() {
        textureView.setVisibility(VISIBLE);
        // Show controller if we have a loaded video that is not playing
        if (isPrepared() && !isPlaying())
            controllerView.show(0);
        if (closedCaptionButton.getVisibility() == INVISIBLE)
            closedCaptionButton.setVisibility(VISIBLE);
        if (captionsView.getVisibility() == INVISIBLE)
            captionsView.setVisibility(VISIBLE);
    }

    /**
     * Uses INVISIBLE rather than GONE so that showControls can tell the views it hid from those
     * that were already GONE.
     */
    public void hideControls() {
        textureView.setVisibility(INVISIBLE);
        controllerView.hide();
        if (closedCaptionButton.getVisibility() == VISIBLE)
            closedCaptionButton.setVisibility(INVISIBLE);
        if (captionsView.getVisibility() == VISIBLE)
            captionsView.setVisibility(INVISIBLE);
    }


    // Attach a player supplied by the caller, releasing a different one that is already attached.
    public void attachMediaPlayer(VideoPlayer player) {
        if (mediaPlayer != player && mediaPlayer != null) {
            Log.d(logTag, "Free existing MediaPlayer during override");
            mediaPlayer.release();
        }
        clickPending = false;
        mediaPlayer = player;
        // currentItem becomes a copy of the player's source, so later isCurrentItem checks refer
        // to what that player holds.
        currentItem = new PlaybackItem(mediaPlayer.getSource());
        // The player is rebound to this view's context and callbacks, so its prepared, completion
        // and error events reach this view.
        mediaPlayer.setContext(getContext());
        mediaPlayer.setListeners(this, this, this);
        // If there is a surface that hasn't been released, hang on to it
        if (surface != null && surface.isValid()) {
            mediaPlayer.setSurface(surface);
        } else if (textureView.isAvailable()) {
            surface = new Surface(textureView.getSurfaceTexture());
            mediaPlayer.setSurface(surface);
        }

        // set view state variables based on new player.
        closedCaptionButton.setVisibility(mediaPlayer.hasCaptions() ? VISIBLE : GONE);


        this.mediaPlayer.setOnTimedTextListener(this);
        // AdManager is pointed at this view as the active player.
        AdManager.getInstance().setVideoPlayer(this);
    }

    // Detach the current player from this view
    public void detachMediaPlayer() {
        // Clears the player's surface and all of its callbacks before dropping the reference, so
        // the player stops reporting to this view; the player itself is not released.
        Log.d(logTag, "detachMediaPlayer " + toString());
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
            mediaPlayer.setListeners(null, null, null);
            mediaPlayer.setOnTimedTextListener(null);
        }
        mediaPlayer = null;
    }

    /**
     * Pairs a data item with the position to load it at. The getters return -1, null or 0 when no
     * item is set, so they can be read before any load.
     */
    public static class PlaybackItem {

        private StandardizedDataItem item;
        private int position = 0;

        public PlaybackItem() {
            position = 0;
        }

        public PlaybackItem(PlaybackItem playbackItem) {
            copyFrom(playbackItem);
        }

        /**
         * Copies references only. A null source or this object itself is ignored, so new
         * PlaybackItem(null) yields an empty item at position 0.
         */
        public void copyFrom(PlaybackItem playbackItem) {
            if (playbackItem != null && (playbackItem != this)) {
                item = playbackItem.item;
                position = playbackItem.position;
            }
        }

        public void setItem(StandardizedDataItem item, int position) {
            this.item = item;
            this.position = position;
        }

        public StandardizedDataItem.ContentType getContentType() {
            return item != null ? item.contentType : null;
        }

        public int getItemId() {
            return item != null ? item.id : -1;
        }

        public String getShowName() {
            return item != null ? item.episodeShowName : null;
        }

        public long getMediaId() {
            return item != null ? item.platformMediaId : 0;
        }

        public String getVideoUrl() {
            return item != null ? item.videoUrl : null;
        }

        public int getPosition() {
            return position;
        }


    }


    /**
     * The controller may show only when no full-screen click is being handled and either the video
     * is playing, or this view is prepared and owns an ad that AdManager reports as playing.
     */
    public boolean isControllerAllowed() {
        return !clickPending && (isPlaying() || (isPrepared() && AdManager.getInstance().isAttachedTo(this) && AdManager.getInstance().isPlaying()));
    }

}
