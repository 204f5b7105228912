/*
 * Runs a GIF publish request and then polls the resulting URL in the background, reporting to the
 * host activity through PublishCallbacks. The fragment retains its instance, so its tasks and
 * timer outlive activity recreation. callbacks is swapped on attach and cleared on detach, and
 * every report is dropped while it is null. publishCallback starts polling when the create request
 * succeeds, and PollGifTask repeats GETs on the long URL until it gets the GIF, times out, is
 * cancelled or sees an unexpected status. A one-minute CountDownTimer sets the shared timedOut
 * flag that the poll loop checks, and cancelPublish stops the timer and both tasks.
 */
package com.valroto.android.foxadhd;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.valroto.android.foxadhd.callbacks.CallbackPublishGif;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.json.DataRequestGifPublish;
import com.valroto.android.foxadhd.data.json.ResponseCreateGif;
import com.telly.groundy.CallbacksManager;
import com.telly.groundy.TaskHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * does GIF publish and polling without blocking UI thread
 */
public class GifPublishFragment extends Fragment {

    /**
     * Serializable so the dialog can keep it in its saved state. statusCode holds the last HTTP
     * status received, or 0 if no response came. localUrl is a file URI of the downloaded GIF, or
     * null when it was not saved.
     */
    public static class GifPollResult implements Serializable {
		public String shortUrl;
		public String longUrl;
		public String localUrl;
		public int statusCode;
	}

	/**
	 * Implemented by the activity this fragment attaches to; onAttach casts to it, so any other
	 * activity type throws ClassCastException.
	 */
	interface PublishCallbacks {
		void onPollStarted();
		void onPollProgress(int responseCode);
		void onTimeRemaining(long ms);
		void onPollCancelled(GifPollResult result);
		void onPublishFailed(String message);
		void onPublishCancelled(String message);
		void onGifReady(GifPollResult gifData);
	}

	private static final String logTag = GifPublishFragment.class.getName();
	private TaskHandler createTask;
	private PollGifTask pollTask;
	/**
	 * Set by the timer's onFinish and read by the poll loop on the background thread, hence
	 * atomic.
	 */
	private final AtomicBoolean timedOut = new AtomicBoolean();
	private CountDownTimer timeoutTimer;
	private PublishCallbacks callbacks;
	private CallbacksManager callbacksManager;
	private String longUrl;
	private String shortUrl;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps tasks and timer across configuration changes instead of
        // restarting the publish.
        setRetainInstance(true);  
        callbacksManager = CallbacksManager.init(savedInstanceState, publishCallback);
        // The publish request is sent only on a fresh creation; with saved state no new request is
        // sent.
        if (savedInstanceState == null) {
        	startPublish();
        }
        // 60 seconds ticking every 256 ms, so onTimeRemaining fires about four times a second;
        // when it finishes, timedOut becomes true.
        startTimeout(60 * 1000, 256);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        callbacksManager.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy() {
        callbacksManager.onDestroy();
        super.onDestroy();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Replaced on each attach so reports reach the current activity after recreation.
		callbacks = (PublishCallbacks) activity;
		Log.d(logTag, "onAttach");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Until the next attach, all task and timer reports are discarded.
		callbacks = null;
		Log.d(logTag, "onDetach");
	}
	
	/**
	 * Called from publishCallback once the create request returns its URLs; they are stored in
	 * fields because PollGifTask reads them when it runs.
	 */
	private void startPolling(String longUrl, String shortUrl) {
		Log.d(logTag, "pollForGif");
		this.longUrl = longUrl;
		this.shortUrl = shortUrl;
		// Clears any earlier timeout so a new poll is not stopped at once; a timer that already ran
		// out is started again so the poll still ends.
		if (timedOut.getAndSet(false)) {
			startTimeout(60 * 1000, 256);
		}
		pollTask = new PollGifTask();
		pollTask.execute();
	}
	
	private void startPublish() {
		// Expects a DataRequestGifPublish under the "args" key, which GifResultDialog sets before
		// adding this fragment. The bounds are passed as left, top, width and height.
		DataRequestGifPublish requestArgs = getArguments().getParcelable("args");
		createTask = ContentManagement.publishGif(getActivity(), callbacksManager, requestArgs.frameset, requestArgs.startFrame, requestArgs.endFrame, requestArgs.bounds.left, requestArgs.bounds.top, requestArgs.bounds.width(), requestArgs.bounds.height(), requestArgs.upperText, requestArgs.lowerText, publishCallback);
	}
	
	/**
	 * Stops the timer, the create task and the poll task. The create task is cancelled only while
	 * an activity is attached, because its cancel needs one. The poll is cancelled without
	 * interrupting, so a request or one-second sleep already in progress finishes before the loop
	 * sees isCancelled.
	 */
	public void cancelPublish() {
		Log.d(logTag, "shutdown request received");
		
		if (timeoutTimer != null)
			timeoutTimer.cancel();
		
		if (createTask != null && getActivity() != null) {
			createTask.cancel(getActivity(), 0, null);
		}
		
		if (pollTask != null) {
			pollTask.cancel(false);
		}
	}
	
	/**
	 * The GIF lives at the long URL, so we poll for it until found
	 */
	private class PollGifTask extends AsyncTask<Void, Integer, GifPublishFragment.GifPollResult> {

		@Override
		protected void onPreExecute() {
			if (callbacks != null) {
				callbacks.onPollStarted();
			} else {
				Log.d(logTag, "No callbacks attached GIF result watcher");
			}
		}

