/*
 * Holds one certificate login: login checks that the key and certificate for an alias can be read
 * with the given password and that the certificate is currently valid, then records the alias,
 * store and subject CN. checkIn then keeps the session alive on a sliding timeout.
 */
package com.valvirix.databus;

import com.valvirix.commons.security.KeyStoreTool;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.x509.X500Name;

public class LoginSession {

    final static Logger log = LogManager.getLogger(LoginSession.class.getName());

    public String aliasName;
    public KeyStoreTool keyStore = null;
    private Date dt = null;
    private boolean checkIn = false;
    private int timeoutInMinutes = 5;        
    private String CN = null;

    /**
     * Negative values keep the default of 5 minutes; 0 means a 10-second window in checkIn.
     */
    public LoginSession(int timeoutInMinutes) {

        if (timeoutInMinutes >= 0) {
            this.timeoutInMinutes = timeoutInMinutes;
        }
    }

    public void login(String aliasName, KeyStoreTool keyStore, char[] pass) throws Exception {
        Date dt = new Date();

        keyStore.pass = pass;

        X509Certificate cert = null;

        try {
            keyStore.getKey(aliasName);
            cert = keyStore.getCertificate(aliasName);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage() + "\nLogin: Ошибка чтения ключа или сертификата, алиас = " + aliasName, ex);
        }

        if (cert != null) {
            cert.checkValidity(dt);
            
            X500Name x500 = (X500Name) cert.getSubjectDN();

            CN = x500.getCommonName();

            DataBus.trayMenu.trayIcon.setToolTip(CN + ", " + ParamConfig.resources.findValue("trayTitle").asText() + " [" + DataBus.adr + "]");

            // Session fields change only after every check has passed, so a failed login leaves
            // the previous session untouched.
            this.dt = dt;
            this.aliasName = aliasName;
            this.keyStore = keyStore;
            checkIn = true;
            log.debug("Login success: " + cert.getSubjectDN() + ", SN=" + cert.getSerialNumber().toString(16));
        } else {
            throw new Exception("Нет сертификата");
        }
    }
    
    public String getCN() {
        return this.CN;
    }

    public boolean checkIn() {

        // Example with 5 minutes: last activity at 10:00 and a call at 10:04 gives cutoff 09:59,
        // so dt moves to 10:04; a call at 10:10 gives cutoff 10:05 and ends the session until the
        // next login.
        GregorianCalendar gc = new GregorianCalendar();
        Date d = gc.getTime();

        if (timeoutInMinutes == 0) {
            gc.add(GregorianCalendar.SECOND, -10);
        } else {
            gc.add(GregorianCalendar.MINUTE, -timeoutInMinutes);
        }

        if (dt != null && dt.compareTo(gc.getTime()) >= 0) {
            dt = d;
        } else {
            checkIn = false;
        }
        log.debug(checkIn);
        return checkIn;
    }
}
