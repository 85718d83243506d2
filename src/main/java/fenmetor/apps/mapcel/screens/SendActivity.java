/*
 * Collects its inputs on the UI thread, runs the network post on a new background thread, then
 * hands the outcome back to the UI thread, where onSent finishes the activity either way. post
 * reports failure as text rather than as an exception. On failure the state is neither cleared nor
 * saved, a toast shows the text, and the caller gets RESULT_CANCELED.
 */
package fenmetor.apps.mapcel.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.State;

/**
 * Posts every queued record of STATE, with LOCATION and the token, as JSON to the server whose
 * address is the preference SERVER_URL. On success the queue is emptied, LEAVING_BUILDING takes
 * the state out of the building, the state is saved and returned as STATE with RESULT_OK.
 */
public class SendActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        ((TextView) findViewById(R.id.lblWait)).setText(R.string.send_wait);
        // The wait screen hides its Cancel button, so the activity ends only when the post
        // returns.
        findViewById(R.id.btnCancel).setVisibility(View.GONE);

        Intent intent = getIntent();
        State state = (State) intent.getSerializableExtra("STATE");
        Location location = (Location) intent.getSerializableExtra("LOCATION");
        boolean leavingBuilding = intent.getBooleanExtra("LEAVING_BUILDING", false);
        // An unset SERVER_URL gives an empty address, which post reports as the error text
        // SERVER_URL.
        String address = PreferenceManager.getDefaultSharedPreferences(this).getString("SERVER_URL", "");
        String token = Common.getToken(this);

        // Android forbids network I/O on the main thread, so the post runs on its own thread,
        // using locals read before it starts.
        new Thread(() -> {
            String error = post(address, token, state, location);
            // Finishing and showing a toast touch the UI, so onSent is posted back to the UI
            // thread.
            runOnUiThread(() -> onSent(state, leavingBuilding, error));
        }).start();
    }

    private void onSent(State state, boolean leavingBuilding, String error) {
        Intent intent = getIntent();
        if (error != null) {
            Logger.e("SEND", error);
            Toast.makeText(this, getString(R.string.send_error, error), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, intent);
        } else {
            // Clearing here empties the same list that post just serialized, so the sent records
            // are not queued again.
            state.getDataToSend().clear();
            if (leavingBuilding) {
                state.setInsideBuilding(false);
                state.setBuildingEventId(null);
                state.setBuildingLocation(null);
            }
            // Saving before returning keeps State.dat in step with the state handed back.
            state.Save(this);
            intent.putExtra("STATE", state);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Returns null when the server answered 200, else what went wrong.
     */
    private static String post(String address, String token, State state, Location location) {
        if (address.isEmpty()) {
            // This text is what the error toast shows when no address is set.
            return "SERVER_URL";
        }
        try {
            JSONArray records = new JSONArray();
            for (DataHolder dh : state.getDataToSend()) {
                records.put(new JSONObject()
                        .put("id", dh.getId())
                        .put("activity", dh.getActivity())
                        .put("code", dh.getCode())
                        .put("comments", dh.getComments())
                        .put("status", dh.getStatus())
                        .put("activityAsoc", dh.getActivityAsoc())
                        .put("batteryLevel", dh.getBatteryLevel())
                        .put("transactionNumber", dh.getTransactionNumber()));
            }
            JSONObject body = new JSONObject()
                    .put("token", token)
                    .put("location", new JSONObject()
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("accuracy", location.getAccuracy())
                            .put("time", location.getTime()))
                    .put("records", records);

            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Allows up to 15 s to connect and 30 s to read the answer. A timeout surfaces as an
            // IOException and becomes the error text.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any status other than 200 counts as failure, other 2xx codes included; for example,
            // 201 gives "HTTP 201".
            return code == HttpURLConnection.HTTP_OK ? null : "HTTP " + code;
        } catch (IOException | JSONException e) {
            // Connection, I/O and JSON errors come back as their toString, which holds the
            // exception class and message.
            return e.toString();
        }
    }
}
