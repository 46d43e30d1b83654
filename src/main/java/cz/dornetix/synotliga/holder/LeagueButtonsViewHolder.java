/*
 * Shows a row of tappable league tags. setLeagues rebuilds the tags only when the new list differs
 * from the stored one in size or in the league id at some position. Each tag carries its index as
 * a view tag, and a tap looks that index up in the stored list and passes the league to the
 * listener set through setListener.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.League;
import cz.dornetix.tools.Tools;

import java.util.ArrayList;

public class LeagueButtonsViewHolder extends RecyclerView.ViewHolder {


    public interface LeagueClickListener {
        void onLeagueClick(League league);
    }

    private final LinearLayout container;
    private ArrayList leagues;

    private LeagueClickListener listener;

    private LeagueButtonsViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.expand_buttons_container);
    }

    public static LeagueButtonsViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.league_buttons_item, parent, false);
        return new LeagueButtonsViewHolder(view);
    }

    private void onTagClick(TextView v, View view) {
        onItemClick(v);
    }

    private void onItemClick(View view) {
        // The tag is the Integer index set in setLeagues and points into the list stored by that
        // same call.
        int index = (int) view.getTag();
        League league = (League) leagues.get(index);
        if (listener != null) {
            listener.onLeagueClick(league);
        }
    }

    public LeagueButtonsViewHolder setListener(LeagueClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void setLeagues(ArrayList newLeagues) {

        // Example: stored ids [4, 7] and new ids [4, 7] return early and keep the current tags;
        // names are not compared, so a renamed league with the same id is not redrawn.
        if (leagues != null && leagues.size() == newLeagues.size()) {
            boolean same = true;
            for (int i = 0; i < leagues.size(); i++) {
                League oldLeague = (League) leagues.get(i);
                League newLeague = (League) newLeagues.get(i);

                if (oldLeague.getLeagueId() != newLeague.getLeagueId()) {
                    same = false;
                    break;
                }
            }

            if (same) {
                return;
            }
        }

        // The list is stored before the tags are built so that tag indexes and the stored list
        // stay aligned.
        leagues = newLeagues;

        // Old tags are removed first; without this, each rebuild would append a second set.
        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Short or full names are chosen once per rebuild for all tags.
        boolean shorterNames = Tools.useShortNames(container.getContext());

        for (int i = 0; i < newLeagues.size(); i++) {
            League league = (League) newLeagues.get(i);

            TextView tag = (TextView) inflater.inflate(R.layout.league_buttons_tag, container, false);
            if (shorterNames) {
                tag.setText(league.getShortName());
            } else {
                tag.setText(league.getName());
            }
            // A tag's index is its position in the list, so the order of newLeagues decides which
            // league each tag opens.
            tag.setTag(i);
            tag.setOnClickListener(v -> onTagClick(tag, v));
            container.addView(tag);
        }
    }
}
