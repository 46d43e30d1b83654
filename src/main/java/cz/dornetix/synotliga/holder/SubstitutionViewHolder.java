/*
 * Binds one substitution entry: two players, each with a circle-cropped photo and a display name,
 * plus the minute text, inside a grouped card. create inflates item_substitution and looks up the
 * views once. bind runs per position and sets the card style, both names, both photos, the minute
 * and the divider on every call.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Player;
import cz.dornetix.synotliga.ui.GroupedCardView;

public class SubstitutionViewHolder extends RecyclerView.ViewHolder {

    private final GroupedCardView card;
    private final ImageView firstPlayerImage;
    private final TextView firstPlayerName;
    private final ImageView secondPlayerImage;
    private final TextView secondPlayerName;
    private final TextView minuteText;
    private final View divider;

    private SubstitutionViewHolder(View itemView) {
        super(itemView);

        // The margin comes from small_margin truncated to whole pixels, and the radius from the
        // radius dimension; both are set once here rather than on each bind.
        card = itemView.findViewById(R.id.card);
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.small_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.radius));

        firstPlayerImage = itemView.findViewById(R.id.iv_first);
        firstPlayerName = itemView.findViewById(R.id.tv_first_name);
        secondPlayerImage = itemView.findViewById(R.id.iv_second);
        secondPlayerName = itemView.findViewById(R.id.tv_second_name);
        minuteText = itemView.findViewById(R.id.tv_minute);
        divider = itemView.findViewById(R.id.separator);
    }

    public static SubstitutionViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new SubstitutionViewHolder(inflater.inflate(R.layout.item_substitution, parent, false));
    }

    /**
     * Either player may be null, which clears that side's name and shows the default photo.
     */
    public void bind(Player firstPlayer, Player secondPlayer, String minute, int cardStyle) {
        card.setCardStyle(cardStyle);

        if (firstPlayer != null) {
            firstPlayerName.setText(firstPlayer.getDisplayName());
            // Glide shows the default player drawable while the photo loads, then cross-fades to
            // the circle-cropped photo.
            Glide.with(firstPlayerImage.getContext()).load(firstPlayer.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_default_player))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(firstPlayerImage);
        } else {
            firstPlayerName.setText(null);
            // Clearing first cancels any load still pending for this ImageView from an earlier
            // bind, so it cannot later overwrite the default drawable set on the next line.
            Glide.with(firstPlayerImage.getContext()).clear(firstPlayerImage);
            firstPlayerImage.setImageResource(R.drawable.ic_default_player);
        }

        if (secondPlayer != null) {
            secondPlayerName.setText(secondPlayer.getDisplayName());
            Glide.with(secondPlayerImage.getContext()).load(secondPlayer.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_default_player))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(secondPlayerImage);
        } else {
            secondPlayerName.setText(null);
            Glide.with(secondPlayerImage.getContext()).clear(secondPlayerImage);
            secondPlayerImage.setImageResource(R.drawable.ic_default_player);
        }

        // minute is shown exactly as the caller passes it; null leaves the field empty.
        minuteText.setText(minute);

        // The divider is hidden for card styles 0 and 1 and shown for every other value;
        // TeamRankHolder uses 0 and 3 for the same decision.
        if (cardStyle == 0 || cardStyle == 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
    }
}
