/*
 * Picks the client key for a TLS handshake by always returning the alias given at construction,
 * whatever aliases are offered and whatever the socket.
 */
package com.valvirix.commons.http;

import java.net.Socket;
import java.util.Map;

import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;

public class AvestPrivateKeyStrategy implements PrivateKeyStrategy{
	private String keyAlias;


	public AvestPrivateKeyStrategy(String keyAlias){
		this.keyAlias =  keyAlias;
	}

	@Override
	public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket){
		return keyAlias ; 
	}

}
