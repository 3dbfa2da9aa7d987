/*
 * Runs one level of a top-down game on a 64 by 64 byte tile map: it loads the tile and sprite
 * images, builds each level from per-level settings, and moves, collides and draws a fixed pool of
 * 32 actors (slot 0 is the player) and 24 bullets and particles. In both pools a slot whose
 * position is 0 is free, and spawnEnemy and allocBullet claim the first free one. drawMap scrolls
 * the map under the player, updateMonsters runs input, movement and collision for every actor and
 * draws monsters, and updateBullets moves and draws bullets and then the player, with moveEntity
 * giving all of them the same speed, friction and pull rules. Collisions call damageActor and
 * disturbTile, which edit the map, raise monsters and spawn particles, and a GraveyardCanvas is
 * created on death or when the stairway is reached with enough kills. loadSprites must run before
 * drawing, and initPlayer before generateLevel, which copies the player's doneCount into its
 * health.
 */
package Graveyard;

import com.nokia.mid.sound.Sound;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map, images and both pools are instance state, while level, score, fuel, kill counts and the
 * held-key flags are static, so every instance shares them.
 */
class GameLevel {
   
    private int      x;
    /**
     * Indexed map[column][row]. Below 10 is walkable ground (0 floor, 1 and 2 grass), 10 to 39
     * counts as wall, 40 is a door, 96 to 98 gravestones, 99 a tree, 100 to 106 pickups, 111 bones
     * and 125 the stairway; hitsWall treats 10 to 99 as solid.
     */
    private byte[][] map;
    
    /**
     * Indexed by map value, except that drawMap also picks images 3 to 12 from neighbouring walls;
     * entries that loadSprites does not fill stay null.
     */
    public Image[] tiles;        /* 0-63 tiles, 64-127 more tiles */
    /**
     * Row is an actor's startIndex: row 0 (player) has 12 images, rows 1 to 3 have 8 and rows 4
     * and 5 have 2.
     */
    public Image[][] monsterSprites; /* player and monsters */
    /**
     * Row is a bullet's startIndex, the type given to allocBullet; updateBullets draws column
     * jumpIndex / voidFlag of that row.
     */
    public Image[][] effectSprites;    /* items, bullets and particles */

    private ww_Main midlet;
    private GameCanvas settings;
    
    Display display;   

    private Sound sound;
     
   /**
    * Size of the map.
    */
   static byte MAP_SIZE = 64;

   /**
    * How many tiles to store.
    */
   static int  TILE_COUNT = 128;

   /**
    * Number of possible sprites.
    */
   static byte MAX_ACTORS = 32;
   static byte MONSTER_TYPES = 6;
   /**
    * Rows 0 to 14; the highest row a bullet is given here is 10, for enemy shots.
    */
   static byte EFFECT_TYPES = 15;

   /**
    * How many bullets at once.
    */
   static byte MAX_BULLETS = 24;

   /**
    * Sprite kinds.
    */
   static byte KIND_PLAYER = 0;
   static byte KIND_SHADE = 1;
    
   /**
    * Bullet kinds.
    */
   static byte KIND_SHOT = 0;

   /**
    * Bullet life.
    */
   static byte SHOT_LIFE = 20;

  /* The next core of variables is used to when generating levels. */
  int borderX;                             /* margins on the real level map. */
  int borderY;
  int wallCount;                           /* how many squared walls. */
  int roomMaxSize;                         /* maximum room size. */
  int pillarCount;                         /* how many single pillars. */
  int trapCount;
  int wallDensity;                         /* how rare grass tiles are. */
  int doorChance;                          /* chance of spawning each door. */
  int stoneChance;                         /* rarity of gravestones and trees. */
  /**
   * generateLevel places tile 100 on an open cell with chance 1 in healthChance, and collectItems
   * turns tile 100 into one more bombCount, the count that opens doors.
   */
  int healthChance;                        /* rarity of keys. */
  /**
   * generateLevel rolls 1 in keyChance for tile 101 and again for tile 102; collectItems makes 101
   * restore player health up to doneCount and 102 add flameFuel.
   */
  int keyChance;                           /* rarity of health and oil. */
  /**
   * Number of spawnEnemy calls at level start; each call can fail, so fewer monsters than this may
   * appear.
   */
  int spawnAttempts;                       /* attempts of spawning enemies. */
  int biterChance;                         /* chance of spawning a biter. */
  int skeletonChance;                      /* chance of spawning a skeleton. */
  int priestChance;                        /* chance of spawning a priest. */
  int spiderChance;                        /* chance of spawning a spider. */
  int bigSpiderChance;  
  /**
   * updateMonsters calls spawnEnemy when nextRandom() % spawnRate == 1, so about once every
   * spawnRate frames; a value of 0 would make that modulo throw ArithmeticException, and every
   * case in generateLevel sets at least 2.
   */
  int spawnRate = 0;

  /**
     * How much width and height are and sprites sizes.
     */
    static byte TILE_SIZE = 16;

    /**
     * How far in can objects clip each other.
     */
    static int HIT_INSET = 2;

    static int FRAME_COUNT = 4;

    static int DEFAULT_DELAY = 3;

    /**
     * Bobbing offset and direction of pickups.
     */
    static byte bobOffset = 0; static byte bobDirection = 0;

    /**
     * Player stats.
     */
    public static   int bombCount = 0;
    public static int coinCount = 0;

    /**
     * Slot 0 is the player, slots 1 to 31 monsters. position is both the in-use mark and the hit
     * points: damageActor subtracts from it and a monster whose value falls to 0 or below gets 0
     * again, which frees the slot.
     */
    PlayerState[] actors = new PlayerState[MAX_ACTORS];
    /**
     * Flames, enemy shots and particles; position counts remaining frames down in updateBullets
     * and 0 marks the slot free for allocBullet.
     */
    PlayerState[] bullets = new PlayerState[MAX_BULLETS];

    Random random = new Random();

    /**
     * nextInt can be negative; the unsigned shift clears the sign bit, giving 0 to 2^31 - 1, so
     * every nextRandom() % n in this class yields 0 to n - 1; nextRandom() % 4 - 2, for example,
     * yields -2 to 1.
     */
    public int nextRandom() {
        return random.nextInt() >>> 1;
    }
    

    /**
     * Allocate new map, tiles and sprites array.
     */
    GameLevel(GameCanvas settings)
    {
       
       this.settings = settings;
       
        x = 1;
        map = new byte[MAP_SIZE][MAP_SIZE];
        // Every PlayerState is created once here and then reused; spawning and freeing only
        // rewrite fields, so no actor or bullet object is made during play.
        for(loopIndex = 0;loopIndex < MAX_ACTORS; loopIndex++)
          actors[loopIndex] = new PlayerState(KIND_PLAYER); 
        for(loopIndex = 0;loopIndex < MAX_BULLETS; loopIndex++)
          bullets[loopIndex] = new PlayerState(KIND_SHOT);          
        tiles = new Image[TILE_COUNT];
        monsterSprites = new Image[MONSTER_TYPES][12];
        effectSprites = new Image[EFFECT_TYPES][7];      
        
        // drawMap reads counters.width and counters.height as the view size in pixels, so these
        // must hold the screen size before the first draw.
        counters = new Counters();          
    
    }
    
    /**
     * Also stores midlet, which collectItems and damageActor pass to Display.getDisplay when a
     * level ends or the player dies, so it must run before play begins.
     */
    public Image loadSprites(ww_Main midlet) {
      this.midlet = midlet;
      // Load all images.
      try { 
       // Values 0 to 2 are the open ground generateLevel writes: 0 plain floor, 1 and 2 grass.
       tiles[0] = Image.createImage("/floor1.png");
       tiles[1] = Image.createImage("/grass2.png");
       tiles[2] = Image.createImage("/grass1.png");
       
       /* Floors with wall edges and walls. */
       tiles[3] = Image.createImage("/floorL1.png");
       // Images 3 to 9 are floors with wall edges, chosen in drawMap as 2 plus a bit sum: 1 for a
       // wall on the left, 2 above, 4 on the right; a wall left and above gives 2 + 3 = 5.
       tiles[4] = Image.createImage("/floorT1.png");
       tiles[5] = Image.createImage("/floorTL1.png");
       tiles[6] = Image.createImage("/floorR1.png");
       tiles[7] = Image.createImage("/floorLR1.png");
       tiles[8] = Image.createImage("/floorTR1.png");
       tiles[9] = Image.createImage("/floorLTR1.png");
       // Wall images: drawMap adds 1 to the wall value 10 when the cell below is open and 2 when
       // the cell above is open, giving 11 or 12.
       tiles[10] = Image.createImage("/wallCR.png");
       tiles[11] = Image.createImage("/wallBR.png");
       tiles[12] = Image.createImage("/wallTR.png");

       /* Objects. */
       tiles[40] = Image.createImage("/door1.png");
  
       /* Gravestones. */
       tiles[96] = Image.createImage("/gstone1.png");
       tiles[97] = Image.createImage("/gstone2.png");
       tiles[98] = Image.createImage("/gstone3.png");
  
       /* Tree and pickups. */
       tiles[99] =Image.createImage("/Tree1.png");
       // Pickups 100 to 106 bob in drawMap and are taken in collectItems: 100 adds bombCount, 101
       // heals, 102 adds fuel, 103 and 106 raise the player's horizontalDir and verticalDir, 104
       // raises doneCount and 105 raises bitD.
       tiles[100] = Image.createImage("/key1.png");
       tiles[101] = Image.createImage("/health1.png");
       tiles[102] = Image.createImage("/oil1.png");
       tiles[103] = Image.createImage("/chain1.png");
       tiles[104] = Image.createImage("/cross1.png");
       tiles[105] = Image.createImage("/speed1.png");
       tiles[106] = Image.createImage("/flamethrow1.png");
       
       // Bones, 111, are left where monsters die and where a gravestone raised one; disturbTile
       // never resets this value on the cell it targets.
       tiles[111] = Image.createImage("/Bones1.png");
       // The stairway, 125, ends the level in collectItems once killCount reaches killGoal;
       // damageActor and the neighbour clearing in disturbTile leave it in place.
       tiles[125] = Image.createImage("/Stairs1.png");
       
       /* Monster sprites. */
       
       /* Player. */

         monsterSprites[0][0] = Image.createImage("/boneup1.png");
         // Player images form four groups of three, up, right, down, left, read as (direction / 2)
         // * 3 + frame, so direction 2 uses images 3 to 5.
         monsterSprites[0][1] = Image.createImage("/boneup3.png"); 
         monsterSprites[0][2] = Image.createImage("/boneup4.png"); 
         
         monsterSprites[0][3] = Image.createImage("/boneright1.png");
         monsterSprites[0][4] = Image.createImage("/boneright2.png");    
         monsterSprites[0][5] = Image.createImage("/boneright4.png"); 

         monsterSprites[0][6] = Image.createImage("/bonedown2.png");
         monsterSprites[0][7] = Image.createImage("/bonedown3.png");   
         monsterSprites[0][8] = Image.createImage("/bonedown4.png"); 

         monsterSprites[0][9] = Image.createImage("/boneleft1.png");
         monsterSprites[0][10] = Image.createImage("/boneleft4.png"); 
         monsterSprites[0][11] = Image.createImage("/boneleft2.png");    

         // Kinds 1 to 3 have two images per direction in the same up, right, down, left order,
         // read with the gotoFlag 2 and voidFlag 2 that spawnEnemy sets.
         monsterSprites[1][0] = Image.createImage("/biterup3.png");
         monsterSprites[1][1] = Image.createImage("/biterup1.png"); 
         monsterSprites[1][2] = Image.createImage("/biterright1.png");    
         monsterSprites[1][3] = Image.createImage("/biterright3.png");    
         monsterSprites[1][4] = Image.createImage("/biterdown3.png");    
         monsterSprites[1][5] = Image.createImage("/biterdown1.png");    
         monsterSprites[1][6] = Image.createImage("/biterleft1.png");    
         monsterSprites[1][7] = Image.createImage("/biterleft3.png");    
         
         monsterSprites[2][0] = Image.createImage("/skeletonup3.png");
         monsterSprites[2][1] = Image.createImage("/skeletonup1.png"); 
         monsterSprites[2][2] = Image.createImage("/skeletonright1.png");    
         monsterSprites[2][3] = Image.createImage("/skeletonright3.png");    
         monsterSprites[2][4] = Image.createImage("/skeletondown3.png");    
         monsterSprites[2][5] = Image.createImage("/skeletondown1.png");    
         monsterSprites[2][6] = Image.createImage("/skeletonleft1.png");    
         monsterSprites[2][7] = Image.createImage("/skeletonleft3.png");    

         monsterSprites[3][0] = Image.createImage("/preistup3.png");
         monsterSprites[3][1] = Image.createImage("/preistup1.png"); 
         monsterSprites[3][2] = Image.createImage("/preistright1.png");    
         monsterSprites[3][3] = Image.createImage("/preistright2.png");    
         monsterSprites[3][4] = Image.createImage("/preistdown3.png");    
         monsterSprites[3][5] = Image.createImage("/preistdown1.png");    
         monsterSprites[3][6] = Image.createImage("/preistleft1.png");    
         monsterSprites[3][7] = Image.createImage("/preistleft2.png"); 
         
         // Kinds 4 and 5 have only two images whatever their direction; updateMonsters indexes
         // them by jumpIndex / voidFlag alone.
         monsterSprites[4][0] = Image.createImage("/spider1.png");
         monsterSprites[4][1] = Image.createImage("/spider2.png"); 
         
         monsterSprites[5][0] = Image.createImage("/bigspider1.png");
         monsterSprites[5][1] = Image.createImage("/bigspider2.png");      
       
       /* Effects and weapon sprites. */
       // 0 == fire effect sprites.
     
         effectSprites[0][0] = Image.createImage("/Flame1.png");
         // Flame frames 0 to 3 match the gotoFlag 4 and voidFlag 2 set on each flame in
         // handleInput: jumpIndex 0 to 7 divided by 2.
         effectSprites[0][1] = Image.createImage("/Flame2.png");
         effectSprites[0][2] = Image.createImage("/Flame3.png");   
         effectSprites[0][3] = Image.createImage("/Flame4.png");
       
       // 1 == spark sprites.
        
         effectSprites[1][0] = Image.createImage("/spark2.png");
         
       // 2 == blood effect sprites.
       
         effectSprites[2][0] = Image.createImage("/blood1.png");
         // Blood frames 0 to 3 match damageActor's blood settings, gotoFlag 4 and voidFlag 2.
         effectSprites[2][1] = Image.createImage("/blood2.png"); 
         effectSprites[2][2] = Image.createImage("/blood3.png"); 
         effectSprites[2][3] = Image.createImage("/blood4.png"); 

       // 3 == dust effect sprites.
       
         effectSprites[3][0] = Image.createImage("/dust1.png");
         // Dust has three frames; every dust maker sets gotoFlag 3, so jumpIndex / voidFlag stays
         // in 0 to 2.
         effectSprites[3][1] = Image.createImage("/dust2.png"); 
         effectSprites[3][2] = Image.createImage("/dust3.png");  
         
       // 10 == enemy shot sprites.
       
         effectSprites[10][0] = Image.createImage("/spark2.png");
         
       // 5 == item sprites.
       
         effectSprites[5][0] = Image.createImage("/skull.png"); 
         effectSprites[5][1] = Image.createImage("/heart.png"); 
         effectSprites[5][2] = Image.createImage("/key2.png"); 
         effectSprites[5][3] = Image.createImage("/oil1.png"); 
         
         effectSprites[5][6] = Image.createImage("/pause.png"); 
         
      }
      catch (Exception e) {
        // Loading stops at the first image that fails, so that image and every one after it stay
        // null.
        effectSprites[3][4] = null;
      } 
      
      return effectSprites[3][4];    
    }

