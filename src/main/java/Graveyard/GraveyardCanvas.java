/*
 * Runs the screens shown between play sessions: the boot title, main menu, pause, game over, level
 * complete, level briefing, story, how-to-play and high scores. After it finishes, it hands the
 * display back to the GameCanvas it was built from. A 50 ms timer task moves the title image (bx)
 * and the title character (ground), counts the blink cycle and calls repaint. paint draws
 * whichever screen switchM selects, and keyPressed changes switchM and sets intro to 1 to start
 * the title sliding out. Two high-score slots are kept in a record store as 13-byte stats records
 * tagged 2 and keyed by slot number, next to a 5-byte record tagged 1. loadSlot must run before
 * saveStats, because saveStats writes to whatever record loadSlot selected.
 */
package Graveyard;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GraveyardCanvas extends FullCanvas {

    private Display display;
    private GameCanvas previous; // save until get back from exit
    private Timer timer = new Timer(); // animation loop

    /**
     * Static, so every instance shares it. The boot screen sets it, and starting a game from the
     * main menu clears it.
     */
    public static int continueAvailable = 0; // nonzero until the story introduction has been shown

    private Font font; // menu font

    /**
     * One row per blood drop. Index 0 is x, index 1 is y (0 or less means the drop is inactive)
     * and index 2 is a fall speed that grows by one each frame.
     */
    int[][] drops;

    // high score save information.
    private int scoreRecordId; // index of the current active socre record
    private byte[] scoreRecord; // byte buffer with contents of user score record
    /**
     * One tag byte followed by a four-byte big-endian slot number.
     */
    private static final int scoreRecordSize = 5;
    private static final byte scoreRecordTag = 1; // magic code value to identity correct key record
    // Stats save information.
    private int statsRecordId; // index of the current active user record
    private byte[] statsRecord;// byte buffer with contents of user record
    /**
     * Tag byte at 0, slot int at 1, score int at 5 and level int at 9, each int stored big-endian
     * over four bytes.
     */
    private static final int statsRecordSize = 13;
    private static final byte statsRecordTag = 2; // magic code value to identify correct player record   
    // misc.
    private int lineHeight = 12;
    /**
     * Stays null if loadScoreRecord cannot open the store; saveSlot returns false while it is
     * null.
     */
    private RecordStore recordStore;
    /**
     * Cached copies of the two saved slots, drawn on the high-score screen; they are refreshed in
     * the constructor and at the end of finishGame.
     */
    int slot1Score = 0;
    int slot2Score = 0;
    int slot1Level = 0;
    int slot2Level = 0;

    /**
     * One-based index of the highlighted row. It wraps within 1..5 on the main menu and within
     * 1..2 on the pause menu.
     */
    int menuSelection = 1;
    /**
     * Counts timer ticks from 0 to 40 and wraps; the prompt line is drawn while it is above 20, so
     * it shows for about half of each cycle.
     */
    int blinkCounter = 0;
    int frameC;
    int spareB;
    int spareZ;
    int displayLevel;
    /**
     * Scratch value reused by keyPressed, paint and finishGame. It holds the finished level index
     * in keyPressed, and the score or a one-based level in paint and finishGame.
     */
    int sw1;
    /**
     * Pixel width of the string most recently measured, used to centre it.
     */
    int tcub;
    /**
     * Holds the string currently being drawn.
     */
    String nulls;
    Image[] sprites;
    Image titleChar;
    Image statsChar;
    Image title;
    Image arrowUp;
    byte intro; // 1 while the title slides out for a screen change
    byte ground; // offset of the title character from the bottom of the screen
    byte bx; // y position of the title image
    byte fx;
    int smoke;

    /**
     * Both are refreshed at the start of every paint; the timer task reads screenHeight, which is
     * 0 until the first paint.
     */
    int screenWidth;
    int screenHeight;

    /*
     * if switchM = 99 then leave this screen.
     * if switchM = 0 then initial boot, show title character.
     * if switchM = 1 then paused game screen.
     * if switchM = 2 then game over screen.
     * if switchM = 3 then level complete, or game complete after the last level.
     * if switchM = 4 then main menu.
     * if switchM = 5 or 7 then level briefing.
     * if switchM = 6 then story introduction.
     * if switchM = 8 then how to play screen.
     * if switchM = 9 then high scores screen.
     */
    int switchM;
    /**
     * Feeds the random start value of frameC and the spawning and x position of rain drops.
     */
    Random random = new Random();
    /**
     * Supplies the tiles and values drawn on the level-complete screen; keyPressed builds levels
     * through previous.game instead.
     */
    GameLevel game;

    /**
     * Takes over animation from the previous GameCanvas screen: its timer is cancelled and
     * cleared before this canvas starts its own 50 ms tick, so only one animation loop drives
     * repaints at a time.
     */
    public GraveyardCanvas(Display display, GameCanvas previous, int switchIn, GameLevel gameObject) {
        this.display = display;
        this.previous = previous;
        game = gameObject;
        intro = 0; // flag to intro mode.	
        // Starts the title above the top edge. The timer adds 4 per tick (-11, -7, ... 13, 17) and
        // stops at 17, about eight ticks later. Keys and screen text are ignored until bx passes
        // 15.
        bx = -15;
        // Starts the title character below the bottom. On the boot screen it rises 8 per tick
        // (-60, -52, ... 60, 68) and then snaps to 62. It is drawn only while above 0, at y =
        // screenHeight - ground.
        ground = -60;
        fx = 0;
        smoke = 0;
        switchM = switchIn;
        recordStore = null;
        if (previous.heartBeat != null) {
            previous.heartBeat.cancel();
        }
        previous.heartBeat = null;
        timer.schedule(new AnimationTask(this), 50, 50);

        // Id 0 means no stored record has been found yet, so saveSlot adds a new one and keeps the
        // id it returns. Record store ids start at 1, so 0 never names a real record.
        scoreRecordId = 0;
        scoreRecord = new byte[scoreRecordSize];
        scoreRecord[0] = scoreRecordTag;
        // Slot 0 is only a placeholder until saveSlot stamps the real slot number.
        writeInt(scoreRecord, 1, 0); // slot

        statsRecordId = 0;
        statsRecord = new byte[statsRecordSize];
        statsRecord[0] = statsRecordTag;
        writeInt(statsRecord, 1, 0); // slot

        frameC = Math.abs(random.nextInt()) % 50;

        // initialize the saved games

        loadScoreRecord();

        // load the high score slots
        loadSlot(1);
        // Reads from the statsRecord buffer that loadSlot just filled, so each loadSlot must come
        // before its reads. A slot with no stored record reads as score 0 and level 0.
        slot1Score = readSlotScore();
        slot1Level = readSlotLevel();
        loadSlot(2);
        slot2Score = readSlotScore();
        slot2Level = readSlotLevel();

        /* Load the images.
         * set the font.
         */
        try {
            // If any image fails to load, the catch sets titleChar to null and leaves the images
            // already created in place.
            sprites = new Image[3];
            titleChar = Image.createImage("/titlechar.png");
            title = Image.createImage("/title.png");
            statsChar = Image.createImage("/statschar.png");
            arrowUp = Image.createImage("/arrowup.png");
        } catch (Exception g) {
            titleChar = null;
        }

        font = Font.getDefaultFont();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // All line offsets on every screen are multiples of this height, so layouts scale with the
        // device font.
        lineHeight = font.getHeight();

        // A y of 0 marks a drop as inactive; paint respawns inactive drops at random near the
        // title.
        drops = new int[40][4];
        for (int i = 0; i < 40; i++) {
            drops[i][1] = 0;
        }
        // The canvas is made current only after the records, images and font are set up.
        display.setCurrent(this);
    }

    /**
     * Opens or creates the score store, then scans for the first record that is exactly 5 bytes
     * long and starts with tag 1. When it finds one, its bytes are left in scoreRecord and its id
     * in scoreRecordId. Returns true whenever the store opened, even if nothing matched (the id
     * then stays 0). Returns false if opening fails or the scan throws.
     */
    boolean loadScoreRecord() {
        try {
            // Passing true creates the store on first run instead of failing.
            recordStore = RecordStore.openRecordStore("GothicGraveyardScores", true);
        } catch (RecordStoreException r) {
        }
        // A failed open is swallowed above and shows up here as a null store.
        if (recordStore == null) {
            return false;
        }
        try {
            scoreRecordId = 0;
            // With no filter and no comparator, every record is visited in an order the
            // implementation picks, so the first match wins.
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) { // scan all the records, finding the record to be used	      
                int id = re.nextRecordId();
                // The size is checked before getRecord, because copying a longer record into the
                // 5-byte buffer would throw.
                if (recordStore.getRecordSize(id) != scoreRecordSize) {
                    continue;
                }
                if (recordStore.getRecord(id, scoreRecord, 0) != scoreRecordSize) {
                    continue;
                }
                if (scoreRecord[0] != scoreRecordTag) {
                    continue;
                }
                scoreRecordId = id;
                return true;
            }
            return true;
        } catch (RecordStoreException t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Stamps the slot number into both buffers, then writes the 5-byte score record, adding it on
     * first save and remembering its id. It then calls loadSlot so statsRecord and statsRecordId
     * point at that slot's stats record, ready for saveStats. For example, saveSlot(2) followed by
     * saveStats(350, 5) stores 350 and 5 in slot 2.
     */
    boolean saveSlot(int slot) {
        // Save player info into the sending buffer
        writeInt(scoreRecord, 1, slot);
        writeInt(statsRecord, 1, slot);
        if (recordStore == null) {
            return false;
        }
        try {
            if (scoreRecordId == 0) {
                scoreRecordId = recordStore.addRecord(scoreRecord, 0, scoreRecord.length);
            } else {
                recordStore.setRecord(scoreRecordId, scoreRecord, 0, scoreRecord.length);
            }
        } catch (RecordStoreException t) {
            System.out.println("RecordStoreException");
            t.printStackTrace();
            return false;
        }
        // Must come last: it swaps statsRecord to the stats record of this slot, which the
        // following saveStats overwrites.
        loadSlot(slot);
        return true;
    }

    /**
     * Scans for a 13-byte record with tag 2 whose slot int at offset 1 equals n. On a match,
     * statsRecord holds its bytes and statsRecordId its id. With no match, the id stays 0 and the
     * buffer is reset to slot n with score and level 0, so the next saveStats adds a new record.
     * Returns false only when the store throws.
     */
    boolean loadSlot(int n) {
        try {
            // Reset first so that a missed slot makes saveStats add a record rather than overwrite
            // the one found last time.
            statsRecordId = 0;
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) { // scan all the records, finding the record to be used	      
                int id = re.nextRecordId();
                if (recordStore.getRecordSize(id) != statsRecordSize) {
                    continue;
                }
                // getRecord copies bytes into statsRecord even for records that the later checks
                // reject; the reset after the loop repairs the buffer in that case.
                if (recordStore.getRecord(id, statsRecord, 0) != statsRecordSize) {
                    continue;
                }
                if (statsRecord[0] != statsRecordTag) {
                    continue;
                }
                if (readInt(statsRecord, 1) != n) {
                    continue;
                }
                statsRecordId = id;
                return true;
            }
        } catch (RecordStoreException t) {
            t.printStackTrace();
            return false;
        }
        // looped through all records without finding an iteration. empty slot.
        statsRecord[0] = statsRecordTag;
        writeInt(statsRecord, 1, n); // slot number
        // score and level
        writeInt(statsRecord, 5, 0);
        writeInt(statsRecord, 9, 0);
        return true;
    }

    /**
     * Big-endian decode of four bytes. The & 0xFF stops a negative byte from sign-extending:
     * without it, the byte 0xFF would set all the upper bits. Example: the bytes 0, 0, 1, 44 give
     * 256 + 44 = 300.
     */
    private int readInt(byte[] buffer, int offset) {
        return ((buffer[offset + 0] & 0xFF) << 24)
                | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8)
                | ((buffer[offset + 3] & 0xFF) << 0);
    }

    /**
     * Inverse of readInt: it keeps the low 8 bits of each shifted value, so 300 becomes 0, 0, 1,
     * 44, and negative values round-trip too.
     */
    private void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset + 0] = (byte) ((value >> 24) & 0xff);
        buffer[offset + 1] = (byte) ((value >> 16) & 0xff);
        buffer[offset + 2] = (byte) ((value >> 8) & 0xff);
        buffer[offset + 3] = (byte) ((value >> 0) & 0xff);
    }

    /**
     * Writes into whichever slot the last loadSlot selected. The first argument lands at offset 5,
     * read back as the score, and the second at offset 9, read back as the level.
     */
    boolean saveStats(int scoreIn, int levelIn) {
        // Save player info into the sending buffer
        writeInt(statsRecord, 5, scoreIn);
        writeInt(statsRecord, 9, levelIn);
        try {
            // An id of 0 means loadSlot found no stored record for this slot, so one is added. The
            // returned id is kept so that later saves update that same record.
            if (statsRecordId == 0) {
                statsRecordId = recordStore.addRecord(statsRecord, 0, statsRecord.length);
            } else {
                recordStore.setRecord(statsRecordId, statsRecord, 0, statsRecord.length);
            }
        } catch (RecordStoreException t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Both readers return whatever the last loadSlot or saveStats left in statsRecord, not a fresh
     * read from the store.
     */
    int readSlotScore() {
        return readInt(statsRecord, 5);
    }

    int readSlotLevel() {
        return readInt(statsRecord, 9);
    }

    /**
     * Returns the slot number last stamped into the score record buffer.
     */
    int readScoreRecordValue() {
        return readInt(scoreRecord, 1);
    }

    /**
     * Does nothing while bx is 15 or less, that is while the title is still sliding in or out. On
     * the screen picked by switchM, a handled key usually sets intro to 1 and lowers bx, so the
     * next timer tick keeps sliding the title out. The new switchM is painted once the title has
     * come back past 15.
     */
    protected void keyPressed(int keyCode) {
        int k = getGameAction(keyCode);
        if (bx > 15) {
            switch (switchM) { // begin keyboard behavior
                case 0:
                    switchM = 4;
                    intro = 1;
                    bx -= 2;
                    return;

                case 1: // paused game
                    // Star, pound and the raw key code -6 are treated as FIRE here so the menu can
                    // be confirmed from those keys.
                    if ((keyCode == KEY_STAR) || (keyCode == KEY_POUND) || (keyCode == -6)) {
                        k = FIRE;
                    }
                    switch (k) {
                        case UP:
                            menuSelection--;
                            if (menuSelection < 1) {
                                menuSelection = 2;
                            }
                            break;

                        case DOWN:
                            menuSelection++;
                            if (menuSelection > 2) {
                                menuSelection = 1;
                            }
                            break;

                        case FIRE:
                            switch (menuSelection) {
                                // requestExit only marks the screen; the timer returns the display
                                // to the game once the slide-out ends.
                                case 1: // resume
                                    intro = 1;
                                    bx -= 2;
                                    requestExit();
                                    break;

                                case 2: // main menu
                                    switchM = 4;
                                    intro = 1;
                                    bx -= 5;
                                    menuSelection = 1;
                                    break;
                            }
                            break;
                    }
                    break;

                case 2: // game over
                    // Runs on any key, so the score is always checked against the saved slots
                    // before it is reset.
                    finishGame(); // record the score or not before reseting it.             
                    intro = 1;
                    bx -= 2;
                    switchM = 4;
                    break;

                case 3: // congrats
                    // sw1 keeps the index of the level just finished, before the increment.
                    // Example: finishing index 4 leaves sw1 at 4 and the level at 5, and the
                    // briefing then shows "LEVEL 6".
                    switchM = 5;
                    sw1 = GameLevel.level;
                    intro = 1;
                    GameLevel.level++;
                    bx -= 4;
                    // Finishing the tenth level (index 9) ends the game: the score is recorded and
                    // the main menu returns.
                    if (sw1 >= 9) {
                        finishGame();
                        switchM = 4;
                    }
                    // On the last level this runs after finishGame has reset GameLevel.level to 0.
                    previous.game.generateLevel();
                    break;

                case 4: // main menu
                    if ((keyCode == KEY_STAR) || (keyCode == KEY_POUND) || (keyCode == -6)) {
                        k = FIRE;
                    }
                    switch (k) {
                        case UP:
                            menuSelection--;
                            if (menuSelection < 1) {
                                menuSelection = 5;
                            }
                            break;

                        case DOWN:
                            menuSelection++;
                            if (menuSelection > 5) {
                                menuSelection = 1;
                            }
                            break;

                        case FIRE:
                            switch (menuSelection) {
                                case 1: // start game
                                    // Nonzero only on the first start after the boot screen: that
                                    // start shows the story (6) and clears the flag, and later
                                    // starts go straight to the briefing (7). Both paths reset the
                                    // level to 0, set up the player and build a level.
                                    if (continueAvailable != 0) {
                                        switchM = 6;
                                        intro = 1;
                                        bx -= 5;
                                        continueAvailable = 0;
                                        previous.onStart();
                                        GameLevel.level = 0;
                                        previous.game.initPlayer();
                                        previous.game.generateLevel();
                                        timer.schedule(new AnimationTask(this), 50, 50);
                                    } else {
                                        switchM = 7;
                                        intro = 1;
                                        bx -= 5;
                                        GameLevel.level = 0;
                                        previous.game.initPlayer();
                                        previous.game.generateLevel();
                                    }
                                    break;
                                case 2: // tutorial                                    
                                    switchM = 8;
                                    intro = 1;
                                    bx -= 5;
                                    break;
                                case 3: // difficulty
                                    // Cycles 1, 2, 3, 1, which paint shows as Easy, Medium and
                                    // Hard. No slide-out is started, so the menu stays up.
                                    GameCanvas.flagTwo++;
                                    if (GameCanvas.flagTwo > 3) {
                                        GameCanvas.flagTwo = 1;
                                    }
                                    break;
                                case 4: // highscores
                                    intro = 1;
                                    bx -= 5;
                                    switchM = 9;
                                    break;
                                case 5: // exit game
                                    previous.midlet.destroyApp(false);
                                    timer.cancel();
                                    requestExit();
                                    break;
                            }
                            break;
                    }
                    break;

                // Both briefing values lead back to the game through requestExit, after the
                // slide-out.
                case 5: // level briefing
                case 7: // level briefing
                    intro = 1;
                    bx -= 5;
                    requestExit();
                    break;

                case 6: // story introduction
                    intro = 1;
                    bx -= 5;
                    // The story always leads to the briefing, so the first game shows both
                    // screens.
                    switchM = 7; // change to level briefing
                    break;
                case 8: // tutorial
                case 9: // high scores 
                    intro = 1;
                    bx -= 5;
                    switchM = 4;
                    break;

            }
        }
    }

    /**
     * Clears to black, draws the title at bx, moves and draws the rain, shows the title character
     * when ground is above 0, and then, once bx is above 15, draws the text for switchM. Centred
     * lines use a RIGHT anchor at the screen centre plus half the string width. Example: a 60 px
     * string on a 128 px screen ends at 94, so it spans 34 to 94.
     */
    protected void paint(Graphics g) {
        screenWidth = getWidth();
        g.setFont(font);
        screenHeight = getHeight();

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(title, screenWidth / 2, bx, Graphics.HCENTER | Graphics.VCENTER);
        for (int y = 0; y < 40; y++) {
            // The remainder lies in -29..29, and its absolute value equals 2 for two of those 59
            // values. Each inactive drop therefore respawns with roughly a 1 in 30 chance per
            // frame, within 48 px of the centre and just below the title.
            if ((Math.abs(((random.nextInt() % 30))) == 2) && (drops[y][1] < 1)) {
                drops[y][0] = (screenWidth / 2) + (Math.abs(random.nextInt() % 96) - 48);
                drops[y][1] = bx + 8;
                drops[y][2] = 0;
            }
            if (drops[y][1] > 0) {
                // The speed grows by one per frame, so y moves by 1, 2, 3, and so on: from 23 it
                // goes to 24, 26, 29, 33.
                drops[y][2]++;
                drops[y][1] += drops[y][2];
                // A drop is made inactive just above the bottom edge and may respawn later.
                if (drops[y][1] > screenHeight - 8) {
                    drops[y][1] = 0;
                } else {
                    g.setColor(0xaa0000);
                    g.fillRect(drops[y][0], drops[y][1], 2, 1);
                    // The lower mark's offset grows with y, so trails lengthen as drops fall.
                    // Example: with a height of 128 the divisor is 14, and drop 0 at y = 70 gets
                    // an offset of 5.
                    g.fillRect(drops[y][0], drops[y][1] + ((drops[y][1] + y) / (screenHeight / 9)), 2, 3);
                }
            }
        }

        if (ground > 0) {
            DirectUtils.getDirectGraphics(g);
            g.drawImage(titleChar, screenWidth / 2, screenHeight - ground, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (switchM == 0) {
            g.setColor(0xEEEEEE);
            // Set on every boot frame, so the next start from the menu shows the story first.
            continueAvailable = 1;
        }
        if (bx > 15) {
            switch (switchM) {
                case 0: // boot screen
                    break;

                case 1: // pause game screen
                    g.setColor(0xEEEEEE);
                    nulls = "Game Paused";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (2 * lineHeight), Graphics.RIGHT | Graphics.TOP);
                    if (menuSelection == 1) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xBBBBBB);
                    }
                    nulls = "Resume";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) - 20, (screenHeight / 2), Graphics.LEFT | Graphics.TOP);
                    if (menuSelection == 2) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xBBBBBB);
                    }
                    nulls = "Quit Game";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) - 20, (screenHeight / 2) + lineHeight, Graphics.LEFT | Graphics.TOP);
                    // Row n of the pause menu starts at centre + (n - 1) * lineHeight; the arrow
                    // sits at centre - 6 + n * lineHeight. With a lineHeight of 12 and selection
                    // 1, that is centre + 6, the middle of the Resume row.
                    g.drawImage(arrowUp, (screenWidth / 2) - 28, (screenHeight / 2) - 6 + (menuSelection * lineHeight), Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 2: // game over screen
                    g.setColor(0xEEEEEE);
                    nulls = "Game Over";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 1), Graphics.RIGHT | Graphics.TOP);
                    sw1 = GameLevel.score;
                    nulls = "Your score was " + sw1 + ".";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 1), Graphics.RIGHT | Graphics.TOP);
                    break;

                case 3: // award level completed                
                    g.setColor(0xEEEEEE);
                    // Reads sw1 as left by earlier code; this branch itself ends with sw1 =
                    // GameLevel.level + 1, so later frames show Game Complete once that reaches
                    // 10.
                    if (sw1 < 10) {
                        game.drawImage2(g, statsChar, (screenWidth / 2) - 48, (screenHeight / 2) - 22, Graphics.LEFT | Graphics.TOP);
                        sw1 = GameLevel.score;
                        nulls = "Current Score " + sw1 + ".";
                        tcub = font.stringWidth(nulls);
                        g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 4), Graphics.RIGHT | Graphics.TOP);
                        sw1 = GameLevel.level + 1;
                        nulls = "Level " + sw1 + " Complete!";
                        tcub = font.stringWidth(nulls);
                        g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 3), Graphics.RIGHT | Graphics.TOP);
                        // Each stat row pairs an icon from game.tiles with a value read from game,
                        // drawn 15 px to its right.
                        game.drawImage2(g, game.tiles[101], (screenWidth / 2) + 5, (screenHeight / 2) - (lineHeight * 2), Graphics.LEFT | Graphics.TOP);
                        nulls = " " + game.actors[0].position + "/" + game.actors[0].doneCount;
                        g.drawString(nulls, (screenWidth / 2) + 20, (screenHeight / 2) - (lineHeight * 2), Graphics.LEFT | Graphics.TOP);
                        game.drawImage2(g, game.tiles[103], (screenWidth / 2) + 5, (screenHeight / 2) - lineHeight - 2, Graphics.LEFT | Graphics.TOP);
                        nulls = " " + game.actors[0].horizontalDir;
                        g.drawString(nulls, (screenWidth / 2) + 20, (screenHeight / 2) - lineHeight, Graphics.LEFT | Graphics.TOP);
                        game.drawImage2(g, game.tiles[106], (screenWidth / 2) + 5, (screenHeight / 2) + 0, Graphics.LEFT | Graphics.TOP);
                        nulls = " " + game.actors[0].verticalDir;
                        g.drawString(nulls, (screenWidth / 2) + 20, (screenHeight / 2) + 0, Graphics.LEFT | Graphics.TOP);
                        game.drawImage2(g, game.tiles[105], (screenWidth / 2) + 5, (screenHeight / 2) + (lineHeight), Graphics.LEFT | Graphics.TOP);
                        nulls = " " + game.actors[0].bitD;
                        g.drawString(nulls, (screenWidth / 2) + 20, (screenHeight / 2) + (lineHeight), Graphics.LEFT | Graphics.TOP);
                        game.drawImage2(g, game.tiles[102], (screenWidth / 2) + 5, (screenHeight / 2) + (lineHeight * 2), Graphics.LEFT | Graphics.TOP);
                        nulls = " " + game.flameFuel;
                        g.drawString(nulls, (screenWidth / 2) + 20, (screenHeight / 2) + (lineHeight * 2), Graphics.LEFT | Graphics.TOP);
                        game.drawImage2(g, game.tiles[100], (screenWidth / 2) + 5, (screenHeight / 2) + (lineHeight * 3) + 2, Graphics.LEFT | Graphics.TOP);
                        nulls = " " + game.bombCount;
                        g.drawString(nulls, (screenWidth / 2) + 20, (screenHeight / 2) + (lineHeight * 3), Graphics.LEFT | Graphics.TOP);
                    } else {
                        nulls = "Game Complete!!";
                        tcub = font.stringWidth(nulls);
                        g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 3), Graphics.RIGHT | Graphics.TOP);
                        nulls = "The thankfull townsfolk";
                        tcub = font.stringWidth(nulls);
                        g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 1), Graphics.RIGHT | Graphics.TOP);
                        nulls = "can now build a mall!";
                        tcub = font.stringWidth(nulls);
                        g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2), Graphics.RIGHT | Graphics.TOP);
                        sw1 = GameLevel.score;
                        nulls = "Your score was " + sw1 + ".";
                        tcub = font.stringWidth(nulls);
                        g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    }
                    break;

                case 4: // main menu
                    if (menuSelection == 1) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xBBBBBB);
                    }
                    nulls = "Start Game";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) - 30, (screenHeight / 2) - (lineHeight * 2), Graphics.LEFT | Graphics.TOP);
                    if (menuSelection == 2) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xBBBBBB);
                    }
                    nulls = "How to play";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) - 30, (screenHeight / 2) - (lineHeight), Graphics.LEFT | Graphics.TOP);
                    // Any value other than 1 or 2 is shown as Hard.
                    sw1 = GameCanvas.flagTwo;
                    if (sw1 == 1) {
                        nulls = "Easy";
                    } else if (sw1 == 2) {
                        nulls = "Medium";
                    } else {
                        nulls = "Hard";
                    }
                    if (menuSelection == 3) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xBBBBBB);
                    }
                    nulls = "Difficulty " + nulls;
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) - 30, (screenHeight / 2), Graphics.LEFT | Graphics.TOP);
                    if (menuSelection == 4) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xBBBBBB);
                    }
                    nulls = "High Scores";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) - 30, (screenHeight / 2) + lineHeight, Graphics.LEFT | Graphics.TOP);
                    if (menuSelection == 5) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xBBBBBB);
                    }
                    nulls = "Exit Game";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) - 30, (screenHeight / 2) + (lineHeight * 2), Graphics.LEFT | Graphics.TOP);
                    // Example: with a lineHeight of 12 and selection 3, the arrow is at centre -
                    // 36 + 36 + 4, next to the Difficulty row that starts at the centre.
                    g.drawImage(arrowUp, (screenWidth / 2) - 38, (screenHeight / 2) - (lineHeight * 3) + (menuSelection * lineHeight) + 4, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 5: // level briefing
                case 7: // level briefing
                    g.setColor(0xEEEEEE);
                    // Levels are zero-based internally and shown one-based.
                    int levelNumber = GameLevel.level + 1;
                    nulls = "LEVEL " + levelNumber + " ";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = "You must destroy";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = " " + GameLevel.killGoal + " undead, then find";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight), Graphics.RIGHT | Graphics.TOP);
                    nulls = "stairs to advance.";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    break;
                case 6: // story introduction
                    g.setColor(0xEEEEEE);
                    nulls = "The fearful townsfolk";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = "have hired you";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - lineHeight, Graphics.RIGHT | Graphics.TOP);
                    nulls = "to rid the graveyard";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = "of undead monsters.";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + lineHeight, Graphics.RIGHT | Graphics.TOP);
                    nulls = "You must clear";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = "all 10 levels.";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 3), Graphics.RIGHT | Graphics.TOP);
                    nulls = "Good luck!";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 4), Graphics.RIGHT | Graphics.TOP);
                    break;
                case 9: // high scores screen
                    g.setColor(0xEEEEEE);
                    nulls = "High Scores :";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    // Shows the cached slot values, which change only in the constructor and at
                    // the end of finishGame.
                    nulls = "Score " + slot1Score + ",Level " + slot1Level + ".";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = "Score " + slot2Score + ",Level " + slot2Level + ".";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    break;
                case 8: // how to play
                    g.setColor(0xEEEEEE);
                    nulls = "How to play :";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 3), Graphics.RIGHT | Graphics.TOP);
                    nulls = "Control the exterminator";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = "with numbers or Dpad.";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) - lineHeight, Graphics.RIGHT | Graphics.TOP);
                    nulls = "* or # for flamethrower!";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = "Collect gas, health, keys";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + lineHeight, Graphics.RIGHT | Graphics.TOP);
                    nulls = "and ability powerups!";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                    nulls = "Kill monster quota and";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 3), Graphics.RIGHT | Graphics.TOP);
                    nulls = "find stairs for next level.";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), (screenHeight / 2) + (lineHeight * 4), Graphics.RIGHT | Graphics.TOP);
                    break;
            }
            // Active menu instructions
            if (((switchM == 4) || (switchM == 1))) {
                if (blinkCounter > 20) {
                    g.setColor(0xEEEEEE);
                    nulls = "(use up,down,# to select)";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), screenHeight - (lineHeight * 2), Graphics.RIGHT | Graphics.TOP);
                }
            } else // and standard menu instruction                 
            {
                if (blinkCounter > 20) {
                    g.setColor(0xEEEEEE);
                    nulls = "(press a key)";
                    tcub = font.stringWidth(nulls);
                    g.drawString(nulls, (screenWidth / 2) + (tcub / 2), screenHeight - lineHeight, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void showNotify() {
    }

    /**
     * Nothing happens at once: the timer task switches back to the previous canvas once the title
     * has slid past -15. keyPressed has no case for 99, so keys do nothing in the meantime.
     */
    private void requestExit() {
        switchM = 99;
    }

    /**
     * Holds its canvas in a field and runs on the Timer's thread every 50 ms, changing the
     * canvas's fields before each repaint.
     */
    private static class AnimationTask extends TimerTask {

        private final GraveyardCanvas canvas;

        private AnimationTask(GraveyardCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            // The cycle runs 0 to 40 and wraps, about 2 s at 50 ms per tick.
            canvas.blinkCounter++;
            if (canvas.blinkCounter > 40) {
                canvas.blinkCounter = 0;
            }

            // Example of a slide-out from 17: 13, 9, 5, 1, -3, -7, -11, -15, -19. At -19 intro is
            // cleared, or the canvas exits when switchM is 99, and the title then slides back in
            // from -15.
            if (canvas.intro == 1) { // title slides out, then the screen change completes
                if (canvas.bx < -15) {
                    if (canvas.switchM == 99) {
                        // The display goes back to the game canvas and this canvas's timer stops,
                        // so its animation ends for good.
                        canvas.display.setCurrent(canvas.previous);
                        canvas.timer.cancel();
                    }
                    canvas.intro = 0;
                } else {
                    canvas.bx -= 4;
                }
            } else if (canvas.bx <= 15) {
                canvas.bx += 4;
            }
            if ((canvas.switchM == 0) && (canvas.intro != 1)) {
                // The first bound always works out to 62. Failing either bound snaps ground to 62,
                // so the character rests 62 px above the bottom edge.
                if ((canvas.ground < canvas.screenHeight - (canvas.screenHeight - 62)) && (canvas.ground < canvas.screenHeight - 62)) {
                    canvas.ground += 8;
                } else {
                    canvas.ground = (byte) (canvas.screenHeight - (canvas.screenHeight - 62));
                }
            }
            // During a slide-out the character sinks 16 per tick (62, 46, ... -34, -50) and then
            // stays out of view.
            if ((canvas.ground > -40) && (canvas.intro == 1)) {
                canvas.ground -= 16;
            }

            // Asks for a repaint on every tick, whether or not anything moved.
            canvas.repaint();
        }
    }

    /**
     * Compares the finished score with the two saved slots, using strict greater-than, so ties do
     * not count. Beating slot 1 writes the score there and moves the old slot 1 down to slot 2;
     * otherwise beating slot 2 replaces it. Example: with 500/L3 and 200/L2 saved, a score of 350
     * on index 4 makes slot 2 350/L5, and 600 gives 600/L5 and 500/L3. Afterwards the score and
     * level are reset to 0 and the caches are reloaded.
     */
    protected void finishGame() {
        ///////// if this is hi-score!////////////////////////////////	
        sw1 = GameLevel.score;
        // Stored levels are one-based, the same as the screens show them.
        displayLevel = GameLevel.level + 1;

        // Reloaded from the store so the comparison uses the saved values rather than the caches.
        loadSlot(1);
        slot1Score = readSlotScore();
        slot1Level = readSlotLevel();
        loadSlot(2);
        slot2Score = readSlotScore();
        if (sw1 > slot1Score) {
            // save new HI-score at top
            saveSlot(1);
            saveStats(sw1, displayLevel);
            // save old HI-score lower
            saveSlot(2);
            saveStats(slot1Score, slot1Level);
        } // otherwise, check to see if 2nd place
        else if (sw1 > slot2Score) {
            // save HI-score in second place
            saveSlot(2);
            saveStats(sw1, displayLevel);
        }
        ////////////////////////////////////////////////////////////
        GameLevel.score = 0; // reset the current score
        // Reset after saving, so the next game starts from level index 0 with no score.
        GameLevel.level = 0;
        // The caches are refreshed so the high-score screen shows the new order.
        loadSlot(1);
        slot1Score = readSlotScore();
        slot1Level = readSlotLevel();
        loadSlot(2);
        slot2Score = readSlotScore();
        slot2Level = readSlotLevel();
    }
}
