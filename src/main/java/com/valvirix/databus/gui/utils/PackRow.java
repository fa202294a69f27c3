/*
 * Lays out one labelled row: a 140-pixel title label on the left and a value component filling the
 * centre, padded above and at the sides. String values become a read-only text field with a
 * blue-grey outline and a leading space; a passed component is used as given but resized to the
 * same 24-pixel height.
 */
package com.valvirix.databus.gui.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Информационная ячейка
 */
public class PackRow extends JPanel {
	
	private LineBorder lineBorder;
	private EmptyBorder emptyBorder;
	
	/**
	 * al goes to setAlignmentX, which positions the row when a parent layout such as BoxLayout
	 * aligns its children.
	 */
	public PackRow(String title, String value, float al) {
		super();
		
		// Both borders are created before init and getLabel run, because those methods read them.
		lineBorder = new LineBorder(new Color(119, 136, 204));
		emptyBorder = new EmptyBorder(5, 5, 0, 5);
		
		init(title, getLabel(value));
		this.setAlignmentX(al);
	}
	
	public PackRow(String title, String value) {
		super();
		
		lineBorder = new LineBorder(new Color(119, 136, 204));
		emptyBorder = new EmptyBorder(5, 5, 0, 5);
		
		init(title, getLabel(value));
	}
	
	public PackRow(String title, JComponent value) {
		super();
		
		lineBorder = new LineBorder(new Color(119, 136, 204));
		emptyBorder = new EmptyBorder(5, 5, 0, 5);
		
		init(title, value);
	}
	
	private void init(String title, JComponent value) {
		setLayout(new BorderLayout());
		
		setBorder(emptyBorder);

		JLabel j = new JLabel(title);
		j.setPreferredSize(new Dimension(140, 24));
		
		value.setPreferredSize(new Dimension(360, 24));
		
		add(j, BorderLayout.WEST);
		add(value, BorderLayout.CENTER);
	}
	
	private JTextField getLabel(String value) {
		JTextField jtf = new JTextField(" "+value);
		jtf.setEditable(false);
    	jtf.setBorder(lineBorder);
    	jtf.setForeground(new Color(68, 68, 136));
		return jtf;
	}

}
