/*
 * Renders string cells as top-aligned HTML labels that wrap, and raises the cell's row height when
 * a long value needs more lines than the row shows. One label instance serves every cell, so the
 * border and text are reset on each call.
 */
package com.valvirix.databus.gui.utils.jtable;

import com.valvirix.databus.gui.clientdialog.InfoPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JLabelCellRenderer extends JLabel implements TableCellRenderer {
	final static Logger log = LogManager.getLogger(InfoPanel.class.getName());

	public JLabelCellRenderer() {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, 
			boolean isSelected, boolean hasFocus, int row, int column) {
	    if (isSelected) {
	    	setBorder(new LineBorder(new Color(119, 136, 204)));
	    }
	    else {
	    	setBorder(new LineBorder(Color.WHITE));
	    }
	    
	    setVerticalTextPosition(SwingConstants.TOP);
	    setVerticalAlignment(SwingConstants.TOP);
	    setText("<html> "+(String)value);
	    
	    if (value != null && ((String)value).length() > 12) {
	        FontMetrics fm = getFontMetrics(getFont());
	        int h0 = fm.getHeight(), 
	        	w0 = fm.stringWidth((String)value),
	        	h1 = table.getRowHeight(row),
	        	w1 = table.getColumnModel().getColumn(column).getWidth();
	        
	        if (w1 < 100)
	        	w1 = 100;
	        	
	        // Estimated lines plus two spare lines, with no padding: 250 pixels of text in a
	        // 100-pixel column with 16-pixel lines gives (2 + 2) * 16 = 64.
	        int h2 = (w0 / w1 + 2) * h0;
	        
	        // Rows only grow; a smaller estimate leaves the current height in place.
	        if (h2 > h1) {
	        	table.setRowHeight(row, h2);
	        }
	    }
  
	    return this;
	}
}
