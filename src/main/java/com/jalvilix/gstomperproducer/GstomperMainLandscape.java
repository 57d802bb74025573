/*
 * Declares an empty subclass of GstomperMainBase that inherits all its behavior unchanged.
 */
package com.jalvilix.gstomperproducer;

public class GstomperMainLandscape extends GstomperMainBase {
}
