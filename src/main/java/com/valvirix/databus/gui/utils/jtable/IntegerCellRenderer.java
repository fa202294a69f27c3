/*
 * Renders any cell value as right- and top-aligned text with a trailing space for padding,
 * converting it with String.valueOf. One label is reused for all cells, so the border is set on
 * every call: blue-grey when selected, white otherwise.
 */
package com.valvirix.databus.gui.utils.jtable;

import com.valvirix.databus.gui.clientdialog.InfoPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegerCellRenderer extends JLabel implements TableCellRenderer {
	final static Logger log = LogManager.getLogger(InfoPanel.class.getName());

	public IntegerCellRenderer() {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
	    if (isSelected) {
	    	setBorder(new LineBorder(new Color(119, 136, 204)));
	    }
	    else {
	    	// A white border instead of none keeps the same one-pixel inset in both states, so the
	    	// text doesn't shift when a row is selected.
	    	setBorder(new LineBorder(Color.WHITE));
	    }
	    
	    setVerticalTextPosition(SwingConstants.TOP);
	    setVerticalAlignment(SwingConstants.TOP);
	    setHorizontalAlignment(SwingConstants.RIGHT);
	    setText(String.valueOf(value)+" ");
	    
	    return this;
	}
}