      /**
       * Resets the player's stats and the per-run counters, but not level or score.
       */
      public void initPlayer()
        {     
           // horizontalDir is the damage the player deals by contact in checkMonsterCollision;
           // pickup 103 raises it.
           actors[0].horizontalDir = 6;
           // verticalDir becomes each flame's damage in handleInput and lengthens shot dust in
           // damageActor; pickup 106 raises it.
           actors[0].verticalDir = 3;  
           // doneCount is the health cap and position the current health, both 25 to 34 here.
           actors[0].doneCount = actors[0].position = 25 + nextRandom() % 10;
           // bitD caps speed at 6, edgeFlag adds 4 each moving frame and byteFlag removes 2 each
           // frame; moveEntity turns these into a steady 4 pixels per frame.
           actors[0].bitD = 6;     
           actors[0].edgeFlag = 4;  
           actors[0].byteFlag = 2;
           actors[0].startIndex = KIND_PLAYER; 
           // The player's collision box is 16 by 16 pixels.
           actors[0].width = TILE_SIZE;
           actors[0].height = TILE_SIZE;
           // Three images per direction (gotoFlag), each shown for one moving frame (voidFlag).
           actors[0].gotoFlag = 3;
           actors[0].voidFlag = 1;
           // bombCount is spent to open doors in collectItems; flameFuel gates firing in
           // handleInput.
           bombCount = 5;
           flameFuel = 100;
           deadCount = 0;
           killGoal = 0;
           killCount = 0;
        }
        
      /**
       * Selects the case in generateLevel and scales monster health, damage, shot chance and
       * rewards; no method here changes it.
       */
      static int level;
      /**
       * Raised by kills and opened doors, lowered by disturbTile on non-gravestone tiles, so it
       * can drop below 0.
       */
      static int score;
      static int flameFuel;
      static int killCount;
      /**
       * Counts kills like killCount, but only initPlayer resets it, so it totals a whole run
       * across levels.
       */
      static int deadCount;
      static int killGoal = 0;
      
