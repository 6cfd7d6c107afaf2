/*
 * Parses a JSON certificate description into a map keyed by field name, then turns it into display
 * values and a localized warning message. The constructor walks the Fields enum and reads each key
 * with the JSON getter that matches its declared type. Strings, ints and flattened array strings
 * are stored under the same names the public getters later look up. A key that is absent or of the
 * wrong type is logged and skipped, so its getter returns its default of an empty string or 0.
 */
package com.welletro.filebrowserfull.secure;

import android.content.Context;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Certificate {
  
  /**
   * Holds a String for string and array fields and an Integer for integer fields, which is what
   * the casts in getInt and getString rely on.
   */
  private Map<String, Object> certValues;
  private Context mContext;
  private static final int ERR_SSL_UNKNOWN_CERTIFICATE_AUTHORITY = -7517;
  private static final int ERR_CERT_EXPIRED = -7606;
  
  private static final int type_string = 0;
  private static final int type_integer = 1;
  private static final int type_array = 2;
  
  private boolean isString(int type) {
    return type == type_string;
  }
  
  private boolean isArray(int type) {
    return type == type_array;
  }
  
  /**
   * Flattens the array's JSON text by stripping brackets and quotes and widening commas. For
   * example, ["CN=a","O=b"] becomes CN=a, O=b. A comma inside a value is widened too.
   */
  private String formatJSONArray(JSONArray json) {
    String dname = json.toString();
    if (!StringUtils.isEmptyOrNull(dname)) {
      dname = dname.replace("[", "").replace("]", "").replace(",", ", ")
                                .replace("\"", "").trim();
    }
    else {
      dname = "";
    }
    return dname;
  }
  
  /**
   * Each constant pairs a JSON key with a type that decides which JSONObject getter the
   * constructor uses and what kind of object is stored in certValues.
   */
  private enum Fields { 
    certErrType("certErrorType", type_integer), 
    host("host", type_string),
    certTimeErr("certTimeErr", type_integer), 
    startDate("startDate", type_string),
    endDate("endDate", type_string),
    distinguishedNames("distinguishedNames", type_array);

    String name;
    int type;
    Fields(String field, int fieldType) {
      name = field;
      type = fieldType;
    }
  }

  
  
  
  public Certificate(Context context, String json) {
    mContext = context;
    certValues = new HashMap<String, Object>();
    JSONObject jCert = null;
    try {
      jCert = new JSONObject(json);
      LogWrapper.i("JSON Certificate:" + jCert.toString());
    } catch (JSONException e) {
      LogWrapper.e("Invalid JSON string for certificate.", e);
    }
    // Without a parsed certificate the getters fall back to their defaults.
    if (jCert == null) {
      return;
    }
    String arrayValue;
    // Each field is read in its own try, so one bad key does not stop the remaining fields from
    // being stored.
    for (Fields field : Fields.values()) {
      try {
        LogWrapper.w("Field name: " + field.name); 
        if (isString(field.type)) {
          LogWrapper.w("Field value: " + jCert.getString(field.name)); 
          certValues.put(field.name, jCert.getString(field.name));
        }
        else if (isArray(field.type)) { 
          arrayValue = formatJSONArray(jCert.getJSONArray(field.name));
          certValues.put(field.name, arrayValue);
        }
        else {
          certValues.put(field.name, jCert.getInt(field.name));
        }
      } catch (JSONException e) {
        LogWrapper.w("Failed to get key value pair for " + field.name, e);
        e.printStackTrace();
      }
    }
  }
  
  private int getInt(String field, int defaultValue) {
    // A key that was never stored yields null and so the default. The cast holds because integer
    // fields were stored through getInt.
    Integer value = (Integer) certValues.get(field);
    return value != null ? value.intValue() : defaultValue;
  }
  
  private String getString(String field, String defaultValue) {
    String value = (String) certValues.get(field);
    return value != null ? value : defaultValue;
  }
  
  public String getHost() {
    return getString(Fields.host.name, "");
  }
  
  public String getStartDate() {
    return getString(Fields.startDate.name, "");
  }
  
  public String getEndDate() {
    return getString(Fields.endDate.name, "");
  }
  
  public String getDistinguishedNames() {
    return getString(Fields.distinguishedNames.name, "");
  }

  public boolean isExpired() {
    // A missing certTimeErr reads as 0, so this is true only when the stored value equals
    // ERR_CERT_EXPIRED.
    Integer expiredErrCode = getInt(Fields.certTimeErr.name, 0);
    return expiredErrCode == ERR_CERT_EXPIRED;
  }
  public String getMessage() {
    StringBuilder warning = new StringBuilder();
    Integer certErr = getInt(Fields.certErrType.name, 0);
    Integer timeErr = getInt(Fields.certTimeErr.name, 0);

    /*
     * Display relative warnings regarding the certificate errors. More than one
     * error can be reported on an expired, self signed, certificate.
     */
    if (certErr == ERR_SSL_UNKNOWN_CERTIFICATE_AUTHORITY) {
      warning.append(mContext.getResources().getString(
                     R.string.cert_warning_not_trusted));
    }
    else if (certErr != null) {
      LogWrapper.e("Unhandled certificate error type!");
    }

    if (timeErr == ERR_CERT_EXPIRED) {
      warning.append(mContext.getResources().getString(
                     R.string.cert_warning_expired));
    }
    else if (timeErr != null) {
      LogWrapper.e("Unhandled certificate timestamp error.");
    }
    
    String message;
    // If neither known code matched, the untrusted warning is used, so the message is never empty.
    // If both matched, the two strings are joined with no separator.
    if (warning.length() > 0) {
      message = warning.toString();
    }
    else {
      LogWrapper.w("Displaying default untrusted certificate message.");
      message = mContext.getResources().getString(R.string.cert_warning_not_trusted);
    }

    return message;
  }
}
