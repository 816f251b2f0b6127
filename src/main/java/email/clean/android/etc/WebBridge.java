/*
 * Exposes methods that script in a WebView page can call to reach Play Billing, Firebase Messaging
 * and Analytics, and the in-app review flow. Requests from the page start asynchronous library
 * calls, and every reply goes back through the same WebView by loading a javascript: URL that
 * calls Platform.setCapabilities, Checkout.setProductInfo, Checkout.validatePurchase or
 * Checkout.savePushToken. One BillingClient built in the constructor is shared by all billing
 * calls, and most of them go through sendBillingRequest, which connects first when the client is
 * not ready. Purchases finished through launchBillingFlow come back to the listener set up in the
 * constructor, where they are acknowledged and forwarded to the page.
 */
package email.clean.android.etc;

import android.app.Activity;
import android.os.Bundle;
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
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBridge {

    /**
     * Used as the billing and analytics context, to run WebView calls on the UI thread, and as the
     * host of the billing and review flows.
     */
    private final Activity activity;
    /**
     * The only way results reach the page: each reply is a javascript: URL passed to loadUrl.
     */
    private final WebView webView;
    /**
     * Built once and shared; its connection is opened lazily by sendBillingRequest, while
     * restorePurchase only uses it if it is already connected.
     */
    private final BillingClient billingClient;

    public WebBridge(Activity activity, WebView view) {
        this.activity = activity;
        this.webView = view;

        // Receives purchase results from launchBillingFlow. It acts only on OK with a non-null
        // list. Each purchase is acknowledged, then its raw JSON is added as a string element, so
        // two purchases give an array of two quoted JSON strings, not two objects.
        PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
            if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                try {
                    JSONArray data = new JSONArray();

                    for (final Purchase purchase : purchases) {
                        handlePurchase(purchase);
                        data.put(purchase.getOriginalJson());
                    }

                    final String dataString = data.toString();
                    // WebView calls belong on the UI thread, so the reply is posted there instead
                    // of being made from the listener directly.
                    activity.runOnUiThread(() -> validatePurchase(dataString));
                } catch (Exception e) {
                    // Any failure while building the reply is only logged, and the page gets no
                    // reply for these purchases.
                    Log.e("JSON", e.getLocalizedMessage());
                }
            }
        };

        // Pending purchases are accepted, and handlePurchase acknowledges only those already in
        // the PURCHASED state.
        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    @JavascriptInterface
    public void requestCapabilities() {
        setCapabilities();
    }

    @JavascriptInterface
    public void requestPushToken() {
        Log.i("Push", "Request push token");

        // Asynchronous: the page gets the token later through Checkout.savePushToken. On failure
        // the error is only logged and nothing is sent to the page.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w("ContentValues", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                Log.i("Push", "Received token");
                // A completion listener added without an executor runs on the main thread, so this
                // path calls loadUrl without runOnUiThread.
                registerPushToken(token);
            });
    }

    /**
     * The ID string is turned into subscription product entries by ProductHelper.Helper. The reply
     * to Checkout.setProductInfo is a JSON array with one entry per returned product, each made by
     * ProductHelper.Helper.productDetailsToString.
     */
    @JavascriptInterface
    public void requestProductInfoWithOffers(String productIDs) {
        List<QueryProductDetailsParams.Product> products = ProductHelper.Helper.codesToProducts(productIDs, BillingClient.ProductType.SUBS);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        sendBillingRequest(billingClient ->
                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        (billingResult, productDetailsList) -> {

                            // billingResult is not checked. Any exception while building the reply
                            // is logged, and the page gets nothing.
                            try {
                                JSONArray data = new JSONArray();

                                for (ProductDetails productDetails : productDetailsList) {
                                    data.put(ProductHelper.Helper.productDetailsToString(productDetails));
                                }

                                final String dataString = data.toString();

                                activity.runOnUiThread(() -> setProductInfo(dataString));

                                // The same reply is logged twice, once HTML-encoded and once raw.
                                Log.i("Details", TextUtils.htmlEncode(dataString));
                                Log.i("Details Raw", dataString);
                            } catch (Exception e) {
                                Log.e("JSON", e.getLocalizedMessage());
                            }
                        }
                )
        );
    }

    /**
     * params must be the text of a JSON object. Each key is copied into the Bundle by its parsed
     * type: {"plan":"pro","months":12,"price":9.99,"trial":true} becomes putString, putInt,
     * putDouble and putBoolean. Nested objects, arrays and JSON null are skipped.
     */
    @JavascriptInterface
    public void firebaseLogEvent(String name, String params) {
        Bundle bundle = new Bundle();

        try {
            JSONObject json = new JSONObject(params);

            Iterator<String> iterator = json.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();

                Object value = json.get(key);

                if(value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if(value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if(value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if(value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if(value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // The event is logged even after a parse failure, with whatever the Bundle holds.
        FirebaseAnalytics.getInstance(activity).logEvent(name, bundle);
    }

    /**
     * Uses the SKU query API. The IDs are split on commas with no trimming, so "a,b" gives
     * ["a","b"] but "a, b" gives "a" and " b".
     */
    @JavascriptInterface
    public void requestProductInfo(String skusString) {
        String[] codes = skusString.split(",");

        List<String> skuList = new ArrayList<>(Arrays.asList(codes));

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        sendBillingRequest(billingClient -> {
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        // A null list sends nothing. Otherwise each SkuDetails adds its raw JSON
                        // as a string element of the reply array.
                        if (skuDetailsList != null) {
                            try {
                                JSONArray data = new JSONArray();

                                for (SkuDetails skuDetails : skuDetailsList) {
                                    data.put(skuDetails.getOriginalJson());
                                }

                                final String dataString = data.toString();

                                activity.runOnUiThread(() -> setProductInfo(dataString));

                                Log.i("Details", TextUtils.htmlEncode(dataString));
                                Log.i("Details Raw", dataString);
                            } catch (Exception e) {
                                Log.e("JSON", e.getLocalizedMessage());
                            }
                        }
                    });
        });

        // Runs right away and does not depend on the billing query, so the page can get its
        // capabilities before the product info.
        setCapabilities();
    }

    /**
     * A null offer ID makes the four-argument version pick the offer that has no offer ID.
     */
    @JavascriptInterface
    public void startPurchaseWithOffer(String productID, String accountID, String oldPurchaseToken) {
        startPurchaseWithOffer(productID, accountID, oldPurchaseToken, null);
    }

    @JavascriptInterface
    public void startPurchaseWithOffer(String productID, String accountID, String oldPurchaseToken, String offerID) {
        // Queries exactly one subscription product so that the result can be matched to the
        // purchase.
        List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        sendBillingRequest(billingClient -> {
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        // The flow starts only when exactly one product comes back. In any other
                        // case nothing happens and the page is not told.
                        if(productDetailsList.size() == 1) {
                            ProductDetails details = productDetailsList.get(0);

                            String offerToken = null;

                            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();

                            // With no offerID, the first offer whose ID is null is chosen.
                            // Otherwise the first offer with an equal ID is chosen. For example,
                            // offerID "intro" with offers [no ID, "intro"] takes the second token.
                            // If nothing matches, offerToken stays null and no flow starts.
                            if(offers != null) {
                                for (ProductDetails.SubscriptionOfferDetails offerDetails : offers) {
                                    if(offerID == null) {
                                        if(offerDetails.getOfferId() == null) {
                                            offerToken = offerDetails.getOfferToken();
                                            break;
                                        }
                                    } else {
                                        if(offerID.equals(offerDetails.getOfferId())) {
                                            offerToken = offerDetails.getOfferToken();
                                            break;
                                        }
                                    }
                                }
                            }

                            if(offerToken != null) {
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        Collections.singletonList(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(details)
                                                        .setOfferToken(offerToken)
                                                        .build()
                                        );

                                BillingFlowParams.Builder billingBuilder = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .setObfuscatedAccountId(accountID);

                                // oldPurchaseToken must not be null. An empty value means a new
                                // subscription. Any other value is used as the purchase token of
                                // the subscription being replaced, which switches immediately with
                                // a prorated charge.
                                if (!oldPurchaseToken.equals("")) {
                                    BillingFlowParams.SubscriptionUpdateParams updateParams =
                                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                    .setOldPurchaseToken(oldPurchaseToken)
                                                    .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                                                    .build();

                                    billingBuilder.setSubscriptionUpdateParams(updateParams);
                                }

                                // The outcome is not returned here. It arrives in the
                                // PurchasesUpdatedListener set up in the constructor.
                                billingClient.launchBillingFlow(activity, billingBuilder.build());
                            }
                        }
                    }
            );


        });
    }

    /**
     * Uses the SKU API with the same oldPurchaseToken rule as startPurchaseWithOffer: an empty
     * string means a new subscription, and it must not be null. A flow starts only when exactly
     * one SkuDetails comes back.
     */
    @JavascriptInterface
    public void startPurchase(String productID, String accountID, String oldPurchaseToken) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        sendBillingRequest(billingClient -> {
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if(skuDetailsList != null && skuDetailsList.size() == 1) {
                            BillingFlowParams.Builder billingBuilder = BillingFlowParams.newBuilder();

                            // A non-empty token replaces that subscription at once and charges a
                            // prorated price.
                            if (!oldPurchaseToken.equals("")) {
                                BillingFlowParams.SubscriptionUpdateParams updateParams =
                                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldSkuPurchaseToken(oldPurchaseToken)
                                                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                                                .build();

                                billingBuilder.setSubscriptionUpdateParams(updateParams);
                            }

                            // The SkuDetails and the account ID are set after the update
                            // parameters, on the same builder.
                            billingBuilder.setSkuDetails(skuDetailsList.get(0))
                                    .setObfuscatedAccountId(accountID);

                            billingClient.launchBillingFlow(activity, billingBuilder.build());
                        }
                    }
            );
        });
    }

    /**
     * Runs only if the client is already connected. Unlike the other billing calls it does not
     * start a connection, so when the client is not ready the page gets no reply.
     */
    @JavascriptInterface
    public void restorePurchase() {
        if(billingClient.isReady()) {
            // Owned purchases go to Checkout.validatePurchase in the same string-element format as
            // new purchases. They are not acknowledged here.
            PurchasesResponseListener listener = (billingResult, purchasesList) -> {
                try {
                    JSONArray data = new JSONArray();

                    for (Purchase purchase : purchasesList) {
                        data.put(purchase.getOriginalJson());
                    }

                    final String dataString = data.toString();

                    activity.runOnUiThread(() -> validatePurchase(dataString));
                } catch (Exception e) {
                    Log.e("JSON", e.getLocalizedMessage());
                }
            };

            // The SKU type constant is passed as the product type string for subscriptions.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
        }
    }

    /**
     * Requests review info, then launches the flow with it. Each outcome is only logged, and
     * nothing is sent back to the page.
     */
    @JavascriptInterface
    public void showRatingPopup() {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);

                flow.addOnCompleteListener(flowTask -> {
                    if(flowTask.isSuccessful()) {
                        Log.i("Rating", "Review flow completed");
                    } else {
                        Log.i("Rating", "Review flow failed");
                    }
                });
            } else {
                Log.i("Rating", "Review flow failed");
            }
        });
    }

    /**
     * Acknowledges a purchase only when it is PURCHASED and not yet acknowledged. Pending
     * purchases are skipped here but are still forwarded to the page by the caller. The
     * acknowledge result is only logged.
     */
    private void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener listener = billingResult -> Log.i("Acknowledge purchase", billingResult.getDebugMessage());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, listener);
            }
        }
    }

    /**
     * If the client is connected, the request runs at once. Otherwise a connection is started and
     * the request runs only if setup reports OK. A setup failure or a disconnect drops the request
     * without a reply. Each call made while the client is not ready starts its own connection
     * attempt.
     */
    private void sendBillingRequest(BillingRequestSender requestSender) {
        if (billingClient.isReady()) {
            requestSender.send(billingClient);
        } else {
            BillingClientStateListener stateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        requestSender.send(billingClient);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            };

            billingClient.startConnection(stateListener);
        }
    }

    /**
     * Called on the main thread from the token task's completion listener.
     */
    private void registerPushToken(String token) {
        webView.loadUrl(savePushTokenUrl(token));
    }

    /**
     * Called on the UI thread by the purchase listeners.
     */
    private void validatePurchase(String data) {
        webView.loadUrl(validatePurchaseUrl(data));
    }

    /**
     * Called on the UI thread by both product-info queries.
     */
    private void setProductInfo(String data) {
        webView.loadUrl(setProductInfoUrl(data));
    }

    private void setCapabilities() {
        try {
            JSONObject data = new JSONObject();

            data.put("version", "3.0.0.7");
            data.put("build", 3007);
            data.put("capabilities", new JSONArray(Constants.capabilities));

            String dataJSON = data.toString();

            String code = "javascript:Platform.setCapabilities(" + dataJSON + ")";

            activity.runOnUiThread(() -> webView.loadUrl(code));
        } catch (JSONException e) {
            Log.e("JSON", e.getLocalizedMessage());
        }
    }

    /**
     * The token is HTML-encoded and wrapped in double quotes as a script string literal.
     */
    private String savePushTokenUrl(String token) {
        return "javascript:Checkout.savePushToken(\"" + TextUtils.htmlEncode(token) + "\")";
    }

    /**
     * data is inserted as is. JSON array text is a valid script expression, so the page receives
     * an array.
     */
    private String setProductInfoUrl(String data) {
        return "javascript:Checkout.setProductInfo(" + data + ")";
    }

    private String validatePurchaseUrl(String data) {
        return "javascript:Checkout.validatePurchase(" + data + ")";
    }

    /**
     * Receives a connected client from sendBillingRequest, either at once or after setup finishes.
     */
    interface BillingRequestSender {
        void send(BillingClient billingClient);
    }
}
