package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The one dialog of the program (app.dialog, app.dialog, app.dialog, app.dialog).
 * Types: 1 a notice with OK, 2 a yes/no question, 3 and 5 a busy notice (5 runs its action at
 * once). The action code is carried out by MainApp.runAction on "yes" or at once for type 5.
 * Closing returns to the screen that was shown before the dialog.
 */
public final class Dialog implements CommandListener {

    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command YES = new Command("Ja", Command.OK, 1);
    private static final Command NO = new Command("Nein", Command.CANCEL, 2);

    private final MainApp app;
    private Displayable shown;
    private Displayable previous;
    /** True from the moment a dialog is put on display until it is closed. */
    private boolean onScreen;
    /** The screen this dialog put on display last. */
    private Displayable displayed;
    private StringItem progress;
    private int action;
    /** Connection activity: 1 while a connection is being made, 0 otherwise. */
    public int state;

    public Dialog(final MainApp app) {
        this.app = app;
    }

    public void show(final int type, final int action, final String text, final boolean modal) {
        put(type, action, text, modal);
        if (type == 5) {
            app.runAction(action);
        }
    }

    private synchronized void put(final int type, final int action, final String text, final boolean modal) {
        this.action = action;
        final Displayable screen;
        if (type == 1 || type == 2) {
            final Alert alert = new Alert(null, text, null, type == 1 ? AlertType.INFO : AlertType.CONFIRMATION);
            if (type == 1) {
                alert.addCommand(OK);
                alert.setTimeout(modal ? Alert.FOREVER : 3000);
            } else {
                alert.addCommand(YES);
                alert.addCommand(NO);
                alert.setTimeout(Alert.FOREVER);
            }
            alert.setCommandListener(this);
            screen = alert;
        } else {
            final Form form = new Form("Bitte warten");
            form.append(new StringItem(null, text));
            progress = new StringItem(null, "");
            form.append(progress);
            screen = form;
        }
        shown = screen;
        // Display.setCurrent is queued: the screen to return to is the one on display once the
        // changes queued before this dialog, and those its caller queues right after it, have
        // run, unless that is this dialog's own screen.
        final Runnable put = new Runnable() {
            public void run() {
                synchronized (Dialog.this) {
                    if (shown != screen) {
                        return;
                    }
                    final Displayable current = app.display.getCurrent();
                    // a dialog no longer on display (replaced, or timed out) counts as closed
                    if (current != null && (!onScreen || current != displayed)) {
                        previous = current;
                    }
                    onScreen = true;
                    displayed = screen;
                    app.display.setCurrent(screen);
                }
            }
        };
        app.display.callSerially(new Runnable() {
            public void run() {
                app.display.callSerially(put);
            }
        });
    }

    /** Returns to the screen shown before the dialog. */
    public synchronized void close() {
        if (shown != null) {
            shown = null;
            if (onScreen && previous != null) {
                app.display.setCurrent(previous);
            }
            onScreen = false;
        }
    }

    public synchronized void setProgress(final String text) {
        if (progress != null) {
            progress.setText(text);
        }
    }

    public void setStatus(final int status) {
        state = status;
    }

    public void reset() {
        state = 0;
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (displayable != shown) {
            return;
        }
        close();
        if (command == YES) {
            app.runAction(action);
        }
    }
}
