/*
 * Lets the user pick a map from app.mapList, or the extra buy entry, in an exclusive choice group.
 * An info item above it shows the selected map's name and description. The constructor fills the
 * choice and the info item, itemStateChanged swaps the info item when the selection moves, and
 * rebuild lays the form out again each time. The select command hands the choice to app through
 * switchMap or openShop. Both commands clear app.mapList, which the indices here rely on until
 * then.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class MapChoiceForm extends Form implements CommandListener, ItemStateListener {
    private ChoiceGroup mapChoice; // The choicegroup with the maps
    private StringItem  mapInfo; // The description of the maps
    private Command selectCommand = new Command("Wählen", Command.OK, 1);
    private Command cancelCommand = new Command("Abbrechen",
                                                Command.BACK, 1);
    private MainApp app;
    /**
     * Chooses the choice group title and whether the current map is preselected.
     */
    private boolean bestSeller;
    private boolean showPurchaseHint;
    
    public MapChoiceForm(MainApp a, 
                         boolean bs, 
                         boolean sph) {
        super("Andere Wanderkarte");       
        bestSeller = bs;
        showPurchaseHint = sph;
        app = a;
        setItemStateListener(this);
        // Choice elements for normal maps
        if(bestSeller) {
            mapChoice = new ChoiceGroup("Bestseller Karten",
                                        ChoiceGroup.EXCLUSIVE);
        }
        else {
            mapChoice = new ChoiceGroup("Näheste Karten",
                                        ChoiceGroup.EXCLUSIVE);
        }
        // Choice index i matches mapList index i, which the lookups below depend on; the loop is
        // skipped when mapList is null.
        for(int i = 0; ((app.mapList != null) &&
            (i < app.mapList.size())); i++) {
                mapChoice.append(((MapInfo)(app.mapList.
                                            elementAt(i))).name, null);
         
                // Only bestseller lists preselect the current map, matched by id; otherwise the
                // exclusive group keeps its default selection, the first entry.
                if (bestSeller) {
                    if (app.currentMap != null) {                  
                        if (app.currentMap.id == ((MapInfo)(app.mapList.
                                                   elementAt(i))).id) {
                            mapChoice.setSelectedIndex(i, true);
                        }
                    }
                }
        }
        // Append the option to buy maps
        if (app.canBuyMaps) {
            // Appended after all maps so it never shifts a map's index; with three maps it sits at
            // index 3.
            mapChoice.append("Karte kaufen", null);
        }
        // At last: fill the info field; an empty choice has no selection and an empty info
        if (mapChoice.size() == 0 || mapChoice.getString(mapChoice.getSelectedIndex()).
            equals("Karte kaufen")) {
            mapInfo = new StringItem("", "");            
        }
        else {
            mapInfo = new StringItem(((MapInfo)(app.mapList.
                         elementAt(mapChoice.getSelectedIndex()))).name,
                         ((MapInfo)(app.mapList.
                         elementAt(mapChoice.getSelectedIndex()))).
                         description);            
        }
        rebuild();
    }

    /**
     * Removes the commands and all items before adding them back, so the new info item replaces
     * the old one and the commands are not doubled.
     */
    private void rebuild() {
        removeCommand(selectCommand);
        removeCommand(cancelCommand);
        if (size() > 0) {
           while(size() > 0) {
              delete(0);
           }
        }     
        append(mapInfo);
        append(mapChoice);  
        setCommandListener(this);
        addCommand(selectCommand);
        addCommand(cancelCommand);
    }    

    public final void itemStateChanged(Item item) {
       if (item == mapChoice) {
           if (mapChoice.getString(mapChoice.
	       getSelectedIndex()).equals("Karte kaufen")) {
               mapInfo = new StringItem("", "");            
           }
           else {
              mapInfo = new StringItem(((MapInfo)(app.mapList.elementAt(
                            mapChoice.getSelectedIndex()))).name,
                            ((MapInfo)(app.mapList.elementAt(
                            mapChoice.getSelectedIndex()))).
                            description);            
           }
           rebuild();
       }
    }
    
    public final void commandAction(Command c, Displayable d) {
        if(c.getCommandType() == Command.OK) {
            app.dismissMapChoice();
            // The size check keeps getSelectedIndex from being used on an empty group, where it
            // gives -1.
            if (mapChoice.size() > 0 && mapChoice.getString(mapChoice.
                getSelectedIndex()).equals("Karte kaufen")) {
                app.openShop();
            }
            else if (mapChoice.size() > 0) {
                // Read before mapList is cleared at the end of this branch.
                app.selectedMap = (MapInfo)
                    (app.mapList.elementAt(mapChoice.getSelectedIndex()));                
                app.switchMap(bestSeller);
            }
            app.mapList = null;
        }
        else if(c.getCommandType() == Command.BACK) {
            app.mapList = null;
            app.dismissMapChoice();
            // The hint dialog and the map view follow only when the form was opened with the hint
            // flag.
            if (showPurchaseHint) {
                app.dialog.
                show(1,
                  0,
                  "You can purchase terrain maps anytime in our shop.",
                  false);
                app.showMap();
            }
        }
    }        
}
