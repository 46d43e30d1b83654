/*
 * Binds one cell of the team picker: the name, a logo loaded by Glide, and a selected look of
 * white text on the accent background, against the caller-supplied text colour on a transparent
 * background.
 */
package cz.dornetix.synotliga.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Team;

public class TeamViewHolder extends RecyclerView.ViewHolder {

    private final View rootView;
    private final ImageView logo;
    private final TextView nameView;
    private final int defaultTextColor;

    public TeamViewHolder(View itemView, int defaultTextColor) {
        super(itemView);
        rootView = itemView;
        logo = itemView.findViewById(R.id.iv_team_logo);
        nameView = itemView.findViewById(R.id.tv_team_name);
        this.defaultTextColor = defaultTextColor;

    }

    public void bind(Team team, int position, boolean selected) {
        // The picker's click handler reads this position tag to find the tapped team, so the tag
        // is refreshed on every bind.
        rootView.setTag(position);
        nameView.setText(team.getName());
        Glide.with(logo).load(team.getLogoUrl())
                .apply(RequestOptions.fitCenterTransform())
                .into(logo);
        // Both branches set the text colour and the background, so a recycled cell keeps no
        // selection look from an earlier bind.
        nameView.setTextColor(selected ? Color.WHITE : defaultTextColor);
        rootView.setBackgroundResource(selected ? R.color.colorAccent : android.R.color.transparent);
    }
}
