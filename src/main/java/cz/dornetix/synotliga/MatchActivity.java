/*
 * Shows one match in a collapsing header above four tabbed fragments and keeps them in step with
 * live data. onCreate reads the match and both teams from the launching intent, builds the header
 * and pager, and posts computeLayoutOffsets, whose numbers onOffsetChanged then uses to move and
 * scale the score, logos and names as the app bar collapses. Fresh data arrives by two paths:
 * StatusLoadTask, started on resume, reconnect or a child result, and socket pushes through
 * onNewData. Both end in updateViews, which redraws the header and hands the shared MatchData and
 * loadState to whichever fragments the adapter still holds. Socket and network listeners are
 * opened in onResume and closed in onPause, and back navigation returns the match, possibly
 * updated, with the stored result code.
 */
package cz.dornetix.synotliga;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import cz.dornetix.synotliga.fragment.FeedFragment;
import cz.dornetix.synotliga.fragment.FormationFragment;
import cz.dornetix.synotliga.fragment.MatchFragment;
import cz.dornetix.synotliga.fragment.MatchStatsFragment;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.MatchData;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.socket.SocketManager;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.synotliga.ui.HintOverlay;
import android.transition.ArcMotion;
import cz.dornetix.synotliga.utils.ProgressBarAnimation;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.NetworkStateReceiver;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Acts as its own app bar offset listener, socket listener for the open match and network state
 * listener, so all those callbacks below arrive on this instance.
 */
