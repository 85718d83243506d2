/*
 * ExternalNavigator fills the [INITIAL] and [TOKEN] placeholders of the URL extra, loads the
 * result in a WebView and registers a JavaScript interface under the name "Android". The tests
 * call that interface's methods as a page would. acceptData finishes with RESULT_OK and a VALUES
 * bundle built from a JSON array of field/value objects, and cancel finishes with RESULT_CANCELED.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;

import fenmetor.apps.mapcel.AppTest;
import fenmetor.apps.mapcel.R;

public class ExternalNavigatorTest extends AppTest {

    private ExternalNavigator open() {
        // The TOKEN preference fills [TOKEN] and the INIT extra fills [INITIAL]; the expected URL
        // is checked below.
        prefs().edit().putString("TOKEN", "tk9").commit();
        return start(ExternalNavigator.class, new Intent(app, ExternalNavigator.class)
                .putExtra("FIELD", "Cliente").putExtra("INIT", "A1")
                .putExtra("URL", "https://forms.test/pick?init=[INITIAL]&token=[TOKEN]"));
    }

    private static ExternalNavigator.JsInterface page(ExternalNavigator activity) {
        WebView web = activity.findViewById(R.id.webview);
        // The shadow hands back the object registered under "Android", which is what page scripts
        // would call.
        return (ExternalNavigator.JsInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    private static Bundle values(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("VALUES");
    }

    @Test
    public void pageDataIsReturnedAsValues() {
        ExternalNavigator activity = open();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://forms.test/pick?init=A1&token=tk9", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof ExternalNavigator.WebClientClass);

        // Each array element becomes one bundle entry, with field as the key and value as the
        // value: nombre → "Ana", zona → "3".
        page(activity).acceptData("[{\"field\":\"nombre\",\"value\":\"Ana\"},{\"field\":\"zona\",\"value\":\"3\"}]");

        assertTrue(activity.isFinishing());
        Bundle values = values(activity);
        assertEquals("Ana", values.getString("nombre"));
        assertEquals("3", values.getString("zona"));
    }

    @Test
    public void unreadableDataGivesNoValuesAndCancelCancels() {
        ExternalNavigator activity = open();
        // Malformed JSON still finishes with RESULT_OK, but with an empty bundle.
        page(activity).acceptData("{not json");
        assertTrue(values(activity).isEmpty());

        // A second activity is needed because the first has already finished.
        ExternalNavigator other = open();
        page(other).cancel();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
