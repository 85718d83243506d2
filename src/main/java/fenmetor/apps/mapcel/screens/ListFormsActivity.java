/*
 * Builds one record for the local form at PRECAP_PATH, gets a fix through GetLocationActivity,
 * then hands SendActivity a copy of STATE with the record queued. Only when the send succeeds does
 * it adopt the returned state, mark the precapture form sent in precapture.db and return that
 * state. A cancelled fix or a failed send leaves the screen open with its state unchanged.
 */
package fenmetor.apps.mapcel.screens;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Form;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.State;

/**
 * Sends a record of the local form at PRECAP_PATH (activity 10, its code, its name as status)
 * and, once it is sent, marks precapture form PRECAP_FORM_ID sent.
 */
public class ListFormsActivity extends AppCompatActivity {

    private State _state;
    private long _precapFormId;
    private Form _form;
    private DataHolder _dataHolder;

    private final int ACTIVITY_SEND_DATA = 100;
    private final int ACTIVITY_GET_LOCATION = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listforms);

        Intent intent = getIntent();
        _state = (State) intent.getSerializableExtra("STATE");
        // Defaults to 0 when the extra is absent; setFormSent then updates no row unless some form
        // has id 0.
        _precapFormId = intent.getLongExtra("PRECAP_FORM_ID", 0);
        _form = Form.Parse(intent.getStringExtra("PRECAP_PATH"));

        setTitle(" Formas");
        ((TextView) findViewById(R.id.lblFormName)).setText(_form.getName());
        findViewById(R.id.mediumstate_btnOk).setOnClickListener(v -> HandleBtnOk());
        findViewById(R.id.mediumstate_btnCancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        });
    }

    private void HandleBtnOk() {
        _dataHolder = new DataHolder();
        _dataHolder.setActivity(10);
        _dataHolder.setCode(_form.getCode());
        _dataHolder.setStatus(_form.getName());
        // With no current event, activityAsoc stays at its default 0.
        if (_state.getCurrentEventData() != null) {
            _dataHolder.setActivityAsoc(_state.getCurrentEventData().getActivity());
        }
        _dataHolder.setBatteryLevel(GetBatteryLevel());

        Intent i = new Intent(this, GetLocationActivity.class);
        // GetLocationActivity gets a copy, so nothing it does reaches _state.
        i.putExtra("STATE", _state.Clone());
        startActivityForResult(i, ACTIVITY_GET_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK) {
            // Queuing on a copy keeps this record out of _state's queue if the send fails.
            // Pressing OK again then builds a new record with a new id.
            State sendState = _state.Clone();
            sendState.getDataToSend().add(_dataHolder);

            Intent start = new Intent(this, SendActivity.class);
            start.putExtra("STATE", sendState);
            start.putExtra("LOCATION", (Location) data.getSerializableExtra("LOCATION"));
            start.putExtra("LEAVING_BUILDING", false);
            startActivityForResult(start, ACTIVITY_SEND_DATA);
        } else if (requestCode == ACTIVITY_SEND_DATA && resultCode == RESULT_OK) {
            // SendActivity has emptied and saved the returned state's queue, so it replaces the
            // local one.
            _state = (State) data.getSerializableExtra("STATE");

            PrecaptureDS ds = new PrecaptureDS(this);
            ds.open();
            // The flag is set only after the server has accepted the record.
            ds.setFormSent(_precapFormId, true);
            ds.close();

            Intent intent = getIntent();
            intent.putExtra("STATE", _state);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public float GetBatteryLevel() {
        // Passing a null receiver reads the sticky battery broadcast without registering anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return 0.0f;

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level == -1 || scale == -1) {
            return 0.0f;
        }
        // Gives level over scale as a percentage: level 45 on scale 100 gives 45.0, and level 3 on
        // scale 4 gives 75.0.
        return ((float) level / scale) * 100.0f;
    }
}
