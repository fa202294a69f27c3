/*
 * Shows a package's documents as tables beside a column with the signature history of the selected
 * document. The constructor splits the form's package nodes into plain entries and entries with an
 * "error" field. It builds one table for each group, building the error table only when that group
 * is non-empty, with layouts taken from dialog.paket.doc. It also parses the "ecplog" response
 * part. Selecting a document row rebuilds the side column (pn_ecpi) level with that row, showing
 * PDF buttons and each matching log entry's date, signature and name. Double-clicking a row opens
 * the PDF tab. getLabel and getField add to p_size_h, which sets the side column's height.
 */
package com.valvirix.databus.gui.clientdialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.databus.gui.utils.jtable.HeaderCellRenderer;
import com.valvirix.databus.gui.utils.jtable.IntegerCellRenderer;
import com.valvirix.databus.gui.utils.jtable.JLabelCellRenderer;
import com.valvirix.databus.gui.utils.jtable.PaketTableModel;
import com.valvirix.databus.gui.utils.tabbedpane.ClosableTabbedPane;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfoPackPanel extends ExtInfoPanel{
	  static final Logger log = LogManager.getLogger(InfoPackPanel.class.getName());
	    
	  
	  private SimpleDateFormat df1=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	  private SimpleDateFormat df2=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	  
	  
	  private JPanel pn0=new JPanel();
	  private JPanel pn_ecpi=new JPanel();
	  private JPanel pn_doc=new JPanel();
	  private JsonNode ecplog;
	  
	  private JTable tableDoc; 
	  private JTable tableError; 
	  private JPanel pn_tables=new JPanel();
	  JPanel pn_line=new JPanel();
	  
	  
	  
	  public InfoPackPanel(ClientDialogForm clDgForm,PartItemList responceParameters,ClosableTabbedPane tabbedPane,HttpTool htool) throws Exception{
	    super(clDgForm,responceParameters,tabbedPane,htool);
		ObjectMapper mapper=new ObjectMapper();
	    JsonNode  paketNode=clDgForm.getPaketNode();
	    setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	
		pn0.setLayout(new BorderLayout());
		pn0.setBorder(new EmptyBorder(2, 2, 2, 2));
		
		pn_ecpi.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		pn_ecpi.setBorder(new EmptyBorder(0, 5, 0,0));
		
	
				
		// ecplog stays null when the response has no "ecplog" part, and the side column then lists
		// no signature entries.
		PartItem pp=responceParameters.getPartItem("ecplog");
		if(pp!=null){ ecplog=mapper.readTree(pp.value); }
		
	
		pn_ecpi.setPreferredSize(new Dimension(210,20));
		
		

		JPanel pn_error=null;
		// Tables are built only when the form has package data and the resources define a layout
		// for this doc. Otherwise pn_doc stays an empty panel, tableDoc stays null and no
		// listeners are attached.
		if(paketNode!=null){
			JsonNode aDoc1=dialog.path("paket").path("doc").path(doc);
			JsonNode aDoc2=dialog.path("paket").path("doc").path("error");
			// Each layout is an array: element 0 holds the table title and widths, and element 1
			// holds the column definitions passed to PaketTableModel. The "error" layout is read
			// the same way.
			if(!(aDoc1 instanceof MissingNode)){
				JsonNode headDoc1=aDoc1.get(0);
				JsonNode headTable1=aDoc1.get(1);
				
				JsonNode headDoc2=aDoc2.get(0);
				JsonNode headTable2=aDoc2.get(1);
				log.debug(headTable1);
				ArrayNode packNode1=mapper.createArrayNode();
				ArrayNode packNode2=mapper.createArrayNode();
				Iterator<JsonNode> it1=paketNode.iterator();
				while(it1.hasNext()){
					JsonNode it=it1.next();
					// Entries without an "error" field go to the document table and all others go
					// to the error table.
					if(it.get("error")==null){
                       packNode1.add(it);
					}else {
					  packNode2.add(it);	
					}
				}

				tableDoc=new JTable();
				tableError=new JTable();
	 	        pn_doc=getTablePack(tableDoc,headDoc1,dialog.path("npp").asText(),headTable1,packNode1);
	 	       if(packNode2.size()>0){
	 	          pn_error=getTablePack(tableError,headDoc2,dialog.path("npp").asText(),headTable2,packNode2); 
	 	       }
	 	       // Only the document table gets listeners; the error table is display-only.
	 	       MyActionAdapter ma=new MyActionAdapter();
	 	       tableDoc.getSelectionModel().addListSelectionListener(ma);
	 	       tableDoc.addMouseListener(ma);
			}
		}

		
		
		pn_tables.setLayout(new BorderLayout());
		// The error table, when present, sits above the document table.
		if(pn_error!=null){ pn_tables.add(pn_error,BorderLayout.NORTH); }
		pn_tables.add(pn_doc,BorderLayout.CENTER);
		
	    pn_line.setPreferredSize(new Dimension(200,1));
		
		pn0.add(pn_tables,BorderLayout.CENTER);
		
		pn0.add(pn_ecpi,BorderLayout.EAST);
	
		getViewport().add(pn0);
	  }
	
	  /**
	   * Rebuilds the side column so its content starts level with pixel y. The y-20 spacer, the
	   * 1px pn_line and the 19px spacer add up to exactly y: for y = 120 that is 100 + 1 + 19. It
	   * only appends, so the caller must clear pn_ecpi first.
	   */
	  private void fillPanelEcpLog(int y, String eid, String dhid, String docTypeID) throws Exception{
	      
	      JPanel pn2=new JPanel();
	        pn2.setPreferredSize(new Dimension(200,y-20));
	        pn_ecpi.add(pn2);
	      
		  pn_ecpi.add(pn_line);
	      
			  
	  	  pn2=new JPanel();
		  	  pn2.setPreferredSize(new Dimension(200,19));
		  	  pn_ecpi.add(pn2);
	  	  
	  	  // Restarts the running height at y. Every block, label and field added below increases
	  	  // it, and the column's final preferred height is that total plus 100.
	  	  p_size_h=y;
	  	  // For a sign operation the new document itself gets a button row with an empty date,
	  	  // using the row's dhid and xml values, followed by a label and a 30px gap. This adds 32
	  	  // + 20 + 30 to the height.
	  	  if(clDgForm.getOper()==ClientDialogForm.OperType.sign){
	         JPanel bttmn_pn=panelPdfPdfTo(dhid,docTypeID,"");
	         p_size_h+=32;
	         pn_ecpi.add(bttmn_pn);
	         pn_ecpi.add(getLabel(dialog.get("newDocument").asText()));
	          
		  	 pn2=new JPanel();
		  	   pn2.setPreferredSize(new Dimension(200,30));
		  	   p_size_h+=30;
		  	 pn_ecpi.add(pn2);
	  	  }
	  	  
	  	  
		  // Reset on every rebuild. It stays null when no log entry matches, and double-click
		  // passes it to openPdfTab as the tab tooltip.
		  t_dattr=null;
		  if(ecplog!=null){
				
			  // walk the log from the last entry, so t_dattr keeps the latest date
			  for(int i=ecplog.size()-1;i>=0;i--){
				  JsonNode itp=ecplog.get(i);
				  // Only log entries whose eid equals the selected row's eid are shown.
				  if(eid.equals(itp.path("eid").asText())){
					  String t=itp.path("dattr").asText();
			 	      // Turns "yyyy-MM-dd'T'HH:mm:ss" text into "dd.MM.yyyy HH:mm:ss". If parsing
			 	      // fails, the raw text is kept.
			 	      try{ t=df2.format(df1.parse(t)); }catch(Exception ex){ }
			 	      if(t_dattr==null){ t_dattr=t; }
			  
			  	  
					  // The entry's serial is passed in the docHid slot with a null docTypeID.
					  // Because the viewer cache and tab title use docHid, each entry gets its own
					  // viewer.
					  JPanel bttmn_pn=panelPdfPdfTo(itp.path("serial").asText(),null,t);
					  p_size_h+=32;
					  pn_ecpi.add(bttmn_pn);
			  	  
					  pn_ecpi.add(getLabel(dialog.path("dattr").asText()));
					  pn_ecpi.add(getField(t));
					  t=itp.path("ecp").asText().trim();
					  pn_ecpi.add(getLabel(dialog.path("ecp").asText()));
					  pn_ecpi.add(getField(t));
					  t=itp.path("fio").asText().trim();
					  pn_ecpi.add(getLabel(dialog.path("fio").asText()));
					  pn_ecpi.add(getField(t));
			  	  
					  pn2=new JPanel();
					  pn2.setPreferredSize(new Dimension(200,30));
					  p_size_h+=30;
					  pn_ecpi.add(pn2);
				  }
			  }
		 }

		 pn_ecpi.setPreferredSize(new Dimension(210,p_size_h+100));
	  }
	 
		
	  
	  /**
	   * Both buttons share one adapter that carries docHid, docTypeID and dattr. The adapter tells
	   * them apart by the action commands "pdf" and "pdfTo".
	   */
	  private JPanel panelPdfPdfTo(String docHid,String docTypeID,String dattr) throws Exception{
		  JPanel bttmn_pn=new JPanel(new FlowLayout(FlowLayout.RIGHT,5,0));
		  bttmn_pn.setPreferredSize(new Dimension(200,32));
		  
		  MyBttmnAdapter ba=new MyBttmnAdapter(docHid,docTypeID,dattr);
		  
	      bttmn_pn.add(getNewBttmn("pdf",90,ba));  
	      bttmn_pn.add(getNewBttmn("pdfTo",100,ba));
		  return bttmn_pn;
	  }
	  

	  
	  /**
	   * The table is not inside a JScrollPane, so its header is not shown automatically and is
	   * added by hand at NORTH above the table.
	   */
	  private JPanel getTablePack(JTable aTable,JsonNode headDoc,String nppTitle,JsonNode headTable,JsonNode bodyTable)throws Exception{
		  JPanel pn_table=new JPanel();
		  pn_table.setLayout(new BorderLayout());
		  pn_table.setBorder(new EmptyBorder(5, 0, 15,0));
		  JLabel l=new JLabel(headDoc.path("title").asText());
		     l.setPreferredSize(new Dimension(200,20));
		  
		  JPanel pn_sp=new JPanel();
		  pn_sp.setLayout(new BorderLayout());
		  pn_sp.setBorder(new MatteBorder(1, 1, 0, 0, Color.GRAY));
	      aTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	  
	   	  PaketTableModel pmodel=new PaketTableModel(nppTitle,headTable,bodyTable);
	      aTable.setModel(pmodel);
	      aTable.setDefaultRenderer(JLabel.class, new JLabelCellRenderer());
	      aTable.setDefaultRenderer(Integer.class, new IntegerCellRenderer());
	        try{
          	// Column 0 is set to 30. headDoc.width lists comma-separated widths for the following
          	// columns, so "100,200" sets columns 1 and 2. A non-numeric value or more widths than
          	// columns throws; the error is logged and any remaining widths keep their defaults.
          	aTable.getColumnModel().getColumn(0).setPreferredWidth(30);
	
				JsonNode hw=headDoc.path("width");
				if(!(hw instanceof MissingNode)){
					String[] w=hw.asText().split(",");
					for(int i=0;i<w.length;i++){
						aTable.getColumnModel().getColumn(i+1).setPreferredWidth(Integer.parseInt(w[i]));
					}
				}
	        }catch(Exception ex){ log.error("error",ex); }    	
          
          Enumeration<TableColumn> h_clmn=aTable.getTableHeader().getColumnModel().getColumns(); 
          while(h_clmn.hasMoreElements()){
          	TableColumn c=h_clmn.nextElement();
          	c.setHeaderRenderer(new HeaderCellRenderer());
          }
	      

   	    pn_sp.add(aTable.getTableHeader(),BorderLayout.NORTH);
        pn_sp.add(aTable,BorderLayout.CENTER);
	     pn_table.add(l,BorderLayout.NORTH);
	     pn_table.add(pn_sp,BorderLayout.CENTER);
	     return pn_table;
	  }
	  
	  
	  
	  /**
	   * Running height of the side column. fillPanelEcpLog resets it, getLabel adds 20 and
	   * getField adds its estimated height.
	   */
	  private int p_size_h=0;
  	  private LineBorder lineBorder=new LineBorder (new Color(119,136,204));
  	  private String t_dattr;
  	  
	  /**
	   * Estimates the height as (pixel width of text / 200 + 2) lines times the font height. For
	   * text 450px wide with a 16px font, that is (2 + 2) * 16 = 64. The width is measured on the
	   * raw string, including any HTML tags.
	   */
	  private JTextPane getField(String text){
		   JTextPane l=new JTextPane();
		   l.setContentType("text/html");
		   l.setText(text);
		   l.setEditable(false);
		    l.setBorder(lineBorder);
			
			l.setForeground(new Color(68,68,136));
			 
			FontMetrics fm = l.getFontMetrics(l.getFont());
			int h0=fm.getHeight();
			 int w0 = fm.stringWidth(text);
			 int h2=(w0/200+2)*h0;
			
			
			l.setPreferredSize(new Dimension(200,h2));
			p_size_h+=h2;
			return l;
	   }
	   
	   
	   
	  private JLabel getLabel(String text){
		   JLabel l=new JLabel(text);
		     l.setPreferredSize(new Dimension(200,20));
			p_size_h+=20;
			return l;
	   }
	   
	   
	  
	   
	   
	  /**
	   * One object serves as both the selection listener and the mouse listener of tableDoc.
	   */
	  private class MyActionAdapter extends MouseAdapter implements ListSelectionListener{
		  @Override
		  public void mouseClicked(MouseEvent e){ 
			 if(e.getSource() instanceof JTable){ 
		 	   try{
		 		   // A double-click opens the PDF for the currently selected row. The row's "xml"
		 		   // value is passed as docTypeID, and t_dattr comes from the most recent side
		 		   // column rebuild.
		 		   if(e.getClickCount()==2){
				   	  //table pakets
		 			  PaketTableModel tm=(PaketTableModel)tableDoc.getModel();
					  int row=tableDoc.getSelectedRow();
					  JsonNode nd_eid=tm.getValueAt(row,"eid");
					  if(nd_eid!=null){
						  String eid=nd_eid.asText();
						  String docType=tm.getValueAt(row,"docType").asText();
						  String docHid=tm.getValueAt(row,"dhid").asText();
						  String xml=tm.getValueAt(row,"xml").asText();
						   
						  openPdfTab(eid, docType, docHid,xml,t_dattr);
					
					  }
		 			     	 
				   }
		 	   }catch(Exception ex){ log.error("error",ex); }
		 	 }
		  }

	
		@Override
		public void valueChanged(ListSelectionEvent e) {
		
			if(e.getSource() instanceof DefaultListSelectionModel){
				DefaultListSelectionModel sm=(DefaultListSelectionModel)e.getSource();
				// Intermediate events while the selection is still adjusting are skipped, so the
				// column is rebuilt once per change.
				if(!sm.getValueIsAdjusting()){
					PaketTableModel tm=(PaketTableModel)tableDoc.getModel();
					JsonNode nd_eid=tm.getValueAt(tableDoc.getSelectedRow(),"eid");
					JsonNode nd_dhid=tm.getValueAt(tableDoc.getSelectedRow(),"dhid");
					JsonNode nd_xml=tm.getValueAt(tableDoc.getSelectedRow(),"xml");
					// Sums the y offset of pn_doc, the table's y in its parent, the row's y and
					// the header height. For 0 + 21 + 32 + 20 = 73, fillPanelEcpLog adds spacers
					// of 53, 1 and 19, which also total 73.
					int y=pn_doc.getLocation().y+tableDoc.getLocation().y+tableDoc.getCellRect(tableDoc.getSelectedRow(), 0, false).y+
							tableDoc.getTableHeader().getPreferredSize().height;
					if(nd_eid!=null){
						try{
							// Cleared first because fillPanelEcpLog only appends.
							pn_ecpi.removeAll();
							fillPanelEcpLog(y,nd_eid.asText(),(nd_dhid!=null ? nd_dhid.asText() : null),(nd_xml!=null ? nd_xml.asText() : null));
							log.debug("y: "+y);
							// pn_line is refilled with a 1px text area. validate and repaint are
							// needed so the changed components are laid out and drawn.
							pn_line.removeAll();
						       JTextArea ta1=new JTextArea(" ");
						       ta1.setPreferredSize(new Dimension(200,1));
							     pn_line.add(ta1);
							pn0.validate(); 
							pn0.repaint(); 
						 }catch(Exception ex){ log.error("error",ex); }
					}
				}		
			}
		}
	  }
	  
	  
	  /**
	   * docHid, docTypeID and dattr are fixed when the buttons are made. eid and docType are read
	   * from the table's selected row at click time.
	   */
	  private class MyBttmnAdapter implements ActionListener{
		  private String docHid;
		  private String docTypeID;
		  private String dattr;
		  
		  public MyBttmnAdapter(String docHid,String docTypeID,String dattr){
			  this.docHid=docHid;
			  this.docTypeID=docTypeID;
			  this.dattr=dattr;
		  }
		  
		 @Override
		 public void actionPerformed(ActionEvent e){
 			  PaketTableModel tm=(PaketTableModel)tableDoc.getModel();
				int row=tableDoc.getSelectedRow();
				JsonNode nd_eid=tm.getValueAt(row,"eid"); 
		 		   
 			  if(nd_eid!=null){   
 			   try{
 			      tabbedPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
 			      String eid=nd_eid.asText();
 			      String docType=tm.getValueAt(row,"docType").asText();
 			  
 			      // "pdf" opens or focuses a tab. "pdfTo" skips the tab and opens the cached
 			      // viewer on the desktop without reInit.
 			      if(e.getActionCommand().equals("pdf")){
 			          openPdfTab( eid, docType, docHid,docTypeID,dattr);
 			      }else if(e.getActionCommand().equals("pdfTo")){
 			    	 PDFPanel viewerComponentPanel=getPDFPanel( eid, docType, docHid,docTypeID);
 			    	viewerComponentPanel.desktopOpenPdf();
 			    
 			      }
 			   }catch(Exception ex){ log.error("error",ex); }
 			   finally{
 			      tabbedPane.setCursor(Cursor.getDefaultCursor());
 			   }
 			  }
	       } 
	  }
	  
	 
	  
}
