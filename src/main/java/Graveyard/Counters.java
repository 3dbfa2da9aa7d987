package Graveyard;

/**
 * Score and three spare counters stored as plain fields.
 */
class Counters {
 protected int score;

 protected int forValue;
 protected int doValue;
 protected int ifValue; 
 
}
