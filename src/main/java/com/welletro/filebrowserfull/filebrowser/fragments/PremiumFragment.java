/*
 * Screen offering three-month and twelve-month premium purchases. onAttach caches the label
 * strings into static fields. onCreateView inflates the layout, wires both buttons to this
 * listener and calls redecorate, which picks labels by test mode and the stored subscription flag,
 * so it needs onAttach to have run and the views to exist. A click maps the pressed button to a
 * catalog SKU and hands it to the parent browser activity's purchase method.
 */
package com.welletro.filebrowserfull.filebrowser.fragments;

import android.os.Bundle;
import android.support.v4.app.SupportActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.accounts.RegistrationForm;
import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.services.billing.CatalogEntry;
import com.welletro.filebrowserfull.utils.AppUtils;

public class PremiumFragment extends ParentFragment implements View.OnClickListener {
    /**
     * Static, so the strings cached by the most recently attached instance are shared, and they
     * are filled in onAttach before any view is built.
     */
    private static String fbTest3Mo, fbTestRefund, extend3Mo, extend12Mo, go3Mo, go12Mo;
    private Button premium3MonthBtn, premium12MonthBtn;
    private TextView premiumLabel;
    private RegistrationForm userInfo;
    /**
     * Stored by setGrandparent and returned unchanged; nothing in this class reads it otherwise.
     */
    private int grandparent;

    @Override
    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);

        fbTest3Mo = getString(R.string.fb_test_3mo);
        fbTestRefund = getString(R.string.fb_test_refund);
        extend3Mo = getString(R.string.extend3month_label);
        extend12Mo = getString(R.string.extend12month_label);
        go3Mo = getString(R.string.go3month_label);
        go12Mo = getString(R.string.go12month_label);
        LogWrapper.i("PremiumFragment.onAttach");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        LogWrapper.i("PremiumFragment.onCreateView");

        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.phone_filebrowser_purchase, null);

        premium3MonthBtn = (Button) view.findViewById(R.id.go_premium_3mo_btn);
        premium12MonthBtn = (Button) view.findViewById(R.id.go_premium_12mo_btn);
        premium3MonthBtn.setOnClickListener(this);
        premium12MonthBtn.setOnClickListener(this);
        premiumLabel = (TextView) view.findViewById(R.id.premium_label);

        redecorate();

        return view;
    }

    public void redecorate() {
        LogWrapper.i("REDECORATE PREMIUM FRAG");
        // Reloaded on every call, so calling redecorate again after the stored form changes
        // updates the labels.
        userInfo = RegistrationForm.retrieve();
        String btn3, btn12;
        // Test mode takes precedence over subscription: both buttons get test labels and
        // premiumLabel keeps whatever text it already had.
        if (AppUtils.isTest()) {
            btn3 = fbTest3Mo;
            btn12 = fbTestRefund;
        }
        else if (userInfo.subscribed) {
            btn3 = extend3Mo;
            btn12 = extend12Mo;
            premiumLabel.setText(R.string.extend_premium);
        }
        else {
            btn3 = go3Mo;
            btn12 = go12Mo;
            premiumLabel.setText(R.string.go_premium);
        }
        premium3MonthBtn.setText(btn3);
        premium12MonthBtn.setText(btn12);
    }

    public void setGrandparent(int lastShowing) { grandparent = lastShowing; }

    public int getGrandparent() { return grandparent; }

    @Override
    public void onClick(View v) {

        // Test mode routes clicks to the two test SKUs, where any view other than the 3-month
        // button buys the refund test item; otherwise each button buys its own subscription length
        // and any other view is ignored.
        if (AppUtils.isTest()) {
            // CATALOG is indexed by enum ordinal, so its entries must follow the declaration order
            // of ITEM.
            if (v == premium3MonthBtn) (Constants.ParentFileBrowserActivity).purchase(CatalogEntry.CATALOG[CatalogEntry.ITEM.android_test_purchased.ordinal()].sku);
            else (Constants.ParentFileBrowserActivity).purchase(CatalogEntry.CATALOG[CatalogEntry.ITEM.android_test_refunded.ordinal()].sku);
        }
        else if (v == premium3MonthBtn) {
            (Constants.ParentFileBrowserActivity).purchase(CatalogEntry.CATALOG[CatalogEntry.ITEM.fb_sub_01_3months.ordinal()].sku);

        }
        else if (v == premium12MonthBtn) {
            (Constants.ParentFileBrowserActivity).purchase(CatalogEntry.CATALOG[CatalogEntry.ITEM.fb_sub_01_12months.ordinal()].sku);
        }

    }
}
