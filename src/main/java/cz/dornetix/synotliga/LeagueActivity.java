/*
 * Shows a league passed in the intent extra "leag" as two swipeable tabs: the league's details and
 * its video list. Without that extra the activity finishes at once, so the adapter never runs with
 * a null league. Tab titles come from a string resource array, and the up arrow closes the screen
 * with any shared-element transition.
 */
package cz.dornetix.synotliga;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cz.dornetix.synotliga.fragment.LeagueFragment;
import cz.dornetix.synotliga.fragment.VideoListFragment;
import cz.dornetix.synotliga.model.League;
import cz.dornetix.synotliga.tools.Analytics;

public class LeagueActivity extends AppCompatActivity implements Constants {

  private LeaguePagerAdapter pagerAdapter;
  private ViewPager viewPager;
  private League league;

  private class LeaguePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Indexed by page position, so the array needs at least as many entries as getCount returns.
     */
    final String[] titles;

    LeaguePagerAdapter(FragmentManager fm, String[] titles) {
      super(fm);
      this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles[position];
    }

    @Override
    public int getCount() {
      return 2;
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment;

      switch (position) {
        case 0:
          fragment = LeagueFragment.newInstance(league);
          break;
        case 1:
          fragment = VideoListFragment.newInstance(league.getLeagueId(), 0);
          break;
        // getCount is 2, so positions 0 and 1 are the only ones the pager asks for.
        default:
          fragment = new Fragment();
          break;
      }
      return fragment;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_league);
    viewPager = findViewById(R.id.viewpager_main);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    if (getIntent() != null) {
      // getParcelableExtra returns null when the extra is missing, which the check below turns
      // into finishing.
      league = getIntent().getParcelableExtra("leag");
    }

    if (league == null) {
      finish();
      // Returning stops onCreate before the views that read league are set up.
      return;
    }

    TextView title = findViewById(R.id.text_title);
    title.setText(league.getName());

    TabLayout tabLayout = findViewById(R.id.slidingTabs);
    // The tab layout is linked before the adapter exists; it picks up the adapter when setAdapter
    // runs below, and then builds tabs from getPageTitle.
    tabLayout.setupWithViewPager(viewPager);
    String[] titles = getResources().getStringArray(R.array.league_titles);
    pagerAdapter = new LeaguePagerAdapter(getSupportFragmentManager(), titles);
    // One page on each side keeps both tabs alive while either one is shown.
    viewPager.setOffscreenPageLimit(1);
    viewPager.setAdapter(pagerAdapter);

    Analytics.logScreenView("League", LeagueActivity.this);
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Returning true marks up navigation as handled.
    supportFinishAfterTransition();
    return true;
  }
}
