package com.welletro.filebrowserfull.secure;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.welletro.filebrowserfull.dialogs.DialogConstants;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Lists, reads and writes the certificate_<n>.cer files in the app files directory. Also holds the
 * certificate last reported by the engine. The native methods are bound to a native library.
 */
public class SecureActivity extends AuthorizedActivity implements
    DialogConstants {

  /** Never trust connection to secure (canceled) */
  private final static int TRUST_CONNECTION_NEVER = 0;
  /** Trust connection */
  private final static int TRUST_CONNECTION_ONLY_ONCE = 1;
  /** Always trust connections to server */
  private final static int TRUST_CONNECTION_ALWAYS = 2;
  
  /** Certificate files in the working directory. */
  private File[] secondaryCertificates;
  
  byte[] currentCertificateInDer;
  
  protected int global_Selection = 0;
  
  /**
   * Used to determine if a connection is okay
   */
  private static final int RDP_CONNECTION_STATUS_OK = 1;
  /** Returned if a connection failed */
  private static final int RDP_CONNECTION_STATUS_FAIL = 0;

  protected String GlobalSSLErrorMessage;
  protected static int wait = 1;
  protected boolean sslCertError = false;
  protected Handler handler;
  private File workingDirectory;
  private Certificate cert;
  
  X509Certificate[] allCerts;

  /**
   * Shows the connection progress dialog while the activity is still active.
   */
  protected Runnable showConnectionProgress = new Runnable() {
    // Skips the dialog once the activity is finishing, because showing a dialog then can fail with
    // a window error.
    public void run() {
      if (!isFinishing()) {
        showDialog(0);
      }
    }
  };
    
  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Sets workingDirectory, which initSecondaryCerts lists. It must run before any certificate
    // file is listed.
    createCertificatesDirectory();
    setHandler(new Handler());
  }

  @Override
  public Handler getHandler() {
    return handler;
  }
  
  public Certificate getCertificate() {
    return cert;
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    return super.onCreateDialog(id);
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  /**
   * Drops a certificate dialog that was posted but has not run yet.
   */
  public void clearCertificatesInHandler() {
    handler.removeCallbacks(showSSLCertRunnable);
  }
  
  public native void sessionCertificateWarningOff();

  public native void clearSessionCertificate();

  public native void saveCertificate(String certificate);
  
  public native byte[] returnCertificate();
  
  public native int cacheMocana (int socket, int connectTimeout);
  
  public native void freeMocanaRefs();
  
  /**
   * Loads the accepted issuers of the default trust manager.
   */
  public void initDefaultCerts() {
    try {
      TrustManagerFactory tmfDefault = TrustManagerFactory.getInstance(
                                          TrustManagerFactory.getDefaultAlgorithm());
      KeyStore keyStore = null;
      // A null KeyStore makes the factory use the platform's default trust store. If this fails,
      // allCerts keeps its previous value, and certificateCount returns 0 while it is null.
      tmfDefault.init(keyStore);
      X509TrustManager defaultTrustManager = (X509TrustManager)(tmfDefault.getTrustManagers()[0]);
      allCerts = defaultTrustManager.getAcceptedIssuers();
    }
    catch (NoSuchAlgorithmException nsae) {}
    catch (KeyStoreException kse) {}
  }
  
  /**
   * Lists the certificate files in the working directory.
   */
  public int initSecondaryCerts() {
    FileFilter fileFilter = new FileFilter() {
      public boolean accept(File file) {
        // Accepts any name ending in "cer". The name parsing below assumes the form
        // certificate_<n>.cer.
        return file.isFile() && file.getName().endsWith("cer");
      }
    };
    // listFiles returns null if the directory cannot be listed. This method returns 1 in every
    // case.
    secondaryCertificates = workingDirectory.listFiles(fileFilter);
    return 1;
  }
  
  /**
   * Shows the certificate warning dialog through the handler so that it
   * runs on the UI thread.
   */
  private final Runnable showSSLCertRunnable = new Runnable() {
    public void run() {
      if (!isFinishing()) {
        showDialog(8);
      }
    }
  };
  
  /**
   * Builds the certificate from the engine's description and then gets the
   * handler to run showSSLCertRunnable.
   * 
   * @param certificate
   *          JSON description of the certificate returned by the engine.
   * 
   */
  public final void showSSLCertificate(String certificate) {
    // The flag and the new certificate are set before the post, so the dialog reads this
    // certificate.
    sslCertError = true;
    cert = new Certificate(this, certificate);
    
    handler.post(showSSLCertRunnable);
  }
  
  /**
   * Initializes secondaryCertificates as a File list of the available
   * certificates.
   * 
   * @return The number of available certificates.
   */
  public final int getSecondaryFileListSize() {

    initSecondaryCerts();
    if (secondaryCertificates != null) {
      return secondaryCertificates.length;
    }
    else {
      return 0;
    }
  }
  
  /**
   * Reads the certificate file at the given position into
   * currentCertificateInDer. Errors are only logged.
   * 
   * @param cert
   *          the position in the certificate file List.
   */
  public final void initGetSecondaryFile(int cert) {
    try {
      // cert indexes the list from the last initSecondaryCerts. openFileInput resolves the name in
      // the files directory.
      InputStream fis = openFileInput(secondaryCertificates[cert].getName());

      currentCertificateInDer = new byte[(int) secondaryCertificates[cert].length()];

      fis.read(currentCertificateInDer);

      fis.close();
    }
    catch (FileNotFoundException fnfe) {
      LogWrapper.e(getClass().getName() + ":" + fnfe.getMessage());
    }
    catch (IOException ioe) {
      LogWrapper.e(ioe.getMessage());
    }
  }
  
  protected void deleteCertificatesFiles() {
    if ( workingDirectory == null) {
      // Sets workingDirectory if onCreate has not done so yet.
      createCertificatesDirectory();
    }
      FileFilter fileFilter = new FileFilter() {
        public boolean accept(File file) {
          return file.isFile() && file.getName().endsWith("cer");
        }
      };
      File[] list = workingDirectory.listFiles(fileFilter);
      for (int i = 0; i < list.length; i++) {
        deleteFile(list[i].getName());
      }
      // Refreshes secondaryCertificates so that it no longer lists the deleted files.
      initSecondaryCerts();
  }
  
  public String getNextFileName() {

    initSecondaryCerts();

    String fileHolder = null;
    int count = 0;
    int fileCount = 0;

    // The next number is one past the highest existing number, and gaps are not reused. For
    // example, certificate_4.cer gives "4.cer", then "4", then 5. With files 0 and 4 the result is
    // certificate_5.cer. Any name not in this form makes substring or parseInt throw.
    for (int i = 0; i < secondaryCertificates.length; i++) {
      String str = ".";
      String fileNum = secondaryCertificates[i].getName()
                                               .substring("certificate_".length(),
                                                          secondaryCertificates[i].getName()
                                                                                  .length());
      fileNum = fileNum.split("\\" + str)[0];

      fileCount = Integer.parseInt(fileNum);
      fileCount++;

      if (count < fileCount) {
        count = fileCount;
      }
    }

    // Returns an absolute path, unlike GetNextFile, which returns a bare name.
    fileHolder = getFilesDir() + "/certificate_" + count + ".cer";

    return fileHolder;
  }
  
  public File GetNextFile() {

    initSecondaryCerts();

    File fileHolder = null;
    int count = 0;
    int fileCount = 0;

    if (secondaryCertificates.length == 0) {
      // Only the name is used: callers pass getName() to openFileOutput.
      fileHolder = new File("certificate_" + 0 + ".cer");
    }
    else {
      for (int x = 0; x < secondaryCertificates.length; x++) {
        String str = ".";
        String fileNum = secondaryCertificates[x].getName()
                                                 .substring("certificate_".length(),
                                                            secondaryCertificates[x].getName()
                                                                                    .length());
        fileNum = fileNum.split("\\" + str)[0];

        fileCount = Integer.parseInt(fileNum);
        fileCount++;

        if (count < fileCount) {
          count = fileCount;
        }
      }

      fileHolder = new File("certificate_" + count + ".cer");
    }

    return fileHolder;
  }

  public int writeCurrentCertificateToFile() {

    int writeSuccess = 0;
    File fileLocation = GetNextFile();

    // The certificate comes from native code. If it is null, nothing is written and 0 is returned.
    currentCertificateInDer = returnCertificate();
    if (currentCertificateInDer != null) {
      FileOutputStream fos = null;
      try {
        fos = openFileOutput(fileLocation.getName(),
                                              Context.MODE_PRIVATE);

        fos.write(currentCertificateInDer);
        fos.close();
        // Returns 1 only after the write and close both succeed, otherwise 0.
        writeSuccess = 1;
      }
      catch (FileNotFoundException fnfe) {
        LogWrapper.e(getClass().getName() + ":" + fnfe.getMessage());
        fnfe.printStackTrace();
      }
      catch (IOException ioe) {
        LogWrapper.e(getClass().getName() + ":" + ioe.getMessage());
      }
      finally {
        if (fos != null) {
          try {
            fos.close();
          }
          catch (IOException e) {}
        }
      }

      if (writeSuccess == 0) {
        deleteFile(fileLocation.getName());
      }

    }
    return writeSuccess;
  }

  /**
   * Writes the given certificate bytes to the next free certificate file.
   * On failure the file is removed.
   * 
   * @param crtificateFileName
   *          content of the certificate file
   */
  public int writeCurrentCertificateToFile(byte[] crtificateFileName) {
    int writeSuccess = 0;
    File fileLocation = GetNextFile();
      
    // A null array is only logged. The write below then throws, the catch handles it, and 0 is
    // returned.
    if (crtificateFileName == null) {
      LogWrapper.v("currentCertificateInDer is null  Could not read from java");
    }
    FileOutputStream fos = null;
    try {
      fos = openFileOutput(fileLocation.getName(),
                                            Context.MODE_PRIVATE);

      fos.write(crtificateFileName);
      fos.close();
      writeSuccess = 1;
    }
    catch (FileNotFoundException fnfe) {
      LogWrapper.e("File not found, error:" + fnfe.getMessage());
      fnfe.printStackTrace();
    }
    catch (IOException ioe) {
      LogWrapper.e("IOException, error: " + ioe.getMessage());
    }
    catch (Exception e) {
      LogWrapper.e("Exception occured: " + e.getMessage());
    }
    finally {
      if (fos != null) {
        try {
          fos.close();
        }
        catch (IOException e) {}
      }
    }
    
    if (writeSuccess == 0) {
      deleteFile(fileLocation.getName());
    }
    
    return writeSuccess;
  }
  
  /**
   * Loads the DER encoding of the default certificate at the given position.
   * 
   * @param cert
   *          the position of the certificate in the default certificate list
   */
  public final void setCertificateContent(int cert) {
    currentCertificateInDer = null;
    // Requires initDefaultCerts to have run. An index past the end leaves currentCertificateInDer
    // null.
    if (cert < allCerts.length){
      if (allCerts[cert] != null) {
        try {
         currentCertificateInDer = allCerts[cert].getEncoded();
        }
        catch ( CertificateEncodingException cee) {
          LogWrapper.e( getClass().getName() + ":" +  cee.getMessage());
        }
      }
    }
  }
  
  /**
   * @return The number of default certificates.
   */
  public final int certificateCount() {

    if (allCerts != null) {
      return allCerts.length;
    }
    else {
      return 0;
    }
  }
  
  public int createCertificatesDirectory() {
    
    // Returns 1 only if the files directory is readable and writable. workingDirectory is set
    // either way.
    workingDirectory = getFilesDir();

    if (workingDirectory.canWrite() && workingDirectory.canRead()) {
      return 1;
    }
    else {
      return 0;
    }
  }
  
  /**
   * @return The directory that the certificates are stored in.
   */
  public String getSecondaryCertDir() {
    // Appending "" turns the File into its path string.
    return getFilesDir() + "";
  }
  
  /**
   * Dismisses and removes a dialog, logging any failure.
   * 
   * @param id
   *          The id of the dialog to be removed
   */
  private void dismissDialogSafely(int id) {
    // dismissDialog throws for an id that was never shown. In that case removeDialog is skipped
    // and only a log line is written.
    try {
      dismissDialog(id);
      removeDialog(id);
    }
    catch (Exception e) {
      LogWrapper.e(getClass().getName() + " failed to dismiss dialog ("
                   + id + ")");
    }
  }
  
}
