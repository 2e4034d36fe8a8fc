/*
 * Gates the app on a licence. onCreate checks the stored licence and, if it is valid, goes
 * straight to MainActivity. Otherwise it leaves the e-mail form on screen. A click on activate
 * checks the address locally and then shows a working state while LicenseManager asks the server
 * off the main thread. The answer comes back on the main thread: success opens MainActivity and
 * closes this screen, and failure reopens the form with the reason. The purchase button opens the
 * server's purchase page in a browser.
 */
package online.milerel.pokemulti;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ActivationActivity extends AppCompatActivity {
    private LicenseManager licenseManager;
    private EditText emailField;
    private Button activationButton;
    private ProgressBar progress;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        emailField = findViewById(R.id.activationEmail);
        activationButton = findViewById(R.id.activationButton);
        progress = findViewById(R.id.activationProgress);
        message = findViewById(R.id.activationMessage);
        // The listeners are attached before the licence check, but activate can only run after
        // onCreate returns, and by then licenseManager is set.
        activationButton.setOnClickListener(v -> activate());
        findViewById(R.id.purchaseButton).setOnClickListener(v -> openPurchasePage());

        showMessage(getString(R.string.activation_checking), R.color.pm_text);
        licenseManager = new LicenseManager(this);
        if (licenseManager.hasValidLocalLicense()) {
            openMain();
            // Returning here keeps the message from being cleared on an activity that is already
            // finishing.
            return;
        }
        showMessage("", R.color.pm_text);
    }

    private void activate() {
        String email = emailField.getText().toString().trim();
        // Nothing is sent for an empty or malformed e-mail.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage("Informe um e-mail válido.", R.color.pm_error);
            return;
        }
        // Disabling the button stops a second click from starting a second request thread while
        // one is in flight.
        setWorking(true);
        showMessage(getString(R.string.activation_working), R.color.pm_text);
        licenseManager.activate(email, new LicenseManager.Callback() {
            @Override
            public void onActivated() {
                // The working state is not undone here, because openMain finishes this activity.
                showMessage(getString(R.string.activation_ready), R.color.pm_green);
                openMain();
            }

            @Override
            public void onFailed(String reason) {
                // Re-enables the button and hides the progress bar so the user can correct the
                // address and retry.
                setWorking(false);
                showMessage(reason, R.color.pm_error);
            }
        });
    }

    private void setWorking(boolean working) {
        activationButton.setEnabled(!working);
        progress.setVisibility(working ? View.VISIBLE : View.GONE);
    }

    /**
     * colorRes is a colour resource id, resolved through getColor, and not a colour value.
     */
    private void showMessage(String text, int colorRes) {
        message.setText(text);
        message.setTextColor(getColor(colorRes));
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes this screen off the back stack, so Back from MainActivity does not come
        // back here.
        finish();
    }

    private void openPurchasePage() {
        try {
            // The address is built on each click from serverUrl, so it follows the system
            // property.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LicenseManager.serverUrl() + "/comprar")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Não foi possível abrir a página de compra.", Toast.LENGTH_SHORT).show();
        }
    }
}
