/*
 * Draws the top bar of a tabbed screen and routes painting, taps and keys to whichever panel is at
 * index current. createTopBar builds the tiled background for a given width, and loadTabIcons
 * loads one icon per tab. paint redraws the bar only while the dirty flag is set, then clips and
 * paints the current panel below it. setCurrent and markDirty set the flag, and drawActionBar
 * clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TopBar {
          
    private BaseCanvas[] panels;
    public int current;
    private int w;
    private int h;
    private Image topBarImage;
    private Image[] tabIcons;
    private boolean dirty;
    private boolean barHidden = false;
    private MainApp app;

    public TopBar(final int numTabs, final MainApp a) 
    {
        app = a;
        // Panel 2 is shown first; current must stay below the tab count given here, as it indexes
        // both panels and tabIcons.
        current = 2;
        panels = new BaseCanvas[numTabs];
        tabIcons = new Image[numTabs];
    }

    public void loadTabIcons() 
    {
        // Tab i uses the file numbered i + 1, so three tabs load top3, top2 and top1 in that
        // order. A failed load is retried once after a garbage collection and otherwise leaves
        // that icon null.
        for(int i = tabIcons.length - 1; i>= 0; i--) {
            try {
                // we should load the png
                tabIcons[i] =
                    Image.createImage("/icons/top" 
                    + (i + 1) 
                    + ".png");

            } 
            catch (Exception e) 
            {
                try {
                    System.gc();
                    tabIcons[i] =
                        Image.createImage("/icons/top" 
                                          + (i + 1) 
                                        + ".png");
                } 
                catch (Exception e1) {
                 MapCanvas.logMessage(" loadPTH " + i + " " + e1.toString());
                }
            }
        }
        // Forces the bar to be redrawn with the new icons.
        dirty = true;
    }

    public void createTopBar(final int w, final int h) {
        this.w = w;
        this.h = h;
        
        try {
            final Image uncomposedTopBar = 
                Image.createImage("/icons/topbar.png");
            // The bar is as wide as the screen and as tall as topbar.png, which is tiled across
            // it. With HCENTER each tile is centred on x. For example, tile width 40 and w 110
            // give centres 0, 40, 80 and 120, covering -20 to 140.
            topBarImage =
                Image.createImage(
                    w, 
                    uncomposedTopBar.getHeight());
            final int segW = uncomposedTopBar.getWidth();
            final Graphics g = topBarImage.getGraphics();
            for(int x = 0; x < w + segW / 2; x += segW)
            {
                g.drawImage(uncomposedTopBar,
                           x,
                           0,
                           Graphics.TOP|Graphics.HCENTER);
            }
        } catch (Exception e) {
            MapCanvas.logMessage(" topbar " + e.toString());
        }
    }

    /**
     * Sets a panel for the given id
     * @param panel the panel
     * @param id the panel id
     */
    public void setPanel(final BaseCanvas panel, final int id) {
        // id must be a valid tab index; setting a panel does not mark the bar dirty.
        panels[id] = panel;
    }


    /**
     * Paints the map / panel display
     * @param g
     */
    public void paint(final Graphics g) {
        // Update the action bar only when dirty
        if(app.mapVisible && dirty) {
            // Am I having the map or do we want a fullscreen map?
            if(current == 1 && app.mapCanvas.fullscreen) {
                // Hide action bar only if on map and fullscreen with map
                barHidden = true;
            } else {
                barHidden = false;
                drawActionBar(g);
            }
        }

        // barHidden keeps its last value while the bar is clean, so the clip stays the same
        // between redraws: the full screen when hidden, otherwise starting 30 pixels down, below
        // the bar.
        if (barHidden) {
            g.setClip(0,
                        0,
                        w,
                        h);
        } else {
            g.setClip(0,
                        30,
                        w,
                        h);
        }
        // Draw the current panel
        if (panels[current] != null) {
            // The panel paints through the clip set above, so it cannot draw over the bar.
            panels[current].paint(g);
        }
    }

    /**
     * Coordinates are passed on unchanged; taps are ignored while no panel is set for the current
     * tab.
     */
    public void pointerPressed(final int x, final int y) {        
        if(panels[current] != null) {
            panels[current].pointerPressed(x, y);
        }
    }

    public void handleKey(final int keyCode) {
        if(panels[current] != null) {
            panels[current].handleKey(keyCode);
        }
    }

    /**
     * Held only during drawActionBar and set back to null after drawing to free the image.
     */
    private Image act_icon;

    private void drawActionBar(final Graphics g) {
        if (topBarImage != null) {
            g.drawImage(topBarImage, 
                   0, 
                   0, 
                   Graphics.TOP|
                   Graphics.LEFT);
        }
        int startx;
        // Icons start 5 pixels in on compact layouts and 25 otherwise. Each drawn icon moves
        // startx by its width plus 2, so a 20-pixel sport icon with startx 25 puts the tab icon at
        // 47.
        if (app.compact) {
           startx = 5;
        }
        else {
           startx = 25;
        }
        try {
            // Sports without an icon leave act_icon null, since it is cleared after each
            // successful draw, so only the tab and GPS icons appear.
            if (!app.sport.equals("")) {
               if (app.sport.equals("Wandern")) {                                      
                  act_icon = Image.createImage("/icons/act_hike.png");
               }
               else if (app.sport.equals("Mountainbike")) {
                  act_icon = Image.createImage("/icons/act_mtb.png");                
               }
               else if (app.sport.equals("Radfahren")) {
                  act_icon = Image.createImage("/icons/act_bike.png");                                                
               }
               else if (app.sport.equals("Walking")) {
                  act_icon = Image.createImage("/icons/act_walk.png");
               }
               else if (app.sport.equals("Laufen")) {
                  act_icon = Image.createImage("/icons/act_run.png");
               }
               else if (app.sport.equals("Langlaufen")) {
                  act_icon = Image.createImage("/icons/act_crski.png");
               }
               else if (app.sport.equals("Alpinski")) {
                  act_icon = Image.createImage("/icons/act_ski.png");
               }
               else if (app.sport.equals("Schneemobil")) {
                  act_icon = Image.createImage("/icons/act_snowmobile.png");
               }
               else if (app.sport.equals("Skitouren")) {
                  // no icon for this sport
               }
               else if (app.sport.equals("Andere Sportart")) {
                  // no icon for this sport
               }
            }  
            else act_icon = null;
             
            if (act_icon != null) {
                g.drawImage(act_icon, 
                         startx, 
                         topBarImage.getHeight()/2,
                         Graphics.LEFT | Graphics.VCENTER);
                startx = startx + act_icon.getWidth() + 2;
                // Reclaim memory
                act_icon = null;
            }
            
            if(tabIcons[current] != null) {
                g.drawImage(tabIcons[current], 
                         startx, 
                         topBarImage.getHeight()/2,
                         Graphics.LEFT | Graphics.VCENTER);
                startx = startx + tabIcons[current].getWidth() + 2;
            }
            // The GPS icon goes right after the last icon drawn, centred vertically on the bar
            // like the others.
            app.mapCanvas.drawGpsIcon(
                             g,
                             startx,
                             topBarImage.getHeight() / 2);
        } catch (Exception e) 
        {
            MapCanvas.logMessage(" actionicon " + e.toString());
        }
        // Cleared even when drawing threw, so the bar is only drawn again after the next markDirty
        // or setCurrent.
        dirty = false;
    }

    /**
     * Marks it dirty and updates on next repaint
     */
    public void markDirty() {
        dirty = true;
    }

    public void setCurrent(final int i) {
        System.gc();
        // Marking dirty makes the next paint show the new tab's icon.
        current = i;
        markDirty();
    }
}
