/*
 * Shows a bottom-anchored menu with login, provider, FAQ and cancel buttons, configured from the
 * arguments newInstance stores. Button labels and the provider button's enabled state are read
 * from those arguments when the view is built. The login and cancel buttons report an option
 * number to the host activity when it implements ToolsMenuListener; the provider button logs out
 * of or starts provider authentication through AuthManager, and the FAQ button opens a web link.
 * Every button closes the dialog afterwards.
 */
package com.valroto.android.foxadhd;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.valroto.android.foxadhd.auth.AuthManager;
import com.talletec.android.tsllib.CustomFontButton;

public class ToolsMenuDialog extends DialogFragment {

	/**
	 * Implemented by the host activity; it receives -1 from the login button and 0 from the cancel
	 * button.
	 */
	public interface ToolsMenuListener {
		void onMenuAction(final int option);
	}

	private CustomFontButton loginButton;
	private CustomFontButton providerButton;
	private CustomFontButton faqButton;
	private CustomFontButton cancelButton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.tools_menu, container, false);
		loginButton = (CustomFontButton) view.findViewById(R.id.button_gigya_login_logout);
		providerButton = (CustomFontButton) view.findViewById(R.id.button_provider_list);
		faqButton = (CustomFontButton) view.findViewById(R.id.button_faq);
		cancelButton = (CustomFontButton) view.findViewById(R.id.button_cancel);

		getArguments();
		if (isGigyaLoggedIn()) {
			loginButton.setText(getResources().getString(R.string.tool_menu_adhd_logout));
		} else {
			loginButton.setText(getResources().getString(R.string.tool_menu_adhd_login));
		}

		// The provider name, or null when none was passed; hasMvpd treats null and empty alike.
		String mvpd = getMvpd();

		if (hasMvpd(mvpd)) {
			// With a provider name the label offers logout and takes that name as its format
			// argument.
			providerButton.setText(getResources().getString(R.string.tool_menu_mvpd_logout, mvpd));
		} else {
			providerButton.setText(getResources().getString(R.string.tool_menu_mvpd_login));
		}

		// Disabled unless mvpd_enabled was passed as true.
		providerButton.setEnabled(isMvpdEnabled());

		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyAction(-1);
				ToolsMenuDialog.this.dismiss();

			}
		});

		providerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rereads the provider from the arguments at click time, so the action taken
				// matches the label that was shown.
				if (hasMvpd(getMvpd())) {
					AuthManager.getInstance().doLogout();
				} else {
					AuthManager.getInstance().doAuthentication();
				}
				ToolsMenuDialog.this.dismiss();
			}
		});

		faqButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_http_link)));
				startActivity(intent);
				ToolsMenuDialog.this.dismiss();

			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyAction(0);
				// cancel, rather than dismiss, also runs the dialog's cancel handling before it
				// closes.
				getDialog().cancel();
			}
		});

		// Runs here, before the dialog sets its content view, because a window feature cannot be
		// requested once content has been added.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Full width and only as tall as its content, combined with bottom gravity and a
		// transparent background.
		getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		return view;
	}

	private boolean hasMvpd(String mvpd) {
		return mvpd != null && !mvpd.isEmpty();
	}

	private void notifyAction(int option) {
		FragmentActivity activity = getActivity();
		if (activity instanceof ToolsMenuListener) {
			((ToolsMenuListener) activity).onMenuAction(option);
		}
	}

	private String getMvpd() {
		return getArguments().getString("mvpd");
	}

	private boolean isGigyaLoggedIn() {
		return getArguments().getBoolean("gigya", false);
	}

	private boolean isMvpdEnabled() {
		return getArguments().getBoolean("mvpd_enabled", false);
	}

	/**
	 * Stores the values in the arguments bundle so they survive when the fragment manager
	 * re-creates the dialog.
	 */
	public static ToolsMenuDialog newInstance(boolean gigya, boolean mvpdEnabled, String mvpd) {
		ToolsMenuDialog menuDialog = new ToolsMenuDialog();

		Bundle args = new Bundle();
		args.putBoolean("gigya", gigya);
		args.putBoolean("mvpd_enabled", mvpdEnabled);
		args.putString("mvpd", mvpd);
		menuDialog.setArguments(args);

		return menuDialog;
	}
}
