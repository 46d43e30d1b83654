/*
 * Wraps a view as a RecyclerView item holder, either one the caller supplies or, through
 * createEmpty, a blank View built from the parent's context; getContentView returns that same
 * view.
 */
package cz.dornetix.synotliga.holder;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    private final View contentView;

    private SimpleViewHolder(View view) {
        super(view);
        contentView = view;
    }

    public static SimpleViewHolder wrap(View view) {
        return new SimpleViewHolder(view);
    }

    public static SimpleViewHolder createEmpty(ViewGroup parent) {
        return new SimpleViewHolder(new View(parent.getContext()));
    }

    public View getContentView() {
        return contentView;
    }
}
