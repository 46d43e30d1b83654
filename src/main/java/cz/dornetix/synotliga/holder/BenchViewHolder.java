/*
 * Shows one player in a bench list: name, shirt number, a round avatar loaded through Glide and a
 * mark for whether the player is in the squad. The constructor looks up the views once and sets
 * the card margin and corner radius. bind, called for each position, applies the card style, and
 * the inSquad flag switches both the number colour and the check or cross icon.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Player;
import cz.dornetix.synotliga.ui.GroupedCardView;

public class BenchViewHolder extends RecyclerView.ViewHolder {

        private final ImageView status;
        private final ImageView avatar;
        private final TextView name;
        private final TextView number;
        private final View highlight;
        private final GroupedCardView card;


        private BenchViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.card);
            card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.card_base_margin));
            card.setCornerRadius(itemView.getResources().getDimension(R.dimen.base_corner_diameter));

            avatar = itemView.findViewById(R.id.item_avatar);
            status = itemView.findViewById(R.id.item_status);
            name = itemView.findViewById(R.id.item_name);
            number = itemView.findViewById(R.id.item_number);
            highlight = itemView.findViewById(R.id.item_highlight);

        }

        public static BenchViewHolder create(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.bench_item, parent, false);
            return new BenchViewHolder(view);
        }

        public void bind(Player player, int cardStyle, boolean inSquad) {

            card.setCardStyle(cardStyle);
            name.setText(player.getFullName());
            // Converted to a string because setText with a plain int would be taken as a string
            // resource id.
            number.setText(Integer.toString(player.getNumber()));
            // In-squad players get the dark number colour, others the muted one; both cases are
            // set so a recycled row never keeps the old colour.
            number.setTextColor(ContextCompat.getColor(number.getContext(), inSquad ? R.color.dark_100 : R.color.medium_300));
            status.setImageResource(inSquad ? R.drawable.ic_check_green_16dp : R.drawable.ic_close_red_16dp);

            // Glide crops the photo to a circle, shows the default avatar until it loads and
            // cross-fades it in; loading into the same view replaces any earlier request for a
            // recycled row.
            Glide.with(avatar.getContext())
                    .load(player.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform()
                    .placeholder(R.drawable.default_avatar))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(avatar);

            // no highlight for card styles 0 and 1
            if (cardStyle == 0 || cardStyle == 1)  {
                highlight.setVisibility(View.GONE);
            } else {
                // Every other style value shows the highlight; visibility is set in both branches
                // because a recycled holder keeps its previous state.
                highlight.setVisibility(View.VISIBLE);
            }
        }
    }
