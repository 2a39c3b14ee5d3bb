/*
 * Stand-in for the store's billing service, which is not here. It connects at once and reports
 * ready, owns nothing: every purchase answers as not bought, a purchase flow ends unpaid, and no
 * activity result is its own.
 */
package com.obnelor.lenx.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BillingHelper {
    private final BillingListener listener;

    public BillingHelper(Activity activity, String publicKey, BillingListener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BillingHelper.this.listener.onBillingReady();
            }
        });
    }

    public boolean isPurchased(String sku) {
        return false;
    }

    public void launchPurchase(String sku) {
        Log.i("BillingHelper", "purchase flow started for " + sku + ": no store here, not bought");
    }

    public void queryPurchases() {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public interface BillingListener {
        void onPurchaseComplete(String sku, Purchase purchase);

        void onBillingDisconnected();

        void onBillingError(int error, Throwable e);

        void onBillingReady();
    }
}
