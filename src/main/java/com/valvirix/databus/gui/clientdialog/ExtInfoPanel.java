/*
 * Abstract base for the scrollable info panels of a client dialog. It stores the form, the
 * response parameters, the tabbed pane and the HTTP tool, and reads the response's "doc" part. It
 * offers helpers that build menu buttons from the resource JSON and that show a document's PDF.
 * PDF viewers are cached by tab title, so repeated requests reuse one PDFPanel. openPdfTab then
 * either focuses an open tab, adds the viewer as a new tab, or hands the PDF to the desktop,
 * depending on the pdfAtInternalProgramm setting.
 */
package com.valvirix.databus.gui.clientdialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.DocumentPanel;
import com.valvirix.databus.gui.utils.tabbedpane.ClosableTabbedPane;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.utils.PartItemList;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract public class ExtInfoPanel<T> extends JScrollPane {
	  static final Logger log = LogManager.getLogger(ExtInfoPanel.class.getName());
	  
      
      protected JsonNode dialog=ParamConfig.resources.path("dialog");
      private JsonNode nd_menu=dialog.path("menu");
      
      protected ClientDialogForm clDgForm;
	  
	  protected PartItemList responceParameters;
	  protected ClosableTabbedPane tabbedPane;
	  
	  protected HttpTool htool;
	  protected String doc;
	
	  public ExtInfoPanel(ClientDialogForm clDgForm,PartItemList responceParameters,ClosableTabbedPane tabbedPane,HttpTool htool) throws Exception{
	      this.clDgForm=clDgForm;
	      this.responceParameters=responceParameters;
		  this.tabbedPane=tabbedPane;
		  this.htool=htool;
		  getVerticalScrollBar().setUnitIncrement(ParamConfig.resources.path("speedScroll").asInt());
		  // The response must contain a "doc" part; without one, reading .value throws and the
		  // panel is not built.
		  doc=responceParameters.getPartItem("doc").value;
	  }
	  
	  /**
	   * Reads title, optional toolTip and icon from dialog.menu.<action>. The height is fixed at
	   * 30 and the width comes from the caller. The action command is the action key, so one
	   * listener can serve several buttons by checking getActionCommand.
	   */
	  protected JButton getNewBttmn(String action,int w,ActionListener listener) throws Exception{
	      JsonNode nd=nd_menu.path(action);
	      JButton bttmn = new JButton(nd.path("title").asText(),getIcon(nd));
	      if(nd.get("toolTip")!=null){ bttmn.setToolTipText(nd.get("toolTip").asText()); }
	      bttmn.setPreferredSize(new Dimension(w,30));
	      bttmn.setActionCommand(action);
	      bttmn.setMargin (new Insets(0,0,0,0));
          bttmn.addActionListener(listener);
          return bttmn;
	  }
	  
      /**
       * Resolves the icon path relative to this class and returns null when no such resource is
       * found.
       */
      protected ImageIcon getIcon(JsonNode nd){
          ImageIcon icon=null;
          URL url=ExtInfoPanel.class.getResource(nd.path("icon").asText());
          if(url!=null){  icon=new ImageIcon(url); }
          return icon;
	  }
      
      /**
       * Holds PDF viewers keyed by tab title, i.e. the tabPdf title followed by eid, "-" and
       * docHid. Nothing here removes entries, so a viewer outlives its tab and is reused when the
       * same title is requested again.
       */
      private ConcurrentHashMap<String,PDFPanel> mapPdf=new ConcurrentHashMap<String,PDFPanel>();
      
      
      /**
       * Builds the same title that openPdfTab uses, so both paths share one cached viewer. It
       * never reinitialises an existing viewer.
       */
      protected PDFPanel getPDFPanel(String eid,String docType,String docHid,String docTypeID) throws Exception{
          String title=dialog.path("tabPdf").path("title").asText()+eid+"-"+docHid;
          return getPDFPanel(title,eid,docType,docHid,docTypeID,false);
      }
      
      /**
       * Creates and caches a viewer on first request. A later request refreshes the cached viewer
       * only when reInit is true, and a newly created viewer is never reInit-ed.
       */
      protected PDFPanel getPDFPanel(String title,String eid,String docType,String docHid,String docTypeID,boolean reInit) throws Exception{
          PDFPanel viewerComponentPanel=mapPdf.get(title);
            if(viewerComponentPanel==null){
                viewerComponentPanel=new PDFPanel(clDgForm.getSrvPatch(),eid,doc,docType,docHid,docTypeID,htool);
                mapPdf.put(title,viewerComponentPanel);
            }else if(reInit){
                viewerComponentPanel.reInit();
            }
           return viewerComponentPanel;
      }
      
      protected void openPdfTab(String eid,String docType,String docHid,String docTypeID,String dattr) throws Exception{
          try{
            // The wait cursor is set before any work, and the finally block restores it on every
            // exit, including the early return and thrown exceptions.
            tabbedPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            
            String title=dialog.path("tabPdf").path("title").asText()+eid+"-"+docHid;
            // When a tab with this title is already open it is only focused; nothing is reloaded.
            for(int i=0;i<tabbedPane.getTabCount();i++){
             if(title.equals(tabbedPane.getTitleAt(i))){ 
                 tabbedPane.setSelectedIndex(i);
                 return; 
               }
            }
    
            
            // Uses get rather than path, so an absent setting yields null and the PDF goes to the
            // desktop viewer.
            JsonNode pdfAtInternalProgramm=ParamConfig.properties.path("settings").path("common").get("pdfAtInternalProgramm");  
            if(pdfAtInternalProgramm!=null && pdfAtInternalProgramm.asBoolean()){               
                if(!PDFPanel.test_pdf) {
                    if(DocumentPanel.test_pdf!=null) {
                        DocumentPanel.test_pdf.testPDF();
                    }
                }
            }
           
      
            // Passes reInit true because no tab for this title is open, so a cached viewer is
            // refreshed before it is shown again.
            PDFPanel viewerComponentPanel = getPDFPanel(title,eid,docType,docHid,docTypeID,true);
           
            
            if(pdfAtInternalProgramm!=null && pdfAtInternalProgramm.asBoolean()){
                // A tab is added only when the viewer's isAdd flag is set. The new tab is the last
                // one, which is why its index is the tab count minus one, and dattr becomes its
                // tooltip.
                if(viewerComponentPanel.isAdd){
                    tabbedPane.addTab(title,getIcon(dialog.path("tabPdf")),viewerComponentPanel, true);
                    int index= tabbedPane.getTabCount()-1;
                    tabbedPane.setToolTipTextAt(index,dattr);
                    tabbedPane.setSelectedIndex(index);
                 }
            }else{
                viewerComponentPanel.desktopOpenPdf();
        	}
          }catch(Exception ex){
             throw ex;
          }finally{
            tabbedPane.setCursor(Cursor.getDefaultCursor());
          }
    }
	 
	  
}
