// Stand-in for Play Billing's PurchasesUpdatedListener (Play's billing service can't run here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
