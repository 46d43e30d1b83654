/*
 * Builds and fills the smaller article card, which sets the image beside the text. The constructor
 * styles the card, scales the image holder width with the screen width in dp against a 360 dp
 * reference, and sets the content height from that width and the ratio of two dimension resources.
 * In compact mode it also pulls the title up by 2 dp. bind and the click path match the large card
 * but load the small image and report false to the listener.
 */
package cz.dornetix.synotliga.holder;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.ui.GroupedCardView;
import cz.dornetix.synotliga.utils.ArticleClickListener;
import cz.dornetix.tools.Tools;

public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private final TextView title;
    private final TextView date;
    private final ImageView image;
    private final View badge;
    private final GroupedCardView card;

    private Article article;
    private ArticleClickListener clickListener;

    private ArticleViewHolder(View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.card);
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.card_base_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.base_corner_diameter));

        image = itemView.findViewById(R.id.item_image);
        title = itemView.findViewById(R.id.item_title);
        date = itemView.findViewById(R.id.item_date);
        badge = itemView.findViewById(R.id.item_badge);

        if (App.isCompact()) {
            // set title margin correction
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            // Converts -2 dp to pixels with the system display density; at density 3 this gives -6
            // px, lifting the title.
            params.topMargin = (int) (Resources.getSystem().getDisplayMetrics().density * -2.0F);
        }

        View contentView = itemView.findViewById(R.id.item_content);
        View imageView = itemView.findViewById(R.id.item_image_holder);

        float imgWidth = itemView.getResources().getDimension(R.dimen.article_image_width);
        float imgHeight = itemView.getResources().getDimension(R.dimen.article_image_height);

        int screenWidth = Tools.getScreenWidthDp(itemView.getContext());

        // getDimension returns pixels, so this scales the resource width by screen dp over 360;
        // example: a 411 dp screen and a 120 px dimension give 411 * 120 / 360 = 137 px.
        imageView.getLayoutParams().width = (int) (screenWidth * itemView.getResources().getDimension(R.dimen.article_image_width) / 360);
        // The content row, not the image, gets the height, keeping the image ratio on the computed
        // width: 137 * 90 / 120 = 102 px for a 90 px height dimension.
        contentView.getLayoutParams().height = (int) (imageView.getLayoutParams().width * imgHeight / imgWidth);

        cz.dornetix.synotliga.tools.Tools.applyFonts(itemView);

        itemView.findViewById(R.id.item_click_view).setOnClickListener(this);
    }

    public static ArticleViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.article_item, parent, false);
        return new ArticleViewHolder(view);
    }

    public void bind(Article article, int cardStyle) {
        this.article = article;

        card.setCardStyle(cardStyle);

        title.setText(article.getTitle());
        date.setText(cz.dornetix.synotliga.tools.Tools.formatRelativeTime(article.getDate()));
        badge.setVisibility(article.isPremium() ? View.VISIBLE : View.GONE);

        cz.dornetix.synotliga.tools.Tools.loadImage(article.getImageSmall(), image);

        // transition name
        String transitionName = getClass().getName() + article.getArticleId();
        // Uses the same naming scheme as the large card, so the class name keeps the two holder
        // types apart.
        ViewCompat.setTransitionName(image, transitionName);
    }

    public ArticleViewHolder setClickListener(ArticleClickListener listener) {
        this.clickListener = listener;
        return this;
    }


    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // false tells the listener the tap came from the compact card.
            clickListener.onArticleClick(article, image, false);
        }
    }
}
