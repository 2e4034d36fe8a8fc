// Stand-in for androidx.webkit, which no registry serves: only the members the app calls.
package androidx.webkit;

import android.webkit.WebView;

public final class WebViewFeature {
    public static final String MULTI_PROFILE = "MULTI_PROFILE";

    private WebViewFeature() {
    }

    /** Profiles are supported wherever the device has a WebView provider; nothing else is. */
    public static boolean isFeatureSupported(String feature) {
        // Any provider means MULTI_PROFILE support and other features none; androidx.webkit asks
        // the provider.
        return MULTI_PROFILE.equals(feature) && WebView.getCurrentWebViewPackage() != null;
    }
}
