package Graveyard;

/**
 * A rectangle in pixels: left x, top y, width and height.
 */
class Counters {
 protected int x;

 protected int y;
 protected int width;
 protected int height; 
 
}
