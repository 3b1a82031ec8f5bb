/*
 * Holds the settings of one web context, loaded from configuration.properties under
 * etc/h53/<context> in the user home. Keys lists the recognised settings, each marked required or
 * not and carrying a default. read creates an empty file when none exists and copies one value per
 * key from it; getProperty then substitutes the default for a missing or empty value and throws
 * when a required key still has none.
 */
package Telbetix.smeui.uig53.service;

import Telbetix.smec_s.utility.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceConfig {

	private static final int TIMEOUT_SECS_DEFAULT = 60;
	private static final LogManager.LEVEL LOG_LEVEL_DEFAULT = LogManager.LEVEL.INFO;

	/**
	 * One entry per Keys constant; after read a value is null when the file lacks that key.
	 */
	private Map<Keys, String> properties;

	public enum Keys {
		/**
		 * Both service URLs are required with an empty default, so getProperty throws unless the
		 * file sets them; timeoutSecs defaults to "60" and logLevel to "INFO".
		 */
		imageServiceUrl(true, ""), fileServiceUrl(true, ""), timeoutSecs(false, String.valueOf(TIMEOUT_SECS_DEFAULT)), logLevel(false,
				LOG_LEVEL_DEFAULT.toString());

		private boolean requested;
		private String defaultValue;

		private Keys(boolean requested, String defaultValue) {
			this.requested = requested;
			this.defaultValue = defaultValue;
		}

		public boolean isRequested() {
			return requested;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

	}

	public ServiceConfig() {
		super();
		init();
	}

	/**
	 * Example: a file without timeoutSecs gives null, replaced by "60"; an empty imageServiceUrl
	 * stays empty and throws, as that key is required.
	 */
	public String getProperty(Keys key) throws Exception {
		String value = getProperties().get(key);
		if (value == null || value.equals("")) {
			value = key.getDefaultValue();
		}
		if ((value == null || value.equals("")) && key.isRequested()) {
			throw new Exception("Attribute " + key.name() + " is missing or empty in configuration file");
		}
		return value;
	}

	private Map<Keys, String> getProperties() {
		return this.properties;
	}

	/**
	 * Fills every key with "", so a config built without read returns defaults and fails on
	 * required keys.
	 */
	private void init() {
		this.properties = new HashMap<>();

		for (Keys attr : Keys.values()) {
			getProperties().put(attr, "");
		}
	}

	/**
	 * Creates missing parent folders first; the empty Properties written here leave a file holding
	 * only the comment line that Properties.store adds.
	 */
	private static void createConfigFile(File configFile, Properties props) throws Exception {
		if (!configFile.getParentFile().exists()) {
			configFile.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(configFile)) {
			props.store(out, null);
		}
	}

	private static void readConfigFile(File configFile, Properties props) throws Exception {
		try (InputStream in = new FileInputStream(configFile)) {
			props.load(in);
		}
	}

	private static File getConfigFile(String context) {
		return new File(System.getProperty("user.home") + "/etc/h53/" + context + "/configuration.properties");
	}

	/**
	 * Reads the file when present, otherwise creates it empty, then copies each key by its enum
	 * name, overwriting the "" placeholders from init.
	 */
	public static ServiceConfig read(String context) throws Exception {
		ServiceConfig config = new ServiceConfig();

		Properties props = new Properties();

		File configFile = getConfigFile(context);
		if (!configFile.exists()) {
			createConfigFile(configFile, props);
		} else {
			readConfigFile(configFile, props);
		}

		for (Keys attr : Keys.values()) {
			config.getProperties().put(attr, props.getProperty(attr.name()));
		}

		return config;

	}

}
