// Stand-in for Play Billing's AcknowledgePurchaseParams (Play's billing service can't run here).
package com.android.billingclient.api;

/**
 * Unlike Play Billing, build here accepts a missing purchase token.
 */
public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
