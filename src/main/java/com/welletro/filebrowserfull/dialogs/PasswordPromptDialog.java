package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Convenience class that extends {@link AlertDialog.Builder} for getting a password.
 */
public class PasswordPromptDialog extends AlertDialog.Builder {
    /**
     * The getters read the live text of these fields, so they return what is typed at the time of
     * the call.
     */
    private EditText username;
    private EditText password;
    private final TextView usernameLabel;

    /**
     * Create an dialog for prompting for username and password.
     *
     * @param context
     *            The activity context.
     * @param title
     *            The alert box title.
     * @param defaultUsername
     *            The pre-filled username text box.
     */
    public PasswordPromptDialog(Context context, int title, String defaultUsername) {
        super(context);
        // Inflated without a parent because setView attaches it to the built dialog.
        View vncLogin = LayoutInflater.from(context).inflate(R.layout.vnc_password_prompt, null);
        username = (EditText) vncLogin.findViewById(R.id.username);
        username.setText(defaultUsername);
        password = (EditText) vncLogin.findViewById(R.id.password);
        usernameLabel = (TextView) vncLogin.findViewById(R.id.username_label);
        setTitle(title);
        setIcon(AppUtils.getIcon());
        // Not cancelable, so the user must leave through a button the caller adds.
        setCancelable(false);
        setView(vncLogin);
    }

    /**
     * Create an alert dialog for prompting for username and password.
     *
     * @param context
     *            The activity context.
     * @param title
     *            The alert box title.
     */
    public PasswordPromptDialog(Context context, int title) {
        // Same as the other constructor, but the username field is not pre-filled.
        super(context);
        View vncLogin = LayoutInflater.from(context).inflate(R.layout.vnc_password_prompt, null);
        username = (EditText) vncLogin.findViewById(R.id.username);
        password = (EditText) vncLogin.findViewById(R.id.password);
        usernameLabel = (TextView) vncLogin.findViewById(R.id.username_label);
        setTitle(title);
        setIcon(AppUtils.getIcon());
        setCancelable(false);
        setView(vncLogin);
    }

    /**
     * Disable username field.
     */
    public void disableUsernameField() {
        // Hides both the field and its label; getUsername still returns whatever text the hidden
        // field holds.
        username.setVisibility(View.GONE);
        usernameLabel.setVisibility(View.GONE);
    }

    /**
     * Get username.
     *
     * @return Username.
     */
    public String getUsername() {
        // Returns an empty string for an empty field.
        return username.getText().toString();
    }

    /**
     * Get password.
     *
     * @return Password.
     */
    public String getPassword() {
        return password.getText().toString();
    }
}
