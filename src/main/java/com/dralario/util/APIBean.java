/*
 * Acts as the process-wide store that provisioning and API handlers write into and that request
 * code reads from. There is no persistence and no validation: each setter stores the string it is
 * given, and each list getter exposes the live list. All readers therefore see the latest writes
 * at once, and they all depend on provisioning having filled the values before the first request
 * that needs them. Numeric values such as versions, refresh intervals and timeouts are kept as raw
 * text, so any parsing is left to the code that uses them.
 */
package com.dralario.util;

import java.util.ArrayList;

/**
 * The one holder of what provisioning and the API answers hand out: the server and URL lists,
 * the encryption key, version numbers, request paths and timestamps. The lists are never null and
 * start empty; ProvisionHandler adds to them. String values are "" until set, except the HTTP
 * timeouts, which stay null until provisioning sends them.
 */
public class APIBean {

	/**
	 * Created lazily by the first getInstance call and kept for the life of the process, so a
	 * value set on one screen is seen by every other.
	 */
	private static APIBean instance;

	/**
	 * Synchronized so that two threads calling at the same moment cannot each create their own
	 * instance and split the stored values between them.
	 */
	public static synchronized APIBean getInstance() {
		if (instance == null) {
			instance = new APIBean();
		}
		return instance;
	}

	/**
	 * The private constructor makes getInstance the only way to reach the shared values.
	 */
	private APIBean() {
	}

	// ===========================================================
	// Server and URL lists, in the order provisioning sent them
	// ===========================================================

	private ArrayList<String> encryptionServer = new ArrayList<String>();
	private ArrayList<String> sipServer = new ArrayList<String>();
	private ArrayList<String> codecs = new ArrayList<String>();
	private ArrayList<String> balanceUrls = new ArrayList<String>();
	private ArrayList<String> rateUrls = new ArrayList<String>();
	private ArrayList<String> callHistoryUrls = new ArrayList<String>();
	private ArrayList<String> lastCallUrls = new ArrayList<String>();
	private ArrayList<String> fundUrls = new ArrayList<String>();
	private ArrayList<String> logUrls = new ArrayList<String>();
	private ArrayList<String> updateUrls = new ArrayList<String>();
	private ArrayList<String> smsRateUrls = new ArrayList<String>();
	private ArrayList<String> smsSendUrls = new ArrayList<String>();
	private ArrayList<String> getLanguagesUrls = new ArrayList<String>();
	private ArrayList<String> getCountriesUrls = new ArrayList<String>();
	private ArrayList<String> agentListingUrls = new ArrayList<String>();
	private ArrayList<String> registerUserUrls = new ArrayList<String>();
	private ArrayList<String> callerIdGetUrls = new ArrayList<String>();
	private ArrayList<String> callerIdRegisterUrls = new ArrayList<String>();
	private ArrayList<String> callerIdActivateUrls = new ArrayList<String>();
	private ArrayList<String> callerIdDeactivateUrls = new ArrayList<String>();
	private ArrayList<String> apiUrls = new ArrayList<String>();

	// ===========================================================
	// Single values
	// ===========================================================

	private String ENCRYPTION_KEY = "";
	/**
	 * The version strings are stored as sent; nothing here parses or compares them.
	 */
	private String latestVersion = "";
	private String minimumVersion = "";
	private String provision_refresh = "";
	private String last_provision = "";
	private String timestamp = "";
	private String pushRegistryRecordPath = "";
	private String pushRegistryRemovePath = "";
	private String accountInfoPath = "";
	/**
	 * These two start as null rather than "", so a reader can tell a timeout that was never sent
	 * apart from one that was.
	 */
	private String httpConnectTimeout = null;
	private String httpReceiveTimeout = null;

	/**
	 * Seconds to wait after a call ends before its details are requested. Nothing sets it, so the
	 * caller's own fallback of 5 seconds applies while it is "".
	 */
	public String last_call_delay = "";

	/**
	 * Each list getter returns the list object itself, not a copy. Callers add to it or replace
	 * entries in place, as a test does with getApiUrls().set(0, ...), and any change is seen by
	 * every other reader.
	 */
	public ArrayList<String> getEncryptionServer() {
		return encryptionServer;
	}

	public ArrayList<String> getSipServer() {
		return sipServer;
	}

