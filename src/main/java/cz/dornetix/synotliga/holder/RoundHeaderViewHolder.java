/*
 * Header row for a round: it shows the round name, a menu button and a bell action. The bell's
 * look depends on the value from ConfigManager.getNotificationBell() and the round's state. In
 * mode 1 the bell is hidden once all matches are finished, replaced by a spinner while the round
 * is expanded, and otherwise shown as active or plain. In mode 2 it is always active. While
 * SettingsManager reports a bell hint pending for the mode's flag, the bell bounces and the bounce
 * replays two seconds after each run ends. Menu taps go to onHeaderClicked and bell taps to
 * onRoundClicked.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Round;
import cz.dornetix.synotliga.tools.ConfigManager;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.synotliga.ui.CircleProgressBar;

public class RoundHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView titleView;
    private final ImageButton menuButton;
    private final CircleProgressBar progressView;
    private final ImageButton actionButton;
    private final View divider;
    /**
     * The last bound round; animateIfEnabled compares against it by identity.
     */
    private Round round;
    private OnClickListener listener;

    public static RoundHeaderViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new RoundHeaderViewHolder(inflater.inflate(R.layout.listitem_round_header, parent, false));
    }

    private RoundHeaderViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.subtitle);
        menuButton = itemView.findViewById(R.id.button);
        actionButton = itemView.findViewById(R.id.action);
        progressView = itemView.findViewById(R.id.progress);
        divider = itemView.findViewById(R.id.divider0);
        menuButton.setOnClickListener(this);
    }

    public RoundHeaderViewHolder setClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(Round round) {
        this.round = round;
        if (round != null) {
            titleView.setText(round.getName());
            menuButton.setVisibility(View.VISIBLE);
            // A value other than 0, 1 or 2 leaves the bell, spinner and divider as the previous
            // bind left them.
            switch (ConfigManager.getNotificationBell()) {
                case 0:
                    actionButton.setVisibility(View.INVISIBLE);
                    progressView.setVisibility(View.INVISIBLE);
                    divider.setVisibility(View.GONE);
                    actionButton.setOnClickListener(null);
                    break;
                case 1:
                    if (round.allMatchesFinished()) {
                        actionButton.setVisibility(View.INVISIBLE);
                        progressView.setVisibility(View.INVISIBLE);
                        divider.setVisibility(View.GONE);
                        actionButton.setOnClickListener(null);
                    } else if (round.isExpanded()) {
                        actionButton.setVisibility(View.INVISIBLE);
                        progressView.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.GONE);
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.INVISIBLE);

                        // The active bell shows when every match is finished or notified,
                        // otherwise the plain bell.
                        actionButton.setImageResource(
                                round.allMatchesFinishedOrNotified() ? R.drawable.ic_bell_active : R.drawable.ic_bell);
                        actionButton.setOnClickListener(v -> onActionClick(round, v));

                        // Mode 1 checks hint flag 2 and mode 2 checks flag 4, so each mode's hint
                        // is tracked apart.
                        animateIfEnabled(round, 2);
                    }
                    break;
                case 2:
                    actionButton.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.INVISIBLE);

                    actionButton.setImageResource(R.drawable.ic_bell_active);
                    actionButton.setOnClickListener(v -> onActionTap(round, v));

                    animateIfEnabled(round, 4);
                    break;
            }
        } else {
            titleView.setText(null);
            actionButton.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.GONE);
            actionButton.setOnClickListener(null);
        }
    }

    /**
     * Visibility depends on whether a listener is already set, so setClickListener must be called
     * before this for the buttons to show.
     */
    public void setHeaderTitle(String title) {
        titleView.setText(title);
        if (listener != null) {
            menuButton.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }
    }

    private void onActionClick(Round round, View v) {
        if (listener != null) {
            // The bounce is stopped before the listener runs so it does not keep playing after the
            // tap.
            actionButton.clearAnimation();
            listener.onRoundClicked(round, this);
        }
    }

    private void onActionTap(Round round, View v) {
        if (listener != null) {
            // Behaves like onActionClick: it stops the bounce, then notifies the listener only if
            // one is set.
            actionButton.clearAnimation();
            listener.onRoundClicked(round, this);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onHeaderClicked();
        }
    }

    private void animateIfEnabled(final Round round, int bitFlag) {
        // The identity check makes a delayed replay do nothing once the holder has been bound to
        // another round.
        if (round == this.round) {
            boolean clear = SettingsManager.isBellHintPending(bitFlag, actionButton.getContext());
            // The divider is shown exactly while the hint is pending.
            divider.setVisibility(clear ? View.VISIBLE : View.GONE);
            if (clear && actionButton.getVisibility() == View.VISIBLE) {
                actionButton.clearAnimation();
                Animation bounce = AnimationUtils.loadAnimation(titleView.getContext(), R.anim.bounce);
                // A repeat count of 4 plays the bounce five times in each cycle.
                bounce.setRepeatCount(4);
                bounce.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After a two-second pause the animation runs again through
                        // animateIfEnabled, which re-checks the hint, so the loop ends once it is
                        // no longer pending.
                        actionButton.postDelayed(() -> scheduleReplay(round, bitFlag), 2000);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                actionButton.startAnimation(bounce);
            }
        }
    }

    private void scheduleReplay(Round round, int bitFlag) {
        // It calls animateIfEnabled again, which re-checks the round and the hint flag before
        // bouncing.
        animateIfEnabled(round, bitFlag);
    }

    public interface OnClickListener {
        void onHeaderClicked();

        void onRoundClicked(Round round, RoundHeaderViewHolder holder);
    }
}
