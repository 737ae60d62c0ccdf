/*
 * Serves application settings from a properties file read through Commons Configuration, where
 * each getter maps one key to a string, with a fallback where one is given. All reads go through
 * getConfigByKey, which calls loadConfig while the shared config field is still null; loadConfig
 * is also marked to run after construction. AddProperty and setProperty change only the in-memory
 * configuration until save writes it to the file. All three writers do nothing while config is
 * null. getHttpFileUploadLocation also creates a default upload directory beside the loaded file
 * as a side effect.
 */
package com.pax.nebula.launcher;

import com.pax.nebula.util.LogUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.springframework.stereotype.Component;

@Component
public class AppProperties {

	/*
	 * Define all property keys here
	 */
	private static final String CONFIG_FILE = "application.properties";
	private static final String SERVER_HOST_KEY = "serverSocket.host";
	private static final String PCL_INTERFACE_PORT_KEY = "serverSocket.port";
	private static final String DEFAULT_COMPORT_NAME_KEY = "device.defaultPortname";
	private static final String SERVER_HTTP_PORT_KEY = "server.port";
	private static final String SERVER_KEYSTORE_KEY = "server.ssl.key-store";
	private static final String SERVER_KEYSTORE_PASSWORD_KEY = "server.ssl.key-store-password";
	private static final String SERVER_PUBLIC_KEY_ALIAS_KEY = "server.ssl.keyAlias";
	private static final String SERVER_TRUSTSTORE_KEY = "server.ssl.trust-store";
	private static final String SERVER_TRUSTSTORE_PASSWORD_KEY = "server.ssl.trust-store-password";
	private static final String SERVER_STORE_TYPE_KEY = "server.ssl.keyStoreType";
	private static final String SERVER_SSL_CLIENT_AUTH_KEY = "server.ssl.client-auth";
	private static final String SERVER_TOMCAT_ACCEPT_COUNT = "server.tomcat.accept-count";
	private static final String SERVER_TOMCAT_MAX_THREADS = "server.tomcat.max-threads";
	private static final String CALLBACK_URL_KEY = "client.replyAddress";
	private static final String HTTP_LOG_LEVEL_KEY = "Logger.level";
	private static final String HTTP_MAX_FILE_SIZE_KEY = "spring.http.multipart.max-file-size";
	private static final String HTTP_MAX_REQUEST_SIZE_KEY = "spring.http.multipart.max-request-size";
	private static final String HTTP_FILE_UPLOAD_LOCATION = "spring.http.multipart.location";
	/**
	 * Fallback for both multipart size limits; once parsed into a multipart config, a negative
	 * size means no limit.
	 */
	private static final String UNLIMITTED_SIZE = "-1";
	/**
	 * The fallbacks on this and the next three lines apply when the matching server.ssl key is
	 * absent, letting TLS start with the bundled stores.
	 */
	private static final String BUILT_IN_STORE_PASSWORD = "CHANGE_ME_STORE_PASSWORD";
	private static final String BUILT_IN_SSL_KEYSTORE = "./security/pxrrskeystore.jks";
	private static final String BUILT_IN_SSL_TRUSTSTORE = "./security/pxrrs-truststore.jks";
	private static final String BUILT_IN_SSL_TRUSTSTORE_PASSWORD = "CHANGE_ME_STORE_PASSWORD";
	
	private static final String LOCALHOST = "localhost";
	private static final String DEFAULT_HTTP_PORT = "9090";

	/**
	 * Null until a load succeeds; shared by every getter and writer.
	 */
	private PropertiesConfiguration config = null;
	
	public String getHttpPort() {
		return getConfigByKey(SERVER_HTTP_PORT_KEY, DEFAULT_HTTP_PORT);
	}
	
	public String getServerHost() {
		return getConfigByKey(SERVER_HOST_KEY, LOCALHOST);
	}
	
	public String getPclInterfacePort() {
		return getConfigByKey(PCL_INTERFACE_PORT_KEY);
	}
	
	public String getDefaultComport() {
		return getConfigByKey(DEFAULT_COMPORT_NAME_KEY);
	}
	
	public String getPublicKeyAlias() {
		return getConfigByKey(SERVER_PUBLIC_KEY_ALIAS_KEY, "pxrrs");
	}
	
