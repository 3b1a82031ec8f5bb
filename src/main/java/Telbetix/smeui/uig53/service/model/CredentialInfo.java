/*
 * Holds the login credentials read from a request's JSON: system, system user and password,
 * environment and application user, exposed through getters only.
 */
package Telbetix.smeui.uig53.service.model;

/**
 * Credenziali del login, dal JSON della richiesta.
 */
public class CredentialInfo {
	private String system;
	private String sysUser;
	private String sysPassword;
	private String env;
	private String applUser;
	public String getSystem() {
		return system;
	}
	public String getSysUser() {
		return sysUser;
	}
	public String getSysPassword() {
		return sysPassword;
	}
	public String getEnv() {
		return env;
	}
	public String getApplUser() {
		return applUser;
	}

}
