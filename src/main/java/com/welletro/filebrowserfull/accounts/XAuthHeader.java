/*
 * Keeps an ordered list of XAuth header name/value pairs, mirrored into the "XAuth"
 * SharedPreferences file. freshen registers a broadcast receiver for its Context, posts a signed
 * form to a cloud URL, then waits up to five seconds on the instance's lock. The receiver
 * unregisters itself, builds a new header from the broadcast JSON (whose constructor persists it),
 * clears isWaiting and notifies the lock. Whether or not that reply arrived, freshen then reloads
 * params from the preferences file. The static listeners table is shared by all instances and
 * holds one receiver per Context.
 */
package com.welletro.filebrowserfull.accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Pair;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.services.AutoDiscovery;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class XAuthHeader{
    
    //lock object for the freshen call
    public Boolean lock = new Boolean(true);
    
    /**
     * Written as the XAuthVersion pair by the four-argument constructor.
     */
    static final String xAuthVersion = "1";
    
    //cleaner access to header param values
    public ArrayList<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
    
    /**
     * Positions of the pairs in the order the four-argument constructor adds them; a list reloaded
     * from preferences follows the map's key order instead.
     */
    static final int APIKEY = 0;
    static final int TOKEN = 1;
    static final int JID = 2;
    static final int EXPIRE = 3;
    
    
    Context mContext;
    
    /**
     * The context supplies the preferences file and is where freshen registers its receiver.
     */
    public XAuthHeader(Context context){
        mContext = context;
    }
    
    /**
     * Goes through this() to pick up the application context, then persists at once, so building
     * an instance overwrites the stored values of these five keys.
     */
    public XAuthHeader(String apiKey, String token, String jid, String expire){
        this();
        params.add(new Pair<String,String>("XAuthApiKey", apiKey));
        params.add(new Pair<String,String>("XAuthToken", token));
        params.add(new Pair<String,String>("XAuthFullJID", jid));
        params.add(new Pair<String,String>("XAuthExpire", expire));    
        params.add(new Pair<String,String>("XAuthVersion", xAuthVersion));
        persist();
    }
    
    XAuthHeader(){
        this(AuthorizedActivity.getMainApplicationContext());
    }
    
    /**
     * Incremented on the first registration for a context and decremented when the receiver
     * unregisters itself.
     */
    private int receiverCount = 0;
    /**
     * Lets freshen find and replace the receiver already registered for a context instead of
     * stacking another.
     */
    private static Hashtable<Context,XAuthMessageReceiver> listeners =  new Hashtable<Context,XAuthMessageReceiver>();

    /**
     * Handles one reply: it removes its own registration before parsing, and it signals the outer
     * instance's lock and isWaiting.
     */
    public class XAuthMessageReceiver extends BroadcastReceiver{
        
        @SuppressWarnings("null")
        @Override
        public void onReceive(Context context, Intent intent){
            
            if(listeners.get(context)!=null){
                context.unregisterReceiver(this);
                receiverCount--;
                listeners.remove(context);
            }
            
            String body = intent.getExtras().getString(XAUTH_BODY);
            String fullJid = intent.getExtras().getString(XAUTH_JID);
            LogWrapper.i("XAuthHeader.XauthMessageReceiver: " + (body != null ? body.length() + " chars" : "null"));
            
            if(body!=null){
                // The JID from the broadcast extras is replaced by the current login JID.
                fullJid = JingleWrapper.getInstance().getLoginJID();
                LogWrapper.i("but fullJid is "+ fullJid);
                try {
                    // The body's "data" member is itself a JSON string holding "token" and
                    // "expire"; a missing expire gives optLong 0, stored as "0".
                    JSONObject json = new JSONObject(body);
                    JSONObject data = new JSONObject(json.optString("data"));
                    String xauth = data.optString("token");
                    String expire = ""+data.optLong("expire");
                    
                    // The instance is not kept; its constructor's persist is what makes the token
                    // visible to freshenSelf.
                    XAuthHeader xauthheader = new XAuthHeader(context.getString(R.string.api_key), xauth, fullJid, expire);

                    
                } catch (JSONException e) {
                    LogWrapper.exception(e);
                }
                
                
                LogWrapper.i("going to obtain monitor lock");
                try{
                    synchronized(lock){
                        // Clearing the flag before notify lets freshen tell a delivered reply from
                        // a timeout.
                        isWaiting = false;
                        LogWrapper.i("obtained");
                        lock.notify();
                        LogWrapper.i("lock notified");
                    }
                }catch(Exception e){
                    LogWrapper.exception(e);
                }
            }
        }
    }
    
    XAuthMessageReceiver receiver;
    
    /**
     * Linear scan returning the first matching pair's value, or null when the key is absent.
     */
    public String getValueFor(String key){
        String result = null;
        for(Pair<String,String> param : params){
            if(param.first.equals(key)){
                result = param.second;
                break;
            }
        }
        return result;
    }

    public long getExpiration(){
        long result = 0;
        try{
            // A missing key passes null, which parseLong rejects with NumberFormatException, so
            // the result falls back to 0.
            result = Long.parseLong(getValueFor("XAuthExpire"));
        }catch(NumberFormatException nfe){
            LogWrapper.exception(nfe);
        }
        return result;
    }

    public boolean isExpired(){
        // The expiration is read as epoch milliseconds; a value of 0 means 1970, so such a header
        // is always expired.
        return new Date().after(new Date(getExpiration()));
    }
    
    /** blocks until the xauth response has been received or the wait times out */
    public void freshen(){
                            
        // Only the first registration for a context raises receiverCount; later calls swap the old
        // receiver for a new one.
        if(listeners.get(mContext)==null){
            receiver = new XAuthMessageReceiver();
            receiverCount++;
            mContext.registerReceiver(receiver, new IntentFilter("com.welletro.filebrowserfull.services.jingleservice.xauth"), AutoDiscovery.XAUTH_HEADER_PERMISSION, null);
            listeners.put(mContext, receiver);
        }else{
            try{
                // The old receiver may already have unregistered itself after a reply, which makes
                // this throw IllegalArgumentException.
                mContext.unregisterReceiver(listeners.get(mContext));
            }catch(IllegalArgumentException e){
                LogWrapper.exception(e);
            }
            receiver = new XAuthMessageReceiver();
            mContext.registerReceiver(receiver, new IntentFilter("com.welletro.filebrowserfull.services.jingleservice.xauth"), AutoDiscovery.XAUTH_HEADER_PERMISSION, null);
            listeners.put(mContext, receiver);
        }
        // Set before the post so a reply arriving during the HTTP call clears it and the wait
        // below is skipped.
        synchronized(lock){
            isWaiting = true;
        }
        try {
            String dynHost = DynamicHost.getXacto();
            
            // DynamicHost returns a JSON string; an empty or absent "url" skips the request and
            // the code only waits.
            String cloudUrl = new JSONObject(dynHost).optString("url");
            String apiKey = mContext.getString(R.string.api_key);
            String hashKey = mContext.getString(R.string.hash_key);
            String fullJid = JingleWrapper.getInstance().getLoginJID();
            
            if(cloudUrl!=null && cloudUrl.length()>0){
                cloudUrl = cloudUrl + mContext.getString(R.string.xauth_token_url);
                // The form carries the hex MD5 of the login JID concatenated with the hash key.
                XAuthForm xauth = new XAuthForm(apiKey,fullJid,MD5Digest.hexDigest(fullJid+hashKey));
                
                LogWrapper.i("XAuth json prepared");
                
                HttpUtil httpUtil = new HttpUtil(cloudUrl);
                // The response is only logged; the token comes back through the broadcast.
                String response = httpUtil.post(null, xauth.toString());
                LogWrapper.i("http post received: " + response);
            }
            
            
        } catch (IOException e) {
            LogWrapper.exception(e);
        } catch (JSONException e) {
            LogWrapper.exception(e);
        } catch (NoSuchAlgorithmException e) {
            LogWrapper.exception(e);
        }
        
        try{
            synchronized(lock){
                if(isWaiting){
                    // Waits at most 5000 ms for the receiver's notify.
                    lock.wait(5000);
                }
            }
        }catch(InterruptedException e){
            LogWrapper.i("done waiting on receiver");
        }
        
        if(isWaiting){
            LogWrapper.i("timed out before notify");
            isWaiting = false;
        }
        
        // Runs on both the reply and the timeout paths, so params end up holding whatever was last
        // persisted.
        freshenSelf();
    }
    
    private void freshenSelf(){
        SharedPreferences prefs = mContext.getSharedPreferences("XAuth",0);
        // The cast expects only string values in this file, which is all persist writes.
        Map<String,String> map = (Map<String,String>)prefs.getAll();
        Set<String> keys = map.keySet();
        // Clearing first drops any pair that is no longer stored.
        params.clear();
        for(String key:keys){
            String value = map.get(key);
            params.add(new Pair<String,String>(key,value));
        }
    }
    
    private boolean isWaiting;
    
    /** stores at once; the disk write is asynchronous */
    public void persist(){
        // Keys that are not in params stay in the file untouched.
        if(params!=null){ 
            SharedPreferences prefs = mContext.getSharedPreferences("XAuth",0);
            SharedPreferences.Editor editor = prefs.edit();
                            
            for(Pair<String,String> param : params){
                editor.putString(param.first, param.second);
            }
            editor.apply();
        }
    }
    
    /**
     * Built on the application context and filled from stored preferences, without persisting or
     * refreshing anything.
     */
    public static XAuthHeader retrieve(){
        XAuthHeader xauth = new XAuthHeader();
                    
        SharedPreferences prefs = xauth.mContext.getSharedPreferences("XAuth",0);
        
        Map<String,String> map = (Map<String,String>)prefs.getAll();
        Set<String> keys = map.keySet();
        for(String key:keys){
            String value = map.get(key);
            xauth.params.add(new Pair<String,String>(key,value));
        }
        
        return xauth;
    }
     
    /**
     * Extra keys that the receiver reads from the broadcast intent.
     */
    public static final String XAUTH_BODY = "XAUTH_BODY";
    public static final String XAUTH_JID = "XAUTH_JID";
    public static final int XACTO_XAUTH_ACCESS_TOKEN = 0x4100;
}
