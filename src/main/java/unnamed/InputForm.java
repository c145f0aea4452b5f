/*
 * Serves two tasks, chosen by favorite, which also sets the title, the field label and the input
 * constraint. For a favourite, OK copies the text into app.pendingFavorite.name, and savePoi is
 * then called for any command, with flags telling OK from cancel and with fromPoi passed through.
 * For e-mail, cancel returns to the map. An invalid address puts a single error line at the top,
 * and a valid one returns to the map, shows a busy dialog and hands the address and pendingRoute
 * to mapServer.sendTour.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a favourite's name (then MainApp.savePoi stores it) or for the e-mail address that
 * pendingRoute is sent to (sendTour; the server's reply is shown).
 */
public final class InputForm extends Form implements CommandListener {
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Abbrechen", Command.CANCEL, 2);

    private final MainApp app;
    private final boolean favorite;
    private final boolean fromPoi;
    private final TextField field;
    private boolean errorShown;

    public InputForm(final MainApp app, final boolean favorite, final String text, final boolean fromPoi) {
        super(favorite ? "Als Favorit speichern" : "Als E-Mail senden");
        this.app = app;
        this.favorite = favorite;
        this.fromPoi = fromPoi;
        // Input is capped at 128 characters.
        this.field = new TextField(favorite ? "Name" : "E-Mail Adresse", text, 128, favorite ? TextField.ANY : TextField.EMAILADDR);
        this.append(this.field);
        this.addCommand(OK);
        this.addCommand(CANCEL);
        this.setCommandListener(this);
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (this.favorite) {
            if (command == OK) {
                this.app.pendingFavorite.name = this.field.getString();
            }
            // Runs on cancel too; only OK has set a new name.
            this.app.savePoi(command == OK, command != OK, this.fromPoi);
        }
        else if (command != OK) {
            this.app.toMap();
        }
        else if (!MainApp.isValidEmail(this.field.getString())) {
            // A repeated invalid OK adds no second error line.
            if (!this.errorShown) {
                this.insert(0, new StringItem("", "Ungültige E-Mail Adresse!"));
                this.errorShown = true;
            }
        }
        else {
            this.app.toMap();
            this.app.dialog.show(3, 0, "Die Route wird gesendet...", true);
            this.app.mapServer.sendTour(this.field.getString(), this.app.pendingRoute);
        }
    }
}
