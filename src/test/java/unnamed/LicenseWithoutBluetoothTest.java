/*
 * With BlueCove's stack set to none, the licence form holds one item and offers no way to accept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Without Bluetooth the licence form shows only its notice and "Ablehnen". */
public class LicenseWithoutBluetoothTest {

    @Test
    public void withoutBluetoothOnlyTheNoticeAndRejectShow() throws Exception {
        // Set before startApp, which picks the emulated stack only when this property is unset.
        System.setProperty("bluecove.stack", "none");
        EmuHarness.startApp();
        final LicenseForm form = (LicenseForm) EmuHarness.current();
        assertEquals(1, form.size());
        try {
            EmuHarness.command("Auswählen");
            throw new AssertionError("the licence could be accepted without Bluetooth");
        } catch (IllegalArgumentException expected) {
            EmuHarness.command("Ablehnen");
        }
    }
}
