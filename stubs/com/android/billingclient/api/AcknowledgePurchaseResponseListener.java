// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (Play's billing service can't run here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
