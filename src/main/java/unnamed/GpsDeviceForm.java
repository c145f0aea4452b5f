/*
 * Lets the user choose between the built-in location API and an external Bluetooth GPS, then
 * starts the matching source and moves on. buildForm lays out an explanation, a checkbox for
 * integrated GPS when the device reports a location API version, and the stored Bluetooth device
 * name. The constructor that takes a name and URL first stores both in settings and on the app, as
 * BluetoothDeviceList does once a service search ends. Weiter saves the choice under intgps and
 * switches the map between location and Bluetooth tracking; Suchen opens a new
 * BluetoothDeviceList.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Formular zur Auswahl des GPS-Empfängers
 */
public final class GpsDeviceForm extends Form implements CommandListener {
  private MainApp app;
  /** searchCommand: Befehl um nach GPS Geräten zu suchen. */
  private Command searchCommand = new Command("Suchen", Command.OK, 1); 
  /** nextCommand: Befehl zum Fortfahren. */
  private Command nextCommand = new Command("Weiter", Command.CANCEL, 1);
  private boolean returnToMenu;
  private ChoiceGroup gpsChoice; 
  
  
  /**
   * Dummy Konstruktur
   */
  public GpsDeviceForm() {
    // Sets only the title: app stays null and no items or commands are added.
    super("GPS-Gerät");
  }
  
  /**
   * Konstruktur
   * 
   * @param mainApp Referenz auf die Anwendung
   * @param returnToMenu bestimmt den Bildschirm nach "Weiter"
   */
  public GpsDeviceForm(MainApp mainApp, boolean returnToMenu) {
    super("GPS-Gerät");
    this.returnToMenu = returnToMenu;
    app = mainApp;
    buildForm();
  }
  
  /**
   * Konstruktur
   * 
   * @param name Name des Bluetoothgerätes
   * @param url  URL des Bluetoothgerätes
   * 
   */
  public GpsDeviceForm(MainApp mainApp, String name, String url, boolean returnToMenu) {
    super("GPS-Gerät");

    app = mainApp;
    this.returnToMenu = returnToMenu;
    // An empty url, as passed when the service search found nothing, is stored as is; the form
    // still shows the name, but later no external GPS is started.
    MainApp.settings.put("bturl", url);
    MainApp.settings.put("btname", name);
    mainApp.gpsUrl = url;
    mainApp.deviceName = name;
    buildForm();
  }
  
  
  
  /**
   * Erstelle das Form
   */
  private void buildForm() {
      
      if (app.btAvailable)
          removeCommand(searchCommand);
      removeCommand(nextCommand);
      
      // Clears earlier items so that a rebuild does not duplicate them.
      if (size() > 0) {
          while (size() > 0) {
              delete(0);    
          }
      }
      
      append(new StringItem("", "Als nächstes wird der GPS-Empfänger mit Pathlight Outdoor von Nordnetz verbunden."));
      append(new StringItem("", "Bitte schalten Sie das Gerät ein und klicken Sie auf Suchen."));
      append(new StringItem("", "\n"));
      append(new Spacer(1, 4));
    
    
      //Auswahl des integrierten GPS
      if (System.getProperty("microedition.location.version") != null) {
          // The property is set only where the location API is present; without it gpsChoice stays
          // null, and commandAction treats the choice as external GPS.
          gpsChoice = new ChoiceGroup("", Choice.MULTIPLE);
          gpsChoice.append("integriertes GPS", null);
          
          if (app.useIntegratedGps)
              gpsChoice.setSelectedIndex(0, true);
          
          append(gpsChoice);
         
      }
      
      
    
    
    
      setCommandListener(this);
      
      if (!app.useIntegratedGps) {
          if (app.btAvailable) {
              if (MainApp.settings.get("btname").equals(""))
                  append(new StringItem("GPS-Gerät:", "Kein GPS Gerät gewählt"));
              else {
                  append(new StringItem("GPS-Gerät:", MainApp.settings.get("btname")));
                  // Once a device is stored, the two commands are recreated with swapped types,
                  // making Weiter the OK command and Suchen the secondary one; commandAction
                  // compares against these current instances.
                  searchCommand = new Command("Suchen", Command.CANCEL, 1);
                  nextCommand   = new Command("Weiter", Command.OK, 1);
              }
              
              addCommand(searchCommand);
          }
          else {
              append(new StringItem("", "Bitte schalten Sie die Bluetooth-Funktion auf Ihrem Handy ein."));
          }
      }
      
      addCommand(nextCommand);
      

  }
  
  /**
   * CommandEvents verarbeiten
   * 
   * @see javax.microedition.lcdui.CommandListener#commandAction(Command, Displayable)
   */
  public final void commandAction(Command c, Displayable d) {
    if (c == nextCommand) {
        
        try {
            //integrierter GPS
            if (gpsChoice != null && gpsChoice.isSelected(0)) {
                
                // The dialog appears only on a switch to integrated GPS, not when it was already
                // in use.
                if (!app.useIntegratedGps)
                    app.dialog.show(1, 0, "Outdoor von Nordnetz benutzt nun den integrierten GPS Empfänger.", false);
                
                app.useIntegratedGps = true;
            }
            else {
                
                //nur wenn vorher integrierter GPS und ext. ausgewählt wurde wird der Warnhinweis ausgegeben
                if (app.useIntegratedGps && !app.gpsUrl.equals(""))
                    app.dialog.show(1, 0, "Outdoor von Nordnetz benutzt nun diesen Bluetooth GPS Empfänger.", false);
                app.useIntegratedGps = false;
            }
            
            // Stored as the string "true" or "false".
            MainApp.settings.put("intgps", "" + app.useIntegratedGps);
            
        }
        catch(Exception e) {
            
            MapCanvas.logMessage( "btgps: " + e.toString());
        }
        
        //JSR-179 GPS Modus
        if (app.useIntegratedGps) {
            // The other tracking source is stopped before this one starts; with external GPS
            // chosen and an empty URL, neither call pair runs.
            app.mapCanvas.stopGps();
            app.mapCanvas.startLocation();            
        }
        else {
            //url gesetzt -> ext. GPS angeschlossen
            if (!app.gpsUrl.equals("")) {
                app.mapCanvas.stopLocation();
                app.mapCanvas.startGps();            
            }
        }
        
        
        //wird aus dem Menü heraus aufgerufen
        if (returnToMenu)
            app.display.setCurrent(new EmailForm(app));
        else {
            // Outside the menu flow, the main screen is shown with the map marked visible but not
            // active.
            app.mapActive = false;
            app.mapVisible = true;
            app.display.setCurrent(app.mainScreen);
        }
        
    }
    else if (c == searchCommand) {
        BluetoothDeviceList bl = null;
        
        try {

            // The list's constructor starts the Bluetooth inquiry at once, so results arrive while
            // it is on screen.
            bl = new BluetoothDeviceList(app, returnToMenu);            
        }
        catch (Exception e) {
            
            MapCanvas.logMessage(" BTGPS: " + e.toString());
        }
        
        app.display.setCurrent(bl);        
        
    }
    
  }
  
}
