/*
 * Drives MainActivity under Robolectric through an ActivityController, so tests can pause, stop,
 * resume and destroy it, and move the main looper's clock to fire scheduled work. Each test starts
 * with a licence valid for an hour and a current WebView package, which makes WebViewFeature
 * report multi-profile support. The helpers find views by position: the grid holds cards, and each
 * card has a header at child 0 and a frame at child 1 whose first child is the WebView. Assertions
 * read what the shadows recorded: loaded URLs, evaluated scripts, reloads, back calls, started
 * intents, toasts and dialogs. Tests cover licence expiry, missing profile support, the four
 * accounts, staggered scripts, session persistence, reloads, maximising, Back, link handling and
 * popups.
 */
package online.milerel.pokemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of the script the tests treat as the session-token save; startsWith against it tells
     * that script apart from the others.
     */
    private static final String TOKENS_SCRIPT = "(function(){const k='pokeweb:tokens';";
    /**
     * Built on the application context, so it shares the "license" preferences with the activity
     * under test.
     */
    private final LicenseManager licenses = new LicenseManager(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void licensedDeviceWithAWebViewProvider() {
        licenses.store("token", System.currentTimeMillis() + 3_600_000L);
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        // isFeatureSupported only checks that the current package is non-null, so the package name
        // here does not matter.
        ShadowWebView.setCurrentWebViewPackage(provider);
    }

    private void start() {
        // setup runs create, start and resume. The controller is kept so tests can drive later
        // lifecycle steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ViewGroup grid() {
        return activity.findViewById(R.id.accountGrid);
    }

    /** The cards in the order the app made them: header, then the WebView's frame. */
    private ViewGroup card(int index) {
        return (ViewGroup) grid().getChildAt(index);
    }

    private WebView pane(int index) {
        // The casts throw ClassCastException if the card layout does not match header, then frame,
        // then WebView.
        return (WebView) ((ViewGroup) card(index).getChildAt(1)).getChildAt(0);
    }

    private Button headerButton(ViewGroup card, int fromEnd) {
        ViewGroup header = (ViewGroup) card.getChildAt(0);
        // fromEnd counts from the end of the header: 1 is the last child, used as maximise, and 2
        // the one before it, used as reload.
        return (Button) header.getChildAt(header.getChildCount() - fromEnd);
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock and runs every task due by then, so delayed and
        // periodic posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertWentToActivation() {
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        // A second null proves exactly one activation screen was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutLicenceGoesToActivationOnceAndFinishes() {
        licenses.store("token", System.currentTimeMillis() - 1L);
        start();
        assertWentToActivation();
    }

    @Test
    public void expiryIsCaughtByThePeriodicCheckAndOnResume() {
        start();
        // A full minute passes with a valid licence and nothing happens. After the licence is
        // expired, another minute must be enough for the periodic check to send the user to
        // activation.
        idleFor(60_000L);
        assertFalse(activity.isFinishing());
        licenses.store("token", System.currentTimeMillis() - 1L);
        idleFor(60_000L);
        assertWentToActivation();

        // The second half uses a fresh activity: the licence expires while it is paused, and
        // resume alone must catch it with no time advanced.
        licenses.store("token", System.currentTimeMillis() + 3_600_000L);
        start();
        controller.pause();
        licenses.store("token", System.currentTimeMillis() - 1L);
        controller.resume();
        assertWentToActivation();
    }

    @Test
    public void withoutMultiProfileSupportExplainsAndCloses() {
        // A null package makes isFeatureSupported(MULTI_PROFILE) false.
        ShadowWebView.setCurrentWebViewPackage(null);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.unsupported_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.unsupported_message), shadowOf(dialog).getMessage().toString());
        // No cards are built when profiles are unsupported.
        assertEquals(0, grid().getChildCount());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click, so its finish takes effect before the check.
        idleFor(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fourAccountsInTheirOwnProfilesLoadTheGame() {
        start();
        assertEquals(4, grid().getChildCount());
        for (int i = 0; i < 4; i++) {
            ViewGroup header = (ViewGroup) card(i).getChildAt(0);
            assertEquals("Conta " + (i + 1), ((TextView) header.getChildAt(1)).getText().toString());
            // Profile names are numbered from 1, so each card gets its own profile.
            assertEquals("poke_multi_account_" + (i + 1), WebViewCompat.getProfile(pane(i)).getName());
            assertEquals("https://game.example/play", shadowOf(pane(i)).getLastLoadedUrl());
            assertTrue(pane(i).getSettings().getJavaScriptEnabled());
            assertTrue(pane(i).getSettings().getDomStorageEnabled());
            assertTrue(pane(i).getSettings().supportMultipleWindows());
        }
        assertEquals(card(0).getLeft(), card(2).getLeft());
        assertEquals(card(0).getTop(), card(1).getTop());
        // Together with the two equalities above, this describes a 2×2 layout: card 1 to the right
        // of card 0 and card 2 below it.
        assertTrue(card(1).getLeft() > card(0).getLeft() && card(2).getTop() > card(0).getTop());
    }

    @Test
    public void enterAllStaggersTheScriptAndPersistsSessions() {
        start();
        WebView[] panes = {pane(0), pane(1), pane(2), pane(3)};
        activity.findViewById(R.id.enterAllButton).performClick();
        assertEquals("Comando enviado às quatro contas", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++) {
            // Pane 0 gets the command at once and each later pane 180 ms after the one before. The
            // null check on the next pane proves it did not run early. By i = 3, 540 ms have
            // passed.
            idleFor(i == 0 ? 0 : 180);
            assertTrue(shadowOf(panes[i]).getLastEvaluatedJavascript().contains("'entrar'"));
            if (i < 3) assertNull(shadowOf(panes[i + 1]).getLastEvaluatedJavascript());
        }
        // Starting from the 540 ms already passed, this moves to 1 800 ms after the click, where
        // every pane is expected to have saved its tokens.
        idleFor(1_800L - 540L);
        for (WebView pane : panes) {
            assertTrue(shadowOf(pane).getLastEvaluatedJavascript().startsWith(TOKENS_SCRIPT));
            // Evaluating "marked" replaces the last recorded script, so a later TOKENS_SCRIPT
            // match proves a fresh save.
            pane.evaluateJavascript("marked", null);
        }
        // This reaches 5 000 ms after the click, where another token save is expected.
        idleFor(5_000L - 1_800L);
        assertTrue(shadowOf(panes[3]).getLastEvaluatedJavascript().startsWith(TOKENS_SCRIPT));
    }

    @Test
    public void reloadsAllPanesOrOne() {
        start();
        activity.findViewById(R.id.reloadAllButton).performClick();
        assertEquals("Quatro contas recarregadas", ShadowToast.getTextOfLatestToast());
        // Clicks the reload button in card 2's header.
        headerButton(card(2), 2).performClick();
        for (int i = 0; i < 4; i++) {
            // Reload-all counts once for every pane, and card 2's own button adds a second.
            assertEquals(i == 2 ? 2 : 1, shadowOf(pane(i)).getReloadInvocations());
        }
    }

    @Test
    public void maximizesOneCardAndBringsTheGridBack() {
        start();
        ViewGroup[] cards = {card(0), card(1), card(2), card(3)};
        // The same maximise button and the toolbar's grid button must each restore the grid; the
        // loop tries one per pass.
        Button maximize = headerButton(cards[1], 1);
        View gridButton = activity.findViewById(R.id.gridButton);
        for (View restore : new View[] {maximize, gridButton}) {
            maximize.performClick();
            assertEquals(1, grid().getChildCount());
            assertSame(cards[1], grid().getChildAt(0));
            assertEquals(View.GONE, activity.findViewById(R.id.mainToolbar).getVisibility());
            assertEquals("▦", maximize.getText().toString());

            restore.performClick();
            // The same card objects come back in their original order, not rebuilt copies.
            for (int i = 0; i < 4; i++) assertSame(cards[i], grid().getChildAt(i));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.mainToolbar).getVisibility());
            assertEquals("⛶", maximize.getText().toString());
        }
        // Maximising and restoring never reloads the page.
        assertEquals(0, shadowOf(pane(1)).getReloadInvocations());
    }

    @Test
    public void backRestoresTheGridThenGoesBackInTheFocusedPaneThenFinishes() {
        start();
        headerButton(card(3), 1).performClick();
        // With a card maximised, the first Back only restores the grid.
        activity.onBackPressed();
        assertEquals(4, grid().getChildCount());

        // Pane 0 also has history but is not focused, so only the focused pane's history may be
        // used.
        shadowOf(pane(0)).setCanGoBack(true);
        shadowOf(pane(2)).setCanGoBack(true);
        // Robolectric's WebView takes no focus itself: focus goes to a view inside the pane.
        View page = new View(activity);
        page.setFocusableInTouchMode(true);
        pane(2).addView(page);
        assertTrue(page.requestFocus());
        activity.onBackPressed();
        assertEquals(1, shadowOf(pane(2)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(pane(2)).setCanGoBack(false);
        // The focused pane has no more history, so Back finishes the activity without touching
        // pane 0.
        activity.onBackPressed();
        assertEquals(0, shadowOf(pane(0)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesGetTheTweaksAndSessionsArePersisted() {
        start();
        WebView[] panes = {pane(0), pane(1), pane(2), pane(3)};
        WebViewClient client = shadowOf(panes[0]).getWebViewClient();
        client.onPageCommitVisible(panes[0], "https://game.example/play");
        assertTrue(shadowOf(panes[0]).getLastEvaluatedJavascript().contains("poke-multi-mobile-style"));
        panes[0].evaluateJavascript("marked", null);
        // With no provider, the feature check is false, yet onPageFinished is still expected to
        // inject the style. The provider is then set back to a non-null package for the rest of
        // the test.
        ShadowWebView.setCurrentWebViewPackage(null);
        client.onPageFinished(panes[0], "https://game.example/play");
        assertTrue(shadowOf(panes[0]).getLastEvaluatedJavascript().contains("poke-multi-mobile-style"));
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        client.onPageFinished(panes[0], "https://game.example/play");

        // The empty first step checks the state after the page callbacks above. Then pause, stop
        // and destroy must each make every pane save its tokens again, and the mark after each
        // check keeps the steps apart.
        for (Runnable step : new Runnable[] {() -> {}, controller::pause, controller::stop, controller::destroy}) {
            step.run();
            for (WebView pane : panes) {
                assertTrue(shadowOf(pane).getLastEvaluatedJavascript().startsWith(TOKENS_SCRIPT));
                pane.evaluateJavascript("marked", null);
            }
        }
        // Destroying the activity destroys every pane.
        for (WebView pane : panes) assertTrue(shadowOf(pane).wasDestroyCalled());
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a gesture and no headers; only the URL varies between
        // calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void webLinksStayAndOtherSchemesGoToTheSystem() {
        start();
        WebViewClient client = shadowOf(pane(0)).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(pane(0), request("http://game.example/a")));
        // Both web schemes stay in the WebView (false) even with an upper-case scheme, so the
        // scheme match is expected to ignore case.
        assertFalse(client.shouldOverrideUrlLoading(pane(0), request("HTTPS://game.example/b")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other scheme is taken from the WebView (true) and handed to the system as a VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(pane(0), request("mailto:ajuda@game.example")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("mailto:ajuda@game.example", opened.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no activity able to resolve the link, it is still consumed, and a toast reports the
        // failure.
        assertTrue(client.shouldOverrideUrlLoading(pane(0), request("intent://nada")));
        assertEquals("Não foi possível abrir este link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupsOpenInTheOpenersProfileAndClose() {
        start();
        WebView opener = pane(1);
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        // The transport rides in Message.obj, as WebView hands it to onCreateWindow.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow must accept the popup, put a new WebView in the transport and show it in
        // a dialog.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message));
        WebView popup = transport.getWebView();
        // WebViewCompat keeps one Profile per name, so assertSame shows the popup shares the
        // opener's profile.
        assertSame(WebViewCompat.getProfile(opener), WebViewCompat.getProfile(popup));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // A page closing itself dismisses the dialog and destroys the popup WebView.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        WebView.WebViewTransport open = opener.new WebViewTransport();
        shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, open));
        Dialog stillOpen = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // Runs any dismissal posted during destroy, so a popup still open when the activity dies
        // is dismissed and destroyed.
        idleFor(0);
        assertFalse(stillOpen.isShowing());
        assertTrue(shadowOf(open.getWebView()).wasDestroyCalled());
    }
}