public class MatchActivity extends AppCompatActivity implements Constants, AppBarLayout.OnOffsetChangedListener,
        SocketManager.MatchSocketListener, NetworkStateReceiver.Listener
{

    private RelativeLayout infoLayout;

    private TextView scoreView;
    private TextView statusView;
    private TextView homeNameView;
    private TextView awayNameView;
    private ImageView homeLogo;
    private ImageView awayLogo;

    private ProgressBar progressBar;

    private HintOverlay hintOverlay;

    private AppBarLayout appBarLayout;
    private ViewPager viewPager;

    private View headerContainer;
    private View backgroundView;

    /**
     * match comes from the intent or from saved state, and socket data updates its score in place;
     * matchData wraps it and is the one object handed to every fragment.
     */
    private Match match;
    private MatchData matchData;
    private Team homeTeam;
    private Team awayTeam;

    /**
     * Pixel sizes measured in onCreate; actionBarHeight stays 0 if the theme does not resolve
     * actionBarSize.
     */
    private int statusBarHeight;
    private int actionBarHeight;
    /**
     * Fraction of size the score and logos lose when fully collapsed: 0.4 in portrait gives scale
     * 0.6, and 0.25 in landscape gives 0.75.
     */
    private float titleShrinkRatio;
    /**
     * Starts at 0, so the first onResume sees a gap far over the reload threshold and starts a
     * status load.
     */
    private long lastPauseTime;

    /**
     * Expanded position of the home logo and how far it travels at full collapse; filled by
     * computeLayoutOffsets and read by onOffsetChanged.
     */
    private int logoBaseX;
    private int logoBaseY;
    private int logoOffsetX;
    private int logoOffsetY;

    private int titleBaseY;
    private int titleOffsetY;

    /**
     * favorite mirrors the notification state and is flipped before the background call confirms
     * it; favoriteBusy blocks a second toggle while one is in flight.
     */
    private boolean favorite = false;
    private boolean favoriteBusy = false;

    /**
     * Last state passed to updateViews, also handed to each fragment as the adapter creates it; -1
     * until a load or socket update sets it.
     */
    private int loadState = -1;
    /**
     * Sent back on exit; it changes only when request 101 returns.
     */
    private int resultCode = RESULT_CANCELED;

    private final NetworkStateReceiver networkReceiver = new NetworkStateReceiver();

    /**
     * Weak, so the activity does not keep fragments alive; set in instantiateItem and cleared in
     * destroyItem, and a null or empty reference means that page is not there to update.
     */
    private WeakReference<MatchFragment> matchFragmentRef;
    private WeakReference<FeedFragment> feedFragmentRef;
    private WeakReference<FormationFragment> formationFragmentRef;
    private WeakReference<MatchStatsFragment> statsFragmentRef;

    @Override
    public void onStateChanged(boolean connected)
    {
        // On reconnect, resets loadState to -1, starts a fresh status load, forces the match tab
        // to refresh and reopens the socket for this match; a disconnect does nothing here.
        if (connected)
        {
            updateViews(-1);

            new StatusLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (matchFragmentRef != null)
            {
                MatchFragment fragment = matchFragmentRef.get();
                if (fragment != null)
                {
                    fragment.refreshIfStale(true);
                }
            }

            App.getSocketManager().openMatch(match, this);
        }
    }

    /**
     * The same reload as a reconnect but without reopening the socket, and skipped entirely when
     * offline.
     */
    private void reloadMatch()
    {
        if (cz.dornetix.tools.Tools.isOnline(this))
        {
            updateViews(-1);

            new StatusLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (matchFragmentRef != null)
            {
                MatchFragment fragment = matchFragmentRef.get();
                if (fragment != null)
                {
                    fragment.refreshIfStale(true);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 101 is handled; its result code is kept so onBackPressed forwards it to the
        // caller, then the match data is reloaded.
        if (requestCode == 101)
        {
            this.resultCode = resultCode;

            reloadMatch();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Puts the current match, including any live score updates, in the result so the caller
        // can refresh its copy, then finishes through the reverse shared element transition.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("match", match);
        setResult(resultCode, returnIntent);

        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        match = getIntent().getParcelableExtra("match");
        homeTeam = getIntent().getParcelableExtra("home");
        awayTeam = getIntent().getParcelableExtra("away");
        boolean skipAnimation = getIntent().getBooleanExtra("skan", false);

        // All three extras are required; if any is missing the activity closes before inflating a
        // layout.
        if ((match == null) || (homeTeam == null) || (awayTeam == null))
        {
            finish();
            return;
        }
        // A saved match replaces the intent one, keeping scores received before recreation; the
        // teams always come from the intent.
        if (savedInstanceState != null)
        {
            Match savedMatch = savedInstanceState.getParcelable("match");
            if (savedMatch != null)
            {
                match = savedMatch;
            }
        }
        favorite = App.getNotificationManager().isNotified(match);
        matchData = new MatchData(match);

        setContentView(R.layout.layout_match);

        final View transitionTarget = findViewById(R.id.transitionTarget);
        Tools.applyFonts(transitionTarget);

        viewPager = findViewById(R.id.viewPager);

        backgroundView = findViewById(R.id.backgroundView);
        appBarLayout = findViewById(R.id.appBarLayout);
        headerContainer = findViewById(R.id.headerContainer);

        infoLayout = findViewById(R.id.infoLayout);
        scoreView = findViewById(R.id.scoreView);
        statusView = findViewById(R.id.statusView);
        homeLogo = findViewById(R.id.homeLogo);
        awayLogo = findViewById(R.id.awayLogo);
        homeNameView = findViewById(R.id.homeNameView);
        awayNameView = findViewById(R.id.awayNameView);

        progressBar = findViewById(R.id.progressView);
        hintOverlay = findViewById(R.id.overlay);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        statusBarHeight = cz.dornetix.tools.Tools.getStatusBarHeight(this);

        // The background view is as tall as the status bar, starts transparent and is faded in by
        // onOffsetChanged as the header collapses.
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.getLayoutParams().height = statusBarHeight;
        backgroundView.setAlpha(0.f);

        // Toolbar content sits below the status bar and page content above the navigation bar; the
        // insets listener updates the bottom padding when the real insets arrive.
        toolbar.setPadding(0, statusBarHeight, 0, 0);
        transitionTarget.setPadding(0, 0, 0, cz.dornetix.tools.Tools.getNavigationBarHeight(this));

        ViewCompat.setOnApplyWindowInsetsListener(transitionTarget, (v, insets) ->
        {
            int navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(0, 0, 0, navigationBarHeight);
            return insets;
        });
        titleShrinkRatio = cz.dornetix.tools.Tools.isLandscape(this) ? 0.25f : 0.4f;

        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        // Header height is a share of screen height: on a 2000 px tall portrait screen 0.4 gives
        // 800 px, and with an 80 px status bar infoLayout starts at y 80 and is 720 px tall.
        float maxHeightRatio = cz.dornetix.tools.Tools.isLandscape(this) ? 0.6f : 0.4f;
        int maxHeight = (int) (maxHeightRatio * cz.dornetix.tools.Tools.getScreenHeight(this));
        headerContainer.getLayoutParams().height = maxHeight;
        infoLayout.setY(statusBarHeight);
        infoLayout.getLayoutParams().height = maxHeight - statusBarHeight;

        // Posted so it runs after the first layout pass, when the widths and heights it reads are
        // no longer zero.
        appBarLayout.post(this::computeLayoutOffsets);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        String[] pageTitles = getResources().getStringArray(R.array.match_tabs);
        MatchPagerAdapter adapter = new MatchPagerAdapter(getSupportFragmentManager(), pageTitles);
        // With limit 1 only the current page and its neighbours stay created; other pages are
        // destroyed and their weak references cleared, so updateViews skips them.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        ViewCompat.setNestedScrollingEnabled(viewPager, false);

        homeNameView.setText(homeTeam.getName());
        Glide.with(this).load(homeTeam.getLogoUrl()).apply(RequestOptions.noTransformation().dontAnimate()).into(homeLogo);

        awayNameView.setText(awayTeam.getName());
        Glide.with(this).load(awayTeam.getLogoUrl()).apply(RequestOptions.noTransformation().dontAnimate()).into(awayLogo);

        scoreView.setText(match.getScoreText());
        updateStatusText();

        // A finished match shows a full bar at once; otherwise the bar animates from 0 to the
        // match progress scaled by 100.
        if (match.getStatus() == Match.STATUS_FINISHED)
        {
            progressBar.setProgress(progressBar.getMax());
        }
        else
        {
            progressBar.startAnimation(new ProgressBarAnimation(progressBar, 0, match.getProgress() * 100));
        }

        // Without the transition, or when recreated, the offset listener and name views are set up
        // at once; otherwise the listener waits for the shared element transition.
        if (skipAnimation || (savedInstanceState != null))
        {
            appBarLayout.addOnOffsetChangedListener(this);
            homeNameView.setVisibility(View.VISIBLE);
            awayNameView.setVisibility(View.VISIBLE);

            onTransitionsFinished();
        }
        else
        {
            // Transition names are the team ids; shared element pairing needs them to equal the
            // names on the matching views in the calling activity.
            ViewCompat.setTransitionName(homeLogo, Integer.toString(match.getHomeId()));
            ViewCompat.setTransitionName(awayLogo, Integer.toString(match.getAwayId()));

            ArcMotion arcMotion = new ArcMotion();
            arcMotion.setMinimumVerticalAngle(50);

            getWindow().getSharedElementEnterTransition().setPathMotion(arcMotion);
            // Names fade in over 500 ms after a 250 ms delay; fillBefore keeps them transparent
            // during the delay even though they are made visible straight away.
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            animation.setFillBefore(true);
            animation.setStartOffset(250);
            animation.setDuration(500);

            homeNameView.startAnimation(animation);
            awayNameView.startAnimation(animation);

            homeNameView.setVisibility(View.VISIBLE);
            awayNameView.setVisibility(View.VISIBLE);

            getWindow().getSharedElementEnterTransition().setDuration(300);
            getWindow().getEnterTransition().setDuration(300);

            // The pager is oversized until the shared element transition starts, when
            // onTransitionStart resets it to MATCH_PARENT.
            viewPager.getLayoutParams().height = Integer.MAX_VALUE;
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener()
            {
                @Override
                public void onTransitionEnd(Transition transition)
                {
                    appBarLayout.addOnOffsetChangedListener(MatchActivity.this);
                    // The listener removes itself on end or cancel so later transitions on the
                    // shared window transition do not re-run it. A cancel attaches the offset
                    // listener too.
                    getWindow().getSharedElementEnterTransition().removeListener(this);

                    // Reached only on a completed transition; a cancel skips this hook.
                    onTransitionsFinished();
                }

                @Override
                public void onTransitionResume(Transition transition)
                {

                }

                @Override
                public void onTransitionPause(Transition transition)
                {

                }

                @Override
                public void onTransitionCancel(Transition transition)
                {
                    appBarLayout.addOnOffsetChangedListener(MatchActivity.this);
                    getWindow().getSharedElementEnterTransition().removeListener(this);
                }

                @Override
                public void onTransitionStart(Transition transition)
                {
                    viewPager.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
                }
            });
        }

        // Logged only on first creation, not on recreation; names come from the data manager
        // lookup by id, and nothing is logged if either team is not found there.
        if (savedInstanceState == null)
        {
            Team homeTeam = App.getDataManager().findTeam(match.getHomeId());
            Team awayTeam = App.getDataManager().findTeam(match.getAwayId());
            if ((homeTeam != null) && (awayTeam != null))
            {
                String teams = homeTeam.getFullName() + " vs " + awayTeam.getFullName();
                Analytics.logSelectContent("match", match.getIdString(), teams);
            }
        }
    }

    /**
     * Called once the header is settled, either directly from onCreate or when the shared element
     * transition ends; the body is empty.
     */
    public void onTransitionsFinished()
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_match, menu);

        MenuItem menuFavorite = menu.findItem(R.id.action_pin_match);
        // Pinning is offered only for live or scheduled matches.
        menuFavorite.setVisible((match.getStatus() == Match.STATUS_LIVE) || (match.getStatus() == Match.STATUS_SCHEDULED));

        // Point the hint overlay at the pin action
        if (!SettingsManager.isPinHintShown(this) && menuFavorite.isVisible())
        {
            // The action view does not exist yet while the menu inflates, so the hint waits for a
            // global layout; the listener stays registered until a layout pass finds the view.
            final ViewTreeObserver viewTreeObserver = getWindow().getDecorView().getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    View buttonFavorite = findViewById(R.id.action_pin_match);
                    if (buttonFavorite != null)
                    {
                        int[] location = new int[2];
                        buttonFavorite.getLocationInWindow(location);

                        // The overlay hole is centred on the button: a 126 px wide button at
                        // window x 900 gives centerX 963.
                        int centerX = location[0] + (buttonFavorite.getWidth() / 2);
                        int centerY = location[1] + (buttonFavorite.getHeight() / 2);

                        hintOverlay.setHole(centerX, centerY);
                        hintOverlay.setVisibility(View.VISIBLE);
                        // A tap dismisses the hint for good
                        hintOverlay.setOnClickListener(v ->
                        {
                            hintOverlay.setVisibility(View.GONE);
                            SettingsManager.setPinHintShown(true, MatchActivity.this);
                        });
                        hintOverlay.invalidate();

                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_pin_match)
        {
            // The flag flips before the background call and invalidateOptionsMenu redraws the star
            // at once; FavoriteToggleTask flips it back on failure. Taps during a toggle are
            // consumed but ignored.
            if (!favoriteBusy)
            {
                favorite = !favorite;
                new FavoriteToggleTask(this, match, favorite).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                invalidateOptionsMenu();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Balanced with onResume, so no socket pushes or reconnect reloads reach a paused
        // activity.
        App.getSocketManager().closeMatch(match);

        networkReceiver.unregister(this);
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuFavorite = menu.findItem(R.id.action_pin_match);
        // The icon is chosen from favorite each time the menu is invalidated, which is how toggles
        // and their rollback become visible.
        menuFavorite.setIcon(favorite ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        App.getSocketManager().openMatch(match, this);

        networkReceiver.register(this, this);

        // Logs the tab shown at resume time; this method does not log tab switches while resumed.
        trackCurrentPage();

        // Reload when the activity was paused for more than ten minutes
        long timeFromLastPause = System.currentTimeMillis() - lastPauseTime;
        if (timeFromLastPause > 600000L)
        {
            new StatusLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the match with its live score so onCreate can restore it over the intent copy.
        savedInstanceState.putParcelable("match", match);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up goes through onBackPressed so the result intent is set the same way.
        onBackPressed();
        return true;
    }

    public void computeLayoutOffsets()
    {
        // Values are pixels within infoLayout and describe two states: base positions with the
        // header expanded, and offsets to the collapsed positions centred in the action bar.
        int headerHeight = headerContainer.getHeight() - statusBarHeight;
        int headerWidth = infoLayout.getWidth();
        int scoreHeight = scoreView.getHeight();
        int logoHeight = homeLogo.getHeight();
        int homeNameHeight = homeNameView.getHeight();
        int progressHeight = (int) getResources().getDimension(R.dimen.match_header_progress_height);
        int centerX = (headerWidth - scoreView.getWidth()) / 2;

        // With headerHeight 720, scoreHeight 100 and progressHeight 8, titleBaseY is 318;
        // actionBarHeight 112 centres it at (112 - 100) / 2 = 6, so titleOffsetY is 312 and the
        // collapsed score sits at y 6.
        titleBaseY = ((headerHeight - scoreHeight) / 2) + progressHeight;
        titleOffsetY = titleBaseY - ((actionBarHeight - scoreHeight) / 2);

        // Centres the home logo in the space left of the score: width 1080 and score width 300
        // give centerX 390, and a 200 px logo gives logoBaseX 95 and logoOffsetX 95, so it ends at
        // x 190 with its right edge at 390.
        logoBaseX = (centerX - homeLogo.getWidth()) / 2;
        // The logo and name stack is centred vertically the same way, and logoOffsetY takes the
        // logo to the action bar centre.
        logoBaseY = ((headerHeight - logoHeight - homeNameHeight) / 2) + progressHeight;
        // Moves each logo horizontally from its base towards the score: the home logo ends just
        // left of centerX, and the away logo mirrors it on the right, moving left by the same
        // offset from the same distance to the right edge.
        logoOffsetX = centerX - homeLogo.getWidth() - logoBaseX;
        logoOffsetY = logoBaseY - ((actionBarHeight - logoHeight) / 2);

        // Applies the expanded state at once so views are placed before any scroll.
        onOffsetChanged(appBarLayout, 0);
    }

    // Moves and scales the header views as the app bar collapses
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        // offsetRatio runs from 0 expanded to 1 collapsed; an offset of -300 with a range of 600
        // gives 0.5, and scale 1 - 0.4 * 0.5 = 0.8 in portrait.
        float offsetRatio = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        float scaleRatio = 1 - (titleShrinkRatio * offsetRatio);
        // Before layout both offset and scroll range can be 0, and 0 / 0 gives NaN; the whole
        // update is skipped then.
        if (!Float.isNaN(scaleRatio))
        {
            // At ratio 0.5 with the numbers above the score sits at 318 - 156 = 162.
            scoreView.setY(titleBaseY - (int) (offsetRatio * titleOffsetY));
            scoreView.setScaleX(scaleRatio);
            scoreView.setScaleY(scaleRatio);

            homeLogo.setX(logoBaseX + (int) (offsetRatio * logoOffsetX));
            homeLogo.setY(logoBaseY - (int) (offsetRatio * logoOffsetY));
            homeLogo.setScaleX(scaleRatio);
            homeLogo.setScaleY(scaleRatio);

            // Mirrors the home logo, measured from the right edge of infoLayout.
            awayLogo.setX(infoLayout.getWidth() - awayLogo.getWidth() - logoBaseX - (int) (offsetRatio * logoOffsetX));
            awayLogo.setY(logoBaseY - (int) (offsetRatio * logoOffsetY));
            awayLogo.setScaleX(scaleRatio);
            awayLogo.setScaleY(scaleRatio);

            // Names and status fade twice as fast as the collapse, reaching alpha 0 at half
            // collapse.
            homeNameView.setAlpha(1 - offsetRatio * 2);
            homeNameView.setX(homeLogo.getX());
            // Uses the scaled logo height so the names stay just under the logos as they shrink.
            homeNameView.setY(homeLogo.getY() + (homeLogo.getHeight() * homeLogo.getScaleY()));

            awayNameView.setAlpha(1 - offsetRatio * 2);
            awayNameView.setX(awayLogo.getX());
            awayNameView.setY(awayLogo.getY() + (awayLogo.getHeight() * awayLogo.getScaleY()));

            statusView.setAlpha(1 - offsetRatio * 2);
            // Places the status 8 dp below the scaled bottom of the score, converted to pixels
            // with the system density.
            statusView.setY(scoreView.getY() + scoreView.getHeight() * scoreView.getScaleY() + (int) (8 * Resources.getSystem().getDisplayMetrics().density));

            // The background view becomes opaque exactly when the header is fully collapsed.
            backgroundView.setAlpha(offsetRatio);
        }
    }

    @Override
    public void onNewData(Match match, JSONObject matchObject)
    {
        // Pushes for other matches are ignored; match and matchData are updated on the calling
        // thread, and only the view work is posted to the main thread.
        if (this.match.getId() == match.getId())
        {
            this.match.updateScore(matchObject);
            matchData.update(matchObject, false);

            new Handler(Looper.getMainLooper()).post(this::refreshUi);
        }
    }

    private void refreshUi()
    {
        // Socket updates pass state 0 to the fragments, unlike the -1 used when a reload starts.
        updateViews(0);
    }

    private void trackCurrentPage()
    {
        String screenName;
        // Indices follow the page order in the adapter's getItem.
        switch (viewPager.getCurrentItem())
        {
            case 0:
                screenName = "Match";
                break;

            case 1:
                screenName = "Formation";
                break;

            case 2:
                screenName = "Feed";
                break;

            case 3:
                screenName = "Match Stats";
                break;

            default:
                screenName = "Unknown";
        }
        Analytics.logScreenView(screenName, this);
    }

    private void updateStatusText()
    {
        // Only live matches show a status line; other states use INVISIBLE, which keeps its space
        // in the layout.
        if (matchData.getStatus() == Match.STATUS_LIVE)
        {
            statusView.setVisibility(View.VISIBLE);

            // At half time the dot drawable is removed; otherwise it is set only when no left
            // drawable is present, so repeated updates leave it alone.
            if (matchData.isHalftime())
            {
                statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                statusView.setText(matchData.getStatusText(this));
            }
            else
            {
                if (statusView.getCompoundDrawables()[0] == null)
                {
                    statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fiber_manual_record_white_10dp, 0, 0, 0);
                }

                String statusText = matchData.getStatusText(this);
                statusView.setText(statusText);
            }
        }
        else
        {
            statusView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateViews(int state)
    {
        // Stored first so fragments the adapter creates later also receive it.
        loadState = state;

        scoreView.setText(matchData.getScoreText());
        updateStatusText();
        // Animates from the bar's current value to the new progress, so repeated updates continue
        // from where the bar is rather than from 0.
        progressBar.startAnimation(new ProgressBarAnimation(progressBar, progressBar.getProgress(), matchData.getProgress() * 100));

        invalidateOptionsMenu();

        // Each fragment is updated only while its page exists; a recreated page gets the data from
        // instantiateItem instead.
        if (matchFragmentRef != null)
        {
            MatchFragment fragment = matchFragmentRef.get();
            if (fragment != null)
            {
                fragment.setMatchData(matchData, loadState);
                // Passed false here, while onStateChanged and reloadMatch pass true.
                fragment.refreshIfStale(false);
            }
        }
        if (feedFragmentRef != null)
        {
            FeedFragment fragment = feedFragmentRef.get();
            if (fragment != null)
            {
                fragment.setMatch(matchData, loadState);
            }
        }
        if (formationFragmentRef != null)
        {
            FormationFragment fragment = formationFragmentRef.get();
            if (fragment != null)
            {
                fragment.updateData(matchData, loadState);
            }
        }
        if (statsFragmentRef != null)
        {
            MatchStatsFragment fragment = statsFragmentRef.get();
            if (fragment != null)
            {
                fragment.setMatchData(matchData, loadState);
            }
        }
    }

    /**
     * Runs loadMatchData off the main thread and passes the state it returns to updateViews; the
     * weak reference lets the activity be collected while a load is pending.
     */
    private static class StatusLoadTask extends AsyncTask<Void, Void, Integer>
    {
        private final WeakReference<MatchActivity> activityRef;

        StatusLoadTask(MatchActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            MatchActivity activity = activityRef.get();

            // If the activity is gone before the task runs, nothing is loaded and -1 is returned;
            // onPostExecute checks again before touching views.
            if (cz.dornetix.tools.Tools.isActivityAlive(activity))
            {
                return App.getDataManager().loadMatchData(activity.matchData);
            }
            else
            {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer state)
        {
            super.onPostExecute(state);

            MatchActivity activity = activityRef.get();

            if (cz.dornetix.tools.Tools.isActivityAlive(activity))
            {
                activity.updateViews(state);
            }
        }
    }

    /**
     * The constructor runs on the calling thread and sets favoriteBusy before execution starts, so
     * a second tap cannot queue another toggle.
     */
    private static class FavoriteToggleTask extends AsyncTask<Void, Void, Integer>
    {
        private final WeakReference<MatchActivity> activityRef;
        private final Match match;
        private final boolean favorite;

        FavoriteToggleTask(MatchActivity activity, Match match, boolean favorite)
        {
            this.activityRef = new WeakReference<>(activity);
            this.match = match;
            this.favorite = favorite;

            activity.favoriteBusy = true;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Returns the notification manager's code; only 0 counts as success.
            return App.getNotificationManager().setNotified(match, favorite);
        }

        @Override
        protected void onPostExecute(Integer code)
        {
            super.onPostExecute(code);

            MatchActivity activity = activityRef.get();

            if (cz.dornetix.tools.Tools.isActivityAlive(activity))
            {
                // A nonzero code restores the value from before the tap; in both cases the menu is
                // redrawn and the busy flag cleared.
                if (code != 0)
                {
                    activity.favorite = !favorite;
                }

                activity.invalidateOptionsMenu();
                activity.favoriteBusy = false;
            }
        }
    }

    /**
     * Builds the four tabs and records weak references to the live ones, so updateViews can reach
     * them.
     */
    private class MatchPagerAdapter extends FragmentPagerAdapter
    {
        final String[] titles;

        MatchPagerAdapter(FragmentManager fm, String[] titles)
        {
            super(fm);
            this.titles = titles;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Clears the reference for the destroyed page so updateViews stops pushing data to it.
            super.destroyItem(container, position, object);

            switch (position)
            {
                case 0:
                    matchFragmentRef = null;
                    break;

                case 1:
                    formationFragmentRef = null;
                    break;

                case 2:
                    feedFragmentRef = null;
                    break;

                case 3:
                    statsFragmentRef = null;
                    break;
            }
        }

        @Override
        public int getCount()
        {
            // The titles array must have at least this many entries.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // FragmentPagerAdapter may hand back a fragment the manager already holds without
            // calling getItem, as after recreation, so references and current data are set here
            // for new and reused fragments alike.
            Object item = super.instantiateItem(container, position);

            switch (position)
            {
                case 0:
                    // The casts rely on each position holding the type getItem creates for it.
                    MatchFragment matchFragment = (MatchFragment) item;
                    matchFragmentRef = new WeakReference<>(matchFragment);
                    matchFragment.setMatchData(matchData, loadState);
                    break;

                case 1:
                    FormationFragment formationFragment = (FormationFragment) item;
                    formationFragmentRef = new WeakReference<>(formationFragment);
                    formationFragment.updateData(matchData, loadState);
                    break;

                case 2:
                    FeedFragment feedFragment = (FeedFragment) item;
                    feedFragmentRef = new WeakReference<>(feedFragment);
                    feedFragment.setMatch(matchData, loadState);
                    break;

                case 3:
                    MatchStatsFragment statsFragment = (MatchStatsFragment) item;
                    statsFragmentRef = new WeakReference<>(statsFragment);
                    statsFragment.setMatchData(matchData, loadState);
                    break;
            }

            return item;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Called only when the manager holds no fragment for the position; match and formation
            // tabs get the match and both teams as arguments, while feed and stats get their data
            // through instantiateItem.
            Fragment fragment;
            switch (position)
            {
                case 0:
                    fragment = MatchFragment.newInstance(match, homeTeam, awayTeam);
                    break;

                case 1:
                    fragment = FormationFragment.newInstance(match, homeTeam, awayTeam);
                    break;

                case 2:
                    fragment = new FeedFragment();
                    break;

                case 3:
                    fragment = new MatchStatsFragment();
                    break;

                default:
                    fragment = new Fragment();
            }
            return fragment;
        }
    }
}
