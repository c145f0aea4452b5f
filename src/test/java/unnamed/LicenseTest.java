/*
 * Drives the licence form. Accepting it with a file record store saves the licence and leads to
 * the sport choice, and after exitApp a second start in the same JVM goes straight to the main
 * screen. Rejecting it ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The licence form on the first start, its two answers, and later starts. */
public class LicenseTest {

    /**
     * Host arguments for a record store kept in files, so the settings outlive exitApp.
     */
    private static final String[] FILE_STORE = {"--rms", "file"};

    @Test
    public void acceptingStoresTheLicenceAndALaterStartSkipsIt() throws Exception {
        // Clearing the harness's home directory makes this a first start.
        deleteTree(new File("target/emu-home"));
        final MainApp first = EmuHarness.startApp(FILE_STORE);
        assertTrue(EmuHarness.current() instanceof LicenseForm);
        EmuHarness.command("Auswählen");
        assertEquals("true", MainApp.settings.get("license"));
        assertEquals("3", MainApp.settings.get("marketing"));
        assertTrue(EmuHarness.await(SportChoiceForm.class) instanceof SportChoiceForm);

        first.exitApp();
        final MainApp second = EmuHarness.startApp(FILE_STORE);
        assertNotSame(first, second);
        assertTrue(EmuHarness.await(GameScreen.class) instanceof GameScreen);
    }

    @Test
    public void rejectingEndsTheProgram() throws Exception {
        final MainApp app = EmuHarness.startApp();
        EmuHarness.command("Ablehnen");
        SetupWizardTest.waitFor("the end", () -> MIDletBridge.getMIDletContext(app) == null);
    }

    /**
     * Children go first because File.delete leaves a directory that still has entries; listFiles
     * gives null for a plain file, which ends the recursion.
     */
    private static void deleteTree(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteTree(children[i]);
            }
        }
        file.delete();
    }
}
