/*
 * Shows a web page whose URL comes from the "com.welletro.filebrowserfull.url" intent extra, in a
 * WebView with JavaScript and built-in zoom enabled. A nested client keeps the links the page
 * follows inside this WebView instead of handing them to another app. The back key walks the page
 * history before it closes the screen. The header text is chosen by comparing the starting URL
 * with a fixed set of addresses; any other URL leaves the header as the layout defines it.
 */
package com.welletro.filebrowserfull;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welletro.filebrowserfull.app.ApplicationActivity;

public class WebViewActivity extends ApplicationActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Value 0 selects the tablet_web_view layout; any other value selects web_view.
        if(Conf.ANDROID_DEVICE_TYPE == 0){
        	setContentView(R.layout.tablet_web_view);    
        }else{
        	setContentView(R.layout.web_view);
        }
       
        
        webView = (WebView) findViewById(R.id.wyse_webview);
        webView.setWebViewClient(new WyseWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        String url = getIntent().getStringExtra("com.welletro.filebrowserfull.url");
        webView.loadUrl(url);
        
        TextView header = (TextView) findViewById(R.id.webview_header);
        
        // These are exact string matches, so a trailing slash or a different scheme leaves the
        // header unchanged. Only the first URL is checked, and later navigation never updates the
        // header.
        if (url.equals("http://www.vendor.example")){
        	header.setText(R.string.wyse_technology);
        }
        else if (url.equals("http://www.vendor.example/products/software/remote-app/android/")){
        	header.setText(R.string.app_name);
        }
        else if (url.equals("https://spreadsheets0.google.com/viewform?formkey=FORM_KEY_PLACEHOLDER")){
        	header.setText(R.string.bug_report);
        }
        else if (url.equals("http://www.vendor.example/products/software/remote-app/android/faq/")){
        	header.setText(R.string.faq);
        }
        else if (url.equals("http://community.vendor.example/forum/forumdisplay.php?9-Remote-App-for-Android")){
        	header.setText(R.string.forum);
        }
        else if (url.equals("http://support.vendor.example/forums")){
        	header.setText(R.string.support_center);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves one page back while history exists; on the first page it falls through to the
        // default handling, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class WyseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps navigation inside this
            // WebView, and that is what builds the history onKeyDown walks back through.
            view.loadUrl(url);
            return true;
        }
    }
}
