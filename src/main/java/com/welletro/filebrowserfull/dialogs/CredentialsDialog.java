/*
 * Collects a username, password and optionally a domain in an alert dialog and hands them to a
 * DialogInputInterface callback tagged with the connection type. Both constructors build the view
 * through setUpDialog; the shorter one then hides the domain field and its label. On OK the three
 * values go into a JSONObject passed to setUserInput. Then signal reports the pressed button, for
 * OK and Cancel alike, before the dialog closes.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final DialogInputInterface callback;
    private final Context mContext;
    private TextView domainLabel;
    private EditText username;
    private EditText password;
    private EditText domain;

    private DialogInputInterface.ConnectionType mType;

    
    public CredentialsDialog(Context parentContext, int title, String uname, String passwd, DialogInputInterface.ConnectionType type, DialogInputInterface callback)
    {
        super(parentContext);
        mContext = parentContext;
        this.callback = callback;
        mType = type;
        // setUpDialog has to run before the views are hidden, since it is what assigns domainLabel
        // and domain.
        setUpDialog(title, uname, passwd, null);
        domainLabel.setVisibility(View.GONE);
        domain.setVisibility(View.GONE);
    }
    
    public CredentialsDialog(Context parentContext, int title, String uname, String passwd, String udomain, DialogInputInterface.ConnectionType type, DialogInputInterface callback) 
    {
        super(parentContext);

        this.callback = callback;
        mContext = parentContext;
        setUpDialog(title, uname, passwd, udomain);
        mType = type;
    }

    /**
     * Both buttons route to this dialog's own onClick. Each prefill value is written only when
     * non-empty, so null or empty input leaves the field as the layout defines it.
     */
    public void setUpDialog(int title, String uname, String passwd, String udomain)
    {
    	setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.cancel), this);
        setCancelable(true);
        LayoutInflater factory = LayoutInflater.from(mContext);
        View v = factory.inflate(R.layout.rdp_cred_edit, null);
        setView(v);
        setTitle(title);
        setIcon(AppUtils.getIcon());
        username = (EditText) v.findViewById(R.id.username);
        if (StringUtils.isNotEmptyOrNull(uname))
        {
        	username.setText(uname);
        }
        password = (EditText) v.findViewById(R.id.password);
        if (StringUtils.isNotEmptyOrNull(passwd))
        {
        	password.setText(passwd);
        }
        domain = (EditText) v.findViewById(R.id.domain);
        if (StringUtils.isNotEmptyOrNull(udomain))
        {
        	domain.setText(udomain);
        }
        domainLabel = (TextView) v.findViewById(R.id.domain_label);
    }
    private String getUsername() {
        // An empty field gives null; otherwise the text is trimmed, so "  bob " yields "bob".
        return TextUtils.isEmpty(username.getText()) ? null : username.getText().toString().trim();
    }

    private String getPassword() {
        // Unlike the other getters, the password is not trimmed, so leading or trailing spaces are
        // kept.
        return TextUtils.isEmpty(password.getText()) ? null : password.getText().toString();
    }
    
    private String getDomain() {
        return TextUtils.isEmpty(domain.getText()) ? null : domain.getText().toString().trim();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which)
        {
            case BUTTON_POSITIVE:
            {
            	JSONObject data = new JSONObject();
                try
                {
                    // JSONObject.put with a null value removes the key, so an empty field yields
                    // no entry rather than a null one.
                    data.put("username", getUsername());
                    data.put("password", getPassword());
                    data.put("domain", getDomain());
                    callback.setUserInput(mType, data);
                }
                catch (JSONException e)
                {
                    LogWrapper.e("Failed to insert user data to formatted json object.", e);
                }
            }
            break;
        }
        // Runs for every button, after setUserInput on OK, so the callback has the input before it
        // gets the signal.
        callback.signal(mType, which);
        dialog.dismiss();
    }
        
}
