package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import navioutdoor.data.POI;

/**
 * The search results. Without items it lists the categories of app.searchResults with their
 * counts (app.categoryCounts); choosing one lists its full POIs, or loads its id-only POIs or
 * routes one by one from the server (the bulk load that MapServerClient drives, ending in
 * MainApp.onItemsLoaded). With items it lists them by name; choosing one opens it on the map.
 */
public final class SearchResultList extends List implements CommandListener {
    private Command backCommand = new Command("Zurück", Command.BACK, 1);
    private MainApp app;
    /** The listed items, or null for the category list. */
    private Object[] items;
    /** In the category list, the category index of each entry. */
    private int[] categories;

    public SearchResultList(MainApp a, Object[] items) {
        super("Suchergebnisse", List.IMPLICIT);
        this.app = a;
        this.items = items;
        if (items == null) {
            this.categories = new int[this.app.categoryCounts.length];
            for (int i = 0; i < this.app.categoryCounts.length; i++) {
                if (this.app.categoryCounts[i] > 0) {
                    this.categories[append(this.app.categoryNames[i] + " (" + this.app.categoryCounts[i] + ")", null)] = i;
                }
            }
        } else {
            for (int i = 0; i < items.length; i++) {
                append(items[i] instanceof Route ? ((Route) items[i]).name : ((POI) items[i]).name, null);
            }
        }
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            if (this.items != null) {
                this.app.showSearchResults();
            } else {
                this.app.showMainScreen();
            }
        } else if (this.items != null) {
            open(this.items[getSelectedIndex()]);
        } else {
            openCategory(this.app.categoryKeys[this.categories[getSelectedIndex()]]);
        }
    }

    /**
     * Full POIs (they come without an id) are listed at once. Id-only items are loaded: their ids
     * go to the pending lists, POIs and routes apart, as the loaded item's place in loadedItems is
     * its index in its own list; the first request is sent here, each reply sends the next.
     */
    private void openCategory(String key) {
        Vector full = new Vector();
        this.app.pendingPoiIds = new Vector();
        this.app.pendingRouteIds = new Vector();
        for (int i = 0; i < this.app.searchResults.length; i++) {
            Object item = this.app.searchResults[i];
            if (item instanceof Route && ((Route) item).category.equals(key)) {
                this.app.pendingRouteIds.addElement(String.valueOf(((Route) item).id));
            } else if (item instanceof POI && ((POI) item).category.equals(key)) {
                if (((POI) item).id == 0) {
                    full.addElement(item);
                } else {
                    this.app.pendingPoiIds.addElement(String.valueOf(((POI) item).id));
                }
            }
        }
        if (this.app.pendingPoiIds.size() > 0 || this.app.pendingRouteIds.size() > 0) {
            this.app.loadedCount = 0;
            this.app.loadedItems = new Object[this.app.pendingPoiIds.size() + this.app.pendingRouteIds.size()];
            this.app.dialog.show(3, 0, "Daten werden geladen...", true);
            this.app.dialog.setProgress("Laden... 0%");
            if (this.app.pendingPoiIds.size() > 0) {
                this.app.mapServer.sendLoadPoi(Integer.parseInt((String) this.app.pendingPoiIds.elementAt(0)));
            } else {
                this.app.mapServer.sendLoadTour(2, null, Integer.parseInt((String) this.app.pendingRouteIds.elementAt(0)));
            }
        } else {
            this.app.pendingPoiIds = null;
            this.app.pendingRouteIds = null;
            Object[] list = new Object[full.size()];
            full.copyInto(list);
            this.app.display.setCurrent(new SearchResultList(this.app, list));
        }
    }

    /**
     * A POI is marked and centred on the map, which is shown; a loaded route is opened as the
     * loaded route (action 8).
     */
    private void open(Object item) {
        if (item instanceof Route) {
            this.app.loadedRoute = (Route) item;
            this.app.runAction(8);
        } else {
            this.app.mapCanvas.mapModel.addPoi(((POI) item).latitude, ((POI) item).longitude);
            this.app.mapCanvas.setPosition(((POI) item).latitude, ((POI) item).longitude, false);
            this.app.toMap();
        }
    }
}
