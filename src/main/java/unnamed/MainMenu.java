/*
 * Shows a stack of menu pages on a canvas and turns key presses into navigation, setting toggles
 * and calls into the application. The Vector items is the page stack. Its last element is the
 * visible page. paint and keyPressed both rebuild the root PanelScreen from menu page 0 whenever
 * the stack is empty. Selecting an entry pushes a SubMenu, and the back keys pop a page. While the
 * map canvas reports its menu as open, that menu is drawn over this screen and receives every key.
 * setSize should run before pages are built, because each page is given the width, height, header
 * height and footer position stored at that moment.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends BaseCanvas {

  /**
   * Label of the top page's current entry. It is copied from MenuItem.label on each fire or -6
   * press and compared against the fixed entry labels in keyPressed.
   */
  private String selectedLabel = "";

  /**
   * Value paired with selectedLabel; it is only passed on to handleMenuSelection, for labels that
   * have no branch of their own.
   */
  private String selectedValue = "";

  private int headerHeight;

  private int footerY;

  /**
   * Page stack of MenuItem objects, with initial capacity 3, grown one slot at a time. Only the
   * last element is painted or receives keys.
   */
  private Vector items;

  public MainMenu(MainApp app) {
    this.items = new Vector(3, 1);
    this.app = app;
  }

  public final void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    headerHeight = 30;
    footerY = height - 27;
  }

  public final synchronized void paint(Graphics graphics) {
    drawBackground(graphics);
    // The stack is empty before the first paint, or after a back action popped the last page; the
    // root page is rebuilt here from menu page 0.
    if (items.size() == 0) {
      items.addElement(new PanelScreen(width, height, headerHeight, app
          .getMenuPage(0), this));
    }
    if (items.size() > 0) {
      ((MenuItem) items.lastElement()).paint(graphics);
      drawFooter(graphics);
    }
    // The map menu is drawn last so it overlays the page and the footer.
    if (app.mapCanvas.menuOpen) {
      app.mapCanvas.drawMenu(graphics);
    }
  }

  public final void keyPressed(int keyCode, int action) {
    // While the map menu is open it takes every key, and the page stack is left untouched.
    if (app.mapCanvas.menuOpen) {
      app.mapCanvas.handleCommand(keyCode, action);
      return;
    } else if (items.size() == 0) {
      items.addElement(new PanelScreen(width, height, headerHeight, app
          .getMenuPage(0), this));
      return;
    } else {
      // navigation and digit keys are handled by the current page
      if ((action == Canvas.LEFT) || (action == Canvas.RIGHT)
          || (action == Canvas.UP) || (action == Canvas.DOWN)
          || ((keyCode > 41) && (keyCode < 58))) {
        ((MenuItem) items.lastElement()).keyPressed(keyCode, action);
        // Keys handed to the page here, including codes 42 through 57, never reach the selection
        // logic below.
        return;
      }
      // device specific soft and clear key codes
      if (keyCode == -7) {
        // With only the root page left, the back key closes the whole menu instead of popping, so
        // this key never empties the stack.
        if (items.size() <= 1) {
          app.closeMenu();
          return;
        } else {
          popItem();
          // returnToMap acts once: after a single pop it is cleared and view 1 is made current.
          if (app.returnToMap) {
            app.returnToMap = false;
            app.viewManager.setCurrent(1);
          }
          return;
        }
      }
      // Codes -11 and -8 take exactly the same path as -7.
      if (keyCode == -11 || keyCode == -8) {
        if (items.size() <= 1) {
          app.closeMenu();
          return;
        } else {
          popItem();
          if (app.returnToMap) {
            app.returnToMap = false;
            app.viewManager.setCurrent(1);
          }
          return;
        }
      }
      if (keyCode == -6 || action == Canvas.FIRE) {
        // On the root page, code -6 opens the map menu with (5, 1) instead of selecting; a fire
        // press on the root page still selects.
        if ((items.size() == 1) && (keyCode == -6)) {
          app.mapCanvas.openMenu(5, 1);
          return;
        }

        // Every matched branch below returns right after acting, so one action runs per press.
        selectedLabel = ((MenuItem) items.lastElement()).label;
        selectedValue = ((MenuItem) items.lastElement()).value;

        // Both labels pop the top page without calling the application; "Beenden " ends with a
        // space and must match exactly. If this pops the root page, the next paint or key press
        // rebuilds it.
        if (selectedLabel.equals("Zur\u00fcck")
            || selectedLabel.equals("Beenden ")) {
          popItem();
          return;
        } else if (selectedLabel.equals("Statistik anzeigen")) {
          app.viewManager.setCurrent(0);
          return;
        } else if (selectedLabel.equals("Karte anzeigen")) {
          app.viewManager.setCurrent(1);
          return;
        } else if (selectedLabel.equals("Route")) {
          // Each submenu label pushes a SubMenu for a fixed page index; the previous page stays
          // underneath, so back returns to it.
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(1), this, app.menuStyle));
          return;
        } else if (selectedLabel.equals("Einstellungen")) {
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(2), this, app.menuStyle));
          return;
        } else if (selectedLabel.equals("GPS Verbindung")) {
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(6), this, app.menuStyle));
          return;
        } else if (selectedLabel.equals("Benutzer")) {
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(7), this, app.menuStyle));
          return;
        } else if (selectedLabel.equals("System")) {
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(8), this, app.menuStyle));
          return;
        } else if (selectedLabel.equals("Kartendaten")) {
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(5), this, app.menuStyle));
          return;
        } else if (selectedLabel.equals("\u00dcber Outdoor von A1")) {
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(4), this, app.menuStyle));
          return;
        } else if (selectedLabel.equals("GPS Aufnahme")) {
          // The same entry stops a running recording through finishRoute and otherwise opens page
          // 10.
          if (app.recording) {
            app.mapCanvas.finishRoute();
            return;
          } else {
            items.addElement(new SubMenu(width, height, headerHeight,
                footerY, app.getMenuPage(10), this, app.menuStyle));
            return;
          }
        } else if (selectedLabel.equals("Aufnahme stoppen")) {
          app.mapCanvas.finishRoute();
          return;
        } else if (selectedLabel.equals("Route ausw\u00e4hlen")) {
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(11), this, app.menuStyle));
          return;
        } else if (selectedLabel.equals("Suchen")) {
          // A server that is not ready and any exception while building the SearchForm both show
          // the same connection message.
          if (app.mapServer.ready) {
            try {
              SearchForm searchDialog = new SearchForm(app, false, "",
                  "", -1, app.searchLimit, null);
              app.display.setCurrent(searchDialog);
            } catch (Exception ex) {
              app.dialog.show(1, 0,
                  "Die Suche erfordert eine Verbindung zum Server!",
                  true);
            }
          } else {
            app.dialog.show(1, 0,
                "Die Suche erfordert eine Verbindung zum Server!",
                true);
          }
          return;
        } else if (selectedLabel.equals("Zus\u00e4tzliche Funktionen")) {
          // pushPage with noItem false builds the same kind of SubMenu as the branches above, here
          // for page 12.
          pushPage(12, false);
          return;
        } else if (selectedLabel.equals("Favoriten verwalten")) {
          app.manageFavorites();
          return;
        } else if (selectedLabel.equals("Wayfinder Services")) {
          app.showServices();
          return;
        } else if (selectedLabel.equals("Shop")) {
          app.openShop();
          return;
        } else if (selectedLabel.equals("More")) {
          app.mapCanvas.openMenu(5, 1);
          return;
        } else if (selectedLabel.startsWith("Einheiten:")) {
          if (app.imperialUnits == true) {
            MainApp.settings.put("imperial", "false");
            app.imperialUnits = false;
            app.dialog.show(1, 0,
                "Es werden jetzt metrische Einheiten (Kilometer) verwendet.",
                false);
          } else {
            MainApp.settings.put("imperial", "true");
            app.imperialUnits = true;
            app.dialog.show(1, 0,
                "Es werden jetzt imperiale Einheiten (Meilen) verwendet.",
                false);
          }
          // Only the unit toggle refreshes the map renderer.
          app.mapCanvas.mapRenderer.refresh();
          // The top page is replaced by a freshly built page 8 after the setting changed.
          reopenSystemMenu();
          return;
        } else if (selectedLabel.startsWith("Roll. Statistik")) {
          if (app.autoRollStatistics == true) {
            MainApp.settings.put("autoroll", "false");
            app.autoRollStatistics = false;
            app.dialog
                .show(
                    1,
                    0,
                    "Das automatische rollieren der Statistik ist nun abgeschaltet. Sie k\u00f6nnen diese Funktion \u00fcber das Optionsmen\u00fc wieder aktivieren.",
                    true);
          } else {
            MainApp.settings.put("autoroll", "true");
            app.autoRollStatistics = true;
            app.dialog.show(1, 0,
                "Die Statistik wird jetzt automatisch weitergeschalten.",
                false);
          }
          reopenSystemMenu();
          return;
        } else if (selectedLabel.startsWith("Autom. GPS Verbindung")) {
          if (app.autoGpsReconnect == true) {
            MainApp.settings.put("autogps", "false");
            app.autoGpsReconnect = false;
            app.dialog
                .show(
                    1,
                    0,
                    "Die Verbindung zum GPS Ger\u00e4t wird nicht automatisch aufgebaut. Sie k\u00f6nnen die Verbindung \u00fcber das Optionsmen\u00fc wiederherstellen",
                    false);
          } else {
            MainApp.settings.put("autogps", "true");
            app.autoGpsReconnect = true;
            app.dialog
                .show(
                    1,
                    0,
                    "Automatische Wiederherstellung der abgebrochenen GPS Verbindung ist AKTIVIERT.",
                    false);
          }
          // This toggle rebuilds page 6, the page that "GPS Verbindung" opens, instead of page 8.
          popItem();
          items.addElement(new SubMenu(width, height, headerHeight,
              footerY, app.getMenuPage(6), this, app.menuStyle));
          return;
        } else if (selectedLabel.startsWith("Hintergrundbel.")) {
          if (app.mapCanvas.backlightOn) {
            MainApp.settings.put("backlight", "false");
            app.mapCanvas.backlightOn = false;
            app.dialog
                .show(1, 0, "Permanente Hintergrundbeleuchtung AUS.",
                    false);
            // Only switching off calls flashBacklight(0); switching on just stores the flag.
            app.display.flashBacklight(0);
          } else {
            MainApp.settings.put("backlight", "true");
            app.mapCanvas.backlightOn = true;
            app.dialog.show(1, 0,
                "Permanente Hintergrundbeleuchtung EIN.", false);
          }
          reopenSystemMenu();
          return;
        } else if (selectedLabel.startsWith("Offtrack")) {
          if (app.offtrackAlert) {
            MainApp.settings.put("offtrack", "false");
            app.offtrackAlert = false;
            app.dialog
                .show(
                    1,
                    0,
                    "Sie werden nun nicht mehr benachrichtigt falls Sie vom Weg abkommen.",
                    false);
          } else {
            MainApp.settings.put("offtrack", "true");
            app.offtrackAlert = true;
            app.dialog
                .show(
                    1,
                    0,
                    "Sie werden automatisch benachrichtigt falls Sie vom Weg abkommen.",
                    false);
          }
          reopenSystemMenu();
          return;
        } else {
          // Any other label goes to the application together with its value, and the top page is
          // then popped, closing it after the choice.
          app.handleMenuSelection(selectedLabel, selectedValue);
          popItem();
        }
      }
    }
  }

  /**
   * Precondition: the stack is not empty, because popItem removes the last element before page 8
   * is pushed.
   */
  private void reopenSystemMenu() {
    popItem();
    items.addElement(new SubMenu(width, height, headerHeight, footerY,
        app.getMenuPage(8), this, app.menuStyle));
  }

  /**
   * The band starts 30 pixels from the top and stops 25 above the bottom, e.g. for height 320 the
   * rectangle covers y 30 to 295.
   */
  private void drawBackground(Graphics graphics) {
    // fills the area between header and footer
    graphics.setColor(202, 210, 195);
    graphics.fillRect(0, 30, width, height - 30
        - 25);
  }

  private void drawFooter(Graphics graphics) {
    graphics.setFont(MainApp.menuFont);

    // footer background
    graphics.drawImage(MainApp.footerImage, width / 2, height
        - (MainApp.footerImage.getHeight() / 2), Graphics.VCENTER
        | Graphics.HCENTER);

    // The sub-key image pair is used whenever back would pop a page rather than close the menu
    // (stack deeper than one), or while the map menu is open. Otherwise the other pair is used.
    if ((items != null && items.size() > 1) || app.mapCanvas.menuOpen) {
      graphics.drawImage(MainApp.leftSubKeyImage, 0, height
          - (MainApp.leftSubKeyImage.getHeight() / 2), Graphics.VCENTER
          | Graphics.LEFT);
      graphics.drawImage(MainApp.rightSubKeyImage, width, height
          - (MainApp.rightSubKeyImage.getHeight() / 2), Graphics.VCENTER
          | Graphics.RIGHT);
    } else {
      graphics.drawImage(MainApp.rightKeyImage, width, height
          - (MainApp.rightKeyImage.getHeight() / 2), Graphics.VCENTER
          | Graphics.RIGHT);
      graphics.drawImage(MainApp.leftKeyImage, 0, height
          - (MainApp.leftKeyImage.getHeight() / 2), Graphics.VCENTER
          | Graphics.LEFT);
    }

    // draw center btn
    graphics.setColor(40, 73, 7);
    if (items != null && items.size() > 0) {
      // The centre icon follows the top page's type: 0 list, 1 info and 2 select. Any other type
      // leaves the centre without an icon.
      if (((MenuItem) items.lastElement()).type == 0) {
        graphics.drawImage(MainApp.centerListIcon, width / 2, height
            - (MainApp.centerListIcon.getHeight() / 2), Graphics.VCENTER
            | Graphics.HCENTER);
      } else if (((MenuItem) items.lastElement()).type == 1) {
        graphics.drawImage(MainApp.centerInfoIcon, width / 2, height
            - (MainApp.centerInfoIcon.getHeight() / 2), Graphics.VCENTER
            | Graphics.HCENTER);
      } else if (((MenuItem) items.lastElement()).type == 2) {
        graphics.drawImage(MainApp.centerSelectIcon, width / 2, height
            - (MainApp.centerSelectIcon.getHeight() / 2), Graphics.VCENTER
            | Graphics.HCENTER);
      }
    }
  }

  /**
   * noItem true pushes a PanelScreen, built without footerY or menuStyle; false pushes a SubMenu,
   * as the selection branches do.
   */
  public final void pushPage(int pageIndex, boolean noItem) {
    // Load page
    if (noItem) {
      items.addElement(new PanelScreen(width, height, headerHeight,
          app.getMenuPage(pageIndex), this));
    } else {
      items.addElement(new SubMenu(width, height, headerHeight, footerY,
          app.getMenuPage(pageIndex), this, app.menuStyle));
    }
  }

  /**
   * On an empty stack removeElementAt(-1) throws ArrayIndexOutOfBoundsException; each caller shown
   * pops only while at least one page is present.
   */
  private void popItem() {
    items.removeElementAt(items.size() - 1);
  }

}
