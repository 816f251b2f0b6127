/*
 * Hosts one WebView that shows the web app, exposes a JavaScript bridge to it, and passes the
 * system-bar safe-area insets to the page as cookies and as request headers. onCreateView inflates
 * the layout, sets up the WebView and the bridge, then registers an insets listener. The first
 * insets callback calls sendInitialRequest, so the page only loads once real inset values exist.
 * That request loads the default URL and then, if the launching intent carries a deep link, loads
 * the link instead. The navigation client keeps app-host pages inside the WebView and sends listed
 * hosts and other http(s) links to a Custom Tab.
 */
package email.clean.android.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import email.clean.android.R;
import email.clean.android.etc.Constants;
import email.clean.android.etc.WebBridge;

import java.util.HashMap;
import java.util.Map;

public class MainFragment extends Fragment  {

    /**
     * Assigned in onCreateView, so it is null before the view exists; getWebView returns that null
     * too.
     */
    private WebView mWebView;
    /**
     * Held in dp and refreshed on every insets dispatch; it stays 0 until the first callback, so
     * anything sent before then carries 0.
     */
    private int safeAreaInsetTop = 0;
    private int safeAreaInsetBottom = 0;
    /**
     * Flips to true at the end of sendInitialRequest; later insets callbacks, such as keyboard
     * show and hide, see it and do not reload the page.
     */
    private boolean isInitialRequestSent = false;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    public WebView getWebView() {
        return mWebView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        mWebView = view.findViewById(R.id.web_view);
        // Must follow the findViewById assignment, because setUpWebView dereferences mWebView.
        setUpWebView(); // Configures the webview

        WebBridge appInterface = new WebBridge(getActivity(), mWebView); // this class is responsible of interfacing with the server side app
        // Remote debugging is turned on only when the FLAG_DEBUGGABLE bit is set in the app's
        // flags.
        WebView.setWebContentsDebuggingEnabled((requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Page scripts reach the bridge object under the global name "WebBridge".
        mWebView.addJavascriptInterface(appInterface, "WebBridge");

        requestInsets(view); // setup the UI listener for capturing insets

        return view;
    }

    private void requestInsets(View view) {

        // Runs on each insets dispatch, for example on rotation or when the keyboard opens, not
        // only once.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {

            float density = getResources().getDisplayMetrics().density;

            // get the safe-area-inset
            Insets insetsSystemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int top = insetsSystemBars.top;
            int bottom = insetsSystemBars.bottom;

            // Converts pixels to dp by truncating: a 96 px top bar at density 3.0 gives 32.
            this.safeAreaInsetTop = (int) (top / density);
            this.safeAreaInsetBottom = (int) (bottom / density);

            // we can actually send insets even before sending initial request
            this.setSafeAreaCookies();

            Log.w("CEM", "Safe area insets: " + this.safeAreaInsetTop + " " + this.safeAreaInsetBottom);

            // send the initial request only once
            if (!this.isInitialRequestSent) {
                // Only the first callback gets here, because sendInitialRequest sets the flag.
                this.sendInitialRequest();
            }

            // setup margin when keyboard shows up
            Insets keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The cast requires the WebView's parent in fragment_main to be a ConstraintLayout;
            // any other parent throws ClassCastException.
            ConstraintLayout container = (ConstraintLayout) mWebView.getParent();
            ConstraintSet set = new ConstraintSet();

            set.clone(container);
            // The IME bottom is 0 while the keyboard is hidden, which puts the margin back to 0; a
            // keyboard 800 px tall gives an 800 px bottom margin.
            int margin = Math.max(keyboardInsets.bottom, 0);
            set.setMargin(mWebView.getId(), ConstraintSet.BOTTOM, margin);
            set.applyTo(container);

            // The insets are returned unconsumed so child views still receive them.
            return insets;
        });

    }

    private void setSafeAreaCookies() {
        // Skips the cookie write while the fragment is detached; the cookies are scoped to the
        // default app URL.
        if (getContext() != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(Constants.defaultAppURL, "x_safe_area_inset_top=" + this.safeAreaInsetTop);
            cookieManager.setCookie(Constants.defaultAppURL, "x_safe_area_inset_bottom=" + this.safeAreaInsetBottom);
        }
    }

