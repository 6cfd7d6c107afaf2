/*
 * Worker thread that checks the stored license. It decrypts the saved key, fetches the server
 * date, validates the key natively against that date, and then contacts the license endpoint. With
 * no saved token it sends ADD_LICENSE with device details; with a token it sends CHECK_LICENSE.
 * The parsed reply in jslc is handed to LicenseCheckerService.handleLicenseResponse through
 * runnable on the service's handler. The decrypt-failure path and the normal path both end with
 * that post, and jslc stays null when no license reply was parsed.
 */
package com.welletro.filebrowserfull.licensing;

import android.content.pm.PackageManager;
import android.os.Build;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.HttpHelper;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.UIDGenerator;
import com.welletro.filebrowserfull.json.license.JsonAuthToken;
import com.welletro.filebrowserfull.json.license.JsonDate;
import com.welletro.filebrowserfull.json.license.JsonLicense;
import com.welletro.filebrowserfull.json.license.JsonLicenseCommand;
import com.welletro.filebrowserfull.json.license.LicenseCommands;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.services.LicenseCheckerService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class WyseLicenseChecker extends Thread {
	private static String OS = "android";
	
	LicenseCheckerService licenseCheckerService;
	JsonLicenseCommand jslc;
	JsonDate jt; 
	
	/**
	 * Holds the isKeyValid result. It stays 0 when no valid date was received.
	 */
	int status = 0;
	
	/**
	 * Posted to the service handler so that handleLicenseResponse runs on the handler's thread,
	 * not on this worker thread.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			onPostExecute();
		};
	};
	
	public WyseLicenseChecker(LicenseCheckerService licenseCheckerService){
		super("WyseLicenseChecker");
		this.licenseCheckerService = licenseCheckerService;
	}
	
	
	public void run() {
		jt = null;
		try {
			
			final String license_encrypted = CommonDb.getKeyValueString(licenseCheckerService.getApplicationContext(), 
				"License", null);
			LogWrapper.e("license_encrypted: " + (license_encrypted != null ? "<present>" : null));
			
			final String license;
			try {
				// Any decryption failure clears the stored key, email and token, so the next check
				// starts with no license. It then reports a null reply to the service.
				license = Crypto.decrypt(license_encrypted);
			} catch (Exception e) {
				CommonDb.setKeyValueString(licenseCheckerService.getApplicationContext(), "License", null);
				CommonDb.setKeyValueString(licenseCheckerService.getApplicationContext(), "License Email", null);
				CommonDb.setKeyValueString(licenseCheckerService.getApplicationContext(), "License Token", null);
				
				licenseCheckerService.getHandler().post(runnable);
				return;
			}
			
			// Whether this token is null decides below between ADD_LICENSE and CHECK_LICENSE.
			final String authToken = CommonDb.getKeyValueString(licenseCheckerService.getApplicationContext(), "License Token", null); 
			final String licenseemail = CommonDb.getKeyValueString(licenseCheckerService.getApplicationContext(), "License Email", null);
			final String model = Build.MODEL;
			final String make = Build.PRODUCT;
			final String uid = UIDGenerator.getUID(licenseCheckerService.getApplicationContext(), 
				licenseCheckerService.getApplicationContext().getContentResolver());
		
			String versionNumber;
			try
			{
			   versionNumber = licenseCheckerService.getPackageManager().getPackageInfo(licenseCheckerService.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// The request continues with "Unknown" as the app version.
				versionNumber = "Unknown";
				LogWrapper.e("Unable to get enterprise license version.", e);
			}
			
			final String androidVersion = Build.VERSION.SDK;
			
			String jsonTimeRespond = null;
			jsonTimeRespond = HttpHelper.HttpResponseToString(HttpHelper.makeJsonRequest("https://license-server.example/time", null, Conf.IS_SSL_ON));						
			LogWrapper.e("Requested Time: " + jsonTimeRespond);
			
			// A null time reply skips both validation and the license request, so jslc is posted
			// as null.
			if (jsonTimeRespond != null) {
				jt = JsonDate.fromJson(jsonTimeRespond);
				// An unparsable date skips the local key check, but the license server is still
				// contacted.
				if (jt != null){
					final int todayExpirationMonth = jt.getMonth();
					final int todayExpirationYear = jt.getYear();
					final int todayExpirationDay = jt.getDay();	
					LogWrapper.e("1 isKeyValid"); 
					status = LicenseWrapper.getInstance().isKeyValid(license, KeyValidityType.KEY_INVALID_TYPE, -1, 
							todayExpirationDay, todayExpirationMonth, todayExpirationYear);
				}
				
				// With no saved token, the full license, device id, email, device details and
				// versions are sent to register this device.
				if (authToken == null) {
					final JsonLicense jsonlicense = new JsonLicense(license, uid, licenseemail, make, model, "4", OS, versionNumber, androidVersion);
					JsonLicenseCommand jlc = new JsonLicenseCommand(LicenseCommands.ADD_LICENSE, jsonlicense.toString());			
					final String jsonLicenseRespond = HttpHelper.HttpResponseToString(HttpHelper.makeJsonRequest("https://license-server.example/license", jlc.toJsonString(), Conf.IS_SSL_ON));
					LogWrapper.e("JsonLicenseRespond : " + jsonLicenseRespond); 
					jslc = new JsonLicenseCommand(jsonLicenseRespond);
				}
				else {
					// With a saved token, only the token and the app version are sent.
					final JsonAuthToken jat = JsonAuthToken.JsonAuthTokenFromTokenAndAppVersion(authToken, versionNumber);
					JsonLicenseCommand jlc = new JsonLicenseCommand(LicenseCommands.CHECK_LICENSE, jat.toJsonString());
					final String jsonLicenseRespond = HttpHelper.HttpResponseToString(HttpHelper.makeJsonRequest("https://license-server.example/license", jlc.toJsonString(), Conf.IS_SSL_ON));
					jslc = new JsonLicenseCommand(jsonLicenseRespond);
				}
			}
		} catch (ClientProtocolException ce) {
			LogWrapper.e("ClientProtocolException: " + ce.getMessage());
		} catch (IOException io) {
			LogWrapper.e("ClientProtocolException: " + io.getMessage());
		}
		
		licenseCheckerService.getHandler().post(runnable);
	}
	
	public void onPostExecute() {
		licenseCheckerService.handleLicenseResponse(jslc);
	}


}
