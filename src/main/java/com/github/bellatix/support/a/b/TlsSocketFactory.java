/*
 * Supplies TLS sockets to the Apache HTTP client's connection layer, both for new connections and
 * for TLS layered over an existing socket. One SSLContext is created on first use and reused for
 * every socket. Its key managers, trust managers and random source are the platform defaults.
 * connectSocket and the layered createSocket complete the handshake and check the host name
 * against the certificate with the default HttpsURLConnection verifier before they return the
 * socket. The no-argument createSocket returns an unconnected socket without that check.
 */
package com.github.bellatix.support.a.b;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

	/**
	 * Null until getContext first runs; from then on every socket comes from the same context.
	 */
	private SSLContext sslContext = null;

	/**
	 * Passing null for all three init arguments selects the default key managers, trust managers
	 * and SecureRandom. Any failure is rethrown as an IOException that carries only the original
	 * message.
	 */
	private static SSLContext createContext() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, null);
			return context;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	private SSLContext getContext() throws IOException {
		if (this.sslContext == null) {
			this.sslContext = createContext();
		}
		return this.sslContext;
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket passed in must be an SSLSocket, because it is cast. With null, a new
		// unconnected socket comes from createSocket().
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock
				: createSocket());
		// Binds locally when an address or a positive port is given. A negative port then becomes
		// 0 so the system picks one: an address with port -1 binds to port 0.
		if ((localAddress != null) || (localPort > 0)) {
			if (localPort < 0) {
				localPort = 0;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress,
					localPort);
			sslsock.bind(isa);
		}
		sslsock.connect(remoteAddress, connTimeout);
		// The read timeout is set before verifyHost, so the handshake it starts is subject to it.
		sslsock.setSoTimeout(soTimeout);
		verifyHost(sslsock, host);
		return sslsock;
	}

	private static void verifyHost(SSLSocket sslsock, String host) throws IOException {
		// The handshake runs explicitly so that a session with the peer certificate exists before
		// the name check. On a mismatch the socket is closed before throwing, so it is not left
		// open.
		sslsock.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host,
				sslsock.getSession())) {
			sslsock.close();
			throw new SSLPeerUnverifiedException("Host name " + host
					+ " does not match the certificate");
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		return (getContext().getSocketFactory().createSocket());
	}

	@Override
	public boolean isSecure(Socket sck) throws IllegalArgumentException {
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		// Wraps the already connected socket in TLS for host and port. autoClose decides whether
		// closing the TLS socket also closes the underlying one.
		SSLSocket sslsock = (SSLSocket) getContext().getSocketFactory().createSocket(socket, host, port,
				autoClose);
		verifyHost(sslsock, host);
		return sslsock;
	}

	@Override
	public boolean equals(final Object obj) {
		return ((obj != null)
				&& obj.getClass().equals(TlsSocketFactory.class));
	}

	@Override
	public int hashCode() {
		return TlsSocketFactory.class.hashCode();
	}
}
