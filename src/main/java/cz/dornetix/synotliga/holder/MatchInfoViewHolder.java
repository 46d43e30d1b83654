/*
 * Fills the match info card: a header that is either a live label or a text built around the match
 * time, the date, and the place and attendance rows. The status comes from MatchData unless that
 * is 0, in which case the Match status is used.
 */
package cz.dornetix.synotliga.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.MatchData;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MatchInfoViewHolder extends RecyclerView.ViewHolder {

    private final TextView header;
    private final TextView date;
    private final TextView location;
    private final TextView attendanceView;
    private final View attendanceRow;
    private final View locationRow;
    /**
     * Day without padding, full month name and four-digit year in the locale read when the holder
     * is created, one formatter per holder.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d. MMMM yyyy", Locale.getDefault());

    private MatchInfoViewHolder(View itemView) {
        super(itemView);

        header = itemView.findViewById(R.id.item_header);
        date = itemView.findViewById(R.id.item_date);

        location = itemView.findViewById(R.id.item_location);
        attendanceView = itemView.findViewById(R.id.item_attendence);
        attendanceRow = itemView.findViewById(R.id.item_attendence_row);

        locationRow = itemView.findViewById(R.id.item_location_row);
    }

    public static MatchInfoViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.match_info_item, parent, false);
        return new MatchInfoViewHolder(view);
    }

    public void bind(Match match, MatchData matchData) {

        // Match data status overrides the match status unless it is 0.
        int status = matchData.getStatus() != 0 ? matchData.getStatus() : match.getStatus();

        if (status == Match.STATUS_LIVE) {
            header.setText(header.getResources().getString(R.string.match_info_live_header));
        } else {
            // The match time text fills the placeholder of the header string resource.
            header.setText(header.getResources().getString(R.string.match_info_header, match.getTimeText()));
        }

        date.setText(dateFormat.format(match.getDate()));

        // isEmpty treats null and an empty place alike and hides the location row.
        if (TextUtils.isEmpty(matchData.getPlace())) {
            locationRow.setVisibility(View.GONE);
        } else {
            locationRow.setVisibility(View.VISIBLE);
            location.setText(matchData.getPlace());
            // The count is written even when it is 0, but the next line hides the attendance row
            // unless it is above zero.
            attendanceView.setText(Integer.toString(matchData.getSpectators()));
            attendanceRow.setVisibility(matchData.getSpectators() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
