/*
 * Turns each serialized entry of "mvpd_data" into a `g` with `g.a` and shows the list, labelling
 * rows with `b()`. A tapped row dismisses the dialog and passes that `g` as the Intent extra
 * "mvpd" with `RESULT_OK`; a cancel reports `RESULT_CANCELED`. Both use request code 8881, which
 * differs from the log-in dialog's 8882.
 */
package com.valroto.android.foxadhd.auth.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.adobepass.accessenabler.a.g;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.auth.AuthManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the TV providers in the "mvpd_data" of the access enabler's provider dialog request and
 * hands the pick, or the cancel, to AuthManager.processDialogResult.
 */
public class MvpdPickerFragment extends DialogFragment {
    private static final String TAG = MvpdPickerFragment.class.getName();
    private static final int REQUEST_PICK_MVPD = 8881;

    public static MvpdPickerFragment newInstance(Bundle data) {
        MvpdPickerFragment fragment = new MvpdPickerFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mvpd_picker, container, false);
        final ArrayList<g> mvpds = new ArrayList<g>();
        ArrayList<String> serializedMvpds = getArguments().getStringArrayList("mvpd_data");
        // A missing list gives an empty picker rather than a failure.
        if (serializedMvpds != null) {
            for (String serialized : serializedMvpds) {
                try {
                    mvpds.add(g.a(serialized));
                } catch (IOException e) {
                    // Skipped entries shift positions, so list positions can differ from those in
                    // the arguments.
                    Log.e(TAG, "Skipping a provider that can't be read.", e);
                }
            }
        }

        ListView list = (ListView) view.findViewById(R.id.mvpd_list);
        // The adapter and the click listener share `mvpds`, so a tapped row's position picks the
        // provider shown in that row.
        list.setAdapter(new ArrayAdapter<g>(getActivity(), R.layout.mvpd_picker_list_item, R.id.mvpd_name, mvpds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // `ArrayAdapter` fills `mvpd_name` with the item's `toString`; the next line
                // replaces that text with `b()`.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.mvpd_name)).setText(getItem(position).b());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // `dismiss` doesn't call `onCancel`, so a pick reports only `RESULT_OK`.
                dismiss();
                AuthManager.getInstance().processDialogResult(REQUEST_PICK_MVPD, Activity.RESULT_OK,
                        new Intent().putExtra("mvpd", mvpds.get(position)));
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached on back press or an outside touch.
        AuthManager.getInstance().processDialogResult(REQUEST_PICK_MVPD, Activity.RESULT_CANCELED, null);
    }
}
