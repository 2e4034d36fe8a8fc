/*
 * Checks the three states of hasValidLocalLicense: nothing stored, an expiry a minute ahead, and
 * an expiry already passed.
 */
package online.milerel.pokemulti;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    @Test
    public void onlyAStoredLicenceWithAnExpiryAheadIsValid() {
        LicenseManager licenses = new LicenseManager(RuntimeEnvironment.getApplication());
        assertFalse(licenses.hasValidLocalLicense());
        licenses.store("token", System.currentTimeMillis() + 60_000L);
        assertTrue(licenses.hasValidLocalLicense());
        // store overwrites the earlier expiry, and 1 ms in the past is enough to fail the strict
        // comparison.
        licenses.store("token", System.currentTimeMillis() - 1L);
        assertFalse(licenses.hasValidLocalLicense());
    }
}
