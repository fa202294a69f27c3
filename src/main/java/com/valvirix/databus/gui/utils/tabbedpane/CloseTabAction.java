/*
 * Callback invoked to close the tab at the given index of the pane.
 */
package com.valvirix.databus.gui.utils.tabbedpane;

public interface CloseTabAction {
    public void act(ClosableTabbedPane closableTabbedPane, int tabIndex);
}
