/*
 * Configures the embedded servlet web server from values held by AppProperties. init copies each
 * setting into a string field after injection, and customize later applies the port, the bind
 * address and an Ssl built from those fields. TLS is off only when the bind host is a listed local
 * name and client authentication isn't "need"; otherwise the store settings are checked, the trust
 * store is verified, and mutual TLS is set up or an exception is thrown. The two bean methods read
 * the same fields to build the multipart upload limits and the Tomcat connector limits.
 */
package com.pax.nebula.launcher;

import com.pax.nebula.util.CertificateUtils;

import java.awt.IllegalComponentStateException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.servlet.MultipartConfigElement;

import org.apache.coyote.http11.Http11NioProtocol;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.util.unit.DataSize;

/**
 * For TLS and other property set
 *
 */
@Component
public class AppPrelauncher implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

	/**
	 * Settings stay raw strings and are parsed only where used, so a malformed number or size
	 * fails at that point.
	 */
	private String serverAddress;

	private String keyStoreType;
	
	private String keyStore;
	
	private String keyStorePass;

	private String trustStore;
	
	private String trustStorePass;
	
	private String clientAuth;
	
	private String keyAlias;

	private String maxFileSize;
	private String maxRequestSize;
	
	private String httpPort;
	
	private String tomcatAcceptCount;
	
	private String tomcatMaxThreads;
	
	private String fileUploadLocation;

	@Autowired
	private AppProperties appProperties;
    
	/**
	 * The local bindings that may run without TLS, separated by '|'. A host must equal one entry.
	 */
	private static final String NON_HTTPS_BINDING_LIST = "localhost|127.0.0.1";
	
	/**
	 * Copies every setting once, so customize and the bean methods read fields rather than calling
	 * AppProperties again.
	 */
	@PostConstruct
	private void init() {
		
		if (appProperties == null) {
			throw new IllegalComponentStateException("Failed to load appllication.properties. Check your installation!");
		}
		
		keyStoreType = appProperties.getServerKeyStoreType();
		keyStore = appProperties.getServerKeyStore();
		keyStorePass = appProperties.getServerKeyStorePassword();
		trustStore = appProperties.getServerTrustStore();
		trustStorePass = appProperties.getServerTrustStorePassword();
		clientAuth = appProperties.getServerSSLClientAuth();
		keyAlias = appProperties.getPublicKeyAlias();
		httpPort = appProperties.getHttpPort();
		serverAddress = appProperties.getServerHost();
		maxFileSize = appProperties.getHttpMaxFileSize();
		maxRequestSize = appProperties.getHttpMaxRequestSize();
		tomcatAcceptCount = appProperties.getServerAcceptCount();
		tomcatMaxThreads = appProperties.getServerMaxThreads();
		fileUploadLocation = appProperties.getHttpFileUploadLocation();
	}

	@Override
	public void customize(ConfigurableServletWebServerFactory container) {
		
		// Integer.valueOf throws NumberFormatException for a non-numeric port; an absent key
		// yields the "9090" default from AppProperties.
		container.setPort(Integer.valueOf(httpPort));

		try {
			// getByName accepts a host name or a literal IP; an unresolvable host is rethrown as
			// IllegalArgumentException naming the host.
			container.setAddress(InetAddress.getByName(serverAddress));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Unknown Host: " + serverAddress);
		}
		container.setSsl(buildSsl());
	}

	@Bean
	public MultipartConfigElement configUploadSize() {
		MultipartConfigFactory factory = new MultipartConfigFactory();
		// "10MB" parses to ten megabytes and a bare number to bytes; the "-1" default gives a
		// negative limit, which servlet multipart config treats as unlimited.
		factory.setMaxFileSize(DataSize.parse(maxFileSize));
		factory.setMaxRequestSize(DataSize.parse(maxRequestSize));
		factory.setLocation(fileUploadLocation);
		return factory.createMultipartConfig();
	}

	@Bean
	public ConfigurableServletWebServerFactory tomcatEmbeddedServletContainerFactory() {
		TomcatServletWebServerFactory tomcatFactory = new TomcatServletWebServerFactory();
		tomcatFactory.addConnectorCustomizers(connector -> {

			// The cast requires the NIO HTTP/1.1 handler, and any other handler throws
			// ClassCastException; accept-count is applied as the connection cap, and both values
			// default to "1".
			Http11NioProtocol http11NioProtocol = (Http11NioProtocol) connector.getProtocolHandler();
			http11NioProtocol.setMaxConnections(Integer.parseInt(tomcatAcceptCount));
			http11NioProtocol.setMaxThreads(Integer.parseInt(tomcatMaxThreads));
		});
		return tomcatFactory;
	}

	private Ssl buildSsl() throws IllegalArgumentException {

		Ssl ssl = new Ssl();

		if (Arrays.asList(NON_HTTPS_BINDING_LIST.split("\\|")).contains(serverAddress)
				&& !Ssl.ClientAuth.NEED.name().equalsIgnoreCase(clientAuth)) {
			ssl.setEnabled(false);
		} else {
			ensureSSLPropertiesValid();
			
			boolean verifies = CertificateUtils.verifyTrustStore(trustStore, keyStoreType, trustStorePass);

			if (verifies) {		
				// Client certificates are required on this path whatever client-auth says; the
				// store type is fixed to JKS and the key password reuses the key store password.
				ssl.setClientAuth(Ssl.ClientAuth.NEED);
				ssl.setKeyStore(keyStore);
				ssl.setKeyStoreType("JKS");
				ssl.setKeyPassword(keyStorePass);
				ssl.setKeyStorePassword(keyStorePass);
				ssl.setTrustStore(trustStore);
				ssl.setTrustStorePassword(trustStorePass);
				ssl.setKeyAlias(keyAlias);
			} else {
				// The message is printed and thrown, so it propagates out of customize.
				String errorLog = "Invalid trust-store:" + trustStore;
				System.out.println(AppPrelauncher.class.getCanonicalName() + errorLog);
				throw new IllegalArgumentException(errorLog);
			}
			
		}
		return ssl;
	}

	private void ensureSSLPropertiesValid() throws IllegalArgumentException {

		
		// Checks run in a fixed order and report only the first gap; a key set to blank returns ""
		// rather than its default, hence the emptiness checks.
		final String MISSING_PROPERTY = "'%s' property is missing";
		
		if (keyStore == null || keyStore.isEmpty()) {
			throw new IllegalArgumentException(String.format(MISSING_PROPERTY, "key-store"));
		}
		
		if (keyStorePass == null || keyStorePass.isEmpty()) {
			throw new IllegalArgumentException(String.format(MISSING_PROPERTY, "key-store-password"));
		}
		
		if (trustStore == null || trustStore.isEmpty()) {
			throw new IllegalArgumentException(String.format(MISSING_PROPERTY, "trust-store"));
		}
		
		if (trustStorePass == null || trustStorePass.isEmpty()) {
			throw new IllegalArgumentException(String.format(MISSING_PROPERTY, "trust-store-password"));
		}
		
		if (keyAlias == null || keyAlias.isEmpty()) {
			throw new IllegalArgumentException(String.format(MISSING_PROPERTY, "keyAlias"));
		}

	}
}
