// Stand-in for Play Billing's BillingClient (Play's billing service can't run here). One store
// per process: a catalogue that a test or the start command fills from JSON, the owned purchases
// and the launched flows. It answers unpaid: a launched flow ends as USER_CANCELED with no
// purchase. Only a test's own call to completePurchase buys. Listeners are called at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final List<SkuDetails> skuCatalogue = new ArrayList<>();
    private static final List<ProductDetails> productCatalogue = new ArrayList<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<BillingFlowParams> launchedFlows = new ArrayList<>();
    private static BillingClient lastFlowClient;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static void addSkuDetails(String json) throws JSONException {
        skuCatalogue.add(new SkuDetails(json));
    }

    public static void addProductDetails(String json) throws JSONException {
        productCatalogue.add(new ProductDetails(json));
    }

    public static List<BillingFlowParams> getLaunchedFlows() {
        return launchedFlows;
    }

    /**
     * Completes the last launched flow with the purchase of this JSON, which becomes owned.
     */
    public static void completePurchase(String json) throws JSONException {
        Purchase purchase = new Purchase(json);
        ownedPurchases.add(purchase);
        lastFlowClient.listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
    }

    public static void reset() {
        skuCatalogue.clear();
        productCatalogue.clear();
        ownedPurchases.clear();
        launchedFlows.clear();
        lastFlowClient = null;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : skuCatalogue) {
            if (params.skus.contains(skuDetails.json.optString("productId"))
                    && params.type.equals(skuDetails.json.optString("type"))) {
                found.add(skuDetails);
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            for (ProductDetails details : productCatalogue) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /**
     * The activity is ignored and no purchase screen opens, whereas Play Billing shows its
     * purchase UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedFlows.add(params);
        lastFlowClient = this;
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        return result(BillingResponseCode.OK);
    }

    /**
     * The type is ignored and every owned purchase is returned, whereas Play Billing returns only
     * those of the product type asked for.
     */
    public void queryPurchasesAsync(String type, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(ownedPurchases));
    }

    /**
     * This only marks the stored purchase and answers ITEM_NOT_OWNED for an unknown token; Play
     * Billing sends the acknowledgement to the Play service instead.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "Acknowledged " + params.purchaseToken));
                return;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "Response " + responseCode);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing, and build below checks neither this call nor a listener. Play
         * Billing's build throws when pending purchases were not enabled or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    public interface SkuType {
        String SUBS = "subs";
    }
}
