/*
 * Shows a WebView dialog that loads the arguments' "url" and watches each navigation it makes. A
 * navigation to a URL that starts with the URL-decoded `a.a_4` ends the dialog with `RESULT_OK`,
 * and a cancel reports `RESULT_CANCELED`. Both use the same request code, so AuthManager tells the
 * outcomes apart by result code alone.
 */
package com.valroto.android.foxadhd.auth.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.adobepass.accessenabler.api.a;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.auth.AuthManager;

import java.net.URLDecoder;

/**
 * Shows the TV provider's log-in page at the "url" of the access enabler's navigate request. The
 * page's redirect to the access enabler's return URL ends the log-in; AuthManager.processDialogResult
 * gets that, or the cancel.
 */
public class MvpdLoginFragment extends DialogFragment {
    /**
     * Lets AuthManager tell this dialog's results from the picker's 8881.
     */
    private static final int REQUEST_MVPD_LOGIN = 8882;

    public static MvpdLoginFragment newInstance(Bundle data) {
        MvpdLoginFragment fragment = new MvpdLoginFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mvpd_login, container, false);
        WebView webView = (WebView) view.findViewById(R.id.mvpd_login_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the matching URL; any other URL
                // loads inside the dialog.
                if (url.startsWith(URLDecoder.decode(a.a_4))) {
                    dismiss();
                    // No data Intent: success is carried by the result code only.
                    AuthManager.getInstance().processDialogResult(REQUEST_MVPD_LOGIN, Activity.RESULT_OK, null);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getArguments().getString("url"));
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // `dismiss` in the redirect branch doesn't pass through `onCancel`, so each outcome is
        // reported once.
        AuthManager.getInstance().processDialogResult(REQUEST_MVPD_LOGIN, Activity.RESULT_CANCELED, null);
    }
}
