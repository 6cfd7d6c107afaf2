/*
 * Lets the user create or edit a saved RDP connection. The screen uses a ViewFlipper whose child 0
 * is the main settings page; slot 1 holds either the gateway page or the resolution page, swapped
 * in by the touch listener that opens it. Touching the gateway preview or the resolution field
 * fills slot 1 and flips forward. The back key or back button checks that page and flips back. The
 * width and height fields are the shared resolution state: the spinner listener, the
 * custom-resolution toggle, updateResolution and onSave all read or write them. onSave copies
 * every field into the RdpConnection and stores it through the DAO. AppUtils.isFree() switches the
 * screen between a reduced mode and a full mode with gateway, NLA and file-redirection settings.
 */
package com.welletro.filebrowserfull;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.welletro.filebrowserfull.dialogs.UpgradeAppDialog;
import com.welletro.filebrowserfull.helper.AnimationHelper;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.keyboard.KeyboardLayout;
import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.stats.Counters;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

/**
 * Edit screen for one RdpConnection; all screen state lives in the fields below and is wired
 * together in onCreate.
 */
public class RdpEditActivity extends AuthorizedActivity {

    /**
     * Dialog id passed to showDialog by upsell and matched in onCreateDialog.
     */
    private static final int UPSELL_DIALOG = 0;

    /**
     * Created or loaded near the end of onCreate, written by onSave and read by updateResolution,
     * which checks for null because onCreate calls it before this is assigned.
     */
    private RdpConnection connection;

    private View root;
    /**
     * Main page, shown as flipper child 0; rdgwSettings and resolutionSettings take turns in child
     * 1.
     */
    private View rdpSettings;
    private View rdgwSettings;
    private View resolutionSettings;
    private ViewFlipper flipper;
    /**
     * Display text on the main page; the real values are the width and height fields, where "0"
     * and "0" mean automatic resolution.
     */
    private EditText resolutionField;
    private EditText resolutionWidth;
    private EditText resolutionHeight;
    /**
     * Gateway host shown on the main page; touching it opens the gateway page, and leaving that
     * page copies the gateway host back here.
     */
    private EditText rdgwHostPreview;

    private EditText rdpLabel, rdpHost, rdpPort, rdpDomain;
    private EditText rdpUsername, rdpPassword;
    private EditText rdgwHost, rdgwUsername, rdgwPassword, rdgwDomain;

    /**
     * enableRDGateway and useRdpCredentials are assigned only in enableAdvancedSettings, which
     * runs only in full mode; onSave and loadCloud check isFree() before reading them.
     */
    private ToggleButton enableRDGateway, enableCustomResolution;
    private ToggleButton console, useRdpCredentials, nla, fileRedirection;

    private TextView rdgwHostLabel, rdgwUsernameLabel, rdgwPasswordLabel, rdgwDomainLabel;
    private TextView useRdpCredentialsLabel, fileRedirectionText;
    private TextView customResolutionHeightLabel, customResolutionWidthLabel;
    private TextView enableCustomResolutionLabel;
    private TextView resolutionLabel;

    private Button saveBtn;
    private Button backBtn;
    private Spinner resolutionDropDown;
    private Spinner keyboard;
    /**
     * Spinner position i matches native language index i; onSave turns the selected position back
     * into a layout code.
     */
    KeyboardLayout[] languages;

    private LinearLayout mLinearLayout;
    private AutoCompleteTextView mAutoCompleteTextView;

    private Uri isURL;

    /**
     * Intent extra naming the connection to edit; null or empty means a new connection is created.
     */
    private String cloudId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView below, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater li = getLayoutInflater();

        // Device type 1 inflates the standard layouts with a repeating background; any other value
        // applies the dialog theme and inflates the tablet layouts. The theme is set before
        // setContentView so that it takes effect.
        if(Conf.ANDROID_DEVICE_TYPE == 1) {
            root = li.inflate(R.layout.rdp_settings_root, null);
            rdpSettings = li.inflate(R.layout.rdp_settings, null);
            rdgwSettings = li.inflate(R.layout.rdgw_settings, null);
            root.setBackgroundResource(R.drawable.backrepeat);
            resolutionSettings = li.inflate(R.layout.resolution_settings, null);
        } else {
            setTheme(android.R.style.Theme_Dialog);
            root = li.inflate(R.layout.rdp_settings_root_tablet, null);
            rdpSettings = li.inflate(R.layout.rdp_settings_tablet, null);
            rdgwSettings = li.inflate(R.layout.rdgw_settings_tablet, null);
            resolutionSettings = li.inflate(R.layout.resolution_settings_tablet, null);
        }

       // initialize the resolutionsettings
        resolutionWidth = (EditText) resolutionSettings.findViewById(R.id.resolution_width_field);
        resolutionHeight = (EditText) resolutionSettings.findViewById(R.id.resolution_height_field);
        enableCustomResolution = (ToggleButton) resolutionSettings.findViewById(R.id.enable_custom_res);
        enableCustomResolutionLabel = (TextView) resolutionSettings.findViewById(R.id.enable_custom_res_label);
        customResolutionWidthLabel = (TextView) resolutionSettings.findViewById(R.id.custom_res_width_label);
        customResolutionHeightLabel = (TextView) resolutionSettings.findViewById(R.id.custom_res_height_label);
        resolutionLabel = (TextView) resolutionSettings.findViewById(R.id.res_spinner_label);
        resolutionDropDown = (Spinner) resolutionSettings.findViewById(R.id.res_spinner);

