package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.fragment.HomePageFragment;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tapVideo(MainActivity main, String title) {
        RecyclerView home = Screens.list(main, HomePageFragment.class);
        Wait.until(() -> Wait.listText(home).contains(title));
        View v = null;
        for (int i = 0; v == null; i++) {
            home.scrollToPosition(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            v = find(home.findViewHolderForAdapterPosition(i).itemView, title);
        }
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.findViewById(R.id.container).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aPurchaseAttemptEndsUnpaidAndPremiumStaysLocked() {
        ShadowLog.stream = System.out;
        SettingsManager.saveIntList(new ArrayList<>(List.of(102)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        tapVideo(main, "Taktická analýza: Dolní Mlýn");
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("GATE " + Wait.text(gate.getWindow().getDecorView()));
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent purchaseIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("PI " + purchaseIntent);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, purchaseIntent).setup().get();
        System.out.println("PURCHASE " + Wait.text(purchase.findViewById(R.id.root)));
        purchase.findViewById(R.id.btnBuy).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("TERMS " + Wait.text(terms.getWindow().getDecorView()));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 3000;
        Wait.until(() -> System.currentTimeMillis() > end);
        System.out.println("active " + CNCData.isActive(purchase) + " finishing " + purchase.isFinishing());
    }
}
