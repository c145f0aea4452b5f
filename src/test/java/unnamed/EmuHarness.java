package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainApp inside the test's JVM under MicroEmulator's headless host (surefire gives each test
 * class its own JVM, so each class starts the MIDlet once), and drives its screens.
 */
public final class EmuHarness {

    private EmuHarness() {
    }

    /** Starts the MIDlet with an empty record store and returns it once its first screen is set. */
    public static MainApp startApp() throws Exception {
        return startApp(new String[0]);
    }

    /** Starts the MIDlet with these extra host arguments (such as "--rms", "file"). */
    public static MainApp startApp(final String[] hostArgs) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        System.setProperty("java.awt.headless", "true");
        // BlueCove's emulated Bluetooth stack, inside this JVM, unless a test chose another stack
        if (System.getProperty("bluecove.stack") == null) {
            System.setProperty("bluecove.stack", "emulator");
        }
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        final File home = new File("target/emu-home");
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        final String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        args[hostArgs.length] = "--appclassloader";
        args[hostArgs.length + 1] = "system";
        args[hostArgs.length + 2] = "unnamed.MainApp";
        Headless.main(args);
        final long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof MainApp) || MIDletBridge.getCurrentMIDlet() == before
                || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("MainApp did not start");
            }
            Thread.sleep(50);
        }
        settle();
        return (MainApp) MIDletBridge.getCurrentMIDlet();
    }

    /** The display, null once the MIDlet has ended. */
    private static DisplayAccess display() {
        final MIDletContext context = MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet());
        final MIDletAccess access = context == null ? null : context.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /**
     * Waits until the display's event queue has run what was queued before this call, and what
     * that queued in turn (a dialog puts its screen on display two turns on).
     */
    public static void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            final DisplayAccess display = display();
            // ends early once the MIDlet has ended
            if (display == null) {
                return;
            }
            final CountDownLatch latch = new CountDownLatch(1);
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    latch.countDown();
                }
            });
            final long end = System.currentTimeMillis() + 10000;
            while (!latch.await(50, TimeUnit.MILLISECONDS) && display() != null && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
    }

    /** The screen on display, null once the MIDlet has ended. */
    public static Displayable current() {
        final DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Waits up to ten seconds for a screen of the given class, and returns it. */
    public static Displayable await(final Class type) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!type.isInstance(current()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        settle();
        return current();
    }

    /**
     * Invokes the command with this label, as a press of its soft key, on the current screen once
     * a screen with that command is on display (within ten seconds).
     */
    public static void command(final String label) throws Exception {
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        final long end = System.currentTimeMillis() + 10000;
        do {
            settle();
            final Displayable screen = current();
            final Vector list = (Vector) commands.invoke(screen);
            for (int i = 0; i < list.size(); i++) {
                final Command command = (Command) list.elementAt(i);
                if (command.getLabel().equals(label)) {
                    // on the event thread, as a soft key's press comes
                    display().getDisplay().callSerially(new Runnable() {
                        public void run() {
                            display().commandAction(command, screen);
                        }
                    });
                    settle();
                    return;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new IllegalArgumentException("no command " + label + " on " + current());
    }

    /** Chooses the entry at this index on the current List, as its select key does. */
    public static void select(final int index) throws InterruptedException {
        settle();
        final List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    /** Presses and releases a key on the current screen. */
    public static void key(final int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** Opens the map menu and chooses the entries one after another (submenus by their "..."). */
    public static void menu(final MapCanvas map, final String... labels) throws Exception {
        key(-6);
        for (int i = 0; i < labels.length; ++i) {
            choose(map, labels[i]);
        }
    }

    /** Chooses the entry with this label in the open map menu, as the down and select keys do. */
    public static void choose(final MapCanvas map, final String label) throws Exception {
        Thread.sleep(250);
        final Vector items = (Vector) field(map, field(map, "subMenuItems") != null ? "subMenuItems" : "menuItems");
        final int index = items.indexOf(label);
        if (index < 0) {
            throw new AssertionError(label + " not in " + items);
        }
        while (((Integer) field(map, "selectedIndex")).intValue() < index) {
            key(-2);
        }
        key(-5);
    }

    private static Object field(final MapCanvas map, final String name) throws Exception {
        final Field field = MapCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(map);
    }

    /** Starts the MIDlet and walks the licence and the setup to the main screen. */
    public static MainApp toMainScreen() throws Exception {
        final MainApp app = startApp();
        command("Auswählen");
        await(SportChoiceForm.class);
        command("Weiter");
        await(GpsDeviceForm.class);
        command("Weiter");
        await(EmailForm.class);
        command("Weiter");
        await(SetupForm.class);
        command("Weiter");
        await(GameScreen.class);
        return app;
    }
}
