/*
 * Shows a settings row with a title and subtitle plus one control chosen by type at creation: type
 * 1 shows a button, type 2 a switch, type 0 neither. Other type values leave both controls
 * invisible but still taking up space. The setters only forward text, state and listeners to the
 * views, so one holder keeps its type for life.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;

public class OptionViewHolder extends RecyclerView.ViewHolder {

    private final View rootView;
    private final Button actionButton;
    private final SwitchCompat toggle;
    private final TextView titleView;
    private final TextView subtitleView;

    public static OptionViewHolder create(LayoutInflater inflater, ViewGroup parent, int type) {
        View v = inflater.inflate(R.layout.listitem_options, parent, false);
        return new OptionViewHolder(v, type);
    }

    private OptionViewHolder(View itemView, int type) {
        super(itemView);
        rootView = itemView;
        actionButton = itemView.findViewById(R.id.button);
        toggle = itemView.findViewById(R.id.toggle);
        titleView = itemView.findViewById(R.id.title);
        subtitleView = itemView.findViewById(R.id.subtitle);
        // For example, type 1 makes the button VISIBLE and the toggle INVISIBLE. Type 0 then
        // switches both to GONE so they free their space.
        actionButton.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
        toggle.setVisibility(type == 2 ? View.VISIBLE : View.INVISIBLE);
        if (type == 0) {
            actionButton.setVisibility(View.GONE);
            toggle.setVisibility(View.GONE);
        }
    }

    public void setButtonText(String text) {
        actionButton.setText(text);
    }

    public void setToggleChecked(boolean checked) {
        toggle.setChecked(checked);
    }

    public void setButtonClickListener(View.OnClickListener clickListener) {
        actionButton.setOnClickListener(clickListener);
    }

    /**
     * setChecked calls the registered listener when the state changes, so calling setToggleChecked
     * after this can trigger the listener during a bind.
     */
    public void setToggleListener(CompoundButton.OnCheckedChangeListener listener) {
        toggle.setOnCheckedChangeListener(listener);
    }

    public void setTitles(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }
}
