/*
 * Premium purchase screen. It builds promo lines and selectable product cells from the app config
 * JSON and confirms the chosen product through a terms dialog before handing it to BillingManager.
 * Results come back through the billing and subscription listener callbacks. The subscription
 * listener is registered only between onResume and onPause, and the billing listener is cleared in
 * onDestroy. Whenever CNCData.isActive reports true after a subscription event, the screen sets
 * RESULT_OK and finishes. showInfoDialog is the static entry point, and it starts this activity
 * for a result.
 */
package cz.dornetix.synotliga;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.dornetix.billing.BillingManager;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.synotliga.tools.SubscriptionManager;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.synotliga.ui.PurchaseCell;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity
        implements Constants, PurchaseCell.SelectionListener, BillingManager.PurchaseListener, SubscriptionManager.SubscriptionListener {

    private View loginPrompt;
    private TextView loginInfoText;
    /**
     * Shown while an in-app check runs. It is dismissed on a valid check result or in onDestroy.
     */
    private ProgressDialog progressDialog;

    private BillingManager billingManager;
    /**
     * Kept so a selection can be pushed to every cell, each of which decides its own highlight.
     */
    private final ArrayList<PurchaseCell> productCells = new ArrayList<>();

    /**
     * Stays null until a cell is selected if no product in the config has "default" set.
     */
    private String selectedProductId;
    private boolean pendingPurchase = false;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_purchase);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        progressDialog = Tools.createProgressDialog(this);

        ScrollView scrollView = findViewById(R.id.scrollView);
        loginPrompt = findViewById(R.id.loginPrompt);
        loginInfoText = findViewById(R.id.loginInfoText);

        TextView loginButton = findViewById(R.id.loginButton);
        loginButton.setPaintFlags(loginButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loginButton.setOnClickListener(v -> startLogin(v));

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout promoList = findViewById(R.id.promoList);
            // Any parse or JSON access failure jumps to the catch and skips the rest of this
            // block. Billing setup and the login state update after the block still run.
            JSONObject data = new JSONObject(SettingsManager.getAppConfig(this));

            // Each string in the "promo" array becomes one inflated text row.
            JSONArray promos = data.optJSONArray("promo");

            if (promos != null) {
                for (int i = 0; i < promos.length(); i++) {
                    String msg = promos.getString(i);

                    TextView item = (TextView) inflater.inflate(R.layout.li_promo_item,
                            promoList, false);

                    item.setText(msg);
                    promoList.addView(item);
                }
            }

            LinearLayout buttonList = findViewById(R.id.buttonList);
            // Each object in the "and" array becomes a PurchaseCell bound with this activity as
            // its selection listener.
            JSONArray products = data.optJSONArray("and");
            String defaultId = null;

            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    PurchaseCell cell = (PurchaseCell) inflater.inflate(R.layout.li_purchase_cell,
                            buttonList, false);
                    cell.bind(product, this);
                    buttonList.addView(cell);
                    productCells.add(cell);

                    // When several products are flagged default, the last one wins because
                    // defaultId is overwritten.
                    if (product.optBoolean("default")) {
                        defaultId = product.optString("id");
                    }
                }
            }

            // Without products there is nothing to separate, so the separator is hidden.
            if (products == null || products.length() == 0) {
                findViewById(R.id.optionsSeparator).setVisibility(View.GONE);
            }

            selectedProductId = defaultId;
            markSelectedProduct(defaultId);

            findViewById(R.id.btnBuy).setOnClickListener(v -> onBuyClick(v));

            updateLoginState();
            Tools.applyFonts(findViewById(R.id.root));

        } catch (Exception e) {
        }

        // The listener is cleared again in onDestroy so billing callbacks stop reaching the
        // finished activity.
        billingManager = BillingManager.getInstanceForActivity(this);
        billingManager.setPurchaseListener(this);

        Tools.applyFonts(scrollView);

        updateLoginState();

        Analytics.logScreenView("Purchase", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingManager.setPurchaseListener(null);

        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with setListener in onResume, so subscription events are handled only while this
        // screen is in the foreground.
        SubscriptionManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SubscriptionManager.getInstance().setListener(this);

        // Refreshes the login rows when returning from the login flow started by startLogin.
        updateLoginState();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void startLogin(View v) {
        CNCLogin.startLogin(this);
    }

    private void onBuyClick(View v) {
        showPurchaseDialog(selectedProductId);
    }

    private void openTermsLink(View v) {
        Tools.openUrl("https://www.publisher.example/podminky-placeneho-obsahu", this);
    }

    @Override
    public void onProductSelected(String productId) {
        selectedProductId = productId;

        markSelectedProduct(selectedProductId);
    }

    @Override
    public void onPurchaseSaved(String product, String extId) {
        // Nothing to do here
    }

    @Override
    public void onInAppChecked(boolean isCheckInProgress) {
        // Shows the dialog only when a check starts and it is not already visible. The only
        // dismissal paths are a valid result in onSubscriptionChecked and onDestroy.
        if (isCheckInProgress && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onSubscriptionChanged() {
        // Subscription active, finish successfully
        if (CNCData.isActive(this)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onSubscriptionChecked(boolean isValid) {
        if (isValid && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (isValid && pendingPurchase) {
            pendingPurchase = false;
            if (!(CNCData.isActive(this))) {
                Tools.showMessage(getString(R.string.d_purchase_success), this);
            }
        }

        // A valid or invalid result alike closes the screen with RESULT_OK once the subscription
        // is active.
        if (CNCData.isActive(this)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void markSelectedProduct(String productId) {
        for (PurchaseCell cell : productCells) {
            cell.setSelectedProduct(productId);
        }
    }

    /**
     * Dismisses the confirmation before starting the billing flow. The outcome arrives through the
     * listener callbacks, not as a return value.
     */
    private void purchaseProduct(String productId, DialogInterface dialogInterface, int id) {
        dialogInterface.dismiss();
        billingManager.purchaseProduct(productId);
    }

    public static void showInfoDialog(Activity activity) {
        // Shows the premium info alert. Its buy button starts this activity for a result with
        // request code 101, and its cancel button has no action.
        Tools.showAlertDialog(
                activity.getString(R.string.premium),
                activity.getString(R.string.premium_info),
                activity.getString(R.string.buy),
                v -> activity.startActivityForResult(new Intent(activity, PurchaseActivity.class), 101),
                activity.getString(R.string.action_cancel), null,
                activity);
    }

    private void updateLoginState() {
        // Either hides the login prompt and greets the user by display name, or shows the prompt
        // and clears the greeting.
        if (CNCLogin.isLoggedIn()) {
            loginPrompt.setVisibility(View.GONE);
            loginInfoText.setVisibility(View.VISIBLE);
            loginInfoText.setText(getString(R.string.login_chi, CNCLogin.getDisplayName()));

        } else {
            loginPrompt.setVisibility(View.VISIBLE);
            loginInfoText.setVisibility(View.GONE);
            loginInfoText.setText(null);
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside it, so the user must press positive or
     * negative. Positive passes the captured productId to purchaseProduct.
     */
    public void showPurchaseDialog(final String productId) {

        RelativeLayout root = findViewById(R.id.root);
        View confirmationView = getLayoutInflater().inflate(R.layout.dlg_payment_confirmation, root, false);

        TextView termsView = confirmationView.findViewById(R.id.termsLink);
        termsView.setPaintFlags(termsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsView.setOnClickListener(v -> openTermsLink(v));

        AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(PurchaseActivity.this, R.style.B_AlertDialog);
        confirmationDialog.setTitle(R.string.terms_and_conditions);
        confirmationDialog.setMessage(R.string.accept_terms_prompt);
        confirmationDialog.setView(confirmationView);
        confirmationDialog.setCancelable(false);
        confirmationDialog.setPositiveButton(R.string.positive,
                (dialogInterface, i) -> purchaseProduct(productId, dialogInterface, i));

        confirmationDialog.setNegativeButton(R.string.negative,
                (dialogInterface, i) -> dialogInterface.dismiss());

        confirmationDialog.show();
    }
}
