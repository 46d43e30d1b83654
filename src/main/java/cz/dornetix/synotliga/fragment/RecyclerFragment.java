/*
 * Base fragment for screens that show a RecyclerView inside a SwipeRefreshLayout, with an overlay
 * that holds a progress bar, a message, an icon and a retry button. Subclasses override loadData.
 * A swipe, the retry button and onResume all lead to it, and onResume does so only when
 * lastUpdateTime is more than ten minutes old. Subclasses report progress through setLoadingState
 * and the outcome through showError or showMessage, which switch the overlay views on and off.
 * lastUpdateTime is kept in the saved instance state, so a recreated screen whose data is still
 * fresh is not reloaded.
 */
package cz.dornetix.synotliga.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.dornetix.data.DataManager;
import cz.dornetix.synotliga.Constants;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.ui.CircleProgressBar;

public class RecyclerFragment extends Fragment implements Constants {


    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;

    /**
     * Milliseconds since the epoch of the last successful load, set by subclasses. Because it
     * starts at 0, the first onResume always loads: the current time minus 0 is far above 600000.
     */
    protected long lastUpdateTime = 0;
    /**
     * Mirrors the last setLoadingState call, and onRefresh reads it so a swipe does not start a
     * second load.
     */
    private boolean loading = false;

    private View emptyView;

    private TextView messageView;

    private ImageView iconView;

    private Button retryButton;
    private CircleProgressBar progressBar;

    /**
     * Read by showError to decide whether the retry button shows, and showError itself clears it
     * for result code -3.
     */
    private boolean retryVisible = true;

    private void onRetryClick(View view) {
        reload();
    }

    /**
     * A swipe during a load only stops the spinner, because the running load will finish and
     * update the list on its own.
     */
    private void onRefresh() {
        if (!loading) {
            loadData();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_recycler, container, false);

        emptyView = view.findViewById(R.id.empty_view);

        messageView = view.findViewById(R.id.error_message);
        iconView = view.findViewById(R.id.icon);
        retryButton = view.findViewById(R.id.retry);
        retryButton.setOnClickListener(this::onRetryClick);

        progressBar = view.findViewById(R.id.progress_bar);

        emptyView.setVisibility(View.GONE);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Restores the time written by onSaveInstanceState, so onResume can skip the reload when
        // the restored data is still fresh.
        if (savedInstanceState != null) {
            lastUpdateTime = savedInstanceState.getLong("time");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // reload when the data is older than ten minutes
        if (System.currentTimeMillis() - lastUpdateTime > 600000L) {
            loadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("time", lastUpdateTime);
    }

    /**
     * Empty hook, and subclasses start their load here.
     */
    protected void loadData() {

    }

    protected void reload() {
        loadData();
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * Message, icon and retry are hidden in both cases, so while loading the empty-view overlay
     * shows only the progress bar.
     */
    public void setLoadingState(boolean loading) {
        this.loading = loading;

        messageView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        if (loading) {
            emptyView.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.VISIBLE);

        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showMessage(String message) {
        messageView.setText(message);

        // Null or empty text hides the whole overlay. Otherwise the icon shows only if a drawable
        // has been set, for example by showError.
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

        } else {
            messageView.setVisibility(View.VISIBLE);
            iconView.setVisibility(iconView.getDrawable() != null ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
    }

    /**
     * Result code 0 only hides the overlay. Any other code gets its text from DataManager and
     * shows it. Code -3 also sets the wifi-off icon and turns retryVisible off, and it stays off
     * for later errors until setRetryVisible(true) is called. Other codes clear the icon, so
     * showMessage hides it.
     */
    public void showError(int resultCode) {
        progressBar.setVisibility(View.GONE);

        if (resultCode != 0) {
            String msg = DataManager.errorMessage(resultCode, progressBar.getContext());

            if (resultCode == -3) {
                setIconResource(R.drawable.ic_signal_wifi_off);
                retryVisible = false;
            } else {
                iconView.setImageBitmap(null);
            }

            showMessage(msg);
            retryButton.setVisibility(retryVisible ? View.VISIBLE : View.GONE);

        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void setRetryVisible(boolean retryVisible) {
        this.retryVisible = retryVisible;
    }
}
