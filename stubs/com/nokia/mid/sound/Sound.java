package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The game only declares a field
 * of this type and calls none of its members.
 */
public class Sound {
}
