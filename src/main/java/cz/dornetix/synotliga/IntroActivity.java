/*
 * Runs a three-page introduction in a pager and moves a wide background image horizontally in step
 * with the pager's scroll offset. Each scroll callback picks the nearest page, which drives the
 * indicator dots and the labels and visibility of the next and skip buttons. The chosen team is
 * restored from saved state or from the first stored favorite id, and it is handed to the third
 * page's fragment. Finishing from the last page stores the team's ids as favorites. On Android 13
 * and later, finishing asks for notification permission before returning RESULT_OK; back returns
 * RESULT_CANCELED.
 */
package cz.dornetix.synotliga;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.synotliga.fragment.IntroFragment;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.tools.Tools;
import cz.dornetix.ui.HackViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class IntroActivity extends AppCompatActivity implements Constants,
    ViewPager.OnPageChangeListener {

  private HackViewPager viewPager;
  private HorizontalScrollView scrollView;
  private Button nextButton, skipButton;
  /**
   * Starts at -1 so the first updateIndicators(0) call is not skipped by the unchanged-page check.
   */
  private int selectedIndex = -1;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;
  private LinearLayout indicatorLayout;
  /**
   * imageAfterLoadingW stays 0 until the posted adjustImageHeight runs; both widths feed the
   * parallax offset in onPageScrolled.
   */
  private int imageAfterLoadingW, screenW;
  private Team team;
  /**
   * A weak reference so the activity never keeps a page fragment alive that the pager has
   * released.
   */
  private WeakReference<IntroFragment> fragmentRef;

  private class IntroPagerAdapter extends FragmentPagerAdapter {
    IntroPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
      // After recreation the adapter hands back the fragment already held by the FragmentManager
      // instead of calling getItem, so the team is pushed here to reach both new and restored
      // third pages.
      Object object = super.instantiateItem(container, position);
      if (position == 2 && object instanceof IntroFragment) {
        IntroFragment fragment = (IntroFragment) object;
        fragment.setTeam(team);
        fragmentRef = new WeakReference<>(fragment);
      }

      return object;
    }

    @Override
    public Fragment getItem(final int position) {
      return IntroFragment.newInstance(position, team);
    }

    @Override
    public int getCount() {
      return 3;
    }
  }

  /**
   * Sets the result before finish() so the caller receives it.
   */
  private void finishWithResult(boolean positive) {
    if (positive) {
      setResult(Activity.RESULT_OK);
    } else {
      setResult(Activity.RESULT_CANCELED);
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    finishWithResult(false);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_intro);
    screenW = Tools.getScreenWidth(this);
    View statusBar = findViewById(R.id.view_status_bar);
    // Uses a first estimate of the status bar height; the insets listener below replaces it with
    // the real top inset once insets arrive.
    statusBar.getLayoutParams().height = Tools.getStatusBarHeight(this);
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_content), (v, insets) -> {
      statusBar.getLayoutParams().height = insets.getInsets(
          WindowInsetsCompat.Type.statusBars()).top;
      return insets;
    });

    scrollView = findViewById(R.id.scrollView);
    nextButton = findViewById(R.id.button_next);
    skipButton = findViewById(R.id.button_skip);
    fadeInAnimation = AnimationUtils.loadAnimation(this,
        R.anim.fade_in_indicator);
    fadeOutAnimation = AnimationUtils.loadAnimation(this,
        R.anim.fade_out_indicator);
    indicatorLayout = findViewById(R.id.layout_indicator);
    updateIndicators(0);

    if (savedInstanceState != null) {
      team = savedInstanceState.getParcelable("team");
    } else {
      ArrayList<Integer> savedTeams = SettingsManager.getFavoriteTeamIds(this);
      if (!savedTeams.isEmpty()) {
        team = App.getDataManager().findTeam(savedTeams.get(0));
      }
    }

    // the background scrolls only together with the pager
    scrollView.setOnTouchListener((v, event) -> true);

    IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
    viewPager = findViewById(R.id.viewpager_main);
    viewPager.setAdapter(pagerAdapter);
    // With three pages, a limit of 2 on each side keeps all pages alive, so the third fragment and
    // its team reference survive paging.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setCurrentItem(0);
    viewPager.addOnPageChangeListener(this);

    // Without a notch the pager gets equal top and bottom padding of an eighth of the toolbar
    // height, e.g. 56 px gives 7 px each side; with a notch it gets only top padding equal to the
    // notch height.
    if (!Tools.hasNotch(this)) {
      int toolBarHei = Tools.getToolbarHeight(this);
      int additionalMargin = toolBarHei / 8;
      viewPager.setPadding(0, additionalMargin, 0, additionalMargin);
    }

    if (Tools.hasNotch(this)) {
      int height = Tools.getNotchHeight(this);
      viewPager.setPadding(0, height, 0, 0);
    }

    ImageView imageView = findViewById(R.id.image_intro1);
    // Posted so the view has been measured; before layout getWidth() and getHeight() return 0.
    imageView.post(() -> adjustImageHeight(imageView));

    skipButton.setOnClickListener(this::onSkipClicked);
    nextButton.setOnClickListener(this::onNextClicked);
  }

  /**
   * When the image is narrower than the scroll view, its height becomes the scroll view width
   * times the image's height-to-width ratio, e.g. 400x300 shown in a 1080 px wide view gives 810
   * px. The recorded width is read before the requested layout is applied.
   */
  private void adjustImageHeight(final ImageView imageView) {
    if (imageView.getWidth() < scrollView.getWidth()) {
      float scaleProportion = (float) imageView.getHeight() / imageView.getWidth();
      imageView.getLayoutParams().height = (int) (scrollView.getWidth() * scaleProportion);
      imageView.requestLayout();
    }
    imageAfterLoadingW = imageView.getWidth();
  }

  /**
   * Skipping stores no team.
   */
  private void onSkipClicked(final View v) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestNotificationPermission();
    } else {
      finishWithResult(true);
    }
  }

  private void onNextClicked(final View v) {
    // Pages 0 and 1 just advance; only page 2 saves and finishes.
    if (viewPager.getCurrentItem() < 2) {
      viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    } else {
      if (team != null) {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(team.getTeamIds()),
            IntroActivity.this);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        requestNotificationPermission();
      } else {
        finishWithResult(true);
      }
    }
  }

  @RequiresApi(Build.VERSION_CODES.TIRAMISU)
  private void requestNotificationPermission() {
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      // The result handler finishes the activity whatever the user answers, so no grant is needed
      // to leave.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.POST_NOTIFICATIONS},
          100);
    } else {
      finishWithResult(true);
    }
  }

  private void updateIndicators(int currentPosition) {
    // Scroll callbacks arrive many times per swipe; returning early avoids restarting the fade
    // animations for the same page.
    if (currentPosition == selectedIndex) {
      return;
    }

    // Only the newly selected dot fades in and the previously selected one fades out; all others
    // have their animations cleared.
    for (int idx = 0; idx < indicatorLayout.getChildCount(); idx++) {
      View view = indicatorLayout.getChildAt(idx);
      if (idx == currentPosition) {
        view.startAnimation(fadeInAnimation);
      } else if (idx == selectedIndex) {
        view.startAnimation(fadeOutAnimation);
      } else {
        view.clearAnimation();
      }
    }

    if (currentPosition == 0) {
      nextButton.setText(R.string.intro_next);
    } else if (currentPosition == 1) {
      nextButton.setText(R.string.intro_next);
      // The skip button comes back only when leaving page 2, the sole page that hides it.
      if (selectedIndex == 2) {
        skipButton.startAnimation(AnimationUtils.loadAnimation(this,
            android.R.anim.fade_in));
        skipButton.setEnabled(true);
      }
    } else if (currentPosition == 2) {
      nextButton.setText(R.string.intro_finish);
      if (skipButton.getVisibility() != View.GONE) {
        Animation hideAnim = AnimationUtils.loadAnimation(this,
            android.R.anim.fade_out);
        // Fill-after keeps the button invisible after the fade ends, and disabling it stops taps
        // on the hidden button.
        hideAnim.setFillAfter(true);
        skipButton.startAnimation(hideAnim);
        skipButton.setEnabled(false);
      }
    }

    selectedIndex = currentPosition;
  }

  @Override
  public void onPageScrolled(final int position, final float positionOffset,
                             final int positionOffsetPixels) {
    int currPage = position;
    // Rounds to the nearest page, e.g. position 0 with offset 0.6 counts as page 1.
    if (positionOffset >= 0.5f) {
      currPage++;
    }

    updateIndicators(currPage);

    // The scroll range is the image's extra width, and the page progress (0 to 2) is divided by 2
    // to map it across that range. Example: 1600 px image and 1080 px screen give 520; position 1
    // with offset 0.5 scrolls to 520 * 1.5 / 2 = 390, and page 2 reaches the full 520.
    int paddingLeftRight = imageAfterLoadingW - screenW;
    int scrollXTo = (int) (paddingLeftRight * (position + positionOffset) / (2f));
    scrollView.setScrollX(scrollXTo);
  }

  public void onTeamChosen(Team team) {
    this.team = team;
    // The fragment may already be released; then only the activity field holds the new team until
    // the page is created again.
    IntroFragment fragment = fragmentRef.get();
    if (fragment != null) {
      fragment.setTeam(team);
    }
  }

  @Override
  public void onPageSelected(final int position) {

  }

  @Override
  public void onPageScrollStateChanged(final int state) {
  }

  @Override
  protected void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Read back in onCreate so a recreated activity keeps the chosen team instead of reloading the
    // stored favorite.
    savedInstanceState.putParcelable("team", team);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final @NonNull String[] permissions,
                                         final @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Any permission outcome ends the intro as completed.
    finishWithResult(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Analytics.logScreenView("Intro", IntroActivity.this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Passing 0 for both animations turns off the window transition when the activity pauses.
    overridePendingTransition(0, 0);
  }

  public void selectTeamPressed(final View v) {
    // Jumps to the second page with a smooth scroll.
    viewPager.setCurrentItem(1, true);
  }
}
