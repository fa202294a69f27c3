/*
 * Builds a table 480 pixels wide with four 120-pixel columns and renders the second column's
 * title, which is wider than 120 pixels in the renderer's font. It then checks that the header's
 * preferred height fits at least two lines of that font.
 */
package com.valvirix.databus.gui.utils.jtable;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/** The header of a packet table grows to the lines that a long title takes in its own column. */
class HeaderCellRendererTest {

	@Test
	void aLongTitleInANarrowColumnGrowsTheHeader() {
		String title = "Наименование документа по реестру";
		JTable table = new JTable(new DefaultTableModel(new Object[] {"№", title, "Дата", "Сумма"}, 1));
		table.getTableHeader().setSize(480, 20);
		for (int i = 0; i < 4; i++) table.getColumnModel().getColumn(i).setWidth(120);
		HeaderCellRenderer renderer = new HeaderCellRenderer();
		// Row -1 renders a header cell, here for column 1.
		renderer.getTableCellRendererComponent(table, title, false, false, -1, 1);
		int line = renderer.getFontMetrics(renderer.getFont()).getHeight();
		assertTrue(renderer.getFontMetrics(renderer.getFont()).stringWidth(title) > 120);
		assertTrue(table.getTableHeader().getPreferredSize().height >= 2 * line, table.getTableHeader().getPreferredSize().toString());
	}
}
