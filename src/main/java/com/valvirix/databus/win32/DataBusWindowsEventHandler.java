/*
 * Declares an empty public class that has no fields or methods.
 */
package com.valvirix.databus.win32;

public class DataBusWindowsEventHandler {
}
