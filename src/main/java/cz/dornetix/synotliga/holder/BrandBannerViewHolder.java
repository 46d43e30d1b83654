/*
 * Wraps a brand banner in a list holder. create inflates the banner layout, lets the app's
 * BrandManager fill it for the given banner straight away, then wraps it; there is no bind, so the
 * content is fixed once the holder is created.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.tools.BrandManager;

public class BrandBannerViewHolder extends RecyclerView.ViewHolder {

    private final View bannerView;

    private BrandBannerViewHolder(View itemView) {
        super(itemView);
        bannerView = itemView;
    }

    public static BrandBannerViewHolder create(BrandManager.BrandBanner banner, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The cast needs the banner_brand root to be a FrameLayout; false leaves attaching the
        // view to the RecyclerView.
        FrameLayout bannerView = (FrameLayout) inflater.inflate(R.layout.banner_brand,parent,false);

        App.getBrandManager().showBanner(banner, bannerView);

        // The holder only keeps the filled view, so a different banner needs a new holder.
        return new BrandBannerViewHolder(bannerView);
    }
}