      /**
       * Generate a level.
       */
      public void generateLevel()
      {
         /* First reset each and EVERY variable. */
         bigSpiderChance = 0;
         // Each level case sets only the chances it uses, so without this reset level 0 would
         // keep, say, skeletonChance 20 left from level 1.
         spiderChance = 0;
         priestChance = 0;
         skeletonChance = 0;
         biterChance = 0;
         spawnAttempts = 0;
         keyChance = 0;
         healthChance = 0;
         stoneChance = 0;
         doorChance = 0;
         wallDensity = 0;
         trapCount = 0;
         pillarCount = 0;
         roomMaxSize = 0;
         wallCount = 0;
         borderY = 0;
         borderX = 0;
         
         // The held-key flags and combo are cleared so no input state carries over into the new
         // level.
         playerAttacking = false;
         fireAltHeld = false;
         fireHeld = false;
         downRightHeld = false;
         downAltHeld = false;
         downLeftHeld = false;
         rightAltHeld = false;
         downAltTwoHeld = false;
         leftAltHeld = false;
         upRightHeld = false;
         upAltHeld = false;
         upLeftHeld = false;
         altTwoHeld = false;
         rightHeld = false;
         leftHeld = false;
         downHeld = false;
         upHeld = false;
         combo = 0;
         
         /* Initialize level constants. */
         switch (level)
         {
            // Level 0: wallCount 0 adds no wall blocks, and wallDensity 3 makes about three cells
            // in four grass, as nextRandom() % 4 < 3.
            case 0:
               // spawnEnemy rolls the chances in order and a later success overrides an earlier
               // one, so here a spawn is a spider half the time, a biter a quarter and nothing a
               // quarter.
               biterChance = 50;
               spiderChance = 50;
               borderX = 24;
               borderY = 24;
               wallCount = 0;
               roomMaxSize = 2;
               pillarCount = 0;
               trapCount = 0;
               wallDensity = 3;
               doorChance = 20;
               stoneChance = 7;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 4;
               spawnRate = 50;
               break;

            // Level 1: wallDensity 500 makes grass rare, since only 3 of 501 remainders pass.
            case 1:
               biterChance = 80;
               skeletonChance = 20;
               spiderChance = 10;
               borderX = 24;
               borderY = 24;
               wallCount = 7;
               roomMaxSize = 3;
               pillarCount = 10;
               trapCount = 0;
               wallDensity = 500;
               doorChance = 40;
               stoneChance = 100;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 10;
               spawnRate = 40;
               break;

            case 2:
               borderX = 22;
               borderY = 22;
               biterChance = 30;
               skeletonChance = 30;
               spiderChance = 10;
               wallCount = 6;
               roomMaxSize = 4;
               pillarCount = 50;
               trapCount = 0;
               wallDensity = 100;
               doorChance = 80;
               stoneChance = 40;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 24;
               spawnRate = 20;
               break;
               
            case 3:
               biterChance = 10;
               skeletonChance = 40;
               priestChance = 50;
               borderX = 20;
               borderY = 20;
               wallCount = 5;
               roomMaxSize = 3;
               pillarCount = 90;
               trapCount = 0;
               wallDensity = 50;
               doorChance = 80;
               stoneChance = 60;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 36;
               spawnRate = 15;
               break;

            case 4:
               biterChance = 50;
               priestChance = 50;
               spiderChance = 10;
               borderX = 20;
               borderY = 20;
               wallCount = 3;
               roomMaxSize = 5;
               pillarCount = 50;
               trapCount = 0;
               wallDensity = 20;
               doorChance = 20;
               stoneChance = 10;
               healthChance = 500;
               keyChance = 300;
               spawnAttempts = 48;
               spawnRate = 15;
               break;

            case 5:              
               biterChance = 10;
               skeletonChance = 10;
               priestChance = 10;
               spiderChance = 70;
               borderX = 15;
               borderY = 15;
               wallCount = 12;
               roomMaxSize = 3;
               pillarCount = 20;
               trapCount = 0;
               wallDensity = 10;
               doorChance = 40;
               stoneChance = 50;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 56;
               spawnRate = 15;
               break;
               
            case 6:
               biterChance = 50;
               skeletonChance = 40;
               bigSpiderChance = 10;
               borderX = 22;
               borderY = 22;
               wallCount = 12;
               roomMaxSize = 3;
               pillarCount = 60;
               trapCount = 0;
               wallDensity = 100;
               doorChance = 40;
               stoneChance = 100;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 56;
               spawnRate = 15;
               break;
               
            case 7:
               biterChance = 50;
               skeletonChance = 40;
               bigSpiderChance = 10;
               borderX = 18;
               borderY = 18;
               wallCount = 12;
               roomMaxSize = 3;
               pillarCount = 120;
               trapCount = 0;
               wallDensity = 100;
               doorChance = 40;
               stoneChance = 100;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 50;
               spawnRate = 10;
               break;
               
            case 8:
               biterChance = 20;
               skeletonChance = 20;
               priestChance = 20;
               spiderChance = 20;
               bigSpiderChance = 20;
               borderX = 10;
               borderY = 10;
               wallCount = 12;
               roomMaxSize = 3;
               pillarCount = 190;
               trapCount = 0;
               wallDensity = 80;
               doorChance = 40;
               stoneChance = 100;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 56;
               spawnRate = 5;
               break;
               
            case 9:            
               skeletonChance = 10;
               priestChance = 40;
               bigSpiderChance = 50;             
               // Level 9: border 8 leaves the widest open area, with random placement over 8 to
               // 55, and spawnRate 2 adds a spawn attempt on about half of all frames.
               borderX = 8;
               borderY = 8;
               wallCount = 30;
               roomMaxSize = 5;
               pillarCount = 110;
               trapCount = 0;
               wallDensity = 5;
               doorChance = 10;
               stoneChance = 20;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 56;
               spawnRate = 2;
               break;
              
            // Levels above 9 land here with every monster chance still 0 from the reset, so
            // spawnEnemy places no monster; wallDensity 0 turns every non-border cell grass.
            default: 
               borderX = 23;
               borderY = 23;
               wallCount = 7;
               roomMaxSize = 3;
               pillarCount = 10;
               trapCount = 0;
               wallDensity = 0;
               doorChance = 40;
               stoneChance = 200;
               healthChance = 200;
               keyChance = 300;
               spawnAttempts = 50;
               spawnRate = 50;
               break;                 
         }
         
         /* Generate level. */

         /* Create a random noise map. */
         for (int row = 0; row < MAP_SIZE-1; row++)
         {
          // The outer loop stops one row early because each border cell also writes the cell
          // below; walls are stored as vertical pairs here and in the blocks and pillars below.
          for (int column = 0; column < MAP_SIZE; column++)
          {
            // Passing cells become grass 1 or 2 at random, others floor 0; with wallDensity 100
            // only 3 of 101 remainders pass, about 3 percent.
            if (nextRandom() % (1 + wallDensity) < 3)        /* the larger wallDensity is, the less grass you will get. */
              map[column][row] = (byte) (1 + nextRandom() % 2);
            else
              map[column][row] = 0;

            /* Draw border maps. */
            if (column < borderX || row < borderY || column > MAP_SIZE - borderX || row > MAP_SIZE - borderX)
            {
              // With border 24, columns 0 to 23 and 41 to 63 become wall 10, leaving 17 open
              // columns.
              map[column][row] = 10;
              map[column][row+1] = 10;
            }
          }
         }

         /* Put double random square walls. */
         for (int room = 0; room < wallCount ; room++)
         {
          // Block width and height are 1 to roomMaxSize tiles.
          int roomW = 1 + nextRandom() % roomMaxSize;
          int roomH = 1 + nextRandom() % roomMaxSize;                    
          // Corners fall from border to MAP_SIZE - border - 1; with border 20 that is 20 + 0..23,
          // so 20 to 43, and a wide block may run into the border walls.
          int roomX = borderX + nextRandom() % (MAP_SIZE - (borderX * 2));
          int roomY = borderY + nextRandom() % (MAP_SIZE - (borderY * 2));              

          /* Position objects. */
          for (int ry = roomY; ry < roomY+roomH; ry++)
          {
           for (int rx = roomX; rx < roomX+roomW; rx++)
           {
             // Each block cell and the cell below become wall, so every block is one row taller
             // than roomH.
             map[rx][ry] = 10;
             map[rx][ry+1] = 10;
           }
          }
         }

         /* Put pillars. */
         for (int pillar = 0; pillar < pillarCount; pillar++)
         {        
          int pillarX = borderX + nextRandom() % (MAP_SIZE - (borderX * 2));
          int pillarY = borderY + nextRandom() % (MAP_SIZE - (borderY * 2));         
          // A pillar is one wall pair: its cell and the one below.
          map[pillarX][pillarY] = 10;  
          map[pillarX][pillarY+1] = 10;                
         }

         /* Put doors. */
         for (int row = 1; row < MAP_SIZE-2; row++)
         {
          for (int column = 1; column < MAP_SIZE-2; column++)
          {
           // A cell becomes door 40 when its left and right neighbours are wall (10 to 39) and the
           // cells above and below are open; the roll blocks it only when it equals 1, so with
           // doorChance 40 a qualifying gap gets a door 39 times in 40.
           if (map[column-1][row] > 9 && map[column-1][row] < 40 &&
               map[column+1][row] > 9 && map[column+1][row] < 40  && (map[column][row+1] < 10) && (map[column][row-1] < 10))
              if (nextRandom() % doorChance != 1)
                 map[column][row] = 40;
          }
         }
         
         /* Randomly spawn health and items through the level */
         for (int row = 0; row < MAP_SIZE; row++)
         {
             for (int column = 0; column < MAP_SIZE; column++)
             {
               // Only cells still open get items; the rolls run in order and a later hit
               // overwrites an earlier one, so a gravestone roll replaces a pickup on the same
               // cell.
               if (map[column][row] < 10)
               {
                 if (nextRandom() % healthChance == 1)
                 {
                  map[column][row] = 100;
                 } 
                                 
                 if (nextRandom() % keyChance == 1)
                 {
                  map[column][row] = 101;
                 }
                 
                 if (nextRandom() % keyChance == 1)
                 {
                  map[column][row] = 102;
                 }

                 // One open cell in 200 on average gets a rare pickup, 103 to 106.
                 if (nextRandom() % 200 == 1)
                 {
                   map[column][row] = (byte) (103 + (nextRandom() % 4));
                 }
                 
                 /* Place gravestones and trees. */
                 if (nextRandom() % stoneChance == 1)
                 {
                  // 96 + nextRandom() % 4 gives 96 to 99: one of three gravestones or the tree.
                  map[column][row] = (byte) (96 + (nextRandom() % 4));
                 }                 
               
               }
            }
         }              

           /* Now put bullets. */
           for (int i = 0; i < MAX_BULLETS; i++)
                 bullets[i].position = 0;

           /* Destroy dynamic actors. */
           for (int i = 1; i < MAX_ACTORS; i++)
           {
              // Freeing every monster slot before the spawns below starts the level with only its
              // own monsters; slot 0 keeps the player.
              actors[i].position = 0;
           }

           /* Create enemy monsters. */
           for (int i = 0; i < spawnAttempts; i++)
              spawnEnemy();
           // Speed, the move flag and the animation counter are cleared so the player starts at
           // rest.
           actors[0].flagC = 0;
           actors[0].flagB = 0;
           actors[0].flagF = 0;          
           actors[0].jumpIndex = 0;
           // The start is chosen in tile units because the clearing below works on tiles; it
           // becomes pixels afterwards.
           actors[0].x = borderX + (nextRandom() % (MAP_SIZE - (borderX * 2)));
           actors[0].y = borderY + (nextRandom() % (MAP_SIZE - (borderY * 2)));
           
           /* This section clears out the starting area for the player. */
           disturbTile(actors[0].x, actors[0].y, 0);
           // disturbTile with mode 0 clears a plus shape with arms of 5 tiles to floor 1, and each
           // call may also clear the cells above and below, so wall pairs it cuts are opened;
           // cells outside the open area are skipped by its own bounds test.
           disturbTile(actors[0].x, actors[0].y - 1, 0);
           disturbTile(actors[0].x, actors[0].y - 2, 0);
           disturbTile(actors[0].x, actors[0].y - 3, 0);
           disturbTile(actors[0].x, actors[0].y - 4, 0);
           disturbTile(actors[0].x, actors[0].y - 5, 0);
           disturbTile(actors[0].x, actors[0].y, 0);
           disturbTile(actors[0].x - 1, actors[0].y, 0);
           disturbTile(actors[0].x - 2, actors[0].y, 0);
           disturbTile(actors[0].x - 3, actors[0].y, 0);
           disturbTile(actors[0].x - 4, actors[0].y, 0);
           disturbTile(actors[0].x - 5, actors[0].y, 0);
           disturbTile(actors[0].x + 1, actors[0].y, 0);
           disturbTile(actors[0].x + 2, actors[0].y, 0);
           disturbTile(actors[0].x + 3, actors[0].y, 0);
           disturbTile(actors[0].x + 4, actors[0].y, 0);
           disturbTile(actors[0].x + 5, actors[0].y, 0);
           disturbTile(actors[0].x, actors[0].y + 1, 0);
           disturbTile(actors[0].x, actors[0].y + 2, 0);
           disturbTile(actors[0].x, actors[0].y + 3, 0);
           disturbTile(actors[0].x, actors[0].y + 4, 0);
           disturbTile(actors[0].x, actors[0].y + 5, 0);
           
           // From here the player's x and y are pixel coordinates, like every other actor's.
           actors[0].x = actors[0].x * TILE_SIZE;
           actors[0].y = actors[0].y * TILE_SIZE;  
                          
           /* Stairway. */
           boolean found = true;
           // Repeats until a random open-area cell below 10 is found; the player's start tile was
           // set to 1 above, so a candidate always exists.
           while (found)
           {
             int col = borderX  + (nextRandom() % (MAP_SIZE - (borderX * 2)));
             int row = borderY + (nextRandom() % (MAP_SIZE - (borderY * 2)));              
             if (map[col][row] < 10)
             {
               map[col][row] = 125;
               found = false;
             }
           }
                  
           // At level 2, for example, killGoal is 3 + 0..4 + 10, so 13 to 17 kills.
           killGoal = 3 + (nextRandom() % 5) + (level *5);
           killCount = 0;
           
          // Refills health to the cap set by initPlayer or raised by pickup 104.
          actors[0].position = actors[0].doneCount;
        }

