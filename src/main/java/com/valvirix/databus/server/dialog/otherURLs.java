/*
 * Declares an empty class with no fields or methods.
 */
package com.valvirix.databus.server.dialog;

public class otherURLs {
}
