/*
 * Lets the user create or edit a saved VNC connection. onCreate picks the phone layout or the
 * dialog-themed tablet layout from Conf.ANDROID_DEVICE_TYPE and wires up the fields. With no cloud
 * id it takes a new connection from the default DAO; otherwise it looks the connection up by id in
 * the memory DAO and copies it into the fields through loadCloud. The operating-system spinner
 * shows the username field only for position 1. Save copies the fields back, saves through the
 * default DAO and closes the screen.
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

public class AutoVncEditActivity extends AuthorizedActivity {

	// cloud info
	private EditText username;
	private EditText password;
	private EditText label;
	private Button saveBtn;
	private String cloudId;
	/**
	 * The connection being edited. If onCreate ends with it null the screen finishes, so onSave
	 * uses it without a null check.
	 */
	private VncConnection connection;
	private Spinner osSelector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Keeps the soft keyboard closed when the screen opens, even though the screen starts on
		// text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if (Conf.ANDROID_DEVICE_TYPE == Conf.ANDROID_PHONE)
			setContentView(R.layout.auto_vnc_edit);
		else {
			setTheme(android.R.style.Theme_Dialog);
			setContentView(R.layout.tablet_auto_vnc_edit);
		}

		// if it's edit mode, then set the title to "edit computer"
		if (getIntent().getStringExtra(Conf.EDIT_MODE) != null) {
			((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
		}

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		label = (EditText) findViewById(R.id.description);

		saveBtn = (Button) findViewById(R.id.save);
		saveBtn.setOnClickListener(onSave);

		osSelector = (Spinner) findViewById(R.id.auto_operatingSystem_spinner);
		// Spinner positions are the indices of OperatingSystems.LIST. onSave stores the selected
		// position as the OS value and loadCloud selects it again, so reordering the list changes
		// what saved values mean.
		ArrayAdapter<String> operatingSystemAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, OperatingSystems.LIST);
		operatingSystemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		osSelector.setAdapter(operatingSystemAdapter);
		osSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position 1 is the Mac entry, which needs a username
				if (position == 1) {
					showUsernameField();
				} else {
					hideUsernameField();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// A missing or empty id means create mode; a non-empty one means edit mode.
		cloudId = getIntent().getStringExtra(Conf.CLOUD_ID);

		try {
			if (StringUtils.isEmptyOrNull(cloudId)) {
				connection = VncDaoFactory.getDefaultDao(getApplicationContext()).newImpl();

				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				osSelector.setSelection(0);
				hideUsernameField();
			} else {
				// Edits are read from the memory DAO but saved through the default DAO in onSave.
				connection = VncDaoFactory.getMemoryDao(this).getById(cloudId);
				loadCloud();
			}
		} catch (Exception e) {
			LogWrapper.e("Failed to edit automatic vnc connection.", e);
		}
		// Covers both a lookup that returned null and an exception thrown before connection was
		// assigned.
		if (connection == null) {
			finish();
		}

	}

	private View.OnClickListener onSave = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An empty field is stored as null; any other username is trimmed and any other
			// password is kept as typed. A username of only
			// spaces is not empty, so it is saved as "". The name is handled differently, because
			// "" is turned into null below.
			if (TextUtils.isEmpty(username.getText())) {
				connection.setUsername(null);
			} else {
				connection.setUsername(username.getText().toString().trim());
			}
			if (TextUtils.isEmpty(password.getText())) {
				connection.setPassword(null);
			} else {
				connection.setPassword(password.getText().toString());
			}
			connection.setName(label.getText().toString().trim());
			if (connection.getName().equals("")) {
				connection.setName(null);
			}
			connection.setOs(osSelector.getSelectedItemPosition());
			try {
				// Builds the counter key from the id and the mode. An id of 0 or more on an
				// automatic connection gives vnc.connections.update.nat, and a negative id on a
				// direct one gives vnc.connections.create.direct. The counter is bumped before the
				// save, so failed saves are counted too.
				Counters.increment("vnc.connections." + (connection.getId() >= 0 ? "update" : "create")
						+ (connection.isAutomatic() ? ".nat" : ".direct"));
				VncDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
			} catch (Exception e) {
				LogWrapper.e("Failed to save automatic VNC connection instance with error : " + e.getMessage());
				LogWrapper.exception(e);
				// Returning here keeps the screen open with the typed values, so the user can
				// retry.
				showToast(R.string.file_operation_error);
				return;
			}
			// Reached only when the save succeeded, so the screen closes after a successful Save.
			finish();
		}
	};

	/**
	 * Copies the connection into the fields and applies the same rule as the spinner listener: the
	 * username field is shown only when the OS value is 1.
	 */
	private void loadCloud() {
		username.setText(connection.getUsername());
		password.setText(connection.getPassword());
		label.setText(connection.getName());
		osSelector.setSelection(connection.getOs());
		if (connection.getOs() != 1) {
			hideUsernameField();
		} else {
			showUsernameField();
		}
	}

	/**
	 * The label is hidden along with the field, so no caption is left without its input.
	 */
	private void hideUsernameField() {
		username.setVisibility(View.GONE);
		findViewById(R.id.username_label).setVisibility(View.GONE);
	}

	private void showUsernameField() {
		LogWrapper.i("Mac Operating system selected, showing username field.");
		username.setVisibility(View.VISIBLE);
		findViewById(R.id.username_label).setVisibility(View.VISIBLE);
	}
	
}