        // initialize custom resolution enable toggle button
        enableCustomResolution.setVisibility(View.VISIBLE);
        enableCustomResolutionLabel.setVisibility(View.VISIBLE);

        // setup custom resolution settings UI
        enableCustomResolution.setOnClickListener(
                AppUtils.isFree() ? toggleCustomResolutionFree : toggleCustomResolution);
        // Starts with the custom width and height fields faded and disabled; updateResolution
        // turns them back on when a stored resolution matches no spinner entry.
        hideCustomResolution();

        setContentView(root);
        // rdpSettings is not attached yet, so its widgets are looked up through the inflated view
        // rather than the activity.
        mAutoCompleteTextView = (AutoCompleteTextView) rdpSettings.findViewById(R.id.autocomplete);
        mLinearLayout = (LinearLayout) rdpSettings.findViewById(R.id.linearLayout_focus);

        // the flipper pages between the main settings and a sub-settings page
        flipper = (ViewFlipper) findViewById(R.id.rdp_settings_flipper);
        flipper.addView(rdpSettings);
        flipper.addView(rdgwSettings);

        // On device type 1, Save sits on the main page and Back on the gateway page; otherwise
        // both are found in the root layout.
        if(Conf.ANDROID_DEVICE_TYPE == 1) {
            saveBtn = (Button) rdpSettings.findViewById(R.id.save);
            saveBtn.setOnClickListener(onSave);
            backBtn = (Button) rdgwSettings.findViewById(R.id.back);
            backBtn.setOnClickListener(onBack);
        } else {
            saveBtn = (Button) findViewById(R.id.save);
            saveBtn.setOnClickListener(onSave);
            backBtn = (Button) findViewById(R.id.back);
            backBtn.setOnClickListener(onBack);
        }

        // initialize dependent activity variables
        rdpLabel = (EditText) rdpSettings.findViewById(R.id.description);

        rdpHost = (EditText) rdpSettings.findViewById(R.id.rdp_host);
        rdpUsername = (EditText) rdpSettings.findViewById(R.id.rdp_username);
        rdpPassword = (EditText) rdpSettings.findViewById(R.id.rdp_password);
        rdpPort = (EditText) rdpSettings.findViewById(R.id.rdp_port);
        rdpDomain = (EditText) rdpSettings.findViewById(R.id.rdp_domain);
        resolutionField = (EditText) rdpSettings.findViewById(R.id.resolution_field);
        rdpLabel = (EditText) rdpSettings.findViewById(R.id.description);
        console = (ToggleButton) rdpSettings.findViewById(R.id.console_mode);
        keyboard = (Spinner) rdpSettings.findViewById(R.id.kb_spinner);

        rdgwHostPreview = (EditText) rdpSettings.findViewById(R.id.rdgw_host);
        // Touching the preview opens the gateway page through rdgwSettingsListener.
        rdgwHostPreview.setOnTouchListener(rdgwSettingsListener);

        // When DeviceUtils.isCius() is true, the main page hides the gateway entry, so the gateway
        // page cannot be opened from it.
        if(DeviceUtils.isCius()) {
            TextView rdgwSettingsLabel = (TextView) rdpSettings.findViewById(R.id.rdgw_settings_label);
            rdgwSettingsLabel.setVisibility(View.GONE);
            rdgwHostPreview.setVisibility(View.GONE);
        }
        
