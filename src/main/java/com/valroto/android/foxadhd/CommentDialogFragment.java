/*
 * Shows a title-less, full-width dialog with a text field and cancel and submit buttons, and opens
 * the soft keyboard on the field once it is shown. Clicks are reported as messages to the Handler
 * given to newInstance or setHandler: cancel sends what R.id.cancel_button with no object, and
 * submit sends what R.id.button_post_comment with the typed text as obj. A fragment built through
 * the no-argument constructor has no handler until setHandler is called, and its buttons then send
 * nothing.
 */
package com.valroto.android.foxadhd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.talletec.android.tsllib.CustomFontButton;
import com.talletec.android.tsllib.CustomFontEditText;
import com.talletec.android.tsllib.DeviceUtils;

public class CommentDialogFragment extends DialogFragment
{
	private Handler handler;
	private CustomFontEditText commentInput;
	private CustomFontButton cancelButton;
	private CustomFontButton submitButton;

	public static CommentDialogFragment newInstance(Handler handler)
	{
		CommentDialogFragment f = new CommentDialogFragment();
		f.setHandler(handler);

		return f;
	}

	public CommentDialogFragment()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The no-title feature has to be requested before the dialog's content is set, so it is
		// done here rather than after inflation.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View rootView = View.inflate(getActivity(), R.layout.comment_layout, container);
		commentInput = (CustomFontEditText) rootView.findViewById(R.id.share_input);
		cancelButton = (CustomFontButton) rootView.findViewById(R.id.cancel_button);
		submitButton = (CustomFontButton) rootView.findViewById(R.id.submit_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (handler != null) {
					Message message = handler.obtainMessage(R.id.cancel_button);
					handler.sendMessage(message);
				}
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (handler != null) {
					Message message = handler.obtainMessage(R.id.button_post_comment, commentInput.getText().toString());
					handler.sendMessage(message);
				}
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The width is changed here, after the dialog window exists, so the dialog spans the full
		// screen width.
		final WindowManager.LayoutParams layoutParams = this.getDialog().getWindow().getAttributes();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		this.getDialog().getWindow().setAttributes(layoutParams);

		// Posting defers the keyboard until the input has been attached and laid out.
		commentInput.post(new Runnable()
		{
			@Override
			public void run()
			{
				DeviceUtils.showKeyboard(getActivity(), commentInput);
			}
		});
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
}
