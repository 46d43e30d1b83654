/*
 * Shows an update prompt whose button opens this app's store page by default. When it is created
 * through newInstance(true), the diagnostics update strings replace the layout texts. Any
 * non-empty values from CNCData.getTermsSettings then override each text, and a non-empty URL
 * replaces the store action with opening that URL. A screen view is logged on each resume.
 */
package cz.dornetix.synotliga.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.tools.CNCData;
import cz.dornetix.tools.Tools;

public class AppUpdateFragment extends Fragment {

    /**
     * Uses the hosting activity as context and does nothing while the fragment is detached.
     */
    private void openStore(View v) {
        Context c = getActivity();
        if (c != null) Tools.openStorePage(c.getPackageName(), c);
    }

    /**
     * Same detached guard as openStore, so a late click cannot use a null activity.
     */
    private void openUrl(String url, View v) {
        FragmentActivity c = getActivity();
        if (c != null) cz.dornetix.synotliga.tools.Tools.openUrl(url, c);
    }

    /**
     * The flag is stored under "tr0" and read in onCreateView with a default of false, so a
     * fragment without arguments keeps the layout's own texts.
     */
    public static AppUpdateFragment newInstance(boolean storeUpdate) {
        Bundle args = new Bundle();
        args.putBoolean("tr0", storeUpdate);
        AppUpdateFragment fragment = new AppUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_update, container, false);
        TextView title = v.findViewById(R.id.infoTitle);
        TextView message = v.findViewById(R.id.infoMessage);
        Button update = v.findViewById(R.id.updateButton);

        // Default action, which is kept unless the remote settings supply a URL.
        update.setOnClickListener(v1 -> {
            openStore(v1);
        });

        if (getArguments() != null && getArguments().getBoolean("tr0", false)) {
            title.setText(R.string.diagnosticsUpdateTitle);
            message.setText(R.string.diagnosticsUpdateMessage);
            update.setText(R.string.appUpdateButton);

            // Array slots are read by position: 0 title, 1 message, 2 button text, 3 URL. Each
            // non-empty value overrides the matching default string set above.
            String[] values = CNCData.getTermsSettings(inflater.getContext());
            String valMessage = values[1];
            String valActionText = values[2];
            String valMessageTitle = values[0];
            String valUrl = values[3];
            if (!TextUtils.isEmpty(valMessage)) message.setText(valMessage);
            if (!TextUtils.isEmpty(valMessageTitle)) title.setText(valMessageTitle);
            if (!TextUtils.isEmpty(valActionText)) update.setText(valActionText);
            // A view holds a single click listener, so setting this one drops the store listener
            // set above.
            if (!TextUtils.isEmpty(valUrl))
                update.setOnClickListener(v1 -> openUrl(valUrl, v1));
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while detached, because logScreenView needs the activity.
        if (getActivity() != null) Analytics.logScreenView("Update", getActivity());
    }
}
