/*
 * An onboarding page whose layout depends on the "page" argument. Page 0 is a static intro, page 2
 * is a header describing the chosen team, and any other page is a two-column grid of teams from
 * the data manager. Tapping a grid card toggles its selection and reports the team, or null when
 * it is deselected, to a hosting IntroActivity through onTeamChosen. setTeam stores the team in
 * the field and in the arguments, so both the live view and any view built later show it. The
 * adapter reads the team field when it is built to preselect the matching card.
 */
package cz.dornetix.synotliga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.Constants;
import cz.dornetix.synotliga.IntroActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.holder.TeamViewHolder;
import cz.dornetix.synotliga.model.Team;

import java.util.ArrayList;

public class IntroFragment extends Fragment implements Constants {

    /**
     * Index of the highlighted card in TeamAdapter, or -1 for none. It is set by the adapter
     * constructor and by onClick, and read when binding.
     */
    private int selectedPosition = -1;
    /**
     * Read by the TeamAdapter constructor to find the card to preselect. The page-2 branch of
     * onCreateView uses a local of the same name, so it does not touch this field.
     */
    private Team team = null;


    /**
     * position chooses which layout onCreateView inflates. team may be null, which gives the
     * "choose a team" state on page 2.
     */
    public static IntroFragment newInstance(int position, Team team) {
        Bundle args = new Bundle();
        args.putInt("page", position);
        args.putParcelable("team", team);

        IntroFragment fragment = new IntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////
    // View related methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = null;
        Bundle args = getArguments();
        // With no arguments the page falls back to 0, the intro layout.
        int position = 0;
        if (args != null){
            position = args.getInt("page", 0);
        }
        if (position == 0) {
            view = (ViewGroup) inflater.inflate(R.layout.intro_main_view, container, false);
        }else if (position == 2){
            // This local shadows the field, so building page 2 leaves the adapter's preselection
            // input unchanged.
            Team team = null;
            if (args != null) team = args.getParcelable("team");
            view = (ViewGroup) inflater.inflate(R.layout.intro_last_view, container, false);
            bindTeamHeader(team, view);
        }else{     // team chooser page
            view = (ViewGroup) inflater.inflate(R.layout.intro_team_chooser, container, false);
            // Must be assigned before new TeamAdapter() below, because its constructor matches
            // this field against the team list.
            team = null;
            if (args != null) team = args.getParcelable("team");
            RecyclerView recyclerView = view.findViewById(R.id.recycler);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            recyclerView.setAdapter(new TeamAdapter());
            // Turns off nested scrolling for the grid.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        }
        return view;
    }

    /**
     * Expects a view holding the logo, follow, name, choose_team and logoPlaceholder ids, as
     * intro_last_view does.
     */
    private void bindTeamHeader(Team team, View view) {
        ImageView logoView = view.findViewById(R.id.logo);
        TextView followView = view.findViewById(R.id.follow);
        TextView nameView = view.findViewById(R.id.name);
        TextView chooseBtn = view.findViewById(R.id.choose_team);
        View logoPlaceholder = view.findViewById(R.id.logoPlaceholder);
        if (team!=null){
            followView.setText(R.string.your_team_is);
            nameView.setText(team.getName());
            chooseBtn.setText(R.string.change_team);
            Glide.with(this)
                    .load(team.getImageUrl())
                    .apply(RequestOptions.fitCenterTransform())
                    .into(logoView);

            logoPlaceholder.setVisibility(View.GONE);
        }else {
            // The null branch clears the name and logo so that a previously bound team does not
            // stay on screen.
            followView.setText(R.string.what_tem_you_are_following);
            nameView.setText(null);
            logoView.setImageBitmap(null);
            chooseBtn.setText(R.string.choose_team);
            logoPlaceholder.setVisibility(View.VISIBLE);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Listeners and callbacks
    ///////////////////////////////////////////////////////////////////////////

    public void setTeam(Team team) {
        // Called from outside; the team also goes into the arguments, so a view created later
        // (or recreated) binds its header from the chosen team.
        this.team = team;
        // Mutates the existing arguments bundle in place, so a later onCreateView picks up this
        // team.
        if (getArguments() != null) getArguments().putParcelable("team", team);
        View rootView = getView();
        if (rootView!=null){
            bindTeamHeader(team, rootView);
        }
    }

    private class TeamAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private final ArrayList teams;


        /**
         * Linear scan by team id that stops at the first match. If nothing matches,
         * selectedPosition keeps its previous value.
         */
        TeamAdapter(){
            teams = App.getDataManager().getTeams();
            if (teams != null && team!=null) {
                for (int i = 0; i < teams.size(); i++) {
                    int id = ((Team) teams.get(i)).getId();
                    if (id == team.getId()) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bind((TeamViewHolder) holder, position);
        }

        public void bind(TeamViewHolder holder, int position){
            Team team = (Team) teams.get(position);
            // At most one row can be selected at a time, because a single index is compared.
            boolean selected = position == selectedPosition;
            holder.bind(team, position, selected);
        }

        @NonNull
        @Override
        public TeamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.team_card, parent, false);
            // One adapter instance handles clicks for every card. onClick casts the card's tag to
            // an int position.
            view.setOnClickListener(this);
            int shadowColor = ContextCompat.getColor(parent.getContext(), R.color.selectionShadow);
            return new TeamViewHolder(view, shadowColor);
        }

        @Override
        public void onClick(View view) {
            // Example: with card 3 selected, tapping card 5 rebinds 3 and 5 and reports team 5.
            // Tapping card 5 again sets the index to -1, rebinds 5 and reports null.
            int position = (int) view.getTag();
            if (position != selectedPosition) {
                int previousSelectedPosition = selectedPosition;
                selectedPosition = position;
                notifyItemChanged(previousSelectedPosition);
                notifyItemChanged(selectedPosition);
                Team team = (Team) teams.get(selectedPosition);

                FragmentActivity activity = getActivity();
                if (activity instanceof IntroActivity){
                    ((IntroActivity)activity).onTeamChosen(team);
                }
            }else {
                int previousSelectedPosition = selectedPosition;
                selectedPosition = -1;
                notifyItemChanged(previousSelectedPosition);

                FragmentActivity activity = getActivity();
                if (activity instanceof IntroActivity){
                    ((IntroActivity)activity).onTeamChosen(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows when the data manager returned no list.
            return teams != null ? teams.size() : 0;
        }
    }
}
