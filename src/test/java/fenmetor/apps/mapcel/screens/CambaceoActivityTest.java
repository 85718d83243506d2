package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import fenmetor.apps.mapcel.AppTest;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.State;

public class CambaceoActivityTest extends AppTest {

    @Test
    public void statusRecordsAreSentOneAfterAnother() throws Exception {
        writeStatusXml();
        // With CAMBACEO_CUSTOM set, the stored title is shown, prefixed by a space.
        prefs().edit().putBoolean("CAMBACEO_CUSTOM", true).putString("CAMBACEO_TITLE", "Visitas").commit();
        DataHolder event = new DataHolder();
        // Activity 2 is expected back in the record as activityAsoc.
        event.setActivity(2);
        event.setCode("C1");
        State state = new State();
        state.setCurrentEventData(event);
        CambaceoActivity activity = start(CambaceoActivity.class,
                new Intent(app, CambaceoActivity.class).putExtra("STATE", state));
        assertEquals(" Visitas", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.mediumstate_liststatus);
        // These are the two Intermedia statuses written by writeStatusXml.
        assertEquals(2, list.getAdapter().getCount());

        activity.findViewById(R.id.mediumstate_btnOk).performClick();
        assertEquals("Por favor seleccione un estatus.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without a selection, only a dialog appears and no location activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Position 1 is status 02, which the record carries as "name - value", i.e. "02 -
        // Ausente".
        list.setItemChecked(1, true);
        EditText comments = activity.findViewById(R.id.mediumstate_txtComments);
        comments.setText("Sin respuesta");
        activity.findViewById(R.id.mediumstate_btnOk).performClick();
        // The OK click starts GetLocationActivity, whose result leads to SendActivity;
        // locateAndSend plays both.
        locateAndSend(activity);

        JSONObject record = server.getReceived().get(0).getJSONArray("records").getJSONObject(0);
        assertEquals(event.getId(), record.getString("id"));
        assertEquals("02 - Ausente", record.getString("status"));
        assertEquals("Sin respuesta", record.getString("comments"));
        assertEquals(2, record.getInt("activityAsoc"));
        // After a send, the comments and the selection are reset and the activity stays open for
        // the next record.
        assertEquals("", comments.getText().toString());
        assertEquals(-1, list.getCheckedItemPosition());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.mediumstate_btnCancel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("STATE"));
    }
}
