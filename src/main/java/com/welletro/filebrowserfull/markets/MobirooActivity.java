package com.welletro.filebrowserfull.markets;

import android.app.Activity;
import android.os.Bundle;

import com.welletro.filebrowserfull.helper.LogWrapper;

/**
 * Mobiroo market licence check (stand-in: the Mobiroo licensing service is not part of this
 * build). It never finds a licence, so it always finishes with RESULT_CANCELED and the caller
 * shows its licence-failed dialog.
 */
public class MobirooActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrapper.w("No Mobiroo licensing service; the application is not licensed.");
        setResult(RESULT_CANCELED);
        finish();
    }
}
