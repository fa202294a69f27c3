/*
 * Builds a vertically stacked information panel for a client dialog from the response parameters.
 * It can hold approve and reject reason groups, a pdf/pdfTo button pair for the current document,
 * and one block per entry of the ecplog JSON array, shown in reverse array order. Rows go into a
 * BoxLayout column whose preferred height is summed by hand in pn_h. Each button pair gets its own
 * MyBttmnAdapter holding that row's document identifiers. The reason buttons write the chosen
 * reason and a sogl flag into the form's part list, set its action command and dispose the
 * enclosing frame.
 */
package com.valvirix.databus.gui.clientdialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.databus.gui.utils.PackRow;
import com.valvirix.databus.gui.utils.tabbedpane.ClosableTabbedPane;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfoPanel extends ExtInfoPanel {
	static final Logger log = LogManager.getLogger(InfoPanel.class.getName());

	/**
	 * df1 parses the year-first dattr timestamps that come from ecplog; df2 reformats them
	 * day-first with dots for display.
	 */
	private SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"), df2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public InfoPanel(ClientDialogForm clDgForm, PartItemList responceParameters, ClosableTabbedPane tabbedPane, HttpTool htool) throws Exception {
		super(clDgForm, responceParameters, tabbedPane, htool);

		// The eid part must be present, since its value is dereferenced directly; only the first
		// comma-separated eid is used below, as lastEid.
		String[] eids = responceParameters.getPartItem("eid").value.split(",");

		JPanel pn0, pn, pn2;
		BoxLayout bx;

		pn0 = new JPanel();
		pn0.setLayout(new BorderLayout());

		pn = new JPanel();
		bx = new BoxLayout(pn, BoxLayout.Y_AXIS);
		pn.setLayout(bx);

		PartItem ecplog = responceParameters.getPartItem("ecplog");
		pn2 = null;
		// pn_h accumulates the height of every row added to pn, because the column is given an
		// explicit preferred size at the end instead of computing one.
		int pn_h = 0;
		final String doc = responceParameters.getPartItem("doc") == null ? "" : responceParameters.getPartItem("doc").value;
		// By operator precedence this reads sogl OR (add AND doc is zajav_decad), so sogl mode
		// shows both reason groups for any document.
		if ((clDgForm.getOpt() == ClientDialogForm.OperType.sogl) || (clDgForm.getOpt() == ClientDialogForm.OperType.add) && ("zajav_decad".equals(doc))) {
			pn2 = getReasonPanel("reason_yes",reason_yes);
			pn.add(pn2);
			pn_h += pn2.getPreferredSize().getHeight();

			pn2 = getReasonPanel("reason_no",reason_no);
			pn.add(pn2);
			pn_h += pn2.getPreferredSize().getHeight();
		}

		// A fixed 29-pixel spacer row whose height is added to the total by hand.
		pn2 = new JPanel();
		pn2.setPreferredSize(new Dimension(600, 29));
		pn.add(pn2);
		pn_h += 29;

		// Same precedence: sign OR (add AND zajav_decad); outside this branch the last* fields
		// stay null.
		if ((clDgForm.getOper() == ClientDialogForm.OperType.sign) || (clDgForm.getOpt() == ClientDialogForm.OperType.add) && ("zajav_decad".equals(doc))) {
			JPanel bttmn_pn;

			// Remembers the current document so that openPdfTabLast can reopen it later; the
			// docType and xmldoc parts must exist here.
			lastEid = eids[0];
			lastDocType = responceParameters.getPartItem("docType").value;
			lastDocTypeID = responceParameters.getPartItem("xmldoc").value;
			
			// The current document is identified by its xmldoc value with no docHid, whereas
			// ecplog rows below pass a serial as docHid and no docTypeID.
			bttmn_pn = panelPdfPdfTo(lastEid, null, lastDocTypeID, "");
			pn_h += 32;
			pn.add(bttmn_pn);
			
			pn.add(new PackRow("", dialog.get("newDocument").asText(), 0.5f)); pn_h += 29;
			
	        pn2 = new JPanel(); pn2.setPreferredSize(new Dimension(600, 29));
			pn_h += 30;
	        pn.add(pn2);
		}

		if (ecplog != null) {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode aNode = mapper.readTree(ecplog.value);
			// Walks from the last element to the first, so the last logged entry appears at the
			// top of the panel.
			for (int i = aNode.size() - 1; i >= 0; i--) {
				JsonNode itp = aNode.get(i);
				JPanel bttmn_pn;
				String t = itp.path("dattr").asText();
				// If dattr does not match df1's pattern, the parse exception is swallowed and the
				// raw text is displayed.
				try {t = df2.format(df1.parse(t));} catch (Exception ex) {}
				bttmn_pn = panelPdfPdfTo(itp.path("eid").asText(), itp.path("serial").asText(), null, t);
				pn.add(bttmn_pn);
				pn.add(new PackRow(dialog.path("dattr").asText(), t, 0.5f));

				t = itp.path("ecp").asText().trim();
				// Strips one trailing <br> only, so 'X<br>' becomes 'X' but 'X<br><br>' keeps one
				// tag.
				if (t.endsWith("<br>")) {
					t = t.substring(0, t.length() - 4);
				}
				pn.add(new PackRow(dialog.path("ecp").asText(), t, 0.5f));

				t = itp.path("fio").asText().trim();
				if (t.endsWith("<br>")) {
					t = t.substring(0, t.length() - 4);
				}
				pn.add(new PackRow(dialog.path("fio").asText(), t, 0.5f));

		        pn2 = new JPanel(); pn2.setPreferredSize(new Dimension(600, 29));
				pn.add(pn2);
			}
			// Each entry is charged a fixed height: the 32-pixel button row, three 29-pixel
			// PackRows and the 29-pixel spacer, 32 + 3*29 + 29 = 148.
			pn_h += 148 * aNode.size();
		}
		// Placing pn in BorderLayout.NORTH of pn00 keeps it at this summed height instead of
		// stretching it to the available space.
		pn.setPreferredSize(new Dimension(600, pn_h));

		JPanel pn00 = new JPanel();
		pn00.setLayout(new BorderLayout());
		pn00.add(pn, BorderLayout.NORTH);
		pn0.add(pn00, BorderLayout.CENTER);
		getViewport().add(pn0);
	}
	
	/**
	 * Set only in the constructor's sign/add branch; openPdfTabLast reads them.
	 */
	private String	lastEid = null,
					lastDocType = null,
					lastDocTypeID = null;
	
	/**
	 * One listener is shared by both buttons and carries the identifiers; dattr is used only when
	 * opening a tab.
	 */
	private JPanel panelPdfPdfTo(String eid, String docHid, String docTypeID, String dattr) throws Exception  {
		JPanel bttmn_pn;
		bttmn_pn = new JPanel( new FlowLayout(FlowLayout.RIGHT,5,0) );
        bttmn_pn.setPreferredSize(new Dimension(200, 32));
        MyBttmnAdapter ba = new MyBttmnAdapter(eid, docHid, docTypeID, dattr);
        bttmn_pn.add(getNewBttmn("pdf", 90, ba));
        bttmn_pn.add(getNewBttmn("pdfTo", 100, ba));
        bttmn_pn.setAlignmentX(Component.CENTER_ALIGNMENT);
        return bttmn_pn;
	}

	/**
	 * Dispatches on the action command: 'pdf' opens a tab with openPdfTab, while 'pdfTo' builds a
	 * PDFPanel and hands the file to the desktop viewer.
	 */
	private class MyBttmnAdapter implements ActionListener {
		private String eid, docHid, docTypeID, dattr;
		public MyBttmnAdapter(String eid, String docHid, String docTypeID, String dattr) {
			this.eid = eid;
			this.docHid = docHid;
			this.docTypeID = docTypeID;
			this.dattr = dattr;
		}

		public void actionPerformed(ActionEvent e) {
			// A null eid makes both buttons do nothing.
			if (eid == null) {return;} 
			try {
				// The wait cursor is reset in finally, so it is restored even when loading throws;
				// errors are only logged.
				tabbedPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// docType is read from the response parameters at click time rather than stored
				// per row.
				String docType = responceParameters.getPartItem("docType").value;
				if (e.getActionCommand().equals("pdf")) {
					openPdfTab(eid, docType, docHid, docTypeID, dattr);
				} else if (e.getActionCommand().equals("pdfTo")) {
					PDFPanel viewerComponentPanel = getPDFPanel(eid, docType, docHid, docTypeID);
					viewerComponentPanel.desktopOpenPdf();
				}
			} catch (Exception ex) {log.error("error", ex);} finally {
				tabbedPane.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Reopens the document remembered by the constructor, with no docHid and an empty dattr.
	 */
	public void openPdfTabLast() throws Exception  {
	    openPdfTab(lastEid, lastDocType, null, lastDocTypeID, "");
	}

	/**
	 * Each group allows one selected reason; getReasonPanel fills it and ReasonBttmnAdapter reads
	 * its selection.
	 */
	private ButtonGroup	reason_yes = new ButtonGroup(),
						reason_no = new ButtonGroup();
	
	/**
	 * Each radio button's action command is its index in the dialog array, which ReasonBttmnAdapter
	 * maps back to the reason text. Height example: 3 reasons give 3*21 + 25 = 88.
	 */
	private JPanel getReasonPanel(String reasonNm, ButtonGroup reasonRdGr) throws Exception {
		JsonNode reas;
		int i;
		JPanel p, pn2;

        p = new JPanel();
        p.setLayout( new BorderLayout() );

        pn2 = new JPanel();
        pn2.setPreferredSize(new Dimension(600, 12));
        p.add(pn2, BorderLayout.NORTH);
        
        pn2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,2));
		// dialog must hold an array under reasonNm; its order fixes the indices used as action
		// commands.
		reas = dialog.get(reasonNm);
		i = 0;
		for (JsonNode itp : reas) {
			JRadioButton opt = new JRadioButton(itp.asText());
			opt.setPreferredSize(new Dimension(600, 19));
			opt.setActionCommand(Integer.toString(i));
			reasonRdGr.add(opt);
			pn2.add(opt);
			i++;
		}
		p.add(pn2, BorderLayout.CENTER);
	
        pn2 = new JPanel(new FlowLayout(FlowLayout.RIGHT,5,2));
        pn2.setPreferredSize(new Dimension(200, 32));
        // The button's action command is reasonNm, which ReasonBttmnAdapter matches on.
        pn2.add(getNewBttmn(reasonNm, 160, new ReasonBttmnAdapter()));
        p.add(pn2, BorderLayout.EAST);
 
        pn2 = new JPanel();
        pn2.setPreferredSize(new Dimension(600, 12));
        p.add(pn2, BorderLayout.SOUTH);
		
		p.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0x7788CC)));
		p.setPreferredSize(new Dimension(800, i * 21 + 25));
		return p;
	}

	/**
	 * With no reason selected it only shows a warning; otherwise, after a yes/no confirmation, it
	 * records the reason text and sogl, 1 for reason_yes and 0 for reason_no.
	 */
	private class ReasonBttmnAdapter implements ActionListener {
		public ReasonBttmnAdapter() {
		}

		public void actionPerformed(ActionEvent e) {
			try {
				tabbedPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				if (e.getActionCommand().equals("reason_yes")) {
					ButtonModel bm = reason_yes.getSelection();
					JsonNode reas = dialog.get("reason_yes");
					if (bm == null) {
						JOptionPane.showMessageDialog(tabbedPane,
								"Укажите причину согласования",
								"Предупреждение", JOptionPane.WARNING_MESSAGE);
					} else {
						int n = JOptionPane.showConfirmDialog(
								tabbedPane,
								"Хотите согласовать?",
								"Согласование",
								JOptionPane.YES_NO_OPTION);
						if (n == JOptionPane.YES_OPTION) {
							// The selected radio's action command is an index, so the second
							// reason has command 1 and reas.get(1) supplies the stored text.
							clDgForm.getPartItemList().addPartItemText("reason", reas.get(Integer.parseInt(bm.getActionCommand())).asText());
							clDgForm.getPartItemList().addPartItemText("sogl", "1");
							clDgForm.setActionCommand("reason_yes");
							// The cast expects the tab pane's window ancestor to be a JFrame; any
							// exception here is only logged.
							JFrame topFrame = (JFrame) SwingUtilities.getWindowAncestor(tabbedPane);
							topFrame.dispose();
						}
					}
				} else if (e.getActionCommand().equals("reason_no")) {
					ButtonModel bm = reason_no.getSelection();
					JsonNode reas = dialog.get("reason_no");
					if (bm == null) {
						JOptionPane.showMessageDialog(tabbedPane,
								"Укажите причину отклонения",
								"Предупреждение", JOptionPane.WARNING_MESSAGE);
					} else {
						int n = JOptionPane.showConfirmDialog(
								tabbedPane,
								"Хотите отклонить?",
								"Отклонение",
								JOptionPane.YES_NO_OPTION);
						if (n == JOptionPane.YES_OPTION) {
							clDgForm.getPartItemList().addPartItemText("reason", reas.get(Integer.parseInt(bm.getActionCommand())).asText());
							clDgForm.getPartItemList().addPartItemText("sogl", "0");
							clDgForm.setActionCommand("reason_no");
							JFrame topFrame = (JFrame) SwingUtilities.getWindowAncestor(tabbedPane);
							topFrame.dispose();
						}
					}
				}
			} catch (Exception ex) {log.error("error", ex);} finally {
				tabbedPane.setCursor(Cursor.getDefaultCursor());
			}
		}
	}
	
}
