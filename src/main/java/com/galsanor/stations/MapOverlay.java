/*
 * Declares an empty class with no fields or methods.
 */
package com.galsanor.stations;

public class MapOverlay {}
