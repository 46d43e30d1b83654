/*
 * Hosts a two-column grid of all teams in which the user toggles up to three favourites. The inner
 * adapter loads the teams from the data manager and the saved favourite ids from SettingsManager,
 * and binds each cell through TeamViewHolder. On a tap it reads the cell's position from the view
 * tag, updates the id list, redraws that cell and saves the list. Snackbars appear in the
 * rootLayout passed to create.
 */
package cz.dornetix.synotliga.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.synotliga.tools.Tools;

import java.util.ArrayList;

public class TeamSelectViewHolder extends RecyclerView.ViewHolder {

    /**
     * Assigned in create right after construction; create is the only way to build a holder,
     * because the constructor is private.
     */
    private CoordinatorLayout rootLayout;

    private TeamSelectViewHolder(View itemView) {
        super(itemView);

        RecyclerView content = itemView.findViewById(R.id.list);
        content.setLayoutManager(new GridLayoutManager(itemView.getContext(), 2));
        content.setAdapter(new TeamSelectAdapter(itemView.getContext()));

        // Nested scrolling is off, so the grid does not scroll by itself inside the outer list.
        ViewCompat.setNestedScrollingEnabled(content, false);
    }

    public static TeamSelectViewHolder create(LayoutInflater inflater, ViewGroup parent, CoordinatorLayout rootLayout) {
        TeamSelectViewHolder holder = new TeamSelectViewHolder(inflater.inflate(R.layout.item_team_select, parent, false));
        holder.rootLayout = rootLayout;
        return holder;
    }

    private class TeamSelectAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        /**
         * Raw lists: teams holds Team objects and selectedIds the favourite team ids, both loaded
         * once when the adapter is created.
         */
        private final ArrayList teams;
        private final ArrayList selectedIds;
        private final Context context;

        TeamSelectAdapter(Context context) {
            this.context = context;
            this.teams = App.getDataManager().getTeams();
            this.selectedIds = SettingsManager.getFavoriteTeamIds(context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((TeamViewHolder) holder, position);
        }

        public void bind(TeamViewHolder holder, int position) {
            Team team = (Team) teams.get(position);
            boolean selected = selectedIds.contains(team.getId());
            holder.bind(team, position, selected);
        }

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_select_team, parent, false);
            // One adapter-wide listener serves every cell and finds the tapped team from the
            // position tag that TeamViewHolder.bind puts on the root view.
            itemView.setOnClickListener(this);
            return new TeamViewHolder(itemView, ContextCompat.getColor(parent.getContext(), R.color.colorTextPrimary));
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Team team = (Team) teams.get(position);
            // indexOf returns -1 when the team is not yet a favourite.
            int index = selectedIds.indexOf(team.getId());

            // At most three teams can be selected
            if (index < 0) {
                // A fourth selection is refused with a snackbar: with ids 3, 7 and 9 already
                // saved, tapping another team leaves the list unchanged.
                if (selectedIds.size() < 3) {
                    selectedIds.add(team.getId());
                    notifyItemChanged(position);
                } else {
                    Tools.showSnackbar(context.getString(R.string.only_three), TeamSelectViewHolder.this.rootLayout);
                }
            } else {
                // index is an int, so this removes the entry at that position rather than
                // searching for the id object.
                selectedIds.remove(index);
                notifyItemChanged(position);
            }

            // The list is saved after every tap, including a refused one.
            SettingsManager.saveFavoriteTeamIds(selectedIds, context);
        }

        @Override
        public int getItemCount() {
            // A null team list shows an empty grid.
            return teams != null ? teams.size() : 0;
        }

    }
}
