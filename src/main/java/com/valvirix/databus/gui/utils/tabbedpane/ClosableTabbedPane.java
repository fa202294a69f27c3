/*
 * A tabbed pane whose tabs may carry a close box that ClosableTabbedPaneUI paints and hit-tests.
 * The public closables list holds one flag per tab in tab order; the addTab overloads append to it
 * and the UI reads it by tab index. A click on a flagged box runs the replaceable CloseTabAction,
 * whose default removes both the flag and the tab so the indexes keep matching.
 */
package com.valvirix.databus.gui.utils.tabbedpane;

import java.awt.Component;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class ClosableTabbedPane extends JTabbedPane {
	
    public Vector<Boolean> closables = new Vector<Boolean>();
    private CloseTabAction closeTabAction = null;
    
    public ClosableTabbedPane() {
        super();
        init();
    }
 
    // JTabbedPane.TOP, JTabbedPane.LEFT, JTabbedPane.BOTTOM, JTabbedPane.RIGHT
    public ClosableTabbedPane(int tabPlacement) {
        super(tabPlacement);
        init();
    }
 
    // JTabbedPane.TOP, JTabbedPane.LEFT, JTabbedPane.BOTTOM, JTabbedPane.RIGHT
    // JTabbedPane.WRAP_TAB_LAYOUT, JTabbedPane.SCROLL_TAB_LAYOUT
    public ClosableTabbedPane(int tabPlacement, int tabLayoutPolicy) {
        super(tabPlacement, tabLayoutPolicy);
        init();
    }
 
    private void init() {
    	setUI(new ClosableTabbedPaneUI());
    	
		closeTabAction = new CloseTabAction() {
			@Override
			public void act(ClosableTabbedPane closableTabbedPane, int tabIndex) {
				closableTabbedPane.closables.remove(tabIndex);
				closableTabbedPane.removeTabAt(tabIndex);
			}
		};
	}
    
    public CloseTabAction getCloseTabAction() {
        return closeTabAction;
    }
    
    /**
     * A null action turns off closing by click, since the UI skips a null action.
     */
    public void setCloseTabAction(CloseTabAction a) {
        closeTabAction = a;
    }
 
    @Override
    public void addTab(String title, Icon icon, Component component) {
        // Tabs added through the plain three-argument addTab are never closable.
        closables.add(false);
        super.addTab(title, icon, component);
    }
 
    public void addTab(String title, Icon icon, Component component, boolean closable) {
        closables.add(closable);
        super.addTab(title, icon, component);
    }
}