        /* Spawn an enemy at random place. */
        int spawnEnemy()
        {
          // Returns the slot used, or MAX_ACTORS when every slot is taken, no kind was rolled or
          // the random cell is not open; a failed attempt leaves position 0, so the slot stays
          // free.
          int i;          

          /* Find next free sprite to allocate. */
          for (i = 1; i < MAX_ACTORS; i++)
             if (actors[i].position == 0)
                break;

          /* Check if no more monsters. */
          if (i == MAX_ACTORS)
             return i;

          /* Select a random monster based on generation factors. */
          int kind = 0;
          // Big spiders win over spiders, spiders over priests and so on, because each later
          // successful roll overwrites kind.
          if (nextRandom() % 100 < biterChance)
            kind = 1;
          if (nextRandom() % 100 < skeletonChance)
            kind = 2;
          if (nextRandom() % 100 < priestChance)
            kind = 3;
          if (nextRandom() % 100 < spiderChance)
            kind = 4;     
          if (nextRandom() % 100 < bigSpiderChance)
            kind = 5;     
           
           if (kind == 0)
             return MAX_ACTORS;

          /* Select a random position. */
          actors[i].x = (borderX ) + (nextRandom() % (MAP_SIZE - (borderX * 2))) ;
          actors[i].y = (borderY ) + (nextRandom() % (MAP_SIZE - (borderY * 2))) ;

          // Only cells 0 to 8 are accepted, so walls, doors, gravestones, pickups and the stairway
          // all reject the spawn.
          if (map[actors[i].x][actors[i].y] < 9 )
          {
             /* Spawn. */
             actors[i].x = actors[i].x * TILE_SIZE;
             actors[i].y = actors[i].y * TILE_SIZE;
             actors[i].width = TILE_SIZE;  
             actors[i].height = TILE_SIZE;
             // Kinds 1 to 3 use two images per direction (gotoFlag) and show each for two moving
             // frames (voidFlag).
             actors[i].gotoFlag = 2;
             actors[i].voidFlag = 2;
             actors[i].flagC = 0;
             actors[i].flagB = 0;
             actors[i].flagF = 0;           
             actors[i].jumpIndex = 0; 
             actors[i].startIndex = (byte) kind;
             // Health is (5 + 2L + 0..2L) times GameCanvas.flagTwo for level L; at level 2 that is
             // 9 to 13 times flagTwo.
             actors[i].position = (5 + (level * 2) + (nextRandom() % (1 + (level * 2)))) *GameCanvas.flagTwo; 
             // edgeFlag, the push per moving frame, is 2 to 6; bitD, the speed cap, is 2 plus
             // 0..level / 4, so it only varies from level 4 up.
             actors[i].edgeFlag = (byte) (2 + (nextRandom() % 5));     
             actors[i].bitD = (byte) (2 + (nextRandom() % (1 + (level / 4))));     
             actors[i].byteFlag = 1;
             // horizontalDir is the damage this monster deals the player on contact, 1 to level +
             // 1.
             actors[i].horizontalDir = (byte) (1 + (nextRandom() % (1 + level)));        
             // longFlag is the percent chance per frame, in updateMonsters, of turning toward the
             // player; being hit by the player raises it.
             actors[i].longFlag = (byte) level;
             // nullFlag 0 means the monster never shoots; only priests and big spiders get a
             // nonzero value below.
             actors[i].nullFlag = 0;
             
             
             /* Priests and big spiders shoot and are tougher. */
             if (kind == 3 || kind == 5)
             {
               // nullFlag of 2 to level + 2 sets the shot's life in updateMonsters, nullFlag * 8
               // frames.
               actors[i].nullFlag = (byte) (2 + (nextRandom() % (1 + level)));
                
               // Shooter health is (1 + 6L + 0..9 + 2L) times flagTwo; at level 3 that is 19 to 34
               // times flagTwo.
               actors[i].position = (1 + (level ) + (nextRandom() % (10 + (level * 2))) + (level *5)) *GameCanvas.flagTwo;  
            }
            
            if (kind == 4)
            {
             actors[i].width = TILE_SIZE;
             actors[i].height = TILE_SIZE;
             // gotoFlag 2 with voidFlag 3 lets jumpIndex run 0 to 5, showing images 0 and 1 for
             // three frames each.
             actors[i].gotoFlag = 2;
             actors[i].voidFlag = 3;
             
             /* Spider bite damage grows on higher levels. */
             actors[i].horizontalDir = (byte) (level - 2);
           
             // A negative level - 2 is clamped to 0, so spiders at levels 0 to 2 deal no contact
             // damage, since checkMonsterCollision skips a horizontalDir of 0.
             if (actors[i].horizontalDir < 0)
               actors[i].horizontalDir = 0;
               
             // Spider health is (1..10 + 2L + 5L) times flagTwo; at level 0 that is 1 to 10 times
             // flagTwo.
             actors[i].position = ((1 + nextRandom() % (10 + (level * 2) )) + (level * 5))   * GameCanvas.flagTwo;
            }
            
            if (kind == 5)
            {
             // Big spiders get a 24 by 24 box, larger than a tile, and three times the health
             // already set for kind 5.
             actors[i].width = 24;
             actors[i].height = 24;
             actors[i].gotoFlag = 2;
             actors[i].voidFlag = 3;             
             
             actors[i].position = actors[i].position * 3;     
            }
           }
           else
             return MAX_ACTORS;           

           loopIndex = 0;
           return i;
        }  
        
        static int loopIndex;   
        /**
         * Screen size in pixels, used by updateMonsters and updateBullets to place sprites around
         * the player and to skip far actors; drawMap reads counters instead, so both pairs must
         * agree for sprites to line up with the map.
         */
        static int viewWidth, viewHeight;
	/* Viewport size in pixels. */
	Counters counters;

        /**
         * Scroll offsets written by drawMap, 1 to 16 pixels: the part of the player's tile not yet
         * crossed.
         */
        public byte offsetX, offsetY;
        
        /* Draw the map from tiles. */
        void drawMap(Graphics graphics)
        {
           byte startX, startY;

            /* Calculate the tile under the player, the scroll offsets and the first visible tile. */
            byte tileX = (byte) (actors[0].x / TILE_SIZE);
            byte tileY = (byte) (actors[0].y / TILE_SIZE);
            // Offset is the part of the tile the player has not yet crossed. For example, at
            // x = 40, tileX is 2 and the offset is 16 - (40 - 32) = 8.
            offsetX = (byte) (TILE_SIZE - (actors[0].x - tileX * TILE_SIZE));
            offsetY = (byte) (TILE_SIZE - (actors[0].y - tileY * TILE_SIZE));

            // counters.width and counters.height act as the viewport width and height in pixels
            // here. Half the visible tile count goes to each side of the player.
            startX = (byte) (tileX - counters.width / TILE_SIZE / 2);
            startY = (byte) (tileY - counters.height / TILE_SIZE / 2);

           // bobOffset swings up from 0 to 5, then down to -1 and back, one step per drawMap call;
           // pickups are drawn that many pixels higher.
           if (bobDirection == 0)
           {
             bobOffset++;
             if (bobOffset > 4)
                bobDirection = 1;
           }
           else
           {
             bobOffset--;
             if (bobOffset < 0)
                bobDirection = 0;
           }

            // Draws counters.height / 16 + 1 rows and counters.width / 16 + 2 columns from the
            // first visible tile; a 176 pixel width gives 13 columns.
            for (byte row = startY; row < startY + counters.height / TILE_SIZE + 1; row++)
            {
               for (byte column = startX; column < startX + counters.width / TILE_SIZE + 2 ; column++)
               {
                  // tile is the image index: the map value itself unless a rule below swaps in an
                  // edged floor or wall image.
                  byte tile = map[column][row];
                  byte wallType = 0;
                  
                  /* Pick the floor tile with the wall edges next to it. */
                  if (map[column][row] < 3 || map[column][row] == 40 || 
                      map[column][row] == 110 || map[column][row] == 111  ||
                     (map[column][row] > 95 && map[column][row] < 99 ) || 
                     (map[column][row] > 98 && map[column][row] < 107 ))
                  {
                    // wallType adds 1 for a wall on the left, 2 above and 4 on the right; walls
                    // left and right give 5, so image 2 + 5 = 7, the left-right edged floor.
                    if (column > 0 && map[column - 1][row] > 9 && map[column - 1][row] < 40)
                      wallType += 1;
                    if (row > 0 && map[column][row - 1] > 9 && map[column][row - 1] < 40)
                      wallType += 2;
                    if (column < MAP_SIZE && map[column + 1][row] > 9 && map[column + 1][row] < 40)
                      wallType += 4;
                    if (wallType > 0)
                       tile = (byte) (2 + wallType);
                  }

                  /* Pick the wall tile by what lies above and below. */
                  if (map[column][row] > 9 && map[column][row] < 40)
                  {
                     // A wall keeps image 10 when closed above and below; an open cell counts as
                     // below 10 or above 90, so pickups and gravestones also expose wall faces.
                     if (row < GameLevel.MAP_SIZE && ((map[column][row + 1] < 10) || (map[column][row + 1] > 90)))
                       tile += 1;
                     if (row > 0 && ((map[column][row - 1] < 10) || (map[column][row - 1] > 90)))
                       tile += 2;
                     if (tile == 0)
                       tile = map[column][row];
                  }

                  // Gravestones, the tree, pickups, bones and doors are drawn in two layers: first
                  // the ground, then the image for the map value.
                  if (map[column][row] > 95 && map[column][row] < 107 || map[column][row] == 111 ||
                      map[column][row] == 40)
                  {
                    if (wallType > 0)
                    {
                     // Ground under an object is the edged floor image when walls touch it,
                     // otherwise grass, image 1.
                     drawImage2(graphics, tiles[tile], (column - startX) * TILE_SIZE - TILE_SIZE + offsetX,
                               (row - startY) * TILE_SIZE - TILE_SIZE + offsetY, Graphics.VCENTER|
                                                                     Graphics.HCENTER);
                    } 
                    else
                    {
                      drawImage2(graphics, tiles[1], (column - startX) * TILE_SIZE - TILE_SIZE + offsetX,
                                (row - startY) * TILE_SIZE - TILE_SIZE + offsetY, Graphics.VCENTER
                                                                       |Graphics.HCENTER);
                    }

                      // Pickups 100 to 106 are drawn bobOffset pixels higher.
                      if (map[column][row] > 99 && map[column][row] < 107) 
                      {
                        drawImage2(graphics, tiles[map[column][row]], (column - startX) * TILE_SIZE - TILE_SIZE + offsetX,
                                   (row - startY) * TILE_SIZE - TILE_SIZE + offsetY - bobOffset, Graphics.VCENTER
                                   |Graphics.HCENTER);
                     }
                     else if (map[column][row] != 40 && map[column][row] < 99 && column > tileX - 3 &&
                        column < tileX + 3 && row > tileY - 3 && row < tileY + 3)
                     {
                        /* Gravestones near the player shake and may get disturbed. */
                        drawImage2(graphics, tiles[map[column][row]], (column - startX) * TILE_SIZE - TILE_SIZE + offsetX - 1
                        + (nextRandom() % 3),
                          (row - startY) * TILE_SIZE - TILE_SIZE + offsetY, Graphics.VCENTER|Graphics.HCENTER);
                        
                         // Nearby means a 5 by 5 block around the player's tile; the shake is -1
                         // to +1 pixel, and each call has a (level + 1) in 300 chance of
                         // disturbTile, 1 in 100 at level 2.
                         if (nextRandom() % 300 < level + 1)
                            disturbTile(column, row, 1);
                     } else
                     {
                       // The tree, bones, doors and gravestones farther away are drawn still.
                       drawImage2(graphics, tiles[map[column][row]], (column - startX) * TILE_SIZE - TILE_SIZE + offsetX,
                                   (row - startY) * TILE_SIZE - TILE_SIZE + offsetY, Graphics.VCENTER
                                   |Graphics.HCENTER);
                    }
                  } 
                  else 
                  {                  
                    // Open ground and walls are drawn from the chosen image alone.
                    drawImage2(graphics, tiles[tile], (column - startX) * TILE_SIZE - TILE_SIZE + offsetX,
                         (row - startY) * TILE_SIZE - TILE_SIZE + offsetY, Graphics.VCENTER|Graphics.HCENTER);                     
                  }
               }
            }
        }
        
        /**
         * Draws an image at the given point and anchor.
         */
        public void drawImage2(Graphics graphics, Image image, int drawX, int drawY, int anchor)
        {
           // Every draw in this class passes the centre anchor, so the x and y given are the
           // sprite's centre on screen.
           graphics.drawImage(image, drawX, drawY, anchor);
        }
        
