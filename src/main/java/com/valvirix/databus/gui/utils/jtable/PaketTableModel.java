/*
 * Exposes JSON as a Swing table: column keys and titles come from the field names and values of a
 * header object, and rows come from the elements of a body array. Column 0 is a generated 1-based
 * row number titled nppTitle, so every other column index is shifted down by one when looking up
 * its key in clNm.
 */
package com.valvirix.databus.gui.utils.jtable;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

/**
 * Модель данных таблицы: заголовок и строки из JSON
 */
public class PaketTableModel extends AbstractTableModel {
	
	private JsonNode headTable;
	private JsonNode bodyTable;
	private Vector<String> clNm = new Vector<String>();
	private String nppTitle;

	public PaketTableModel(String nppTitle, JsonNode headTable, JsonNode bodyTable) {
		super();
		
		this.nppTitle = nppTitle;
		this.headTable = headTable;

		for (Iterator<String> it = headTable.fieldNames(); it.hasNext(); ) 
			clNm.add(it.next());
		
		this.bodyTable = bodyTable;
	}

	@Override
	public int getRowCount() {
		return bodyTable.size();
	}

	@Override
	public int getColumnCount() {
		return headTable.size() + 1;
	}
	
	@Override
	public String getColumnName(int column) {
		if (column == 0)
			return nppTitle;
		
		return headTable.path(clNm.elementAt(column - 1)).asText();
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0)
			return rowIndex+1;
		
		JsonNode ret = bodyTable.get(rowIndex).get(clNm.elementAt(columnIndex - 1));
		
		// A row that lacks the key shows an empty cell.
		return ret != null?ret.asText():"";
	}
	
	/**
	 * Looks up by field key rather than by column index and returns the raw node, or null when the
	 * key is absent.
	 */
	public JsonNode getValueAt(int rowIndex, String columnName) {
		JsonNode ret = bodyTable.get(rowIndex).get(columnName);
		
		return ret;
	}
	
	@Override
    public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0)
			return Integer.class;

        return JLabel.class;
    }
}
