/*
 * Shows a heading row from item_title with a title and a subtitle; create inflates the layout
 * without attaching it, and bind sets both texts on each call.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView subtitleView;

    private TitleViewHolder(View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.tv_title);
        subtitleView = itemView.findViewById(R.id.tv_subtitle);
    }

    public static TitleViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new TitleViewHolder(inflater.inflate(R.layout.item_title, parent, false));
    }

    /**
     * Either argument may be null, which leaves that TextView empty.
     */
    public void bind(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }
}
