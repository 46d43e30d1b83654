/*
 * Shows one player in a lineup: surname, shirt number, a field-side icon whose look depends on
 * home or away, and optional card stars, assist, goal and substitution indicators. bindViews has
 * to run after the children are inflated and before any other method, because every child
 * reference is looked up there and is null until then. Each setter touches only its own indicator,
 * so a recycled view keeps earlier values until they are set again.
 */
package cz.dornetix.synotliga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Player;
import cz.dornetix.synotliga.model.Position;

public class PlayerView extends RelativeLayout {

    private ImageView positionIcon;
    private TextView numberText;
    private TextView nameText;
    private ImageView substitutionIcon;
    private ImageView assistIcon;
    private ImageView goalsIcon;
    private TextView goalsText;
    private TextView assistsText;
    /**
     * Three slots, one per star view in the layout.
     */
    private final ImageView[] starIcons = new ImageView[3];

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each id has to exist in the inflated layout; a missing one leaves its field null, and any
     * later call that uses it throws.
     */
    public void bindViews() {
        positionIcon = findViewById(R.id.positionIcon);
        numberText = findViewById(R.id.numberText);
        nameText = findViewById(R.id.nameText);
        substitutionIcon = findViewById(R.id.substitutionImage);
        assistIcon = findViewById(R.id.assistImage);
        goalsIcon = findViewById(R.id.goalImage);
        goalsText = findViewById(R.id.goalsText);
        assistsText = findViewById(R.id.assistsText);
        starIcons[0] = findViewById(R.id.star1);
        starIcons[1] = findViewById(R.id.star2);
        starIcons[2] = findViewById(R.id.star3);
    }

    /**
     * yellowCards + redCards must not exceed 3, the size of starIcons. Stars beyond that count keep
     * their previous images.
     */
    public void setStars(int yellowCards, int redCards) {
        // Yellow stars fill from the first slot and red ones follow. With 1 yellow and 1 red,
        // star1 gets ico_star_s, star2 gets ico_star_small, and star3 is left unchanged; zero or
        // negative counts change nothing.
        int p = 0;
        while(p < yellowCards) {
            starIcons[p++].setImageResource(R.drawable.ico_star_s);
        }
        while(p < yellowCards + redCards) {
            starIcons[p++].setImageResource(R.drawable.ico_star_small);
        }
    }

    /**
     * home picks the filled field icon and the field_bg number color, away picks the empty field
     * icon; left chooses the left or right version of either.
     */
    public void bind(Player player, Position position, boolean home, boolean left) {
        nameText.setText(player.getLastName());
        numberText.setText(Integer.toString(position.getNumber()));

        if(home) {
            positionIcon.setImageResource(left ? R.drawable.ico_field_left : R.drawable.ico_field_right);
            numberText.setTextColor(ContextCompat.getColor(getContext(), R.color.field_bg));
        } else {
            positionIcon.setImageResource(left ? R.drawable.ico_emptyfield_left : R.drawable.ico_emptyfield_right);
            numberText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_playernumber));
        }
    }

    /**
     * Zero or a negative count hides the icon and clears the text.
     */
    public void setAssistCount(int assistCount) {
        assistIcon.setVisibility(assistCount > 0 ? VISIBLE : GONE);
        // A single item shows only the icon. The number appears from 2 up.
        if(assistCount > 1) {
            assistsText.setText(Integer.toString(assistCount));
        } else {
            assistsText.setText(null);
        }
    }

    public void setGoalsCount(int goalsCount) {
        goalsIcon.setVisibility(goalsCount > 0 ? VISIBLE : GONE);
        // Same rule as assists.
        if(goalsCount > 1) {
            goalsText.setText(Integer.toString(goalsCount));
        } else {
            goalsText.setText(null);
        }
    }

    /**
     * Only toggles visibility; the icon image comes from the layout.
     */
    public void setSubstitution(boolean isSubstitutedIn) {
        substitutionIcon.setVisibility(isSubstitutedIn ? VISIBLE : GONE);
    }
}
