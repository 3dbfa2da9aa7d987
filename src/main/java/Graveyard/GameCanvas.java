/*
 * Runs the game screen as a full-screen Nokia canvas that is driven by repaints. The constructor
 * builds the GameLevel, and onStart loads sprites, the player and the map. The first paint starts
 * a Timer whose RepaintTask calls repaint every 50 ms. Each paint hands the Graphics to GameLevel
 * to draw the map, monsters and bullets, then draws a status bar of kills left, health, bombs and
 * flame fuel. Key presses and releases set and clear static held flags on GameLevel, which the
 * level reads on its next paint.
 */
package Graveyard;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class GameCanvas extends FullCanvas {
    private int level = 1;

  private boolean repaintPending;

	
	/**
	 * Divisor applied to touch coordinates in pointerPressed; at 1 they pass through unchanged.
	 */
	private int pixelScale = 1;

	private int screenWidth;

    private int screenHeight;
	
	private int tickCount;
	
	private int sparePad;
	/**
	 * Static, so these values are shared by every GameCanvas instance.
	 */
	public static int eventFlag = 1;
	public static int newFlag = 1;
	public static int flagTwo = 1;
    /**
     * Health shown in the previous frame; paint compares it with actors[0].position to tint the
     * status bar when health changes.
     */
    public static int lastHealth = 0;
	 /**
	  * Frame counter that drives the low-health icon blink in paint.
	  */
	 public static int animFrame = 0;	 
	 /**
	  * Frame counter that drives the low-fuel icon blink in paint.
	  */
	 public static int blinkTimer = 0;	 

    private Font font;
    public ww_Main midlet;
    private Display display;
   /**
    * Drives RepaintTask; paint creates it only while it is null, and onStop and the left soft key
    * cancel it and set it back to null.
    */
   public Timer heartBeat;

	private TimerTask timerTask;

   public GameLevel game;
   public Graphics cachedGraphics;
    
    private Form form;

    private TextBox levelBox;

    private static int colorBase = 0x7F7F7F;

  private static int colorText = 0;

   private static int colorAccent = 0;

   private static int colorHighlight = 0;

   private static int colorShadow = 0;

   private static boolean monochrome = false;

   /**
    * Image returned by GameLevel.loadSprites in onStart.
    */
   public static Image nokiaBack;

	public GameCanvas(ww_Main midlet) {
		
		this.midlet = midlet;
		 game= new GameLevel(this);
		display = Display.getDisplay(midlet);
		// Colours are chosen once, here, from the display's capabilities.
		initColors();
	}

	public void onStart() {
		
		screenHeight = getHeight();
		screenWidth = getWidth();
        font = Font.getDefaultFont();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// Sprites are loaded first, then the player is set up, then the level is generated, in
		// that order. Any repaint task scheduled earlier is cancelled, but heartBeat is kept.
		nokiaBack=game.loadSprites(midlet);
		game.initPlayer();
        game.generateLevel();
		
			if(timerTask!=null)
			{
				timerTask.cancel();
				timerTask=null;
			}
		
	}

	public void onStop() {//stops both the repaint task and the timer
		
		// The task is cancelled before the timer. The timer is then set to null so that the next
		// paint builds a fresh Timer.
		stopTimer();
		if (heartBeat != null) {
			heartBeat.cancel();
	    heartBeat=null;
		}

	}

	private void initColors() {//set up the colors for the display type
		
        boolean isColor = display.isColor();
        int numColors = display.numColors();
        
        // Three palettes are used: one for colour screens, one for greyscale screens with more
        // than two levels, and one for two-level screens, which also sets monochrome.
        if (isColor) {
            setColors(0x6D55, 0xFFFFFF, 0xFF6D00, 0xB60055, 0x6D6DFF);
        } else if (numColors > 2) {
            setColors(0x999999, 0xFFFFFF, 0x666666, 0xBBBBBB, 0x000000);
        } else {
            setColors(0x6A6A6A, 0xFFFFFF, 0x6A6A6A, 0x000000, 0x000000);
            monochrome = true;
        }
    }

	private void setColors(int gb, 
            int t, 
            int a, int g, 
            int h) {
        
		   // A value of -1 leaves that colour unchanged, so callers can update only some of the
		   // five colours.
		   if (gb != -1) {
		        colorBase = gb;
		    }
		    
		    if (t != -1) {
		        colorText = t;
		    }
		      
		    if (a != -1) {
		        colorAccent = a;
		    }
		      
		    if (g != -1) {
		        colorHighlight = g;
		    }
		    
		    if (h != -1) {
		        colorShadow = h;
		    }
    }

	private int parseHex(String hex) {//converts hex number string to int
		
		// A null string gives -1, the same value setColors treats as "keep the current colour".
		if (hex == null) {
            return -1;
        }
        
        return Integer.parseInt(hex, 16);
    }

	public void onIdle() {
        
	}

	/**
	 * Calls isKeyAllowed and discards its result, requests a repaint, then clears repaintPending.
	 */
	public void restartLevel() {
		
      isKeyAllowed(level);
        repaint();
        repaintPending = false;
    }

	public boolean acceptKey(int keyCode) {
	
		return true;
    }

    public int getLevel() {
    	
        return level;
    }
 
    public Screen getLevelScreen() {
    	
    	// The TextBox is built once and reused. It holds at most 4 numeric characters and is
    	// refilled with the current level on each call.
    	if (levelBox == null) {
    		levelBox = new TextBox("Enter Level", Integer.toString(level), 4, TextField.NUMERIC);
    	} else {
    		levelBox.setString(Integer.toString(level));    		
    	}

    	return levelBox;
    }

    public boolean canExit() {
    	
        return true;
    }

    private boolean isKeyAllowed(int keyCode) {
    	
    	return true;
    }

    public Screen getAlternateScreen() {
    	return null;
    }
	
	 protected void keyReleased(int keyCode)  {
	           
		  // The game action is computed but not used; the switch runs on the raw key code.
		  getGameAction(keyCode);
		  
		  // Each release clears the flag that the matching press set in keyPressed, so GameLevel
		  // sees a key as held between the two events. Codes that are not listed are ignored.
		  switch (keyCode) {

		    case -4:  // right arrow
		    	GameLevel.rightHeld = false;
			
		      break;

		    case -3:  // left arrow
		    	GameLevel.leftHeld = false;
			
		      break;

		    case -2:  // down arrow
		    	GameLevel.downHeld = false;
			
		      break;

		    case -1:  // up arrow
		    	GameLevel.upHeld = false;      	
			
		      break;
		      
		    case KEY_POUND: // #
		    	GameLevel.fireHeld = false;
			
		      break;
		      
		    case KEY_STAR: //*   
		    	GameLevel.fireAltHeld = false;
			
		      break;
		      
		    case KEY_NUM0: //0
		    	GameLevel.altTwoHeld = false;
			
		      break;
		      
		    case KEY_NUM1: //1
		    	GameLevel.upLeftHeld = false;
			
		      break;
		
		    case KEY_NUM2:  //2
		    	GameLevel.upAltHeld = false;
		    
		      break;

		    case KEY_NUM3:  //3
		    	GameLevel.upRightHeld = false;
			
		      break;
		     
		    case KEY_NUM4: //4
		    	GameLevel.leftAltHeld = false;
			
		      break;
		      
		    case KEY_NUM5: //5
		    	GameLevel.downAltTwoHeld = false;
			
		      break;

		    case KEY_NUM6:  //6
		    	GameLevel.rightAltHeld = false;
			
		      break;
		      
		    case KEY_NUM7: //7
		    	GameLevel.downLeftHeld = false;
			
		      break;
		      
		    case KEY_NUM8:  //8
		    	GameLevel.downAltHeld = false;
			
		      break;
		       
		    case KEY_NUM9:  //9
		    	GameLevel.downRightHeld = false;
			
		      break;
		  }
	 }
	 
	 protected void keyPressed(int keyCode)  {
            
		  getGameAction(keyCode);
		  
		  switch (keyCode) {

		    // Leaving the game stops the repaint timer, then hands control to a new
		    // GraveyardCanvas with the argument 1.
		    case -6:  // left soft key
		    	heartBeat.cancel();
		    	heartBeat = null;
		    	new GraveyardCanvas(display,this,1,null);
		      break;

		    case -4:  // right arrow
		    	GameLevel.rightHeld = true;
			
		      break;

		    case -3:  // left arrow
		    	GameLevel.leftHeld = true;
			
		      break;

		    case -2:  // down arrow
		    	GameLevel.downHeld = true;
			
		      break;

		    case -1:  // up arrow
		    	GameLevel.upHeld = true;
		      break;
		      
		    case KEY_POUND: // #
		    	GameLevel.fireHeld = true;
		      
		      break;
		      
		    case KEY_STAR: //*
		    	GameLevel.fireAltHeld = true;
			
		      break;
		      
		    case KEY_NUM0: //0
		    	GameLevel.altTwoHeld = true;
			
		      break;
		      
		    case KEY_NUM1: //1
		    	GameLevel.upLeftHeld = true;
			
		      break;

		    case KEY_NUM2:  //2
		    	GameLevel.upAltHeld = true;
			
		      break;

		    case KEY_NUM3:  //3
		    	GameLevel.upRightHeld = true;
			
		      break;
		     
		    case KEY_NUM4:  //4
		    	GameLevel.leftAltHeld = true;
			
		      break;
		      
		    case KEY_NUM5: //5
		    	GameLevel.downAltTwoHeld = true;
			
		      break;

		    case KEY_NUM6:  //6
		    	GameLevel.rightAltHeld = true;
			
		      break;
		      
		    case KEY_NUM7: //7
		    	GameLevel.downLeftHeld = true;
			
		      break;
		      
		    case KEY_NUM8:  //8
		    	GameLevel.downAltHeld = true;
			
		      break;
		       
		    case KEY_NUM9:  //9
		    	GameLevel.downRightHeld = true;
			
		      break;
		  }
	 }

    private void clearHandlers() {
    	
    }
	
	/**
	 * The x and y arguments are not used. The existing Timer is reused, and any earlier task is
	 * cancelled so that only one RepaintTask repeats every 50 ms.
	 */
	private void startTimer(int x, int y) {
		if (heartBeat == null) {
			heartBeat = new Timer();
		}
		if (timerTask != null) {
			timerTask.cancel(); // cancel old task
			timerTask = null; // for gc
		}
		timerTask = new RepaintTask(this);
		heartBeat.schedule(timerTask, 50, 50);
	}
	
	private void stopTimer() {
		
		if (timerTask != null) {
			timerTask.cancel();
		}

	}

	protected void pointerPressed(int x, int y) {
		
		// A tap (re)starts the repaint timer; coordinates are divided by pixelScale first.
		startTimer(x / pixelScale, y / pixelScale);

	}

	void repaintOnTap(int x, int y) {
		
		this.repaint();
	}
	
	protected void paint (Graphics g) {
		
		// the repaint timer is started on the first paint
		if (heartBeat == null){
			heartBeat = new Timer();
			 timerTask = new RepaintTask(this);
			// Runs a repaint every 50 ms, the menu canvas's tick, so the level plays at 20 frames a
			// second; each paint moves, spawns and fights once.
			heartBeat.schedule(timerTask, 50, 50);
			}
		
		// Screen size is copied into GameLevel's viewport fields on every paint, so a size
		// change takes effect on the next frame.
		game.counters.width = getWidth();
		game.counters.height = getHeight();
		 
		GameLevel.viewWidth = getWidth();
		 GameLevel.viewHeight = getHeight();
		 g.setFont(font);
    game.drawMap(g);
    game.updateMonsters(g);
    game.updateBullets(g);
    
    // Kills still needed, clamped at 0; it is recomputed the same way further down before it is
    // drawn.
    int killsLeft = GameLevel.killGoal - GameLevel.killCount;
    if (killsLeft < 0)
    	killsLeft = 0;
    
    // highlight the status bar when health changed since the last frame
    if (lastHealth != game.actors[0].position)
    {
    // The 14-pixel strip starts at x = 22 so the icon at x = 0 keeps its own background. It is
    // dark red on a frame where health differs from the last frame, and black otherwise.
    g.setColor(0x660000);
    g.fillRect(22, screenHeight - 14, screenWidth ,14);    
    lastHealth = game.actors[0].position;
    }
    else{
    	 g.setColor(0x000000);
     g.fillRect(22, screenHeight - 14, screenWidth ,14);    
    }
  game.drawImage2(g,game.effectSprites[5][6], 0,screenHeight-11,Graphics.TOP| Graphics.LEFT);  
   g.setColor(0xFFFFFF);
 game.drawImage2(g,game.effectSprites[5][0], 24,screenHeight-11,Graphics.TOP| Graphics.LEFT);
 killsLeft = GameLevel.killGoal - GameLevel.killCount;
    if (killsLeft < 0)
    	killsLeft = 0;
 
 
    // Values below 10 get a leading zero so the field stays two digits wide; for example 7 is
    // drawn as " 07".
    if (killsLeft < 10)
 g.drawString(" 0"+killsLeft, 30, screenHeight-11,Graphics.TOP| Graphics.LEFT);
    else
    	g.drawString(" "+killsLeft, 30, screenHeight-11,Graphics.TOP| Graphics.LEFT);	

    int health = game.actors[0].position;
// Health is clamped to 99 so it fits two digits.
if (health > 99)
    	health = 99;
    
    // blink the health icon when health is low
    if (health < 10)
    {
     // animFrame cycles from 0 up to health*2+1 and the icon is shown while it is at most health.
     // For health 4 the counter runs 0 to 9: the icon shows at 0 to 4 and is hidden at 5 to 9, so
     // it blinks on a ten-frame cycle, which is half a second at 50 ms per frame.
     if (animFrame++ > health * 2 )
     animFrame = 0;
     if(animFrame <= health)
   game.drawImage2(g,game.effectSprites[5][1], 51,screenHeight-11,Graphics.TOP| Graphics.LEFT);
    }
     else
game.drawImage2(g,game.effectSprites[5][1], 51,screenHeight-11,Graphics.TOP| Graphics.LEFT);

     if (health < 10)
g.drawString(" 0"+health, 60, screenHeight-11,Graphics.TOP| Graphics.LEFT);
    else
    g.drawString(" "+health, 60, screenHeight-11,Graphics.TOP| Graphics.LEFT);
    
    int bombCount = GameLevel.bombCount;
// The bomb count is clamped to 9 so it is drawn as one digit.
if(bombCount > 9)
	bombCount = 9;	
    game.drawImage2(g,game.effectSprites[5][2], 82,screenHeight-11,Graphics.TOP| Graphics.LEFT);
     g.drawString(" "+bombCount, 86, screenHeight-11,Graphics.TOP| Graphics.LEFT);

    int flameFuelCount = GameLevel.flameFuel;
    if (flameFuelCount > 99)
     flameFuelCount = 99;
    
    // blink the fuel icon when fuel is low
    if (GameLevel.flameFuel < 40)
    {
     // Same blink scheme as health with half the threshold. For fuel 20, blinkTimer runs 0 to 21
     // and the icon shows at 0 to 10, which is 11 of every 22 frames.
     if (blinkTimer++ > GameLevel.flameFuel )
    	 blinkTimer = 0;
   
     if(blinkTimer <= GameLevel.flameFuel/ 2)
   game.drawImage2(g,game.effectSprites[5][3], 97,screenHeight-12,Graphics.TOP| Graphics.LEFT);
   
    }
     else
game.drawImage2(g,game.effectSprites[5][3], 97,screenHeight-12,Graphics.TOP| Graphics.LEFT);

     if (flameFuelCount < 10)
g.drawString(" 0"+flameFuelCount, 111, screenHeight-11,Graphics.TOP| Graphics.LEFT);
    else
    g.drawString(" "+flameFuelCount, 111, screenHeight-11,Graphics.TOP| Graphics.LEFT);

    
	}
}
