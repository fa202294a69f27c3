package com.valvirix.databus.gui.utils;

import com.valvirix.commons.http.HttpTool;

import javax.swing.text.JTextComponent;

/**
 * Polls the download counters every 500 ms and appends "read / total" to the text.
 */
public class ProgressLoading implements Runnable {
	
    private JTextComponent text;
    private String btext;
    private HttpTool https;

    public ProgressLoading(JTextComponent text, HttpTool https) {
    	super();
    	
        this.text = text;
        // The starting text is kept so each update replaces the suffix instead of appending to it.
        this.btext = text.getText();
        this.https = https;
    	
    }

    @Override
    public void run() {
		// The loop ends when the read count equals the content length, or when the thread is
		// interrupted at the end of the download; while the length is zero or less nothing is shown.
		while (true) {
			
			try {
		        if (https.responseContentLength > 0) {
		    		String etext = formatLong(https.responseReadCount) + " / " + formatLong(https.responseContentLength);
		            text.setText(btext + etext);
		            
		            if (https.responseReadCount == https.responseContentLength)
		            	break;
		        }

				Thread.sleep(500);
			}
			catch(InterruptedException ex) {
				break;
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

    }
    
    /**
     * Integer division truncates: 1536 gives "1 KB", 5000000 gives "4 MB".
     */
    private String formatLong(long v) throws Exception {
    	if (v < 1024)
    		return String.valueOf(v) + " B";
    	if (v < 1024 * 1024)
    		return String.valueOf(v / 1024) +  " KB";
		return String.valueOf(v / (1024 * 1024)) +  " MB";
    }
    
}