        // Looked up from the activity rather than from rdpSettings; at this point the activity
        // tree contains root and the pages already added to the flipper. loadCloud still checks
        // this for null before use.
        fileRedirection = (ToggleButton) findViewById(R.id.file_redirection_switch_mode_toggle);
        fileRedirectionText = (TextView) findViewById(R.id.file_redirection_switch_mode_text);
        // Hiding the toggle does not clear it; in full mode onSave still stores its checked state.
        if(!DeviceUtils.isSDCardAvailable()) {
            fileRedirection.setVisibility(View.GONE);
            fileRedirectionText.setVisibility(View.GONE);
        }
        nla = (ToggleButton) rdpSettings.findViewById(R.id.nla_mode_toggle);
        
        
        // setup the static resolutions list
        ArrayAdapter<CharSequence> adapter;
        // Free and full modes use different resolution arrays; each spinner position is passed
        // straight to ViewUtilities.getResolution.
        if(AppUtils.isFree()) {
            adapter = ArrayAdapter.createFromResource(this, R.array.resolutions_free,
                    android.R.layout.simple_spinner_item);
        } else {
            adapter = ArrayAdapter.createFromResource(this, R.array.resolutions,
                    android.R.layout.simple_spinner_item);
        }
        // editing an existing connection shows the edit title
        if(getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.edit") != null) {
            ((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionDropDown.setAdapter(adapter);
        // Selections made in code through setSelection can reach this listener too, so those calls
        // also refresh the resolution fields.
        resolutionDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Three cases. A width of 0 in full mode with the spinner enabled means automatic:
                // 0 x 0 and the auto text. With the spinner enabled otherwise, the pair is copied:
                // {1024, 768} gives "1024 x 768". With the spinner disabled (custom mode), the
                // typed width and height are kept, trimmed and shown as the display text.
                int[] res = ViewUtilities.getResolution(position);
                if(res[0] == 0 && !AppUtils.isFree() && resolutionDropDown.isEnabled()) {
                    resolutionField.setText(R.string.auto_res);
                    resolutionHeight.setText("0");
                    resolutionWidth.setText("0");
                }
                else if(resolutionDropDown.isEnabled()) {
                    resolutionField.setText(""+res[0]+" x "+res[1]);
                    resolutionWidth.setText("" + res[0]);
                    resolutionHeight.setText("" + res[1]);
                } else {
                    String w = resolutionWidth.getText().toString().trim();
                    String h = resolutionHeight.getText().toString().trim();
                    resolutionField.setText(w + " x " + h);
                    resolutionWidth.setText(w);
                    resolutionHeight.setText(h);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, position 0 is used and handled the same way as a
                // selection.
                int[] res = ViewUtilities.getResolution(0);
                if(res[0] == 0) {
                    resolutionField.setText(R.string.auto_res);
                    resolutionHeight.setText("0");
                    resolutionWidth.setText("0");
                }
                else {
                    resolutionField.setText(res[0]+" x "+res[1]);
                    resolutionWidth.setText("" + res[0]);
                    resolutionHeight.setText("" + res[1]);
                }
            }
        });
        // Touching the resolution text opens the resolution page through
        // resolutionsOnTouchListener.
        resolutionField.setOnTouchListener(resolutionsOnTouchListener);
        // Runs before connection is assigned, so it sees only the empty width and height fields:
        // parsing fails, the width stays 0, and it falls back to setResolution in free mode or to
        // "Automatic" with 0 x 0 in full mode.
        updateResolution();

    // Next call is the one which gives us the available keyboard layout list
    int totalLanguageCount = getLanguageCount();
    languages = new KeyboardLayout[totalLanguageCount];
    for (int i = 0; i < totalLanguageCount; i++) {
        String name = getLanguageName(i);
        int code = getLanguageCode(i);
        KeyboardLayout layout = new KeyboardLayout(code, name);
        languages[i] = layout;
    }

    ArrayAdapter<KeyboardLayout> kbAdapter = new ArrayAdapter<KeyboardLayout>(this,
          android.R.layout.simple_spinner_item, languages);

        kbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyboard.setAdapter(kbAdapter);

        // Full mode binds the gateway widgets; free mode hides NLA, file redirection and the
        // gateway entry instead.
        if (!AppUtils.isFree()) {
            enableAdvancedSettings();
        } else {
            hidePremiumFeatures();
        }

        // With no cloud id a new connection is created with the default resolution and the US
        // layout. Otherwise the stored connection is loaded into the fields. Any failure is logged
        // and the screen is closed.
        cloudId = getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.id");
        try {
            if (StringUtils.isEmptyOrNull(cloudId)) {
                connection = RdpDaoFactory.getDefaultDao(getApplicationContext()).newImpl();
                // A new connection gets the default resolution from setResolution and the US
                // layout, found through the native code-to-index lookup.
                setResolution();
                keyboard.setSelection(getLanguageIndex(KeyboardLocale.US.id));
            } else {
                connection = RdpDaoFactory.getDefaultDao(getApplicationContext()).getById(cloudId);
                // loadCloud runs only after connection is assigned, because it reads every value
                // from it.
                loadCloud();
            }
        } catch (Exception e) {
            LogWrapper.e("Failed to get manual rdp connection.", e);
            finish();
        }
    }

    /**
     * The dialog is built in onCreateDialog the first time showDialog asks for this id; the
     * Activity reuses it after that.
     */
    protected void upsell() {
        showDialog(UPSELL_DIALOG);
    }

