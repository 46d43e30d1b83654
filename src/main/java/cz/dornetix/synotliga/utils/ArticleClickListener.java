/*
 * Callback receiving a clicked article, its ImageView and an image-loaded flag.
 */
package cz.dornetix.synotliga.utils;

import android.widget.ImageView;

import cz.dornetix.synotliga.model.Article;

public interface ArticleClickListener {
	void onArticleClick(Article article, ImageView image, boolean imageLoaded);
}
