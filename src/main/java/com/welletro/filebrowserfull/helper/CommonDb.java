package com.welletro.filebrowserfull.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Key/value store for app-wide settings in the "common" module. The static helpers build a new
 * instance on each call and are synchronized on the class, so they run one at a time.
 */
public class CommonDb extends DatabaseValidatingDao {

	public static final String WYSE_LICENSE = "License";
	public static final String WYSE_LICENSE_UID = "License UID";
	public static final String WYSE_LICENSE_AUTH_TOKEN = "License Token";
	public static final String WYSE_LICENSE_EMAIL = "License Email";

	public static final String GOOGLE_MANUAL_LOGIN_STATUS = "Google Manual Login Status";
	public static final String GOOGLE_USERNAME = "Google Username";
	public static final String GOOGLE_PASSWORD = "Google Password";

	public static final int RATE_APP_PROMPT = 0;
	public static final int RATE_APP_REMIND = 1;
	public static final int RATE_APP_FORGET = 2;
	public static final String RATE_APP = "Rate app";

	public static final String RATE_CONNECTIONS_LOOP = "Rate Connections Loop";

	public static final String SHOW_FEATURES = "Show New Features";

	public static final String STATUS_BAR_ENABLED = "Status Bar Enabled";

	public static final String TP_COMPACT = "TP Compact";

	public static final String SSL_CERT_ACCEPT = "SSL Cert Accept";

	public static final String STATS_ENABLED = "Stats Enabled";

	public static final String LAST_SERVER_MESSAGE_ID = "Last Server Message Id";

	public static final String SOUND_QUALITY = "Sound Quality";

	/**
	 * Fallbacks for the typed getters when a read fails; the getter also writes the fallback back,
	 * so the next read finds it. This is a Hashtable, so keys and values can't be null.
	 */
	public static final Map<String, Object> defaultValues;

	static {
		defaultValues = new Hashtable<String, Object>();
		setDefaultValue(STATS_ENABLED, false);
		setDefaultValue(SSL_CERT_ACCEPT, 0);
		setDefaultValue(TP_COMPACT, 1);

		setDefaultValue(SOUND_QUALITY, 3);

		// If reading RATE_APP fails, REMIND is used rather than PROMPT, so rateApp stays false
		// until PROMPT is stored.
		setDefaultValue(RATE_APP, RATE_APP_REMIND);

		setDefaultValue(RATE_CONNECTIONS_LOOP, 1);

		setDefaultValue(SHOW_FEATURES, 0);

		setDefaultValue(LAST_SERVER_MESSAGE_ID, 0);
	}

	private static synchronized void setDefaultValue(String key, Object value) {
		defaultValues.put(key, value);
	}

	private DatabaseManager manager;

	public CommonDb(DatabaseManager manager) {
		this.manager = manager;
	}

	@Override
	public DatabaseManager getDatabaseManager() {
		return manager;
	}

	@Override
	public String getModuleName() {
		return "common";
	}

	@Override
	public int getSchemaVersion() {
		// updateSchema is empty, so there are no steps between schema versions yet.
		return 1;
	}

