/*
 * Shows either the map-content notice for an accepted license or the first-run consent screen, and
 * records the answers. With accept and disableLicenseAcc both false, it offers marketing channel
 * checkboxes, both preselected, plus two single-entry exclusive choices for the active edition
 * with partners. With disableLicenseAcc set, it shows only a request to switch Bluetooth on and
 * offers no OK command. On OK, the first-run form saves the license flag and a marketing code
 * before moving to the next screen; the reject command exits the app.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Lizenz- und Zustimmungsformular
 */
public final class LicenseForm extends Form implements CommandListener {
  
  private MainApp app;
  private ChoiceGroup marketingChoice = new ChoiceGroup("Hiermit stimme ich zu, von Pathlight Labs und anderen Unternehmen innerhalb der Pathlight Gruppe Produktinformationen über die folgenden Kanäle erhalten zu wollen: ", ChoiceGroup.MULTIPLE);
  private ChoiceGroup partnerChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
  private ChoiceGroup extraChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
  /**
   * Copied from accept; in commandAction it decides whether OK only returns to the main screen or
   * saves the consent.
   */
  private boolean licenseAccepted;
  
  
  /**
   * @param disableLicenseAcc false für Bluetooth an
   * @param title Überschrift
   * @param accept Lizenz angenommen -> für Hauptmenü
   */
  public LicenseForm(MainApp mainApp, boolean disableLicenseAcc, String title, boolean accept) {
    super(title);
    app = mainApp;
    licenseAccepted = accept;
    
    // For the active edition with partners, the notice is replaced by an empty item.
    if (accept) {
        if( app.isActiveEdition && app.hasPartners) {
                append(new StringItem("", ""));                
        }
        else
            append(new StringItem("", "Musterkarten Verlag, A-9999 Musterstadt ist Urheber der in diesem Produkt verwendeten Wander- und Freizeitkarten, Routen sowie Points of Interest. Diese Inhalte wurden in Zusammenarbeit mit alpinen Vereinen, örtlichen und regionalen Tourismusverbänden sowie öffentlichen Stellen erhoben und laufend aktualisiert. Trotz größtmöglicher Sorgfalt übernimmt der Verlag keine Gewähr für die Übereinstimmung der Inhalte mit den örtlichen Verhältnissen." +
                    "Die bei den Routenbeschreibungen angeführten Schwierigkeitsgrade sind subjektive Einschätzungen der Schwierigkeit eines Weges bei guten Wetterbedingungen. Bitte beachten Sie, dass aufgrund von geänderten Witterungsverhältnissen, Wegzustandsänderungen oder unterschiedlichen persönlichen Voraussetzungen hinsichtlich Kondition und Erfahrung die vom Kunden empfundene Schwierigkeit von der angegebenen Einteilung abweichen kann." +
                    "Die vorgeschlagenen Routenführungen der Outdoor-Wege wurden zum Teil auf Basis aktueller Wander- und Freizeitkarten verortet. Dies entspricht nicht einer Verortung mittels GPS-Geräten in der Natur, weshalb auch keine Gewähr für die absolute Lagerichtigkeit der Wegpunkte übernommen werden kann.\n" +
                    "Benützen Sie zur Planung Ihrer Tour zusätzlich einschlägige Literatur (z.B. Rother Führer) und erkunden Sie in jedem Fall am Ausgangsort bei verlässlichen Informationsstellen die momentane Situation hinsichtlich Begeh- oder Befahrbarkeit, Wetterverhältnissen oder eventueller rechtlicher Einschränkungen. Dies gilt insbesondere auch für Mountainbike-Routen, welche in Österreich nur nach vorhergehender Freigabe des Grundbesitzers befahren werden dürfen."));
    }
    else {
        
        //fehlendes Bluetooth
        if (disableLicenseAcc) {
            // Only a hint is shown; since disableLicenseAcc is true, no OK command is added below,
            // leaving only Ablehnen.
            append(new StringItem("", (app.isActiveEdition)?("Um Pathlight Active korrekt verwenden zu können, aktivieren Sie bitte Bluetooth!"):"Um Pathlight Outdoor von Nordnetz verwenden zu können, aktivieren Sie bitte Bluetooth!"));
        }
        else {
            if ( app.isActiveEdition && app.hasPartners) {
                append(new StringItem("", ""));
                
                partnerChoice.append("Auswählen", null);
                partnerChoice.setSelectedIndex(0, true);
                append(partnerChoice);
                
                append(new StringItem("", ""));
                
                extraChoice.append("Auswählen", null);
                extraChoice.setSelectedIndex(0, true);
                append(extraChoice);
            }
            else {
                append(new StringItem("", ""));
            }
            
            marketingChoice.append("E-Mail", null);
            marketingChoice.append("SMS, MMS und Fax.", null);
            // Both channels start checked, so confirming without changes records marketing=3.
            marketingChoice.setSelectedIndex(0, true);
            marketingChoice.setSelectedIndex(1, true);
            append(marketingChoice);
        }
    }
    
    setCommandListener(this);
    
    // The OK label is OK for the accepted notice and Auswählen for the consent screen.
    if (!disableLicenseAcc)
        addCommand(new Command( (accept)?"OK":"Auswählen", Command.OK, 1));
    if (!accept) {
        // Only the unaccepted form can be declined; the accepted notice gets no exit command.
        addCommand(new Command("Ablehnen", Command.EXIT, 1));
    }
  }


  public final void commandAction(Command c, Displayable d) {
    if (c.getCommandType() == Command.OK) {
        if (licenseAccepted) {


            app.showMainScreen();
        }
        else {
            // Each setting goes to settings.save as a separate key=value byte string, with the
            // license first.
            MainApp.settings.save("license=true".getBytes());
            
            // Marketing is saved as a two-bit code: E-Mail counts 1 and SMS, MMS und Fax counts 2,
            // so both give 3 and neither gives 0.
            if (marketingChoice.isSelected(0) && marketingChoice.isSelected(1)) {
                MainApp.settings.save("marketing=3".getBytes());
            }
            else if (marketingChoice.isSelected(0)) {
                MainApp.settings.save("marketing=1".getBytes());
            }
            else if (marketingChoice.isSelected(1)) {
                MainApp.settings.save("marketing=2".getBytes());
            }
            else {
                MainApp.settings.save("marketing=0".getBytes());
            }
            
            app.showNextScreen();
        }
    }
    else {
        // Every command that is not of type OK ends the app; on this form that is only Ablehnen.
        app.exitApp();
    }
  }  
    
 
}