	public ArrayList<String> getCodecs() {
		return codecs;
	}

	public ArrayList<String> getBalanceUrls() {
		return balanceUrls;
	}

	public ArrayList<String> getRateUrls() {
		return rateUrls;
	}

	public ArrayList<String> getCallHistoryUrls() {
		return callHistoryUrls;
	}

	public ArrayList<String> getLastCallUrls() {
		return lastCallUrls;
	}

	public ArrayList<String> getFundUrls() {
		return fundUrls;
	}

	public ArrayList<String> getLogUrls() {
		return logUrls;
	}

	public ArrayList<String> getUpdateUrls() {
		return updateUrls;
	}

	public ArrayList<String> getSmsRateUrls() {
		return smsRateUrls;
	}

	public ArrayList<String> getSmsSendUrls() {
		return smsSendUrls;
	}

	public ArrayList<String> getGetLanguagesUrls() {
		return getLanguagesUrls;
	}

	public ArrayList<String> getGetCountriesUrls() {
		return getCountriesUrls;
	}

	public ArrayList<String> getAgentListingUrls() {
		return agentListingUrls;
	}

	public ArrayList<String> getRegisterUserUrls() {
		return registerUserUrls;
	}

	public ArrayList<String> getCallerIdGetUrls() {
		return callerIdGetUrls;
	}

	public ArrayList<String> getCallerIdRegisterUrls() {
		return callerIdRegisterUrls;
	}

	public ArrayList<String> getCallerIdActivateUrls() {
		return callerIdActivateUrls;
	}

	public ArrayList<String> getCallerIdDeactivateUrls() {
		return callerIdDeactivateUrls;
	}

	public ArrayList<String> getApiUrls() {
		return apiUrls;
	}

	/**
	 * The SIP encryption key; "" when provisioning sent none.
	 */
	public String getENCRYPTION_KEY() {
		return ENCRYPTION_KEY;
	}

	/**
	 * The setters store the value as given, with no trimming and no null check, so passing null
	 * replaces the "" default with null.
	 */
	public void setENCRYPTION_KEY(String key) {
		ENCRYPTION_KEY = key;
	}

	/**
	 * Newest app version offered, as x.y.z.
	 */
	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	/**
	 * Oldest app version still allowed, as x.y.z.
	 */
	public String getMinimumVersion() {
		return minimumVersion;
	}

	public void setMinimumVersion(String minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	/**
	 * Seconds after last_provision at which provisioning is requested again.
	 */
	public String getProvision_refresh() {
		return provision_refresh;
	}

	public void setProvision_refresh(String provision_refresh) {
		this.provision_refresh = provision_refresh;
	}

	/**
	 * Server timestamp of the last provisioning answer.
	 */
	public String getLast_provision() {
		return last_provision;
	}

	public void setLast_provision(String last_provision) {
		this.last_provision = last_provision;
	}

	/**
	 * Server timestamp of the most recent API answer.
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Each API answer overwrites this value, so only the most recent timestamp is kept.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Path added to an API URL for the push registry record request.
	 */
	public String getPushRegistryRecordPath() {
		return pushRegistryRecordPath;
	}

	public void setPushRegistryRecordPath(String path) {
		this.pushRegistryRecordPath = path;
	}

	/**
	 * Path added to an API URL for the push registry remove request.
	 */
	public String getPushRegistryRemovePath() {
		return pushRegistryRemovePath;
	}

	public void setPushRegistryRemovePath(String path) {
		this.pushRegistryRemovePath = path;
	}

	/**
	 * Path added to an API URL for the account info request.
	 */
	public String getAccountInfoPath() {
		return accountInfoPath;
	}

	public void setAccountInfoPath(String path) {
		this.accountInfoPath = path;
	}

	/**
	 * HTTP connect timeout in milliseconds, as provisioning sent it; null when it sent none.
	 */
	public String gethttpConnectTimeout() {
		// The value is returned as the raw string. A caller must check for null and then parse the
		// text to get a number.
		return httpConnectTimeout;
	}

	public void sethttpConnectTimeout(String timeout) {
		this.httpConnectTimeout = timeout;
	}

	/**
	 * HTTP receive timeout in milliseconds, as provisioning sent it.
	 */
	public void sethttpReceiveTimeout(String timeout) {
		this.httpReceiveTimeout = timeout;
	}
}
