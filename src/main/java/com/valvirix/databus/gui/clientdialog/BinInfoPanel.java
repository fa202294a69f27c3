/*
 * Builds a read-only, scrollable summary of a signed package as a vertical stack of label/value
 * rows. The rows show the signature check date, whether the signature verified, the signer name,
 * and an optional comment and file name taken from the dialog form's part items. Row labels come
 * from the "dialog" section of the shared resources JSON. The row stack gets a preferred height
 * computed alongside the rows and is pinned to the top of a wrapper.
 */
package com.valvirix.databus.gui.clientdialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.pkcs7.Pkcs7VerifyAv;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.utils.PackRow;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.dialog.CommonUtil;
import com.valvirix.databus.server.utils.PartItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.SimpleDateFormat;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class BinInfoPanel extends JScrollPane{
     
	  protected JsonNode dialog=ParamConfig.resources.path("dialog");
	  
	  
	  private SimpleDateFormat df2=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	  
	  public BinInfoPanel(ClientDialogForm clDgForm,Pkcs7VerifyAv pkcs7, boolean ecpOk) throws Exception{
	      
	      JPanel outer = new JPanel();
	      outer.setLayout(new BorderLayout());
	      
	      JPanel rows = new JPanel();
	      BoxLayout layout = new BoxLayout(rows, BoxLayout.Y_AXIS);
	      rows.setLayout(layout);
	      
	      JPanel spacer=null;
	      
	      // Collects the stack's preferred height: 29 for the top spacer and for each optional row
	      // that is present, plus a fixed 148 added after the bottom spacer.
	      int rowsHeight = 0;
	      
	      int spacerHeight = 29;

	      //top spacer
	      spacer = new JPanel();
	      spacer.setPreferredSize(new Dimension(600, spacerHeight));
	      rows.add(spacer);
	      
	      rowsHeight += spacerHeight;
	      
	      String text="";
	      // Any failure while formatting, such as a missing date, leaves the date cell empty
	      // instead of aborting construction.
	      try{ text=df2.format(pkcs7.nowDate); }catch(Exception ex){}
          rows.add(new PackRow(dialog.path("dattr").asText(),text,0.5f));
	     
          
       	text=CommonUtil.mess_ecp_ok;
	    if(!ecpOk){ text=CommonUtil.mess_ecp_fail; } 
        rows.add(new PackRow(dialog.path("ecp").asText(),text,0.5f));
        
        
    	text=pkcs7.fio!=null ? pkcs7.fio.toString() : "";
        rows.add(new PackRow(dialog.path("fio").asText(),text,0.5f));
        
        // The comment and fname rows appear only when the form carries those part items, and each
        // one adds 29 to the height.
        PartItem partItem = clDgForm.getPartItemList().getPartItem("comment");
        if(partItem!=null){
            rows.add(new PackRow(dialog.path("comment").asText(),partItem.value,0.5f));
            rowsHeight += spacerHeight;
        }
        
        partItem = clDgForm.getPartItemList().getPartItem("fname");
        if(partItem!=null){
            rows.add(new PackRow(dialog.path("fname").asText(),partItem.value,0.5f));
            rowsHeight += spacerHeight;
        }
        
        //bottom spacer
        spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(600, spacerHeight));
        rows.add(spacer);
        
        rowsHeight += 148;
        
        // With both optional rows present the height is 29 + 29 + 29 + 148 = 235. With neither it
        // is 29 + 148 = 177.
        rows.setPreferredSize(new Dimension(600, rowsHeight));
        
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        // Placing the rows at NORTH keeps them at their preferred height at the top rather than
        // stretched over the whole viewport.
        wrapper.add(rows, BorderLayout.NORTH);
        
        outer.add(wrapper, BorderLayout.CENTER);
        
        getViewport().add(outer);
	      
	  }

}
