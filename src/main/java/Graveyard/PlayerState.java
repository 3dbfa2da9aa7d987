/*
 * Holds one actor's state as plain protected fields that other classes read and write directly.
 * GameCanvas reads actors[0].position as the player's health for its status bar.
 */
package Graveyard;

class PlayerState
{   

	protected byte startIndex;
	/**
	 * For actors[0] this is shown as health, clamped to 99, and a change from the previous frame
	 * tints the status bar.
	 */
	protected int  position;
	 protected int  doneCount;
	 protected byte horizontalDir;
	 protected byte  verticalDir;
	 protected byte  edgeFlag;
 
  


    /**
     * The given marker is stored as startIndex; position starts at 0 and horizontalDir at 1, with
     * ifFlag set.
     */
    PlayerState(byte markerType)
    { 
        startIndex = markerType;
        position = 0;
        horizontalDir = 1;
        ifFlag = 1;
    }
    
    protected byte bitD;
   protected byte ifFlag;
  
   protected byte flagF;
  protected byte flagC;
   protected byte flagB;
   protected byte byteFlag;
   protected byte direction;
  protected   byte gotoFlag;
  protected   byte voidFlag;
   protected  byte nullFlag;
  protected  byte longFlag;
   protected  byte newFlag;
  protected  int jumpIndex;
protected  int x;
   protected int y;
  protected  int width;
   protected  int height;  
 
	  protected	int forIndex;
}