        /**
         * Process player events.
         */
        protected void handleInput(Object input)
        {
           // flagF is cleared on each call and set again by any held direction, so the player only
           // accelerates while a key is held; moveEntity still applies friction when it is 0.
           actors[0].flagF = 0;

           if (upHeld || upAltHeld)
           {        
             // combo counts calls in a row facing one way; a change resets combo and comboPeak.
             // Holding up and right sets direction 0 and then resets on the right test, so
             // diagonals never build a combo.
             if (actors[0].direction == 0)
                combo ++;
             else
             {
                comboPeak =0;
                combo = 0;
             }
             actors[0].direction = 0;
             actors[0].flagF = 1;
           }
           if (rightHeld || rightAltHeld)
           {        
             if (actors[0].direction == 2)
                combo ++;
             else
             {
                comboPeak =0;
                combo = 0;
             }
             actors[0].direction = 2;
             actors[0].flagF = 1;

           }
           if (downHeld || downAltHeld)
           {
             if (actors[0].direction == 4)
                combo ++;
             else
             {
                comboPeak =0;
                combo = 0;
             }
             actors[0].direction = 4;
             actors[0].flagF = 1;
           }
           if (leftHeld || leftAltHeld)
           {        
             if (actors[0].direction == 6)
                combo ++;
             else
             {
                comboPeak =0;
                combo = 0;
             }
             actors[0].direction = 6;
             actors[0].flagF = 1;

           }

           // Diagonals are checked after the single directions and overwrite direction, so holding
           // up and right faces 1, not 2.
           if ((upRightHeld) || (upAltHeld && rightAltHeld) ||
               (upHeld && rightHeld))
           {        
             actors[0].direction = 1;
             actors[0].flagF = 1;
           }
           if ((downRightHeld) || ((downAltHeld || downAltTwoHeld) && rightAltHeld) ||
               (downHeld && rightHeld))
           {
             actors[0].direction = 3;
             actors[0].flagF = 1;
           }
           if ((downLeftHeld) || ((downAltHeld || downAltTwoHeld) && leftAltHeld) ||
               (downHeld && leftHeld))
           {
             actors[0].direction = 5;
             actors[0].flagF = 1;
           }
           if ((upLeftHeld) || (upAltHeld && leftAltHeld) ||
               (upHeld && leftHeld))
           {        
             actors[0].direction = 7;
             actors[0].flagF = 1;
           }

            // Each call with fuel fires two flames from near the player's position, in the
            // direction chosen above, at speed 10.
            if ((fireHeld || fireAltHeld) && flameFuel > 0)
            {
                int slot;
                for(int shot = 0; shot < 2; shot++)
                { 
                 // allocBullet returns MAX_BULLETS when the pool is full, and then no flame is set
                 // up, though the fuel roll still runs.
                 slot = allocBullet(
                       (actors[0].x + ((nextRandom() % 4) - 2)) , (actors[0].y + ((nextRandom() % 4) - 2)),
                              actors[0].direction, KIND_SHOT, (byte)10);
                 if (slot < MAX_BULLETS)
                 {
                   // Flames live 10 frames, so at speed 10 they reach about 100 pixels; their
                   // damage is the player's verticalDir.
                   bullets[slot].position = 10;
                   bullets[slot].width = 8;
                   bullets[slot].height = 8;
                   bullets[slot].horizontalDir = actors[0].verticalDir;
                   // Four images shown for two frames each, matching the flame row of
                   // effectSprites.
                   bullets[slot].gotoFlag = 4; 
                   bullets[slot].voidFlag = 2;
                   bullets[slot].newFlag = 0;
                 }
                // One flame in six costs fuel, so firing drains about one unit every three calls.
                if (nextRandom() % 6 == 1)
                   flameFuel --;
                }
            }

            /* Running kicks up dust. */
             if ((Math.abs(actors[0].flagC) > 1 || Math.abs(actors[0].flagB) > 1))
             {
                    /* Make dust particles. */
                    int slot = allocBullet(
                       (actors[0].x + ((nextRandom() % 6) - 3)) , (actors[0].y + ((nextRandom() % 5))),
                              0, (byte) 3, (byte)1);
                    if (slot < MAX_BULLETS)
                    {
                       // Life is 1 + bitD frames, so dust lasts longer as pickup 105 raises the
                       // player's speed cap; edgeFlag 0 with zero speed and friction keeps the
                       // puff where it was made.
                       bullets[slot].position = 1+actors[0].bitD;
                       bullets[slot].gotoFlag = 3;
                       bullets[slot].edgeFlag = 0;
                       bullets[slot].voidFlag = 2;
                       bullets[slot].newFlag = 0;
                    }
             }

        }
        
        /**
         * Used by bullets, particles, monsters and the player to move.
         */
        protected void moveEntity
        (
           /* What to move. */
           PlayerState state
        )
        {
              /* Accelerate in the facing direction while moving. */
              if (state.flagF != 0)
              {
                // jumpIndex advances only while flagF is set, so animation steps only for entities
                // trying to move; callers wrap it at gotoFlag * voidFlag.
                state.jumpIndex ++;
                switch (state.direction)
                {
                  // Direction 0 is up (negative y) and steps clockwise: 2 right, 4 down, 6 left,
                  // odd values diagonal with the full edgeFlag on both axes.
                  case 0: state.flagB -= state.edgeFlag; break;
                  case 1: state.flagC += state.edgeFlag;
                          state.flagB -= state.edgeFlag; break;
                  case 2: state.flagC += state.edgeFlag; break;
                  case 3: state.flagC += state.edgeFlag;
                          state.flagB += state.edgeFlag; break;
                  case 4: state.flagB += state.edgeFlag; break;
                  case 5: state.flagB += state.edgeFlag;
                          state.flagC -= state.edgeFlag; break;
                  case 6: state.flagC -= state.edgeFlag; break;
                  case 7: state.flagC -= state.edgeFlag;
                          state.flagB -= state.edgeFlag; break;
                  default: break;
                }
                // Speed is clamped per axis to plus or minus bitD, so a diagonal move runs at bitD
                // on both axes at once.
                if (state.flagC > state.bitD)
                  state.flagC = state.bitD;
                if (state.flagB > state.bitD)
                  state.flagB = state.bitD;

                if (state.flagC < -state.bitD)
                  state.flagC = (byte)-state.bitD;
                if (state.flagB < -state.bitD)
                  state.flagB = (byte)-state.bitD;
                }

                /* Physics: slow the entity down. */
                if (state.flagC > 0)
                {
                  // Friction byteFlag pulls each axis toward 0 without crossing it. For the player
                  // moving right from rest: 4 - 2 = 2 pixels on the first frame, then 6 clamped
                  // and reduced to 4, and 4 per frame after that.
                  state.flagC -= state.byteFlag;

                  /* Check friction. */
                  if (state.flagC < 0)
                    state.flagC = 0;
                }
                if (state.flagC < 0)
                {
                  state.flagC += state.byteFlag;
                  /* Check friction. */
                  if (state.flagC > 0)
                    state.flagC = 0;
                }

                if (state.flagB > 0)
                {
                  state.flagB -= state.byteFlag;
                  /* Check friction. */
                  if (state.flagB < 0)
                    state.flagB = 0;
                }
                if (state.flagB < 0)
                {
                  state.flagB += state.byteFlag;
                  /* Check friction. */
                  if (state.flagB > 0)
                    state.flagB = 0;
                }

                /* Make real move. */
                state.flagB += state.newFlag;
                state.x += state.flagC;
                // flagB already includes newFlag, added after the clamp and friction, so it can
                // pass bitD; a particle with flagB -9 and newFlag 2 moves up 7, 5, 3 and 1 pixels,
                // then down 1, 3 and so on.
                state.y += state.flagB;
        }

