/*
 * Shows one article passed in the launching intent: its title, relative date, perex and a header
 * image that arrives through a shared-element transition from a list. The enter transition is
 * postponed until Glide finishes the first image, which is the small one unless the caller reports
 * that the large one was already loaded; in that case the large one is loaded after a delay. The
 * action button opens the article in the separate sports app, asking once about that, or sends the
 * user to its store page, and analytics events are logged along the way. The static openArticle is
 * the entry point that builds the intent extras and transition options this activity reads.
 */
package cz.dornetix.synotliga;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.tools.Tools;

public class ArticleActivity extends AppCompatActivity implements Constants {

    private Article article;
    private TextView titleView, authorView, dateView;
    private ImageView imageView;
    private Button actionButton;
    /**
     * Set when the store page is opened; onResume checks it once to log an install event if the
     * sports app is now present.
     */
    private boolean openedStore = false;

    /**
     * Finishing after the transition plays the shared-element return animation back to the list.
     */
    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an article the activity finishes before any layout is set, so no view is ever
        // touched.
        article = getIntent().getParcelableExtra("article");
        if(article == null){
            finish();
            return;
        }

        setContentView(R.layout.article_layout);

        final View root = findViewById(R.id.article_root);
        cz.dornetix.synotliga.tools.Tools.applyFonts(root);

        imageView = findViewById(R.id.article_imageview);
        titleView = findViewById(R.id.article_titleview);
        authorView = findViewById(R.id.article_authorview);
        dateView = findViewById(R.id.article_dateview);
        actionButton = findViewById(R.id.article_action_btn);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final TextView sportTitleView = findViewById(R.id.article_sport_title_view);
        // The sport_title string may mark a part with pipe characters, which setHighlightedText
        // shows in bold yellow.
        setHighlightedText(getString(R.string.sport_title), sportTitleView, ContextCompat.getColor(this, R.color.yellow));

        titleView.setText(article.getTitle());

        dateView.setText(cz.dornetix.synotliga.tools.Tools.formatRelativeTime(article.getDate()));
        authorView.setText(article.getPerex());

        // Image height is 60% of screen width, e.g. 1080 px wide gives 648 px; the helper view
        // gets the same height.
        imageView.getLayoutParams().height = (int) (Tools.getScreenWidth(this) * 0.6);
        findViewById(R.id.article_imageview_helper).getLayoutParams().height = imageView.getLayoutParams().height;

        final View statusBar = findViewById(R.id.status_bar_fill_view);
        final View actionBottom = findViewById(R.id.article_action_bottom_view);

        // Initial sizes come from Tools; the insets listener below replaces them with the real
        // window insets when they arrive.
        statusBar.getLayoutParams().height = Tools.getStatusBarHeight(ArticleActivity.this);
        ((ViewGroup.MarginLayoutParams) actionBottom.getLayoutParams()).bottomMargin = Tools.getNavigationBarHeight(ArticleActivity.this);

        // The listener resizes the same two views and returns the insets unchanged so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Apply insets manually
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            int navBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

            statusBar.getLayoutParams().height = statusBarHeight;
            ((ViewGroup.MarginLayoutParams) actionBottom.getLayoutParams()).bottomMargin = navBarHeight;