		@Override
		protected GifPollResult doInBackground(Void... params) {
			// Both URLs are copied into the result so the activity can share the short link even
			// when the poll ends without a file.
			GifPollResult result = new GifPollResult();
			result.longUrl = longUrl;
			result.shortUrl = shortUrl;
			// One client serves every retry and is shut down in the finally block below.
			HttpClient httpClient = new DefaultHttpClient();
	        boolean done = false;
	        
	        try {
	        	HttpGet httpget = new HttpGet(longUrl);
	        	 
		        // Execute HTTP Get Request
	        	// No backoff: while the GIF is not ready we retry once per second
		        while (!timedOut.get() && !done && !isCancelled()) {
			        // Blocks until the server answers, so the timeout and cancel checks only take
			        // effect between requests.
			        HttpResponse response = httpClient.execute(httpget);
			        try {
			        	result.statusCode = response.getStatusLine().getStatusCode();
			        	Log.d(logTag, String.format("request new gif at %s, got %d", longUrl, result.statusCode));
			        	// Example: 404, 404, 200 gives two one-second waits, then the GIF is saved
			        	// and done ends the loop. A 500 instead cancels the task, and the loop
			        	// then stops through isCancelled.
			        	switch (result.statusCode) {
			        		case HttpStatus.SC_OK:
			        			// We have the image, so let's bail
			        			FileOutputStream output;
			        			// The application's cache, as the fragment may be detached while polling.
			        			File gifFile = File.createTempFile("gifpoll", ".gif", FoxAdhdApplication.getContext().getCacheDir());
			        			
			    				output = new FileOutputStream(gifFile);
			    				try {
			    					response.getEntity().writeTo(output);
			    					result.localUrl = Uri.fromFile(gifFile).toString();
			    				} catch (IOException e) {
			    					Log.e(logTag, "Error writing frameset image", e);
			    				} finally {
			    					output.close();
			    				}
			        			// done is set even if writing failed, so the result still goes to
			        			// onGifReady, with localUrl null.
			        			done = true;
			        			break;
			        		case HttpStatus.SC_NOT_FOUND:
			        			// It's not ready...
			        			Thread.sleep(1000);
			        			break;
			        		default:
			        			// Something else happened - we bail
			        			Log.d(logTag, "cancelled due to unexpected http response code " + result.statusCode);
					        	cancel(false);
			        	}
			        } finally {
			        	// Releases the response body on every path, freeing the connection for the
			        	// next request on the same client.
			        	response.getEntity().consumeContent();
			        }
		        }
		        Log.d(logTag, String.format("timeout: %b done: %b cancelled: %b", timedOut.get(), done, isCancelled()));
	        } catch (ClientProtocolException e) {
	        	Log.e(logTag, "Protocol error while polling for gif", e);
	        } catch (IOException e) {
				Log.e(logTag, "IO Exception while polling for gif", e);
	        } catch (InterruptedException e) {
	        	Log.e(logTag, "We were interrupted while polling for gif", e);
	        } catch (IllegalArgumentException e) {
	        	Log.e(logTag, "May be bad url: "+ longUrl, e);
	        } finally {
	        	httpClient.getConnectionManager().shutdown();
	        }
	        // Cancelling makes AsyncTask call onCancelled with this result instead of
	        // onPostExecute. Timeouts, errors and bad status codes therefore all reach
	        // onPollCancelled, and onGifReady is reached only after a 200.
	        if (!done) {
				Log.d(logTag, "onexit cancel");
	        	cancel(false);
	        }
	        return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}

		@Override
		protected void onCancelled(GifPollResult result) {
			notifyCancelled(result);
		}

		@Override
		protected void onPostExecute(GifPollResult result) {
			notifyResult(result);
		}
		
		/**
		 * Reports only the first progress value, so at least one value must be passed.
		 */
		protected void reportProgress(Integer... progress) {
			if (callbacks != null) {
				callbacks.onPollProgress(progress[0]);
			}
		}
		
		protected void notifyCancelled(GifPollResult result) {
			if (callbacks != null) {
				callbacks.onPollCancelled(result);
			}
		}

		protected void notifyResult(GifPollResult result) {
			if (callbacks != null) {
				callbacks.onGifReady(result);
			}
		}
	}
	
	/**
	 * Replaces timeoutTimer with a newly started timer; onTick and onFinish run on the thread that
	 * created it.
	 */
	private void startTimeout(long ms, long tick) {
		timeoutTimer = new CountDownTimer(ms, tick) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				if (callbacks != null) {
					callbacks.onTimeRemaining(millisUntilFinished);
				}
			}
			
			@Override
			public void onFinish() {
				timedOut.set(true);
			}
		}.start();
	}
	
	/**
	 * Receives the results of the create request. Field initialisers run at construction, so this
	 * exists before onCreate passes it to the callbacks manager.
	 */
	private final CallbackPublishGif publishCallback = new CallbackPublishGif() {

		@Override
		protected void onUserMessageSuccess(ResponseCreateGif info) {
			// The GIF is not ready yet when the create request returns, so polling the long URL
			// waits for it.
			startPolling(info.long_url, info.short_url);
		}

		@Override
		protected void onUserMessageFailed(String message) {
			if (callbacks != null) {
				callbacks.onPublishFailed(message);
			}
		}

		@Override
		protected void onUserMessageCancelled(String message) {
			if (callbacks != null) {
				callbacks.onPublishCancelled(message);
			}
		}
	};
}
