/*
 * Asks which sport to prefer and stores the choice in app.sport, also logging it. It then opens
 * either the GPS device form or the e-mail form; cancel goes back.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * This Form is used to choose the sport
 */
public final class SportChoiceForm extends Form implements CommandListener 
{
	
	
	private MainApp app;
    /**
     * Shows sport selection form
     * @param a the application
     */
    public SportChoiceForm(final MainApp a) 
    {
	super("Sportart ändern");
	app = a;
	layout();
    }

    /**
     * Initialized before the constructor body runs, so it is ready when layout() appends it; its
     * entries come from MainApp.sportOptions.
     */
    private ChoiceGroup sportChoice = new ChoiceGroup(
        "Sportart ändern",
    ChoiceGroup.EXCLUSIVE,
    MainApp.sportOptions,
    null);
    
    private void layout() {
    	append(new StringItem("", "Für welche Sportart wollen Sie Trekwise "+
    			"von Nordtel bevorzugt einsetzen?"));
    	append(new Spacer(1,4));
    	append(sportChoice);
    	append(new Spacer(1,4));
    	append(new StringItem("", "Hinweis: Sie können alle Einstellungen auch "+
    			"später wieder ändern."));
	    setCommandListener(this);
        // Commands are created inline and matched by type in commandAction, not by identity.
        addCommand(new Command("Weiter", Command.OK, 1));
        addCommand(new Command("Abbrechen", Command.CANCEL, 1));
    }
    
    
    public void commandAction(Command c, Displayable d) {
        // Yes
        if (c.getCommandType() == Command.OK) {
            // Log action
            MainApp.logger.
               log("sport", 
                 sportChoice.getString(sportChoice.getSelectedIndex()));
            // TopBar compares this string with fixed sport names to pick its icon.
            app.sport = sportChoice.getString(sportChoice.getSelectedIndex());
            // The GPS device step is shown only when neither a serial connection nor premium is
            // set; otherwise setup goes straight to the e-mail form.
            if (!app.useCommConnection && !app.premium) {
                app.display.setCurrent(new GpsDeviceForm(app, true));
            } 
            else {
               app.display.setCurrent(new EmailForm(app));   
            }            
        }
        else if (c.getCommandType() == Command.CANCEL) {
            app.goBack();            
        }
    }
}