            return insets;
        });

        // "limg" says whether the list had already shown the large image; if so, it is loaded
        // directly and no delayed reload follows.
        final boolean imageLoaded = getIntent().getBooleanExtra("limg", false);

        final String imageUrl = imageLoaded ? article.getImageLarge() : article.getImageSmall();

        // The transition waits for the first Glide result. Both the failure and success callbacks
        // start it, so a failed load cannot leave the screen stuck waiting.
        supportPostponeEnterTransition();

        Glide
                .with(this)
                .load(imageUrl)
                .apply(RequestOptions.noTransformation().dontAnimate())
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        supportStartPostponedEnterTransition();
                        if(!imageLoaded){
                            loadImageDelayed();
                        }
                        // Returning false lets Glide go on with its normal handling of the result
                        // or error.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        supportStartPostponedEnterTransition();
                        if(!imageLoaded){
                            loadImageDelayed();
                        }
                        return false;
                    }
                })
                .into(imageView);

        // The image gets the transition name that openArticle took from the source view; the
        // status bar fill uses the fixed name "toolbar", matching the pair built in openArticle.
        final String transitionName = getIntent().getStringExtra("name");

        ViewCompat.setTransitionName(imageView, transitionName);

        ViewCompat.setTransitionName(findViewById(R.id.status_bar_fill_view), "toolbar");

        // "over" defaults to true; openArticle sets it from whether the source image lies inside
        // the recycler view.
        getWindow().setSharedElementsUseOverlay(getIntent().getBooleanExtra("over", true));
        getWindow().getSharedElementEnterTransition().setDuration(300);
        getWindow().getEnterTransition().setDuration(300);

        final Animation fadeAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeAnim.setDuration(300);
        fadeAnim.setInterpolator(new AccelerateInterpolator());
        findViewById(R.id.status_bar_fill_view).startAnimation(fadeAnim);

        // Logged only on first creation, not when the activity is recreated from saved state.
        if(savedInstanceState == null){
            Analytics.logSelectContent("article", article.getIdString(), article.getTitle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(openedStore){
            // Cleared at once, so each store visit logs at most one install event.
            openedStore = false;

            if(cz.dornetix.synotliga.tools.Tools.isSportsAppInstalled(this)){
                Bundle bundle = new Bundle();
                bundle.putString("destination", "Google Play");
                Analytics.logEvent("isport_install", bundle);
            }
        }

        // The label is refreshed on every resume, because the sports app may have been installed
        // or removed while the user was away.
        updateActionButton();

        Analytics.logScreenView("Article", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Opens ARTICLE_URL_PREFIX plus the article id, e.g. id 123 gives ARTICLE_URL_PREFIX + "123",
     * and logs the event with a truncated title.
     */
    public void openWebPressed(View view) {
        cz.dornetix.synotliga.tools.Tools.openUrl(ARTICLE_URL_PREFIX + article.getArticleId(), this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, article.getIdString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, cz.dornetix.synotliga.tools.Tools.truncate(article.getTitle()));
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "article");
        Analytics.logEvent("open_web", bundle);
    }

    public void openSportWebPressed(View view) {
        cz.dornetix.synotliga.tools.Tools.openUrl(URL_SPORT_WEB, this);
    }

    /**
     * If the sports app is installed and the question was never asked, a dialog is shown. If it
     * was already asked, the article opens in that app. If the app is missing, the store page
     * opens and openedStore is set. The dialog callbacks call this again with a null view.
     */
    public void buttonPressed(View view) {
        if(cz.dornetix.synotliga.tools.Tools.isSportsAppInstalled(this)) {
            if(!SettingsManager.isOpenInAppAsked(this)) {
                showInstallDialog();
            } else {
                cz.dornetix.synotliga.tools.Tools.openArticleInApp(article, this);
            }
        } else {
            openedStore = true;
            Tools.openStorePage(PACKAGE_NAME_SPORT, this);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "iSport");
            bundle.putString("destination", "Google Play");
            Analytics.logEvent("app_download", bundle);
        }
    }

    private void showInstallDialog() {
        cz.dornetix.synotliga.tools.Tools.showAlertDialog(getString(R.string.dialog_open_isport_title),
                getString(R.string.dialog_open_isport_message),
                getString(R.string.yes),
                this::onConfirmOpenApp,
                getString(R.string.no),
                this::onDeclineOpenApp,
                this);
    }

    /**
     * Both answers mark the question as asked before calling buttonPressed again, so that call
     * goes straight to openArticleInApp. The stored yes or no value is read later by openArticle.
     */
    private void onConfirmOpenApp(View view){
        SettingsManager.setOpenInAppAsked(true, this);
        SettingsManager.setOpenArticlesInApp(true, this);
        buttonPressed(null);
    }

    private void onDeclineOpenApp(View view){
        SettingsManager.setOpenInAppAsked(true, this);
        SettingsManager.setOpenArticlesInApp(false, this);
        buttonPressed(null);
    }

    private void updateActionButton() {
        if(cz.dornetix.synotliga.tools.Tools.isSportsAppInstalled(this)){
            actionButton.setText(R.string.open_article);
        } else {
            actionButton.setText(R.string.download);
        }
    }

    /**
     * The text between the first two pipes is coloured and bolded, and all pipes are removed.
     * Example: "Sport |Liga| X" gives start 6 and end 11, which becomes 10; the text becomes
     * "Sport Liga X" and the span covers indices 6 to 10, "Liga". With a single pipe, end stays
     * -1, so the pipe is kept and no span is set. For null or empty text the view is left
     * unchanged.
     */
    public static void setHighlightedText(String text, TextView view, int color){
        if(!TextUtils.isEmpty(text)){
            int start = -1;
            int end = -1;
            start = text.indexOf("|");
            if(start >= 0) {
                end = text.indexOf("|", start + 1);
                if(end >= 0) {
                    end -= 1;
                    text = text.replace("|", "");
                }
            }

            SpannableString spannableString = new SpannableString(text);

            if(start >= 0 && end >= 0){
                spannableString.setSpan(new ForegroundColorSpan(color), start, end, 0);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            }

            view.setText(spannableString);
        }
    }

    /**
     * Runs only while the activity is alive. The current drawable is used as the placeholder, so
     * the small image stays visible while the large one loads.
     */
    private void loadArticleImage() {

        if(Tools.isActivityAlive(this)){
            Glide
                    .with(imageView.getContext())
                    .load(article.getImageLarge())
                    .apply(RequestOptions.noTransformation()
                            .dontAnimate()
                            .placeholder(imageView.getDrawable()))
                    .into(imageView);
        }
    }

    private void loadImageDelayed() {
        // The 450 ms delay is counted from the first image result, so the swap lands after the 300
        // ms enter transitions set in onCreate.
        imageView.postDelayed(this::loadArticleImage, 450);
    }

    /**
     * Does nothing if the activity is not alive. If the user chose in-app reading, was asked about
     * it, and openArticleInApp succeeds, nothing more happens. Otherwise ArticleActivity starts
     * with a scene transition that pairs the image with its transition name and the status bar
     * fill with "toolbar".
     */
    public static void openArticle(Article article, Activity activity, ImageView imageView, RecyclerView recyclerView, boolean imageLoaded){
        if(!Tools.isActivityAlive(activity)){
            return;
        }
        if(SettingsManager.isOpenArticlesInApp(activity) && SettingsManager.isOpenInAppAsked(activity) && cz.dornetix.synotliga.tools.Tools.openArticleInApp(article, activity)){
            return;
        }

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                Pair.create(imageView, ViewCompat.getTransitionName(imageView)),
                Pair.create(activity.findViewById(R.id.status_bar_fill_view), "toolbar"));

        // These extras are the ones onCreate reads: the article, the image transition name,
        // whether the large image was loaded, and whether the image lies inside the recycler view.
        Intent articleIntent = new Intent(activity, ArticleActivity.class)
                .putExtra("article", article)
                .putExtra("name", ViewCompat.getTransitionName(imageView))
                .putExtra("limg", imageLoaded)
                .putExtra("over", cz.dornetix.synotliga.tools.Tools.isViewInside(recyclerView, imageView));

        activity.startActivity(articleIntent, options.toBundle());
    }
}
