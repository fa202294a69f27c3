/*
 * Loads a single KeyStore of the given type from a classpath resource, then sorts its aliases into
 * all aliases and those whose certificate is valid now, caching certificates and private keys per
 * alias. The two constructors differ only in whether a password is used for loading and later key
 * reads; mess holds a one-line summary returned by toString.
 */
package com.valvirix.commons.security;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

public class MyKeyStore {

    public KeyStore ks = null;
    public char[] pass = null;
    public Vector<String> aliases = new Vector();
    public Vector<String> validAliases = new Vector();

    public MyKeyStore(String keyStoreInstance, String keyStorePath) throws Exception {
        init(keyStoreInstance, keyStorePath, null);
    }

    public MyKeyStore(String keyStoreInstance, String keyStorePath, String keyStorePassword) throws Exception {
        init(keyStoreInstance, keyStorePath, keyStorePassword);
    }

    private void init(String keyStoreInstance, String keyStorePath, String keyStorePassword) throws Exception {

        pass = keyStorePassword != null ? keyStorePassword.toCharArray() : null;
        ks = KeyStore.getInstance(keyStoreInstance);
        java.io.InputStream is = null;
        // With no path, or a resource that getResourceAsStream cannot find, is stays null and load
        // gets a null stream, which for file-based store types starts an empty store.
        if (keyStorePath != null && keyStorePath.length() > 0) {
            is = getClass().getResourceAsStream(keyStorePath);
        }

        try {
            ks.load(is, pass);
        } finally {
            if (is != null) is.close();
        }

        mess.append(ks.getType()).append(": ").append(keyStorePath);
        Enumeration<String> al_s = ks.aliases();

        Date dt = new Date();

        while (al_s.hasMoreElements()) {
            String nmal = al_s.nextElement();
            try {
                aliases.add(nmal);
                // getCertificate can run here because field initializers, including the
                // certificates map declared further down, run before any constructor body calls
                // init.
                X509Certificate cert = getCertificate(nmal);
                cert.checkValidity(dt);
                validAliases.add(nmal);
                mess.append(" - [").append(nmal).append("]");

            } catch (Exception ex) {
                // An alias without a certificate gives null, so checkValidity throws and the alias
                // is reported as not valid.
                mess.append(" - Not valid[").append(nmal).append("]");
            }
        }
    }

    public MyKeyStore setPass(String keyStorePassword) {
        pass = keyStorePassword.toCharArray();
        return this;
    }

    private TreeMap<String, PrivateKey> keys = new TreeMap();

    /**
     * Cached by alias alone, so a later setPass does not affect a key already read.
     */
    public PrivateKey getKey(String aAlias) throws Exception {
        PrivateKey k = keys.get(aAlias);

        if (k == null) {
            k = (PrivateKey) ks.getKey(aAlias, pass);
            keys.put(aAlias, k);
        }
        return k;
    }

    private TreeMap<String, X509Certificate> certificates = new TreeMap();

    public X509Certificate getCertificate(String aAlias) throws Exception {
        X509Certificate c = certificates.get(aAlias);

        if (c == null) {
            c = (X509Certificate) ks.getCertificate(aAlias);
            certificates.put(aAlias, c);
        }
        return c;
    }

    private StringBuffer mess = new StringBuffer();

    @Override
    public String toString() {
        return mess.toString();
    }

}
