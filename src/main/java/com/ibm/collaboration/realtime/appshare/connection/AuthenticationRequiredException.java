package com.ibm.collaboration.realtime.appshare.connection;

/**
 * The servlet answered with its authentication-required page. This is not an IOException, so
 * the retry loops let it through.
 */
public class AuthenticationRequiredException extends Exception {
	private static final long serialVersionUID = 1L;
}
