/*
 * TimerTask that asks its GameCanvas to repaint each time the Timer fires.
 */
package Graveyard;

import java.util.TimerTask;

class RepaintTask extends TimerTask {
	
	int spareX;
	
	int spareY;

	GameCanvas canvas;

   RepaintTask(GameCanvas canvasIn) {
	   
    	canvas = canvasIn;

    }
    
   public void run() {
	  
      
		canvas.repaint();
	}
}
