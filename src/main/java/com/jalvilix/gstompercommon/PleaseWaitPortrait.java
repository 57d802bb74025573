/*
 * Declares an empty subclass of PleaseWaitBase that adds no fields or methods.
 */
package com.jalvilix.gstompercommon;

public class PleaseWaitPortrait extends PleaseWaitBase {
}
