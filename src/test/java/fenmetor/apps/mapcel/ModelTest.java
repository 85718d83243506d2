/*
 * Checks model and helper classes directly: grouping in the status XML handler, reading form files
 * with Form.Parse, the data source's active folios with their forms, State cloning and
 * persistence, and Common.distance. Running on AppTest gives these checks the application context
 * and the app database.
 */
package fenmetor.apps.mapcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.logic.XMLStatusHandler;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Form;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.State;

public class ModelTest extends AppTest {

    @Test
    public void statusesAreGroupedByActivityKey() throws Exception {
        // The two Intermedia blocks are split by a Cierre block, so grouping must merge by key
        // rather than by position.
        File file = write(app.getFilesDir(), "Status.xml", "<statuses>"
                + "<activity key=\"Intermedia\"><status name=\"01\" value=\"En sitio\"/></activity>"
                + "<activity key=\"Cierre\"><status name=\"09\" value=\"Cerrado\"/></activity>"
                + "<activity key=\"Intermedia\"><status name=\"02\" value=\"Ausente\"/></activity></statuses>");
        XMLStatusHandler handler = new XMLStatusHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
        Map<String, ArrayList<XMLStatusHandler.NameValue>> data = handler.GetData();

        // Three activity elements give only two keys, and Intermedia keeps its statuses in
        // document order (01, then 02).
        assertEquals(2, data.size());
        assertEquals("Cerrado", data.get("Cierre").get(0).getValue());
        ArrayList<XMLStatusHandler.NameValue> medium = data.get("Intermedia");
        assertEquals(2, medium.size());
        assertEquals("02", medium.get(1).getName());
    }

    @Test
    public void formFileIsReadAndAnUnreadableOneMatchesNothing() throws Exception {
        Form form = Form.Parse(write(app.getFilesDir(), "f.xml",
                "<form id=\"7\" code=\"INS\" name=\"Inspección\" checkinOnly=\"true\"><field/></form>").getPath());
        assertEquals(7, form.getId());
        assertEquals("INS", form.getCode());
        assertEquals("Inspección", form.getName());
        assertTrue(form.isCheckinOnly());

        // Truncated XML does not make Parse throw; it yields a form whose code is the empty
        // string.
        assertEquals("", Form.Parse(write(app.getFilesDir(), "g.xml", "<form code=").getPath()).getCode());
    }

    @Test
    public void activeFoliosComeInRouteOrderWithTheirForms() {
        insert("folios", "id", 5, "seq", 2, "pdi_code", "B");
        insert("folios", "id", 6, "seq", 1, "pdi_code", "A");
        // Only folio 7 sets active to 0; folios 5 and 6 leave it unset and must still count as
        // active.
        insert("folios", "id", 7, "seq", 0, "pdi_code", "X", "active", 0);
        insert("forms", "id", 1, "folio_id", 5, "code", "INS", "col1", "v", "col1_width", 40);
        PrecaptureDS ds = new PrecaptureDS(app);
        ds.open();
        ArrayList<PrecaptureDS.Folio> folios = ds.getActiveFolios();
        ds.close();

        assertEquals(2, folios.size());
        // Folio A (seq 1) comes first although it was inserted after B (seq 2).
        assertEquals("A", folios.get(0).getPdiCode());
        assertTrue(folios.get(0).getForms().isEmpty());
        PrecaptureDS.Form form = folios.get(1).getForms().get(0);
        assertEquals("INS", form.getCode());
        // The width was inserted as the string "40" and comes back as the int 40.
        assertEquals(40, form.getColumn1().getWidth());
    }

    @Test
    public void cloneIsIndependent() {
        State state = new State();
        state.setCurrentEventData(new DataHolder());
        // The clone must hold its own list and its own event data, yet keep the same event id.
        State clone = state.Clone();
        clone.getDataToSend().add(new DataHolder());
        clone.getCurrentEventData().setCode("changed");

        assertTrue(state.getDataToSend().isEmpty());
        assertEquals("", state.getCurrentEventData().getCode());
        assertEquals(state.getCurrentEventData().getId(), clone.getCurrentEventData().getId());
    }

    @Test
    public void loadReturnsWhatWasSavedOrANewState() {
        // Nothing has been saved yet, so Load gives a new State with no current event.
        assertNull(State.Load(app).getCurrentEventData());

        State state = new State();
        state.setInsideBuilding(true);
        state.setBuildingEventId("B-7");
        state.getDataToSend().add(new DataHolder());
        state.Save(app);

        State loaded = State.Load(app);
        assertTrue(loaded.isInsideBuilding());
        assertEquals("B-7", loaded.getBuildingEventId());
        assertEquals(state.getDataToSend().get(0).getId(), loaded.getDataToSend().get(0).getId());
    }

    @Test
    public void distanceIsInMetresOnTheEarth() {
        // One degree of latitude on the equator: 6,371,000 m × π / 180 ≈ 111,195 m, within 1 m.
        assertEquals(111195, Common.distance(0, 0, 1, 0), 1);
        assertEquals(0, Common.distance(19.43, -99.13, 19.43, -99.13), 1e-9);
        // At latitude 19.43, 0.01° of longitude spans about cos(19.43°) ≈ 0.943 of the span of
        // 0.01° of latitude, so it must not come out longer.
        assertFalse(Common.distance(19.43, -99.13, 19.43, -99.14) > Common.distance(19.43, -99.13, 19.44, -99.13));
    }
}
