/*
 * Fetches a branding configuration and shows its banners. load downloads the file into app storage
 * and follows an optional "external" location into the same file. It then reads the "and" section,
 * picks the tablet or mobile settings, and parses the "lead_arr" list or the single "lead" object
 * into BrandBanner entries. randomBanner returns one of those entries at random, so load has to
 * finish first. showBanner either adds a sized, clickable image to a container or, for type 1,
 * opens the branding screen.
 */
package cz.dornetix.synotliga.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import cz.dornetix.data.DataManager;
import cz.dornetix.synotliga.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandManager {
    
    /**
     * One banner entry: type 0 is an image and type 1 opens the branding screen; width and height
     * are 0 when the file omits them.
     */
    public static class BrandBanner {
        String link;
        String url;
        int width;
        int height;
        int type;
    }
    
    private static final String BRAND_URL = "https://img.media.example/static/data/sport/app-branding/liga_zive/brand.json";
    private final boolean isTablet;
    /**
     * Null before load and replaced by a new list on each load; a parse error leaves it holding
     * the banners read so far.
     */
    private ArrayList banners;
    
    public BrandManager(Context context) {
        this.isTablet = cz.dornetix.tools.Tools.isTablet(context);
    }
    
    private BrandBanner parseBanner(JSONObject object) throws JSONException {
        BrandBanner banner = new BrandBanner();
        // type and url are required and throw JSONException when absent, which ends load's
        // parsing; w, h and link are optional.
        banner.type = object.getInt("type");
        banner.width = object.optInt("w");
        banner.height = object.optInt("h");
        banner.url = object.getString("url");
        banner.link = object.optString("link");
        return banner;
    }
    
    public void showBanner(BrandBanner banner, ViewGroup container) {
        Context context = container.getContext();
        int padding = (int) (context.getResources().getDimension(R.dimen.banner_side_padding) * 2f);
        // Available width is the screen width minus the side padding on both sides, e.g. 1080
        // minus 2 × 40 gives 1000.
        int width = cz.dornetix.tools.Tools.getScreenWidth(context) - padding;
        if (banner.type == 0) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(imageView);
            // Reserve the scaled height up front when the banner size is known
            if (banner.height > 0 && banner.width > 0) {
                // The known aspect ratio gives the height, for example a 600x100 banner at width
                // 1000 reserves 166 pixels.
                imageView.getLayoutParams().height = banner.height * width / banner.width;
                container.setVisibility(View.VISIBLE);
            }
            Glide.with(imageView).load(banner.url).apply(RequestOptions.fitCenterTransform()).listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    // Once the image loads, its own size replaces any reserved height, e.g. a
                    // 300x60 drawable at width 1000 gets 200 pixels; returning false lets Glide
                    // set the image itself.
                    imageView.getLayoutParams().height = ((Drawable) resource).getIntrinsicHeight() * width / ((Drawable) resource).getIntrinsicWidth();
                    return false;
                }
            }).into(imageView);
            imageView.setClickable(true);
            imageView.setOnClickListener(view -> Tools.openUrl(banner.link, context));
            
        } else if (banner.type == 1) {
            // Type 1 adds nothing to the container; other types are ignored.
            cz.dornetix.tools.Tools.showBrandingScreen(context);
        }
    }
    
    public BrandBanner randomBanner() {
        if (this.banners != null && !this.banners.isEmpty()) {
            // Each call picks uniformly among the parsed banners with a fresh Random.
            return (BrandBanner) this.banners.get(new Random().nextInt(this.banners.size()));
        }
        return null;
    }
    
    public void load(Context context) {
        File target = new File(context.getFilesDir().getAbsolutePath() + File.separator +  "brand");
        DataManager.downloadFile(BRAND_URL, target, context);
        // The downloaded file may point to another location holding the actual configuration
        try {
            // When the first file has no "external" value nothing more is downloaded; an error
            // here is ignored and whatever the file then holds is parsed below.
            String externalUrl = new JSONObject(DataManager.readGzipText(target)).optString("external");
            if (!TextUtils.isEmpty(externalUrl)) {
                DataManager.downloadFile(externalUrl, target, context);
            }
        } catch (Exception ignore) {}
        
        this.banners = new ArrayList();
        try {
            // The file is read as gzip text, and only its "and" section is used.
            JSONObject settings = new JSONObject(DataManager.readGzipText(target)).optJSONObject("and");
            if (settings != null) {
                JSONObject platform = settings.optJSONObject(this.isTablet ? "tab" : "mob");
                // A tablet with no "tab" object falls back to the mobile settings.
                if (this.isTablet && (platform == null || platform.optBoolean("use_mob", false))) {
                    platform = settings.optJSONObject("mob");
                }
                if (platform != null) {
                    JSONArray array = platform.optJSONArray("lead_arr");
                    JSONObject single = platform.optJSONObject("lead");
                    // A "lead_arr" list wins over a single "lead" object when both are present.
                    if (array != null) {
                        for (int index = 0; index < array.length(); index++) {
                            this.banners.add(this.parseBanner(array.getJSONObject(index)));
                        }
                    } else if (single != null) {
                        this.banners.add(this.parseBanner(single));
                    }
                }
            }
        } catch (Exception ignore) {}
    }
    
}
