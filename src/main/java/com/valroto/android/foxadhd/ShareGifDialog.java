package com.valroto.android.foxadhd;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valroto.android.foxadhd.callbacks.CallbackDownloadFile;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.telly.groundy.CallbacksManager;

import java.io.File;

/**
 * Downloads a GIF and shares it. If the download fails, it falls back to sharing shareUrl as a
 * link. A result that arrives while the dialog is detached is stored in state and pendingPath
 * and acted on in onAttach.
 */
public class ShareGifDialog extends DialogFragment {

	private enum ShareState {
		INIT, WAITING_RESPONSE, FAILED, SUCCESS
	}

	private static final String TAG = ShareGifDialog.class.getName();

	private String url;

	private String shareUrl;

	private ShareState state = ShareState.INIT;

	private String pendingPath;

	private CallbacksManager callbacksManager;

	private final CallbackDownloadFile downloadCallback = new CallbackDownloadFile() {

		@Override
		public void onReceiveFileSuccess(String url, int id, String fileName) {
			state = ShareState.SUCCESS;

			// The file is given a .gif extension before sharing. If the rename fails, the original
			// path is used.
			if (fileName != null && !fileName.endsWith(".gif")) {
				String newPath = fileName + ".gif";
				File actual = new File(fileName);
				File dst = new File(newPath);
				if (actual.renameTo(dst)) {
					fileName = newPath;
				}
			}

			if (isAdded()) {
				dismissAllowingStateLoss();
				shareFile(fileName);
			} else {
				// The share is deferred because the dialog can't be dismissed or share while it is
				// detached. onAttach replays it.
				pendingPath = fileName;
			}
		}

		@Override
		public void onReceiveFileFailed(String url, int id, String errorMessage) {
			state = ShareState.FAILED;

			if (isAdded()) {
				dismissAllowingStateLoss();
                FoxAdhdUtils.shareText(getActivity(), shareUrl);
				FoxAdhdUtils.reportShareError(getActivity(), errorMessage);
			}
		}

		@Override
		public void onReceiveFileCancelled(String url, int id) {
			state = ShareState.FAILED;

			if (isAdded()) {
				dismissAllowingStateLoss();
                FoxAdhdUtils.shareText(getActivity(), shareUrl);
				FoxAdhdUtils.reportShareError(getActivity(), "cancelled");
			}
		}

		@Override
		public void onProgressUpdate(int requestId, int progress) {
			// no-op
		}
	};

	/** The fragment manager re-creates the dialog through this constructor, with its arguments. */
	public ShareGifDialog() {
	}

	public ShareGifDialog(String url, String shareUrl) {
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("shareUrl", shareUrl);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString("url");
		shareUrl = getArguments().getString("shareUrl");

		// Passing savedInstanceState lets the callbacks manager reconnect an in-flight download
		// after recreation. The download itself is started only on the first creation.
		callbacksManager = CallbacksManager.init(savedInstanceState, downloadCallback);

		if (savedInstanceState == null) {
			state = ShareState.WAITING_RESPONSE;
			// Kept in the app's own cache, which the FileProvider shares.
			ContentManagement.getFile(getActivity(), callbacksManager, url, 0L, false, downloadCallback);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		callbacksManager.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// requestFeature must run before the dialog's content is set, which is why it is here in
		// onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return inflater.inflate(R.layout.share_dialog, container, false);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Replays a result that arrived while detached.
		if (state == ShareState.SUCCESS) {
			dismissAllowingStateLoss();
			shareFile(pendingPath);
		} else if (state == ShareState.FAILED) {
			dismissAllowingStateLoss();
			FoxAdhdUtils.reportShareError(getActivity(), "shareurl");
            FoxAdhdUtils.shareText(getActivity(), shareUrl);
		}
	}

	/**
	 * If getFileUri throws IllegalArgumentException, the dialog falls back to sharing the
	 * link.
	 */
	private void shareFile(String path) {
		File file = new File(path);
		try {
			Uri uri = FoxAdhdUtils.getFileUri(getActivity(), file);
            FoxAdhdUtils.shareGif(getActivity(), shareUrl, uri);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "No permission to access shared GIF file");
            FoxAdhdUtils.shareText(getActivity(), shareUrl);
		}

	}
}