        /**
         * Held-key state shared by all instances; handleInput reads it and generateLevel clears
         * it. The Alt flags pair up for diagonals, so upAltHeld with rightAltHeld faces direction
         * 1.
         */
        static boolean upHeld;
        static boolean downHeld;
        static boolean leftHeld;
        static boolean rightHeld;
        static boolean altTwoHeld;
        static boolean upLeftHeld;
        static boolean upAltHeld;
        static boolean upRightHeld;
        static boolean leftAltHeld;
        static boolean downAltTwoHeld;
        static boolean rightAltHeld;
        static boolean downLeftHeld;
        static boolean downAltHeld;
        static boolean downRightHeld;
        static boolean fireHeld;
        static boolean fireAltHeld;
        /**
         * Slows the player in updateMonsters like firing does; generateLevel clears it.
         */
        static boolean playerAttacking = false;
        /**
         * combo is built in handleInput; comboPeak keeps the highest value reached while pressing
         * into a wall, and above 50 the wall ahead breaks in updateMonsters.
         */
        static int combo;
        static int comboPeak = 0;
        /**
         * Move, update and draw the actors.
         */
        void updateMonsters(Graphics graphics)
        {
           // A scratch rectangle for the actor's box, in pixels.
           Counters rectTemp = new Counters();
           byte i;
           int spriteX, spriteY;
           int oldX, oldY;

            /* Sometimes spawn a new monster. */
            if (nextRandom() % spawnRate == 1)
              spawnEnemy();

            // Runs from slot 31 down to 0, so monsters move before the player and the player's
            // collision test sees their positions for this frame.
            for (i = (byte) (MAX_ACTORS - 1); i > -1; i--)
              if (actors[i].position > 0)
              {
                 /* Only handle actors near the screen. */
                 if (!(actors[i].x > actors[0].x - (viewWidth / 2) - TILE_SIZE &&
                       actors[i].x < actors[0].x + (viewWidth / 2) + TILE_SIZE &&
                       actors[i].y > actors[0].y - (viewHeight / 2) - TILE_SIZE &&
                       actors[i].y < actors[0].y + (viewHeight / 2) + TILE_SIZE ))
                  continue;
            
                 /* Monsters. */
                 if ( i > 0 )
                 {
                   /* Sometimes turn towards the player. */
                   if (nextRandom() % 100 < actors[i].longFlag)
                   {
                      // Homing only picks a diagonal and only when the monster differs from the
                      // player on both axes; on a shared row or column it keeps its direction.
                      if (actors[i].x < actors[0].x && actors[i].y < actors[0].y)
                        actors[i].direction = 3;
                      if (actors[i].x > actors[0].x && actors[i].y < actors[0].y)
                        actors[i].direction = 5;
                      if (actors[i].x < actors[0].x && actors[i].y > actors[0].y)
                        actors[i].direction = 1;
                      if (actors[i].x > actors[0].x && actors[i].y > actors[0].y)
                        actors[i].direction = 7;
                   }

                   // A 1 in 20 random turn per frame keeps monsters wandering; it runs after
                   // homing and can override it.
                   if (nextRandom() % 20 == 1)
                    actors[i].direction = (byte) (nextRandom() % 8);

                   /* Check to shoot. */
                   /* startIndex of 1 = biter, 2=skeleton, 3=priest, 4=spider, 5=big spider. */
                   if (actors[i].nullFlag > 0 && nextRandom() % 100 < level)
                   {
                       // The shot chance is level percent per frame, so no monster shoots at level
                       // 0. Enemy shots are type 10 at speed 7 in the monster's facing direction.
                       int shot = allocBullet(
                       (actors[i].x + ((nextRandom() % 4) - 2)) , (actors[i].y + ((nextRandom() % 4) - 2)),
                              actors[i].direction, (byte)10, (byte)7);
                       if (shot < MAX_BULLETS)
                       {
                        bullets[shot].horizontalDir = actors[i].horizontalDir;
                        bullets[shot].gotoFlag = 1;
                        bullets[shot].voidFlag = 2;
                        bullets[shot].newFlag = 0;
                        // Shot damage is the monster's horizontalDir and life is nullFlag * (16 /
                        // 2) frames, so nullFlag 3 gives 24 frames, up to about 168 pixels at
                        // speed 7.
                        bullets[shot].position = actors[i].nullFlag * (TILE_SIZE / bullets[shot].voidFlag);
                       }
                   }
                   // Monsters always try to move, so moveEntity pushes them every frame.
                   actors[i].flagF = 1;
                 }
                 else
                 {
                   /* Player input. */
                   handleInput(graphics);
                 }

                 // The old position is kept so a blocked move can be undone below.
                 oldX = actors[i].x;
                 oldY = actors[i].y;
                 
                 /* The player moves at half speed while attacking or firing. */
                 if (!(( i == 0 && (playerAttacking || fireHeld || fireAltHeld))) || (nextRandom() % 2) == 1)
                   moveEntity(actors[i]);
                   
                 rectTemp.width = actors[i].width;
                 rectTemp.height = actors[i].height;
                 rectTemp.x = actors[i].x;
                 rectTemp.y = actors[i].y;

                 /* Check if player touches hostile entities here. */
                 byte monsterHit = 0;
                 /* Monsters do not hit each other. */
                 if (i == 0)
                 {
                  // checkMonsterCollision moves rectTemp's top and left edges in by 2 pixels in
                  // place, so the player's collectItems test below uses that adjusted box.
                  monsterHit = checkMonsterCollision(rectTemp, i);
                 }

                 /* Check if sprites hit solid entities here. */
                 byte collectResult = collectItems(rectTemp, i);
                 // Either result undoes this frame's move and zeroes speed, so an actor pressing
                 // on a wall or a monster stays put.
                 if ( collectResult == 0 && monsterHit == 0 )
                 {
                   spriteX = actors[i].x;
                   spriteY = actors[i].y;                   
                 } else
                 {
                  actors[i].x = oldX;
                  actors[i].y= oldY;
                  actors[i].flagC = 0;
                  actors[i].flagB = 0;
                  
                  /* Monsters pick a new direction after bumping into something. */
                  if (i > 0)
                    actors[i].direction = (byte) (nextRandom() % 8);
                 }
                if (i == 0)
                {                
                  // Result 1 means a solid tile: wall, unopened door, gravestone or tree; pushing
                  // on keeps combo rising, and comboPeak holds the highest value.
                  if (collectResult == 1)
                  {
                   /* We have hit a wall. */
                   if (comboPeak < combo)
                     comboPeak = combo;
                   // After more than 50 calls pushing one cardinal way, the tile one step ahead of
                   // the player's centre is disturbed with effects, inside the open area only;
                   // diagonal directions never break a wall.
                   if (comboPeak > 50)
                   {
                      /* Pushing against a wall long enough breaks it. */
                      if (actors[0].direction == 0 &&
                         (actors[0].y + (actors[0].height / 2)) / TILE_SIZE > borderY )
                      {
                       // The target is one tile above the player's centre: for a 16 pixel player
                       // at y 200 that is (200 + 8 - 16) / 16 = tile 12.
                       disturbTile((actors[0].x + (actors[0].width / 2)) / TILE_SIZE, (actors[0].y + (actors[0].height / 2) - 1 * TILE_SIZE) / TILE_SIZE, 1);
                       combo = 0;
                       comboPeak = 0;
                      }
                      if (actors[0].direction == 2 &&
                         (actors[0].x + (actors[0].width / 2)) / TILE_SIZE < MAP_SIZE - borderX)
                      {
                       disturbTile((actors[0].x + (actors[0].width / 2) + 1 * TILE_SIZE) / TILE_SIZE, (actors[0].y + (actors[0].height / 2)) / TILE_SIZE, 1);
                       combo = 0;
                       comboPeak = 0;
                      }                   
                      if (actors[0].direction == 4 &&
                         (actors[0].y + (actors[0].height / 2)) / TILE_SIZE < MAP_SIZE - borderY)
                      {          
                       disturbTile((actors[0].x + (actors[0].width / 2)) / TILE_SIZE, (actors[0].y + (actors[0].height / 2) + 1 * TILE_SIZE) / TILE_SIZE, 1);
                       combo = 0;
                       comboPeak = 0;
                      }              
                      if (actors[0].direction == 6 &&
                         (actors[0].x + (actors[0].width / 2)) / TILE_SIZE > borderX)
                      {
                       disturbTile((actors[0].x + (actors[0].width / 2) - 1 * TILE_SIZE) / TILE_SIZE, (actors[0].y + (actors[0].height / 2)) / TILE_SIZE, 1);
                       combo = 0;
                       comboPeak = 0;
                      } 
                   }
                   
                   // Every wall hit throws a spark, made at speed 3 and then reset below to fly up
                   // with flagB -7 to -11 under a pull of 2 per frame.
                   int slot = allocBullet(
                       actors[i].x + ( ((nextRandom() % 4)) - 2), actors[i].y + (((nextRandom() % 4)) - 2), 0,
                       (byte)1, (byte) 3);
                   if (slot < MAX_BULLETS)
                   {
                      bullets[slot].flagC = (byte) ((nextRandom() % 7) - 3);
                      bullets[slot].flagB = (byte) (-7 - ((nextRandom() % 5)));
                      bullets[slot].newFlag = 2;
                      bullets[slot].position = 5 + ((nextRandom() % 3));
                      bullets[slot].edgeFlag = 0;
                      bullets[slot].bitD = 20;
                      bullets[slot].gotoFlag = 1;
                      // With voidFlag 26, jumpIndex / 26 stays 0 over the spark's 5 to 7 frame
                      // life, so the row's single image is always used.
                      bullets[slot].voidFlag = 26;
                   } 
                  }
                }
                
                spriteX = actors[i].x;
                spriteY = actors[i].y;
                int drawX, drawY;
                if (i > 0)
                {
                 // Screen position is the offset from the player plus the player's fixed spot, the
                 // view centre rounded down to a whole tile: a 176 pixel view gives (176 / 16 / 2)
                 // * 16 = 80.
                 drawX = (spriteX - actors[0].x) + (viewWidth / TILE_SIZE / 2)* TILE_SIZE;
                 drawY = (spriteY - actors[0].y) +  (viewHeight / TILE_SIZE / 2) * TILE_SIZE;
                }
                else
                {
                 drawX = (viewWidth / TILE_SIZE / 2)* TILE_SIZE;
                 drawY = (viewHeight / TILE_SIZE / 2) * TILE_SIZE;
                }

                /* Draw */
                if (actors[i].jumpIndex >= actors[i].gotoFlag * actors[i].voidFlag)
                   actors[i].jumpIndex = 0;
                 
                // The player is not drawn here but in updateBullets. Kinds below 4 pick images by
                // direction: a biter facing right (2) with jumpIndex 3 uses (2 / 2) * 2 + 3 / 2 =
                // 3. Sprites at or past the left or top screen edge are skipped.
                if (drawX > 0 && drawY > 0 && i > 0)
                  if (actors[i].startIndex < 4)
                   drawImage2(graphics, monsterSprites[actors[i].startIndex][((actors[i].direction / 2) * (actors[i].gotoFlag)) + (actors[i].jumpIndex / actors[i].voidFlag)], drawX, drawY,  Graphics.VCENTER|Graphics.HCENTER);
                 else
                  drawImage2(graphics, monsterSprites[actors[i].startIndex][(actors[i].jumpIndex / actors[i].voidFlag)], drawX, drawY,  Graphics.VCENTER|Graphics.HCENTER);               
           }
        }
    
    /**
     * Move and draw the bullets and particles, then draw the player.
     */
    void updateBullets(Graphics graphics)
    {
       byte i;
       int oldX, oldY;
       Counters rectTemp = new Counters();

       /* Loop bullets. */
       for (i = 0; i < MAX_BULLETS; i++)
          if (bullets[i].position != 0)
          {
             // Life drops before the move, so a bullet made with position 10 moves ten times and
             // is drawn nine, the last move leaving 0.
             bullets[i].position --;
             oldX = bullets[i].x;
             oldY = bullets[i].y;
             moveEntity(bullets[i]);
             // Keeps jumpIndex / voidFlag inside the image row; allocBullet's defaults of gotoFlag
             // 1 and voidFlag 1 leave it at frame 0.
             if (bullets[i].jumpIndex >= bullets[i].gotoFlag * bullets[i].voidFlag)
               bullets[i].jumpIndex = 0;

             /* Check collision of particles. */
             rectTemp.width = bullets[i].width;
             rectTemp.height = bullets[i].height;
             // The hit box uses the position before this move, offset by half the size: 4 pixels
             // right and down for an 8 by 8 bullet.
             rectTemp.x = (oldX + (bullets[i].width / 2));
             rectTemp.y = (oldY + (bullets[i].height / 2));

             /* Only flames and enemy shots hit actors. */
             if ((bullets[i].startIndex == KIND_SHOT || bullets[i].startIndex == 10) && bulletHitsActor(rectTemp, i) != 0)
             {
               // Life 0 skips this frame's draw and frees the slot.
               bullets[i].position = 0;
             }
             
             int spriteX = bullets[i].x;
             int spriteY = bullets[i].y;
             int drawX = (spriteX - actors[0].x) + (viewWidth / TILE_SIZE / 2)* TILE_SIZE;
             int drawY = (spriteY - actors[0].y) +  (viewHeight / TILE_SIZE / 2) * TILE_SIZE;

             // Draw. 
             if (drawX > 0 && drawY > 0 && bullets[i].position > 0)
               drawImage2(graphics, effectSprites[bullets[i].startIndex][bullets[i].jumpIndex / bullets[i].voidFlag], drawX, drawY,  Graphics.VCENTER|Graphics.HCENTER);
          }
       // The player is drawn after every bullet and particle, at the fixed screen spot, so it sits
       // on top of them.
       int drawX = (viewWidth / TILE_SIZE / 2)* TILE_SIZE;
       int drawY = (viewHeight / TILE_SIZE / 2) * TILE_SIZE;
       // Same formula as monsters: with gotoFlag 3 and voidFlag 1, facing down (4) with jumpIndex
       // 2 uses image 6 + 2 = 8.
       drawImage2(graphics, monsterSprites[actors[0].startIndex][((actors[0].direction / 2) * (actors[0].gotoFlag)) + (actors[0].jumpIndex / actors[0].voidFlag)], drawX, drawY,  Graphics.VCENTER|Graphics.HCENTER);               

    }       
    
    /**
     * See if player or monster is hitting an item or something.
     * @return > 0 if hit.
     */
    byte collectItems
    (
       /* Rectangle to test collision with. */
       Counters coll,
       byte monster
 
    )
    {
       /* Only the player opens doors and picks up items. */
       if (monster == 0)
       {
        /* Keys open doors touched by any corner. */
        if (bombCount > 0)
        {
          // Each corner, the right and bottom ones moved in by HIT_INSET, can open a door: for a
          // 16 pixel box at x 30 the corner columns are 30 / 16 = 1 and (30 + 14) / 16 = 2. Each
          // opening spends one bombCount, adds 2 * flagTwo to score and leaves grass 1.
          if (map[(coll.x) / TILE_SIZE][(coll.y) / TILE_SIZE] == 40)
          {
           bombCount--;
           score += 2 * GameCanvas.flagTwo;
           map[(coll.x) / TILE_SIZE][(coll.y) / TILE_SIZE] = 1;
          }

          if (map[(coll.x + (coll.width - GameLevel.HIT_INSET)) / TILE_SIZE][(coll.y) / TILE_SIZE] == 40)
          {
           bombCount--;
           score += 2 * GameCanvas.flagTwo;
           map[(coll.x + (coll.width - GameLevel.HIT_INSET)) / TILE_SIZE][(coll.y) / TILE_SIZE] = 1;
          }

          if (map[(coll.x) / TILE_SIZE][(coll.y + (coll.height - GameLevel.HIT_INSET)) / TILE_SIZE] == 40)
          {
           bombCount--;
           score += 2 * GameCanvas.flagTwo;
           map[(coll.x) / TILE_SIZE][(coll.y + (coll.height - GameLevel.HIT_INSET)) / TILE_SIZE] = 1;
          }

          if (map[(coll.x + (coll.width - GameLevel.HIT_INSET)) / TILE_SIZE][(coll.y + (coll.height - GameLevel.HIT_INSET)) / TILE_SIZE] == 40)
          {
           bombCount--;
           score += 2 * GameCanvas.flagTwo;
           map[(coll.x + (coll.width - GameLevel.HIT_INSET)) / TILE_SIZE][(coll.y + (coll.height - GameLevel.HIT_INSET)) / TILE_SIZE] = 1;
          }
        }

        // Pickups are taken only from the tile under the box centre, and each becomes grass 1.
        if (map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] == 100)
        {
           map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] = 1;
           // Tile 100 adds one bombCount, the count doors consume.
           bombCount++;
        }

