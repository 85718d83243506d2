/*
 * Drives MediumStateActivity under Robolectric for each task number it is opened with (1 building
 * entry, 2 building exit, 0 intermediate status). Each test opens the screen with a State and a
 * task in the intent, clicks OK and calls locateAndSend. It then checks the JSON body the stub
 * server received and the State the screen returned. sentRecord and result are only meaningful
 * after that send step.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import fenmetor.apps.mapcel.AppTest;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.State;

public class MediumStateActivityTest extends AppTest {

    /**
     * writeStatusXml runs before start so the file is in place by the time the activity is
     * created.
     */
    private MediumStateActivity open(State state, int task) throws Exception {
        writeStatusXml();
        return start(MediumStateActivity.class, new Intent(app, MediumStateActivity.class)
                .putExtra("STATE", state).putExtra("TASK", task));
    }

    /**
     * Asserts RESULT_OK first, so a canceled screen fails here rather than handing back a missing
     * or stale State.
     */
    private static State result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (State) shadowOf(activity).getResultIntent().getSerializableExtra("STATE");
    }

    /**
     * Requires exactly one received body, so a duplicate or missing send fails the test; only the
     * first record is returned.
     */
    private JSONObject sentRecord() throws Exception {
        assertEquals(1, server.getReceived().size());
        return server.getReceived().get(0).getJSONArray("records").getJSONObject(0);
    }

    @Test
    public void buildingEntryIsSentAndLeavesTheStateInsideTheBuilding() throws Exception {
        MediumStateActivity activity = open(new State(), 1);
        assertEquals("Entrada a edificio", activity.getTitle().toString());
        assertEquals("Entrada a edificio", ((EditText) activity.findViewById(R.id.mediumstate_txtCode)).getText().toString());

        activity.findViewById(R.id.mediumstate_btnOk).performClick();
        locateAndSend(activity);

        JSONObject record = sentRecord();
        assertEquals(10, record.getInt("activity"));
        assertEquals(0, record.getInt("activityAsoc"));
        assertEquals("01 - En sitio", record.getString("status"));
        // The latitude is read from the body's location object, beside records. The longitude
        // below is read from the returned State, so the test checks that the fix reaches both the
        // server and the saved state.
        assertEquals(19.4326, server.getReceived().get(0).getJSONObject("location").getDouble("latitude"), 1e-9);
        State state = result(activity);
        assertTrue(state.isInsideBuilding());
        // The entry record's id is kept as buildingEventId; the exit test shows that id being sent
        // again when leaving.
        assertEquals(record.getString("id"), state.getBuildingEventId());
        assertEquals(-99.1332, state.getBuildingLocation().getLongitude(), 1e-9);
        assertTrue(state.getDataToSend().isEmpty());
    }

    @Test
    public void buildingExitReusesTheBuildingIdAndLeaves() throws Exception {
        State inside = new State();
        inside.setInsideBuilding(true);
        inside.setBuildingEventId("B-1");
        MediumStateActivity activity = open(inside, 2);

        activity.findViewById(R.id.mediumstate_btnOk).performClick();
        locateAndSend(activity);

        assertEquals("B-1", sentRecord().getString("id"));
        assertFalse(result(activity).isInsideBuilding());
        // State.Load reads the persisted state, proving the exit was saved and not only returned
        // in the result intent.
        State saved = State.Load(app);
        assertFalse(saved.isInsideBuilding());
        assertNull(saved.getBuildingEventId());
    }

    @Test
    public void intermediateStatusCarriesTheEventAndItsFiTransaction() throws Exception {
        // commit writes synchronously, so the custom title is set before the activity reads it and
        // builds "Ruta - Transacción".
        prefs().edit().putBoolean("INTERMEDIO_CUSTOM", true).putString("INTERMEDIO_TITLE", "Ruta").commit();
        DataHolder event = new DataHolder();
        event.setActivity(4);
        event.setCode("P1");
        // The "FI:" transaction number must reach the record unchanged, alongside the event's id,
        // code and activity as activityAsoc.
        event.setTransactionNumber("FI:123");
        State state = new State();
        state.setCurrentEventData(event);
        MediumStateActivity activity = open(state, 0);
        assertEquals("Ruta - Transacción", activity.getTitle().toString());

        activity.findViewById(R.id.mediumstate_btnOk).performClick();
        locateAndSend(activity);

        JSONObject record = sentRecord();
        assertEquals(event.getId(), record.getString("id"));
        assertEquals("P1", record.getString("code"));
        assertEquals(4, record.getInt("activityAsoc"));
        assertEquals("FI:123", record.getString("transactionNumber"));
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        MediumStateActivity activity = open(new State(), 1);
        activity.findViewById(R.id.mediumstate_btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void failedSendTellsTheUserAndKeepsTheState() throws Exception {
        // Stopping the server first makes the send fail. The SendActivity then returns canceled, a
        // toast is shown, the screen stays open and the persisted state stays outside the
        // building.
        server.stop();
        MediumStateActivity activity = open(new State(), 1);

        activity.findViewById(R.id.mediumstate_btnOk).performClick();
        SendActivity send = locateAndSend(activity);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo enviar"));
        assertFalse(activity.isFinishing());
        assertFalse(State.Load(app).isInsideBuilding());
    }
}
