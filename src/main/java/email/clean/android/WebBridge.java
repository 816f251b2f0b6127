/*
 * Connects a page running in a WebView to Google Play Billing subscriptions and to the Firebase
 * push token, through methods that the page's JavaScript calls. Results go back to the page by
 * loading `javascript:` URLs that call `Checkout.savePushToken`, `Checkout.setProductInfo` or
 * `Checkout.validatePurchase`. One BillingClient, built in the constructor, serves every billing
 * call. `sendBillingRequest` connects that client on demand before a query runs. Purchases that
 * finish in the billing flow come back through the constructor's listener, not through
 * `startPurchase` itself.
 */
package email.clean.android;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class WebBridge {
    private Activity activity;
    private WebView webView;

    /**
     * Built once with the purchase listener, so every flow started from `startPurchase` reports
     * back to that same listener.
     */
    private BillingClient billingClient;

    public WebBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;

        // Runs after a billing flow ends. Nothing reaches the page unless the response is OK and
        // the list is non-null, so cancelled or failed flows stay silent.
        PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    try {
                        JSONArray jsonPurchases = new JSONArray();
                        for (Purchase purchase : purchases) {
                            // Acknowledges each eligible purchase and also adds every purchase,
                            // pending ones included, to the array sent to the page.
                            handlePurchase(purchase);
                            // `put` with a String stores each purchase as a JSON string element,
                            // so the page receives an array of strings rather than objects.
                            jsonPurchases.put(purchase.getOriginalJson());
                        }
                        String json = jsonPurchases.toString();
                        // WebView calls must run on the UI thread, so the page callback is posted
                        // there.
                        activity.runOnUiThread(() -> validatePurchase(json));
                    }
                    catch (Exception e) {
                        Log.e("JSON", e.getLocalizedMessage());
                    }
                }
            }
        };

        this.billingClient = BillingClient.newBuilder(activity)
            .setListener(purchasesListener)
            .enablePendingPurchases()
            .build();
    }

    @JavascriptInterface
    public void requestPushToken() {
        Log.i("Push", "Request push token");
        // Fetches the token asynchronously. On failure it only logs, and the page gets no
        // callback.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w("ContentValues", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.i("Push", "Received token");
                    registerPushToken(token);
                }
            });
    }

    @JavascriptInterface
    public void requestProductInfo(String skusString) {
        // The list is split on commas with no trimming. For example, "a,b" queries ["a","b"],
        // while "a, b" queries "a" and " b".
        String[] productIds = skusString.split(",");
        List<String> skuList = new ArrayList<>(Arrays.asList(productIds));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        // Runs the query only once the client is connected. If the list comes back null, the page
        // gets no callback.
        sendBillingRequest((billingClient) -> {
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (skuDetailsList != null) {
                    try {
                        JSONArray jsonSkus = new JSONArray();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            jsonSkus.put(skuDetails.getOriginalJson());
                        }
                        String json = jsonSkus.toString();
                        // Each SkuDetails goes to the page as a JSON string inside the array, as
                        // with purchases.
                        activity.runOnUiThread(() -> setProductInfo(json));
                        Log.i("Details", TextUtils.htmlEncode(json));
                    }
                    catch (Exception e) {
                        Log.e("JSON", e.getLocalizedMessage());
                    }
                }
            });
        });
    }

    @JavascriptInterface
    public void startPurchase(String skuId, String obfuscatedEmail, String oldToken) {
        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        // The details are looked up again so the flow gets a SkuDetails object for this one id.
        // The flow starts only when exactly one result comes back.
        sendBillingRequest((billingClient) -> {
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (skuDetailsList != null && skuDetailsList.size() == 1) {
                    BillingFlowParams.Builder purchaseParams = BillingFlowParams.newBuilder();
                    // An empty oldToken means a new subscription. Any other value replaces that
                    // existing purchase at once and charges the prorated price.
                    if (!oldToken.equals("")) {
                        purchaseParams.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(oldToken)
                                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                                .build());
                    }
                    purchaseParams
                        .setSkuDetails(skuDetailsList.get(0))
                        .setObfuscatedAccountId(obfuscatedEmail);
                    // The outcome arrives later in the constructor's PurchasesUpdatedListener, not
                    // here.
                    billingClient.launchBillingFlow(activity, purchaseParams.build());
                }
            });
        });
    }

    @JavascriptInterface
    public void restorePurchase() {
        // Runs only when the client is already connected. It does not go through
        // `sendBillingRequest`, so when the client is not ready, nothing happens.
        if (billingClient.isReady()) {
            PurchasesResponseListener listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    try {
                        JSONArray jsonPurchases = new JSONArray();
                        // Sends the owned subscriptions to the page without acknowledging them.
                        // Acknowledgement happens only in the purchase listener.
                        for (Purchase purchase : purchases) {
                            jsonPurchases.put(purchase.getOriginalJson());
                        }
                        String json = jsonPurchases.toString();
                        activity.runOnUiThread(() -> validatePurchase(json));
                        Log.i("Details", TextUtils.htmlEncode(json));
                    }
                    catch (Exception e) {
                        Log.e("JSON", e.getLocalizedMessage());
                    }
                }
            };
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
        }
    }

    /**
     * Only a PURCHASED purchase that is not yet acknowledged gets acknowledged. Pending or already
     * acknowledged ones are skipped, and the response is only logged.
     */
    private void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener handler = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.i("Acknowledge purchase", billingResult.getDebugMessage());
            }
        };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
            && !purchase.isAcknowledged()
        ) {
            AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder().setPurchaseToken(purchase.getPurchaseToken());
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), handler);
        }
    }

    /**
     * If the client is ready, the request runs at once. Otherwise the client connects first, and
     * the request runs only when setup returns OK. If setup fails, the request is dropped.
     */
    private void sendBillingRequest(BillingRequestSender sender) {
        if (this.billingClient.isReady()) {
            sender.send(billingClient);
        }
        else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        sender.send(billingClient);
                    }
                }

                // A disconnect is ignored here. The next request sees `isReady()` false and
                // reconnects.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    private void registerPushToken(String token) {
        // The token is HTML-encoded and wrapped in double quotes, so it reaches
        // `Checkout.savePushToken` as a JavaScript string literal.
        webView.loadUrl("javascript:Checkout.savePushToken(\"" + TextUtils.htmlEncode(token) + "\")");

    }

    private void validatePurchase(String data) {
        // data is inserted as a raw expression, so it must be valid JS such as a JSON
        // array.
        webView.loadUrl("javascript:Checkout.validatePurchase(" + data + ")");
    }

    private void setProductInfo(String productInfo) {
        // Like `validatePurchase`, this inserts the argument as a raw expression, so it must be a
        // valid JavaScript value such as the JSON array built in `requestProductInfo`.
        webView.loadUrl("javascript:Checkout.setProductInfo(" + productInfo + ")");
    }

    /**
     * A single-method interface, so callers can pass a lambda that runs once a connected
     * BillingClient is available.
     */
    interface BillingRequestSender {
        void send(BillingClient billingClient);
    }
}
