/*
 * Extends the basic tabbed pane look to draw a small boxed cross near the right end of each
 * closable tab and to close that tab when the cross is clicked. Painting and click testing compute
 * the same box from the tab rectangle, so both must change together. Every tab is widened and its
 * label shifted left by the box size to make room.
 */
package com.valvirix.databus.gui.utils.tabbedpane;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ClosableTabbedPaneUI extends BasicTabbedPaneUI {
 
	/**
	 * Side of the close box in pixels; also the extra width given to each tab and the label shift.
	 */
	public final static int BUTTON_SIZE = 12; // Размер кнопки
    /**
     * Inset of the cross lines from the box corners.
     */
    public final static int BORDER_SIZE = 1; // Размер границы
 
    @Override
    protected void paintTab(Graphics g, int tabPlacement,
                            Rectangle[] rects, int tabIndex,
                            Rectangle iconRect, Rectangle textRect) {
        super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
        
        if (tabPane instanceof ClosableTabbedPane) {
            // Only tabs flagged in closables get a box.
            if (((ClosableTabbedPane) tabPane).closables.elementAt(tabIndex)) {
                // отрисовка крестика
            	int yPosition = 0, xPosition = 0;
            	{
            		Rectangle rect = rects[tabIndex];
            		// The box top is 3 pixels below the tab top and its left edge 18 pixels (12 *
            		// 1.5) left of the tab's right edge: a tab at x 100 with width 80 gets a box
            		// from x 162 to 174.
            		yPosition = rect.y + 3;
            		xPosition = rect.x + rect.width - Math.round(BUTTON_SIZE * 1.5f);
                
            		g.setColor(Color.BLACK);
            		g.drawRect(xPosition, yPosition, BUTTON_SIZE, BUTTON_SIZE);
            	}
                
            	// The two diagonals, inset by BORDER_SIZE, form the cross.
            	g.drawLine(xPosition + BORDER_SIZE, yPosition + BORDER_SIZE, xPosition + BUTTON_SIZE - BORDER_SIZE, yPosition - BORDER_SIZE + BUTTON_SIZE);
            	g.drawLine(xPosition + BORDER_SIZE, yPosition - BORDER_SIZE + BUTTON_SIZE, xPosition + BUTTON_SIZE - BORDER_SIZE, yPosition + BORDER_SIZE);
            }
        }
    }
 
    // сдвиг заголовка левее на размер прорисовываемой кнопки
    @Override
    protected int getTabLabelShiftX(int tabPlacement,
                                    int tabIndex,
                                    boolean isSelected) {
        return super.getTabLabelShiftX(tabPlacement,
                                       tabIndex,
                                       isSelected) - BUTTON_SIZE;
    }
 
    // увеличить ширину области, выделяемой под заголовок. По сути, увеличиваем длину заголовка
    @Override
    protected int calculateTabWidth(int tabPlacement,
                                    int tabIndex,
                                    FontMetrics metrics) {
        // Width is added for every tab, closable or not.
        return super.calculateTabWidth(tabPlacement,
                                       tabIndex,
                                       metrics) + BUTTON_SIZE;
    }
 
    // свой MouseHandler для обработки щелчка по кнопке закрытия
    @Override
    protected MouseListener createMouseListener() {
        // MyMouseHandler overrides only mouseClicked and keeps the inherited handling of the other
        // mouse events.
        return new MyMouseHandler();
    }
 
    class MyMouseHandler extends MouseHandler {
    	@Override
    	public void mouseClicked(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
 
            // получаем индекс вкладки в которой произошел щелчок мыши
            int tabIndex = -1;
            int tabCount = tabPane.getTabCount();
            // rects holds the tab bounds from the last layout, indexed like the tabs.
            for( int i=0; i<tabCount; i++ )
                if( rects[i].contains(x,y) ) {
                    tabIndex = i;
                    break;
                }
 
            if( tabIndex >= 0 ) {
            	int yPosition = 0, xPosition = 0;
            	{
            		Rectangle rect = rects[tabIndex];
            		yPosition = rect.y + 3;
            		// Must match the box computed in paintTab, or clicks miss the drawn cross.
            		xPosition = rect.x + rect.width - Math.round(BUTTON_SIZE * 1.5f);
            	}
 
                // проверяем что щелчок мыши произошел по кнопке закрытия
                if( new Rectangle(xPosition, yPosition,
                                  BUTTON_SIZE, BUTTON_SIZE).contains(x,y) ) {
                    // On any other JTabbedPane the tab is removed directly, with no flag or action
                    // check.
                    if (tabPane instanceof ClosableTabbedPane) {
                        ClosableTabbedPane closableTabbedPane = (ClosableTabbedPane)tabPane;
                        
                    	CloseTabAction closeTabAction = closableTabbedPane.getCloseTabAction();
                        // A null action or an unflagged tab ignores the click.
                        if (closeTabAction != null && closableTabbedPane.closables.elementAt(tabIndex)) {
                            closeTabAction.act(closableTabbedPane, tabIndex);
                        }
                    } 
                    else {
                        tabPane.removeTabAt(tabIndex);
                    }
                }
            }
        }
    }
}
