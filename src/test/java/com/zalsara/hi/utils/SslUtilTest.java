/*
 * Creates a self-signed RSA key with the running JDK's keytool and serves it from the JDK
 * HttpsServer on a loopback port. It then checks that getServerThumbprint returns the SHA-1 digest
 * of that certificate as colon-separated uppercase hex. ignoreSSL is called before the fetch, and
 * a closed port must fail with IOException. disableHostnameVerifier changes the JVM-wide default
 * verifier.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslUtilTest {

	private static final char[] PASSWORD = "changeit".toCharArray();

	@Test
	void readsTheThumbprintOfASelfSignedServer(@TempDir Path dir) throws Exception {
		File keystoreFile = dir.resolve("server.p12").toFile();
		// keytool is taken from the running JDK's bin directory, so no PATH lookup is involved.
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				keystoreFile.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
		// Exit code 0 shows the keystore file was written before it is loaded.
		assertEquals(0, process.waitFor());
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystoreFile)) {
			keystore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keystore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		// The server only presents its own key, so trust managers and the random source are left
		// to the defaults.
		context.init(keyManagers.getKeyManagers(), null, null);

		// Port 0 picks a free port, and a backlog of 0 uses the system default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			// 204 with length -1 sends headers only; the request just needs to complete the
			// handshake.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			SslUtil.ignoreSSL();
			// The expected value is computed independently: SHA-1 over the certificate's DER
			// encoding, as uppercase hex pairs joined by colons.
			String expected = HexFormat.ofDelimiter(":").withUpperCase()
					.formatHex(MessageDigest.getInstance("SHA-1").digest(keystore.getCertificate("server").getEncoded()));
			assertEquals(expected, SslUtil.getServerThumbprint("https://127.0.0.1:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
		int closedPort;
		// Closing the socket frees the port, so the later HTTPS attempt is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertThrows(IOException.class, () -> SslUtil.getServerThumbprint("https://127.0.0.1:" + closedPort + "/"));
	}

	@Test
	void disabledHostnameVerifierAcceptsAnyName() {
		SslUtil.disableHostnameVerifier();
		// Any host name passes, even with a null session.
		assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("not.the.host", null));
	}
}
