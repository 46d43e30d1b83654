/*
 * App-level helpers on top of the shared cz.dornetix.tools.Tools: night-mode selection and its
 * analytics label, a one-second click debounce, detection of and hand-off to an external app from
 * a fixed package list, opening links in custom tabs, Glide image loading, alert dialogs,
 * snackbars and recursive font assignment from view tags. All message and dialog helpers funnel
 * into showAlertDialog, and both snackbar helpers into showSnackbarWithAction. The only mutable
 * state is the static last-click timestamp shared by every caller.
 */
package cz.dornetix.synotliga.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Article;

import java.util.ArrayList;
import java.util.Calendar;

public class Tools extends cz.dornetix.tools.Tools {

    /**
     * Theme setting 0 follows the system (on Android Q and later) or the battery-saver state
     * (earlier versions), 1 forces light, and any other value forces dark.
     */
    public static void applyTheme(Activity activity) {
        // Nastavime zvoleny mod aplikace
        int appTheme = SettingsManager.getAppTheme(activity);
        if (appTheme == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        } else {
            if (appTheme == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }

        // Nastavime promennou pro analytics
        boolean isLightMode = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        // For setting 0 the label is read from the activity's current night bits. A setting
        // outside 0–2 forces dark mode above but is reported here as "unknown".
        String analyticsTheme = "unknown";
        if (appTheme == 0) {
            if (isLightMode) {
                analyticsTheme = "system_light";
            } else {
                analyticsTheme = "system_dark";
            }
        } else if (appTheme == 1) {
            analyticsTheme = "light";
        } else if (appTheme == 2) {
            analyticsTheme = "dark";
        }
        Analytics.setUserProperty("settings_theme", analyticsTheme);
    }

    /**
     * Returns false if either list is null, including when both are. Otherwise it compares sizes
     * and then checks that each id of ids1 occurs in ids2, so duplicates are not counted: [1,1,2]
     * and [1,2,2] give true.
     */
    public static boolean containsSameIds(ArrayList<Integer> ids1, ArrayList<Integer> ids2) {
        if (ids1 != null && ids2 != null) {
            if (ids1.size() != ids2.size()) {
                return false;
            }
            for (Integer id1 : ids1) {
                if (!ids2.contains(id1)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The span is measured from the current time with minute resolution; the flags add date and
     * year when the result is shown as a date rather than a relative phrase.
     */
    public static String formatRelativeTime(long time) {
        return DateUtils.getRelativeTimeSpanString(time, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();
    }

    /**
     * Not cancelable, so the caller has to dismiss it; it is returned without being shown.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.Theme_App_ProgressDialog);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.wait));
        return progressDialog;
    }

    /**
     * Timestamp of the last allowed click, shared across the whole app; starts at 0, so the first
     * check always passes.
     */
    private static long lastClickTime;

    /**
     * A click passes only if more than 1000 ms have passed since the last allowed one, and only
     * passing clicks move the timestamp. Allowed at 5000, then 5800 is rejected, 6000 is rejected,
     * 6001 is allowed.
     */
    public static boolean isClickAllowed() {
        if(System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Checked in this order; openArticleInApp launches the first package that is installed and has
     * a launch intent.
     */
    private static final String[] sportsAppPackages = {"cz.ringieraxelspringer.iSport", "cz.ringieraxelspringer.iSport.samsungapps", "cz.ringieraxelspringer.iSport.se"};

    /**
     * An installed package only counts if it also provides a launch intent.
     */
    public static boolean isSportsAppInstalled(Context context) {
        for(String sportsAppPackage : sportsAppPackages) {
            if (cz.dornetix.tools.Tools.isPackageInstalled(sportsAppPackage, context)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(sportsAppPackage);
                if(intent != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both views are compared in window coordinates. True only when inner's whole rectangle lies
     * within outer's; shared edges count as inside.
     */
    public static boolean isViewInside(View outer, View inner) {
        int[] outerLocation = new int[2];
        int[] innerLocation = new int[2];
        outer.getLocationInWindow(outerLocation);
        inner.getLocationInWindow(innerLocation);

        return innerLocation[0] >= outerLocation[0] && innerLocation[1] >= outerLocation[1]
                && innerLocation[0] + inner.getWidth() <= outerLocation[0] + outer.getWidth()
                && innerLocation[1] + inner.getHeight() <= outerLocation[1] + outer.getHeight();
    }

    /**
     * Keeps at most the first 100 chars; null and shorter strings are returned as they are.
     */
    public static String truncate(String str) {
        if (str == null || str.length() <= 100) {
            return str;
        } else {
            return str.substring(0, 100);
        }
    }

    /**
     * Logs the hand-off to analytics, then starts the first launchable package from the list with
     * the article passed as extras. Returns false when no listed package can be launched, with
     * nothing logged.
     */
    public static boolean openArticleInApp(Article article, Context context) {
        for (String sportsAppPackage : sportsAppPackages) {
            if (cz.dornetix.tools.Tools.isPackageInstalled(sportsAppPackage, context)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(sportsAppPackage);
                if (intent != null) {
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("item_id", article.getIdString());
                    analyticsBundle.putString("item_name", article.getTitle());
                    analyticsBundle.putString("content_type", "article");
                    Analytics.logEvent("isport_open", analyticsBundle);

                    intent.putExtra("act", "3");
                    intent.putExtra("aid", article.getArticleId());
                    intent.putExtra("at", article.getTitle());
                    intent.putExtra("ai", article.getImageLarge());
                    // Brings an existing instance of the target activity to the top and clears
                    // activities above it instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any exception while building or launching the custom tab falls back to opening the URL in
     * the default browser.
     */
    public static void openUrl(String url, Context context) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            cz.dornetix.tools.Tools.openInBrowser(url, context);
        }
    }

    public static void loadImage(String url, ImageView imageView) {
        // The image request is tied to the view's context and fades in once loaded.
        Glide.with(imageView.getContext()).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
    }

    public static void showDialogWithButtons(int titleResourceId, int messageResourceId, int okResourceId, final View.OnClickListener okListener,
                                             int cancelResourceId, final View.OnClickListener cancelListener, Context context) {
        showAlertDialog(context.getString(titleResourceId), context.getString(messageResourceId), context.getString(okResourceId), okListener,
                context.getString(cancelResourceId), cancelListener, context);
    }

    public static void showMessageRes(int titleResourceId, int messageResourceId, Context context) {
        showAlertDialog(context.getString(titleResourceId), context.getString(messageResourceId), context.getString(android.R.string.ok),
                null, null, null, context);
    }

    public static void showMessage(String message, Context context) {
        showMessageWithTitle(null, message, context);
    }

    public static void showMessageWithTitle(String title, String message, Context context) {
        showAlertDialog(title, message, context.getString(android.R.string.ok), null, null, null, context);
    }

    /**
     * A button is added only when its label is non-null, so passing null for both labels gives a
     * dialog with no buttons. Listeners receive a null view because the click comes from the
     * dialog, not from a View. Touches outside do not close it.
     */
    public static void showAlertDialog(String title, String message, String okString, final View.OnClickListener okListener,
                                       String cancelString, final View.OnClickListener cancelListener, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_App_Dialog);
        builder.setTitle(title);
        builder.setMessage(message);
        if (okString != null) {
            builder.setPositiveButton(okString, (dialogInterface, i) -> {
                if (okListener != null) {
                    okListener.onClick(null);
                }
            });
        }
        if (cancelString != null) {
            builder.setNegativeButton(cancelString, (dialogInterface, i) -> {
                if (cancelListener != null) {
                    cancelListener.onClick(null);
                }
            });
        }
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The action is labeled OK but has no listener.
     */
    public static void showSnackbar(String message, CoordinatorLayout coordinatorLayout) {
        showSnackbarWithAction(message, coordinatorLayout, android.R.string.ok, null);
    }

    public static void showSnackbarWithAction(String message, CoordinatorLayout coordinatorLayout, int actionStringId, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT)
                .setAction(actionStringId, listener);
        // The action text color is read from the snackbar_action resource on each call.
        snackbar.setActionTextColor(ContextCompat.getColor(coordinatorLayout.getContext(), R.color.snackbar_action));
        snackbar.show();
    }

    /**
     * Does nothing unless the fragment's root view is a CoordinatorLayout and the error code maps
     * to a non-null message.
     */
    public static void showFragmentSnackbar(int errorCode, Fragment fragment) {
        View view = fragment.getView();
        if (view instanceof CoordinatorLayout) {
            String errorMessage = cz.dornetix.data.DataManager.errorMessage(errorCode, view.getContext());
            if (errorMessage != null) {
                showSnackbar(errorMessage, (CoordinatorLayout) view);
            }
        }
    }

    /**
     * Walks the view tree depth-first. Each TextView with a tag gets App.fonts at the index given
     * by the tag, read through Integer.decode, so "2" and "0x2" both work. An exception for one
     * view, such as a non-numeric tag or an index out of range, is caught inside that view's own
     * call, so its siblings are still processed.
     */
    public static void applyFonts(View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    applyFonts(viewGroup.getChildAt(i));
                }
            } else if (view instanceof TextView) {
                if (view.getTag() != null) {
                    int fontIndex = Integer.decode(view.getTag().toString());
                    ((TextView) view).setTypeface(App.fonts[fontIndex]);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

}
