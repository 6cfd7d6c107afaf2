/*
 * Builds an alert describing an SSL certificate. The title comes from a string resource, and the
 * message joins the certificate's own text with labelled lines for host, start date, end date and
 * issuer. Only icon, title and message are set here; no buttons are added.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.secure.Certificate;
import com.welletro.filebrowserfull.utils.AppUtils;

public class SSLCertificateDialog extends AlertDialog.Builder {

  public SSLCertificateDialog(Context context, Certificate cert) {
    super(context);

    this.setIcon(AppUtils.getIcon());
    setTitle(context.getResources().getString(R.string.ssl_security_alert));

    final String host = context.getResources().getString(R.string.cert_host);
    final String issuedOn = context.getResources().getString(R.string.cert_issued_on);
    final String issuedBy = context.getResources().getString(R.string.cert_issued_by);
    final String expires;
    // The end-date label depends on isExpired, so an expired certificate gets the expired-on label
    // instead of the expires-on label in front of the same getEndDate value.
    if (cert.isExpired())
      expires = context.getResources().getString(R.string.cert_expired_on);
    else
      expires = context.getResources().getString(R.string.cert_expires_on);

    // The certificate text is followed by a blank line, then one "label: value" line each for
    // host, start date, end date and distinguished names.
    setMessage(cert.getMessage() + "\n\n" +
                    host + ": " + cert.getHost() + "\n" +
                    issuedOn + ": " + cert.getStartDate() + "\n" +
                    expires + ": " + cert.getEndDate() + "\n" +
                    issuedBy + ": " + cert.getDistinguishedNames());

  }

}
