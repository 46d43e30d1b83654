/*
 * Shows the app's settings as one list of rows and stores each change as soon as it is made.
 * SettingsAdapter builds an ordered list of Item kinds, and onCreateViewHolder turns each kind
 * into a row whose button, popup menu or toggle writes straight to SettingsManager. The account
 * row leads to a dialog that starts login or logout, or runs AccountDeleteTask, which shows the
 * shared progress dialog and reports the server's answer. Touching the version row while tapping
 * the about view eight times switches developer mode, and navigating up returns RESULT_OK only if
 * the favourite teams changed.
 */
package cz.dornetix.synotliga;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.login.CNCLogin;
import cz.dornetix.synotliga.holder.OptionViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.TeamSelectViewHolder;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.ConfigManager;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.ConsentManager;
import cz.dornetix.tools.DataResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements Constants {

    /**
     * True only between a touch-down and the following up or cancel on the version row;
     * onVersionTap counts taps only while it is set.
     */
    private boolean tapTracking = false;
    /**
     * Taps counted during the current touch. It is set to Integer.MIN_VALUE right after developer
     * mode flips, which makes onVersionTouch return true for the closing up or cancel event.
     */
    private int tapCount = 0;
    /**
     * Created once in onCreate and shared by AccountDeleteTask, which shows and dismisses it, and
     * by onDestroy.
     */
    private Dialog progressDialog;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Favourite team IDs as read when the screen opened, compared in onSupportNavigateUp to decide
     * the activity result.
     */
    private ArrayList savedTeamIds;

    // Opens settings activity for a result that is set if settings changed.
    public static void openSettings(Activity act) {
        // A click rejected by Tools.isClickAllowed starts nothing. Request code 102 is the one
        // TeamActivity.onActivityResult answers by reloading its pager.
        if (Tools.isClickAllowed()) {
            Intent intent = new Intent(act, SettingsActivity.class);
            act.startActivityForResult(intent, 102);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = Tools.createProgressDialog(this);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        coordinatorLayout = findViewById(R.id.layout);

        savedTeamIds = SettingsManager.getFavoriteTeamIds(this);
        // prepare settings adapter
        final SettingsAdapter settingsAdapter = new SettingsAdapter();
        // buildItems fills the list before the adapter is attached, so the first layout already
        // has every row.
        settingsAdapter.buildItems();
        // prepare recycler view
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(settingsAdapter);
        // prepare about version
        View about = findViewById(R.id.about);
        // The adapter is passed in so that a developer-mode switch can rebind the version row and
        // its DEV suffix.
        about.setOnClickListener(v -> onVersionTap(settingsAdapter, v));
        // reload data
        if (savedInstanceState != null) {
            // Only when this activity is re-created from saved state is the main screen re-created
            // too, and only if it still exists and is not finishing.
            if (MainActivity.activityRef != null && MainActivity.activityRef.get() != null
                    && !MainActivity.activityRef.get().isFinishing()) {
                MainActivity.activityRef.get().recreate();
            }
        }
        Analytics.logScreenView("Settings", this);
    }

    /**
     * Simple settings adapter.
     */
    private class SettingsAdapter extends RecyclerView.Adapter {

        /**
         * Item kinds in display order; each kind doubles as the row's view type.
         */
        private ArrayList items;

        /**
         * Row order is favourite team (0), notifications (3), theme (2), video quality (1), toggle
         * (4), privacy options (5, only when ConsentManager allows ads), account (6) and version
         * (7). Each kind is added once, which is why rows can be fully configured when their
         * holder is created.
         */
        private void buildItems() {
            items = new ArrayList();
            items.add(new Item(0));
            items.add(new Item(3));
            items.add(new Item(2));
            items.add(new Item(1));
            items.add(new Item(4));
            if (ConsentManager.getInstance().canShowAds()) {
                items.add(new Item(5));
            }
            items.add(new Item(6));
            items.add(new Item(7));
            notifyDataSetChanged();
        }

        /**
         * The menu item ID is the index into Video.QUALITIES assigned in showResolutionMenu, so it
         * maps straight back to the quality to store; the button uses the upper-case auto label.
         */
        private boolean onResolutionSelected(View btnRes, MenuItem item) {
            int res = Video.QUALITIES[item.getItemId()];
            SettingsManager.setVideoQuality(res, SettingsActivity.this);
            Button btnResOption = (Button) btnRes;
            btnResOption.setText(getResolutionLabel(SettingsActivity.this, res, true));
            return true;
        }

        private void showResolutionMenu(View v) {
            // Qualities above the shorter screen side are not offered: on a 1080 by 2340 screen
            // maxRes is 1080, so a 1440 entry would be skipped, while 0 (auto) always passes.
            int maxRes = Math.min(cz.dornetix.tools.Tools.getScreenWidth(SettingsActivity.this),
                    cz.dornetix.tools.Tools.getScreenHeight(SettingsActivity.this));
            PopupMenu menu = new PopupMenu(SettingsActivity.this, v);
            for (int i = 0; i < Video.QUALITIES.length; i++) {
                int res = Video.QUALITIES[i];
                if (res <= maxRes) {
                    menu.getMenu().add(0, i, i, getResolutionLabel(SettingsActivity.this, res, false));
                }
            }
            menu.setOnMenuItemClickListener(i -> onResolutionSelected(v, i));
            menu.show();
        }

        /**
         * The item ID is the position in options; it is stored as the theme index and also picks
         * the new button label, and Tools.applyTheme then applies the theme to this screen.
         */
        private boolean onOptionSelected(View v, String[] options, MenuItem item) {
            SettingsManager.setAppTheme(item.getItemId(), SettingsActivity.this);
            Button btn = (Button) v;
            btn.setText(options[item.getItemId()]);
            Tools.applyTheme(SettingsActivity.this);
            return true;
        }

        private void showOptionMenu(String[] options, View v) {
            PopupMenu menu = new PopupMenu(SettingsActivity.this, v);
            for (int i = 0; i < options.length; i++) {
                String option = options[i];
                menu.getMenu().add(0, i, i, option);
            }
            menu.setOnMenuItemClickListener(item -> onOptionSelected(v, options, item));
            menu.show();
        }

        private void onNotificationsClick(View v) {
            NotificationsActivity.launch(SettingsActivity.this);
        }

        private void onAutoplaySwitched(CompoundButton toggle, boolean checked) {
            SettingsManager.setAutoplay(checked, SettingsActivity.this);
        }

        private void onAccountClick(View v) {
            SettingsActivity.openAccountDialog(SettingsActivity.this);
        }

        private void onRateClick(View v) {
            cz.dornetix.tools.Tools.openStorePage(getPackageName(), SettingsActivity.this);
        }

        /**
         * Opens the tap-counting window on touch-down and resets the count; on up or cancel it
         * closes the window and consumes the event only when tapCount is negative, which happens
         * only right after developer mode was switched. Otherwise the event is not consumed and
         * the row's click listener can still run.
         */
        private boolean onVersionTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tapTracking = true;
                tapCount = 0;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                tapTracking = false;
                return tapCount < 0;
            }
            return false;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // Only the version row needs binding; every other row got its state and listeners in
            // onCreateViewHolder.
            int kind = getItemViewType(pos);
            if (kind == 7) {
                SimpleViewHolder versionHolder = (SimpleViewHolder) holder;
                String version = "2.2.4";
                int versionCode = 224;
                String aboutStr = SettingsActivity.this.getString(R.string.about_version, version, versionCode);
                // Checked on each bind, so notifyDataSetChanged after a developer-mode switch adds
                // or drops the DEV suffix.
                if (SettingsManager.isDeveloperMode(SettingsActivity.this)) {
                    aboutStr += " DEV";
                }
                TextView aboutView = versionHolder.getContentView().findViewById(R.id.version);
                aboutView.setText(aboutStr);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // viewType is the Item kind returned by getItemViewType; OptionViewHolder.create gets
            // 1 for button rows and 2 for the toggle row.
            if (viewType == 0) {
                // favorite team
                return TeamSelectViewHolder.create(inflater, parent, coordinatorLayout);
            } else if (viewType == 1) {
                // resolution
                OptionViewHolder holder = OptionViewHolder.create(inflater, parent, 1);
                holder.setTitles(getString(R.string.title_quality), getString(R.string.about_player_quality));
                // Shows the stored quality, with 0 rendered as the upper-case auto label.
                holder.setButtonText(getResolutionLabel(SettingsActivity.this, SettingsManager.getVideoQuality(SettingsActivity.this), true));
                holder.setButtonClickListener(SettingsActivity.SettingsAdapter.this::showResolutionMenu);
                return holder;
            } else if (viewType == 2) {
                // theme
                OptionViewHolder holder = OptionViewHolder.create(inflater, parent, 1);
                holder.setTitles(getString(R.string.title_theme), getString(R.string.about_theme));
                final String[] themes = getResources().getStringArray(R.array.theme_list);
                // The stored theme index picks the label from the same array the popup menu
                // offers.
                holder.setButtonText(themes[SettingsManager.getAppTheme(SettingsActivity.this)]);
                holder.setButtonClickListener(v -> showOptionMenu(themes, v));
                return holder;
            } else if (viewType == 3) {
                // notifications
                OptionViewHolder holder = OptionViewHolder.create(inflater, parent, 1);
                holder.setTitles(getString(R.string.title_notifications), getString(R.string.about_notifications));
                holder.setButtonText(getString(R.string.action_settings));
                holder.setButtonClickListener(SettingsAdapter.this::onNotificationsClick);
                return holder;
            } else if (viewType == 4) {
                // autoplay
                OptionViewHolder holder = OptionViewHolder.create(inflater, parent, 2);
                holder.setTitles(getString(R.string.title_show_ads), getString(R.string.about_show_ads_short));
                holder.setToggleChecked(SettingsManager.isAutoplay(SettingsActivity.this));
                holder.setToggleListener(SettingsAdapter.this::onAutoplaySwitched);
                return holder;
            } else if (viewType == 5) {
                // privacy options
                OptionViewHolder holder = OptionViewHolder.create(inflater, parent, 1);
                holder.setTitles(getString(R.string.title_privacy_options),
                        getString(R.string.about_privacy_options));
                holder.setButtonText(getString(R.string.action_settings));
                holder.setButtonClickListener(button -> ConsentManager.getInstance().showPrivacyOptions());
                return holder;
            } else if (viewType == 6) {
                // account
                OptionViewHolder holder = OptionViewHolder.create(inflater, parent, 1);
                holder.setTitles(getString(R.string.title_account), getString(R.string.about_account));
                holder.setButtonText(getString(R.string.settings_account));
                holder.setButtonClickListener(SettingsAdapter.this::onAccountClick);
                return holder;
            } else if (viewType == 7) {
                // rate
                View view = inflater.inflate(R.layout.view_version, parent, false);
                view.setOnClickListener(SettingsAdapter.this::onRateClick);
                // The touch listener opens and closes the window in which onVersionTap counts
                // taps; the click listener opens the store page.
                view.setOnTouchListener(SettingsAdapter.this::onVersionTouch);
                return SimpleViewHolder.wrap(view);
            }
            // fallback for unknown view types
            return SimpleViewHolder.createEmpty(parent);
        }

        @Override
        public int getItemCount() {
            // Zero until buildItems has run.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int pos) {
            return ((Item) items.get(pos)).kind;
        }
    }

    /**
     * Deletes the current user's account on a background thread and reports the outcome in a
     * message dialog. The activity is held through a weak reference and checked with
     * isActivityAlive before every use, so a finished screen gets no dialogs from the task.
     */
    private static class AccountDeleteTask extends AsyncTask {

        private final WeakReference<SettingsActivity> activityRef;

        AccountDeleteTask(SettingsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsActivity settingsActivity = this.activityRef.get();
            // Skipped when the shared progress dialog is already showing.
            if (cz.dornetix.tools.Tools.isActivityAlive(settingsActivity) && !settingsActivity.progressDialog.isShowing()) {
                settingsActivity.progressDialog.show();
            }
        }

        protected DataResponse deleteAccount(Void... voids) {
            SettingsActivity activity = this.activityRef.get();
            // Without a valid activity no request is made and a DataResponse with code -1 is
            // returned, which onDeleteResult treats as a failure.
            return cz.dornetix.tools.Tools.isActivityAlive(activity) ? cz.dornetix.tools.CNCData.deleteUserAccount(CNCLogin.getCurrentUser(), activity) : new DataResponse(-1);
        }

        protected void onDeleteResult(DataResponse result) {
            super.onPostExecute(result);
            SettingsActivity activity = this.activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityAlive(activity)) {
                if (activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                // Only a successful response whose data has status ok or exists gets its own
                // message, compared ignoring case; a failed response, missing data or any other
                // status falls through to the generic error.
                if (result.isSuccess()) {
                    JSONObject data = result.getDataObject();
                    if (data != null) {
                        String status = data.optString("status");
                        if (status.equalsIgnoreCase("ok")) {
                            Tools.showMessageRes(R.string.title_account_remove, R.string.message_account_remove_success, activity);
                            return;
                        } else if (status.equalsIgnoreCase("exists")) {
                            Tools.showMessageRes(R.string.title_account_remove, R.string.message_account_exists, activity);
                            return;
                        }
                    }
                }
                Tools.showMessageRes(R.string.title_failed, R.string.message_account_remove_error, activity);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the untyped task signature to deleteAccount; onAccountConfirmed passes an
            // empty Void array.
            return this.deleteAccount((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onDeleteResult((DataResponse) result);
        }
    }

    /**
     * Value 0 means automatic quality: with isAuto true (button labels) the auto string is
     * upper-cased in the default locale, otherwise (menu entries) it is returned as is. Any other
     * value gets a p suffix, so 720 becomes 720p.
     */
    private static String getResolutionLabel(SettingsActivity activity, int res, boolean isAuto) {
        if (res == 0) {
            String auto = activity.getString(R.string.quality_auto);
            if (isAuto) {
                return auto.toUpperCase(Locale.getDefault());
            } else {
                return auto;
            }
        }
        return res + "p";
    }

    private void showAccountDialog() {
        // Logged in: a dialog with remove, logout and cancel; logged out: only a prompt whose
        // button starts login.
        if (CNCLogin.isLoggedIn()) {
            String name = CNCLogin.getDisplayName();
            // Falls back to the e-mail when no display name is set.
            if (TextUtils.isEmpty(name)) {
                name = CNCLogin.getEmail();
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SynotLigaDialogTheme);
            builder.setTitle(R.string.title_account_remove)
                    .setMessage(Html.fromHtml(getString(R.string.message_account, name),
                            Html.FROM_HTML_MODE_LEGACY))
                    .setPositiveButton(getString(R.string.action_remove_account), (dialog, which) -> onAccountConfirmed(dialog, which))
                    .setNegativeButton(R.string.action_cancel, null)
                    .setNeutralButton(R.string.action_logout, (dialog, which) -> CNCLogin.startLogout(this));
            final AlertDialog dialog = builder.create();
            // Touches outside the dialog do not close it, so one of its buttons has to be used.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            Tools.showDialogWithButtons(R.string.title_account_remove, R.string.message_account_login,
                    R.string.action_login, this::onLoginClick,
                    R.string.action_cancel, null, this);
        }
    }

    private void onLoginClick(View view) {
        CNCLogin.startLogin(this);
    }

    private void onAccountConfirmed(DialogInterface dialog, int which) {
        // Started from the positive button of the account dialog; the task shows and dismisses the
        // progress dialog itself.
        new AccountDeleteTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private static void openAccountDialog(SettingsActivity activity) {
        activity.showAccountDialog();
    }

    /**
     * Counts clicks on the about view while a touch on the version row is in progress. The eighth
     * one flips developer mode, stores it, reports it to analytics, refetches the remote config
     * and rebinds the list; Integer.MIN_VALUE keeps further increments far below eight.
     */
    private void onVersionTap(SettingsAdapter adapter, View v) {
        if (tapTracking) {
            tapCount++;
            if (tapCount >= 8) {
                tapTracking = false;
                tapCount = Integer.MIN_VALUE;
                boolean dev = !SettingsManager.isDeveloperMode(this);
                SettingsManager.setDeveloperMode(dev, this);
                Analytics.setDeveloperMode(dev);
                ConfigManager.fetchConfig(null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed would leak its window.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // RESULT_OK is set only when the favourite teams differ from those read in onCreate;
        // otherwise the default result stands.
        if (!Tools.containsSameIds(savedTeamIds, SettingsManager.getFavoriteTeamIds(this))) {
            setResult(RESULT_OK);
        }
        supportFinishAfterTransition();
        return true;
    }

}
