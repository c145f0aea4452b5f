/*
 * Shows a read-only summary of the setup choices held by MainApp (sport, GPS source, e-mail
 * address), with commands to go on to the main screen or back to the previous step.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * The last step of the setup: shows the choices made and leads to the main screen.
 */
public final class SetupForm extends Form implements CommandListener
{
    private Command doneCommand = new Command("Weiter", Command.OK, 1);
    private Command backCommand = new Command("Abbrechen", Command.CANCEL, 1);

    private MainApp app;

    /**
     * Shows the summary of the setup
     * @param a the application
     */
    public SetupForm(final MainApp a)
    {
        super("Einrichtung");
        app = a;
        append(new StringItem("", "Die Einrichtung ist abgeschlossen."));
        append(new Spacer(1, 4));
        append(new StringItem("Sportart:", app.sport));
        // Precedence of the GPS line: the integrated GPS wins over the serial connection, which
        // wins over the chosen device name; with none of these, a placeholder text is shown.
        String device = app.deviceName.length() > 0 ? app.deviceName : "Kein GPS Gerät gewählt";
        if (app.useIntegratedGps) {
            device = "integriertes GPS";
        }
        else if (app.useCommConnection) {
            device = "serielle Schnittstelle";
        }
        append(new StringItem("GPS-Gerät:", device));
        // An empty address is shown as "-" so the item never appears blank.
        append(new StringItem("E-Mail Adresse:", app.email.length() > 0 ? app.email : "-"));
        append(new Spacer(1, 4));
        append(new StringItem("", "Hinweis: Sie können alle Einstellungen auch später wieder ändern."));
        setCommandListener(this);
        addCommand(doneCommand);
        addCommand(backCommand);
    }

    public void commandAction(final Command c, final Displayable d)
    {
        // Any command other than "Weiter" (here only "Abbrechen") returns to the previous screen
        // through goBack.
        if (c == doneCommand) {
            app.showMainScreen();
        }
        else {
            app.goBack();
        }
    }
}
