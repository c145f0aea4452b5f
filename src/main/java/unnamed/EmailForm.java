/*
 * Collects an optional e-mail address as one step of a setup sequence. buildForm fills the form
 * with either the intro text or an error line, then adds the address field and the two commands.
 * On the next command, commandAction checks the entry. A valid entry is stored in app.email and
 * SetupForm opens; an invalid one rebuilds the form in the error layout. An empty entry counts as
 * valid and is stored as the empty string.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * This Form asks for the e-mail address
 */
public final class EmailForm extends Form implements CommandListener 
{
	
	
	/**
	 * The e-mail address field
	 */
	private TextField email = new TextField("E-Mail Adresse",
                                                "", 128, TextField.EMAILADDR); 	

    
    /**
     * Next menu item or done
     */	
    private Command nextCommand = new Command("Weiter", Command.OK, 1);
    /**
     * Menu entry to go back (like the 'back key', needed for touch devices)
     */
    private Command cancelCommand = new Command("Abbrechen", Command.CANCEL, 1);
    
	private MainApp app;
    /**
     * Shows e-mail address form
     * @param a the application
     */
    public EmailForm(final MainApp a) 
    {
        super("E-Mail Adresse");
        app = a;        
        buildForm(false);
    }
    
    /**
     * Runs again after a failed check, so the commands are removed first to avoid adding them
     * twice, and every item is deleted before refilling. The same TextField is appended again, so
     * the typed text stays unless app.email holds a non-empty address, which then replaces it.
     */
    private void buildForm(final boolean error) 
    {
        removeCommand(nextCommand);
        removeCommand(cancelCommand);

        if (size() > 0) {	    
            while(size()>0)delete(0);
            deleteAll();
        }
        if (error) {
           append(new StringItem("", "Ungültige E-Mail Adresse!"));
        }
        else {
           append(new StringItem("", "Bitte geben Sie Ihre E-Mail Adresse an, um "+
    		"Tourberichte zu verschicken und diese auf www.tourarchive.example "+
    		"kostenlos zu archivieren."));           
           append(new Spacer(1,4));
           append(new StringItem("", "Hinweis: Dieses Feld kann auch leer "+
    		"bleiben."));
           append(new Spacer(1,4));
        }
        
        if (app.email != null) {
           if (app.email.length()>0)
              email.
                 setString(app.email);
        }
        
        append(email);
        setCommandListener(this);
        addCommand(nextCommand);
        addCommand(cancelCommand);
    }    
    
    /**
     * The next command is matched by identity and the cancel command by its type.
     */
    public void commandAction(final Command c, final Displayable d) 
    {
        // Next step
        if (c.equals(nextCommand)) {
           boolean valid = true;           
           // Only a non-empty address is checked; a blank field skips MainApp.isValidEmail.
           if (!email.getString().equals("")) {
              valid = MainApp.isValidEmail(email.getString());
           }
           if (valid) {
              // Log action
              MainApp.logger.
                 log("mail", email.getString());
              app.email = (email.getString());
              app.display.setCurrent(new SetupForm(app));
           }
           else { 
               buildForm(true);
           } 
        }
        else if (c.getCommandType() == Command.CANCEL) {
            app.goBack();            
        }
    }
    
}
