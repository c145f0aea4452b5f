package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a name, a category, where to search (around the position or in a whole region of the
 * init params) and the number of results, and sends the search to the map server. The reply
 * comes back through MainApp.showSearchResults or the no-result dialogs (actions 21 and 23).
 */
public final class SearchForm extends Form implements CommandListener {
    private TextField nameField;
    /** Entry 0 searches every category, entry i the category categoryKeys[i - 1]. */
    private ChoiceGroup categoryChoice = new ChoiceGroup("Kategorie", Choice.POPUP);
    private ChoiceGroup areaChoice = new ChoiceGroup("Suchen", Choice.EXCLUSIVE,
        new String[] {"In der Umgebung", "In der ganzen Region"}, null);
    /** Its entries are the indices of app.regionIds and app.regionNames. */
    private ChoiceGroup regionChoice = new ChoiceGroup("Region", Choice.POPUP);
    private TextField limitField;
    private Command searchCommand = new Command("Suchen", Command.OK, 1);
    private Command cancelCommand = new Command("Abbrechen", Command.BACK, 1);
    private MainApp app;
    private boolean fromMap;
    private Displayable back;

    /**
     * fromMap searches around the map centre, otherwise around the GPS position once there is
     * one. Without the init params (categories and regions) building the form fails, which the
     * main menu shows as a missing connection. regionIndex -1 preselects the saved region; back
     * null returns to the main screen on cancel.
     */
    public SearchForm(MainApp a, boolean fromMap, String name, String categoryKey, int regionIndex, int limit, Displayable back) {
        super("Suchen");
        this.app = a;
        this.fromMap = fromMap;
        this.back = back;
        this.nameField = new TextField("Name", name, 40, TextField.ANY);
        this.categoryChoice.append("Alle Kategorien", null);
        for (int i = 0; i < this.app.categoryNames.length; i++) {
            this.categoryChoice.append(this.app.categoryNames[i], null);
            if (this.app.categoryKeys[i].equals(categoryKey)) {
                this.categoryChoice.setSelectedIndex(i + 1, true);
            }
        }
        for (int i = 0; i < this.app.regionNames.length; i++) {
            this.regionChoice.append(this.app.regionNames[i], null);
        }
        int region = regionIndex == -1 ? this.app.savedRegionIndex : regionIndex;
        if (region < this.regionChoice.size()) {
            this.regionChoice.setSelectedIndex(region, true);
        }
        this.limitField = new TextField("Max. Ergebnisse", String.valueOf(limit), 3, TextField.NUMERIC);
        append(this.nameField);
        append(this.categoryChoice);
        append(this.areaChoice);
        append(this.regionChoice);
        append(this.limitField);
        addCommand(this.searchCommand);
        addCommand(this.cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.searchCommand) {
            search(this.areaChoice.getSelectedIndex() == 1);
        } else if (this.back != null) {
            this.app.display.setCurrent(this.back);
        } else {
            this.app.showMainScreen();
        }
    }

    /**
     * Sends this form's search: mode 1 in the chosen region (its id as the state id), mode 0
     * around the position. The category key travels in the last id field, empty for all. The
     * region index is kept for the question to search the whole region after an empty reply.
     */
    public final void search(boolean wholeRegion) {
        this.app.searchForm = this;
        this.app.searchedWholeRegion = wholeRegion;
        this.app.selectedRegionIndex = this.regionChoice.getSelectedIndex();
        if (this.limitField.getString().length() > 0) {
            this.app.searchLimit = Integer.parseInt(this.limitField.getString());
        }
        int category = this.categoryChoice.getSelectedIndex();
        String categoryKey = category > 0 ? this.app.categoryKeys[category - 1] : "";
        MapCanvas map = this.app.mapCanvas;
        boolean gps = !this.fromMap && map.gpsLat != 0.0D;
        this.app.dialog.show(3, 0, "Suche läuft...", true);
        this.app.mapServer.sendSearch(this.nameField.getString(), wholeRegion ? 1 : 0,
            gps ? map.gpsLat : map.lat, gps ? map.gpsLon : map.lon,
            String.valueOf(this.app.regionIds[this.app.selectedRegionIndex]), categoryKey, this.app.searchLimit);
    }
}
