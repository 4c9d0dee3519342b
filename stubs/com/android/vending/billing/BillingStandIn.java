// Stand-in for the Play billing service: answers unpaid. It owns nothing and sells nothing:
// the purchase list is empty and every other call answers that billing is unavailable.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        return unavailable();
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        return unavailable();
    }

    /**
     * OK with three empty lists: nothing is owned.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    private static Bundle unavailable() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return answer;
    }
}
