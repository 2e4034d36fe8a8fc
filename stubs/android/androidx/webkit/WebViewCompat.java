// Stand-in for androidx.webkit, which no registry serves: only the members the app calls.
package androidx.webkit;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private static final Map<String, Profile> PROFILES = new HashMap<>();
    private static final Map<WebView, Profile> VIEW_PROFILES = new WeakHashMap<>();

    private WebViewCompat() {
    }

    /** Gives the WebView the profile of that name, one profile object per name. */
    public static void setProfile(WebView webView, String profileName) {
        // This stub checks nothing; androidx.webkit throws UnsupportedOperationException when
        // MULTI_PROFILE is unsupported.
        VIEW_PROFILES.put(webView, PROFILES.computeIfAbsent(profileName, Profile::new));
    }

    /** The profile that setProfile gave the WebView. */
    public static Profile getProfile(WebView webView) {
        return VIEW_PROFILES.get(webView);
    }
}
