/*
 * Lists the stored favourites, each under its name or, when the name is empty, as latitude /
 * longitude rounded to four places. The Vector passed in is the one edited here. A delete removes
 * the favourite from the settings, the vector and the list, refreshes the map model, and returns
 * to the main screen once none is left. Choosing an entry centres the map on it and shows the map.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import navioutdoor.data.POI;

/**
 * "Favoriten verwalten": the stored favourites; choosing one centres the map on it, "Löschen"
 * deletes it, "Zurück" returns to the main screen.
 */
public final class FavoritesList extends List implements CommandListener {
    private static final Command DELETE = new Command("Löschen", Command.ITEM, 2);
    private static final Command BACK = new Command("Zurück", Command.BACK, 3);

    private final MainApp app;
    private final Vector favorites;

    public FavoritesList(final MainApp app, final Vector favorites) {
        super("Favoriten", List.IMPLICIT);
        this.app = app;
        this.favorites = favorites;
        // Entries are appended in vector order, so list index i stands for favorites element i;
        // commandAction depends on that.
        for (int i = 0; i < favorites.size(); ++i) {
            final POI favorite = (POI)favorites.elementAt(i);
            this.append((favorite.name.length() > 0) ? favorite.name : MapCanvas.formatDouble(MapCanvas.roundTo(favorite.latitude, 4)) + " / " + MapCanvas.formatDouble(MapCanvas.roundTo(favorite.longitude, 4)), null);
        }
        this.addCommand(DELETE);
        this.addCommand(BACK);
        this.setCommandListener(this);
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // With an empty list this is -1, so BACK still works while the other commands stop at the
        // next check.
        final int index = this.getSelectedIndex();
        if (command == BACK) {
            this.app.display.setCurrent(this.app.mainScreen);
        }
        else if (index < 0) {
            return;
        }
        else if (command == DELETE) {
            MainApp.settings.deleteFavorite((POI)this.favorites.elementAt(index));
            // Vector and list lose the same index together, which keeps their positions matched
            // for later commands.
            this.favorites.removeElementAt(index);
            this.delete(index);
            this.app.mapCanvas.mapModel.refresh(false);
            if (this.favorites.size() == 0) {
                this.app.display.setCurrent(this.app.mainScreen);
            }
        }
        else {
            // Any other command, such as the implicit list's select, ends here.
            final POI favorite = (POI)this.favorites.elementAt(index);
            this.app.mapCanvas.setPosition(favorite.latitude, favorite.longitude, false);
            this.app.toMap();
        }
    }
}
