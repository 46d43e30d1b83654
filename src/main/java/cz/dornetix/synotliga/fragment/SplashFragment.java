/*
 * Plays the splash entrance on each resume. The logo and content start hidden, the content appears
 * through an auto transition after 300 ms, and the logo pops in with an animation after 500 ms,
 * while that transition is still running. The screen view is logged to analytics when the fragment
 * is attached to an activity.
 */
package cz.dornetix.synotliga.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.tools.Tools;

public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_splash, container, false);

        // render on a hardware layer
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.setDrawingCacheEnabled(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final ViewGroup vg = (ViewGroup) getView();
        if (vg != null) {
            final ImageView logo = vg.findViewById(R.id.logo);
            final ImageView background = vg.findViewById(R.id.background);

            final View content = vg.findViewById(R.id.content);

            // Both are hidden on every resume, so the sequence plays again when the fragment comes
            // back.
            logo.setVisibility(View.GONE);
            content.setVisibility(View.GONE);

            vg.postDelayed(() -> {
                TransitionSet set = new AutoTransition();
                set.setDuration(500);

                TransitionManager.beginDelayedTransition(vg, set);

                // INVISIBLE keeps the logo's space in the layout during the transition, so making
                // it VISIBLE at 500 ms does not shift the content.
                logo.setVisibility(View.INVISIBLE);
                content.setVisibility(View.VISIBLE);


                // small screen, resize image
                if (Tools.getScreenHeightDp(vg.getContext()) < 550) {
                    // This is 120 dp converted with the system density, so at density 2.0 the
                    // background becomes 240 px tall.
                    background.getLayoutParams().height = (int) (120 * Resources.getSystem().getDisplayMetrics().density);
                }
            }, 300);

            // show logo with animation
            vg.postDelayed(() -> {
                logo.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(vg.getContext(), R.anim.pop_in);
                logo.startAnimation(anim);
            }, 500);
        }


        if (getActivity() != null) {
            Analytics.logScreenView("Splash", getActivity());
        }
    }

}