	@Override
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
	}

	/**
	 * Unlike the Context overload, this one logs and swallows any failure, so the value may not be
	 * saved.
	 */
	public static synchronized void setKeyValueString(String key, String value){
		try {
			CommonDb db = new CommonDb(DatabaseManager.getInstance());
			db.setKeyValue(key,value);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * This method sets a string in the given key
	 * @param context Context to retrieve the string from
	 * @param key The key to be saved
	 * @param value The value that the key will have
	 */
	public static synchronized void setKeyValueString(Context context, String key, String value){
		CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
		db.setKeyValue(key, value);
	}

	/**
	 * Returns null on any failure and does not consult defaultValues, unlike the Context overload.
	 */
	public static synchronized String getKeyValueString(String key)
	{
		try {
			CommonDb db = new CommonDb(DatabaseManager.getInstance());
			return db.getKeyValue(key);
		} catch (Exception e){
			LogWrapper.e("Failed to get item in CommonDb with key '" + key + "', returning null.");
			LogWrapper.exception(e);
			return null;
		}
	}

	/**
	 * This method returns a saved string in the given key
	 * @param context Context to retrieve the string from
	 * @param key The key of the string that should be retrieved
	 */
	public static synchronized String getKeyValueString(Context context, String key)
	{
		// On failure, uses the key's entry in defaultValues if it has one, saving it first so
		// later reads succeed.
		try {
			CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
			return db.getKeyValue(key);
		} catch (Exception e){
			if (defaultValues.containsKey(key)) {
				String dval = (String)defaultValues.get(key);
				setKeyValueString(context, key, dval);
				LogWrapper.w("Setting default value of key '" + key + "' to default value '" + dval + "'");
				return (String) defaultValues.get(key);
			}
			else {
				LogWrapper.e("Failed to get item in CommonDb with key '" + key + "', returning null.");
				LogWrapper.exception(e);
				return null;
			}
		}
	}

	/**
	 * This method returns a saved string in the given key
	 * @param context Context to retrieve the string from
	 * @param key The key of the string that should be retrieved
	 * @param defaultVal 	The value that should be returned if no value is stored.
	 */
	public static synchronized String getKeyValueString(Context context, String key, String defaultVal) {

		// defaultVal applies only when the lookup yields null; a stored empty string is returned
		// as is.
		String value = getKeyValueString(context, key);
		return value == null ? defaultVal : value;
	}

	/**
	 * This method sets an int in the given key
	 * @param context Context to retrieve the int from
	 * @param key The key to be saved
	 * @param value The value that the key will have
	 */
	public static synchronized void setKeyValueInt(Context context, String key, Integer value){
		CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
		db.setKeyValue(key, value.toString());
	}

	public static synchronized void setKeyValueInt(String key, Integer value){
		try {
			CommonDb db = new CommonDb(DatabaseManager.getInstance());
			db.setKeyValue(key, value.toString());
		} catch (Exception e){
			LogWrapper.e("Failed to set key " + key + "with value " + value);
			LogWrapper.exception(e);
		}
	}

	public static synchronized Integer getKeyValueInt(Context context, String key)
	{
		try {
			CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
			// Integer.valueOf throws on a null or non-numeric value, which lands in the catch.
			// Example: a stored "abc" for SOUND_QUALITY returns 3 and overwrites the row with "3".
			return Integer.valueOf(db.getKeyValue(key));
		} catch (Exception e){
			if (defaultValues.containsKey(key)) {
				int dval = (Integer)defaultValues.get(key);
				LogWrapper.w("Setting default value of key '" + key + "' to default value '" + dval + "'");
				setKeyValueInt(context, key, dval);
				return (Integer)defaultValues.get(key);
			}
			else {
				LogWrapper.e("Failed to get item in CommonDb with key '" + key + "', returning null.");
				LogWrapper.exception(e);
				return null;
			}
		}
	}

	public static synchronized Integer getKeyValueInt(String key)
	{
		try {
			CommonDb db = new CommonDb(DatabaseManager.getInstance());
			return Integer.valueOf(db.getKeyValue(key));
		} catch (Exception e){
			if (defaultValues.containsKey(key)) {
				int dval = (Integer)defaultValues.get(key);
				LogWrapper.w("Setting default value of key '" + key + "' to default value '" + dval + "'");
				setKeyValueInt(key, dval);
				return (Integer)defaultValues.get(key);
			}
			else {
				LogWrapper.e("Failed to get item in CommonDb with key '" + key + "', returning null.");
				LogWrapper.exception(e);
				return null;
			}
		}
	}

	/**
	 * This method returns a saved int in the given key
	 * @param context Context to retrieve the int from
	 * @param key The key of the int that should be retrieved
	 * @param defaultVal 	The value that should be returned if no value is stored.
	 */
	public static synchronized Integer getKeyValueInt(Context context, String key, int defaultVal){
		// Only this overload guarantees a non-null result; the two-argument one can still return
		// null.
		Integer value = getKeyValueInt(context, key);
		return value != null ? value : defaultVal;
	}

	/**
	 * This method sets a Boolean in the given key
	 * @param context Context to retrieve the Boolean from
	 * @param key The key to be saved
	 * @param value The value that the key will have
	 */
	public static synchronized void setKeyValueBool(Context context, String key, Boolean value){
		CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
		db.setKeyValue(key, value.toString());
	}

	/**
	 * This method returns a saved Boolean in the given key
	 * @param context Context to retrieve the Boolean from
	 * @param key The key of the Boolean that should be retrieved
	 */
	public static synchronized Boolean getKeyValueBool(Context context, String key)
	{
		try {
			CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
			// A null from the store is passed through so the three-argument overload can apply its
			// default. Boolean.valueOf reads anything other than "true" (any case) as false, not
			// as the default.
			return db.getKeyValue(key) == null ? null : Boolean.valueOf(db.getKeyValue(key));
		} catch (Exception e){
			if (defaultValues.containsKey(key)) {
				boolean dval = (Boolean)defaultValues.get(key);
				LogWrapper.w("Setting default value of key '" + key + "' to default value '" + dval + "'");
				setKeyValueBool(context, key, dval);
				return (Boolean)defaultValues.get(key);
			}
			else {
				LogWrapper.e("Failed to get item in CommonDb with key '" + key + "', returning null.");
				LogWrapper.exception(e);
				return null;
			}
		}
	}

	/**
	 * This method returns a saved Boolean in the given key
	 * @param context Context to retrieve the Boolean from
	 * @param key The key of the Boolean that should be retrieved
	 * @param defaultVal The value that should be returned if no value is stored.
	 */
	public static synchronized Boolean getKeyValueBool(Context context, String key, Boolean defaultVal){
		Boolean value = getKeyValueBool(context, key);
		return value == null ? defaultVal : value; 
	}

	public static boolean rateApp(Context con){
		// The PROMPT fallback is reached only if the read returns null. A failed read first gets
		// REMIND from defaultValues.
		return AppUtils.canBeRated() && getKeyValueInt(con, RATE_APP, RATE_APP_PROMPT) == RATE_APP_PROMPT;
	}

	public static String getClientCompanionKey() {
		// Created once and stored, so later calls return the same random UUID. An empty stored
		// value counts as absent and is replaced.
		String ckey = getKeyValueString("companionKey");
		if (StringUtils.isEmptyOrNull(ckey)) {
			ckey = UUID.randomUUID().toString();
			CommonDb.setKeyValueString("companionKey", ckey);
		}
		return ckey;
	}
}
