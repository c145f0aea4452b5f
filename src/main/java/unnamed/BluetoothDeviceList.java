package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Liste der gefundenen Bluetooth-Geräte
 *
 */
public final class BluetoothDeviceList extends List implements DiscoveryListener, CommandListener {
    /**
     * Stays null when no local Bluetooth device could be obtained. Then discoveryAgent stays null
     * too and no scan starts.
     */
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;
    
    /** nextCommand: Befehl zum Fortfahren mit dem gewählten Gerät. */
    private static Command nextCommand = new Command("Weiter", Command.OK, 0);
    private static Command cancelCommand = new Command("Abbrechen", Command.CANCEL, 0);
    private static Command refreshCommand = new Command("Aktualisieren", Command.SCREEN, 1);
    
    private Vector  foundDevices;
    private Vector  serviceRecords = new Vector();
    private MainApp app;
    
    private boolean returnToMenu;
    /**
     * Decides whether Abbrechen only stops a running scan or leaves the list.
     */
    private boolean inquiryRunning = false;
    
    /**
     * Konstruktur
     * 
     */
    public BluetoothDeviceList(MainApp mainApp, boolean returnToMenu) {
        super("Bluetooth", List.IMPLICIT);

        try {
            this.returnToMenu = returnToMenu;
            app = mainApp;
            setCommandListener(this);
            
            addCommand(nextCommand);
            addCommand(cancelCommand);
            addCommand(refreshCommand);
            
            localDevice     = null;
            discoveryAgent  = null;
            foundDevices    = new Vector();        
            
            
            
            try {
                localDevice = LocalDevice.getLocalDevice();
            }
            catch (Exception e) {
                MapCanvas.logMessage(" btdl: " + e.toString());
            }
           
            // Without a local device the list stays empty and still shows its commands.
            if (localDevice == null) { 
                return;
            }
    
            
            //Durchsucht in einem separaten Thread nach Geräten
            discoveryAgent = localDevice.getDiscoveryAgent();
            
            
            startInquiry();
        }
        catch (Exception e) {

            
            MapCanvas.logMessage( " BTGPS " + e.toString() );
        }
        
                    
    }

    
    /**
     * Gibt die Bluetooth-Adresse
     * bzw. Unknown im Fehlerfall aus
     * @return String BT-Adresse
     */
    public static String getLocalAddress() {
        // Any failure, including Bluetooth being switched off, yields "Unknown".
        try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        }
        catch (Exception e) {
            
            MapCanvas.appendDebug( " btid unknown " );
            return "Unknown";
        }
    }

    /**
     * Prüft ob Bluetooth auf dem Handy verfügbar ist
     * @return boolean 
     */
    public static boolean isBluetoothAvailable() {
        //Bluetooth vorhanden
        
        try {
            //Bluetooth deaktiviert -> Fehler
            if (LocalDevice.getLocalDevice() == null) {
                return false;
            }   
            else {
                return true;
            }
        }
        //geworfene Exception
        catch (Exception e) {
            MapCanvas.logMessage(" bt error: " + e.toString() );
            return false;
        }
    
    }
    
    /**
     * Prüft ob Serial-Unterstützung auf dem Handy verfügbar ist
     * @return boolean 
     */
    public static boolean isCommPortAvailable() {
        // The port is opened and closed at once purely as a probe. Any exception means false.
        CommConnection conn = null;
        
        try {
            conn = (CommConnection) Connector.open("comm:at5");
            conn.close();
            
            return true;
        }
        //geworfene Exception
        catch (Exception e) {
            return false;
        }
        
    }
    
    /**
     * Startet einen Geräte-Scan um Bluetooth-Geräte zu finden
     */
    private void startInquiry() {
        
        try {
            
            // Locked because deviceDiscovered adds to foundDevices from the Bluetooth stack's
            // thread.
            synchronized (foundDevices) {
                deleteAll();
                // Weiter and Aktualisieren are removed for the duration of the scan and only added
                // again in inquiryCompleted.
                removeCommand(nextCommand);
                removeCommand(refreshCommand);
                
                setTitle("Suche...");
                
                foundDevices.removeAllElements();
                // A scan this listener may still be running is stopped before the new general
                // inquiry starts. If discoveryAgent is null, the exception is caught below.
                discoveryAgent.cancelInquiry(this);
                
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                
                inquiryRunning = true;
            }
        }
        catch (Exception e) {
            MapCanvas.logMessage(" refr " + e.toString() );
            // No scan runs: the list shows what it has and its commands again.
            inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
        }
        
    }
    
    /**
     * Gefundene Bluetooth Geräte temporär zwischenspeichern
     * @param d gefundenes Bluetooth Gerät
     * @param c Class of Device - generelle Gerätegattung
     */
    public final void deviceDiscovered(RemoteDevice d, DeviceClass c) {
        
        try {
            synchronized (foundDevices) {
                foundDevices.addElement( d );
            }
        }
        catch (Exception e) {
            MapCanvas.logMessage(" deD: " + e.toString() );
        }
    }
    
    
    /**
     * Alle gefundenen BT-Services auflisten
     * @param transId Transaktions-ID der Dienstsuche
     * @param serviceRecord alle gefundenen Services
     */
    public final void servicesDiscovered(int transId, ServiceRecord[] serviceRecord) {

        for (int i = 0; i < serviceRecord.length; i++) {
            serviceRecords.addElement(serviceRecord[i]);
        }
        
    }    
    
    /**
     * BT-Scans beendet
     *
     */
    public final void serviceSearchCompleted(int transID, int respCode) {
        // Only the first collected record is used. Its URL is requested with
        // NOAUTHENTICATE_NOENCRYPT (0) and without master role. The device name is taken from the
        // currently selected list entry.
        ServiceRecord r = null;
        
        MapCanvas.appendDebug(" Services: " + serviceRecords.size());
            
        if (serviceRecords.size() > 0)
            r = (ServiceRecord) serviceRecords.elementAt(0);
        
        //Dienst gefunden -> Verbindungs-URL übergeben
        if (r != null) {
            app.display.setCurrent(new GpsDeviceForm(app, getString(getSelectedIndex()), r.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false), returnToMenu));
        }
        //kein Dienst gefunden -> leere URL
        else {
            // An empty URL is passed on, which the other screens read as "no external receiver".
            app.display.setCurrent(new GpsDeviceForm(app, getString(getSelectedIndex()), "", returnToMenu));
        }
        
    }
    
    /**
     * BT-Scan beendet
     * 
     * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int)
     */
    public final void inquiryCompleted(int discType) {
        
            // Also called after cancelInquiry, with a terminated status. The list is therefore
            // built from what was found so far.
            inquiryRunning = false;
            
            RemoteDevice r = null;
            String       s = "";
            
            // The list is filled only while it is empty, so a repeated completion does not append
            // the names twice.
            if (size() == 0) {
                    
                for (int i = 0; i < foundDevices.size(); i++) {
                    r = (RemoteDevice) foundDevices.elementAt(i);
                    s = "";
                    
                    try {
                        // false allows a cached name. If reading the name fails, the Bluetooth
                        // address is used instead; if both fail, the entry stays "" and the
                        // device is dropped, so list index and device index stay the same.
                        s = r.getFriendlyName(false);
                    }
                    catch (IOException e) {
                        MapCanvas.logMessage(" getfrN " + e.toString());
                        try {
                            s = r.getBluetoothAddress();
                        }
                        catch (Exception e2) {
                            MapCanvas.logMessage(" getfrName2 " + e.toString());
                        }
                    }
                    
                    //filtert nicht erkannte BT-Geräte, die als "" zurückgegeben werden
                    if (!s.equals(""))
                        append(s, null);
                    else
                        foundDevices.removeElementAt(i--);
                }
            }
            
            
            
            
            if (size() != 0) {
    
                setTitle("Wähle GPS");
                
                for (int i = 0; i < size(); i++) {
                    // The match is case-insensitive on "gps" or the other fixed substring. With
                    // several matches, the last one stays selected.
                    if ( getString(i).toLowerCase().indexOf("gps") != -1 || getString(i).toLowerCase().indexOf("rikaline") != -1 ) {
                        setSelectedIndex(i, true);
                    }
                }
            }
            else {
                setTitle("Es wurde kein Gerät gefunden.");
            }
            
            
            
            addCommand(nextCommand);
            addCommand(refreshCommand);

    }

    
    
    /**
     * Commands abfangen<br> 
     * also die von diesem Objekt hier
     * @see javax.microedition.lcdui.CommandListener#commandAction(Command, Displayable)
     */
    public final void commandAction(Command c, Displayable d) {
        
        // SELECT_COMMAND fires when an entry of the implicit list is activated. The scan is
        // cancelled before the service search starts, and the result arrives in
        // serviceSearchCompleted, which switches the screen.
        if (c == nextCommand || c == List.SELECT_COMMAND) {
            
            if (discoveryAgent != null)
                discoveryAgent.cancelInquiry(this);
            
            // getSelectedIndex returns -1 on an empty list, so nothing is searched then.
            if (getSelectedIndex() >= 0) {
                try {
                    
                    RemoteDevice remDevice = (RemoteDevice) foundDevices.elementAt(getSelectedIndex() );
                    
                    //UUID des RFCOMM-Protokolls
                    UUID[] uuidSet = new UUID[1];
                    uuidSet[0] = new UUID(0x0003); 
                    serviceRecords.removeAllElements();
                    
                    //Durchsucht in einem separaten Thread nach Diensten
                    discoveryAgent.searchServices(null, uuidSet, remDevice, this);

                }
                catch (Exception e) {
                   
                    MapCanvas.logMessage(" searSer "  + e.toString());
                }
            }
        }
        else if (c == cancelCommand) {
            
            // While a scan runs, the first Abbrechen only stops it; a second press returns to
            // GpsDeviceForm.
            if (inquiryRunning) {
                if (discoveryAgent != null)
                    discoveryAgent.cancelInquiry(this);
                
                inquiryRunning = false;
            }
            else {
                app.display.setCurrent(new GpsDeviceForm(app, returnToMenu));
            }
            
            
            
        }
        else if (c == refreshCommand) {

            try {
                startInquiry();
            }
            catch (Exception e2) {
                MapCanvas.logMessage( " btdl: " + e2.toString() );
            }
            
        }
        
    }
}
