// Stand-in for Play Billing's SkuDetails (Play's billing service can't run here): keeps the SKU's
// JSON, from which the billing stand-in reads "productId" and "type".
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
