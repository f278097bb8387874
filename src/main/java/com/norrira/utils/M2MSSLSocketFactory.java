/*
 * Creates TLS client sockets from the socket factory of the M2MTLSContext singleton. The Context
 * passed to the constructor is ignored, and the factory is fetched again on every call.
 */
package com.norrira.utils;

import android.content.Context;

import com.lorlevan.bgtask.M2MTLSContext;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets to the relay server, built on the app's M2MTLSContext (its pinned certificates).
 */
public class M2MSSLSocketFactory
{
	public M2MSSLSocketFactory(Context context)
	{
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		SSLSocketFactory factory = M2MTLSContext.getM2MTLSContext().getSocketFactory();
		// Turning a missing factory into an IOException lets callers handle it like any other
		// connection failure.
		if (factory == null)
			throw new IOException("TLS context unavailable");
		return factory.createSocket(host, port);
	}
}
