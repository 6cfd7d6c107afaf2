package com.welletro.filebrowserfull;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.keyboard.KeyboardLayout;
import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.stats.Counters;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Screen for editing an automatic (discovered) RDP connection, given by the CLOUD_ID extra. Host,
 * port and name come from discovery, so host and port are not shown and the name is read-only.
 */
public class AutoRdpEditActivity extends AuthorizedActivity {

	private EditText username;
	private EditText password;
	private EditText domain;
	private EditText label;
	private Spinner keyboard;
	private Spinner resolution;
	private ToggleButton nla;
	private Button saveBtn;
	private String cloudId;
	private RdpConnection connection;
	private KeyboardLayout[] languages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if (Conf.ANDROID_DEVICE_TYPE == Conf.ANDROID_PHONE)
			setContentView(AppUtils.isFree() ? R.layout.auto_rdp_edit_free : R.layout.auto_rdp_edit_full);
		else {
			// Set before inflating the layout so the dialog theme applies to the tablet views.
			setTheme(android.R.style.Theme_Dialog);
			setContentView(AppUtils.isFree() ? R.layout.tablet_auto_rdp_edit_free
					: R.layout.tablet_auto_rdp_edit_full);
		}

		// if it's edit mode, then set the title to "edit computer"
		if (getIntent().getStringExtra(Conf.EDIT_MODE) != null) {
			((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
		}

		username = (EditText) findViewById(R.id.user_auto);
		password = (EditText) findViewById(R.id.password_auto);
		domain = (EditText) findViewById(R.id.domain_auto);
		label = (EditText) findViewById(R.id.description_auto);
		// The name is the one the computer announces, so it is shown but not edited.
		label.setEnabled(false);

		saveBtn = (Button) findViewById(R.id.save_auto);
		saveBtn.setOnClickListener(onSave);

		// The keyboard layouts the app knows, in KeyboardLocale order.
		KeyboardLocale[] locales = KeyboardLocale.values();
		languages = new KeyboardLayout[locales.length];
		for (int i = 0; i < locales.length; i++) {
			languages[i] = new KeyboardLayout(locales[i].id, locales[i].name);
		}
		keyboard = (Spinner) findViewById(R.id.kb_spinner_auto);
		ArrayAdapter<KeyboardLayout> kbAdapter = new ArrayAdapter<KeyboardLayout>(this,
				android.R.layout.simple_spinner_item, languages);
		kbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		keyboard.setAdapter(kbAdapter);

		resolution = (Spinner) findViewById(R.id.res_spinner_auto);
		ArrayAdapter<CharSequence> resAdapter = ArrayAdapter.createFromResource(this,
				AppUtils.isFree() ? R.array.resolutions_free : R.array.resolutions,
				android.R.layout.simple_spinner_item);
		resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resolution.setAdapter(resAdapter);

		// NLA is a feature of the full build; the free layouts have no toggle for it.
		if (!AppUtils.isFree()) {
			nla = (ToggleButton) findViewById(R.id.nla_mode_toggle_auto);
		}

		cloudId = getIntent().getStringExtra(Conf.CLOUD_ID);
		try {
			connection = RdpDaoFactory.getMemoryDao(getApplicationContext()).getById(cloudId);
		} catch (Exception e) {
			LogWrapper.e("Failed to edit automatic rdp connection.", e);
		}
		// Only discovered connections are edited here; without one there is nothing to show.
		if (connection == null) {
			LogWrapper.e("No automatic rdp connection with id " + cloudId);
			finish();
			return;
		}
		loadCloud();
	}

	private View.OnClickListener onSave = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Empty fields are stored as null; any other value is trimmed, except the password, which is
			// stored as typed.
			if (TextUtils.isEmpty(username.getText())) {
				connection.setUser(null);
			} else {
				connection.setUser(username.getText().toString().trim());
			}
			if (TextUtils.isEmpty(password.getText())) {
				connection.setPassword(null);
			} else {
				connection.setPassword(password.getText().toString());
			}
			if (TextUtils.isEmpty(domain.getText())) {
				connection.setDomain(null);
			} else {
				connection.setDomain(domain.getText().toString().trim());
			}

			connection.setKbLayout(languages[keyboard.getSelectedItemPosition()].getCode());

			int[] res = ViewUtilities.getResolution(resolution.getSelectedItemPosition());
			connection.setResolution(new Rect(0, 0, res[0], res[1]));

			// The free build always clears NLA.
			if (AppUtils.isFree()) {
				connection.setNla(0);
			} else {
				connection.setNla(nla.isChecked() ? 1 : 0);
			}
			try {
				// For example, id 5 on an automatic connection gives "rdp.connections.update.nat".
				Counters.increment("rdp.connections." + (connection.getId() >= 0 ? "update" : "create")
						+ (connection.isAutomatic() ? ".nat" : ".direct"));
				RdpDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
			} catch (Exception e) {
				LogWrapper.e("Failed to save automatic RDP connection instance with error : " + e.getMessage());
				LogWrapper.exception(e);
				showToast(R.string.file_operation_error);
				return;
			}
			// Reached only when the save succeeded, so the screen closes after a successful Save.
			finish();
		}
	};

	private void loadCloud() {
		username.setText(connection.getUser());
		password.setText(connection.getPassword());
		domain.setText(connection.getDomain());
		label.setText(connection.getName());

		// An unknown layout code shows the US layout.
		int kbIndex = KeyboardLocale.US.ordinal();
		for (int i = 0; i < languages.length; i++) {
			if (languages[i].getCode() == connection.getKbLayout()) {
				kbIndex = i;
			}
		}
		keyboard.setSelection(kbIndex);

		Rect r = connection.getResolution();
		resolution.setSelection(ViewUtilities.getSpinnerIndexForResolution(r.width(), r.height()));

		if (nla != null) {
			nla.setChecked(connection.getNla() == 1);
		}
	}

}