    /**
     * These headers travel only on loadUrl calls that pass them; subresource requests and
     * deep-link loads get the inset values through the cookies alone.
     */
    private Map<String, String> getHeaders()
    {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-safe-area-inset-top", String.valueOf(this.safeAreaInsetTop));
        headers.put("x-safe-area-inset-bottom", String.valueOf(this.safeAreaInsetBottom));

        return headers;
    }

    private void sendInitialRequest() {

        // The default URL always starts loading first; a deep-link load below replaces it.
        mWebView.loadUrl(Constants.defaultAppURL, getHeaders());

        Activity activity = getActivity(); // Get a reference to the activity

        // Before loading the main page, we check intent to see if there is any information for deep linking
        if (activity != null) {
            Intent intent = activity.getIntent();

            if (Intent.ACTION_VIEW.equals(intent.getAction())) { /* if we resume app from the auth provider as oAuth redirect*/
                Log.w("CEM", "Captured reauth back in app");
                Uri uri = intent.getData();
                String targetUrl = String.valueOf(uri);
                targetUrl = targetUrl.replace("webapp:", "https:");
                targetUrl = targetUrl.replace("provider=gmail", "provider=gmail&embed=true");

                Log.w("CEM", targetUrl);
                // Only an https URL on the app host is loaded; any other result falls back to the
                // default URL with headers.
                if (isAppUrl(targetUrl)) {
                    mWebView.loadUrl(targetUrl);
                } else {
                    Log.w("CEM", "Loading default URL in webview");
                    mWebView.loadUrl(Constants.defaultAppURL, getHeaders());
                }
            }
            else if (!handleIntent(intent)) {
                // No redirect intent, load default URL
                Log.w("CEM", "Loading default URL in webview");
                mWebView.loadUrl(Constants.defaultAppURL, getHeaders());
            }
        }

        // Set even when there is no activity, so the listener never retries.
        this.isInitialRequestSent = true;
    }

    /**
     * Returns true only when the "internalURL" extra exists. It appends that extra to the default
     * URL, so "/inbox" loads defaultAppURL + "/inbox".
     */
    public Boolean handleIntent(Intent intent) {
        String internalURL = intent.getStringExtra("internalURL");
        if (internalURL != null) {

            Log.d("Notification", "Internal URL: " + internalURL);
            goTo(filterUrl(Constants.defaultAppURL + internalURL));

            return true;
        }

        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        WebSettings settings = mWebView.getSettings();
        // The JavaScript bridge registered in onCreateView depends on JavaScript being enabled.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true); // enable DOM storage
        // Force-dark is set only on API 29+ and only in night mode; otherwise the WebView default
        // stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int nightModeFlags = this.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    settings.setForceDark(WebSettings.FORCE_DARK_ON);
                    break;
            }
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load and opens a Custom Tab instead; returning false
                // lets the WebView load the URL. Non-http schemes other than mailto stay in the
                // WebView.
                String url = request.getUrl().toString();

                // Open Google, Microsoft and any other site but the app outside the webview, away from the bridge
                if (url.startsWith("https://accounts.google.com") ||
                        url.startsWith("https://mail.google.com") ||
                        url.startsWith("https://login.microsoftonline.com") ||
                        url.startsWith("https://outlook.live.com") ||
                        url.startsWith("https://api.login.yahoo.com") ||
                        url.startsWith("https://api.login.aol.com") ||
                        url.startsWith("https://webapp.example") ||
                        url.startsWith("mailto:") || /* mail links */
                        url.startsWith("https://icloud.com") || /* manage icloud */
                        url.startsWith("https://vimeo.com") ||
                        (url.startsWith("http") && !isAppUrl(url))
                ){
                    Log.w("CEM", url);
                    openExternal(view.getContext(), url); // open in a Custom Tab
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Rewrites the cookies before every resource request so they hold the latest
                // insets; returning null lets the WebView fetch the resource normally.
                setSafeAreaCookies();
                return null;
            }
        });

    }

    private void openExternal(Context context, String url) {
        // Builds a Custom Tab with default styling and launches the URL from the given context.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    private void goTo(String url) {
        mWebView.loadUrl(url);
    }

    private String filterUrl(String url) {
        // Returns its input unchanged.
        return url;
    }

    private boolean isAppUrl(String url) {
        Uri parsed = Uri.parse(url);
        return "https".equalsIgnoreCase(parsed.getScheme())
                && "android-native.webapp.example".equalsIgnoreCase(parsed.getHost());
    }

}
