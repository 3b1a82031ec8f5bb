/*
 * A plain bean that pairs a session ID with a fun string, with no logic beyond its getters and
 * setters.
 */
package Telbetix.smeui.uig53.service.model;

public class FunObject {
	private String sessionId;
	private String fun;
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getFun() {
		return fun;
	}
	public void setFun(String fun) {
		this.fun = fun;
	}
	


}
