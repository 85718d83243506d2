/*
 * Records an intermediate status event for entering a building, leaving one, or the current
 * activity, chosen by the TASK extra. onCreate reads the State and TASK extras, fills the status
 * spinner from Status.xml in the app's files directory, and presets the title, logo and fields. OK
 * builds a DataHolder and opens location capture. That result opens the send screen with a cloned
 * State carrying the record, and the send result returns the updated State to the caller.
 * _dataHolder, _buildingId and _location persist across these callbacks, so OK must run before
 * either result can be handled.
 */
package fenmetor.apps.mapcel.screens;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.adapters.SimpleListAdapter;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLStatusHandler;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.State;

public class MediumStateActivity extends AppCompatActivity {

    private State _state;
    private DataHolder _dataHolder;
    private int _task; // 1 = Start Building; 2 = Leave Building; 0 = Everything else
    /**
     * Set only for task 1 in HandleBtnOk, and read back after a successful send to mark the State
     * as inside that building.
     */
    private String _buildingId;
    /**
     * Kept from the location result so it can be passed to the send screen and, for task 1, cloned
     * into the returned State.
     */
    private Location _location;

    /**
     * Request codes that let onActivityResult tell the two child screens apart.
     */
    private final int ACTIVITY_SEND_DATA = 100;
    private final int ACTIVITY_GET_LOCATION = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediumstate);

        FillStatusCombo();

        Button btnOk = findViewById(R.id.mediumstate_btnOk);
        btnOk.setOnClickListener(v -> HandleBtnOk());

        Button btnCancel = findViewById(R.id.mediumstate_btnCancel);
        btnCancel.setOnClickListener(v -> HandleBtnCancel());

        final Intent intent = this.getIntent();
        _state = (State) intent.getSerializableExtra("STATE");
        _task = intent.getIntExtra("TASK", 0);

        ActionBar bar = getSupportActionBar();
        // Without an action bar the method returns before titles and fields are preset. The
        // spinner, listeners, _state and _task are already set, so OK still works with empty
        // fields.
        if (bar == null) return;

        final EditText txtCode = findViewById(R.id.mediumstate_txtCode);
        final EditText txtActAsoc = findViewById(R.id.mediumstate_txtActAsoc);
        final EditText txtComments = findViewById(R.id.mediumstate_txtComments);

        if (_task == 1) {
            setTitle(getString(R.string.mediumstate_startbuilding_title));
            bar.setLogo(R.mipmap.building_in);
            txtCode.setText(getString(R.string.mediumstate_startbuilding_code));
            txtActAsoc.setText(getString(R.string.mediumstate_startbuilding_asoc));
            txtComments.setText(getString(R.string.mediumstate_startbuilding_code));
        } else if (_task == 2) {
            setTitle(getString(R.string.mediumstate_endbuilding_title));
            bar.setLogo(R.mipmap.building_out);
            txtCode.setText(getString(R.string.mediumstate_endbuilding_code));
            txtActAsoc.setText(getString(R.string.mediumstate_endbuilding_asoc));
            txtComments.setText(getString(R.string.mediumstate_endbuilding_code));
        } else { // General

            String titulo = getString(R.string.main_menulist_estatusIntermedio);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // When enabled, the stored custom title replaces the default label, falling back to it
            // if INTERMEDIO_TITLE is absent.
            boolean intermedio_custom = prefs.getBoolean("INTERMEDIO_CUSTOM", false);
            if (intermedio_custom) {
                titulo = prefs.getString("INTERMEDIO_TITLE", titulo);
            }

            txtCode.setText(_state.getCurrentEventData().getCode());

            // Only activities 2 to 6 get a specific title, logo and associated text; any other
            // value leaves the default title and an empty associated field.
            switch (_state.getCurrentEventData().getActivity()) {
                case 2:
                    setTitle(getString(R.string.mediumstate_working_title, titulo));
                    bar.setLogo(R.mipmap.trabajo_big);
                    txtActAsoc.setText(getString(R.string.mediumstate_working_asoc));
                    break;
                case 3:
                    setTitle(getString(R.string.mediumstate_transit_title, titulo));
                    bar.setLogo(R.mipmap.transito_big);
                    txtActAsoc.setText(getString(R.string.mediumstate_transit_asoc));
                    break;
                case 4:
                    setTitle(getString(R.string.mediumstate_transaction_title, titulo));
                    bar.setLogo(R.mipmap.transaction_big);
                    txtActAsoc.setText(getString(R.string.mediumstate_transaction_asoc));
                    break;
                case 5:
                    setTitle(getString(R.string.mediumstate_meal_title, titulo));
                    bar.setLogo(R.mipmap.meal_big);
                    txtActAsoc.setText(getString(R.string.mediumstate_meal_asoc));
                    break;
                case 6:
                    setTitle(getString(R.string.mediumstate_personal_title, titulo));
                    bar.setLogo(R.mipmap.personal_big);
                    txtActAsoc.setText(getString(R.string.mediumstate_personal_asoc));
                    break;
            }
        }


        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

    }

    private void HandleBtnOk() {
        final EditText txtCode = findViewById(R.id.mediumstate_txtCode);
        final EditText txtComments = findViewById(R.id.mediumstate_txtComments);
        final Spinner cmbStatus = findViewById(R.id.mediumstate_cmbStatus);

        _dataHolder = new DataHolder();
        // Task 1 keeps the new record's own id as the building id. Task 2 reuses the stored
        // building event id, so the leaving record carries the entry id. Task 0 uses the current
        // event id.
        if (_task == 1) _buildingId = _dataHolder.getId();
        else if (_task == 2) _dataHolder.setId(_state.getBuildingEventId());
        else if (_task == 0) _dataHolder.setId(_state.getCurrentEventData().getId());

        // Every record from this screen gets activity 10, whatever the task.
        _dataHolder.setActivity(10);
        _dataHolder.setCode(txtCode.getText().toString());
        _dataHolder.setComments(txtComments.getText().toString());
        // The selection is the "name - value" text built in FillStatusCombo, or null when the
        // spinner is empty.
        _dataHolder.setStatus((String) cmbStatus.getSelectedItem());
        // Building entries and exits have no associated activity; general records copy the current
        // activity and, only if it starts with "FI:", its transaction number.
        if (_task == 1 || _task == 2) {
            _dataHolder.setActivityAsoc(0);
        }
        else {
            _dataHolder.setActivityAsoc(_state.getCurrentEventData().getActivity());
            if (_state.getCurrentEventData().getTransactionNumber().startsWith("FI:")) {
                _dataHolder.setTransactionNumber(_state.getCurrentEventData().getTransactionNumber());
            }
        }
        _dataHolder.setBatteryLevel(GetBatteryLevel());

        Intent i = new Intent(this, GetLocationActivity.class);
        i.putExtra("STATE", _state.Clone());
        startActivityForResult(i, ACTIVITY_GET_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, such as a cancelled capture, is ignored and this screen stays open for
        // another try.
        if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK) {
            _location = (Location) data.getSerializableExtra("LOCATION");

            // The record goes into a clone, so _state stays unchanged until the send screen
            // returns its own State.
            State sendState = _state.Clone();
            sendState.getDataToSend().add(_dataHolder);

            Intent start = new Intent(this, SendActivity.class);
            start.putExtra("STATE", sendState);
            start.putExtra("LOCATION", _location);
            // True only for task 2.
            start.putExtra("LEAVING_BUILDING", _task == 2);
            startActivityForResult(start, ACTIVITY_SEND_DATA);
        }
        else if (requestCode == ACTIVITY_SEND_DATA && resultCode == RESULT_OK) {
            // If no STATE comes back, _state becomes null and null is returned to the caller.
            _state = (State) data.getSerializableExtra("STATE");
            if (_task == 1 && _state != null) {
                _state.setInsideBuilding(true);
                _state.setBuildingEventId(_buildingId);
                // Uses the location saved from the earlier capture result.
                _state.setBuildingLocation(_location.Clone());
            }

            // Reusing the launching intent returns its original extras with STATE overwritten.
            Intent intent = this.getIntent();
            intent.putExtra("STATE", _state);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void HandleBtnCancel() {
        final Intent intent = this.getIntent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void FillStatusCombo() {

        // "Intermedia" selects this screen's list; a null result leaves the spinner empty.
        ArrayList<XMLStatusHandler.NameValue> list = ReadStatus("Intermedia");
        ArrayList<String> listData = new ArrayList<>();
        if (list != null) {
            for (XMLStatusHandler.NameValue a : list) {
                // For example, name "A" and value "Open" show as "A - Open".
                listData.add(a.getName() + " - " + a.getValue());
            }
        }
        SimpleListAdapter adapter = new SimpleListAdapter(this, listData);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner statusCombo = findViewById(R.id.mediumstate_cmbStatus);
        statusCombo.setAdapter(adapter);

    }

    /**
     * Returns null when the file is missing, parsing fails (the failure is logged) or the key is
     * absent from the parsed map.
     */
    private ArrayList<XMLStatusHandler.NameValue> ReadStatus(String activity) {
        Map<String, ArrayList<XMLStatusHandler.NameValue>> map = null;

        ContextWrapper c = new ContextWrapper(getApplicationContext());
        File directory = c.getFilesDir();
        File xmlFile = new File(directory, "Status.xml");
        if (xmlFile.exists()) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;
            try {
                sp = spf.newSAXParser();
                XMLStatusHandler sph = new XMLStatusHandler();
                sp.parse(xmlFile, sph);
                map = sph.GetData();
            } catch (Exception ex) {
                Logger.AppendLog("Cannot read Status XML: " + ex);
            }
        }
        if (map != null) {
            return map.get(activity);
        } else {
            return null;
        }
    }

    public float GetBatteryLevel() {
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without registering anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent == null) return 0.0f;

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Missing extras give 0 rather than a value computed from -1.
        if(level == -1 || scale == -1) {
            return 0.0f;
        }

        // For example, level 45 with scale 50 gives 45 / 50 × 100 = 90.0.
        return ((float)level / scale) * 100.0f;
    }
}
