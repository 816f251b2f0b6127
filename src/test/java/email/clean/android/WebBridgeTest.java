/*
 * Robolectric tests for the JavaScript bridge that MainFragment registers on its WebView under the
 * name WebBridge. Each call is made from a separate thread, as a page would make it. The page
 * helper runs one bridge call, drains the main looper and collects each javascript: URL the bridge
 * loads back into the WebView. The argument helper unpacks the JSON array passed in such a URL.
 * Billing runs against the stubbed BillingClient: each test fills its static catalogue, and start
 * resets it before the activity is built.
 */
package email.clean.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.google.firebase.messaging.FirebaseMessaging;

import email.clean.android.etc.WebBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Jobs 7 to 16: the bridge that MainFragment registers, called from a thread of its own as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * This is a format template in which %s and %1$s both take the first argument.
     * String.format(PRODUCT, "a") gives productId "a" with offer tokens base-a and trial-a. The
     * first offer has no offerId and is the monthly base plan at 4990000 micros; the second is the
     * free one-week offer named trial.
     */
    private static final String PRODUCT = "{\"productId\":\"%s\",\"type\":\"subs\",\"title\":\"Pro\",\"name\":\"Pro\","
            + "\"description\":\"All\",\"subscriptionOfferDetails\":["
            + "{\"basePlanId\":\"monthly\",\"offerToken\":\"base-%1$s\",\"pricingPhases\":[{\"formattedPrice\":\"$4.99\","
            + "\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\"}]},"
            + "{\"basePlanId\":\"monthly\",\"offerId\":\"trial\",\"offerToken\":\"trial-%1$s\",\"pricingPhases\":"
            + "[{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1W\"}]}]}";

    private WebView webView;
    private WebBridge bridge;

    @Before
    public void start() throws Exception {
        // The stub's catalogue, owned purchases and launched flows are static, so they are cleared
        // before the activity is built and cannot carry over from an earlier test.
        BillingClient.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // The bridge is the same object the app registered, taken from the WebView's JavaScript
        // interfaces by the name "WebBridge".
        bridge = (WebBridge) shadowOf(webView).getJavascriptInterface("WebBridge");
    }

    /** Runs the call on a thread of its own, as the page does, and returns the URLs that the WebView loaded since. */
    private List<String> page(Consumer<WebBridge> call) throws InterruptedException {
        // join makes sure the bridge call itself has returned before the posted work is drained
        // below.
        Thread thread = new Thread(() -> call.accept(bridge));
        thread.start();
        thread.join();
        List<String> loaded = new ArrayList<>();
        // The starting value is whatever URL was loaded before the call, so only loads caused by
        // this call are collected.
        String last = shadowOf(webView).getLastLoadedUrl();
        // Tasks run one at a time so the URL can be sampled after each one. A task that loads
        // twice is recorded only by its last URL.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String url = shadowOf(webView).getLastLoadedUrl();
            // The comparison is by reference, so two loads of identical text are both counted,
            // while a task that loads nothing adds no entry.
            if (url != last) { // each loadUrl keeps a new String
                loaded.add(url);
                last = url;
            }
        }
        return loaded;
    }

    /**
     * This works only when the call has one argument that is a JSON array. For example,
     * "javascript:Checkout.validatePurchase([])" gives an empty array, and an array holding a
     * purchase JSON as a string gives that string at index 0.
     */
    private static JSONArray argument(String url, String function) throws Exception {
        String prefix = "javascript:" + function + "(";
        assertTrue(url, url.startsWith(prefix));
        return new JSONArray(url.substring(prefix.length(), url.length() - 1));
    }

    /**
     * The exact text is expected both after requestCapabilities and as the second load after a
     * product query.
     */
    private static final String CAPABILITIES =
            "javascript:Platform.setCapabilities({\"version\":\"3.0.0.7\",\"build\":3007,\"capabilities\":[\"discounts\",\"rating\"]})";

    @Test
    public void requestCapabilities() throws Exception {
        assertEquals(List.of(CAPABILITIES), page(WebBridge::requestCapabilities));
    }

    @Test
    public void requestPushToken() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token is read from the same FirebaseMessaging instance the app uses, and the page
        // must receive it quoted as a JS string.
        assertEquals(List.of("javascript:Checkout.savePushToken(\"" + token + "\")"), page(WebBridge::requestPushToken));
    }

    @Test
    public void requestProductInfoSendsFoundSkusThenCapabilities() throws Exception {
        BillingClient.addSkuDetails("{\"productId\":\"a\",\"type\":\"subs\",\"price\":\"$1\"}");
        BillingClient.addSkuDetails("{\"productId\":\"c\",\"type\":\"subs\",\"price\":\"$3\"}");
        // The catalogue holds a and c, but only a and b are asked for. So only a is found, and b,
        // which is missing, adds nothing. The result is one setProductInfo load with one product,
        // followed by the capabilities load.
        List<String> loaded = page(b -> b.requestProductInfo("a,b"));
        assertEquals(2, loaded.size());
        JSONArray products = argument(loaded.get(0), "Checkout.setProductInfo");
        assertEquals(1, products.length());
        // Each array element is itself a JSON string, so it is parsed a second time to read its
        // fields.
        assertEquals("$1", new JSONObject(products.getString(0)).getString("price"));
        assertEquals(CAPABILITIES, loaded.get(1));
    }

    @Test
    public void requestProductInfoWithOffersPutsBasePlanOnProductAndOffersUnderDiscounts() throws Exception {
        BillingClient.addProductDetails(String.format(PRODUCT, "a"));
        BillingClient.addProductDetails(String.format(PRODUCT, "b"));
        // For product b, the offer without an offerId supplies the price, the micros, the P1M
        // period and the base-b token. The trial offer goes alone into discounts, giving a list of
        // length 1.
        List<String> loaded = page(b -> b.requestProductInfoWithOffers("a,b"));
        JSONArray products = argument(loaded.get(0), "Checkout.setProductInfo");
        assertEquals(2, products.length());
        JSONObject b = new JSONObject(products.getString(1));
        assertEquals("b", b.getString("productId"));
        assertEquals("$4.99", b.getString("price"));
        assertEquals(4990000, b.getLong("price_amount_micros"));
        assertEquals("P1M", b.getString("subscriptionPeriod"));
        assertEquals("base-b", b.getString("skuDetailsToken"));
        JSONArray discounts = b.getJSONArray("discounts");
        assertEquals(1, discounts.length());
        assertEquals("trial", discounts.getJSONObject(0).getString("offerId"));
        assertEquals("P1W", discounts.getJSONObject(0).getString("subscriptionPeriod"));
    }

    @Test
    public void startPurchaseLaunchesOneSkuFlowWithUpdateParamsOnlyForOldToken() throws Exception {
        BillingClient.addSkuDetails("{\"productId\":\"a\",\"type\":\"subs\"}");
        // With an empty old token, a flow is launched with no update params.
        page(b -> b.startPurchase("a", "account-1", ""));
        // A non-empty old token adds update params, with the prorated immediate-charge mode.
        page(b -> b.startPurchase("a", "account-1", "old-token"));
        // An unknown SKU launches no flow, so only two flows are recorded.
        page(b -> b.startPurchase("unknown", "account-1", ""));

        List<BillingFlowParams> flows = BillingClient.getLaunchedFlows();
        assertEquals(2, flows.size());
        assertEquals("{\"productId\":\"a\",\"type\":\"subs\"}", flows.get(0).getSkuDetails().getOriginalJson());
        assertEquals("account-1", flows.get(0).getObfuscatedAccountId());
        assertNull(flows.get(0).getSubscriptionUpdateParams());
        assertEquals("old-token", flows.get(1).getSubscriptionUpdateParams().getOldPurchaseToken());
        assertEquals(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE,
                flows.get(1).getSubscriptionUpdateParams().getProrationMode());
    }

    @Test
    public void startPurchaseWithOfferPicksBasePlanOrNamedOfferAndNoFlowForUnknownOffer() throws Exception {
        BillingClient.addProductDetails(String.format(PRODUCT, "a"));
        // The three-argument form names no offer and buys the base plan with token base-a.
        page(b -> b.startPurchaseWithOffer("a", "account-1", ""));
        // Naming offer "trial" picks the trial-a token.
        page(b -> b.startPurchaseWithOffer("a", "account-1", "old-token", "trial"));
        // An offer id that matches nothing launches no flow, leaving two.
        page(b -> b.startPurchaseWithOffer("a", "account-1", "", "missing"));

        List<BillingFlowParams> flows = BillingClient.getLaunchedFlows();
        assertEquals(2, flows.size());
        BillingFlowParams.ProductDetailsParams base = flows.get(0).getProductDetailsParamsList().get(0);
        assertEquals("a", base.getProductDetails().getProductId());
        assertEquals("base-a", base.getOfferToken());
        assertEquals("account-1", flows.get(0).getObfuscatedAccountId());
        assertNull(flows.get(0).getSubscriptionUpdateParams());
        assertEquals("trial-a", flows.get(1).getProductDetailsParamsList().get(0).getOfferToken());
        assertEquals("old-token", flows.get(1).getSubscriptionUpdateParams().getOldPurchaseToken());
    }

    @Test
    public void completedPurchaseIsAcknowledgedWhenPurchasedAndSentToPage() throws Exception {
        BillingClient.addSkuDetails("{\"productId\":\"a\",\"type\":\"subs\"}");
        // The stub ends every launched flow as USER_CANCELED with no purchase, so the page is sent
        // nothing.
        assertEquals(List.of(), page(b -> b.startPurchase("a", "account-1", "")));

        String purchased = "{\"productId\":\"a\",\"purchaseToken\":\"t1\",\"purchaseState\":1}";
        // completePurchase calls the purchase listener directly, and the last URL is read right
        // after with no looper drain.
        BillingClient.completePurchase(purchased);
        assertEquals(purchased, argument(shadowOf(webView).getLastLoadedUrl(), "Checkout.validatePurchase").getString(0));
        // purchaseState 1 is a completed purchase and is acknowledged once. Below, purchaseState 2
        // (pending) still reaches the page, but the acknowledge log count stays at 1.
        assertEquals(1, ShadowLog.getLogsForTag("Acknowledge purchase").size());

        String pending = "{\"productId\":\"a\",\"purchaseToken\":\"t2\",\"purchaseState\":2}";
        BillingClient.completePurchase(pending);
        assertEquals(pending, argument(shadowOf(webView).getLastLoadedUrl(), "Checkout.validatePurchase").getString(0));
        assertEquals(1, ShadowLog.getLogsForTag("Acknowledge purchase").size());
    }

    @Test
    public void restorePurchaseAnswersOnlyOnceConnected() throws Exception {
        // Nothing has connected billing yet, so restorePurchase must answer nothing at all rather
        // than an empty list.
        assertEquals(List.of(), page(WebBridge::restorePurchase));

        // A product query connects the billing client first. After it, restore answers with an
        // empty array because nothing is owned.
        page(b -> b.requestProductInfo("a"));
        assertEquals(List.of("javascript:Checkout.validatePurchase([])"), page(WebBridge::restorePurchase));

        BillingClient.addSkuDetails("{\"productId\":\"a\",\"type\":\"subs\"}");
        page(b -> b.startPurchase("a", "account-1", ""));
        BillingClient.completePurchase("{\"productId\":\"a\",\"purchaseToken\":\"t1\",\"purchaseState\":1}");
        // The completed purchase is now in the stub's owned list, so restore returns it with its
        // token t1.
        JSONArray owned = argument(page(WebBridge::restorePurchase).get(0), "Checkout.validatePurchase");
        assertEquals("t1", new JSONObject(owned.getString(0)).getString("purchaseToken"));
    }

    @Test
    public void firebaseLogEventKeepsPlainParamsAndLogsEventOnBadJson() throws Exception {
        // 3 fits an int, but 12345678901 exceeds the int range and must be logged as a Long. The
        // nested object o and the array a produce no parameter line.
        page(b -> b.firebaseLogEvent("signup", "{\"s\":\"x\",\"i\":3,\"l\":12345678901,\"d\":1.5,\"b\":true,\"o\":{\"k\":1},\"a\":[1]}"));
        // Text that is not JSON still logs the event name, but with no parameter lines.
        page(b -> b.firebaseLogEvent("broken", "not json"));
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(item -> logged.add(item.msg));
        // The logs are sorted before comparing, so the test does not depend on the order the
        // parameters are logged in.
        logged.sort(null);
        assertEquals(List.of("Event: broken", "Event: signup", "signup: b=true (Boolean)", "signup: d=1.5 (Double)",
                "signup: i=3 (Integer)", "signup: l=12345678901 (Long)", "signup: s=x (String)"), logged);
    }

    @Test
    public void showRatingPopupRequestsAndLaunchesReviewFlow() throws Exception {
        page(WebBridge::showRatingPopup);
        assertEquals("Review flow completed", ShadowLog.getLogsForTag("Rating").get(0).msg);
    }
}
