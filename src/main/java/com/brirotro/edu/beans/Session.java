/*
 * Holds a login token, a remember flag and an attempts counter starting at zero.
 */
package com.brirotro.edu.beans;

public class Session {

	public String token;
	public boolean remember = false;

	public int attempts = 0;

	public Session() {

	}

	public Session(String _token, boolean _remember) {
		token = _token;
		remember = _remember;
	}

}
