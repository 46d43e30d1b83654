/*
 * Callback receiving a clicked video together with its ImageView.
 */
package cz.dornetix.synotliga.utils;

import android.widget.ImageView;

import cz.dornetix.synotliga.model.Video;

public interface VideoClickListener {
	void onVideoClick(Video video, ImageView image);
}
