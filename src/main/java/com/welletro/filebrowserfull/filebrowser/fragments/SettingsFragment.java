/*
 * Shows the settings screen: the stored account name, the app version, cloud storage usage and
 * premium subscription state, plus a button that logs out and closes the hosting activity.
 * Lifecycle callbacks drive it: onAttach resets the shared usage text, onCreateView inflates the
 * layout and, outside partner builds, queues redecorate, and onResume starts background work that
 * fetches storage usage and user info. Network and storage reads run on worker threads and hand
 * most results back through a Handler created in onCreateView. Several fields are static and so
 * are shared by every instance.
 */
package com.welletro.filebrowserfull.filebrowser.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.SupportActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.accounts.DynamicHost;
import com.welletro.filebrowserfull.accounts.HttpUtil;
import com.welletro.filebrowserfull.accounts.RegistrationForm;
import com.welletro.filebrowserfull.accounts.XAuthHeader;
import com.welletro.filebrowserfull.dialogs.DialogConstants;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserSettingsActivity;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends ParentFragment implements DialogConstants {
    /**
     * Static, so all instances share these; usage holds the storage text last computed and is
     * reset to the unavailable message on each attach.
     */
    static String usage;
    static String usageUrl;
    static String username;
    static String usageUnavailable;
    private Button loginBtn;
    private TextView uname;
    private Handler handler;
    private RegistrationForm userInfo;
    private ProgressBar bar;
    private FragmentActivity parent;
    private View main;
    private Button goPremiumBtn;
    private TextView expire;
    private TextView storage;

    protected static final int RESULT_ERROR = 2;

    /**
     * Counts attaches minus detaches across all instances and is used only in log output.
     */
    private static int attachCount = 0;
    /**
     * Set in onAttach and cleared in onDetach; it gates updateStorage and getStringSafely.
     */
    boolean isAttached;

    /*
     * onAttach will always be called before onCreateView. onResume is called
     * when the user returns to the fragment after detaching, not after
     * onCreate.
     */
    @Override
    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);
        isAttached = true;
        parent = (FragmentActivity) activity;
        LogWrapper.i("SettingsFragment parent " + parent);
        // Resetting usage here means that if the storage request in updateStorage fails, the
        // unavailable message is shown rather than an older figure.
        usageUnavailable = usage = getString(R.string.err_bin_size_unavailable);
        usageUrl = getString(R.string.cloudbin_usage_url);
        ++attachCount;
        LogWrapper.i(this + " settings fragment attached " + attachCount);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
        --attachCount;
        LogWrapper.i(this + " settings fragment detached " + attachCount);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.phone_filebrowser_settings, null);
        uname = (TextView) view.findViewById(R.id.google_username_box);
        loginBtn = (Button) view.findViewById(R.id.jingle_dologin_btn);
        goPremiumBtn = (Button) view.findViewById(R.id.go_premium_btn);

        bar = (ProgressBar) view.findViewById(R.id.cloudbin_bar);

        TextView tv = (TextView) view.findViewById(R.id.version_info);
        String version = getResources().getString(R.string.version);
        try {
            // Appends the installed versionName; if the package lookup fails, the error string is
            // appended directly with no separating space.
            version += " " + getSafeActivity().getPackageManager().getPackageInfo(getSafeActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            String un = getResources().getString(R.string.error);
            version += un;
        }
        tv.setText(version);

        // Created on the thread that runs onCreateView, so worker threads post view updates back
        // to it; redecorate, logout and updateStorage all post to it and must not run before this
        // assignment.
        handler = new Handler();

        new Thread("UserGetter") {
            @Override
            public void run() {
                // The stored name is read and decrypted off the UI thread; if decryption throws,
                // the exception is only logged and the name box keeps whatever text the layout
                // gave it.
                username = CommonDb.getKeyValueString(getSafeActivity(), "Google Username", null);
                try {
                    username = Crypto.decrypt(username);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uname.setText(username);
                        }
                    });
                } catch (Exception e) {
                    LogWrapper.exception(e);
                }

            }
        }.start();

        // The button is always labelled and wired as a logout; loginListener performs no login.
        loginBtn.setText(R.string.jingle_logout);

        this.main = view;

        // Partner builds hide the storage and premium views and skip redecorate; onActivityCreated
        // and onResume repeat the same check, so partner builds get no premium listener and no
        // network refresh.
        if (!AppUtils.isPartner()) {
            redecorate();
        } else {
            main.findViewById(R.id.cloudbin_usage_stats).setVisibility(View.GONE);
            main.findViewById(R.id.premium_expiration_label).setVisibility(View.GONE);
            main.findViewById(R.id.premium_expiration_date).setVisibility(View.GONE);
            main.findViewById(R.id.go_premium_btn).setVisibility(View.GONE);
            main.findViewById(R.id.cloudbin_storage_label).setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Posts its work to the handler, so any thread may call it, including the GetUserInfo worker.
     * It rereads the saved RegistrationForm and also assigns storage, which updateStorage's posted
     * runnables use. The post made from onCreateView sits ahead of the one from onResume in the
     * same handler queue, so storage is set first.
     */
    public void redecorate() {
        LogWrapper.i(this + " is redecorating itself");
        handler.post(new Runnable() {
            @Override
            public void run() {
                userInfo = RegistrationForm.retrieve();

                storage = (TextView) main.findViewById(R.id.cloudbin_usage_stats);
                expire = (TextView) main.findViewById(R.id.premium_expiration_date);

                if (!userInfo.subscribed) {
                    TextView expire = (TextView) main.findViewById(R.id.premium_expiration_label);
                    expire.setVisibility(View.GONE);
                    SettingsFragment.this.expire.setVisibility(View.GONE);
                    goPremiumBtn.setText(R.string.go_premium);
                } else {
                    // subscriptionEndDate is passed to Date as milliseconds and formatted in the
                    // default locale's date style.
                    String format = DateFormat.getDateInstance()
                        .format(new Date(userInfo.subscriptionEndDate));
                    TextView expire_label = (TextView) main.findViewById(R.id.premium_expiration_label);
                    expire_label.setVisibility(View.VISIBLE);
                    expire.setVisibility(View.VISIBLE);
                    expire.setText(format);
                    goPremiumBtn.setText(R.string.extend_premium);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, so this relies on onCreateView having already found both
        // buttons.
        loginBtn.setOnClickListener(loginListener);
        if (!AppUtils.isPartner())
            goPremiumBtn.setOnClickListener(goPremiumListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!AppUtils.isPartner()) {
            // - when we load the settings fragment, start this thread which gets the
            // storage used by the user's files
            updateStorage();
            // User info is fetched on its own thread because updateUserInfo may freshen the auth
            // header before it starts its request thread.
            new Thread("UserInfoUpdater") {
                @Override
                public void run() {
                    updateUserInfo();
                }
            }.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void logout() {
        // setEnabled(true) only dismisses dialog 2000, and any failure to do so is logged rather
        // than thrown.
        setEnabled(true);
        JingleWrapper.getInstance().logoutJingle(getSafeActivity());
        handler.post(new Runnable() {
            @Override
            public void run() {
                uname.setText("");
                loginBtn.setText(R.string.jingle_logout);
            }
        });
    }

    private void updateStorage() {
        // Nothing is fetched while detached, because the worker uses parent and getActivity.
        if (isAttached) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    parent.setProgressBarIndeterminateVisibility(true);
                    storage.setText(R.string.calculating_bin_size);
                }
            });
            new Thread(new Runnable() {
                public void run() {
                    XAuthHeader xauth;
                    try {
                        // If retrieval throws, a new header is built from the activity; either way
                        // an expired header is freshened before it is used.
                        xauth = XAuthHeader.retrieve();
                    } catch (Exception e) {
                        xauth = new XAuthHeader(getActivity());
                    }
                    if (xauth.isExpired()) {
                        LogWrapper.i("header needs freshening");
                        xauth.freshen();
                    }
                    LogWrapper.i(SettingsFragment.this + " is updatingStorage with xauth " + xauth.toString());
                    try {
                        // The host comes from the url field of the JSON that DynamicHost.getXacto
                        // returns, and the path comes from the resource cached in onAttach.
                        JSONObject JSON = new JSONObject(DynamicHost.getXacto());
                        String baseUrl = JSON.optString("url");
                        JSONObject jso = null;
                        if (usageUrl == null || "".equals(usageUrl)) {
                            // Returning here skips the closing post, so the calculating text and
                            // the spinner set above stay as they are.
                            return;
                        }
                        HttpUtil http = new HttpUtil(baseUrl + usageUrl);
                        http.setHeader(xauth.params);
                        jso = new JSONObject(http.get());

                        long totalSize = jso.optLong("totalSize");
                        long usedSize = jso.optLong("usedSize");
                        // Example: used 250 and total 1000 give 25.0. A total of 0 with used 0
                        // gives NaN and is clamped to 0, while a positive used over a total of 0
                        // gives Infinity and is clamped to 100.
                        double perCent = (double) usedSize / (double) totalSize * 100.0;
                        if (perCent > 100) {
                            perCent = 100;
                        } else if (perCent < 0 || Double.isNaN(perCent)) {
                            perCent = 0;
                        }
                        // The pattern drops trailing zeros, so 25.0 prints as 25 and 33.333 prints
                        // as 33.33.
                        DecimalFormat fmt = new DecimalFormat("###.##");
                        final String perCentStr = fmt.format(perCent);
                        bar.setProgress((int) perCent);

                        // totals whose last nine digits are all zero are shown in decimal units
                        int c = 0;
                        boolean is1024 = true;
                        String sizeTotal = Long.toString(totalSize);
                        // Totals with fewer than nine digits keep binary units. Example:
                        // 5000000000 ends in nine zeros, so it is shown with unit 1000 as 5.0 GB,
                        // while 2147483648 does not, so it is shown with unit 1024 as 2.0 GB.
                        int start = sizeTotal.length() - 9;
                        if (start < 0) {
                            is1024 = true;
                        } else {
                            String base = sizeTotal.substring(sizeTotal.length() - 9, sizeTotal.length());
                            for (int i = 0; i < 9; i++) {
                                if (base.charAt(i) == '0')
                                    c++;
                            }
                            if (c == 9) {
                                is1024 = false;
                            }
                        }

                        // Reached only on success; on any exception usage keeps its previous
                        // value, which after an attach is the unavailable message.
                        usage = perCentStr + "% / " + byteInfo(totalSize, !is1024);
                    } catch (JSONException e) {
                        LogWrapper.exception(e);
                    } catch (IOException e) {
                        LogWrapper.exception(e);
                    } catch (IllegalStateException e) {
                        // IllegalStateException is logged without its trace, while other
                        // exceptions are logged in full.
                        LogWrapper.i("you exited the app right after starting it, didn't you?");
                    } catch (Exception e) {
                        LogWrapper.i("some other exception");
                        LogWrapper.exception(e);
                    }
                    // Posted after the try block whatever its outcome, so the spinner is cleared
                    // and usage is shown even when the request failed.
                    handler.post(new Runnable() {
                        public void run() {
                            storage.setText(usage);
                            parent.setProgressBarIndeterminateVisibility(false);
                        }
                    });
                }
            }, "StorageUpdater").start();
        }
    }

    /**
     * Values below the unit print as whole bytes; for example, 512 gives "512 B".
     */
    private String byteInfo(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String s;
        if (bytes < unit) {
            s = bytes + " B";
        } else {
            // exp is the largest power of the unit that fits in bytes, and index exp-1 picks the
            // prefix: 1 gives k or K, 2 gives M, and so on up to E. Example: 1536 with unit 1024
            // gives exp 1 and "1.5 KB".
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = ("" + (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1));
            s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return s;
    }

    /*
     * Resets the ui on task completion.
     * We use this instead of dismissDialog so as to not throw an exception
     */
    public void setEnabled(boolean b) {
        // Passing false does nothing.
        if (b) {
            dismissDialogSafely(2000);
        }
    }

    private View.OnClickListener loginListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Logout starts on a worker, and the activity is finished at once with result code 16
            // without waiting for the worker to complete.
            new Thread("SettingsLogoutThread") {
                @Override
                public void run() {
                    logout();
                }
            }.start();
            getSafeActivity().setResult(16);
            getSafeActivity().finish();
        }
    };

    /**
     * Casts the host to FileBrowserSettingsActivity, so it only works when hosted there; it is
     * attached only outside partner builds.
     */
    private View.OnClickListener goPremiumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((FileBrowserSettingsActivity) getSafeActivity()).showPremium();
        }
    };

    private void dismissDialogSafely(int id) {
        // Removes the dialog after dismissing it; any exception from either call is logged as a
        // warning instead of propagating.
        try {
            getSafeActivity().dismissDialog(id);
            getSafeActivity().removeDialog(id);
        } catch (Exception e) {
            LogWrapper.w(getClass().getName() + " failed to dismiss dialog (" + id + ").");
        }
    }

    /*
     * Opens the web browser for a captcha or two factor verification
     */
    public void doCaptcha() {
        // Clears dialog 2000 first, then hands the fixed URI to whichever app handles ACTION_VIEW.
        dismissDialogSafely(2000);
        LogWrapper.i("sending to web browser for captcha or two factor");
        String uri = "https://mail.google.com";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(uri));
        startActivity(i);
    }

    public void updateUserInfo() {
        // Runs on the caller's thread, which is the UserInfoUpdater worker when called from
        // onResume. The header is checked and freshened here before the request thread starts.
        XAuthHeader xauth = XAuthHeader.retrieve();
        if (xauth.isExpired()) {
            LogWrapper.i("Stale XAuth, freshening");
            xauth.freshen();
        }
        userInfo = RegistrationForm.retrieve();
        new Thread(new Runnable() {
            public void run() {
                // The URL joins the base host, the user-info path and the stored email; once
                // detached, getStringSafely yields an empty path.
                HttpUtil http = new HttpUtil(DynamicHost.baseUrl() + getStringSafely(R.string.get_user_info_url) + userInfo.email);
                http.setHeader(xauth.params);
                try {
                    final String userInfoData = http.get();
                    // The response updates the form in place and is saved; redecorate then rereads
                    // the saved form, so the new data is shown.
                    userInfo.fromJSONString(userInfoData);
                    userInfo.persist();
                    handler.post(new Runnable() {
                        public void run() {
                            redecorate();
                        }
                    });
                } catch (Exception e) {
                    LogWrapper.exception(e);
                }
            }
        }, "GetUserInfo").start();
    }

    public void showSettings() {
    }
    
    public String getStringSafely(int id){
        // Returns an empty string while detached, because a detached fragment has no resources to
        // read.
        if(isAttached)return super.getString(id);
        else return "";
    }
}
