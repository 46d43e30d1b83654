/*
 * Builds and fills a full-width article card in a RecyclerView list. The private constructor,
 * reached only through create, looks up the child views once and sizes the image holder so the
 * image keeps the ratio of two dimension resources across the screen width minus the card's side
 * margins. It also applies the app fonts and attaches the click handler to the click view. bind
 * copies an Article into the views and keeps it, so a later tap hands that article, the image view
 * and true to the listener set through setClickListener.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.ui.GroupedCardView;
import cz.dornetix.synotliga.utils.ArticleClickListener;
import cz.dornetix.tools.Tools;

public class ArticleLargeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView title;
    private final TextView date;
    private final ImageView image;
    private final View badge;
    private final GroupedCardView card;

    private Article article;
    private ArticleClickListener clickListener;

    private ArticleLargeViewHolder(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.item_image);
        title = itemView.findViewById(R.id.item_title);
        date = itemView.findViewById(R.id.item_date);
        badge = itemView.findViewById(R.id.item_badge);
        card = itemView.findViewById(R.id.card);

        View imageView = itemView.findViewById(R.id.item_image_holder);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
        // Only the left margin is read and doubled below, so both side margins are taken as equal.
        int cardMargin = params.leftMargin;

        float imgWidth = itemView.getResources().getDimension(R.dimen.article_large_image_width);
        float imgHeight = itemView.getResources().getDimension(R.dimen.article_large_image_height);

        int screenWidth = Tools.getScreenWidth(itemView.getContext());

        int imgAvailWidth = (screenWidth - (cardMargin * 2));
        // Example: a 1080 px screen with a 32 px margin leaves 1016 px; with dimensions in a 16 by
        // 9 ratio the holder gets 1016 * 9 / 16 = 571 px of height, truncated by the int cast.
        int imgAvailHeight = (int) (imgAvailWidth * imgHeight / imgWidth);

        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        // Only the height is forced; the width is left to the layout, which is expected to fill
        // the same available space.
        imageParams.height = imgAvailHeight;

        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.card_base_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.base_corner_diameter));

        cz.dornetix.synotliga.tools.Tools.applyFonts(itemView);

        itemView.findViewById(R.id.item_click_view).setOnClickListener(this);
    }

    public static ArticleLargeViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.article_large_item, parent, false);
        return new ArticleLargeViewHolder(view);
    }

    public void bind(Article article, int cardStyle) {
        this.article = article;

        card.setCardStyle(cardStyle);
        title.setText(article.getTitle());
        date.setText(cz.dornetix.synotliga.tools.Tools.formatRelativeTime(article.getDate()));
        badge.setVisibility(article.isPremium() ? View.VISIBLE : View.GONE);

        cz.dornetix.synotliga.tools.Tools.loadImage(article.getImageLarge(), image);

        // transition name
        String transitionName = getClass().getName() + article.getArticleId();
        // Class name plus article id keeps the shared-element name distinct per article and
        // distinct from the name ArticleViewHolder gives the same article.
        ViewCompat.setTransitionName(image, transitionName);
    }

    /**
     * Returns the holder so the call can be chained after create.
     */
    public ArticleLargeViewHolder setClickListener(ArticleClickListener listener) {
        this.clickListener = listener;
        return this;
    }


    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The article is the one from the last bind; true tells the listener the tap came from
            // the large card.
            clickListener.onArticleClick(article, image, true);
        }
    }
}
