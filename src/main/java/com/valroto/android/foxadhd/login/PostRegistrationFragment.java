/*
 * Shown after a sign-up, with a single login button. The button calls onLoginCancelled on the host
 * LoginCallbacks, which is held only from attach to detach. A LocalyticsSession is opened in
 * onActivityCreated and on each resume, and closed and uploaded on each pause. On each resume it
 * tags the page view by this class's simple name.
 */
package com.valroto.android.foxadhd.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.PageTitles;
import com.localytics.android.LocalyticsSession;

public class PostRegistrationFragment extends Fragment {

    private LoginCallbacks callbacks;
    private ImageButton loginButton;

    private LocalyticsSession localytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_post_registration, container, false);

        loginButton = (ImageButton)rootView.findViewById(R.id.post_registration_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement LoginCallbacks.
        callbacks = (LoginCallbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        localytics = new LocalyticsSession(getActivity().getApplicationContext());
        localytics.open();
        localytics.upload();
    }

    @Override
    public void onResume() {
        super.onResume();
        localytics.open();
        localytics.tagEvent(PageTitles.getTitle(PostRegistrationFragment.class.getSimpleName()));
    }

    @Override
    public void onPause() {
        localytics.close();
        localytics.upload();
        super.onPause();
    }

    private void onLoginClicked() {
        // A click after detach does nothing, since onDetach clears callbacks.
        if(callbacks != null) {
            callbacks.onLoginCancelled();
        }
    }
}
