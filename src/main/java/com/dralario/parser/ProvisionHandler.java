/*
 * Reads a provisioning XML response through SAX callbacks and spreads its values into the shared
 * APIBean instance and the default SharedPreferences. startElement clears the text buffer and, for
 * each known section element, raises that section's flag and resets the log counter. characters
 * appends text to currentValue. endElement checks the closing element's name against the raised
 * flags to decide where the text goes, then lowers a section's flag when that section closes. The
 * bean field is set only when a <provision> element starts, so values in other sections rely on
 * one having opened first, and the provision counter is never reset, so each handler instance fits
 * one document.
 */
package com.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dralario.util.APIBean;
import com.dralario.util.MyLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProvisionHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	Context context;
	/**
	 * Set on each start tag and cleared at any end tag; characters() captures text only while it
	 * is true.
	 */
	Boolean currentElement = false;
	/**
	 * Holds the text captured since the last start tag, which empties it, so an element with no
	 * text of its own reads as "".
	 */
	String currentValue = null;
	/**
	 * Assigned from APIBean.getInstance() at each <provision> start tag; most branches in
	 * endElement read it, so they depend on that start tag having come earlier in the document.
	 */
	APIBean bean;

	/**
	 * The context is kept only to reach the default SharedPreferences when auth and provision URLs
	 * are written.
	 */
	public ProvisionHandler(Context con)
	{
		context=con;
		  
	}
	
	/**
	 * Index used only in log messages: most section start tags reset it to 0 and each stored URL,
	 * server or download adds one, so the second <url> inside <balance> logs as 1.
	 */
	int count=0;
	/**
	 * Counts <provision> start tags for the life of this instance; only the start tag met while it
	 * is 1, the second one, raises provision_tag, so if two arrive, only URLs and refresh after
	 * the second are taken.
	 */
	int provision_count =0;
	
	/**
	 * Stays null until the second <provision> start sets it to "", after which endElement appends
	 * each URL followed by "~~~~".
	 */
	public String provision_url;
	/**
	 * Joined auth URLs, each followed by "~~~~"; the running string is what gets stored in
	 * preferences.
	 */
	public String auth_url = "";
	

	/**
	 * Each flag is true from its section's start tag until its end tag; if sections nest, several
	 * can be true together and one child end tag then feeds each of them.
	 */
	public boolean provision_tag=false;
	public boolean encryption_tag=false;
	public boolean sip_tag=false;
	public boolean auth_tag=false;
	public boolean balance_tag=false;
	public boolean destination_rate_tag=false;
	public boolean call_history_tag=false;
	public boolean last_call_tag=false;
	public boolean funding_tag=false;
	public boolean logfile_tag=false;
	public boolean update_tag=false;
	public boolean about_tag=false;
	public boolean faq_tag=false;
	public boolean sms_rate_tag=false;
	public boolean sms_send_tag=false;
	public boolean countries_tag=false;
	public boolean languages_tag=false;
	public boolean agents_tag=false;
	public boolean register_user_tag=false;
	public boolean cid_get_tag=false;
	public boolean cid_register_tag=false;
	public boolean cid_activate_tag=false;
	public boolean cid_deactivate_tag=false;
	public boolean http_tag = false;
    public boolean api_tag = false;
    public boolean push_registry_record_tag = false;
    public boolean push_registry_remove_tag = false;
    public boolean account_info_tag = false;
	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// The buffer is cleared only here and capture stops at any end tag, so a parent's end tag
		// still sees its last child's text, e.g. </sip> right after <codec>PCMU</codec> reads
		// "PCMU".
		currentElement = true;
		currentValue = "";

	       
		if (localName.equals("provision"))
		{
			bean = APIBean.getInstance();
			// The first <provision> start only fetches the bean; the second also raises
			// provision_tag and empties provision_url; a third or later start does neither.
			if(provision_count == 1)
			{
				provision_tag = true;
				provision_url = "";
				count=0;
			}
			provision_count++;
		}
		else if(localName.equals("encryption"))
		{
			MyLog.i("encryption tag "+count, "started");
			encryption_tag = true;
			count=0;
		}
		else if(localName.equals("sip"))
		{
			sip_tag = true;
			// auth_url starts empty and is cleared again only when <sip> starts, not when <auth>
			// starts.
			auth_url="";
			count=0;
		}
		else if(localName.equals("auth"))
		{
			auth_tag = true;
			count=0;
			
		}
	else if(localName.equals("balance"))
	{
		balance_tag = true;
		count=0;
		
	}
	else if(localName.equals("destination_rate"))
	{
		destination_rate_tag = true;
		count=0;
		
	}
	else if(localName.equals("call_history"))
	{
		call_history_tag = true;
		count=0;
		
	}else if(localName.equals("last_call"))
	{
		last_call_tag = true;
		count=0;
		
	
	}else if(localName.equals("funding"))
	{
		funding_tag = true;
		count=0;
		
	}else if(localName.equals("logfile"))
	{
		logfile_tag = true;
		count=0;
		
	}else if(localName.equals("update"))
	{
		update_tag = true;
		count=0;
		
	}else if(localName.equals("about"))
	{
		about_tag = true;
		MyLog.i("about tag started", "abt........");
		count=0;
		
	}
	else if(localName.equals("faq"))
	{
		faq_tag = true;
		MyLog.i("faq tag started", "faq........");
		count=0;
		
	
	}else if( localName.equals( "sms_rate" ) )
	{
		sms_rate_tag = true;
		MyLog.i("DEVTEST", "sms_rate tag");
		count=0;
		
	}else if( localName.equals( "sms_send" ) )
	{
		sms_send_tag = true;
		MyLog.i("DEVTEST", "sms_send tag");
		count=0;
	}else if( localName.equals( "getcountries" ) )
	{
		countries_tag=true;
		MyLog.i("DEVTEST", "countries tag");
		count=0;
	}else if( localName.equals( "getlanguages" ) )
	{
		languages_tag=true;
		MyLog.i("DEVTEST", "languages tag");
		count=0;
	}else if( localName.equals( "agent_listing" ) )
	{
		agents_tag=true;
		MyLog.i("DEVTEST", "agent_listing tag");
		count=0;
	}else if( localName.equals( "register_user" ) )
	{
		register_user_tag=true;
		count=0;
	}else if( localName.equals( "cid_get" ) )
	{
		cid_get_tag=true;
		count=0;
	}else if( localName.equals( "cid_register" ) )
	{
		cid_register_tag=true;
		count=0;
	}else if( localName.equals( "cid_activate" ) )
	{
		cid_activate_tag=true;
		count=0;
	}else if( localName.equals( "cid_deactivate" ) )
	{
		cid_deactivate_tag=true;
		count=0;
	}else if(localName.equals("http"))
	{
		// Unlike most sections, http, push_registry_record, push_registry_remove and account_info
		// leave count as it is, since they hold single values rather than numbered lists.
		http_tag = true;
	}else if(localName.equals("api"))
	{
		api_tag = true;
		count=0;
	}else if(localName.equals("push_registry_record"))
	{
		push_registry_record_tag = true;
	}else if(localName.equals("push_registry_remove"))
	{
		push_registry_remove_tag = true;
	}else if(localName.equals("account_info"))
	{
		account_info_tag = true;
	}
		

                             
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;

		
		// Each check below is a separate if, not else-if, so one end tag is tested against every
		// section and can be stored in more than one place when flags overlap; child names match
		// ignoring case.
		if (localName.equalsIgnoreCase("server") && encryption_tag) {
			MyLog.i("encryption url "+count, currentValue);
			// Servers are appended, so repeated <server> elements build a list on the bean in
			// document order.
			bean.getEncryptionServer().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("key") && encryption_tag) {
			MyLog.i("encryption key "+count, "received");
			// A later <key> inside an encryption section replaces an earlier one.
			bean.setENCRYPTION_KEY(currentValue);
		}
		
		if (localName.equalsIgnoreCase("server") && sip_tag) {
			MyLog.i("sip url "+count, currentValue);
			bean.getSipServer().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("codec") && sip_tag) {
			MyLog.i("sip url "+count, currentValue);
			
			// A space-separated list is split into single codecs, e.g. "PCMU PCMA G729" adds three
			// entries; two spaces in a row make String.split yield an empty entry that is added
			// too.
			if(currentValue.contains(" "))
			{
				String[] arr = currentValue.split(" ");
				
				for(int i=0;i<arr.length;i++)
				{
					bean.getCodecs().add(arr[i]);
				}
				
			}else
			{
				bean.getCodecs().add(currentValue);
			}
			
			
		}
		if (localName.equalsIgnoreCase("url") && auth_tag) {
			
			// The whole joined string, not just the new URL, is rewritten under auth_key_url at
			// each <url>, e.g. after a and b it holds "a~~~~b~~~~"; commit() writes before parsing
			// continues.
			auth_url = auth_url + currentValue + "~~~~" ;
			MyLog.i("auth url "+count, auth_url);
			SharedPreferences.Editor prefsPrivateEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefsPrivateEdit.putString("auth_key_url", auth_url);
            prefsPrivateEdit.commit();
			count++;
		}
		
		
		
		if (localName.equalsIgnoreCase("url") && provision_tag) {
			MyLog.i("provision url "+count, currentValue);
	
			// Same joining as for auth, stored under provision_key_url; the string is reset only
			// when the second <provision> start raises provision_tag.
			provision_url = provision_url + currentValue + "~~~~" ;
			MyLog.i("provision url "+count, provision_url);
			
			SharedPreferences.Editor prefsPrivateEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefsPrivateEdit.putString("provision_key_url", provision_url);
            prefsPrivateEdit.commit();
            
			count++;
		}
		
		// Refresh is taken only while provision_tag is set, that is, inside the second
		// <provision>.
		if (localName.equalsIgnoreCase("refresh") && provision_tag) {
			
		
		APIBean.getInstance().setProvision_refresh(currentValue);
		
	}
		
		// URLs in each of these sections are appended to that section's list on the bean in
		// document order.
		if (localName.equalsIgnoreCase("url") && balance_tag) {
			MyLog.i("balance url "+count, currentValue);
			bean.getBalanceUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && destination_rate_tag) {
			MyLog.i("destination_rate url "+count, currentValue);
			bean.getRateUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && call_history_tag) {
			MyLog.i("call_history url "+count, currentValue);
			bean.getCallHistoryUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && last_call_tag) {
			MyLog.i("last_call url "+count, currentValue);
			bean.getLastCallUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && funding_tag) {
			MyLog.i("funding url "+count, currentValue);
			bean.getFundUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && logfile_tag) {
			MyLog.i("log url "+count, currentValue);
			bean.getLogUrls().add(currentValue);
			count++;
		}
		
		
		if (localName.equalsIgnoreCase("latest_version") && update_tag) {
			MyLog.i("latest_version "+count, currentValue);
			bean.setLatestVersion(currentValue);
		}
		
		if (localName.equalsIgnoreCase("minimum_version") && update_tag) {
			bean.setMinimumVersion(currentValue);
			MyLog.i("minimum_version "+count, currentValue);
		}
		
		if (localName.equalsIgnoreCase("download") && update_tag) {
			MyLog.i("download url "+count, currentValue);
			bean.getUpdateUrls().add(currentValue);
			count++;
		}
		
		// About and FAQ content is only logged and counted; nothing is kept on the bean.
		if (localName.equalsIgnoreCase("content") && about_tag) {
			MyLog.i("content", "content");
			MyLog.i("about url "+count, "****"+currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("content") && faq_tag) {
			MyLog.i("faq url "+count, currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && sms_rate_tag) {
			MyLog.i("sms rate url "+count, currentValue);
			bean.getSmsRateUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && sms_send_tag) {
			MyLog.i("sms send url "+count, currentValue);
			bean.getSmsSendUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && languages_tag) {
			MyLog.i("get languages url "+count, currentValue);
			bean.getGetLanguagesUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && countries_tag) {
			MyLog.i("get countries "+count, currentValue);
			bean.getGetCountriesUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && agents_tag) {
			MyLog.i("agent listing "+count, currentValue);
			bean.getAgentListingUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && register_user_tag) {
			MyLog.i("register user "+count, currentValue);
			bean.getRegisterUserUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && cid_get_tag) {
			MyLog.i("get caller id "+count, currentValue);
			bean.getCallerIdGetUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && cid_register_tag) {
			MyLog.i("get caller id "+count, currentValue);
			bean.getCallerIdRegisterUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && cid_activate_tag) {
			MyLog.i("get caller id "+count, currentValue);
			bean.getCallerIdActivateUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("url") && cid_deactivate_tag) {
			MyLog.i("get caller id "+count, currentValue);
			bean.getCallerIdDeactivateUrls().add(currentValue);
			count++;
		}
		if (localName.equalsIgnoreCase("url") && api_tag) {
			MyLog.i("api Urls "+count, currentValue);
			bean.getApiUrls().add(currentValue);
			count++;
		}
		
		if (localName.equalsIgnoreCase("path") && push_registry_record_tag) {
			MyLog.i("push registry record path ", currentValue);
			bean.setPushRegistryRecordPath(currentValue);
		}
		
		if (localName.equalsIgnoreCase("path") && push_registry_remove_tag) {
			MyLog.i("push registry remove path ", currentValue);
			bean.setPushRegistryRemovePath(currentValue);
		}
		
		if (localName.equalsIgnoreCase("path") && account_info_tag) {
			MyLog.i("account info path ", currentValue);
			bean.setAccountInfoPath(currentValue);
		}
		//last timestamp saving......
		if (localName.equalsIgnoreCase("api_timestamp")) {
			MyLog.i("api_timestamp", currentValue);
			// Tested under no section flag, so an api_timestamp at any depth sets the
			// last-provision value and a later one replaces it; api_code and api_message are only
			// logged.
			APIBean.getInstance().setLast_provision(currentValue);
		}else if (localName.equalsIgnoreCase("api_code")) {
			MyLog.i("api_code", currentValue);
		}else if (localName.equalsIgnoreCase("api_message")) {
			MyLog.i("api_message", currentValue);
		}

		// This chain is else-if, so only one branch runs per end tag; connect_timeout and
		// receive_timeout are read here only while http_tag is set.
		if(localName.equals("provision"))
		{
			provision_tag = false;
		}else if(localName.equals("encryption"))
		{
			encryption_tag = false;
		}else if(localName.equals("sip"))
		{
			sip_tag = false;
		}else if(localName.equals("auth"))
		{
			auth_tag = false;
		}
		else if(localName.equals("balance"))
		{
			balance_tag = false;
			
		}
		else if(localName.equals("destination_rate"))
		{
			destination_rate_tag = false;
			
		}
		else if(localName.equals("call_history"))
		{
			call_history_tag = false;
			
		}else if(localName.equals("last_call"))
		{
			last_call_tag = false;
			
		}else if(localName.equals("funding"))
		{
			funding_tag = false;
			
		}else if(localName.equals("logfile"))
		{
			logfile_tag = false;
			
		}else if(localName.equals("update"))
		{
			update_tag = false;
			
		}else if(localName.equals("sms_rate"))
		{
			sms_rate_tag = false;
			
		}else if(localName.equals("sms_send"))
		{
			sms_send_tag = false;
			
		}else if(localName.equals("getcountries"))
		{
			countries_tag = false;
			
		}else if(localName.equals("getlanguages"))
		{
			languages_tag = false;
			
		}else if(localName.equals("agent_listing"))
		{
			agents_tag = false;
			
		}else if(localName.equals("register_user"))
		{
			register_user_tag = false;
			
		}else if(localName.equals("cid_get"))
		{
			cid_get_tag = false;
			
		}else if(localName.equals("cid_register"))
		{
			cid_register_tag = false;
			
		}else if(localName.equals("cid_activate"))
		{
			cid_activate_tag = false;
			
		}else if(localName.equals("cid_deactivate"))
		{
			cid_deactivate_tag = false;
			
		}else if(localName.equals("about"))
		{
			about_tag = false;
			
			
		}else if(localName.equals("faq"))
		{
			MyLog.i("faq tag ", "end");
		}else if(localName.equals("connect_timeout") && http_tag)
		{
			// Timeouts are handed over as raw text; no number is parsed here.
			bean.sethttpConnectTimeout(currentValue);
		}else if(localName.equals("receive_timeout") && http_tag)
		{
			bean.sethttpReceiveTimeout(currentValue);
		}else if(localName.equals("http") && http_tag)
		{
			MyLog.i("http tag", "end");
			http_tag = false;
		}else if(localName.equals("api") && api_tag)
		{
			api_tag = false;
		}else if(localName.equals("push_registry_record") && push_registry_record_tag)
		{
			push_registry_record_tag = false;
		}else if(localName.equals("push_registry_remove") && push_registry_remove_tag)
		{
			push_registry_remove_tag = false;
		}else if(localName.equals("account_info") && account_info_tag)
		{
			account_info_tag = false;
		}




		
		
		
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// SAX may split one element's text across several calls; every chunk is added. Text after
		// an end tag is never captured.
		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);
		}

	}



}
