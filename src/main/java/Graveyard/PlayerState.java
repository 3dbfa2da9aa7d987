package Graveyard;

class PlayerState
{   

	protected byte startIndex;
	protected int  position;
	 protected int  doneCount;
	 protected byte horizontalDir;
	 protected byte  verticalDir;
	 protected byte  edgeFlag;
 
  


    /**
     * The given marker is stored as startIndex; the player starts at position 0 moving in
     * direction 1 with ifFlag set.
     */
    PlayerState(byte markerType)
    { 
        startIndex = markerType;
        position = 0;
        horizontalDir = 1;
        // ifFlag is declared further down but is still a field, so it can be set here.
        ifFlag = 1;
    }
    
    protected byte bitD;
   protected byte ifFlag;
  
   protected byte flagF;
  protected byte flagC;
   protected byte flagB;
   protected byte byteFlag;
   protected byte tryFlag;
  protected   byte gotoFlag;
  protected   byte voidFlag;
   protected  byte nullFlag;
  protected  byte longFlag;
   protected  byte newFlag;
  protected  int jumpIndex;
protected  int charIndex;
   protected int caseIndex;
  protected  int elseIndex;
   protected  int gapIndex;  
 
	  protected	int forIndex;
}