	public String getServerKeyStore() {
		return getConfigByKey(SERVER_KEYSTORE_KEY, BUILT_IN_SSL_KEYSTORE);
	}
	
	public String getServerKeyStorePassword() {
		return getConfigByKey(SERVER_KEYSTORE_PASSWORD_KEY, BUILT_IN_STORE_PASSWORD);
	}
	
	public String getServerTrustStore() {
		return getConfigByKey(SERVER_TRUSTSTORE_KEY, BUILT_IN_SSL_TRUSTSTORE);
	}
	
	public String getServerTrustStorePassword() {
		return getConfigByKey(SERVER_TRUSTSTORE_PASSWORD_KEY, BUILT_IN_SSL_TRUSTSTORE_PASSWORD);
	}
	
	public String getServerKeyStoreType() {
		return getConfigByKey(SERVER_STORE_TYPE_KEY, "jks");	
	}
	
	public String getServerSSLClientAuth() {
		return getConfigByKey(SERVER_SSL_CLIENT_AUTH_KEY);
	}
	
	public String getServerAcceptCount() {
		return getConfigByKey(SERVER_TOMCAT_ACCEPT_COUNT, "1");
	}
	
	public String getServerMaxThreads() {
		return getConfigByKey(SERVER_TOMCAT_MAX_THREADS, "1");
	}
	
	public String getReplyURL() {
		return getConfigByKey(CALLBACK_URL_KEY);
	}
	
	public String getHttpLogLevel() {
		return getConfigByKey(HTTP_LOG_LEVEL_KEY);
	}
	
	public String getHttpMaxFileSize() {
		return getConfigByKey(HTTP_MAX_FILE_SIZE_KEY, UNLIMITTED_SIZE);
	}
	
	public String getHttpMaxRequestSize() {
		return getConfigByKey(HTTP_MAX_REQUEST_SIZE_KEY, UNLIMITTED_SIZE);
	}
	
	public String getHttpFileUploadLocation() {
		// Example: a config at /opt/app/application.properties gives the parent /opt/app and the
		// default /opt/app/tmp.
		Path appPath = Paths.get(getConfigFileLocation()).getParent();

		String defaultUploadFileLocation = appPath + "/tmp";
		Path defaultUploadFilePath = Paths.get(defaultUploadFileLocation);

		// The default directory is created even when the property names another location, and
		// creation errors are ignored.
		if (Files.notExists(defaultUploadFilePath)) {
			try {
				Files.createDirectories(defaultUploadFilePath);
			} catch (IOException e) {
				// DO NOTHING
			}
		}

		return getConfigByKey(HTTP_FILE_UPLOAD_LOCATION, defaultUploadFileLocation);
	}
	
	public String getConfigFileLocation() {
		// Unlike getConfigByKey, this reads config directly and does not trigger a load, so a load
		// must already have happened.
		return config.getPath();
	}
	
	public String getConfigByKey(String key) {
		return getConfigByKey(key, null);
	}
	
	/**
	 * getString returns defaultValue only when the key is absent; a key present with an empty
	 * value returns "".
	 */
	public String getConfigByKey(String key, String defaultValue) {
		
		if (config == null) {
			config = loadConfig();
		}
		
		return config.getString(key, defaultValue);
	}
	
	/**
	 * Commons addProperty adds another value alongside an existing one for the key, whereas
	 * setProperty replaces it.
	 */
	public void AddProperty(String key, String value) {
		if (config != null) {
			config.addProperty(key, value);
		}
	}
	
	public void setProperty(String key, String value) {
		if (config != null) {
			config.setProperty(key, value);
		}
	}	
	
	public void save() throws ConfigurationException {
		if(config != null) config.save();
	}
	
	@PostConstruct
	private PropertiesConfiguration loadConfig() {
		try {
			// The file name is located by Commons Configuration's own lookup; on failure the error
			// is logged and config stays null instead of an exception propagating.
			config = new PropertiesConfiguration(CONFIG_FILE);
			// With this off, an absent key yields null or the supplied default instead of an
			// exception.
			config.setThrowExceptionOnMissing(false);
		} catch (ConfigurationException e) {
			LogUtil.e(AppProperties.class.getCanonicalName() + "--Failed to load extended configuration file.");
			e.printStackTrace();
		}
		
		return config;
	}

}
