/*
 * Tests ListPrecaptureActivity for one folio. It shows the folio header and one row for each local
 * form file in the app's FORMS directory whose code matches one requested by the folio, with a
 * sent mark on the row. The tests also cover the processed toggle stored in the database, the
 * route button, and sending a form through ListFormsActivity and the location/send chain. Finally,
 * a check-in-only form opens only when a saved State has a check-in for the folio's PDI.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import fenmetor.apps.mapcel.AppTest;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.State;

public class ListPrecaptureActivityTest extends AppTest {

    /** Folio 1 (PDI P1) asks for INS, ENT and XYZ; two local files are INS, one is ENT (check-in only). */
    private ListPrecaptureActivity open() throws Exception {
        insert("folios", "id", 1, "seq", 1, "date", 1700000000000L, "pdi_code", "P1", "pdi_name", "Farmacia",
                "pdi_confirm", "C", "latitude", 19.43, "longitude", -99.13);
        insert("forms", "id", 11, "folio_id", 1, "code", "INS");
        insert("forms", "id", 12, "folio_id", 1, "code", "ENT", "sent", 1);
        insert("forms", "id", 13, "folio_id", 1, "code", "XYZ");
        // The activity reads form definitions from this private directory.
        File dir = app.getDir("FORMS", Context.MODE_PRIVATE);
        write(dir, "a.xml", "<form id=\"7\" code=\"INS\" name=\"Inspección\"/>");
        // The lowercase "ins" file also matches the INS request, so code matching ignores case.
        write(dir, "b.xml", "<form id=\"8\" code=\"ins\" name=\"Auditoría\"/>");
        write(dir, "c.xml", "<form id=\"9\" code=\"ENT\" name=\"Entrega\" checkinOnly=\"true\"/>");
        // This .txt file is expected to get no row, even though its code XYZ is requested.
        write(dir, "d.txt", "<form id=\"10\" code=\"XYZ\" name=\"Otra\"/>");
        return openFolio(1);
    }

    private ListPrecaptureActivity openFolio(long id) {
        PrecaptureDS ds = new PrecaptureDS(app);
        ds.open();
        PrecaptureDS.Folio folio = ds.getFolioById(id);
        ds.close();
        return start(ListPrecaptureActivity.class, new Intent(app, ListPrecaptureActivity.class).putExtra("FOLIO", folio));
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.lvItems);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean sentMark(Activity activity, int position) {
        // Index 2 of the compound drawables is the right-hand one, which holds the sent mark.
        return ((TextView) row(activity, position).findViewById(R.id.lblOther)).getCompoundDrawables()[2] != null;
    }

    @Test
    public void showsTheFolioAndEachMatchingLocalForm() throws Exception {
        ListPrecaptureActivity activity = open();
        View header = activity.getWindow().getDecorView();
        assertEquals("1", text(header, R.id.lblNumber));
        // The header shows minutes only, unlike the seconds shown in the folio list.
        assertEquals("2023-11-14 22:13", text(header, R.id.lblDate));
        // Only ENT (form 12) starts as sent: 1 of 3.
        assertEquals("1/3", text(header, R.id.lblTotal));
        assertEquals("C PDI: P1 - Farmacia", text(header, R.id.lblPdi));

        ListView list = activity.findViewById(R.id.lvItems);
        assertEquals(3, list.getAdapter().getCount());
        // Rows follow form name order: Auditoría, Entrega, Inspección.
        assertEquals("Auditoría", text(row(activity, 0), R.id.lblOther));
        assertEquals("Entrega", text(row(activity, 1), R.id.lblOther));
        assertEquals("Inspección", text(row(activity, 2), R.id.lblOther));
        assertTrue(sentMark(activity, 1));
        assertFalse(sentMark(activity, 2));
    }

    @Test
    public void processedMarkIsSaved() throws Exception {
        ListPrecaptureActivity activity = open();
        Button button = activity.findViewById(R.id.btnProcessed);
        button.performClick();
        // Each click flips the label and stores the processed flag, which the database read below
        // confirms.
        assertEquals("Desmarcar procesado", button.getText().toString());
        PrecaptureDS ds = new PrecaptureDS(app);
        ds.open();
        assertTrue(ds.getFolioById(1).isProcessed());
        ds.close();

        button.performClick();
        assertEquals("Marcar procesado", button.getText().toString());
        ds.open();
        assertFalse(ds.getFolioById(1).isProcessed());
        ds.close();
    }

    @Test
    public void routeOpensTheCoordinatesOrIsHiddenWithoutThem() throws Exception {
        ListPrecaptureActivity activity = open();
        activity.findViewById(R.id.btnRoute).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The coordinates go in the q parameter of a geo:0,0 URI.
        assertEquals("geo:0,0?q=19.430000,-99.130000", route.getDataString());

        insert("folios", "id", 2, "pdi_code", "P2");
        // A folio with no coordinates hides the route button.
        assertEquals(View.GONE, openFolio(2).findViewById(R.id.btnRoute).getVisibility());
    }

    @Test
    public void tappedFormIsSentAndShownSent() throws Exception {
        ListPrecaptureActivity activity = open();
        // Row 2 is the Inspección file (id 7, code INS).
        shadowOf((ListView) activity.findViewById(R.id.lvItems)).performItemClick(2);

        child(activity, ListFormsActivity.class, forms -> {
            // The database form id (11) and the file's form id (7) are passed separately.
            assertEquals(11, forms.getIntent().getLongExtra("PRECAP_FORM_ID", 0));
            assertEquals(7, forms.getIntent().getIntExtra("PRECAP_MAPCEL_ID", 0));
            assertEquals("Inspección", ((TextView) forms.findViewById(R.id.lblFormName)).getText().toString());
            forms.findViewById(R.id.mediumstate_btnOk).performClick();
            // The forms activity in turn starts the location and send children, so this nesting
            // plays those as well.
            locateAndSend(forms);
        });

        JSONObject record = server.getReceived().get(0).getJSONArray("records").getJSONObject(0);
        assertEquals("INS", record.getString("code"));
        assertEquals("Inspección", record.getString("status"));
        // Coming back from the form raises the total to 2 of 3 and marks the row as sent.
        assertEquals("2/3", text(activity.getWindow().getDecorView(), R.id.lblTotal));
        assertTrue(sentMark(activity, 2));
    }

    @Test
    public void checkinOnlyFormNeedsAnOpenCheckinForThePdi() throws Exception {
        ListPrecaptureActivity activity = open();
        ListView list = activity.findViewById(R.id.lvItems);
        shadowOf(list).performItemClick(1);
        // Row 1 is the check-in-only ENT form; with no open check-in, a dialog names the PDI and
        // nothing starts.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("(Check-in) con el código de PDI: 'P1'"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        DataHolder checkin = new DataHolder();
        // A saved event with activity 4 and code "p1" counts as the check-in for PDI P1, despite
        // the lowercase code.
        checkin.setActivity(4);
        checkin.setCode("p1");
        State state = new State();
        state.setCurrentEventData(checkin);
        state.Save(app);
        shadowOf(list).performItemClick(1);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
