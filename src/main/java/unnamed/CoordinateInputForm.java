/*
 * Lets the user type a position in one of three or four coordinate formats and, when it parses and
 * lies in range, hands it to the map and returns to the main screen. The format popup decides
 * which text fields are shown: itemStateChanged stores its index and rebuilds the form through
 * layoutFields. commandAction reads the selected format again, converts the fields to decimal
 * degrees, applies the hemisphere choices as signs and passes the result on. A parse failure or an
 * out-of-range value rebuilds the form with an error line instead.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class CoordinateInputForm extends Form implements CommandListener, ItemStateListener {
    /**
     * Holds three fixed formats; a fourth, the Swiss grid entry at index 3, is added only when the
     * app has swissGrid set.
     */
    private ChoiceGroup formatChoice = new ChoiceGroup("Eingabeformat", Choice.POPUP);
    /**
     * Index 0 (Nord) gives a positive latitude and index 1 (Süd) a negative one; lonChoice works
     * the same way for Ost and West.
     */
    private ChoiceGroup latChoice = new ChoiceGroup("Breitengrad", Choice.POPUP, new String[] {"Nord", "Süd"}, null);
    private ChoiceGroup lonChoice = new ChoiceGroup("Längengrad", Choice.POPUP, new String[] {"Ost", "West"}, null);   
    /**
     * Mirrors the selected index of formatChoice and picks the field layout; commandAction reads
     * the choice again rather than relying on this value.
     */
    private int formatIndex = 0;

    /**
     * Decimal fields take at most 5 characters, for example "47.25". Minute and second fields take
     * at most two digits, 0 to 99; the longitude degree field three, up to 180.
     */
    private TextField lonDecimal = new TextField("dec", "", 5, TextField.DECIMAL);
    private TextField lonDegrees = new TextField("deg", "", 3, TextField.NUMERIC);
    private TextField lonMinutes = new TextField("min", "", 2, TextField.NUMERIC);
    private TextField lonSeconds = new TextField("sec", "", 2, TextField.NUMERIC);
    
    private TextField eastField = new TextField("Ost", "", 6, TextField.NUMERIC);
    
    private TextField latDecimal = new TextField("dec", "", 5, TextField.DECIMAL);
    private TextField latDegrees = new TextField("deg", "", 2, TextField.NUMERIC);
    private TextField latMinutes = new TextField("min", "", 2, TextField.NUMERIC);
    private TextField latSeconds = new TextField("sec", "", 2, TextField.NUMERIC);
    
    private TextField northField = new TextField("Nord", "", 6, TextField.NUMERIC);
    private Command okCommand = new Command("Öffnen", Command.OK, 1);
    private Command cancelCommand = new Command("Abbrechen", Command.BACK, 1);
    private MainApp app;
    
    public CoordinateInputForm(MainApp mainApp) {
        super("Koordinaten eingeben");
        app = mainApp;
        
        //Auswahlliste für Formate
        formatChoice.append("Grad mit Komma", null);
        formatChoice.append("Grad, Minuten, Sekunden", null);
        formatChoice.append("Grad, Minuten mit Komma", null);
        
        
        // With the Swiss grid enabled that format becomes the default, so the first layout already
        // shows the easting and northing fields.
        if (app.swissGrid) {
            formatChoice.append("CH1903", null);
            formatChoice.setSelectedIndex(3, true);
            formatIndex = 3;
        }
        
        this.setItemStateListener(this);
                
        layoutFields(0);
    }

    /**
     * Rebuilds the form for the current formatIndex; errorCode 1 puts a wrong-position line on
     * top, and any other value adds nothing. The text field instances are kept, so values already
     * typed survive a rebuild.
     */
    private void layoutFields(int errorCode) {
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        
        // Every item must be removed first: an LCDUI item can belong to only one form at a time,
        // and appending formatChoice or a field still held would throw IllegalStateException.
        if (size() > 0) {
            while (size() > 0) {
                delete(0);    
            }
            deleteAll();
        }
        
          
        switch (errorCode) {
            //Falsche Position
            case 1:
                append(new StringItem("","Falsche GPS Position!"));
            break;
        }

        //Auswahlliste für Formate
        append(formatChoice);
        
        switch (formatIndex) {
            //Grad, Punkt, grad
            case 0:
                append(lonChoice);
                lonDecimal.setLabel("Grad mit Komma");
                append(lonDecimal);                
                append(latChoice);
                latDecimal.setLabel("Grad mit Komma");
                append(latDecimal);
                break;
             
             //Grad, Minuten, Sekunden
            case 1:
                append(lonChoice);
                lonDegrees.setLabel("Grad, Minuten, Sekunden");
                append(lonDegrees);
                lonMinutes.setLabel("Grad, Minuten mit Komma");
                append(lonMinutes);
                lonSeconds.setLabel("Sekunden");
                append(lonSeconds);
                append(latChoice);
                latDegrees.setLabel("Grad, Minuten, Sekunden");
                append(latDegrees);
                latMinutes.setLabel("Grad, Minuten mit Komma");
                append(latMinutes);
                latSeconds.setLabel("Sekunden");
                append(latSeconds);
                break;
                
            //Grad, Minuten, Punkt
            case 2:
                append(lonChoice);
                lonDegrees.setLabel("Grad, Minuten, Sekunden");
                append(lonDegrees);
                // In this format the decimal fields hold decimal minutes; commandAction divides
                // their value by 60.
                lonDecimal.setLabel("Grad mit Komma");
                append(lonDecimal);
                append(latChoice);
                latDegrees.setLabel("Grad, Minuten, Sekunden");
                append(latDegrees);
                latDecimal.setLabel("Grad mit Komma");
                append(latDecimal);
                break;
                
            case 3:
                append(eastField);                
                append(northField);
                break;
        }
        
        this.setCommandListener(this);
        
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    /**
     * Only a change of format triggers a rebuild; edits in the text fields are ignored here.
     */
    public final void itemStateChanged(Item item) {

        if (item == formatChoice) {
            formatIndex =    formatChoice.getSelectedIndex();
            layoutFields(0);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        
        // OK and BACK are checked in turn by command type rather than by identity; the two types
        // differ, so at most one branch runs per call.
        if (c.getCommandType() == Command.OK) {
            
            double lon = 0;
            double lat = 0;
            
            formatIndex =    formatChoice.getSelectedIndex();
            
            try {
                
                switch (formatIndex) {
                    //grad, punkt, grad
                    case 0: 
                        // An empty or malformed field makes parseDouble throw, which lands in the
                        // catch below and shows the error line.
                        lat = Double.parseDouble(latDecimal.getString());                    
                        lon = Double.parseDouble(lonDecimal.getString());
                        break;
                        
                    //grad, minuten, sekunden
                    case 1: 
                        // Degrees, minutes and seconds are summed as fractions of a degree: 47, 15
                        // and 36 give 47 + 15/60 + 36/3600 = 47.26.
                        lat = Double.parseDouble(latDegrees.getString()) + (Double.parseDouble(latMinutes.getString())/60) + (Double.parseDouble(latSeconds.getString()) / 3600);
                        lon = Double.parseDouble(lonDegrees.getString()) + (Double.parseDouble(lonMinutes.getString())/60) + (Double.parseDouble(lonSeconds.getString()) / 3600);
                        break;
                        
                    //grad, minuten, punkt
                    case 2: 
                        // Degrees plus decimal minutes: 47 and 15.5 give 47 + 15.5/60 ≈ 47.2583.
                        lat = Double.parseDouble(latDegrees.getString()) + (Double.parseDouble(latDecimal.getString())/60);
                        lon = Double.parseDouble(lonDegrees.getString()) + (Double.parseDouble(lonDecimal.getString())/60);
                        break;
                        
                    //swiss grid
                    case 3: 
                        // The returned array is read as latitude at index 0 and longitude at index
                        // 1.
                        double[] wgs = CoordinateConverter.convert(Double.parseDouble(northField.getString()), Double.parseDouble(eastField.getString()));
                        lat = wgs[0];
                        lon = wgs[1];                        
                        break;
                        
                }
            }
            //Falsches Format wurde eingegeben
            catch (Exception e) {
                layoutFields(1);
                return;
            }
            
            //Enthält grober Fehler
            if ( (lat < -90 || lat > 90) || (lon < -180 || lon > 180)) {
                // Reached for out-of-range values. The check runs on the raw values before
                // hemisphere signs are applied, and a DECIMAL field accepts a minus sign, so -95
                // fails while -45 passes.
                layoutFields(1);
            }
            else {
                
                // The sign comes only from the choice: the magnitude is taken and negated for Süd,
                // so 47.26 with Süd becomes -47.26 whatever sign was typed.
                if (latChoice.getSelectedIndex() == 0) {
                    lat = Math.abs(lat);
                }
                else {
                    lat = Math.abs(lat) * (-1.0);
                }
                
                if (lonChoice.getSelectedIndex() == 0) {
                    lon = Math.abs(lon);                
                }
                else {
                    lon = Math.abs(lon) * (-1.0);                
                }                
            
                app.mapCanvas.setPosition( lat, lon, false);  
                app.viewManager.setCurrent(1);
                app.showMainScreen();
            }
        }
        
        if (c.getCommandType() == Command.BACK) {
            // BACK leaves without reading or validating any field.
            app.showMainScreen();
        }
    }


  
}
