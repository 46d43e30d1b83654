/*
 * Shows one team: a collapsing header with its logo and name above four tabbed pages (info,
 * videos, matches, articles) built by TeamPagerAdapter. On a fresh start the logo arrives as a
 * shared-element transition and the header scroll listener is attached only when that transition
 * ends; after re-creation it is attached at once. computeLogoLayout runs after the first layout to
 * derive the expanded and collapsed logo positions, and onOffsetChanged interpolates between them
 * as the app bar scrolls. The pager is rebuilt when the network returns or a child screen reports
 * a change.
 */
package cz.dornetix.synotliga;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import cz.dornetix.synotliga.fragment.ArticleListFragment;
import cz.dornetix.synotliga.fragment.MatchListFragment;
import cz.dornetix.synotliga.fragment.RecyclerFragment;
import cz.dornetix.synotliga.fragment.TeamFragment;
import cz.dornetix.synotliga.fragment.VideoListFragment;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.CNCData;
import android.transition.ArcMotion;
import cz.dornetix.tools.NetworkStateReceiver;
import cz.dornetix.tools.Tools;

import java.util.Objects;

public class TeamActivity extends AppCompatActivity implements Constants, AppBarLayout.OnOffsetChangedListener, NetworkStateReceiver.Listener {

    private AppBarLayout appBar;
    private TextView teamName;
    private ViewPager viewPager;
    private ImageView teamLogo;
    private View headerScrim;
    private View heroContainer;

    private Team team;
    private TeamPagerAdapter pagerAdapter;

    /**
     * Registered in onResume and unregistered in onPause, so onStateChanged fires only while the
     * screen is in the foreground.
     */
    private final NetworkStateReceiver networkReceiver = new NetworkStateReceiver();

