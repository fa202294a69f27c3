/*
 * Renders header cells as top-aligned HTML labels with a grey bottom and right rule, and raises
 * the whole header's preferred height when a long title would wrap. One label instance serves
 * every header cell, so each call resets the border, alignment and text.
 */
package com.valvirix.databus.gui.utils.jtable;

import com.valvirix.databus.gui.clientdialog.InfoPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeaderCellRenderer extends JLabel implements TableCellRenderer {
	final static Logger log = LogManager.getLogger(InfoPanel.class.getName());

	public HeaderCellRenderer() {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
	    setBorder(new MatteBorder(0, 0, 1, 1, Color.GRAY));
	    setVerticalTextPosition(SwingConstants.TOP);
	    setVerticalAlignment(SwingConstants.TOP);
	    setText("<html> "+(String)value);
	    
	    // Titles of 10 characters or fewer are not measured and leave the header height alone.
	    if (((String)value).length() > 10) {
	        FontMetrics fm = getFontMetrics(getFont());
	        int h0 = fm.getHeight(), 
	        	w0 = fm.stringWidth((String)value),
	        	h1 = table.getTableHeader().getHeight(),
	        	w1 = table.getColumnModel().getColumn(column).getWidth();
	        
	        // Narrow columns are measured as 100 pixels wide, so a 250-pixel title in a 60-pixel
	        // column counts 250 / 100 = 2 lines, not 4.
	        if (w1 < 100)
	        	w1 = 100;
	        	
	        // Lines needed in this column plus one, plus 5 pixels: text 250 wide, width 100, line 16
	        // gives 3 * 16 + 5 = 53.
	        int h2 = (w0 / w1 + 1) * h0 + 5;
	        
	        // The header only grows; a smaller estimate never shrinks it.
	        if (h2 > h1) {
	        	table.getTableHeader().setPreferredSize(new Dimension(table.getTableHeader().getWidth(), h2));
	        }
	    }

	    return this;
	}
}
