/*
 * Exercises ActivationActivity under Robolectric against a local LicenseServer, started for each
 * test on a free port and reached through the system property that LicenseManager.serverUrl reads.
 * Licence state is set or read through LicenseManager on the same application, so the activity and
 * the test share one preferences file. The server's answer arrives on a worker thread and is
 * posted to the main looper, so tests sleep and then run the posted tasks until the message
 * changes. The tests cover the launcher form, passing straight through with a stored licence,
 * local rejection of bad addresses, a server refusal, an unreachable server, and the purchase page
 * with and without a browser.
 */
package online.milerel.pokemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import licenseserver.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    /**
     * This is the same Application the activity uses, so LicenseManager instances built here read
     * and write the activity's preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startLicenceServer() throws Exception {
        server = LicenseServer.start(0);
        System.setProperty("pokemulti.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopLicenceServer() {
        server.stop(0);
        // Clearing the property stops later tests from reaching a server that has already been
        // stopped.
        System.clearProperty("pokemulti.licenseServer");
    }

    private ActivationActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launching through the package manager's launcher intent also checks that the manifest
        // makes ActivationActivity the entry point.
        assertEquals(ActivationActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume, so onCreate's licence check has already run when
        // this returns.
        return Robolectric.buildActivity(ActivationActivity.class, launcher).setup().get();
    }

    private static TextView text(ActivationActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Clicks activate with the e-mail; the message as it stands once the main thread is idle. */
    private static TextView activateWith(ActivationActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.activationEmail)).setText(email);
        // performClick runs activate synchronously: either the local validation message or the
        // working state and a started worker thread.
        activity.findViewById(R.id.activationButton).performClick();
        return text(activity, R.id.activationMessage);
    }

    /** Waits for the licence server's answer to reach the main thread. */
    private static void awaitAnswer(TextView message) throws InterruptedException {
        // Polls while the working text is still shown, at most 200 times 25 ms, about 5 s. It
        // stops as soon as the text changes. If the answer never comes, it returns quietly and the
        // caller's assertion fails.
        for (int i = 0; i < 200 && message.getText().toString().equals("Ativando licença…"); i++) {
            Thread.sleep(25);
            // Runs the callback that the worker thread posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherShowsTheActivationForm() {
        ActivationActivity activity = launch();
        assertEquals("Ativar licença", text(activity, R.id.activationTitle).getText().toString());
        for (int id : new int[] {R.id.activationLead, R.id.activationEmail, R.id.activationButton,
                R.id.purchaseButton, R.id.activationPrivacy}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The progress bar stays hidden until a request starts.
        assertEquals(View.GONE, activity.findViewById(R.id.activationProgress).getVisibility());
        // The checking text from onCreate has been cleared because no licence is stored.
        assertEquals("", text(activity, R.id.activationMessage).getText().toString());
    }

    @Test
    public void validLicenceOpensMainAtOnce() {
        // A licence valid for one hour (3_600_000 ms), so the check in onCreate passes.
        new LicenseManager(app).store("token", System.currentTimeMillis() + 3_600_000L);
        ActivationActivity activity = launch();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // openMain both starts MainActivity and finishes this activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrMalformedEmailSendsNothing() throws Exception {
        ActivationActivity activity = launch();
        for (String email : new String[] {"", "not-an-email"}) {
            TextView message = activateWith(activity, email);
            // The sleep and idle give any wrongly started request time to post its answer. The
            // validation message and the enabled button then show that none was sent.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Informe um e-mail válido.", message.getText().toString());
            assertEquals(app.getColor(R.color.pm_error), message.getCurrentTextColor());
            assertTrue(activity.findViewById(R.id.activationButton).isEnabled());
        }
    }

    @Test
    public void refusalShowsTheServersReasonAndKeepsTheFormUsable() throws Exception {
        ActivationActivity activity = launch();
        TextView message = activateWith(activity, "ana@example.com");
        // These are checked before any answer, while the worker thread is still in flight: the
        // button is disabled, the progress bar shows and the working text is set.
        assertFalse(activity.findViewById(R.id.activationButton).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activationProgress).getVisibility());
        assertEquals("Ativando licença…", message.getText().toString());

        awaitAnswer(message);
        // The local server is expected to refuse this address with a reason that names it, and the
        // activity must show that reason as it is.
        assertEquals("Nenhuma licença ativa para ana@example.com.", message.getText().toString());
        assertEquals(app.getColor(R.color.pm_error), message.getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.activationButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.activationProgress).getVisibility());
        // A refusal stores nothing, so no licence becomes valid.
        assertFalse(new LicenseManager(app).hasValidLocalLicense());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableServerSaysSo() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port with no listener, so the connection
        // is refused and the IOException path runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // This overrides the address set in @Before; @After clears it again.
        System.setProperty("pokemulti.licenseServer", "http://127.0.0.1:" + closedPort);
        TextView message = activateWith(launch(), "ana@example.com");
        awaitAnswer(message);
        assertEquals("Não foi possível contactar o servidor de licenças.", message.getText().toString());
    }

    @Test
    public void purchaseOpensThePageOrSaysNothingCan() {
        ActivationActivity activity = launch();
        activity.findViewById(R.id.purchaseButton).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LicenseManager.serverUrl() + "/comprar", opened.getDataString());

        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // nothing resolves, so the second click takes the toast path.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.purchaseButton).performClick();
        assertEquals("Não foi possível abrir a página de compra.", ShadowToast.getTextOfLatestToast());
    }
}
