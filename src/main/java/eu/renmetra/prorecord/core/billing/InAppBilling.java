/*
 * Wraps the Play in-app billing v3 AIDL service. The constructor binds to it, and mServiceConn
 * sets or clears mService as the connection comes and goes. Each async method starts a new thread
 * that calls mService and reports to its listener on that thread, so callers must hop to the UI
 * thread themselves, and mService must already be connected or the worker fails. A static map
 * links the app's numeric feature types to product SKUs, and getItemPriceString chains the
 * SKU-details query to pull one price out of it. Call unbindFromGoogleBilling when the owning
 * activity is done.
 */
package eu.renmetra.prorecord.core.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.servercomms.PacketEncoder;
import eu.renmetra.prorecord.core.servercomms.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
    private static final String TAG = "InAppBilling";

    public final static String SKU_ITEM_EFFECTS = "0001_effects";
    public final static String SKU_ITEM_RECORDINGS = "0002_time_recordings";
    public final static String SKU_ITEM_GEOTAGS = "0003_geotags";

    // supported api version
    private static final int API_VERSION = 3;

    /**
     * Error codes passed to OnGetItemPriceListener.onItemPriceError by getItemPriceString.
     */
    public static final int ERROR_ITEM_PRICE_UNKNOWN = 3;
    public static final int ERROR_ITEM_PRICE_RESPONSE = 2;
    public static final int ERROR_ITEM_PRICE_JSON = 1;

    private IInAppBillingService mService;
    private AppCompatActivity activity;

    /**
     * Both featureTypeToSku and skuToFeatureType read this map, so a new SKU needs an entry here
     * and in getAvailableItemsAsync.
     */
    public static final HashMap<Integer, String> FEATURE_TO_SKU_MAP = new HashMap<>();

    static {
        FEATURE_TO_SKU_MAP.put(4, SKU_ITEM_EFFECTS);
        FEATURE_TO_SKU_MAP.put(3, SKU_ITEM_RECORDINGS);
        FEATURE_TO_SKU_MAP.put(1, SKU_ITEM_GEOTAGS);
    }


    /**
     * The callbacks run on the main thread, while worker threads read mService without
     * synchronization; mService is null before connection and after disconnection.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            Logger.log(TAG, "InAppBilling disconnected from service.");
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Logger.log(TAG, "InAppBilling connected.");

        }
    };

    public InAppBilling(AppCompatActivity activity) {
        this.activity = activity;
        bindToGoogleBilling();
    }

    protected void bindToGoogleBilling() {
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package is needed because bindService rejects implicit intents on newer
        // Android versions.
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void unbindFromGoogleBilling() {
        activity.unbindService(mServiceConn);
    }

    /**
     * Applies decode as many times as the encoded string has characters. Each pass only reorders
     * characters, so the length stays the same.
     */
    private String getLK() {
        // GET ENCODED KEY
        String encK = "MiFjIWc+rBpPJV8QtW9AfBBqSFgAt0yWB6/zMZ2L7/WvQAZmPfIZ/v/mTtJgG93C4Rd+w2YFYpQXlARKSTVuopI9/yfQEafQNj4rIpJYYTy+ZkIiYlfZcN02tk7zLV1OG3zxOp6XIe5UbI2IFE8tkZB1by+eDpyqF8KPN+uuBCpr1KhZrCaV49W9AMBrszBDERkAcd0rIdmKgHpavhsP0390dUA9fnQcHi1AtVpwGapuC9xNEA4i1iL//GjWiLh2XzTkK566JJ1MQdWo+QJBuQ87I8KyNDgNp2LQBhN1EuyVAMO48AcLQi4I7HFy5AEv8D3ozly8MuPKY4SFKIIoCA8t3SyeuGNnHRJpM6lGcw2vWji4FqX2z+aVbAL1HI7WsOCFJ2zB";
        String toRet = encK;
        for (int i = 0; i < encK.length(); i++) {
            toRet = decode(toRet);
        }
        return toRet;
    }

    /**
     * Reorders the characters with a column transposition. It picks the smallest divisor i from 10
     * to 20 of the length, reads the string as rows of i characters, and emits it column by
     * column. For a 24-character input, 12 is the first divisor, giving two rows of 12, and the
     * output takes characters 0,12,1,13,2,14 and so on.
     */
    private String decode(String input) {
        int divValue = 0;
        for (int i = 10; i <= 20; i++) {
            int r = input.length() % i;
            if (r == 0) {
                divValue = i;
                break;
            }
        }
        int charsCount = input.length() / divValue;
        int charsCountNew = divValue;
        divValue = charsCount;
        charsCount = charsCountNew;
        StringBuilder sb = new StringBuilder();
        for (int currChar = 0; currChar < charsCount; currChar++) {
            for (int currDiv = 0; currDiv < divValue; currDiv++) {
                sb.append(input.charAt(currDiv * charsCount + currChar));
            }
        }
        return sb.toString();
    }

    /**
     * The listener receives the service's raw Bundle on the worker thread; a RemoteException is
     * only logged and the listener is not called.
     */
    public void getBuyIntentAsync(String sku, String payloadString, OnGetBuyIntentListener listener) {
        new Thread(new BuyIntentGetter(sku, payloadString, listener)).start();
    }

    public interface OnGetBuyIntentListener {
        public void onGetBuyIntent(Bundle intent);
    }

    private class BuyIntentGetter implements Runnable {
        private OnGetBuyIntentListener mListener;
        private String sku;
        private String payloadString;

        public BuyIntentGetter(String sku, String payloadString, OnGetBuyIntentListener listener) {
            mListener = listener;
            this.sku = sku;
            this.payloadString = payloadString;
        }

        @Override
        public void run() {
            try {
                Bundle buyIntent = mService.getBuyIntent(API_VERSION, activity.getPackageName(),
                        sku, "inapp", payloadString);
                mListener.onGetBuyIntent(buyIntent);
            } catch (RemoteException remoteException) {
                Logger.log(TAG, "Error calling item purchase.");
            }
        }
    }

    /**
     * Always asks for all three SKUs at once; getSkuDetails expects the list under the
     * "ITEM_ID_LIST" key.
     */
    public void getAvailableItemsAsync(OnAppBillingAnswerListener listener) {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(SKU_ITEM_EFFECTS);
        skuList.add(SKU_ITEM_RECORDINGS);
        skuList.add(SKU_ITEM_GEOTAGS);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        new Thread(new AvailableItemsGetter(querySkus, listener)).start();

    }


    public interface OnAppBillingAnswerListener {
        /**
         * @param filledSkusBundle - analysing:
         *                         int response = skuDetails.getInt("RESPONSE_CODE");
         *                         if (response == 0) {
         *                         ArrayList<String> responseList
         *                         = skuDetails.getStringArrayList("DETAILS_LIST");
         */
        public void onGetAvailableItems(Bundle filledSkusBundle);
    }

    private class AvailableItemsGetter implements Runnable {
        private Bundle querySkus;
        private OnAppBillingAnswerListener mListener;

        public AvailableItemsGetter(Bundle querySkus, OnAppBillingAnswerListener onGetterListener) {
            this.querySkus = querySkus;
            this.mListener = onGetterListener;
        }

        @Override
        public void run() {
            try {
                Bundle skuDetails = mService.getSkuDetails(API_VERSION, activity.getPackageName(),
                        "inapp", querySkus);
                mListener.onGetAvailableItems(skuDetails);
            } catch (RemoteException e) {
                Logger.log(TAG, "Error getting available SKUs");
            }
        }
    }

    public interface OnGetPurchasesListener {
        public void onGetUserPurchases(List<Purchase> items);
    }

    /**
     * synchronized guards only the thread start; the query itself runs unsynchronized on the new
     * thread.
     */
    public synchronized void getPurchasesAsync(OnGetPurchasesListener listener) {
        new Thread(new UserPurchasesGetter(listener)).start();
    }

    private class UserPurchasesGetter implements Runnable {
        private OnGetPurchasesListener mListener;

        public UserPurchasesGetter(OnGetPurchasesListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            try {
                // A null continuation token requests the first page of owned items only.
                Bundle ownedItems = mService.getPurchases(API_VERSION, activity.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // When the response code is non-zero the listener is never called, so callers
                // cannot tell failure from a slow answer.
                if (response == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken =
                            ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    // Each purchase JSON string is turned into a Purchase in service order.
                    List<Purchase> items = new ArrayList<>(purchaseDataList.size());
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        Logger.log(TAG, "Purchase data: " + purchaseData);
                        Purchase data = Purchase.getInstanceFromJson(purchaseData);
                        items.add(data);
                    }
                    mListener.onGetUserPurchases(items);
                }
            } catch (RemoteException remoteException) {
                Logger.log(TAG, "Error getting user purchases");
            }
        }
    }


    private class ConsumeItemGetter implements Runnable {
        private OnConsumeItemListener mListener;
        private String purchaseToken;

        public ConsumeItemGetter(String purchaseToken, OnConsumeItemListener listener) {
            mListener = listener;
            this.purchaseToken = purchaseToken;
        }

        @Override
        public void run() {
            try {
                int result = mService.consumePurchase(API_VERSION, activity.getPackageName(), purchaseToken);
                // Zero is the service's success code; any other code is forwarded unchanged to
                // onConsumeError, while a RemoteException reaches neither callback.
                if (result == 0) {
                    mListener.onItemConsumed(purchaseToken);
                }
                else {
                    mListener.onConsumeError(result);
                }
            } catch (RemoteException remoteException) {
                Logger.log(TAG, "Error calling item consume.");
            }
        }
    }


    public synchronized void consumeItemAsync(String purchaseToken,
                                              OnConsumeItemListener listener) {
        new Thread(new ConsumeItemGetter(purchaseToken, listener)).start();
    }

    public interface OnConsumeItemListener {
        void onItemConsumed(String purchaseToken);
        void onConsumeError(int errorCode);
    }

    /**
     * Runs the SKU-details query, then scans DETAILS_LIST for the entry whose productId matches
     * the feature's SKU and reports its "price" string. For example, featureType 3 maps to
     * "0002_time_recordings", and the first matching entry's price is reported. If no entry
     * matches, onItemPrice receives null. An unknown featureType gives a null SKU, so
     * contentEquals throws and the outer catch reports ERROR_ITEM_PRICE_UNKNOWN.
     */
    public synchronized void getItemPriceString(final int featureType,
                                                final OnGetItemPriceListener listener) {
        getAvailableItemsAsync(new OnAppBillingAnswerListener() {
            @Override
            public void onGetAvailableItems(Bundle skuDetails) {

                try {
                    String itemPrice = null;
                    String sku = InAppBilling.featureTypeToSku(featureType);
                    Logger.log(TAG, "Answer from InAppBilling");
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    Logger.log(TAG, "Response code: " + response);
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        try {
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String productId = object.getString("productId");
                                if (productId.contentEquals(sku)) {
                                    itemPrice = object.getString("price");
                                    break;
                                }
                            }
                            // Reached after the loop whether or not a match was found, so
                            // itemPrice may be null here.
                            listener.onItemPrice(itemPrice);
                        } catch (JSONException e) {
                            Logger.log(TAG, "Blad JSON.");
                            listener.onItemPriceError(ERROR_ITEM_PRICE_JSON);

                        }
                    }
                    else {
                        listener.onItemPriceError(ERROR_ITEM_PRICE_RESPONSE);
                    }
                } catch (Exception e) {
                    listener.onItemPriceError(ERROR_ITEM_PRICE_UNKNOWN);
                }
            }
        });
    }

    public interface OnGetItemPriceListener {
        public void onItemPrice(String itemPrice);

        public void onItemPriceError(int errorCode);
    }

    public static String featureTypeToSku(int featureType) {
        return FEATURE_TO_SKU_MAP.get(featureType);
    }

    /**
     * Scans every entry and returns the key of a matching SKU, or null when none matches; for
     * example "0003_geotags" gives 1.
     */
    public static Integer skuToFeatureType(String sku) {
        Integer keyToRet = null;
        for (Map.Entry<Integer, String> entry : FEATURE_TO_SKU_MAP
                .entrySet()) {
            if (entry.getValue().equals(sku)) {
                keyToRet=null;
                try {
                    keyToRet=entry.getKey();
                } catch (Exception e) {
                }
            }
        }
        return keyToRet;
    }
    /**
     * Packs the encoded account info, the current time in milliseconds and the SKU into one array
     * and encodes that. The timestamp makes each payload differ even for the same account and SKU.
     */
    public static String generatePayload(String accountInfo, String sku) {
        String time = Long.toString(System.currentTimeMillis());
        String accountHash = PacketEncoder.encode(accountInfo, String.class);
        String[] payloadArray = new String[] {accountHash, time, sku};
        return PacketEncoder.encode(payloadArray, String[].class);
    }

}
