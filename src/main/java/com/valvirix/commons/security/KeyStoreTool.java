/*
 * Opens every token found for each named key store instance, unlocks it with the shared password,
 * and records each token's store as a KeyStoreData along with which aliases hold a currently valid
 * certificate. Lookups by alias then scan those stores in the order they were found and delegate
 * to the first one listing the alias. A text summary of stores, aliases and per-instance errors
 * builds up in mess and is returned by toString.
 */
package com.valvirix.commons.security;

import by.avest.crypto.pkcs11.provider.Enumerator;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.databus.ParamConfig;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyStoreTool {

    final static Logger log = LogManager.getLogger(KeyStoreTool.class.getName());

    /**
     * One entry per token opened in init, kept in discovery order; the lookup methods depend on
     * that order when two tokens share an alias.
     */
    private Vector<KeyStoreData> kss = new Vector();   
    public Vector<String> validAliases = new Vector();
    public char[] pass = null;
    public boolean isStorePasswordRequired = false;
    
    /**
     * pass is assigned before init runs because init unlocks each token with it.
     */
    public KeyStoreTool(Vector keyStoreInstance, char[] pass) throws Exception {
        this.pass = pass;    
        init(keyStoreInstance);
    }

    private void init(Vector<String> keyStoreInstances) throws Exception {
        for (String keyStoreInstance : keyStoreInstances) {
            
            try{
                Enumerator enumerator = Enumerator.getInstance(keyStoreInstance);
                Set<Enumerator.Token> enumerate = enumerator.enumerate();
                for (Enumerator.Token token : enumerate) {
                    log.debug(keyStoreInstance+" -- "+token.isStorePasswordRequired());
                    // Set if any token on any instance needs a store password; it is never reset
                    // to false.
                    if (token.isStorePasswordRequired()) {
                        isStorePasswordRequired = true;
                    }
                    token.initKeyStore(pass);

                    KeyStoreData ksd = new KeyStoreData();
                    ksd.ks = token.getKeyStore();
                    
                    mess.append("\n").append(ksd.ks.getType()).append("[").append(token.getSerialNumber()).append("]: ");
                    Enumeration<String> al_s = ksd.ks.aliases();
                    
                    Date dt = new Date();                
                    while(al_s.hasMoreElements()) {
                        String nmal = al_s.nextElement();
                        try {
                            // The alias is recorded before its certificate is checked, so the
                            // lookup methods also find aliases whose certificate is expired or
                            // unreadable; only validAliases is filtered.
                            ksd.aliases.add(nmal);
                            X509Certificate cert = ksd.getCertificate(nmal);
                            cert.checkValidity(dt);
                            validAliases.add(nmal);
                            mess.append(" - [").append(nmal).append("]");

                        } catch (Exception ex) {
                            // With deleteNotVaildKeyStoreEntry set to 1 in the personal config, an
                            // alias that failed the check is still added to validAliases.
                            JsonNode nd1 = ParamConfig.personalConf.get("deleteNotVaildKeyStoreEntry");
                            if (nd1 != null && nd1.asInt() == 1){
                                validAliases.add(nmal);
                            }
                            nd1 = ParamConfig.personalConf.get("debugExt");
                            if (nd1 != null && nd1.asInt() == 1){
                                log.error("error", ex);
                            }
                            mess.append(" - Not valid[").append(nmal).append("]");
                        }
                    }                 

                    kss.add(ksd);    
                }
            }catch(Exception ex){
                // A failure anywhere in one instance is noted in mess and the loop moves to the
                // next instance; tokens already added for it stay in kss.
                mess.append("\n").append(ex.getMessage());
            }
        }
    }  

    public KeyStoreTool setPass(String keyStorePassword) {
        pass = keyStorePassword.toCharArray(); 
        return this;
    }
    
    /**
     * Uses the current pass, which a caller such as LoginSession sets just before; returns null
     * when no store lists the alias.
     */
    public PrivateKey getKey(String aAlias) throws Exception {
        for(KeyStoreData ksd : kss){
            if (ksd.aliases.indexOf(aAlias) != -1) {
                return ksd.getKey(aAlias,pass);
            }
        }
        return null;
    }


    public X509Certificate getCertificate(String aAlias) throws Exception {
        for(KeyStoreData ksd : kss){
            if (ksd.aliases.indexOf(aAlias) != -1) {
                return ksd.getCertificate(aAlias); 
            }
        }
        return null;
    }
   
    
    public KeyStore getKeyStore(String aAlias) throws Exception {
        for(KeyStoreData ksd : kss){
            if (ksd.aliases.indexOf(aAlias)!= -1) {
                return ksd.ks;
            }
        }
        return null;
    }
   

    /**
     * Built by the constructor. The field initializer runs before the constructor body, so mess is
     * non-null inside init.
     */
    private StringBuffer mess = new StringBuffer();

    @Override
    public String toString() {
        return mess.toString();
    }

    
}
