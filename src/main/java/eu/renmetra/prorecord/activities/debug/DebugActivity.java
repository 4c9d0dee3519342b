/*
 * Debug screen for the app's in-app billing flow, consuming purchases, a native encoder test and a
 * time-recordings log. Buttons ask the InAppBilling helper for available items and user purchases,
 * or consume the first purchase matching a fixed product id. A purchase runs in three steps. First
 * buyItemProcess registers a payload with the ServerController. Then it asks billing for a buy
 * intent and launches it. Finally onActivityResult sends the signed purchase data back to the
 * server, marks the feature as paid, saves it locally and uploads all features. onStart reloads
 * the log file into the text view each time the screen becomes visible.
 */
package eu.renmetra.prorecord.activities.debug;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.Native;
import eu.renmetra.prorecord.core.billing.InAppBilling;
import eu.renmetra.prorecord.core.features.FeaturesOption;
import eu.renmetra.prorecord.core.servercomms.PacketEncoder;
import eu.renmetra.prorecord.core.servercomms.Purchase;
import eu.renmetra.prorecord.core.servercomms.ResponsePacketDecoder;
import eu.renmetra.prorecord.core.servercomms.ResponsePacketException;
import eu.renmetra.prorecord.core.servercomms.ServerController;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugActivity extends AppCompatActivity {

    private static final String TAG = "DebugActivity";
    /**
     * Request code passed to startIntentSenderForResult for the purchase flow; onActivityResult
     * matches its value 10001 to recognise the purchase result.
     */
    public static final int BUY_INTENT_FOR_RESULT_CODE = 10001;

    /**
     * Application object cast to AppController; gives access to preferences, the server controller
     * and the features manager used by the purchase steps.
     */
    private AppController appController;
    private TextView debugText;
    /**
     * Billing helper created in onCreate and unbound in onDestroy, so it lives exactly as long as
     * this activity instance.
     */
    private InAppBilling inAppBilling;
    /**
     * Built once in onCreate and reused on every "available items" click, so each answer is
     * handled by the same logging code.
     */
    private InAppBilling.OnAppBillingAnswerListener appBillingAnswerListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // The cast requires the manifest's Application class to be AppController; any other
        // Application type throws ClassCastException here.
        appController = (AppController) getApplication().getApplicationContext();
        debugText = (TextView) findViewById(R.id.textDebug);

        inAppBilling = new InAppBilling(this);

        appBillingAnswerListener = new InAppBilling.OnAppBillingAnswerListener() {
            @Override
            public void onGetAvailableItems(Bundle skuDetails) {
                Logger.log(TAG, "Answer from InAppBilling");
                // Only a RESPONSE_CODE of 0 is treated as success; any other code is logged and
                // the details list is not read.
                int response = skuDetails.getInt("RESPONSE_CODE");
                Logger.log(TAG, "Response code: " + response);
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    String sku, price;
                    JSONObject object;

                    try {
                        // Each DETAILS_LIST entry is a JSON string; only productId and price are
                        // pulled out and logged.
                        for (String thisResponse : responseList) {
                            Logger.log(TAG, "Response: " + thisResponse);
                            object = new JSONObject(thisResponse);
                            sku = object.getString("productId");
                            price = object.getString("price");
                            Logger.log(TAG, sku + " - " + price + "\n");
                        }
                    } catch (JSONException e) {
                        Logger.log(TAG, "Blad JSON.");
                    }
                }
            }

        };

        final Button getAvailItems = (Button) findViewById(R.id.getAvailItems);
        getAvailItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(TAG, "onGetAvailItems");
                // The item query is asynchronous; its result arrives later in
                // appBillingAnswerListener, not in this click handler.
                inAppBilling.getAvailableItemsAsync(appBillingAnswerListener);

                // Also queries free space of the app storage directory through the FileManager
                // singleton on the same click.
                FileManager fm = FileManager.getInstance(getApplicationContext(),
                        appController.getStorageDir(), FileManager.MODE_DIR);
                fm.getFreeSpace();

            }
        });

        Button getPurchases = (Button) findViewById(R.id.getUserPurchases);
        getPurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(TAG, "onUserPurchases");
                // A new listener is created per click; it only logs the count and each purchase's
                // toString.
                inAppBilling.getPurchasesAsync(new InAppBilling.OnGetPurchasesListener() {
                    @Override
                    public void onGetUserPurchases(List<Purchase> userPurchases) {
                        Logger.log(TAG, "User has "
                            + userPurchases.size() + " items.");
                        for (Purchase purchase : userPurchases) {
                            Logger.log(TAG, purchase.toString());
                        }
                    }
                });
            }
        });

        Button buyEffects = (Button) findViewById(R.id.buyEffects);
        buyEffects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a purchase for feature type 4; buyItemProcess turns the type into a SKU
                // through InAppBilling.featureTypeToSku.
                buyItemProcess(4);
            }
        });

        Button consEffects = (Button) findViewById(R.id.consumeEffects);
        consEffects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches current purchases first, because consuming needs the purchase token,
                // which only the purchase list carries.
                inAppBilling.getPurchasesAsync(new InAppBilling.OnGetPurchasesListener() {
                    @Override
                    public void onGetUserPurchases(List<Purchase> userPurchases) {
                        boolean consumed = false;
                        // Scans for the first purchase whose product id equals "0001_effects";
                        // with two matching purchases only the first is consumed per click.
                        for (Purchase item : userPurchases) {
                            if (item.getProductId()
                                    .contentEquals("0001_effects")) {
                                inAppBilling.consumeItemAsync(item.getPurchaseToken(),
                                    new InAppBilling.OnConsumeItemListener() {
                                        @Override
                                        public void onItemConsumed(String itemSku) {
                                            Logger.log(TAG, itemSku + " consumed.");
                                        }

                                        @Override
                                        public void onConsumeError(int responseCode) {
                                            Logger.log(TAG, "Consume error. Code: " + responseCode);
                                        }
                                    }
                                );
                                consumed = true;
                            }
                            // The flag becomes true only after a match, so non-matching items keep
                            // the loop running and the first match ends it.
                            if (consumed) {
                                break;
                            }
                        }
                    }
                });
            }
        });

        Button consRecordings = (Button) findViewById(R.id.consumeRecordings);
        consRecordings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same consume pattern as the effects button, for product id
                // "0002_time_recordings".
                inAppBilling.getPurchasesAsync(new InAppBilling.OnGetPurchasesListener() {
                    @Override
                    public void onGetUserPurchases(List<Purchase> userPurchases) {
                        boolean consumed = false;
                        for (Purchase item : userPurchases) {
                            if (item.getProductId()
                                    .contentEquals("0002_time_recordings")) {
                                inAppBilling.consumeItemAsync(item.getPurchaseToken(),
                                    new InAppBilling.OnConsumeItemListener() {
                                        @Override
                                        public void onItemConsumed(String itemSku) {
                                            Logger.log(TAG, itemSku + " consumed.");
                                        }

                                        @Override
                                        public void onConsumeError(int responseCode) {
                                            Logger.log(TAG, "Consume error. Code: " + responseCode);
                                        }
                                    }
                                );
                                // Consumption itself is asynchronous; the flag marks only that a
                                // request was issued, not that it succeeded.
                                consumed = true;
                            }
                            if (consumed) {
                                break;
                            }
                        }
                    }
                });
            }
        });

        Button consGeotags = (Button) findViewById(R.id.consumeGeotags);
        consGeotags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same consume pattern again, for product id "0003_geotags"; at most one matching
                // purchase is consumed per click.
                inAppBilling.getPurchasesAsync(new InAppBilling.OnGetPurchasesListener() {
                    @Override
                    public void onGetUserPurchases(List<Purchase> userPurchases) {
                        boolean consumed = false;
                        for (Purchase item : userPurchases) {
                            if (item.getProductId()
                                    .contentEquals("0003_geotags")) {
                                inAppBilling.consumeItemAsync(item.getPurchaseToken(),
                                    new InAppBilling.OnConsumeItemListener() {
                                        @Override
                                        public void onItemConsumed(String itemSku) {
                                            Logger.log(TAG, itemSku + " consumed.");
                                        }

                                        @Override
                                        public void onConsumeError(int responseCode) {
                                            Logger.log(TAG, "Consume error. Code: " + responseCode);
                                        }
                                    }
                                );
                                consumed = true;
                            }
                            if (consumed) {
                                break;
                            }
                        }
                    }
                });
            }
        });

        Button encodeMp3 = (Button) findViewById(R.id.encodeMp3);
        encodeMp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the native encode test synchronously on the UI thread, then closes the
                // encoder on the same instance before it goes out of scope.
                Native encoderTest = new Native();
                encoderTest.testEncode();
                encoderTest.closeEncoder();

            }
        });


    }

    /**
     * Makes the server record the payload before asking billing for a buy intent, so the payload
     * carried through the purchase flow is one the server already knows. Nothing is shown to the
     * user if the server answer does not decode as OK.
     */
    private void buyItemProcess(int featureOptionType) {
        // Active account name from preferences; it is used both to build the payload and as the
        // server request account.
        final String myAccount = appController.appPreferences.getCurrentValue(
                "ACCOUNT_ACTIVE_NAME");
        final String sku = InAppBilling.featureTypeToSku(featureOptionType);
        Logger.log(TAG, "Requesting product SKU: " + sku);
        // The same payloadString is passed to the server here and to getBuyIntentAsync below,
        // which ties the server record to the billing purchase.
        final String payloadString = InAppBilling.generatePayload(myAccount, sku);
        appController.getServerController()
                .startBuyProcess(myAccount, payloadString,
                    new ServerController.ResponseListener() {
                        @Override
                        public void onResponse(String account,
                                               int requestCode,
                                               String encodedList) {
                            Logger.log(TAG, "Server response: " + requestCode
                                    + " data: " + encodedList);
                            boolean isResponseOk = false;
                            try {
                                // A ResponsePacketException leaves isResponseOk false, so a bad
                                // server answer stops the flow before any buy intent is requested.
                                isResponseOk = ResponsePacketDecoder.decodeSetPurchaseResponse(
                                        myAccount, requestCode, encodedList);
                            } catch (ResponsePacketException e) { }
                            if (isResponseOk) {
                                inAppBilling.getBuyIntentAsync(sku, payloadString,
                                    new InAppBilling.OnGetBuyIntentListener() {
                                        @Override
                                        public void onGetBuyIntent(Bundle bundle) {
                                            Logger.log(TAG, "Buy Response get.");
                                            // Only code 0 leads to launching the purchase screen;
                                            // other codes are just logged.
                                            int responseCode = bundle.getInt("RESPONSE_CODE");
                                            if (responseCode == 0) {
                                                /* The "BUY_INTENT" pending intent starts the
                                                 * purchase flow; its result comes back in
                                                 * onActivityResult.
                                                 */
                                                PendingIntent pendingIntent =
                                                        bundle.getParcelable("BUY_INTENT");

                                                // A missing BUY_INTENT parcel is skipped silently,
                                                // with nothing launched and nothing logged.
                                                if (pendingIntent != null) {
                                                    try {
                                                        // Empty fill-in intent and zero flag values launch
                                                        // the pending intent unchanged; the result returns
                                                        // with BUY_INTENT_FOR_RESULT_CODE as the request
                                                        // code.
                                                        startIntentSenderForResult(
                                                                pendingIntent.getIntentSender(),
                                                                BUY_INTENT_FOR_RESULT_CODE,
                                                                new Intent(),
                                                                Integer.valueOf(0),
                                                                Integer.valueOf(0),
                                                                Integer.valueOf(0));
                                                    } catch (IntentSender.SendIntentException e) {
                                                        Logger.log(TAG,
                                                                "Error cannot send pending intent.");
                                                    }
                                                }
                                            } else {
                                                Logger.log(TAG, "Response code error: " + responseCode);
                                            }

                                        }
                                    }
                                );
                            }

                        }
                    }
            );

    }

    /**
     * Runs on every start, not just creation, so returning to the screen shows the log's current
     * contents.
     */
    @Override
    protected void onStart() {
        super.onStart();

        FileInputStream log;
        BufferedReader reader;
        String logContent = "";

        try {
            // Reads timeRecordings.log from the app's private files; a missing file throws
            // FileNotFoundException, an IOException, and leaves the text empty.
            log = this.getApplicationContext()
                    .openFileInput("timeRecordings.log");
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(log)));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so each is re-added; two lines "a","b" give
                // "a\nb\n", with a trailing newline.
                logContent += line + "\n";
            }
            // Closing the reader also closes the wrapped buffered and file streams.
            reader.close();
        } catch (IOException e1) {
            // No file no content. Continue anyway.
        }

        this.debugText.setText(logContent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Deletes the log file and blanks the view directly, so the screen matches the empty file
        // without re-reading it.
        if(id == R.id.action_clear) {
            this.getApplicationContext().deleteFile("timeRecordings.log");
            ((TextView) this.findViewById(R.id.textDebug)).setText("");
        }
        // Returns false for every item, including the handled clear action.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection taken by InAppBilling; it runs after
        // super.onDestroy.
        inAppBilling.unbindFromGoogleBilling();
    }

    /**
     * Logs the list between a title line and an "ENDS" line; title "SKUS" with ["a","b"] gives
     * "SKUS\na\nb\nENDSSKUS\n".
     */
    protected void printStringList(List<String> listToPrint, String title) {
        StringBuilder sb = new StringBuilder(title);
        sb.append("\n");
        for (String item : listToPrint) {
            sb.append(item).append("\n");
        }
        sb.append("ENDS").append(title).append("\n");

        Logger.log(TAG, sb.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 is the value of BUY_INTENT_FOR_RESULT_CODE, so only results from the purchase
        // launched in buyItemProcess are handled; other request codes are ignored.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                data.getIntExtra("RESPONSE_CODE", -1);
                // Signed purchase JSON and its signature from the billing result; both are
                // forwarded to the server unchanged.
                String jsonPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Logger.log(TAG, "Buy item info: \n" + jsonPurchaseData
                        + "\nSignature: \n" + purchaseSignature + "\n");

                try {
                    JSONObject object = new JSONObject(jsonPurchaseData);
                    object.getString("developerPayload");
                    // productId is kept final so the nested server listener can map it to a
                    // feature type once the server confirms.
                    final String itemSku = object.getString("productId");

                    String myAccount = appController.appPreferences.getCurrentValue(
                            "ACCOUNT_ACTIVE_NAME");

                    // Packs the purchase JSON at index 0 and the signature at index 1 into one
                    // encoded packet for finalizeBuyProcess.
                    String[] dataToSend = new String[2];
                    dataToSend[0] = jsonPurchaseData;
                    dataToSend[1] = purchaseSignature;
                    String encodedData = PacketEncoder.encode(dataToSend, String[].class);

                    appController.getServerController()
                            .finalizeBuyProcess(myAccount, encodedData,
                                new ServerController.ResponseListener() {
                                    @Override
                                    public void onResponse(String account,
                                                           int requestCode,
                                                           String encodedList) {
                                        try {
                                            // Decodes using the account returned in the response,
                                            // whereas buyItemProcess decodes with the locally read
                                            // account.
                                            boolean isResponseOk = ResponsePacketDecoder
                                                    .decodeSetPurchaseResponse(
                                                            account, requestCode, encodedList);
                                            if (isResponseOk) {
                                                // A SKU with no known feature type yields null, and
                                                // then no feature is marked paid and nothing is
                                                // uploaded.
                                                Integer itemType =
                                                        InAppBilling.skuToFeatureType(itemSku);
                                                Logger.log(TAG, "Item type: " + itemType);
                                                if (itemType != null) {
                                                    // Marks the feature as paid (status 1) and stamps
                                                    // the current time before persisting, so the saved
                                                    // state carries both.
                                                    appController.getFeaturesManager().get(itemType)
                                                           .setPaymentStatus(1);
                                                    appController.getFeaturesManager().get(itemType)
                                                           .setPaymentUpdateTime(
                                                                   System.currentTimeMillis());
                                                    // Local preferences are written before the server
                                                    // upload, so the paid state is kept on the device
                                                    // whatever the upload's outcome.
                                                    appController.getFeaturesManager()
                                                            .writeFeaturesToPreferences();

                                                    // Re-reads the active account inside the callback
                                                    // instead of reusing the outer local, which the
                                                    // nested listener cannot see under this name.
                                                    String myAccount = appController.appPreferences.getCurrentValue(
                                                            "ACCOUNT_ACTIVE_NAME");

                                                    // Uploads every feature, not only the purchased one,
                                                    // so the server receives the full current feature
                                                    // set.
                                                    FeaturesOption[] allFeatures =
                                                            appController.getFeaturesManager()
                                                                    .getFeaturesListAsArray();

                                                    appController.getServerController()
                                                            .updateFeaturesForAccount(myAccount, allFeatures,
                                                                new ServerController.ResponseListener() {
                                                                    @Override
                                                                    public void onResponse(String account,
                                                                                           int requestCode,
                                                                                           String encodedData) {
                                                                        Logger.log(TAG, encodedData);
                                                                    }
                                                                }
                                                            );
                                                }
                                            }
                                        } catch (ResponsePacketException e) {
                                            // Decode failure of the finalize response lands here,
                                            // and the feature is left unpaid locally.
                                            Logger.log(TAG,
                                                    "Error response on finalize.");

                                        }

                                    }
                                }
                            );


                } catch (JSONException e) {
                    // Also reached when jsonPurchaseData is null or lacks developerPayload or
                    // productId; no server call is then made.
                    Logger.log(TAG, "Error parsing payload from JSON");
                }


            } else {
                // Any non-OK result, such as a user cancel, is only logged and nothing is sent to
                // the server.
                Logger.log(TAG, "Error result code: " + resultCode);
            }
        }
    }

    /**
     * Sends the states of all features to the server.
     */
    private void featuresServerPersistAll() {
        // Local variable shadows the field of the same name; it uses the same cast of the
        // application context.
        AppController appController = ((AppController) this.getApplicationContext());

        String myAccount = appController.appPreferences.getCurrentValue(
                "ACCOUNT_ACTIVE_NAME");

        // Uploads only when an account name is set; an empty name skips the request entirely.
        if(myAccount.length() > 0) {
            FeaturesOption[]  featuresData = appController.getFeaturesManager()
                    .getFeaturesListAsArray();

            appController.getServerController().updateFeaturesForAccount(myAccount, featuresData,
                    new ServerController.ResponseListener() {
                        @Override
                        public void onResponse(String responseAccount,
                                               int requestCode,
                                               String s) {
                            // The callback ignores the response content and logs the same message
                            // for every reply.
                            Logger.log(TAG, "ServerResponse: updated.");
                        }
                    });
        }


    }


}
