/*
 * Wraps one loaded KeyStore with its alias list and lazily fills per-alias caches of certificates
 * and private keys, so each entry is read from the store once and then served from memory.
 */
package com.valvirix.commons.security;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.TreeMap;
import java.util.Vector;

public class KeyStoreData {

    public KeyStore ks = null;
    public Vector<String> aliases = new Vector();
    
    private TreeMap<String, X509Certificate> certificates = new TreeMap();
    
    public X509Certificate getCertificate(String aAlias) throws Exception {
        X509Certificate c = certificates.get(aAlias);

        if (c == null) {
            c = (X509Certificate) ks.getCertificate(aAlias);
            certificates.put(aAlias, c);
        }
        
        return c;
    }

    private TreeMap<String, PrivateKey> keys = new TreeMap();
    
    /**
     * The cache is keyed by alias alone, so after the first successful read the pass argument is
     * ignored for that alias.
     */
    public PrivateKey getKey(String aAlias, char[] pass) throws Exception {
        PrivateKey k = keys.get(aAlias);

        if (k == null) {
            k = (PrivateKey) ks.getKey(aAlias, pass);
            keys.put(aAlias, k);
        }
        return k;   
    }

}