    // Starts this activity with shared view.
    public static void startWithTransition(Team team, ImageView sharedView, Activity activity) {
        // The shared view needs a transition name, since requireNonNull throws without one; the
        // name travels in the intent so onCreate can give it to the logo.
        String imageTransitionName = ViewCompat.getTransitionName(sharedView);
        Intent intent = new Intent(activity, TeamActivity.class);
        intent.putExtra("team", team);
        intent.putExtra("name", imageTransitionName);
        // create the transition animation from the shared view
        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity, sharedView, Objects.requireNonNull(imageTransitionName));
        // start the new activity
        activity.startActivity(intent, options.toBundle());
    }

    // Reloads the pager if CNCData reports an active state.
    private void reloadIfConnected() {
        if (CNCData.isActive(this)) {
            reloadPager();
        }
    }

    // Reloads ViewPager adapter with saved current index.
    private void reloadPager() {
        // Setting the same adapter again makes the pager recreate its pages; the index is saved
        // first and restored afterwards so the user stays on the same tab.
        int currentIndex = viewPager.getCurrentItem();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
    }

    /**
     * Sizes and offsets used by the team logo animation.
     */
    private int actionBarSize, statusBarHeight;
    /**
     * Set in computeLogoLayout (centre and offsets) and onCreate (sizes, shrink ratio), then read
     * on every onOffsetChanged.
     */
    private int logoCenterX, logoCenterY, logoOffsetX, logoOffsetY;
    private float logoShrinkRatio;

    /**
     * Analytics screen view logging.
     */
    private void trackCurrentPage() {
        // Page names follow the page order of TeamPagerAdapter.getItem.
        int currentIndex = viewPager.getCurrentItem();
        String pageName;
        switch (currentIndex) {
            case 0:
                pageName = "Team Info";
                break;
            case 1:
                pageName = "Team Video";
                break;
            case 2:
                pageName = "Team Matches";
                break;
            case 3:
                pageName = "Team Articles";
                break;
            default:
                pageName = "Unknown";
                break;
        }
        Analytics.logScreenView(pageName, this);
    }

    public void computeLogoLayout() {
        // alignment of logo that scales on scroll
        int screenWidth = Tools.getScreenWidth(this);
        int contentHeight = heroContainer.getHeight() - statusBarHeight;
        int logoWidth = teamLogo.getWidth();
        int logoHeight = teamLogo.getHeight();

        // Example: screen width 1080, a 200 by 200 logo, a 400-wide name, a 432-high hero and a 72
        // status bar give logoCenterX (1080 - 600) / 2 = 240 and logoCenterY (360 - 200) / 2 = 80,
        // centring logo and name together below the status bar.
        logoCenterX = (screenWidth - (logoWidth + teamName.getWidth())) / 2;
        logoCenterY = (contentHeight - logoHeight) / 2;

        // The collapsed logo sits two tiny margins from the left edge.
        int collapsedLogoX = (int) (getResources()
                .getDimension(R.dimen.tiny_margin) * 2);

        // At full collapse the logo ends vertically centered in the action bar and horizontally
        // at collapsedLogoX; the offsets are the distances from the expanded position to
        // those targets.
        int actionBarTop = (actionBarSize - logoHeight) / 2;
        // Continuing the example with a 168 action bar and collapsedLogoX 16: actionBarTop is (168
        // - 200) / 2 = -16, logoOffsetX is 240 - 16 = 224 and logoOffsetY is 80 + 16 = 96.
        logoOffsetX = logoCenterX - collapsedLogoX;
        logoOffsetY = logoCenterY - actionBarTop;

        // Places the logo in its expanded position right away, before any scroll event arrives.
        onOffsetChanged(appBar, 0);
    }

    @Override
    public void onStateChanged(final boolean connected) {
        // Reloads only when connectivity returns and the pager already has its adapter.
        if (connected && viewPager.getAdapter() != null) {
            reloadPager();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 reloads only if CNCData reports an active state; 102, the code
        // SettingsActivity.openSettings uses, reloads whenever the favourite teams were changed
        // there.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                reloadIfConnected();
            }
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                reloadPager();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // check arguments
        super.onCreate(savedInstanceState);
        // Without a team extra there is nothing to show, so the activity finishes before any
        // layout is inflated.
        Team team = getIntent().getParcelableExtra("team");
        if (team == null) {
            finish();
            return;
        } else {
            this.team = team;
        }
        // layout initialization
        setContentView(R.layout.activity_team);
        View background = findViewById(R.id.toolbar__background);
        cz.dornetix.synotliga.tools.Tools.applyFonts(background);
        teamLogo = findViewById(R.id.team_logo);
        teamName = findViewById(R.id.team_name);
        viewPager = findViewById(R.id.view_pager);
        headerScrim = findViewById(R.id.header_scrim);
        appBar = findViewById(R.id.appbar);
        heroContainer = findViewById(R.id.hero_container);
        View appBarBackground = findViewById(R.id.app_bar_background);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The scrim is given the status bar height and starts transparent, for onOffsetChanged to
        // fade in; the toolbar is padded down by the same height.
        statusBarHeight = Tools.getStatusBarHeight(this);
        headerScrim.setVisibility(View.VISIBLE);
        headerScrim.getLayoutParams().height = statusBarHeight;
        headerScrim.setAlpha(0f);
        toolbar.setPadding(0, statusBarHeight, 0, 0);
        // Bottom padding starts at the navigation bar height and is then kept equal to the
        // navigation-bar inset each time insets are dispatched.
        background.setPadding(0, 0, 0, Tools.getNavigationBarHeight(this));
        ViewCompat.setOnApplyWindowInsetsListener(background, (v, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            background.setPadding(0, 0, 0, inset.bottom);
            return insets;
        });

        // the logo shrinks less on tablets
        float logoShrinkRatio = 0.4f;
        if (Tools.isTablet(this)) {
            logoShrinkRatio = 0.3f;
        }
        this.logoShrinkRatio = logoShrinkRatio;

        // action bar height from the theme
        TypedValue tv = new TypedValue();
        // If the attribute does not resolve, actionBarSize stays 0 and the collapsed logo is
        // centred on a zero-height bar.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // hero height is 40% of the screen width, 60% on tablets
        float heroHeightPercent = 0.4f;
        if (Tools.isTablet(this)) {
            heroHeightPercent = 0.6f;
        }
        // On a 1080-wide phone this is 432, and the background below the status bar gets the
        // remaining 360.
        int heroHeight = (int) (Tools.getScreenWidth(this) * heroHeightPercent);
        heroContainer.getLayoutParams().height = (heroHeight);
        appBarBackground.setY(statusBarHeight);
        appBarBackground.getLayoutParams().height = (heroContainer.getLayoutParams().height - statusBarHeight);

        // calculate logo center and offsets after layout is calculated.
        appBar.post(this::computeLogoLayout);

        // tab layout definition
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // pager adapter definition
        String[] titles = getResources().getStringArray(R.array.team_pages);
        pagerAdapter = new TeamPagerAdapter(getSupportFragmentManager(), titles);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);

        ViewCompat.setNestedScrollingEnabled(viewPager, false);

        // show team info from parcel
        teamName.setText(team.getName());
        // The logo is loaded without any transformation and without Glide's appearance animation.
        Glide.with(this)
                .load(team.getLogoUrl())
                .apply(RequestOptions.noTransformation().dontAnimate())
                .into(teamLogo);

        final String imageTransitionName = getIntent().getStringExtra("name");
        // On re-creation there is no enter transition to wait for, so the scroll listener is
        // attached at once; on a fresh start it waits until the shared-element transition ends.
        if (savedInstanceState != null) {
            appBar.addOnOffsetChangedListener(this);
        } else {
            // set name of the transition and listen for ending
            ViewCompat.setTransitionName(teamLogo, imageTransitionName);
            // set transition duration
            ArcMotion arcMotion = new ArcMotion();
            arcMotion.setMinimumVerticalAngle(50f);
            getWindow().getSharedElementEnterTransition().setPathMotion(arcMotion);
            getWindow().getSharedElementEnterTransition().setDuration(300);
            getWindow().getEnterTransition().setDuration(300);
            // keep viewpager hide till transition end
            viewPager.getLayoutParams().height = Integer.MAX_VALUE;
            // listen for transition end
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    appBar.addOnOffsetChangedListener(TeamActivity.this);
                    // The listener removes itself after the transition ends or is cancelled, so it
                    // runs for one transition only.
                    getWindow().getSharedElementEnterTransition().removeListener(this);
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    getWindow().getSharedElementEnterTransition().removeListener(this);
                }

                @Override
                public void onTransitionStart(Transition transition) {
                    // The pager gets its normal height as soon as the transition starts.
                    viewPager.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        networkReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        networkReceiver.register(this, this);
        trackCurrentPage();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the back dispatcher, so it behaves exactly like a back press.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    private class TeamPagerAdapter extends FragmentStatePagerAdapter {

        final String[] titles;

        TeamPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            // Fixed at four pages, so R.array.team_pages must hold at least four titles.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return TeamFragment.newInstance(team);
                case 1:
                    return VideoListFragment.newInstance(0, team.getId());
                case 2:
                    return MatchListFragment.newInstance(team.getId());
                case 3:
                    return ArticleListFragment.newInstance(team.getId());
            }
            // Reached only for positions outside 0 to 3, which getCount never produces.
            return new RecyclerFragment();
        }
    }

    /**
     * Calculates shrink offsets on scrolling.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // ratio runs from 0 when expanded to 1 when collapsed; at 1 the logo sits at
        // collapsedLogoX and its scale is 1 - logoShrinkRatio, 0.6 on phones.
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        float ratio = (float) Math.abs(offset) / totalScrollRange;
        float scale = 1f - logoShrinkRatio * ratio;

        teamLogo.setX(logoCenterX - logoOffsetX * ratio);
        teamLogo.setY(logoCenterY - logoOffsetY * ratio);
        teamLogo.setScaleX(scale);
        teamLogo.setScaleY(scale);

        teamName.setScaleX(scale);
        teamName.setScaleY(scale);

        // Scaling pivots on the view centre by default, so a shrunk view loses half its width
        // difference on each side. At scale 0.6 a 200-wide logo loses 80 and a 400-wide name loses
        // 160, so name X is logo X + 120 + 40 - 80 = logo X + 80, putting the name's visible left
        // edge at the logo's visible right edge, logo X + 160.
        float xOffset = teamLogo.getWidth() - teamLogo.getWidth() * scale;
        float xOffsetName = teamName.getWidth() - teamName.getWidth() * scale;
        float nameShiftValue = (teamLogo.getX()
                + teamLogo.getWidth() * scale + xOffset / 2) - xOffsetName / 2;
        teamName.setX(nameShiftValue);

        // Centres the name vertically on the logo using their unscaled heights.
        float yOffset = teamLogo.getHeight() - teamName.getHeight();

        teamName.setY((teamLogo.getY() + yOffset / 2));

        // The status bar scrim becomes fully opaque when the header is fully collapsed.
        headerScrim.setAlpha(ratio);
    }

}
