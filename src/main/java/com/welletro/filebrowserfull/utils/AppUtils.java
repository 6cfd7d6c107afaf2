/*
 * Answers build, market, product and feature questions for the rest of the app, mostly by
 * switching on constant values. With the values shown, it reports a full FileBrowser build on the
 * Android market, with search off. Connection limits combine those flags with the stored
 * RegistrationForm and the partner from Conf. The class also keeps process-wide enterprise update
 * and license flags that callers set. It counts connections toward a rating prompt in the CommonDb
 * key-value store and rewrites pocketcloud deep-link URIs into http or file URIs.
 */
package com.welletro.filebrowserfull.utils;

import android.content.Context;
import android.net.Uri;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.Partner;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.accounts.RegistrationForm;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	/**
	 * getMimeType returns message/rfc822 for every market value except 3, which gets text/plain.
	 */
	private static final String ANDROID_EMAIL_MIME_TYPE = "message/rfc822";
	private static final String CISCO_EMAIL_MIME_TYPE = "text/plain";

	private static final String MARKET_LINK_FREE = "market://details?id=com.welletro.pocketcloudfree";
	private static final String MARKET_LINK_FULL = "market://details?id=com.welletro.pocketcloudfull";
	private static final String MARKET = "market://details?id=";

	/**
	 * FB_LIMIT_FULL is returned by getConnectionLimit only when neither product check holds.
	 * PC_LIMIT_FREE is used by isLimited for free PocketCloud builds.
	 */
	private static final int FB_LIMIT_FULL = 3;
	private static final int PC_LIMIT_FREE = 1;

	////////////////////////////////////////////////////
	// Build Type
	// Fixed at build time: 0 free, 1 full, 2 test, 3 enterprise

	public static boolean isFree() {
		// The switch value is the constant 1, so only isFull's case matches. isFree, isTest and
		// isEnterprise all return false.
		switch(1) {
	    case 0:
	        return true;
	    default:
	    	return false;
		}
	}

	public static boolean isFull() {
		switch(1) {
	    case 1:
	        return true;
	    default:
	    	return false;
		}
	}

	public static boolean isTest() {
		switch(1) {
	    case 2:
	        return true;
	    default:
	    	return false;
		}
	}

	public static boolean isEnterprise() {
		switch(1) {
	    case 3:
	        return true;
	    default:
	    	return false;
		}
	}

	////////////////////////////////////////////////////
	// Market Type
	// Fixed at build time: 0 Android, 1 Vcast, 2 Markets, 3 Cisco, 4 Mobiroo, 5 Test

	public static String getMarketLink(Context context) {

		String marketLink = null;

		if (isAndroidMarket()) {
			// Because isAndroidMarket is true, the link is the market prefix plus the running
			// package name. Any other market value returns null after logging the build info.
			marketLink = MARKET + context.getPackageName();
		}
		else {
			LogWrapper.e("There is no market link for build " + getBuildInfo());
		}

		return marketLink;
	}

	public static String getFullRemoteDesktopMarketLink() {
		return MARKET_LINK_FULL;
	}

	public static String getFreeRemoteDesktopMarketLink() {
		return MARKET_LINK_FREE;
	}

	private static String getBuildInfo() {
		// Used only in the log message of getMarketLink, joining the market, build and advertising
		// type strings.
		return "{" +
				"  marketType: " + getMarketType() +
				" appType: " + getBuildType() +
				" advType: " + getAdvType() +
			" }";
	}

	public static boolean canBeRated() {
		boolean rate = false;

		if (!isPartner()) {

			// For build values 0 and 1 the case falls through into default, which only breaks.
			// With the constant 1 on the Android market this returns true unless a partner is
			// configured.
			switch(1) {
			case 0:
			case 1:
				if (isAndroidMarket()) {
					rate = true;
				}
			default:
				break;
			}
		}

		return rate;

	}


	public static String getMarketType() {

		// The default text survives only if the switch value matches no case. With 0 it returns
		// "Android".
		String type = "Unknown (0)";

		switch(0) {
	    case 0:
	    	type= "Android";
	    	break;

	    case 1:
	    	type = "Vcast";
	    	break;

	    case 2:
	    	type = "Markets";
	    	break;

	    case 4:
	    	type = "Mobiroo";
	    	break;

	    case 3:
	    	type = "Cisco";
	    	break;

	    case 5:
	    	type = "Test";
	    	break;
		}

		return type;
	}

	public static String getBuildType() {

		String type = "Unknown (1)";

		// With the constant 1 this returns "Full", which agrees with isFull.
		switch(1) {
	    case 0:
	    	type = "Free";
	    	break;

	    case 1:
	    	type = "Full";
	    	break;

	    case 2:
	    	type = "Test";
	    	break;

	    case 3:
	    	type = "Enterprise";
	    	break;
		}
		return type;
	}


	public static String getAdvType() {
		String type = "Unknown (0)";

		// The case numbers differ from getMarketType's (Mobiroo is 5 and Test is 2 here), so a
		// number does not name the same thing in both methods. With 0 it returns "Android".
		switch(0) {
	    case 0:
	    	type = "Android";
	    	break;

	    case 5:
	    	type = "Mobiroo";
	    	break;

	    case 3:
	    	type = "Markets";
	    	break;

	    case 4:
	    	type = "Cisco";
	    	break;

	    case 2:
	    	type = "Test";
	    	break;
		}

		return type;
	}

	public static String getMimeType() {
		String type = null;

		// Only market value 3 selects text/plain. The constant 0 falls to default.
		switch(0) {
	    case 3:
	    	type = CISCO_EMAIL_MIME_TYPE;
	    	break;
		default:
			type = ANDROID_EMAIL_MIME_TYPE;

		}
		return type;
	}


	public static boolean isAndroidMarket() {
		boolean result = false;

		// The constant 0 matches this case, so isAndroidMarket is true, while isVcastMarket, which
		// needs 1, is false.
		switch(0) {
    	case 0:
    		result = true;
    		break;
		}

		return result;
	}

	public static boolean isVcastMarket() {
		boolean result = false;

		switch(0) {
    	case 1:
    		result = true;
    		break;
		}

		return result;
	}

	// Product type fixed at build time: 3 PocketCloud, 4 FileBrowser

	public static boolean isPocketCloudProduct() {
		boolean result = false;

		// The constant 4 makes isFileBrowserProduct true and isPocketCloudProduct false. The two
		// are opposites for 3 and 4, and both false for any other value.
		switch(4) {
		case 4:
			result = false;
			break;
		case 3:
			result = true;
			break;
		}

		return result;
	}

	public static boolean isFileBrowserProduct() {
		boolean result = false;

		switch(4) {
		case 4:
			result = true;
			break;
		case 3:
			result = false;
			break;
		}

		return result;
	}


	////////////////////////////////////////////////////
	// Search Type
	// Fixed at build time: 0 off, 1 on

	public static boolean isSearchOn() {
		boolean result = false;

		// The constant 0 matches no case, so search is off and isSearchOff is true.
		switch(0) {
    	case 1:
    		result = true;
    		break;
		}

		return result;
	}

	public static boolean isSearchOff() {
		return !isSearchOn();
	}

	public static boolean isPartner() {
		
		boolean isPartner = false;
		
		// Any partner other than Partner.NONE counts. That turns off rating and connection limits,
		// and it keeps the default icon in getIcon.
		if (getPartnerType() != Partner.NONE) {
			isPartner = true;
		}
		
		return isPartner;
	}

	// -----------------------------------------
	// Computer Limit Utils

	public static boolean isLimited(int numConnections) {
		boolean isLimited = false;

		// Free PocketCloud allows fewer than PC_LIMIT_FREE connections: 0 is not limited, 1 or
		// more is.
		if(isPocketCloudProduct()){
			if(isFree()) {
				if(numConnections<PC_LIMIT_FREE){
					isLimited = false;
				} else {
					isLimited = true;
				}
			} else {
				// isFull
				isLimited = false;
			}
		} else if (isFileBrowserProduct()) {
			// The registration is read fresh on each call. Example: with computerCount 2, counts
			// of 0, 1 or 2 are not limited, 3 is. A computerCount of -1 never limits.
			RegistrationForm reg = RegistrationForm.retrieve();
			if (!reg.subscribed && getPartnerType() == Partner.NONE) {
				if(reg.computerCount == -1) {
					// Don't limit the connections
					isLimited = false;
				} else {
					// The registrationForm can declare the limit
					if (numConnections <= reg.computerCount) {
						// There is still a option to add more pcs
						isLimited = false;
					} else {
						// We have reached the limit
						isLimited = true;
					}
				}
			} else {
				// User is subscribed or a partner so unlimited pcs
				isLimited = false;
			}
		} else {
			// Reached only when both product checks are false, and then every count is treated as
			// limited.
			LogWrapper.e("Unhandled product type!");
			isLimited = true;
		}

		return isLimited;
	}

	public static boolean isSubscribed() {
		// Reads the stored registration on each call rather than caching it.
		RegistrationForm regForm = RegistrationForm.retrieve();
		return regForm.subscribed;
	}

	public static int getConnectionLimit() {
		// -1 stands for no limit. It is returned for full PocketCloud builds, partners and
		// subscribed users.
		int connectionLimit = -1;

		if(isAndroidMarket() && isPocketCloudProduct()) {
			if(isFree()){
				connectionLimit = 1;
			}
		} else if(isFileBrowserProduct()) {
			if(!isPartner()) {
				RegistrationForm regForm = RegistrationForm.retrieve();
				if (!regForm.subscribed) {
					// Example: computerCount 2 gives 3, one more than the largest count isLimited
					// accepts without limiting. A stored -1 gives 0.
					connectionLimit = regForm.computerCount + 1;
				}
			}
		} else {
			// Reached only when neither the Android PocketCloud check nor the FileBrowser check
			// holds.
			connectionLimit = FB_LIMIT_FULL;
		}

		return connectionLimit;
	}

	// -----------------------------------------
	// App rating

	public static void incrementAppRate(final Context con) {
		// Each call starts a new thread and returns at once, so the store is read and written off
		// the caller's thread and the caller cannot see the result.
		new Thread("RateAppThread"){
			@Override
			public void run() {
				if(CommonDb.getKeyValueInt(con, "Rate app").intValue() == 1){
					int currentRateConnectionsLoop = CommonDb.getKeyValueInt(con, "Rate Connections Loop");
					// The counter advances modulo 10 only while the prompt flag is 1, and the flag
					// is cleared when the counter read was 0. Example: reading 9 stores 0. The
					// next call reads 0, stores 1 and sets the flag to 0, so later calls change
					// nothing until the flag is set back to 1.
					int nextRateConnectionsLoop = (currentRateConnectionsLoop + 1) % 10;
					CommonDb.setKeyValueInt(con, "Rate Connections Loop", Integer.valueOf(nextRateConnectionsLoop));
					if(currentRateConnectionsLoop == 0){
						CommonDb.setKeyValueInt(con, "Rate app", Integer.valueOf(0));
					}
				}
			}
		}.start();
	}

	// -----------------------------------------
	// Billing and Video Streaming Util

	public static boolean isBillingEnabled() {
		// Fixed answers: billing is always enabled and video streaming always disabled.
		return true;
	}

	public static boolean isVideoStreamingEnabled() {
		return false;
	}

	// -----------------------------------------
	// Enterprise Update Util

	private static String ENTERPRISE_UPDATE_URI = null;
	/**
	 * These are static, so one value is shared across the whole process and is lost when it ends.
	 * They are set only through the setters below.
	 */
	private static boolean ENTERPRISE_UPDATE_REUIQRED = false;

	private static boolean ENTERPRISE_LICENSE_CHECK_FAILED = false;

	public static String getEnterpriseUpdateUri() {
		return ENTERPRISE_UPDATE_URI;
	}

	public static void setEnterpriseUpdateUri(String url) {
		ENTERPRISE_UPDATE_URI = url;
	}

	public static void setEnterpriseUpdatedRequired(boolean isUpdateReq) {
		ENTERPRISE_UPDATE_REUIQRED = isUpdateReq;
	}

	public static boolean isEnterpriseUpdateRequired() {
		// The stored flag matters only in enterprise builds. With the build constant 1,
		// isEnterprise is false, so this returns false.
		return (isEnterprise() && ENTERPRISE_UPDATE_REUIQRED);
	}

	public static boolean didLicenseCheckFail() {
		return ENTERPRISE_LICENSE_CHECK_FAILED;
	}

	public static void setEnterpriseLicenseCheckFailed(boolean licCheckFailed) {
		ENTERPRISE_LICENSE_CHECK_FAILED = licCheckFailed;
	}

	// -----------------------------------------
	// App icon

	public static int getIcon() {

		// With the current constants (full, FileBrowser) no branch changes this default. A free
		// build gets icon_free, a test PocketCloud build icon, and a full PocketCloud build
		// icon_full.
		int icon = R.drawable.pocketcloud_icon;

		if (!isPartner()) {
			if (AppUtils.isFree())
				icon = R.drawable.icon_free;
			else if (AppUtils.isTest()) {
				if (AppUtils.isPocketCloudProduct())
					icon = R.drawable.icon;
			}
			else if (AppUtils.isPocketCloudProduct())
				icon = R.drawable.icon_full;
		}

		return icon;
	}

    public static boolean isValidEmail(String s) {
        if (s == null) {
            return false;
        }

        Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher matcher = pattern.matcher(s);

        return matcher.find();
    }

    public static Partner getPartnerType() {
    	// The partner is Conf.PARTNER, so it is fixed for the build.
    	return Conf.PARTNER;
    }

	public static Uri fixUri(Uri uri) {

		if (uri != null) {

			LogWrapper.e("URI in fixUri:" + uri.toString());

			String addr = uri.toString();
			String pchcss = "pocketcloud:http://";
			String pchcsspartner = "pocketcloudpartner:http://";
			String pchss = "pocketcloud:http//";
			String pchsspartner = "pocketcloudpartner:http//";
			String pcss = "pocketcloud://";
			String pcsspartner = "pocketcloudpartner://";

			if (addr.toLowerCase().startsWith(pchcsspartner)) {
				addr = addr.substring(pchcsspartner.length());
				uri = Uri.parse("http://" + addr);
			}
			else if (addr.toLowerCase().startsWith(pchcss)) {
				addr = addr.substring(pchcss.length());
				uri = Uri.parse("http://" + addr);
			}
			else if (addr.toLowerCase().startsWith(pchss)) {
				addr = addr.substring(pchss.length());
				uri = Uri.parse("http://" + addr);
			}
			else if (addr.toLowerCase().startsWith(pchsspartner)) {
				addr = addr.substring(pchsspartner.length());
				uri = Uri.parse("http://" + addr);
			}
			else {
				if (addr.toLowerCase().startsWith(pcss)) {
					addr = addr.substring(pcss.length());
				}
				else if (addr.toLowerCase().startsWith(pcsspartner)) {
					addr = addr.substring(pcsspartner.length());
				}
				// NOTE: the host part of the URI carries the protocol (http or file)
				String protocol = uri.getHost();
				String host = uri.getPath();

				LogWrapper.e(">Host: " + protocol);
				LogWrapper.e(">Path: " + host);

				if (protocol != null && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("file"))) {
					if (host != null) {
						uri = Uri.parse(protocol + ":" + host);
					}
					else {
						uri = Uri.parse(protocol);
					}
				}
				else {
					// try file
					if (!addr.startsWith("file://") && new File(addr).exists()) {
						uri = Uri.parse("file://" + addr);
					}
					else if (addr.startsWith("file://")) {
						uri = Uri.parse(addr);
					}
					else if (!addr.startsWith("http://")) {
						uri = Uri.parse("http://" + addr);
					}
					else {
						uri = Uri.parse(addr);
					}
				}
			}
		}
		// A null input comes back as null, untouched.
		return uri;
	}
}
