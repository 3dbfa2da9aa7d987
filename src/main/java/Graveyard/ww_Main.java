/*
 * Serves as the MIDlet entry point. The constructor builds the single GameCanvas, stores it in the
 * static gameCanvas field and passes it to a new GraveyardCanvas with the argument 0. destroyApp
 * clears the display, stops the canvas timers and notifies the platform. startApp, pauseApp and
 * commandAction do nothing.
 */
package Graveyard;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

public class ww_Main extends MIDlet implements CommandListener {
    Display display = Display.getDisplay(this);
    
    public static GameCanvas gameCanvas;
    private Screen currentScreen;
     private Screen previousScreen;

 private Alert warningAlert;

    public ww_Main() {
    
        new GraveyardCanvas(display,gameCanvas = new GameCanvas(this),0,null);
        warningAlert = new Alert("Warning");
        
    }

   

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    	
   
       display.setCurrent(null);
        
          gameCanvas.onStop();
         
         notifyDestroyed();
         
         
    }

	public void commandAction(Command command, Displayable displayable) {

	
	}

}
