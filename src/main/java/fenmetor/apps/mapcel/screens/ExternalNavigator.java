/*
 * Hosts a WebView that loads the intent's URL after substituting the [INITIAL] and [TOKEN]
 * placeholders, with the FIELD extra as the title. Page script answers through the "Android"
 * bridge. acceptData turns a JSON array of field/value objects into a Bundle returned as "VALUES"
 * with RESULT_OK, and cancel returns RESULT_CANCELED. Both reuse the launching intent and finish
 * the activity.
 */
package fenmetor.apps.mapcel.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalNavigator extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_external_navigator);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        Intent intent = getIntent();
        String field = intent.getStringExtra("FIELD");
        String url = intent.getStringExtra("URL");
        String initial = intent.getStringExtra("INIT");

        this.setTitle(" " + field);

        ActionBar ab = getSupportActionBar();
        // The action bar is used without a null check, unlike in CambaceoActivity.
        ab.setLogo(R.mipmap.form_big);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        WebView wbMain = findViewById(R.id.webview);
        wbMain.clearCache(true);
        wbMain.setClickable(true);
        WebSettings urlSettings = wbMain.getSettings();
        urlSettings.setJavaScriptEnabled(true);

        wbMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Every progress update replaces the FIELD title with "Loading...", and the title
                // becomes the app name at 100.
                setTitle("Loading...");
                // Scales 0–100 to the window's 0–10000 progress range; for example, 50 becomes
                // 5000.
                setProgress(progress * 100);

                if(progress == 100)
                    setTitle(R.string.app_name);
            }
        });

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        wbMain.setWebViewClient(new WebClientClass());
        // Only the methods marked @JavascriptInterface are callable from page script as
        // Android.acceptData and Android.cancel.
        wbMain.addJavascriptInterface(new JsInterface(this), "Android");
        // Both the URL and INIT extras must be present, because replace on a null url, or with a
        // null replacement, throws.
        url = url.replace("[INITIAL]", initial);
        url = url.replace("[TOKEN]", Common.getToken(this));
        Log.d("TEST", initial);
        wbMain.loadUrl(url);

    }

    public class WebClientClass extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }
    }

    public class JsInterface {

        private Context _context;

        public JsInterface(Context c) {
            _context = c;
        }

        @JavascriptInterface
        public void acceptData(String data) {
            Log.d("NAVIGATOR", data);
            Bundle bundle = new Bundle();
            try {
                // Expects an array of objects that each have "field" and "value". A repeated field
                // overwrites the earlier entry in the bundle.
                JSONArray res = new JSONArray(data);
                for (int i = 0; i < res.length(); i++) {
                    JSONObject item = res.getJSONObject(i);
                    bundle.putString(item.getString("field"), item.getString("value"));
                }
            }
            catch(Exception ex) {
                // After a parse error, the entries read so far are kept and the result is still
                // RESULT_OK.
                Logger.e("NAVIGATOR", "No se puede parsear JSON de respuesta. Error: " + ex.getMessage() + " Raw: " + data);
            }
            Intent i = getIntent();
            i.putExtra("VALUES", bundle);
            setResult(RESULT_OK, i);
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            Log.d("NAVIGATOR", "Cancelado desde web.");
            Intent i = getIntent();
            setResult(RESULT_CANCELED, i);
            finish();
        }

    }

}
