// Stand-in for androidx.webkit, which no registry serves: only the members the app calls.
package androidx.webkit;

import android.webkit.CookieManager;

public final class Profile {
    private final String name;

    Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The cookie store is the WebView provider's, a device part: this hands on to the host's. */
    public CookieManager getCookieManager() {
        // Every profile here shares the global cookie store; real androidx.webkit profiles each
        // keep their own.
        return CookieManager.getInstance();
    }
}
