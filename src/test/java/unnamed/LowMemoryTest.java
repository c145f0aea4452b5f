/*
 * Runs the whole setup in the low-memory edition and types an address on the email form. It checks
 * that the main screen is reached and that the address is stored under email.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The low-memory edition, whose map screen keeps no log: the setup reaches the main screen. */
public class LowMemoryTest {

    @Test
    public void setupThroughSportAndEmailEndsOnTheMainScreen() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        // All three properties are set before startApp, and the app's lowMemory flag must follow
        // the last one.
        System.setProperty("lowMemory", "true");
        final MainApp app = EmuHarness.startApp();
        assertTrue(app.lowMemory);
        EmuHarness.command("Auswählen");
        EmuHarness.await(SportChoiceForm.class);
        EmuHarness.command("Weiter");
        assertTrue(EmuHarness.await(GpsDeviceForm.class) instanceof GpsDeviceForm);
        EmuHarness.command("Weiter");
        assertTrue(EmuHarness.await(EmailForm.class) instanceof EmailForm);
        ((TextField) SetupWizardTest.item(TextField.class)).setString("berg@example.org");
        EmuHarness.command("Weiter");
        EmuHarness.await(SetupForm.class);
        EmuHarness.command("Weiter");
        assertTrue(EmuHarness.await(GameScreen.class) instanceof GameScreen);
        assertEquals("berg@example.org", MainApp.settings.get("email"));
    }
}
