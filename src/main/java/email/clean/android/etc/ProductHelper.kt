/*
 * Builds Google Play Billing product queries from a comma-separated ID list and flattens the
 * returned ProductDetails into a JSON string. codesToProducts produces the product list for a
 * QueryProductDetailsParams request, and productDetailsToString serializes each ProductDetails
 * that comes back. For subscriptions, the first pricing phase of the plan without an offer fills
 * the top-level object, and each offer's first phase goes into a "discounts" array. Both are
 * stateless companion functions.
 */
package email.clean.android.etc

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProductHelper {
    companion object Helper {
        fun codesToProducts(
            codes: String,
            type: String
        ): List<QueryProductDetailsParams.Product> {
            val products = ArrayList<QueryProductDetailsParams.Product>(10)
            // The split does not trim, so "a, b" yields the ID " b", and an empty string yields a
            // single product with an empty ID. The capacity of 10 is only an initial size, so
            // longer lists simply grow.
            for (code in codes.split(",")) {
                products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(code)
                        .setProductType(type)
                        .build()
                )
            }
            return products
        }

        /**
         * Any JSONObject.put failure propagates to the caller rather than being caught here.
         */
        @Throws(JSONException::class)
        fun productDetailsToString(details: ProductDetails): String {
            val product = JSONObject()
            val discountObjList = JSONArray()
            product.put("productId", details.productId)
            product.put("type", details.productType)
            product.put("title", details.title)
            product.put("name", details.name)
            product.put("description", details.description)
            // This is null for products without subscription offers, so such products get only the
            // identity fields plus an empty "discounts" array.
            details.subscriptionOfferDetails?.let {
                for (subscriptionOfferDetails in it) {
                    val basePlanId = subscriptionOfferDetails.basePlanId
                    val offerId = subscriptionOfferDetails.offerId
                    with(subscriptionOfferDetails.pricingPhases) {
                        pricingPhaseList.apply {
                            // Only the first pricing phase of each entry is read; any later phases
                            // are ignored.
                            if (size > 0) {
                                with(this[0]) {
                                    // Offers go into "discounts"; the base plan fills the product itself
                                    if (offerId != null) {
                                        val discountObj = JSONObject()
                                        discountObj.put("offerId", offerId)
                                        discountObj.put("basePlanId", basePlanId)
                                        discountObj.put("price", formattedPrice)
                                        discountObj.put(
                                            "price_amount_micros",
                                            priceAmountMicros
                                        )
                                        discountObj.put(
                                            "price_currency_code",
                                            priceCurrencyCode
                                        )
                                        discountObj.put("subscriptionPeriod", billingPeriod)
                                        discountObjList.put(discountObj)
                                    } else {
                                        // If several entries have a null offerId, each one
                                        // overwrites these keys, so the last one wins.
                                        product.put("basePlanId", basePlanId)
                                        product.put("price", formattedPrice)
                                        product.put("price_amount_micros", priceAmountMicros)
                                        product.put("price_currency_code", priceCurrencyCode)
                                        product.put("subscriptionPeriod", billingPeriod)
                                        product.put("skuDetailsToken", subscriptionOfferDetails.offerToken)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // "discounts" is always written, even as an empty array.
            product.put("discounts", discountObjList)
            return product.toString()
        }
    }
}
