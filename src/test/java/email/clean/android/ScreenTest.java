/*
 * Robolectric tests that start MainActivity from different intents and check the WebView that
 * MainFragment shows: the URL it loads first, its settings, where its links go, and how window
 * insets reach the page and its layout. Each test calls start, which builds the activity with the
 * intent and returns the web_view. The test then acts on that view through Robolectric shadows.
 */
package email.clean.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** Jobs 1 to 6: MainActivity started as Android starts it, with MainFragment in it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Every expected URL is built on this base, and cookies are read back for it, so it must match
     * the host the app loads.
     */
    private static final String APP_URL = "https://android-native.webapp.example/";

    private MainActivity activity;

    /**
     * setup() runs the activity through create, start and resume, so MainFragment's views exist
     * when this returns. The activity is kept in a field because the link test reads the intents
     * it started.
     */
    private WebView start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity.findViewById(R.id.web_view);
    }

    /**
     * The insets are dispatched to the WebView's parent so they travel down the view tree from
     * there, as they would from the window, and reach whichever view the app listens on.
     */
    private static void dispatchInsets(WebView webView, int type, Insets insets) {
        ViewCompat.dispatchApplyWindowInsets((View) webView.getParent(),
                new WindowInsetsCompat.Builder().setInsets(type, insets).build());
    }

    /** Records what the app sets; Robolectric's WebView shadow keeps nothing of it. */
    @Implements(WebView.class)
    public static class DebuggingShadowWebView extends ShadowWebView {
        /**
         * This stays null until the app calls the static setter, so the assertEquals(false, ...)
         * check fails both when debugging is enabled and when no call is made at all.
         */
        static Boolean debuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debuggingEnabled = enabled;
        }
    }

    @Test
    @Config(qualifiers = "xhdpi", shadows = DebuggingShadowWebView.class)
    public void startLoadsAppWithSafeAreaHeadersAndCookies() {
        WebView webView = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        // No insets have been dispatched before the first load, so both safe-area headers start at
        // "0".
        assertEquals("0", headers.get("x-safe-area-inset-top"));
        assertEquals("0", headers.get("x-safe-area-inset-bottom"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(false, DebuggingShadowWebView.debuggingEnabled); // a release build is not debuggable

        // With the xhdpi qualifier the density is 2, so the 48 px top and 96 px bottom system-bar
        // insets must appear as 24 and 48 in the cookies. The conversion from pixels happens
        // before the values are written.
        dispatchInsets(webView, WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96));
        String cookies = CookieManager.getInstance().getCookie(APP_URL);
        assertTrue(cookies, cookies.contains("x_safe_area_inset_top=24"));
        assertTrue(cookies, cookies.contains("x_safe_area_inset_bottom=48"));
    }

    @Test
    public void oauthReturnLoadsHttpsFormOnlyForAppHost() {
        WebView webView = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("webapp://android-native.webapp.example/auth?provider=gmail&code=1")));
        assertEquals(APP_URL + "auth?provider=gmail&embed=true&code=1", shadowOf(webView).getLastLoadedUrl());

        webView = start(new Intent(Intent.ACTION_VIEW, Uri.parse("webapp://other.example/auth?provider=gmail")));
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notificationOpensInternalUrl() {
        // The internalURL extra, as a notification would send it, is appended to the app URL as a
        // relative path.
        WebView webView = start(new Intent(Intent.ACTION_MAIN).putExtra("internalURL", "mail/inbox/42"));
        assertEquals(APP_URL + "mail/inbox/42", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void thirdPartyLinksOpenInCustomTabAndAppLinksStay() {
        WebView webView = start(new Intent(Intent.ACTION_MAIN));
        // This includes webapp.example/pricing: only the android-native subdomain counts as the
        // app, so the bare domain is external.
        String[] external = {"https://accounts.google.com/o", "https://mail.google.com/m",
                "https://login.microsoftonline.com/l", "https://outlook.live.com/o",
                "https://api.login.yahoo.com/y", "https://api.login.aol.com/a", "https://webapp.example/pricing",
                "mailto:someone@example.com", "https://icloud.com/settings", "https://vimeo.com/1", "https://other.example/page"};
        // For each URL the client must claim the load by returning true and start exactly one
        // ACTION_VIEW intent carrying that same URL. getNextStartedActivity removes that intent,
        // so the next iteration sees only its own.
        for (String url : external) {
            assertTrue(url, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // The earlier loop already took every started intent, so a null here proves the app URL
        // started none. Returning false lets the WebView load it in place.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(APP_URL + "mail")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void keyboardInsetBecomesWebViewBottomMargin() {
        WebView webView = start(new Intent(Intent.ACTION_MAIN));
        dispatchInsets(webView, WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300));
        // The keyboard inset is read back as a ConstraintLayout margin, so this test also requires
        // the WebView to sit directly in a ConstraintLayout.
        assertEquals(300, ((ConstraintLayout.LayoutParams) webView.getLayoutParams()).bottomMargin);
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeForcesDarkWebView() {
        WebView webView = start(new Intent(Intent.ACTION_MAIN));
        // The night qualifier puts the configuration in dark mode, which must switch the WebView's
        // force-dark setting on.
        assertEquals(WebSettings.FORCE_DARK_ON, webView.getSettings().getForceDark());
    }

    /**
     * This builds a main-frame GET request with a user gesture and no headers, in which only the
     * URL varies, for calling shouldOverrideUrlLoading directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
