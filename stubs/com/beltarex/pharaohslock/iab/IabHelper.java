// Stand-in for the in-app billing helper. There is no store here, so it answers unpaid: setup
// succeeds, the inventory owns nothing that the store has not recorded, and every purchase flow
// ends in a failure result. Only the store's record of owned SKUs, which nothing outside the tests
// fills, could make it answer paid.
package com.beltarex.pharaohslock.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** SKUs that the store has on record as owned. Nothing in the game adds to it. */
    static final Set<String> OWNED_SKUS = new LinkedHashSet<String>();

    private static final String TAG = "IabHelper";

    private boolean debugLogging;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        log("setup finished");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : OWNED_SKUS)
            inventory.addPurchase(new Purchase(sku));
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        log("purchase of " + sku + " refused: no store");
        listener.onIabPurchaseFinished(
            new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        // No store connection is held, so there is nothing to release.
    }

    private void log(String message) {
        if (debugLogging)
            Log.d(TAG, message);
    }
}
