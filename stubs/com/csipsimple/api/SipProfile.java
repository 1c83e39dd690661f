// Stand-in for the SIP engine the app links (not the real engine): a SIP account and the provider URIs and columns it is kept under.
package com.csipsimple.api;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Holds a SIP account as its column values for the provider's accounts table. This stub carries
 * only part of the SIP library's account fields, so getDbContentValues writes fewer columns than
 * the library's profile does.
 */
public class SipProfile {

	public static final long INVALID_ID = -1;

	public static final String AUTHORITY = "com.csipsimple.db";
	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	public static final String ACCOUNTS_STATUS_TABLE_NAME = "accounts_status";

	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");
	public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_STATUS_TABLE_NAME);
	public static final Uri ACCOUNT_STATUS_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_STATUS_TABLE_NAME + "/");

	// Columns of the accounts table
	public static final String FIELD_ID = "id";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_REG_USE_PROXY = "reg_use_proxy";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_REG_TIMEOUT = "reg_timeout";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_CONTACT_REWRITE_METHOD = "contact_rewrite_method";
	public static final String FIELD_PRIORITY = "priority";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_TRANSPORT = "transport";
	public static final String FIELD_RTP_PORT = "rtp_port";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_PUBLISH_ENABLED = "publish_enabled";
	public static final String FIELD_MWI_ENABLED = "mwi_enabled";

	/** Separator of the proxies kept in the single proxy column. */
	public static final String PROXIES_SEPARATOR = "|";

	public long id = INVALID_ID;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public int reg_use_proxy;
	public String[] proxies;
	public String data;
	public int datatype;
	public int reg_timeout;
	public boolean active;
	public int contact_rewrite_method;
	public int priority;
	public String realm;
	public int transport;
	public int rtp_port;
	public String username;
	public int publish_enabled;
	public boolean mwi_enabled;

	/**
	 * Returns the profile as the column values of the accounts table. The id is left out while it
	 * is INVALID_ID, so an insert lets the database choose it.
	 */
	public ContentValues getDbContentValues() {
		ContentValues values = new ContentValues();
		if (id != INVALID_ID) {
			values.put(FIELD_ID, id);
		}
		values.put(FIELD_DISPLAY_NAME, display_name);
		values.put(FIELD_ACC_ID, acc_id);
		values.put(FIELD_REG_URI, reg_uri);
		values.put(FIELD_REG_USE_PROXY, reg_use_proxy);
		values.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		values.put(FIELD_DATA, data);
		values.put(FIELD_DATATYPE, datatype);
		values.put(FIELD_REG_TIMEOUT, reg_timeout);
		values.put(FIELD_ACTIVE, active);
		values.put(FIELD_CONTACT_REWRITE_METHOD, contact_rewrite_method);
		values.put(FIELD_PRIORITY, priority);
		values.put(FIELD_REALM, realm);
		values.put(FIELD_TRANSPORT, transport);
		values.put(FIELD_RTP_PORT, rtp_port);
		values.put(FIELD_USERNAME, username);
		values.put(FIELD_PUBLISH_ENABLED, publish_enabled);
		values.put(FIELD_MWI_ENABLED, mwi_enabled);
		return values;
	}
}
