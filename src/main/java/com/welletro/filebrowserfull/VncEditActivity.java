/*
 * Form for creating or editing a VNC connection record. onCreate picks a layout and binds the
 * fields and the operating-system spinner. With no cloud id extra it takes a fresh object from the
 * default DAO; with one it loads the stored record by id, and loadCloud copies its values into the
 * fields. The spinner listener and loadCloud both show the username field and its label only for
 * position 1. The save listener copies the fields back into the shared connection object, checks
 * the address and then the port, counts the action, and saves through the default DAO before
 * closing.
 */
package com.welletro.filebrowserfull;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.keyboard.OperatingSystems;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.stats.Counters;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;

public class VncEditActivity extends AuthorizedActivity {

    private EditText label;
    private EditText address;
    private EditText port;
    private EditText username;
    private EditText pass;
    private Button   saveBtn;
    private Spinner  osSelector;

    /**
     * Connection being edited, shared by onCreate, loadCloud and onSave; onSave changes this
     * object in place rather than building a new one.
     */
    private VncConnection connection;
    /**
     * Id taken from the intent extra; null or empty means a new connection is being created.
     */
    private String       cloudId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Value 1 uses the vnc_edit layout; any other value applies the dialog theme and the
        // tablet_vnc_edit layout.
        if (Conf.ANDROID_DEVICE_TYPE == 1) {
            setContentView(R.layout.vnc_edit);
        } else {
            setTheme(android.R.style.Theme_Dialog);
            setContentView(R.layout.tablet_vnc_edit);
        }
        // Only the presence of the edit extra is checked, whatever its value, and it only changes
        // the title; whether a record is loaded depends on the id extra below.
        if (getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.edit") != null) {
            ((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
        }

        label = (EditText) findViewById(R.id.description);
        address = (EditText) findViewById(R.id.address);
        username = (EditText) findViewById(R.id.username);
        pass = (EditText) findViewById(R.id.password);
        port = (EditText) findViewById(R.id.port);
        saveBtn = (Button) findViewById(R.id.save);

        saveBtn.setOnClickListener(onSave);

        osSelector = (Spinner) findViewById(R.id.operatingSystem_spinner);
        // Spinner positions follow the order of OperatingSystems.LIST, and that position is what
        // is stored as the connection's os, so reordering the list changes the meaning of saved
        // values.
        ArrayAdapter<String> operatingSystemAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, OperatingSystems.LIST);
        operatingSystemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        osSelector.setAdapter(operatingSystemAdapter);

        osSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            /**
             * shows username field if mac is selected, hides it otherwise.
             */
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (position == 1) {
                    showUsernameField();
                }
                else {
                    hideUsernameField();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> arg0) { }
        });

        cloudId = getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.id");
        try {
            if (StringUtils.isEmptyOrNull(cloudId)) {
                connection = VncDaoFactory.getDefaultDao(getApplicationContext()).newImpl();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                osSelector.setSelection(0);
                hideUsernameField();
            } else {
                // Existing records are read through the SQLite DAO, while onSave writes through
                // the default DAO.
                connection = VncDaoFactory.getSQLiteDao(this).getById(cloudId);
                loadCloud();
            }
        } catch (Exception e) {
            // If loading fails, the error is logged and the screen is closed.
            LogWrapper.e("Failed to get vnc connection.", e);
            finish();
        }
    }

    private void loadCloud() {

        username.setText(connection.getUsername());
        address.setText(connection.getHost());
        pass.setText(connection.getPassword());
        port.setText(connection.getPort());
        label.setText(connection.getName());
        // The stored os is used directly as a spinner position, and the visibility check below
        // applies the same position-1 rule as the spinner listener.
        osSelector.setSelection(connection.getOs());
        if (connection.getOs() == 1) {
            showUsernameField();
        }
        else {
            hideUsernameField();
        }

    }

    private void hideUsernameField() {
        // GONE rather than INVISIBLE, so the field and its label take no space in the form.
        username.setVisibility(View.GONE);
        findViewById(R.id.username_label).setVisibility(View.GONE);
    }

    private void showUsernameField() {
        LogWrapper.i("Mac Operating system selected, showing username field.");
        username.setVisibility(View.VISIBLE);
        findViewById(R.id.username_label).setVisibility(View.VISIBLE);
    }

    private View.OnClickListener onSave = new View.OnClickListener() {
        public void onClick(View v) {
            // An empty label stores null rather than an empty string. The name is set before any
            // check, so a failed check below leaves it changed on the in-memory object without
            // saving.
            if (TextUtils.isEmpty(label.getText())) {
                connection.setName(null);
            } else {
                connection.setName(label.getText().toString().trim());
            }

            // The address is checked before the port, so only the first missing one is reported by
            // a toast, and the screen stays open.
            if (TextUtils.isEmpty(address.getText())) {
                showToast(R.string.address_required);
            } else {
                connection.setHost(address.getText().toString().trim());
                if (TextUtils.isEmpty(port.getText())) {
                    showToast(R.string.port_required);
                } else {
                    // The port and the password are stored as typed, without trimming, unlike the other text
                    // fields.
                    connection.setPort(port.getText().toString());
                    // The username is read even when the field is hidden, so text typed while
                    // position 1 was selected is still saved.
                    if (TextUtils.isEmpty(username.getText())) {
                        connection.setUsername(null);
                    } else {
                        connection.setUsername(username.getText().toString().trim());
                    }
                    if (TextUtils.isEmpty(pass.getText())) {
                        connection.setPassword(null);
                    } else {
                        connection.setPassword(pass.getText().toString());
                    }

                    connection.setOs(osSelector.getSelectedItemPosition());
                    try {
                        // The counter key comes from the id and the automatic flag: id 5 with
                        // isAutomatic false gives "vnc.connections.update.direct", and a negative
                        // id counts as create. The count is taken before the save, so a failed
                        // save is still counted.
                        Counters.increment(
                                "vnc.connections." + 
                                 ( connection.getId() >= 0 ? "update" : "create" ) +
                                 ( connection.isAutomatic() ? ".nat" : ".direct" )
                        );
                        VncDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
                    } catch (Exception e) {
                        LogWrapper.e("Failed to save vnc connection instance. Error: " + e.getMessage());
                        LogWrapper.exception(e);
                        // On failure the screen stays open with the entered values, so the user
                        // can try again.
                        showToast(R.string.file_operation_error);
                        return;
                    }
                    // The screen closes only after the save has succeeded.
                    finish();
                }
            }
        }
    };
}
