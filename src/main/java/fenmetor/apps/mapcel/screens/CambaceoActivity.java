/*
 * Shows a list of statuses from the "Intermedia" group of Status.xml in the app's files directory,
 * and takes one status plus free-text comments for the current event. OK builds a DataHolder in
 * _dataHolder and starts GetLocationActivity. When a location comes back, the holder is queued on
 * a state clone and passed to SendActivity. A successful send returns a new State, which replaces
 * _state, and the form is reset. Cancel hands _state back to the caller, so _state, _items and
 * _dataHolder carry data between the button handlers and onActivityResult.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLStatusHandler;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.State;

public class CambaceoActivity extends AppCompatActivity {

    /**
     * Display strings in the same order as the list rows, so the checked row position indexes
     * directly into this list.
     */
    private ArrayList<String> _items;
    /**
     * Comes from the launching intent's "STATE" extra and is not null-checked, although
     * HandleBtnOk dereferences it. It is replaced only by a State that SendActivity returns.
     */
    private State _state;
    /**
     * Set in HandleBtnOk and read when the location result arrives, so it holds the pending entry
     * across the GetLocationActivity round trip.
     */
    private DataHolder _dataHolder;
    /**
     * Request codes that tell the two child results apart in onActivityResult.
     */
    private final int ACTIVITY_SEND_DATA = 100;
    private final int ACTIVITY_GET_LOCATION = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambaceo);

        findViewById(R.id.mediumstate_btnOk).setOnClickListener(v -> HandleBtnOk());

        findViewById(R.id.mediumstate_btnCancel).setOnClickListener(v -> HandleBtnCancel());

        Intent i = getIntent();
        _state = (State) i.getSerializableExtra("STATE");
        FillStatusCombo();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setLogo(R.mipmap.cambaceo_big);
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        String stdText = getString(R.string.main_menulist_cambaceo);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // With CAMBACEO_CUSTOM true, the title comes from CAMBACEO_TITLE; if that key is absent,
        // the standard string is used.
        boolean customTitle = sp.getBoolean("CAMBACEO_CUSTOM", false);
        String title;
        if (customTitle) {
            title = sp.getString("CAMBACEO_TITLE", stdText);
        } else {
            title = stdText;
        }
        this.setTitle(" " + title);

    }

    /***********************************************************************************************
     ************************************** Button Click Methods ***********************************
     ***********************************************************************************************/

    private void HandleBtnOk()
    {
        EditText txtComments = findViewById(R.id.mediumstate_txtComments);
        ListView list = findViewById(R.id.mediumstate_liststatus);
        // With no row checked, the user is prompted and nothing is built or launched.
        if (list.getCheckedItemPosition() == ListView.INVALID_POSITION) {
            MessageBox("Por favor seleccione un estatus.", list);
            return;
        }
        DataHolder dh = new DataHolder();
        dh.setId(_state.getCurrentEventData().getId());
        // The fixed value 10 goes into Activity, while the event's own activity is kept in
        // ActivityAsoc.
        dh.setActivity(10);
        dh.setCode(_state.getCurrentEventData().getCode());
        dh.setComments(txtComments.getText().toString());
        // Stores the whole display text "name - value", not just the value.
        dh.setStatus(_items.get(list.getCheckedItemPosition()));
        dh.setActivityAsoc(_state.getCurrentEventData().getActivity());
        dh.setBatteryLevel(GetBatteryLevel());
        _dataHolder = dh;

        Intent i = new Intent(this, GetLocationActivity.class);
        i.putExtra("STATE", _state.Clone());
        startActivityForResult(i, ACTIVITY_GET_LOCATION);
    }

    /***********************************************************************************************
     ********************************* Child Activity Interaction ***********************************
     ***********************************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored, so backing out of GetLocationActivity leaves
        // _state unchanged and _dataHolder pending.
        if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK) {
            Location location = (Location) data.getSerializableExtra("LOCATION");

            // The holder is added to a clone's send list. _state is replaced only if SendActivity
            // returns OK with its own STATE.
            State state = _state.Clone();
            state.getDataToSend().add(_dataHolder);
            Intent i = new Intent(this, SendActivity.class);
            i.putExtra("STATE", state);
            i.putExtra("LOCATION", location);
            i.putExtra("LEAVING_BUILDING", false);
            startActivityForResult(i, ACTIVITY_SEND_DATA);
        }
        else if (requestCode == ACTIVITY_SEND_DATA && resultCode == RESULT_OK) {
            // Adopts the state returned after sending, then clears the comments and reloads the
            // list so the next entry starts empty.
            _state = (State) data.getSerializableExtra("STATE");
            EditText edit = findViewById(R.id.mediumstate_txtComments);
            edit.setText("");
            LoadList();
        }

    }

    private void HandleBtnCancel()
    {
        // Returns RESULT_OK, not RESULT_CANCELED, together with the latest state, so the caller
        // receives any updates from completed sends.
        Intent i = this.getIntent();
        i.putExtra("STATE", _state);
        this.setResult(RESULT_OK, i);
        finish();
    }

    /***********************************************************************************************
     ************************************** Screen/Other Methods ************************************
     ***********************************************************************************************/

    /**
     * MessageBox
     * @param message - Message showed by dialog
     * @param view - View that gets the focus when the dialog is closed
     */
    private void MessageBox(String message, final View view)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so only the OK button closes it, and that button moves focus to the
        // given view.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> {
            dialog.dismiss();
            view.requestFocus();
        });
        alertDialog.show();
    }

    private void FillStatusCombo() {
        // A missing file, a parse failure or a missing group yields null here, which leaves the
        // list empty.
        ArrayList<XMLStatusHandler.NameValue>  list = ReadStatus("Intermedia");
        ArrayList<String> items = new ArrayList<>();
        if (list != null) {
            for (XMLStatusHandler.NameValue nv : list) {
                items.add(nv.getName() + " - " + nv.getValue());
            }
        }
        _items = items;
        LoadList();
    }

    private void LoadList() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, _items);
        ListView list = findViewById(R.id.mediumstate_liststatus);
        list.setAdapter(adapter);
        // Checks the invalid position, which leaves no real row checked, so a fresh selection is
        // required after each reload.
        list.setItemChecked(ListView.INVALID_POSITION, true);

    }

    /**
     * Parses Status.xml with XMLStatusHandler into a map keyed by group name and returns the list
     * for the given group. It returns null when the file is absent, when parsing throws (the error
     * is logged) or when the key is missing.
     */
    private ArrayList<XMLStatusHandler.NameValue> ReadStatus(String field) {

        ArrayList<XMLStatusHandler.NameValue> res = null;

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File file = new File(cw.getFilesDir(), "Status.xml");
        Map<String, ArrayList<XMLStatusHandler.NameValue>> list = null;
        if (file.exists()) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // create a SAXParser object
            SAXParser saxParser;
            try {
                saxParser = factory.newSAXParser();
                // create and assign DefaultHandler object
                XMLStatusHandler handler = new XMLStatusHandler();
                // parse file and use object
                saxParser.parse(file, handler);
                // get NameValue object from XMLStatusHandler class
                list = handler.GetData();
            } catch (Exception ex) {
                Logger.AppendLog("Cannot read Status XML: " + ex);
            }
        }

        if (list != null) {
            res = list.get(field);
        }

        return res;

    }

    public float GetBatteryLevel() {

        // A null receiver with the sticky battery action returns the last battery broadcast
        // without registering anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent == null) {
            return 0;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float f = 0;
        // The float cast comes before the division to avoid integer division. For example, level
        // 45 and scale 50 give 90.0; when either extra is missing, the result stays 0.
        if (level != -1 && scale != -1) {
            f = (float) level / scale * 100.0f;
        }

        return f;
    }

}