    /**
     * Chooses the starting resolution for a new connection. Free mode picks a spinner position by
     * screen density: above 1.0 picks 3, below 1.0 picks 1, and exactly 1.0 picks 2 (so 1.5 gives
     * 3). It then copies that entry's width and height into the fields. Full mode only selects
     * position 0 and leaves the fields to the selection listener.
     */
    private void setResolution() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if(AppUtils.isFree()) {
            if(dm.density > 1.0) {
                resolutionDropDown.setSelection(3);
            } else if(dm.density < 1.0) {
                resolutionDropDown.setSelection(1);
            } else {
                resolutionDropDown.setSelection(2);
            }
            int[] res = ViewUtilities.getResolution(resolutionDropDown.getSelectedItemPosition());
            resolutionWidth.setText("" + res[0]);
            resolutionHeight.setText("" + res[1]);

            // A width of 0 from the table is shown as the automatic text rather than "0 x 0".
            if(res[0] == 0) {
                resolutionField.setText(R.string.auto_res);
            }
            else	{
                resolutionField.setText(""+res[0]+" x "+res[1]);
            }
        } else {
            resolutionDropDown.setSelection(0);
        }
    }

    /**
     * Checks the typed custom resolution and returns true only if it is accepted; callers stay on
     * the resolution page on false. Text that does not parse, such as an empty field, is rejected.
     * Two non-zero values must pass checkMemoryForBitmap and be at least 400 each: 800 x 300 is
     * rejected for its height, while 1280 x 800 is accepted if the memory check passes. Exactly
     * one zero is rejected. Two zeros mean automatic.
     */
    private boolean doneResolution() {
        int w, h;
        try	{
            w = Integer.parseInt(resolutionWidth.getText().toString().trim());
            h = Integer.parseInt(resolutionHeight.getText().toString().trim());
        } catch(NumberFormatException e) {
            showToast(R.string.invalid_res);
            return false;
        }
        if((h != 0 && w != 0)) {
            // The memory check runs before the 400 minimum, so a value that fails both gets the
            // too-big message.
            if(!(checkMemoryForBitmap(w ,h))) {
                showToast(R.string.invalid_res_too_big);
                return false;
            }
            if (w < 400 || h < 400) {
                showToast(R.string.invalid_res);
                return false;
            }
            resolutionField.setText(""+w+" x "+h);
            resolutionWidth.setText(""+w);
            resolutionHeight.setText(""+h);
        } else if((w==0 && h!=0) || (h==0 && w!=0)) {
            showToast(R.string.invalid_res);
            return false;
        } else {
            resolutionField.setText(R.string.auto_res);
            // Both values at 0 are still accepted in custom mode; the toast tells the user that
            // automatic resolution will be used.
            if(enableCustomResolution.isChecked()) {
                showToast(R.string.enabling_auto_resolution);
            }
        }
        // On success the soft keyboard is closed, using the width field's window token.
        InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(resolutionWidth.getWindowToken(), 0);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(flipper.getDisplayedChild() == 0) {
                finish();
            } else {
                if(flipper.getChildAt(1)==rdgwSettings) {
                    if(enableRDGateway.isChecked()) {
                        if(TextUtils.isEmpty(rdgwHost.getText())) {
                            showToast(R.string.address_required);
                            return true;
                        }
                        rdgwHostPreview.setText(rdgwHost.getText());
                    }
                } else if(flipper.getChildAt(1)==resolutionSettings) {
                    if(enableCustomResolution.isChecked()) {
                        if(!doneResolution()) {
                            // A rejected custom resolution returns false without flipping, so the
                            // resolution page stays open.
                            return false;
                        }
                    } else {
                        int[] res = ViewUtilities.getResolution(resolutionDropDown.getSelectedItemPosition());
                        resolutionWidth.setText("" + res[0]);
                        resolutionHeight.setText("" + res[1]);

                        if(res[0] == 0) resolutionField.setText(R.string.auto_res);
                        else {
                            resolutionField.setText(""+res[0]+" x "+res[1]);
                        }
                    }
                }
                saveBtn.setVisibility(Button.VISIBLE);
                flipper.setInAnimation(AnimationHelper.InFromLeft());
                flipper.setOutAnimation(AnimationHelper.OutToRight());
                flipper.showPrevious();
            }
            return true;
        }
        // Keys other than Back get the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus from the autocomplete field to the layout each time the activity resumes.
        mAutoCompleteTextView.clearFocus();
        mLinearLayout.requestFocus();
    }

    /**
     * Puts the gateway page into slot 1 if the resolution page is there, then flips forward.
     * onTouch runs for every touch event, not just the first; after the flip the displayed child
     * is 1, so later events in the same gesture return false and do nothing.
     */
    View.OnTouchListener rdgwSettingsListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(flipper.getChildAt(1)==resolutionSettings) {
                try {
                    // Any exception from removing the old page is swallowed, so addView below
                    // still runs.
                    flipper.removeViewAt(1);
                } catch(Exception e) {

                };
                flipper.addView(rdgwSettings, 1);
            }
            // Flips only from the main page and only when the flipper is not auto-flipping;
            // returning true consumes the touch.
            if(flipper.getDisplayedChild() == 0 && !flipper.isFlipping()) {
                flipper.setInAnimation(AnimationHelper.InFromRight());
                flipper.setOutAnimation(AnimationHelper.OutToLeft());
                // Gateway field visibility is synced with the toggles before the page slides in.
                prepareRDGatewayView();
                flipper.showNext();
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Click version of leaving a sub-page. It tells the pages apart by the current view, not slot
     * 1. On the resolution page it always calls doneResolution, even when custom mode is off. On
     * the gateway page it needs a host only while the gateway is enabled.
     */
    View.OnClickListener onBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(flipper.getDisplayedChild() == 0) {
                finish();
            } else {
                if(flipper.getCurrentView() == resolutionSettings) {
                    if(!doneResolution()) {
                        return;
                    }
                } else if(enableRDGateway.isChecked()) {
                    if(TextUtils.isEmpty(rdgwHost.getText())) {
                        showToast(R.string.address_required);
                        return;
                    }
                    rdgwHostPreview.setText(rdgwHost.getText());
                }
                saveBtn.setVisibility(Button.VISIBLE);
                flipper.setInAnimation(AnimationHelper.InFromLeft());
                flipper.setOutAnimation(AnimationHelper.OutToRight());
                flipper.showPrevious();
            }
        }
    };

    /**
     * Mirror of rdgwSettingsListener for the resolution page: it puts resolutionSettings into slot
     * 1, then flips forward from the main page only.
     */
    View.OnTouchListener resolutionsOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(flipper.getChildAt(1)==rdgwSettings) {
                try {
                    flipper.removeViewAt(1);
                } catch(Exception e) {

                };
                flipper.addView(resolutionSettings, 1);
            }
            if(flipper.getDisplayedChild() == 0 && !flipper.isFlipping()) {
                flipper.setInAnimation(AnimationHelper.InFromRight());
                flipper.setOutAnimation(AnimationHelper.OutToLeft());
                // Resolution fields and spinner are refreshed before the page slides in.
                prepareResolutionsView();
                flipper.showNext();
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Copies the form into connection and saves it. The address is written to the object before
     * the port check, so a failed port check leaves the object changed; nothing is stored until
     * the DAO save below.
     */
    private View.OnClickListener onSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(rdpHost.getText())) {
                showToast(R.string.address_required);
                return;
            }
            connection.setAddress(rdpHost.getText().toString().trim());

            // A port is required only in full mode with the gateway enabled; otherwise an empty
            // port is stored as an empty string, not null.
            if(!AppUtils.isFree() && enableRDGateway.isChecked() &&
                    TextUtils.isEmpty(rdpPort.getText())) {
                showToast(R.string.port_required);
                return;
            }
            connection.setPort(rdpPort.getText().toString().trim());

            // Empty text fields are stored as null, not as empty strings. Non-empty values are
            // trimmed, except the password, which is stored as typed.
            if(!TextUtils.isEmpty(rdpUsername.getText())) {
                connection.setUser(rdpUsername.getText().toString().trim());
            } else connection.setUser(null);

            if(!TextUtils.isEmpty(rdpPassword.getText())) {
                connection.setPassword(rdpPassword.getText().toString());
            } else connection.setPassword(null);

            if(!TextUtils.isEmpty(rdpDomain.getText())) {
                connection.setDomain(rdpDomain.getText().toString().trim());
            } else connection.setDomain(null);

            if(!TextUtils.isEmpty(rdpLabel.getText())) {
                connection.setName(rdpLabel.getText().toString().trim());
            } else connection.setName(null);

            // Both start at 0; if the width fails to parse, both stay 0, which updateResolution
            // reads as automatic.
            int w = 0, h = 0;
            try	{
                w = Integer.parseInt(resolutionWidth.getText().toString().trim());
                h = Integer.parseInt(resolutionHeight.getText().toString().trim());
            } catch(NumberFormatException e) { }

            // A Rect anchored at 0,0, so width() and height() give back w and h when loaded.
            connection.setResolution(new Rect(0, 0, w, h));

            // Flags are stored as 1 or 0; loadCloud treats only 1 as on.
            connection.setConsole(console.isChecked() ? 1 : 0);

            
            int i = keyboard.getSelectedItemPosition();
            // The layout code is stored, not the spinner position; loadCloud maps it back to a
            // position through getLanguageIndex.
            connection.setKbLayout(languages[i].getCode());

            // Free mode forces every premium value off or null, whatever the widgets show, because
            // the gateway widgets are never bound in that mode.
            if(AppUtils.isFree()) {
                connection.setNla(0);
                connection.setFileRedirection(0);
                connection.setRdgwId(null);
                connection.setRdgwHost(null);
            } else {
                connection.setNla(nla.isChecked() ? 1 : 0);
                connection.setFileRedirection(fileRedirection.isChecked() ? 1 : 0);
                // With the gateway on, the host is trimmed, and separate gateway credentials are
                // stored only when the RDP credentials are not reused; the gateway domain is
                // stored without trimming. Reused RDP credentials clear the gateway credentials.
                if (enableRDGateway.isChecked()) {
                    connection.setRdgwHost(rdgwHost.getText().toString().trim());
                    connection.enableRdpCredentials(useRdpCredentials.isChecked());
                    if(!useRdpCredentials.isChecked()) {
                        if (!TextUtils.isEmpty(rdgwUsername.getText())) {
                            connection.setRdgwUsername(rdgwUsername.getText().toString().trim());
                        } else
                            connection.setRdgwUsername(null);

                        if (!TextUtils.isEmpty(rdgwPassword.getText())) {
                            connection.setRdgwPassword(rdgwPassword.getText().toString());
                        } else
                            connection.setRdgwPassword(null);

                        if (!TextUtils.isEmpty(rdgwDomain.getText())) {
                            connection.setRdgwDomain(rdgwDomain.getText().toString());
                        } else {
                            connection.setRdgwDomain(null);
                        }
                    } else {
                        connection.setRdgwUsername(null);
                        connection.setRdgwPassword(null);
                        connection.setRdgwDomain(null);
                    }
                } else {
                    // With the gateway off, every gateway value is cleared.
                    connection.setRdgwHost(null);
                    connection.setRdgwUsername(null);
                    connection.setRdgwPassword(null);
                    connection.setRdgwDomain(null);
                }
            }

            try {
                // An id of 0 or more counts as "rdp.connections.update", a negative id as
                // "create". The counter is bumped before the save, so a failed save is still
                // counted.
                Counters.increment("rdp.connections." + (connection.getId() >= 0 ? "update" : "create"));
                RdpDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
            } catch (Exception e) {
                LogWrapper.e("An exception occured while saving RDP settings : " + e.getMessage());
                LogWrapper.exception(e);
                // On failure the screen stays open with an error toast; it is closed only after a
                // successful save.
                showToast(R.string.file_operation_error);
                return;
            }

            finish();
        }
    };

    /**
     * Fills the form from connection. Premium widgets are touched only in full mode, where they
     * are bound. A non-empty gateway host turns the gateway on, and the credentials toggle picks
     * which gateway fields are shown; only non-empty stored credentials are copied in.
     */
    private void loadCloud() {
        rdpHost.setText(connection.getAddress());
        rdpUsername.setText(connection.getUser());
        rdpPassword.setText(connection.getPassword());
        rdpPort.setText(connection.getPort());
        rdpLabel.setText(connection.getName());
        rdpDomain.setText(connection.getDomain());
        console.setChecked(connection.getConsole() == 1);
        rdgwHostPreview.setText(connection.getRdgwHost());
        if(!AppUtils.isFree()) {
            nla.setChecked(connection.getNla() == 1);
            if(fileRedirection != null) {
                fileRedirection.setChecked(connection.getFileRedirection() == 1);
            }

            if(StringUtils.isNotEmptyOrNull(connection.getRdgwHost())) {
                rdgwHost.setText(connection.getRdgwHost());
                enableRDGateway.setChecked(true);
                if (connection.isUsingRdpCredentials()) {
                    useRdpCredentials.setChecked(true);
                    // hideRDGatewayCredentials also checks useRdpCredentials, matching the line
                    // above.
                    hideRDGatewayCredentials();
                } else {
                    useRdpCredentials.setChecked(false);
                    showRDGatewayCredentials();
                    if (StringUtils.isNotEmptyOrNull(connection.getRdgwUsername())) {
                        rdgwUsername.setText(connection.getRdgwUsername());
                    }
                    if (StringUtils.isNotEmptyOrNull(connection.getRdgwPassword())) {
                        rdgwPassword.setText(connection.getRdgwPassword());
                    }
                    if (StringUtils.isNotEmptyOrNull(connection.getRdgwDomain())) {
                        rdgwDomain.setText(connection.getRdgwDomain());
                    }
                }
            } else
                enableRDGateway.setChecked(false);
        }
        // The stored layout code is turned into a spinner position by the native lookup.
        keyboard.setSelection(getLanguageIndex(connection.getKbLayout()));

        if (connection.isAutomatic()) {
            // Runs after the host and port fields are filled, so onSave writes the same address
            // and port back even though the fields are hidden.
            hideManualFeatures();
        }
        // Runs last so the stored resolution is applied after the other fields are set.
        updateResolution();
    }

    /**
     * Shows the current resolution. It starts from the width and height fields; parse failures
     * leave the Rect at 0. With a connection present, free mode or a zero width switches to the
     * stored resolution. A zero width then means the free default or "Automatic". Otherwise the
     * fields are rewritten, and full mode picks the matching spinner position or turns on custom
     * mode.
     */
    private void updateResolution() {
        Rect r = new Rect();
        try {
            r.set(0, 0,
                    Integer.parseInt(resolutionWidth.getText().toString().trim()),
                    Integer.parseInt(resolutionHeight.getText().toString().trim()));
        } catch(Exception e) {}
        if(connection != null) {
            // In free mode typed values are always replaced by the stored ones.
            if(AppUtils.isFree() || r.width() == 0) {
                r = connection.getResolution();
            }
        }
        if(r.width() == 0) {
            if(AppUtils.isFree()) {
                setResolution();
            } else {
                resolutionField.setText("Automatic");
                resolutionWidth.setText("" + 0);
                resolutionHeight.setText("" + 0);
            }
        } else {
            resolutionField.setText("" + r.width() + " x " + r.height());
            resolutionWidth.setText("" + r.width());
            resolutionHeight.setText("" + r.height());
            if(!AppUtils.isFree()) {
                // Position 0 means no list entry matched, for example a stored 1366 x 700; that
                // turns on custom mode, disables and fades the spinner, and shows the width and
                // height fields.
                int index = ViewUtilities.getSpinnerIndexForResolution(r.width(), r.height());
                // The resolution matched an item in the dropdown.
                if(index != 0) {
                    resolutionDropDown.setSelection(index);
                } else {
                    // The resolution is set to custom value
                    if(r.width() != 0) {
                        enableCustomResolution.setChecked(true);
                        resolutionDropDown.setEnabled(false);
                        AnimationHelper.Fade(resolutionDropDown, false);
                        AnimationHelper.Fade(resolutionLabel, false);
                        showCustomResolution();
                    }
                    // The resolution is set to automatic.
                    else {
                        resolutionDropDown.setSelection(0);
                    }
                }
            } else {
                // Free mode selects whatever position the lookup returns, with no custom mode.
                resolutionDropDown.setSelection(ViewUtilities.getSpinnerIndexForResolution(r.width(), r.height()));
            }
        }
    }

    /**
     * Matches gateway field visibility to the two toggles: gateway off hides everything, and
     * reused RDP credentials hide only the username, password and domain fields.
     */
    private void prepareRDGatewayView() {
        if(enableRDGateway.isChecked()) {
            showRDGateway();
            if(useRdpCredentials.isChecked()) {
                hideRDGatewayCredentials();
            } else {
                showRDGatewayCredentials();
            }
        } else {
            hideRDGateway();
        }
    }

    private void prepareResolutionsView() {
        // Device type 0 makes Save invisible while the resolution page is open; both back paths
        // make it visible again.
        if(Conf.ANDROID_DEVICE_TYPE == 0) {
            saveBtn.setVisibility(Button.INVISIBLE);
        }
        showResolutions();
    }

    /**
     * True only for a non-null field whose text is non-null and not empty according to
     * StringUtils.
     */
    private boolean isFieldValid(EditText field) {
        return field != null &&
                field.getText() != null && !StringUtils.isEmptyOrNull(field.getText().toString());
    }

    /**
     * Free-mode layout: hides NLA, file redirection and the gateway entry, along with their
     * labels.
     */
    private void hidePremiumFeatures() {
        nla.setVisibility(ToggleButton.GONE);
        TextView nlaLabel = (TextView) rdpSettings.findViewById(R.id.nla_mode_toggle_label);
        nlaLabel.setVisibility(TextView.GONE);
        fileRedirection.setVisibility(ToggleButton.GONE);
        fileRedirectionText.setVisibility(TextView.GONE);

        rdgwHostPreview.setVisibility(EditText.GONE);
        TextView rdgwSettingsLabel = (TextView) rdpSettings.findViewById(R.id.rdgw_settings_label);
        rdgwSettingsLabel.setVisibility(TextView.GONE);
    }

    /**
     * For connections whose isAutomatic() is true: hides the manual features section and the host
     * and port fields with their labels, and disables the name field.
     */
    private void hideManualFeatures() {
        findViewById(R.id.manual_features).setVisibility(View.GONE);

        rdpHost.setVisibility(EditText.GONE);
        TextView rdpHostLabel = (TextView) rdpSettings.findViewById(R.id.rdp_host_label);
        rdpHostLabel.setVisibility(TextView.GONE);
        rdpPort.setVisibility(EditText.GONE);
        TextView rdpPortLabel = (TextView) rdpSettings.findViewById(R.id.rdp_port_label);
        rdpPortLabel.setVisibility(TextView.GONE);

        rdpLabel.setEnabled(false);

    }

     /**
      * Binds the gateway widgets, which live on rdgwSettings. The credentials toggle starts
      * checked, so a new connection reuses the RDP credentials for the gateway until the user
      * changes it.
      */
     private void enableAdvancedSettings() {
        enableRDGateway = (ToggleButton) rdgwSettings.findViewById(R.id.enable_rdgw);
        enableRDGateway.setOnClickListener(toggleRDGateway);

        useRdpCredentials = (ToggleButton) rdgwSettings.findViewById(R.id.rdgw_default_credentials);
        useRdpCredentials.setOnClickListener(toggleRDGatewayCredentials);

        enableRDGateway = (ToggleButton) rdgwSettings.findViewById(R.id.enable_rdgw);
        useRdpCredentialsLabel = (TextView) rdgwSettings.findViewById(R.id.rdgw_default_credentials_label);
        useRdpCredentials.setChecked(true);

        rdgwHost = (EditText) rdgwSettings.findViewById(R.id.rdgw_host);
        rdgwHostLabel = (TextView) rdgwSettings.findViewById(R.id.rdgw_host_label);
        rdgwUsername = (EditText) rdgwSettings.findViewById(R.id.rdgw_username);
        rdgwUsernameLabel = (TextView) rdgwSettings.findViewById(R.id.rdgw_username_label);
        rdgwPassword = (EditText) rdgwSettings.findViewById(R.id.rdgw_password);
        rdgwPasswordLabel = (TextView) rdgwSettings.findViewById(R.id.rdgw_password_label);
        rdgwDomain = (EditText) rdgwSettings.findViewById(R.id.rdgw_domain);
        rdgwDomainLabel = (TextView) rdgwSettings.findViewById(R.id.rdgw_domain_label);
    }

    /**
     * Blanks the gateway host, username, password and domain fields.
     */
    private void clearRDGatewayFields() {
        rdgwHost.setText("");
        rdgwUsername.setText("");
        rdgwPassword.setText("");
        rdgwDomain.setText("");
    }

    private View.OnClickListener toggleRDGateway = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click has already toggled the button, so isChecked() gives the new state.
            if (enableRDGateway.isChecked()) {
                showRDGateway();
            } else {
                hideRDGateway();
            }
        }
    };

    /**
     * Checking the toggle shows the width and height fields and disables the spinner, which makes
     * the selection listener keep typed values. Unchecking hides the fields, re-enables the
     * spinner and reloads width and height from its position.
     */
    private View.OnClickListener toggleCustomResolution = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (enableCustomResolution.isChecked()) {
                showCustomResolution();
                resolutionDropDown.setEnabled(false);
                AnimationHelper.Fade(resolutionDropDown, false);
                AnimationHelper.Fade(resolutionLabel, false);
            } else {
                hideCustomResolution();
                resolutionDropDown.setEnabled(true);
                AnimationHelper.Fade(resolutionDropDown, true);
                AnimationHelper.Fade(resolutionLabel, true);
                int index = resolutionDropDown.getSelectedItemPosition();
                // A position of -1 (no selection) is treated as position 0.
                if(index <= -1) index = 0;
                int[] res = ViewUtilities.getResolution(index);
                resolutionWidth.setText(""+res[0]);
                resolutionHeight.setText(""+res[1]);
            }
        }
    };

    /**
     * Free mode: shows the upsell dialog and unchecks the toggle, undoing the toggle's own click
     * so the button stays off.
     */
    private View.OnClickListener toggleCustomResolutionFree = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            upsell();
            enableCustomResolution.setChecked(false);
        }
    };

    private View.OnClickListener toggleRDGatewayCredentials = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (useRdpCredentials.isChecked()) {
                hideRDGatewayCredentials();
            } else {
                showRDGatewayCredentials();
            }
        }
    };

    /**
     * Hides the credential fields first. That path also re-checks useRdpCredentials, so turning
     * the gateway off resets credential reuse to on.
     */
    private void hideRDGateway() {
        hideRDGatewayCredentials();
        rdgwHost.setVisibility(View.GONE);
        rdgwHostLabel.setVisibility(View.GONE);
        useRdpCredentials.setVisibility(View.GONE);
        useRdpCredentialsLabel.setVisibility(View.GONE);
    }

    private void showRDGateway() {
        rdgwHost.setVisibility(View.VISIBLE);
        rdgwHostLabel.setVisibility(View.VISIBLE);
        useRdpCredentials.setVisibility(View.VISIBLE);
        useRdpCredentialsLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Enables and shows the width and height fields with their labels, then fades them in.
     */
    private void showCustomResolution() {
        resolutionWidth.setEnabled(true);
        resolutionHeight.setEnabled(true);
        customResolutionWidthLabel.setEnabled(true);
        customResolutionHeightLabel.setEnabled(true);
        resolutionWidth.setVisibility(EditText.VISIBLE);
        resolutionHeight.setVisibility(EditText.VISIBLE);
        customResolutionWidthLabel.setVisibility(TextView.VISIBLE);
        customResolutionHeightLabel.setVisibility(TextView.VISIBLE);
        AnimationHelper.Fade(resolutionWidth, true);
        AnimationHelper.Fade(resolutionHeight, true);
        AnimationHelper.Fade(customResolutionWidthLabel, true);
        AnimationHelper.Fade(customResolutionHeightLabel, true);
    }

    /**
     * Fades the fields out and disables them but leaves their visibility as it is.
     */
    private void hideCustomResolution() {
        AnimationHelper.Fade(resolutionWidth, false);
        AnimationHelper.Fade(resolutionHeight, false);
        AnimationHelper.Fade(customResolutionWidthLabel, false);
        AnimationHelper.Fade(customResolutionHeightLabel, false);
        resolutionWidth.setEnabled(false);
        resolutionHeight.setEnabled(false);
        customResolutionWidthLabel.setEnabled(false);
        customResolutionHeightLabel.setEnabled(false);
    }

    private void showResolutions() {
        // Refreshes from the fields and connection each time the resolution page opens, so the
        // page matches the main-page text.
        updateResolution();
        resolutionDropDown.setVisibility(Spinner.VISIBLE);
    }

    private void hideRDGatewayCredentials() {
        // Forces the toggle on, so callers that hide the fields also leave the toggle matching.
        useRdpCredentials.setChecked(true);
        rdgwUsername.setVisibility(View.GONE);
        rdgwUsernameLabel.setVisibility(View.GONE);
        rdgwPassword.setVisibility(View.GONE);
        rdgwPasswordLabel.setVisibility(View.GONE);
        rdgwDomain.setVisibility(View.GONE);
        rdgwDomainLabel.setVisibility(View.GONE);
    }

    private void showRDGatewayCredentials() {
        rdgwUsername.setVisibility(View.VISIBLE);
        rdgwUsernameLabel.setVisibility(View.VISIBLE);
        rdgwPassword.setVisibility(View.VISIBLE);
        rdgwPasswordLabel.setVisibility(View.VISIBLE);
        rdgwDomain.setVisibility(View.VISIBLE);
        rdgwDomainLabel.setVisibility(View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case UPSELL_DIALOG:
                dialog = new UpgradeAppDialog(this).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

  /**
   * These are implemented in native code through JNI; if the native library is not loaded when
   * onCreate calls them, Java throws UnsatisfiedLinkError.
   */
  public native int parseRdpFromString(RdpConnection conn, String s);

  /**
   * onCreate reads language indexes 0 through this count minus 1.
   */
  public native int getLanguageCount();

  public native int getLanguageCode(int langIndex);

  public native String getLanguageName(int langIndex);

   /**
    * Maps a layout code to its spinner position; used for the US default and for loaded
    * connections.
    */
   public native int getLanguageIndex(int langCode);


}
