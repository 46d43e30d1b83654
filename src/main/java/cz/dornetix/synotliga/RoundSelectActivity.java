/*
 * Lists the rounds from the data manager, each with its date range and a status icon worked out
 * against the moment the activity was created. After the first layout the list scrolls so the
 * round containing that moment sits in the middle. Tapping a row puts that round into the
 * launching intent, returns it with RESULT_OK and finishes.
 */
package cz.dornetix.synotliga;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.model.Round;
import cz.dornetix.synotliga.tools.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RoundSelectActivity extends AppCompatActivity implements Constants {

    /**
     * Fixed once per activity so the scroll target and every row's icon are judged against the
     * same instant.
     */
    private final long startTime = System.currentTimeMillis();

    private SimpleDateFormat dayDateFormat;
    private SimpleDateFormat fullDateFormat;

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_round_select);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The start date shows day and month, and the end date adds the year.
        dayDateFormat = new SimpleDateFormat("d. MMMM", Locale.getDefault());
        fullDateFormat = new SimpleDateFormat("d. MMMM yyyy", Locale.getDefault());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        final RoundsAdapter adapter = new RoundsAdapter();

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Scroll to current round
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the scroll runs only after the first layout and not on every
                // relayout.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Stays 0, the first round, when rounds is null or no round contains startTime.
                int current = 0;

                if (adapter.rounds != null) {
                    for (int i = 0; i < adapter.rounds.size(); i++) {

                        Round round = adapter.rounds.get(i);
                        // sinceStart >= 0 means the round has started and sinceEnd <= 0 means it
                        // has not ended, both inclusive at the bounds.
                        long sinceStart = startTime - round.getStartDate();
                        long sinceEnd = startTime - round.getEndDate();

                        // The first round in list order whose range contains startTime is taken.
                        if (sinceStart >= 0 && sinceEnd <= 0) {
                            current = i;
                            break;
                        }
                    }
                }

                int listHeight = recyclerView.getMeasuredHeight();
                int rowHeight = (int) getResources().getDimension(R.dimen.list_item_height2);
                // The offset centres the row. For a 1000 px list and 200 px rows the offset is
                // 400, so the row spans 400–600 around the middle at 500.
                layoutManager.scrollToPositionWithOffset(current, (listHeight - rowHeight) / 2);
            }
        });

        Analytics.logScreenView("Rounds", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private class RoundsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        final ArrayList<Round> rounds;

        RoundsAdapter() {
            // Read once at construction. A null result leaves the list empty through getItemCount.
            rounds = App.getDataManager().getRounds();
        }

        @Override
        public RoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_rounds, parent, false);

            // One listener serves every row. It finds the row's round through the position tag set
            // in bind.
            itemView.setOnClickListener(this);

            return new RoundViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((RoundViewHolder) holder, position);
        }

        public void bind(RoundViewHolder holder, int position) {

            Round round = rounds.get(position);

            // Reset on each bind because holders are recycled for other positions.
            holder.getItemView().setTag(position);
            holder.getTitleView().setText(round.getName());

            String date = dayDateFormat.format(new Date(round.getStartDate())) + " - "
                    + fullDateFormat.format(new Date(round.getEndDate()));
            holder.getDateView().setText(date);

            long sinceStart = startTime - round.getStartDate();
            long sinceEnd = startTime - round.getEndDate();

            // The later checks override earlier ones at the bounds. When sinceEnd is 0 both the
            // first and second match and the tick wins. When sinceStart is 0 and sinceEnd is
            // negative, the red arrow wins.
            if (sinceStart >= 0 && sinceEnd <= 0) {
                holder.getIconView().setImageResource(R.drawable.ic_arrow_green_right);
            }

            if (sinceStart >= 0 && sinceEnd >= 0) {
                holder.getIconView().setImageResource(R.drawable.ic_tick_green);
            }

            if (sinceStart <= 0 && sinceEnd <= 0) {
                holder.getIconView().setImageResource(R.drawable.ic_arrow_red_right);
            }
        }

        @Override
        public int getItemCount() {
            return rounds != null ? rounds.size() : 0;
        }

        @Override
        public void onClick(View v) {

            // The launching intent is reused as the result data, with the tapped round under the
            // "round" extra.
            Intent intent = getIntent();
            int position = (Integer) v.getTag();
            intent.putExtra("round", rounds.get(position));

            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        }
    }

    /**
     * Looks up the row's child views once, so binding does no findViewById calls.
     */
    private static class RoundViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView dateView;

        RoundViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date);
        }

        View getItemView() {
            return itemView;
        }

        TextView getTitleView() {
            return titleView;
        }

        TextView getDateView() {
            return dateView;
        }

        ImageView getIconView() {
            return iconView;
        }
    }
}
