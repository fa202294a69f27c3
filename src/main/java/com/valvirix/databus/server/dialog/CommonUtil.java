/*
 * Provides shared helpers for the dialog handlers: the text encoding, a date format, message
 * strings and an HTTP post wrapper that subclasses such as serverAction use for every server round
 * trip. When a post fails with ProviderException, the wrapper reloads the security provider once
 * and retries. getElementXML builds a detached dom4j element.
 */
package com.valvirix.databus.server.dialog;

import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.http.HttpsData;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.server.utils.PartItemList;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CommonUtil {
    /**
     * Code in subclasses that declare their own log field still logs here when it goes through
     * post, because post binds to this static field.
     */
    static final Logger log = LogManager.getLogger(CommonUtil.class.getName());
    
    protected Charset cp = StandardCharsets.UTF_8;
    protected String cp_txt = StandardCharsets.UTF_8.name();
        
    protected SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"); 

    protected String mess_cancel = "Операция отменена пользователем";
    protected String mess_unknown = "Неизвестная операция";
    public static String mess_ecp_ok = "Подписанное сообщение действительно";
    public static String mess_ecp_fail = "Подписанное сообщение не действительно";
    
    /**
     * Retries exactly once: the first ProviderException is logged and the provider reloaded
     * through ParamConfig, and any exception from the second call, including another
     * ProviderException, reaches the caller.
     */
    protected HttpsData post(HttpTool htool, String url, PartItemList parameters, boolean isMultipart) throws Exception {
        HttpsData hd = null;
        try {
            hd = htool.post(url, parameters, isMultipart);
        } catch (ProviderException ex) {
            log.error("error", ex);
            ParamConfig.reloadSecurityProvider();
            hd = htool.post(url, parameters, isMultipart);
        }

        return hd;
    }
        
    /**
     * A null value yields an element with no text child, not one holding an empty string.
     */
    protected Element getElementXML(String name, String value) throws Exception {
        
        Element element = DocumentHelper.createElement(name);
        if (value != null) {
            element.addText(value);
        }
        return element;
    }
}