        if (map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] == 101)
        {
           map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] = 1;
           // Tile 101 heals 5 to 14 + 2 * level, capped at doneCount; at level 1 that is 5 to 16.
           actors[0].position += 5 + nextRandom() % (10 + (level *2));
           if (actors[0].position > actors[0].doneCount)
               actors[0].position = actors[0].doneCount;
        }
        if (map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] == 102)
        {
           map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] = 1;
           // Tile 102 adds 10 + level to 19 + level fuel.
           flameFuel += 10 + nextRandom() % 10 + level;
        }
        if (map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] == 103)
        {
           map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] = 1;
           // Tile 103 raises the player's contact damage by one.
           actors[0].horizontalDir ++;
        }
        if (map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] == 106)
        {
           map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] = 1;
           // Tile 106 raises flame damage by one, since each flame copies verticalDir.
           actors[0].verticalDir ++;
        }
        if (map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] == 104)
        {
           map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] = 1;
           // Tile 104 raises the health cap by 5 to 14 + level but not current health.
           actors[0].doneCount += 5 + (nextRandom() % (10 + level));
        }
        if (map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] == 105)
        {
           map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] = 1;
           // Tile 105 raises the speed cap by one, up to 14.
           actors[0].bitD ++;
           if (actors[0].bitD > 14)
             actors[0].bitD = 14;
        }

        /* Check if finished a level. */         
        if (map[(coll.x + coll.width/2) / TILE_SIZE][(coll.y + coll.height/2) / TILE_SIZE] == 125)
        {
           // Below the goal the stairway is walked over like floor, since hitsWall does not count
           // 125 as solid.
           if (killCount >= killGoal)
           {
               // Creates a GraveyardCanvas with code 3 and this level, then returns 0, skipping
               // the wall test for this frame.
               display = Display.getDisplay(midlet);
               new GraveyardCanvas(display, ww_Main.gameCanvas, 3, this);
              return 0;

           }
        }
      }

      // Monsters only reach this wall test, so they never open doors or take pickups.
      return hitsWall(coll, monster); 
    }

    /**
     * See if a bullet hits an actor or a wall.
     * @return > 0 if hit.
     */
    byte bulletHitsActor
    (
       /* Rectangle to test collision with. */
       Counters coll,
       byte bullet
    )
    {
       // Tests whether a corner of the bullet box lies strictly inside an active actor's box,
       // edges not counting; slot 0 is scanned too, for enemy shots.
       for (int i = 0; i < MAX_ACTORS; i++)
          if (actors[i].position > 0)
            if (((coll.x < actors[i].x + actors[i].width &&
                 coll.y < actors[i].y + actors[i].height &&
                 (coll.y > actors[i].y && coll.x > actors[i].x)) ||
               (coll.x + coll.width < actors[i].x + actors[i].width &&
                 coll.y < actors[i].y + actors[i].height &&
                 (coll.y > actors[i].y && coll.x + coll.width > actors[i].x)) ||
               (coll.x < actors[i].x + actors[i].width &&
                 coll.y + coll.height < actors[i].y + actors[i].height &&
                 (coll.y + coll.height > actors[i].y && coll.x > actors[i].x)) ||
               (coll.x + coll.width < actors[i].x + actors[i].width &&
                 coll.y + coll.height < actors[i].y + actors[i].height &&
                 (coll.y + coll.height > actors[i].y && coll.x + coll.width > actors[i].x))))
          {
             /* Damage the monster. */
             if (i > 0 && bullets[bullet].startIndex == KIND_SHOT)
             {
                // A flame damages a monster by its horizontalDir, copied from the player's
                // verticalDir, with the dust effect, and raises that monster's homing chance by 1
                // or 2.
                damageActor((byte) i, bullets[bullet].horizontalDir, 1);
                actors[i].longFlag += 1 + nextRandom() % 2;
                bullets[bullet].position = 0;
                return 2;
             }
             else if (i == 0 && bullets[bullet].startIndex == 10)
             {
               /* Enemy shot hits the player. */
               damageActor((byte) i, bullets[bullet].horizontalDir, 1);
               bullets[bullet].position = 0;
               return 2;
             }
          }

       // Other overlaps, such as a flame over the player, fall through to here, and a bullet
       // inside a solid tile reports a hit as well.
       return hitsWall(coll, bullet);
    }
    
    /**
     * See if the player is hitting a monster, with damage.
     * @return > 0 if blocked.
     */
    byte checkMonsterCollision
    (
       /* Rectangle to test collision with. */
       Counters coll, byte player
    )
    {
       byte i;
       int inset = HIT_INSET;
       // coll is changed in place: its top and left edges move in by 2 while its right and bottom
       // edges stay, and the caller keeps this change.
       coll.x += inset; coll.y += inset; 
       coll.width -= inset; coll.height -= inset;

       // Each test checks whether a corner of the adjusted box lies within the monster's box
       // shifted up and left by inset, edges included; only the first overlapping monster in slot
       // order is handled, since every match returns.
       for (i = 1; i < MAX_ACTORS; i++)
          if (actors[i].position > 0)
            if (((coll.x <= actors[i].x + actors[i].width - inset &&
                 coll.y <= actors[i].y + actors[i].height - inset &&
                 coll.y >= actors[i].y - inset && coll.x >= actors[i].x - inset) ||
               (coll.x + coll.width <= actors[i].x + actors[i].width - inset &&
                 coll.y <= actors[i].y + actors[i].height - inset &&
                 coll.y >= actors[i].y - inset &&
                 coll.x + coll.width >= actors[i].x - inset) ||
               (coll.x <= actors[i].x + actors[i].width - inset &&
                 coll.y + coll.height <= actors[i].y + actors[i].height - inset &&
                 coll.y + coll.height >= actors[i].y - inset &&
                 coll.x >= actors[i].x - inset) ||
               (coll.x + coll.width <= actors[i].x + actors[i].width - inset &&
                 coll.y + coll.height <= actors[i].y + actors[i].height - inset &&
                 coll.y + coll.height >= actors[i].y - inset &&
                 coll.x + coll.width >= actors[i].x - inset)))
            {
               /* A moving player hurts the monster it bumps into; spiders are immune. */
               if (actors[0].flagF != 0 && actors[i].startIndex != 4)
               {
                 // Contact damage is the player's horizontalDir, 6 at the start, with the blood
                 // effect.
                 actors[i].longFlag += 1 + nextRandom() % 2;
                 damageActor(i, actors[0].horizontalDir, 0);
               }
               /* Monsters sometimes hurt the player. */
               if (nextRandom() % 8 == 1)
               {
                 // A 1 in 8 chance per frame of contact; monsters with horizontalDir 0, such as
                 // spiders at levels 0 to 2, deal nothing.
                 if (actors[i].horizontalDir != 0)
                  damageActor((byte) 0, actors[i].horizontalDir, 0);
               }
                                          
               /* Spiders do not block the player. */
               if (actors[i].startIndex != 4)
                 return 2;
               else
                 return 0;
            }

       return 0;
    }
    
    /**
     * See if hits a wall.
     * @return > 0 if hit.
     */
    byte hitsWall
    (
        /* Rectangle to test collision with. */
        Counters coll,
        byte i
    )
    {
       // The right and bottom corners are tested 4 pixels in, so for walls a 16 pixel box reaches
       // only x + 12 and y + 12.
       int inset = 4;

       // Values 10 to 99 block: walls, doors, gravestones and the tree; pickups, bones and the
       // stairway do not.
       if (map[(coll.x) / TILE_SIZE][(coll.y) / TILE_SIZE] > 9 && map[(coll.x) / TILE_SIZE][(coll.y) / TILE_SIZE] < 100)
         return 1;
       if (map[(coll.x + (coll.width - inset)) / TILE_SIZE][(coll.y) / TILE_SIZE] > 9 && map[(coll.x + (coll.width - inset)) / TILE_SIZE][(coll.y) / TILE_SIZE] < 100)
         return 1;
       if (map[(coll.x) / TILE_SIZE][(coll.y + (coll.height - inset)) / TILE_SIZE] > 9 && map[(coll.x) / TILE_SIZE][(coll.y + (coll.height - inset)) / TILE_SIZE] < 100)
         return 1;
       if (map[(coll.x + (coll.width - inset)) / TILE_SIZE][(coll.y + (coll.height - inset)) / TILE_SIZE] > 9 && map[(coll.x + (coll.width - inset)) / TILE_SIZE][(coll.y + (coll.height - inset)) / TILE_SIZE] < 100)
         return 1;

       return 0;
    }
    
    /**
     * Allocate a bullet and return its number.
     * @return MAX_BULLETS if allocation failed.
     */
    int allocBullet
    (
        int x, int y,

        /* Where to look to. 0, 2, 4, 6 for simple. */
        int angle,           

        /* 0=flame, 1=spark, 2=blood, 3=dust, 10=enemy shot. */
        byte type,

        byte speed
    )
    {
        // Takes the first slot with position 0; if none is free the loop ends with i equal to
        // MAX_BULLETS, which every caller checks before indexing.
        int i;

        /* Find next free sprite to allocate. */
        for (i = 0; i < MAX_BULLETS; i++)
           if (bullets[i].position == 0)
           {
               /* Set values pointing to the bullet list. */
               bullets[i].position = SHOT_LIFE;
               // Defaults: life SHOT_LIFE (20), an 8 by 8 box, damage 1 and one still frame;
               // callers overwrite what they need.
               bullets[i].width = 8;
               bullets[i].height = 8;

               bullets[i].x = x;
               bullets[i].y = y;
               bullets[i].jumpIndex = 0;
               bullets[i].flagC = 0;
               bullets[i].flagB = 0;
               bullets[i].startIndex = type;        
               bullets[i].direction = (byte) angle; 
               // edgeFlag and bitD both equal speed and friction is 0, so a bullet is at full
               // speed after its first move: speed 10 facing right moves 10 pixels every frame.
               // Callers that set edgeFlag to 0 move it only by flagC, flagB and newFlag.
               bullets[i].edgeFlag = bullets[i].bitD = speed;
               // flagF 1 keeps the bullet accelerating and animating in moveEntity.
               bullets[i].flagF = 1;
               bullets[i].horizontalDir = 1;
               bullets[i].byteFlag = 0;
               bullets[i].newFlag = 0;
               
               bullets[i].gotoFlag = 1;
               bullets[i].voidFlag = 1;
               break;
           }

         return i;
    }
 
    /**
     * Break open a tile and clear the tiles above and below it.
     * Disturbing a gravestone may raise a monster from it.
     */
    void disturbTile
    (
        /* Tile coordinates. */
        int tileX,
        int tileY,
        /* 1 to disturb with effects, 0 to just clear. */
        int mode
    )
    {
      int i;
      
      // Tiles outside the open area are left alone; the border of at least 8 also keeps the tileY
      // + 2 and tileY - 2 reads below inside the map.
      if (tileX < borderX || tileY < borderY || 
          tileX > MAP_SIZE - borderX || tileY > MAP_SIZE - borderY)
        return;

      if (mode == 1)
      {
        // mode 1 on a gravestone (96 to 98) tries to raise a monster; on any other tile it costs 5
        // + level score.
        if (map[tileX][tileY] > 95  && map[tileX][tileY] < 99)
        {
          /* Disturbing a gravestone. */

          /* See if we can successfully spawn an enemy. */
          int spawnedSlot = spawnEnemy();

          // spawnEnemy returns 1 to 31 on success; it can still fail when the pool is full, no
          // kind is rolled or its own random cell is not open.
          if (spawnedSlot > 0 && spawnedSlot < MAX_ACTORS)
          {
             // The kind is re-rolled to biter, skeleton or spider, one third each (3 is remapped
             // to 4); health and the other stats stay as rolled for spawnEnemy's kind.
             actors[spawnedSlot].startIndex = (byte) (1 + (nextRandom() % 3));
             if (actors[spawnedSlot].startIndex == 3)
               actors[spawnedSlot].startIndex = 4;
             // The box shrinks by 3, to 13 by 13 for a 16 pixel monster.
             actors[spawnedSlot].width -= 3;
             actors[spawnedSlot].height -= 3;
             actors[spawnedSlot].x = tileX * TILE_SIZE;
             actors[spawnedSlot].y = tileY * TILE_SIZE; 
             
             actors[spawnedSlot].edgeFlag = 2;
             
             // The raised monster homes 4 percent more often, hits 2 harder and never shoots, and
             // the gravestone becomes bones.
             actors[spawnedSlot].longFlag += 4;
             actors[spawnedSlot].horizontalDir += 2;  
             map[tileX][tileY] = 111;
              
             actors[spawnedSlot].nullFlag = 0;          
          } 
          else
          {
           // A failed raise leaves the gravestone and makes no dust unless comboPeak is at least
           // 50, as it is during a wall push.
           if (comboPeak < 50)
             return;
          }
        }
        else
          score -= 5 + level;
        /* Dust particles. */
        for (i = 0; i < 4; i++)
        {
         // Four dust puffs scatter within 6 pixels, thrown up with flagB -5 to -7 under a pull of
         // 1 per frame, lasting 8 to 10 frames.
         int slot = allocBullet(tileX * TILE_SIZE + (nextRandom() % 12) - 6, tileY * TILE_SIZE + (nextRandom() % 12) - 6, 0, (byte)3, (byte)1);
         if (slot < MAX_BULLETS)
         {
            bullets[slot].flagC = (byte) ((nextRandom() % 7) - 3);
            bullets[slot].flagB = (byte) (-5 - (nextRandom() % 3));
            bullets[slot].newFlag = 1;
            bullets[slot].position = 8 + (nextRandom() % 3);
            bullets[slot].bitD = 20;
            bullets[slot].gotoFlag = 3;
            bullets[slot].edgeFlag = 0;
            bullets[slot].voidFlag = 3;
         } 
        }
      }
        /* Clear the tile unless it holds bones. */
         if (map[tileX][tileY] != 111)
          map[tileX][tileY] = 1;

      // The cell below is cleared too unless the cell two below is 9 to 40 or the cell below is
      // the stairway, so breaking one half of a lone wall pair removes the other half.
      if (((map[tileX][tileY + 2] < 9 || map[tileX][tileY + 2] > 40)) && map[tileX][tileY + 1] != 125)
      {
         if (mode == 1)
         {
           for (i = 0; i < 4; i++)
           {
            int slot = allocBullet(tileX * TILE_SIZE + (nextRandom() % 12) - 6, (tileY+1) * TILE_SIZE + (nextRandom() % 12) - 6 , 0, (byte)3, (byte)1);
            if (slot < MAX_BULLETS)
            {
              bullets[slot].flagC = (byte) ((nextRandom() % 7) - 3);
              bullets[slot].flagB = (byte) (-5 - (nextRandom() % 3));
              bullets[slot].newFlag = 1;
              bullets[slot].position = 8 + (nextRandom() % 3);
              bullets[slot].bitD = 20;
              bullets[slot].gotoFlag = 3;
              bullets[slot].edgeFlag = 0;
              bullets[slot].voidFlag = 3;
            }
           }
         }
         // This overwrites whatever lies below, including pickups, gravestones and bones.
         map[tileX][tileY + 1] = 1 ;
       }
      // The same rule upward: the cell above is cleared unless the cell two above is 9 to 40 or
      // the cell above is the stairway.
      if (((map[tileX][tileY - 2] < 9 || map[tileX][tileY - 2] > 40)) && map[tileX][tileY - 1] != 125)
      {

         if (mode == 1)
         {
           for (i = 0; i < 4; i++)
           {
            int slot = allocBullet(tileX * TILE_SIZE + (nextRandom() % 12) - 6, (tileY-1) * TILE_SIZE + (nextRandom() % 12) - 6 , 0, (byte)3, (byte)1);
             if (slot < MAX_BULLETS)
             {

              bullets[slot].flagC = (byte) ((nextRandom() % 7) - 3);
              bullets[slot].flagB = (byte) (-5 - (nextRandom() % 3));
              bullets[slot].newFlag = 1;
              bullets[slot].position = 8 + (nextRandom() % 3);
              bullets[slot].bitD = 20;
              bullets[slot].gotoFlag = 3;
              bullets[slot].edgeFlag = 0;
              bullets[slot].voidFlag = 3;
             }
           }
         }
         map[tileX][tileY - 1] = 1 ;
      }

    }

     /**
     * Damage an actor and create blood or dust particles.
     * A killed monster leaves bones and maybe items; a killed player restarts.
     */
    void damageActor
    (
        /* Index of the actor. */
        byte monster,
        int damage,

        /* 0 for contact damage with blood, 1 for shot damage with dust. */
        int mode
    )
    {
       int i;

       // mode 0 (contact) makes blood; mode 1 (flame) makes dust and leaves skeletons, kind 2,
       // untouched.
       if (mode == 0)
         i = allocBullet(
          actors[monster].x+ (nextRandom() % 4) - 2, actors[monster].y+ (nextRandom() % 4) - 2, 0,
                            (byte)2, (byte)3);
       else
       {
          /* Skeletons are immune to shots. */
          if (actors[monster].startIndex == 2)
            return;
          i = allocBullet(actors[monster].x+ (nextRandom() % 12) - 6, actors[monster].y+ (nextRandom() % 12) - 6, 0, (byte)3, (byte)1);
       }
       // Health may go below 0; the checks below treat 0 or less as dead.
       actors[monster].position -= damage;
       if (i < MAX_BULLETS)
       {
        if (mode == 0)
        {
         // Blood flies up with flagB -9 to -12 and sideways -3 to 3, under a pull of 2, for 7 or 8
         // frames.
         bullets[i].flagC = (byte)(-3 + (nextRandom() % 7));
         bullets[i].flagB = (byte)(-9 - (nextRandom() % 4));
         bullets[i].newFlag = 2;
         bullets[i].position = 7 + nextRandom() % 2;
         bullets[i].edgeFlag = 0;
         bullets[i].bitD = 20;
         bullets[i].gotoFlag = 4;
         bullets[i].voidFlag = 2;
        }
        else
        {
         // Dust drifts up 2 pixels a frame with no friction for 5 to 5 + verticalDir frames.
         bullets[i].flagB = -2;
         bullets[i].position = 5 + (nextRandom() % (1 + actors[0].verticalDir));
         bullets[i].gotoFlag = 3;
         bullets[i].edgeFlag = 0;
         bullets[i].voidFlag = 2;
         bullets[i].newFlag = 0;
        }
       }

       // A dead monster's slot is freed by setting position back to exactly 0.
       if (actors[monster].position <= 0 && monster > 0)
       {
         actors[monster].position = 0;

            /* Leave bones where the monster died. */
            if (map[(actors[monster].x+ actors[monster].width/2) / TILE_SIZE][(actors[monster].y+ actors[monster].height/2) / TILE_SIZE] != 125 && map[(actors[monster].x+ actors[monster].width/2) / TILE_SIZE][(actors[monster].y+ actors[monster].height/2) / TILE_SIZE] < 9 )
               map[(actors[monster].x+ actors[monster].width/2) / TILE_SIZE][(actors[monster].y+ actors[monster].height/2) / TILE_SIZE] = 111;
               
            // tileX and tileY are the tile under the monster's centre; each of the eight
            // neighbours, if floor or grass (below 3), has a 1 in 10 chance of pickup 100, 101 or
            // 102.
            int tileX = (actors[monster].x+ actors[monster].width/2) / TILE_SIZE;
            int tileY = (actors[monster].y+ actors[monster].height/2) / TILE_SIZE;
          
             /* Maybe drop items around. */
             
            if (map[tileX - 1][tileY - 1] < 3 && nextRandom() % 10 == 1)
               map[tileX - 1][tileY - 1] = (byte) (100 + (nextRandom() % 3));
               
            if (map[tileX - 1][tileY] < 3 && nextRandom() % 10 == 1)
               map[tileX - 1][tileY] = (byte) (100 + (nextRandom() % 3));
               
            if (map[tileX - 1][tileY + 1] < 3 && nextRandom() % 10 == 1)
               map[tileX - 1][tileY + 1] = (byte) (100 + (nextRandom() % 3));
            
            if (map[tileX][tileY - 1] < 3 && nextRandom() % 10 == 1)
               map[tileX][tileY - 1] = (byte) (100 + (nextRandom() % 3));
            
            if (map[tileX][tileY + 1] < 3 && nextRandom() % 10 == 1)
               map[tileX][tileY + 1] = (byte) (100 + (nextRandom() % 3));
               
            if (map[tileX + 1][tileY - 1] < 3 && nextRandom() % 10 == 1)
               map[tileX + 1][tileY - 1] = (byte) (100 + (nextRandom() % 3));
               
            if (map[tileX + 1][tileY] < 3&& nextRandom() % 10 == 1)
               map[tileX + 1][tileY] = (byte) (100 + (nextRandom() % 3));
               
            if (map[tileX + 1][tileY + 1] < 3 && nextRandom() % 10 == 1)
               map[tileX + 1][tileY + 1] = (byte) (100 + (nextRandom() % 3));               
                           
            // A 1-in-100 chance puts a rare pickup, 103 to 106, on the death tile, replacing any
            // bones but never the stairway.
            if (map[tileX][tileY] != 125 && nextRandom() % 100 == 1)
               map[tileX][tileY] = (byte) (103 + (nextRandom() % 4));               

            // killCount is raised before the score test below, so with killGoal 5 kills 1 to 4
            // score and the fifth does not.
            killCount ++;
            deadCount ++;
            
            /* Score only until the kill goal is reached. */
            if (killCount < killGoal)
              score += (1 + level) * GameCanvas.flagTwo;
            // Six more particles mark the death, blood for contact and dust for flames, with the
            // same settings as the first.
            for (i = 0; i < 6; i ++)
            {
             int slot;
             
             if (mode == 0)
              slot = allocBullet(actors[monster].x + (nextRandom() % 4)- 2, actors[monster].y+ (nextRandom() % 4) - 2, 0, (byte)2, (byte)3);
             else          
             { 
              slot = allocBullet(actors[monster].x + (nextRandom() % 12)- 6, actors[monster].y+ (nextRandom() % 12) - 6, 0, (byte)3, (byte) 1);
             }
             if (slot < MAX_BULLETS)
             {
              if (mode == 0)
              {
               bullets[slot].flagC = (byte)(-3 + (nextRandom() % 7));
               bullets[slot].flagB = (byte)(-9 - (nextRandom() % 4));
               bullets[slot].newFlag = 2;
               bullets[slot].position = 7 + (nextRandom() % 2);
               bullets[slot].edgeFlag = 0;
               bullets[slot].bitD = 20;
               bullets[slot].gotoFlag = 4;
               bullets[slot].voidFlag = 2;                 
              }
              else
              {
               bullets[slot].flagB = -2;
               bullets[slot].position = 5 + (nextRandom() % (1 + actors[0].verticalDir));
               bullets[slot].gotoFlag = 3;
               bullets[slot].edgeFlag = 0;
               bullets[slot].voidFlag = 2;
               bullets[slot].newFlag = 0;                  
              }
            }            
          }                      
       }
       
       // Only the player reaching 0 health takes this path; monsters were handled above.
       if (actors[monster].position <= 0 && monster == 0)
       {
         /* Game over. */
         display = Display.getDisplay(midlet);
         new GraveyardCanvas(display, ww_Main.gameCanvas, 2, this);
         
         // Rebuilds the player and a fresh map at the same level, keeping score.
         initPlayer();
         generateLevel();
       }

    }
    
}
