/*
 * Holds a user account record, sends it to the registration service and stores it on the device.
 * submit starts a Submition thread that posts the email, display name, app and device details
 * through HttpUtil. The thread parses the JSON reply back into this same object with
 * fromJSONString, then reports the mapped WSErrorCodes to the SubmissionCallback on that
 * background thread. persist saves the record string to the private "account" preferences under
 * "info". retrieve rebuilds a form from that string, falling back to a BLANK_USER error record
 * when nothing was saved.
 */
package com.welletro.filebrowserfull.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONNode;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationForm extends JSONNode {
    /**
     * Request headers for submission. Only the six-argument constructor sets it, and Submition
     * reads its params.
     */
    private XAuthHeader header;

    public String authenticatedBy;
    public String appName;
	// First-level response
	public long creationDate;
	public String deviceId;
	public String displayName;
	public String email;
	public long forgotPasswordDate;
	public String id;
	public String password;
	public boolean subscribed;
	public long subscriptionEndDate;
	public String username;
	public boolean verified;

	// Error details
	public int errorCode;
	/**
	 * Set from the reply's error field only when the code is neither OK nor
	 * USER_ALREADY_REGISTERED; it is empty if that field is missing.
	 */
	public String errorMessage;

    // Subscription limits
    public int computerCount = 1;
    /**
     * The starting limits equal the DEFAULT_ constants below, and fromJSONString falls back to
     * those constants when a successful reply omits a limit.
     */
    public long uploadSize = 26214400;
    public long storageSize = 25000000000L;
    public static final int DEFAULT_COMPUTER_COUNT = 1;
    public static final long DEFAULT_UPLOAD_SIZE = 26214400;
    public static final long DEFAULT_CLOUD_BIN_SIZE = 25000000000L;

    private Context context;

    class Submition extends Thread {
        final static String enc = "UTF-8";
        SubmissionCallback mSubmitter;

        public Submition(SubmissionCallback submitter) {
            super("Submition");
            mSubmitter = submitter;
        }

        @Override
        public void run() {
            try {
                // Uses the same host choice as DynamicHost, picking the prc host or the default
                // one by locale country.
                String urlString = DynamicHost.baseUrl() + context.getString(R.string.register_user_url);
                LogWrapper.d("sending form to " + urlString);
                HttpUtil http = new HttpUtil(urlString);
                http.setHeader(header.params);
                ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(new Pair<String, String>("email", RegistrationForm.this.email));
                params.add(new Pair<String, String>("displayName", RegistrationForm.this.displayName));
                params.add(new Pair<String, String>("authenticatedBy", authenticatedBy));
                params.add(new Pair<String, String>("appName", appName));
                params.add(new Pair<String, String>("OS", "Android"));
                // Sends the SDK level as text, e.g. "23".
                params.add(new Pair<String, String>("version", "" + Build.VERSION.SDK_INT));
                params.add(new Pair<String, String>("model", Build.MODEL));
                params.add(new Pair<String, String>("carrier", Build.BRAND));
                // With a null postbody, only the form-encoded params are sent, and HttpUtil sets
                // neither Content-Length nor Content-Type. If reading the reply fails, post
                // returns an empty string, which fromJSONString cannot parse.
                String data = http.post(params, null);
                LogWrapper.d("form returned to " + data);
                // Overwrites this form's own fields, so the callback sees the server's values.
                RegistrationForm.this.fromJSONString(data);
                LogWrapper.d("form serialized to " + RegistrationForm.this.toString());
                // Codes not listed in WSErrorCodes map to UNKNOWN_ERROR. The callback runs on this
                // worker thread, not on the thread that called submit.
                mSubmitter.onSubmitProcessed(WSErrorCodes.forCode(errorCode));
            } catch (SocketTimeoutException ste) {
                LogWrapper.e("registration socket timeout!");
                mSubmitter.onSubmitProcessed(WSErrorCodes.UNKNOWN_ERROR);
            } catch (Exception e) {
                LogWrapper.exception(e);
                mSubmitter.onSubmitProcessed(WSErrorCodes.UNKNOWN_ERROR);
            }
        }
    }

    // for use by retrieve
    RegistrationForm() {
        // Package-private. It leaves header null and every other field at its default until
        // retrieve fills it.
        context = AuthorizedActivity.getMainApplicationContext();
    }

    public RegistrationForm(Context context, String authenticatedBy, long creationDate, String deviceId, String displayName, String email, long forgotPasswordDate, String id, String password, boolean subscribed, long subscriptionEndDate, String username, boolean verified, String appName) {
        this.context = context;
        this.authenticatedBy = authenticatedBy;
        this.creationDate = creationDate;
        this.deviceId = deviceId;
        this.displayName = displayName;
        this.email = email;
        this.forgotPasswordDate = forgotPasswordDate;
        this.id = id;
        this.password = password;
        this.subscribed = subscribed;
        this.subscriptionEndDate = subscriptionEndDate;
        this.username = username;
        this.verified = verified;
        this.appName = appName;
    }

    public RegistrationForm(Context context, String email, String displayName, String authenticatedBy, String appName, XAuthHeader header) {
        // Starts from a blank record: zero dates, an empty id, password and username, and neither
        // subscribed nor verified.
        this(context, authenticatedBy, 0, "", displayName, email, 0, "", "", false, 0, "", false, appName);
        this.header = header;
    }

    /**
     * Parses with defaults, and a missing code counts as 0 (OK). On OK or 201, absent strings
     * become empty, absent numbers 0, absent flags false and absent limits the DEFAULT_ constants;
     * e.g. {"code":201,"email":"a"} sets email to a, id to empty and uploadSize to
     * DEFAULT_UPLOAD_SIZE. Any other code sets only errorMessage. Text that is not a JSON object
     * is only logged and leaves all fields as they were.
     */
    @Override
    public void fromJSONString(String json) {
        JSONObject jobj;
        try {
            jobj = new JSONObject(json);
            errorCode = jobj.optInt("code", 0);
            if (errorCode == WSErrorCodes.OK.getCode() || errorCode == WSErrorCodes.USER_ALREADY_REGISTERED.getCode()) {
                authenticatedBy = jobj.optString("authenticatedBy");
                creationDate = jobj.optLong("creationDate");
                deviceId = jobj.optString("deviceId");
                displayName = jobj.optString("displayName");
                email = jobj.optString("email");
                forgotPasswordDate = jobj.optLong("forgotPasswordDate");
                id = jobj.optString("id");
                password = jobj.optString("password");
                subscribed = jobj.optBoolean("subscribed");
                subscriptionEndDate = jobj.optLong("subscriptionEndDate");
                username = jobj.optString("username");
                verified = jobj.optBoolean("verified");
                computerCount = jobj.optInt("computerCount", DEFAULT_COMPUTER_COUNT);
                uploadSize = jobj.optLong("uploadSize", DEFAULT_UPLOAD_SIZE);
                storageSize = jobj.optLong("storageSize", DEFAULT_CLOUD_BIN_SIZE);
            } else {
                errorMessage = jobj.optString("error");
            }
        } catch (JSONException e) {
            LogWrapper.exception(e);
        }
    }


    /**
     * On error, only errorCode and errorMessage get set.
     *
     * @param json     the JSON response
     * @param override if true, missing fields fall back to defaults; otherwise current values are kept
     */
    public void fromJSONString(String json, boolean override) {
        // With override, the plain parser runs, so absent fields are reset to defaults.
        if (override) {
            fromJSONString(json);
        } else {
            JSONObject jobj;
            try {
                jobj = new JSONObject(json);
                // Without override, a missing code keeps the current errorCode and each absent
                // field keeps its current value; e.g. a current email of a plus the reply
                // {"code":0} leaves email as a.
                errorCode = jobj.optInt("code", errorCode);
                if (errorCode == WSErrorCodes.OK.getCode() || errorCode == WSErrorCodes.USER_ALREADY_REGISTERED.getCode()) {
                    authenticatedBy = jobj.optString("authenticatedBy", authenticatedBy);
                    creationDate = jobj.optLong("creationDate", creationDate);
                    deviceId = jobj.optString("deviceId", deviceId);
                    displayName = jobj.optString("displayName", displayName);
                    email = jobj.optString("email", email);
                    forgotPasswordDate = jobj.optLong("forgotPasswordDate", forgotPasswordDate);
                    id = jobj.optString("id", id);
                    password = jobj.optString("password", password);
                    subscribed = jobj.optBoolean("subscribed", subscribed);
                    subscriptionEndDate = jobj.optLong("subscriptionEndDate", subscriptionEndDate);
                    username = jobj.optString("username", username);
                    verified = jobj.optBoolean("verified", verified);
                    computerCount = jobj.optInt("computerCount", computerCount);
                    uploadSize = jobj.optLong("uploadSize", uploadSize);
                    storageSize = jobj.optLong("storageSize", storageSize);
                } else {
                    errorMessage = jobj.optString("error");
                }
            } catch (JSONException jse) {
                LogWrapper.exception(jse);
            }
        }
    }

    /**
     * Returns at once. The thread later rewrites this object's fields, so read them only after
     * onSubmitProcessed.
     */
    public void submit(SubmissionCallback submitter) {
        new Submition(submitter).start();
    }

    public void persist() {
        // commit writes synchronously. retrieve reads the same preferences file and key.
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("info", this.toString());
        ed.commit();
        LogWrapper.i("Persisted user info " + this.toString());
    }

    public static RegistrationForm retrieve() {
        RegistrationForm rf = new RegistrationForm();
        SharedPreferences sp = rf.context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // Fallback used when nothing is persisted: code 1001 with error BLANK_USER. Because that
        // code is not OK, only errorCode and errorMessage get set.
        JSONObject jso = new JSONObject();
        try {
            jso.put("code", WSErrorCodes.BLANK_USER.getCode());
            jso.put("error", WSErrorCodes.BLANK_USER.toString());
        } catch (JSONException e) {
            LogWrapper.exception(e);
        }
        String info = sp.getString("info", jso.toString());
        LogWrapper.i(">>>>> userinfo " + info);
        // A stored record without a code field parses as OK and restores all fields.
        rf.fromJSONString(info);

        return rf;
    }

    /**
     * Receives the outcome of submit, called on the Submition thread.
     */
    public interface SubmissionCallback {
        public void onSubmitProcessed(WSErrorCodes errorCode);
    }
}
