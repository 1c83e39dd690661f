package com.dralario.util;

/**
 * Build-time switches and names shared by the whole app.
 */
public class Constants {

	/**
	 * When true, the "-CALL" trace lines (method name and thread id) are written to the log.
	 */
	public static final boolean CALL_TRACE_ENABLED = false;

	/**
	 * Brand name in lower case. It is the custom IM protocol stored on contacts for brand
	 * accounts and the brand parameter of API requests; callers compare lower-cased protocols and
	 * labels with it.
	 */
	public static final String BRAND_NAME = "1legcall";

	// ===========================================================
	// Feature flags: a disabled feature has its button hidden.
	// ===========================================================

	/** Sign up button on the login screen. */
	public static final boolean ENABLE_SIGNUP = true;

	/** My Plan button of the More tab and the My Plan tip in the welcome dialog. */
	public static final boolean ENABLE_MYPLAN = true;

	/** Settings button of the More tab. */
	public static final boolean ENABLE_SETTINGS = true;

	/** SMS button of the More tab. */
	public static final boolean ENABLE_SMS = true;

	/** Rate check button of the More tab; it has no screen, so it stays hidden. */
	public static final boolean ENABLE_RATE_CHECK = false;

	/** About button of the More tab. */
	public static final boolean ENABLE_ABOUT = true;

	/** FAQ button of the More tab. */
	public static final boolean ENABLE_FAQ = true;

	/** Logout button of the More tab. */
	public static final boolean ENABLE_LOGOUT = true;

	/** Account button of the settings screen; it has no screen, so it stays hidden. */
	public static final boolean ENABLE_ACCT_INFO = false;

	/** Caller ID button of the settings screen. */
	public static final boolean ENABLE_CID = true;

	/** Issue ticket button of the settings screen; it has no screen, so it stays hidden. */
	public static final boolean ENABLE_ISSUE_TICKETING = false;

	/** Recharge button of the Funds tab. */
	public static final boolean ENABLE_RECHARGE = true;

	/** Find agents button of the Funds tab; it has no screen, so it stays hidden. */
	public static final boolean ENABLE_FIND_AGENTS = false;

	/** How To Buy button of the Funds tab. */
	public static final boolean ENABLE_HOW_TO_BUY = true;

	/**
	 * Voucher account and PIN fields of the recharge screen. The recharge request sends only the
	 * coupon, so they stay hidden.
	 */
	public static final boolean ENABLE_FUND_VOUCHER = false;
}
