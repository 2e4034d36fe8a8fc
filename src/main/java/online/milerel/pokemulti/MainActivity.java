/*
 * Runs four copies of the same game page side by side, each in a WebView bound to its own named
 * WebView profile so that every account keeps separate cookies and storage. onCreate first checks
 * the local license, then builds a toolbar and a 2x2 GridLayout of AccountPane cards. While the
 * activity is resumed, a main-thread Handler re-checks the license every minute and sends the user
 * to ActivationActivity when the check fails. Each pane's clients inject layout CSS and a
 * storage-sync script on page events, and they turn window.open into a full-screen dialog that
 * shares the opener's profile. The panes list ties these parts together: grid and maximize
 * toggling, the bulk enter and reload buttons, back handling, and the lifecycle hooks that persist
 * sessions and destroy views all iterate it.
 */
package online.milerel.pokemulti;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Every pane loads this same address; only the profile differs between panes.
     */
    private static final String GAME_URL = "https://game.example/play";
    /**
     * addAccountPane places panes two per row, so a count of 4 fills rows 0-1 of a two-column
     * grid.
     */
    private static final int ACCOUNT_COUNT = 4;
    private static final long LICENSE_CHECK_INTERVAL_MS = 60_000L;

    /**
     * Filled in index order by addAccountPane. showGrid re-adds cards from this list, and the
     * lifecycle methods iterate it to persist sessions and destroy views.
     */
    private final List<AccountPane> panes = new ArrayList<>();
    /**
     * A dialog is added after it is shown and removed by its own dismiss listener, so this holds
     * only popups still open.
     */
    private final List<Dialog> popupDialogs = new ArrayList<>();
    /**
     * Bound to the main looper, so licenseCheck runs on the UI thread where it calls isFinishing
     * and starts activities.
     */
    private final Handler licenseHandler =
            new Handler(Looper.getMainLooper());
    private LicenseManager licenseManager;
    private GridLayout accountGrid;
    private View mainToolbar;
    /**
     * Non-null only while one pane fills the grid. Back handling and the maximize button use it to
     * choose between restoring the grid and other actions.
     */
    private AccountPane maximizedPane;
    /**
     * Makes returnToActivation start the activation screen once, even if onCreate, onResume and
     * licenseCheck all find the license invalid.
     */
    private boolean licenseRedirectStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        licenseManager = new LicenseManager(this);
        // The check runs before setContentView, so an unlicensed start never inflates the layout
        // or creates a WebView.
        if (!licenseManager.hasValidLocalLicense()) {
            returnToActivation();
            return;
        }

        // Keeps the screen on so that all four sessions stay visible without user input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enableImmersiveMode();
        setContentView(R.layout.activity_main);

        mainToolbar = findViewById(R.id.mainToolbar);
        accountGrid = findViewById(R.id.accountGrid);
        findViewById(R.id.enterAllButton).setOnClickListener(v -> enterAll());
        findViewById(R.id.reloadAllButton).setOnClickListener(v -> reloadAll());
        findViewById(R.id.gridButton).setOnClickListener(v -> showGrid());

        // Without profile support the panes are not built, and only a dialog that closes the
        // activity is shown. The toolbar buttons stay wired but act on an empty panes list, and
        // the back callback below is never registered.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            showUnsupportedMessage();
            return;
        }

        // Each index maps to row index/2 and column index%2; for example, index 3 goes to row 1,
        // column 1.
        for (int index = 0; index < ACCOUNT_COUNT; index++) {
            addAccountPane(index);
        }

        // Back is handled in this order: leave the maximized view, then go back in the focused
        // pane's history, otherwise close the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (maximizedPane != null) {
                    showGrid();
                    return;
                }
                for (AccountPane pane : panes) {
                    // Only the focused WebView is checked. If no pane has focus, or the focused
                    // pane has no history, back finishes the activity even when other panes could
                    // go back.
                    if (pane.webView.hasFocus() && pane.webView.canGoBack()) {
                        pane.webView.goBack();
                        return;
                    }
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks on every return to the foreground, so a license that lapsed while the activity
        // was paused is caught before the timer is re-armed.
        if (licenseManager != null && !licenseManager.hasValidLocalLicense()) {
            returnToActivation();
            return;
        }
        // Removing first keeps at most one pending licenseCheck instead of stacking a new one on
        // each resume.
        licenseHandler.removeCallbacks(licenseCheck);
        licenseHandler.postDelayed(licenseCheck, LICENSE_CHECK_INTERVAL_MS);
    }

    /**
     * Starts ActivationActivity with CLEAR_TOP and SINGLE_TOP, which reuse an existing instance of
     * it in the task, then finishes this activity.
     */
    private void returnToActivation() {
        if (licenseRedirectStarted) return;
        licenseRedirectStarted = true;
        Intent intent = new Intent(this, ActivationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Reschedules itself every interval. The chain stops when the license fails, when the activity
     * is finishing or destroyed, or when onPause or onDestroy removes the pending callback.
     */
    private final Runnable licenseCheck = new Runnable() {
        @Override
        public void run() {
            if (licenseManager == null || isFinishing() || isDestroyed()) return;
            if (!licenseManager.hasValidLocalLicense()) {
                returnToActivation();
                return;
            }
            licenseHandler.postDelayed(this, LICENSE_CHECK_INTERVAL_MS);
        }
    };

    /**
     * Hides the status and navigation bars in sticky immersive mode. onWindowFocusChanged
     * re-applies the flags whenever the window regains focus, for example after a popup dialog
     * closes.
     */
    private void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enableImmersiveMode();
    }

    /**
     * The dialog cannot be cancelled, so its button, which finishes the activity, is the only way
     * out.
     */
    private void showUnsupportedMessage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.unsupported_title)
                .setMessage(R.string.unsupported_message)
                .setCancelable(false)
                .setPositiveButton("Fechar", (dialog, which) -> finish())
                .show();
    }

    /**
     * Builds one card: a 24dp header holding a status dot, the title, a progress bar and reload
     * and maximize buttons, above a WebView that fills the rest. The method then registers the
     * pane and starts loading the game.
     */
    private void addAccountPane(int index) {
        int row = index / 2;
        int column = index % 2;
        int visibleNumber = index + 1;
        // The profile name comes from the 1-based number, so index 2 gives poke_multi_account_3.
        // Changing this scheme would bind panes to different profiles, and their stored logins
        // would no longer be used.
        String profileName = "poke_multi_account_" + visibleNumber;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.panel_border);
        accountGrid.addView(card, buildGridParams(row, column));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(dp(5), 0, dp(1), 0);
        header.setBackgroundResource(R.drawable.header_background);
        // The header has a fixed 24dp height, and the content view below takes the remaining
        // height.
        card.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));

        TextView marker = new TextView(this);
        marker.setText("●");
        marker.setTextColor(getColor(R.color.pm_green));
        marker.setTextSize(8f);
        header.addView(marker, new LinearLayout.LayoutParams(dp(12), LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText(getString(R.string.account_title, visibleNumber));
        title.setTextColor(getColor(R.color.pm_text));
        title.setTextSize(10f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        // Zero width with weight 1 lets the title take the free space, which pushes the progress
        // bar and buttons to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // Stays hidden until onProgressChanged reports a value under 100.
        progress.setVisibility(View.GONE);
        header.addView(progress, new LinearLayout.LayoutParams(dp(38), dp(2)));

        Button reloadButton = compactButton("↻");
        Button maximizeButton = compactButton("⛶");
        header.addView(reloadButton);
        header.addView(maximizeButton);

        FrameLayout content = new FrameLayout(this);
        // Zero height with weight 1 makes the content fill whatever height the header leaves in
        // the card.
        card.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        WebView webView = createProfileWebView(profileName, progress);
        content.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        AccountPane pane = new AccountPane(
                index, row, column, profileName, card, header, webView, maximizeButton);
        panes.add(pane);

        reloadButton.setOnClickListener(v -> webView.reload());
        // The lambda captures this pane, so the button toggles between maximizing this pane and
        // restoring the grid.
        maximizeButton.setOnClickListener(v -> toggleMaximize(pane));
        webView.loadUrl(GAME_URL);
    }

    /**
     * Creates a WebView and binds it to the named profile before any settings or loads are
     * applied. Both panes and popups use this method, so a popup shares the cookies and storage of
     * the pane that opened it.
     */
    private WebView createProfileWebView(String profileName, ProgressBar progress) {
        WebView webView = new WebView(this);
        // Throws rather than fall back to the shared default profile. onCreate checks the same
        // feature first, so panes only reach this point when profiles are supported.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            throw new UnsupportedOperationException("MULTI_PROFILE indisponível");
        }
        WebViewCompat.setProfile(webView, profileName);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Together with multiple-window support, this routes window.open to onCreateWindow instead
        // of loading the new page in the same view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setOffscreenPreRaster(false);
        settings.setGeolocationEnabled(false);

        // Uses this profile's cookie manager rather than the process-wide one, so each account's
        // cookie settings apply to its own store.
        CookieManager cookies =
                WebViewCompat.getProfile(webView).getCookieManager();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setBackgroundColor(getColor(R.color.pm_background));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Renderer priority stays bound to the app's importance. Passing false keeps that priority
        // even when the view is not visible, which covers panes detached while another pane is
        // maximized.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, false);
        webView.setWebViewClient(new SafeWebViewClient());
        webView.setWebChromeClient(new PopupWebChromeClient(profileName, progress));
        return webView;
    }

    /**
     * Injects the mobile tweaks both at first visible paint and at load completion, and persists
     * sessions after each load. The injected script checks for its own style element, observer and
     * timer, so the second run per page adds no duplicates.
     */
    private final class SafeWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            applyMobileTweaks(view);
            persistSessions();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            applyMobileTweaks(view);
        }

        /**
         * Non-web schemes are handed to the system and never loaded in the WebView, while
         * returning false lets http and https load in place. A URI with no scheme also takes the
         * system branch, because equalsIgnoreCase(null) is false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                    // Any failure to start an activity, such as no app handling the scheme, shows
                    // a toast instead of propagating.
                    Toast.makeText(MainActivity.this, "Não foi possível abrir este link.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Drives one progress bar, either a pane's or a popup's, and turns each window.open into a
     * full-screen dialog that holds a new WebView under the same profile.
     */
    private class PopupWebChromeClient extends WebChromeClient {
        private final String profileName;
        private final ProgressBar progress;

        PopupWebChromeClient(String profileName, ProgressBar progress) {
            this.profileName = profileName;
            this.progress = progress;
        }

        @Override
        public void onProgressChanged(WebView view, int value) {
            progress.setProgress(value);
            // The bar stays visible below 100 and hides at 100; for example, a value of 45 shows
            // it partly filled, and 100 hides it.
            progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
        }

        /**
         * Returning true, after the transport is filled and resultMsg is sent, tells the WebView
         * that the popup window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Dialog popupDialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_NoActionBar);
            FrameLayout root = new FrameLayout(MainActivity.this);
            ProgressBar progressBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);

            WebView popupView = createProfileWebView(profileName, progressBar);
            // Replaces the client that createProfileWebView set. The subclass keeps progress
            // updates and nested popups and adds window.close handling, which closes the dialog.
            popupView.setWebChromeClient(new PopupWebChromeClient(profileName, progressBar) {
                @Override
                public void onCloseWindow(WebView closingWebView) {
                    closingWebView.destroy();
                    popupDialog.dismiss();
                }
            });
            root.addView(popupView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, dp(4));
            progressParams.gravity = Gravity.TOP;
            root.addView(progressBar, progressParams);

            popupDialog.setContentView(root);
            // A dismiss from any cause, whether back, window.close or onDestroy, unregisters the
            // dialog and destroys its WebView.
            popupDialog.setOnDismissListener(dismissed -> {
                popupDialogs.remove(popupDialog);
                popupView.destroy();
            });
            // The window size is set after show so that the popup covers the whole screen.
            popupDialog.show();
            popupDialogs.add(popupDialog);
            Window window = popupDialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }

            // resultMsg.obj carries the transport supplied by the WebView. The popup view must be
            // set on it before sendToTarget, or the opener receives no window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupView);
            resultMsg.sendToTarget();
            return true;
        }
    }

    /**
     * Builds a small symbol button with a fixed size of 30x24dp.
     */
    private Button compactButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(12f);
        button.setTextColor(getColor(R.color.pm_text));
        button.setAllCaps(false);
        // Clears both the TextView and the View minimum widths, so the button's default minimums
        // do not widen it beyond the fixed size.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(30), dp(24)));
        return button;
    }

    /**
     * Weight 1 on both specs, with width and height 0, splits the grid evenly, so each card gets
     * an equal cell minus a 1dp margin on every side.
     */
    private GridLayout.LayoutParams buildGridParams(int row, int column) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.rowSpec = GridLayout.spec(row, 1, 1f);
        params.columnSpec = GridLayout.spec(column, 1, 1f);
        params.width = 0;
        params.height = 0;
        params.setMargins(dp(1), dp(1), dp(1), dp(1));
        return params;
    }

    /**
     * Clicking the maximize button of the pane that is already maximized restores the grid; on any
     * other pane it maximizes that pane.
     */
    private void toggleMaximize(AccountPane pane) {
        if (maximizedPane == pane) {
            showGrid();
            return;
        }
        maximize(pane);
    }

    /**
     * Other cards are only detached from the grid, not destroyed, so their WebViews keep their
     * pages until showGrid re-adds them. The chosen card spans 2 rows and 2 columns from cell
     * (0,0), covering the whole grid.
     */
    private void maximize(AccountPane pane) {
        maximizedPane = pane;
        mainToolbar.setVisibility(View.GONE);
        accountGrid.removeAllViews();

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.rowSpec = GridLayout.spec(0, 2, 1f);
        params.columnSpec = GridLayout.spec(0, 2, 1f);
        params.width = 0;
        params.height = 0;
        params.setMargins(dp(1), dp(1), dp(1), dp(1));
        accountGrid.addView(pane.card, params);
        pane.maximizeButton.setText("▦");
        accountGrid.requestLayout();
    }

    /**
     * Re-adds every card in panes order to its stored cell and resets the maximize glyph. The
     * toolbar grid button also calls this when nothing is maximized, in which case it rebuilds the
     * same layout.
     */
    private void showGrid() {
        maximizedPane = null;
        mainToolbar.setVisibility(View.VISIBLE);
        accountGrid.removeAllViews();
        for (AccountPane pane : panes) {
            pane.card.setVisibility(View.VISIBLE);
            pane.maximizeButton.setText("⛶");
            accountGrid.addView(pane.card, buildGridParams(pane.row, pane.column));
        }
        accountGrid.requestLayout();
    }

    /**
     * In each pane, clicks the first visible, enabled button-like element whose label matches an
     * enter or play word exactly. Failing that, it clicks one whose label starts with entrar and
     * names no social login provider. Sessions are persisted at 1.8s and 5s so that logins
     * completing after the click are also saved.
     */
    private void enterAll() {
        // clean() lowercases, splits accents with NFD and drops combining marks in U+0300-U+036F,
        // so accented and capitalised labels compare equal to the plain words.
        String script = "(function(){const clean=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').trim();"
                + "const visible=e=>{const r=e.getBoundingClientRect();const s=getComputedStyle(e);return r.width>0&&r.height>0&&s.display!=='none'&&s.visibility!=='hidden';};"
                + "const els=[...document.querySelectorAll('button,a,[role=button],input[type=submit]')].filter(e=>visible(e)&&!e.disabled);"
                + "const label=e=>clean(e.innerText||e.value||e.getAttribute('aria-label'));"
                + "let b=els.find(e=>['entrar','entrar no jogo','jogar','play'].includes(label(e)));"
                + "if(!b)b=els.find(e=>label(e).startsWith('entrar')&&!/google|facebook|apple/.test(label(e)));"
                + "if(b){b.click();return true;}return false;})();";
        for (int i = 0; i < panes.size(); i++) {
            WebView view = panes.get(i).webView;
            // Calls are staggered 180ms apart per pane; for example, the pane at index 3 runs at
            // 540ms.
            view.postDelayed(() -> view.evaluateJavascript(script, null), i * 180L);
        }
        accountGrid.postDelayed(this::persistSessions, 1_800L);
        accountGrid.postDelayed(this::persistSessions, 5_000L);
        Toast.makeText(this, "Comando enviado às quatro contas", Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing without profile support. Otherwise, for each pane it copies the session token
     * into localStorage and flushes that profile's cookies to persistent storage.
     */
    private void persistSessions() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            return;
        }
        for (AccountPane pane : panes) {
            try {
                // Copy the session tokens into localStorage so they outlive the page session.
                pane.webView.evaluateJavascript(
                        "(function(){const k='pokeweb:tokens';const v=sessionStorage.getItem(k);"
                                + "if(v)localStorage.setItem(k,v);})();",
                        null);
                // An IllegalStateException from one pane is swallowed, so the loop still reaches
                // the remaining panes.
                WebViewCompat.getProfile(pane.webView).getCookieManager().flush();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Adds a style element once per page, keyed by its id. It then tags joystick-like elements,
     * the scrollable part of one helper panel, and game docks with an open menu, using data
     * attributes that the CSS targets. One MutationObserver per window re-syncs the menus on every
     * mutation and batches the heavier tagging into a single pass 120ms later. A 500ms timer
     * mirrors the session token into localStorage.
     */
    private void applyMobileTweaks(WebView view) {
        // The CSS sits inside a single-quoted JS string. The Java text \\\" yields \" in the
        // script, which JS reads as a plain double quote; an unescaped single quote here would end
        // the JS string.
        String css = "[data-poke-multi-joystick=\\\"true\\\"]{right:auto!important;left:12px!important;opacity:.62!important;"
                + "scale:.72!important;transform-origin:left bottom!important;touch-action:none!important;"
                + "pointer-events:auto!important;z-index:50!important;}"
                + "[data-poke-multi-scroll-panel=\\\"true\\\"]{max-height:calc(100vh - 8px)!important;"
                + "max-height:calc(100dvh - 8px)!important;overflow-y:auto!important;"
                + "overscroll-behavior:contain!important;touch-action:pan-y!important;"
                + "-webkit-overflow-scrolling:touch!important;}"
                + ".ha-window{top:4px!important;bottom:auto!important;min-height:0!important;"
                + "max-height:calc(100vh - 8px)!important;max-height:calc(100dvh - 8px)!important;"
                + "overflow-y:auto!important;overscroll-behavior:contain!important;"
                + "touch-action:pan-y!important;-webkit-overflow-scrolling:touch!important;"
                + "resize:none!important;}"
                + ".bp-window{max-height:calc(100vh - 8px)!important;max-height:calc(100dvh - 8px)!important;"
                + "overflow:hidden!important;}"
                + ".bp-window>.bp-body{display:flex!important;flex:1 1 auto!important;"
                + "flex-direction:column!important;min-height:0!important;overflow-y:auto!important;"
                + "overscroll-behavior:contain!important;-webkit-overflow-scrolling:touch!important;}"
                + ".bp-window>.bp-body>.bp-missions{flex:none!important;max-height:none!important;"
                + "overflow:visible!important;}.bp-window>.bp-body>.bp-track{flex:none!important;}"
                + ".game-dock[data-poke-multi-poke-open=true]{overflow:visible!important;z-index:60!important;}"
                + ".game-dock[data-poke-multi-poke-open=true] .dock-poke-wrap{overflow:visible!important;z-index:1000!important;}"
                + ".dock-poke-wrap>.dock-btn{touch-action:manipulation!important;"
                + "-webkit-tap-highlight-color:transparent!important;}"
                + ".game-dock[data-poke-multi-poke-open=true] .poke-menu{visibility:visible!important;"
                + "opacity:1!important;pointer-events:auto!important;z-index:1001!important;}";
        // mark() keeps only outermost matches, so a knob nested inside a joystick is not tagged on
        // its own. fixPanels() picks the matching panel with the fewest descendants, then picks
        // the first element that overflows by more than 8px. The __pokeMultiHadAuth flag makes
        // sync remove the localStorage copy only after a token that was seen disappears, not on
        // pages that never had one.
        String script = "(function(){if(!document.getElementById('poke-multi-mobile-style')){const s=document.createElement('style');"
                + "s.id='poke-multi-mobile-style';s.textContent='" + css + "';document.documentElement.appendChild(s);}"
                + "const mark=()=>{const q='[class*=joystick i],[id*=joystick i],[class*=analog i],[id*=analog i],[class*=nipple i],[id*=nipple i]';"
                + "const all=[...document.querySelectorAll(q)];const roots=all.filter(e=>!all.some(p=>p!==e&&p.contains(e)));"
                + "roots.forEach(e=>e.setAttribute('data-poke-multi-joystick','true'));};"
                + "const fixPanels=()=>{const panels=[...document.querySelectorAll('div,section,[role=dialog]')]"
                + ".filter(e=>{const t=e.innerText||'';return t.includes('Auto-Helper')&&t.includes('Auto-Revive')&&t.includes('Auto-Catch');})"
                + ".sort((a,b)=>a.querySelectorAll('*').length-b.querySelectorAll('*').length);const panel=panels[0];if(!panel)return;"
                + "const candidates=[panel,...panel.querySelectorAll('div,section,main')].filter(e=>e.scrollHeight>e.clientHeight+8);"
                + "const scroller=candidates[0]||panel;scroller.setAttribute('data-poke-multi-scroll-panel','true');};"
                + "const syncPokeMenus=()=>{document.querySelectorAll('.game-dock').forEach(dock=>{"
                + "if(dock.querySelector('.dock-poke-wrap .poke-menu'))dock.setAttribute('data-poke-multi-poke-open','true');"
                + "else dock.removeAttribute('data-poke-multi-poke-open');});};"
                + "mark();fixPanels();syncPokeMenus();"
                + "if(!window.__pokeMultiObserver){window.__pokeMultiObserver=new MutationObserver(()=>{"
                + "syncPokeMenus();if(window.__pokeMultiFixQueued)return;window.__pokeMultiFixQueued=true;"
                + "setTimeout(()=>{window.__pokeMultiFixQueued=false;mark();fixPanels();syncPokeMenus();},120);});"
                + "window.__pokeMultiObserver.observe(document.documentElement,{childList:true,subtree:true});}"
                + "const k='pokeweb:tokens';const sync=()=>{try{const v=sessionStorage.getItem(k);"
                + "if(v){localStorage.setItem(k,v);window.__pokeMultiHadAuth=true;}"
                + "else if(window.__pokeMultiHadAuth){localStorage.removeItem(k);window.__pokeMultiHadAuth=false;}}"
                + "catch(e){}};if(!window.__pokeMultiAuthSync){window.__pokeMultiHadAuth=!!sessionStorage.getItem(k);sync();"
                + "window.__pokeMultiAuthSync=setInterval(sync,500);}})();";
        view.evaluateJavascript(script, null);
    }

    /**
     * Reloads each pane in place, under the same profile.
     */
    private void reloadAll() {
        for (AccountPane pane : panes) {
            pane.webView.reload();
        }
        Toast.makeText(this, "Quatro contas recarregadas", Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels with rounding; for example, 24dp at density 2.75 gives 66px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onPause() {
        // Stops the periodic check while the activity is in the background; onResume re-arms it.
        licenseHandler.removeCallbacks(licenseCheck);
        persistSessions();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Persists again at stop, covering any page changes made after onPause.
        persistSessions();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Sessions are persisted before the loop below destroys the views that persistSessions
        // works on.
        licenseHandler.removeCallbacks(licenseCheck);
        persistSessions();
        for (AccountPane pane : panes) {
            pane.webView.stopLoading();
            pane.webView.destroy();
        }
        panes.clear();
        // Popups still open are dismissed too, which destroys their views.
        for (Dialog popupDialog : new ArrayList<>(popupDialogs)) {
            // Walks a copy of the list because each dismiss listener removes its dialog from
            // popupDialogs.
            popupDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Per-pane record. row and column give the cell that showGrid restores, and card is the view
     * moved between the grid and the maximized layout.
     */
    private static final class AccountPane {
        final int index;
        final int row;
        final int column;
        final String profileName;
        final View card;
        final View header;
        final WebView webView;
        final Button maximizeButton;

        AccountPane(int index, int row, int column, String profileName, View card, View header,
                    WebView webView, Button maximizeButton) {
            this.index = index;
            this.row = row;
            this.column = column;
            this.profileName = profileName;
            this.card = card;
            this.header = header;
            this.webView = webView;
            this.maximizeButton = maximizeButton;
        }
    }
}
