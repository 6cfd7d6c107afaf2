/*
 * Offers share choices for the first of the currently clicked files and carries out the chosen
 * one. prepareDialog rebuilds the option list and trims it by whether the file is local and by
 * partner type. onResourceClicked maps the chosen string id to an action: attach a local file to
 * an email, download a remote one first, ask the browser to email a link, or send an NFC beam
 * request. Both paths read the same clicked-file list from the browser interface, so that list
 * must hold a file when the dialog is built or clicked.
 */
package com.welletro.filebrowserfull.dialogs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.Toast;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.nfc.NfcBroadcaster;
import com.welletro.filebrowserfull.nfc.NfcUtils;
import com.welletro.filebrowserfull.runnables.EmailLauncher;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;

import java.net.URLDecoder;

/**
 * The Class ShareMenuDialog.
 * 
 * 
 */
public class ShareMenuDialog extends ListDialog {

  /** The items. */
  private static final Integer[] items = { R.string.email, R.string.share_link_computer, R.string.email_computer_link, R.string.cloud_copy };

  /**
   * Instantiates a new share menu dialog.
   * 
   * @param browserinterface
   */
  public ShareMenuDialog(BrowserInterface browserinterface) {
    super(browserinterface, items, R.string.share);
    prepareDialog();
  }

  @Override
  protected void prepareDialog() {
    // Clearing before populateItemList means each call starts from the full item set, so removals
    // from an earlier call do not pile up.
    itemList.clear();
    populateItemList();
    // A URI of "local" marks a file on this device. A local file keeps email and cloud_copy, a
    // remote file keeps share_link_computer and cloud_copy, and email_computer_link is dropped in
    // both branches. With SOFTBANK, a local file is left with email only and a remote file with no
    // options.
    if (mBrowserIface.getCurrentClickedFiles().get(0).getUri().equals("local")) {
      remove(R.string.share_link_computer);
      remove(R.string.email_computer_link);
    }
    else {
      remove(R.string.email);
      remove(R.string.email_computer_link);
    }
    switch (AppUtils.getPartnerType()) {
      // Softbank gets no cloud copy or computer link sharing
      case SOFTBANK:
        remove(R.string.cloud_copy);
        remove(R.string.share_link_computer);
        break;
    }
  }

  /**
   * Unlike prepareDialog, this checks the list and its first entry for null; a missing entry
   * counts as not remote, which sends email down the direct-attachment path.
   */
  private boolean isRemoteFile() {
    return mBrowserIface.getCurrentClickedFiles() != null 
        && mBrowserIface.getCurrentClickedFiles().get(0) != null
        && !mBrowserIface.getCurrentClickedFiles().get(0).getUri().equals("local");
  }
  
  /**
   * The path is split into directory, separator and name, and only the name is URL-decoded and
   * stripped of invalid characters before being rejoined. For example, a name part "a%20b.pdf"
   * decodes to "a b.pdf".
   */
  private void launchEmailWithAttachment() {
    String localpath = mBrowserIface.getCurrentClickedFiles().get(0).getFullPath();
    String path = IOUtils.getFilePath(localpath);
    String sep = IOUtils.detectFileSeperatorType(localpath);
    String s = IOUtils.filename(localpath);
    String fixename;
    try {
      String name = IOUtils.stripInvalidChars(URLDecoder.decode(s));
      fixename = path + sep + name;
    } catch (IllegalArgumentException e) {
      // Fall back to the raw path if the name cannot be decoded
      fixename = localpath;
    }

    EmailLauncher launcher = new EmailLauncher(mBrowserIface, fixename);
    // run() is called directly, so the launcher executes on the caller's thread.
    launcher.run();
  }

  @Override
  protected void onResourceClicked(int resource) {
    switch (resource) {
    case R.string.mms:
      IOUtils.downloadAndMms(IOUtils.getDownloadHome(), mBrowserIface.getCurrentClickedFiles().get(0), mBrowserIface, R.string.action_mmsing);
      break;
    case R.string.nfc_beam:
      createBeamRequest();
      break;
    case R.string.email:
      if (!isRemoteFile()) {
        launchEmailWithAttachment();        
      } else {
        // A remote file is first downloaded into the download home and then emailed, with
        // action_emailing passed as the action string.
        IOUtils.downloadAndEmail(IOUtils.getDownloadHome(),
            mBrowserIface.getCurrentClickedFiles().get(0), mBrowserIface,
            R.string.action_emailing);
      }
      break;
    case R.string.share_link_computer:
      // This is the only link case that dismisses before calling emailLink. The false argument is
      // shared with email_computer_link, and cloud_copy passes true.
      dismiss();
      mBrowserIface.emailLink(false);
      break;
    case R.string.cloud_copy:
      mBrowserIface.emailLink(true);
      break;
    case R.string.email_computer_link:
      mBrowserIface.emailLink(false);
      break;
    default:
      LogWrapper.e("Unhandled id (" + resource + ") for ShareMenuDialog.");
      break;
    }
  }

  private void createBeamRequest() {
    NfcAdapter nfc = DeviceUtils.getNfcAdapter(this.getContext());
    // When NFC is off, the user gets a toast and the wireless settings screen, and no beam is
    // sent; the share has to be chosen again after enabling NFC.
    if (!nfc.isEnabled()) {
      Toast.makeText(this.getContext(), R.string.nfc_please_enable, Toast.LENGTH_LONG).show();
      this.getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));      
    } else {
      JSONFile share = mBrowserIface.getCurrentClickedFiles().get(0);
      String jid = share.getUri();
      String email = JingleWrapper.getInstance().getCurrentUsername();
      String fullPath = share.getFullPath();
      String fileName = share.getFN();
      long fileSize = share.getFS();
      String mac = share.getMAC();
      
      // The intent action is the fully qualified name of NfcBroadcaster. The file details travel
      // as extras keyed by NfcKeys names, with the size stored as a long.
      Intent beam = new Intent(NfcBroadcaster.class.getName());
      beam.putExtra(NfcUtils.NfcKeys.JID.getName(), jid);
      beam.putExtra(NfcUtils.NfcKeys.EMAIL.getName(), email);
      beam.putExtra(NfcUtils.NfcKeys.FULL_PATH.getName(), fullPath);
      beam.putExtra(NfcUtils.NfcKeys.FILE_NAME.getName(), fileName);
      beam.putExtra(NfcUtils.NfcKeys.FILE_SIZE.getName(), fileSize);
      beam.putExtra(NfcUtils.NfcKeys.MAC_ADDRESS.getName(), mac);
      
      this.getContext().startActivity(beam);
    }    
  }
  
}
