/*
 * Listens for the platform's popup trigger and shows a one-item menu at the click point whose
 * action puts the stored URL on the system clipboard as plain text.
 */
package com.valvirix.databus.gui.utils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * On the popup trigger shows a one-item menu that copies the URL to the clipboard.
 */
public class CopyURLMenuMouseListener extends MouseAdapter {

	private String url;

	public CopyURLMenuMouseListener(String url) {
		this.url = url;
	}

	/**
	 * Press and release both call showPopup because platforms raise the popup trigger on one or
	 * the other; isPopupTrigger drops the non-trigger event.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			JPopupMenu popup = new JPopupMenu();
			JMenuItem copy = new JMenuItem("Копировать ссылку");
			copy.addActionListener(a -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null));
			popup.add(copy);
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
