/*
 * Tests ListFoliosActivity over folios inserted into the database: row contents, text search, an
 * unprocessed-only filter and a distance or circular sort that are remembered across openings,
 * distances from location fixes, the map view with a mocked GoogleMap, and taps that either open a
 * folio's forms or, in SELECTPDI mode, return the folio. Fixes are fed through the activity's
 * private _locationCallback field. Filtering and sorting are waited for with waitFor rather than
 * asserted at once, since their results arrive after later looper work.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fenmetor.apps.mapcel.AppTest;
import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.PrecaptureDS;

public class ListFoliosActivityTest extends AppTest {

    /** Route: P1, P2 (processed), P3, one after the other northwards; P4 is not active. */
    private void folios() {
        // Folio 1 has both forms, and only form 11 is sent; this gives the "1/2" total.
        insert("folios", "id", 1, "id_interno", 501, "seq", 1, "date", 1700000000000L, "pdi_code", "P1",
                "pdi_name", "Farmacia Centro", "pdi_address", "Av. Juárez 10", "pdi_confirm", "C",
                "latitude", 19.43, "longitude", -99.13, "col1", "ORD-1", "col1_width", 50,
                "col2", "Luz", "col2_width", 50, "col5", "Urgente");
        insert("folios", "id", 2, "id_interno", 502, "seq", 2, "pdi_code", "P2", "pdi_name", "Tienda Norte",
                "latitude", 19.40, "longitude", -99.13, "processed", 1);
        insert("folios", "id", 3, "id_interno", 503, "seq", 3, "pdi_code", "P3", "pdi_name", "Bodega",
                "latitude", 19.46, "longitude", -99.13);
        // Inactive and without coordinates, P4 never appears in any list.
        insert("folios", "id", 4, "seq", 4, "pdi_code", "P4", "active", 0);
        insert("forms", "id", 11, "folio_id", 1, "code", "INS", "sent", 1);
        insert("forms", "id", 12, "folio_id", 1, "code", "ENT");
    }

    private ListFoliosActivity open() {
        return start(ListFoliosActivity.class, new Intent(app, ListFoliosActivity.class));
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listfolios_list);
    }

    private static String text(Activity activity, int row, int id) {
        ListView list = list(activity);
        // A fresh row view is built on each call, so it reflects the adapter's current data.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static String pdis(Activity activity) {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            // Items wrap folios, so the result is the PDI codes joined in list order, e.g.
            // "P1P2P3".
            codes.append(((ListFoliosActivity.ListAdapter.Item) list(activity).getAdapter().getItem(i)).getFolio().getPdiCode());
        }
        return codes.toString();
    }

    private static void locate(ListFoliosActivity activity, double latitude, double longitude) {
        // This reads a private field by name, so renaming the field breaks these tests.
        LocationCallback callback = ReflectionHelpers.getField(activity, "_locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(latitude, longitude))));
    }

    @Test
    public void listsActiveFoliosOrTellsThereAreNone() {
        open();
        // With no active folios, opening shows this dialog.
        assertEquals("No hay formas precapturadas",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        folios();
        ListFoliosActivity activity = open();
        assertEquals("P1P2P3", pdis(activity));
        assertEquals("1", text(activity, 0, R.id.lblNumber));
        assertEquals("2023-11-14 22:13:20", text(activity, 0, R.id.lblDate));
        // Sent forms over the folio's forms: 1 of 2.
        assertEquals("1/2", text(activity, 0, R.id.lblTotal));
        // The pdi_confirm value "C" leads the line.
        assertEquals("C PDI: P1 - Farmacia Centro", text(activity, 0, R.id.lblPdi));
        assertEquals("Av. Juárez 10", text(activity, 0, R.id.lblAddress));
        assertEquals("ORD-1", text(activity, 0, R.id.lblCol1));
        assertEquals("Urgente", text(activity, 0, R.id.lblCol5));
        ListView list = list(activity);
        // The processed icon is hidden for unprocessed P1 and shown for P2.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.imgProcessed).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgProcessed).getVisibility());
    }

    @Test
    public void searchKeepsMatchingFolios() throws Exception {
        folios();
        ListFoliosActivity activity = open();
        SearchView search = activity.findViewById(R.id.svSearch);

        // Matching ignores case and covers both the PDI name ("Tienda Norte") and the col1 text
        // ("ORD-1").
        search.setQuery("norte", false);
        waitFor(() -> pdis(activity).equals("P2"));
        assertEquals("P2", pdis(activity));

        search.setQuery("ord-1", false);
        waitFor(() -> pdis(activity).equals("P1"));
        assertEquals("P1", pdis(activity));
    }

    @Test
    public void onlyUnprocessedIsRemembered() throws Exception {
        folios();
        ListFoliosActivity activity = open();
        // The filter hides processed P2, and a fresh activity still shows P1P3, so the choice
        // outlives the activity.
        shadowOf(activity).clickMenuItem(R.id.mnFilterProcessed);
        waitFor(() -> pdis(activity).equals("P1P3"));
        assertEquals("P1P3", pdis(activity));

        assertEquals("P1P3", pdis(open()));
    }

    @Test
    public void locationFixesSetDistancesUntilTurnedOff() {
        folios();
        ListFoliosActivity activity = open();
        locate(activity, 19.43, -99.14);
        // Distance is shown in km with two decimals: 0.01° of longitude at 19.43° is about
        // 1,111.95 × 0.943 ≈ 1,049 m, shown as "1.05 km".
        assertEquals(String.format(java.util.Locale.US, "%.2f km", Common.distance(19.43, -99.13, 19.43, -99.14) / 1000),
                text(activity, 0, R.id.lblDistance));

        Toolbar toolbar = activity.findViewById(R.id.toolBar1);
        // Turning location off clears the shown distance and sets each item's distance to null,
        // even for P3.
        toolbar.getMenu().performIdentifierAction(R.id.mnLocation, 0);
        assertEquals("", text(activity, 0, R.id.lblDistance));
        assertNull(((ListFoliosActivity.ListAdapter.Item) list(activity).getAdapter().getItem(2)).getDistance());
    }

    @Test
    public void distanceSortIsRememberedAndUndone() throws Exception {
        // The sort kind is read from preferences; "DIS" orders by distance from the last fix.
        prefs().edit().putString("FOLIOS_SORT_TYPE", "DIS").commit();
        folios();
        ListFoliosActivity activity = open();
        // From 19.401 the folios are roughly 111 m (P2), 3,225 m (P1) and 6,560 m (P3) away, which
        // gives P2P1P3.
        locate(activity, 19.401, -99.13);
        shadowOf(activity).clickMenuItem(R.id.mnSort);
        waitFor(() -> pdis(activity).equals("P2P1P3"));
        assertEquals("P2P1P3", pdis(activity));

        // A new activity keeps the sorted order, and a second mnSort click returns to seq order
        // and stores FOLIOS_SORTED as false.
        ListFoliosActivity again = open();
        assertEquals("P2P1P3", pdis(again));
        shadowOf(again).clickMenuItem(R.id.mnSort);
        waitFor(() -> pdis(again).equals("P1P2P3"));
        assertEquals("P1P2P3", pdis(again));
        assertFalse(prefs().getBoolean("FOLIOS_SORTED", true));
    }

    @Test
    public void circularSortStartsAtTheNearestAndWraps() throws Exception {
        // With "CIR", the list starts at the nearest folio, P2, continues in route order to P3,
        // and wraps round to P1.
        prefs().edit().putString("FOLIOS_SORT_TYPE", "CIR").commit();
        folios();
        ListFoliosActivity activity = open();
        locate(activity, 19.401, -99.13);
        shadowOf(activity).clickMenuItem(R.id.mnSort);
        waitFor(() -> pdis(activity).equals("P2P3P1"));
        assertEquals("P2P3P1", pdis(activity));
        assertEquals("P2P3P1", pdis(open()));
    }

    @Test
    public void mapShowsAndHides() {
        folios();
        ListFoliosActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.mnShowMap);
        assertTrue(activity.isShowingMap());
        shadowOf(activity).clickMenuItem(R.id.mnShowMap);
        assertFalse(activity.isShowingMap());
    }

    /** Stands for a ready Google map, which keeps each marker it adds in markers. */
    private static GoogleMap readyMap(ListFoliosActivity activity, List<Marker> markers) {
        // Deep stubs make unstubbed map calls return mocks rather than null.
        GoogleMap map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        when(map.addMarker(any())).thenAnswer(add -> {
            Marker marker = mock(Marker.class);
            // Each marker mock keeps the last tag set on it, so the activity can read back the
            // folio it attached.
            Object[] tag = new Object[1];
            doAnswer(set -> tag[0] = set.getArgument(0)).when(marker).setTag(any());
            when(marker.getTag()).thenAnswer(get -> tag[0]);
            markers.add(marker);
            return marker;
        });
        // onMapReady is called directly; showing the map must then clear it before markers are
        // drawn.
        activity.onMapReady(map);
        shadowOf(activity).clickMenuItem(R.id.mnShowMap);
        idle();
        verify(map).clear();
        return map;
    }

    @Test
    public void mapMarkersOpenDirectionsToTheirOwnFolio() throws Exception {
        prefs().edit().putString("FOLIOS_SORT_TYPE", "DIS").commit();
        // P9 has no coordinates, so it gets no marker; in the distance sort it comes after the
        // placed folios.
        insert("folios", "id", 9, "seq", 9, "pdi_code", "P9", "pdi_name", "Sin ubicación");
        // Both static factories are mocked so their calls return Mockito defaults instead of
        // reaching the Maps library.
        try (MockedStatic<BitmapDescriptorFactory> icons = mockStatic(BitmapDescriptorFactory.class);
             MockedStatic<CameraUpdateFactory> camera = mockStatic(CameraUpdateFactory.class)) {
            ListFoliosActivity unplaced = open();
            GoogleMap empty = readyMap(unplaced, new ArrayList<>());
            ((Toolbar) unplaced.findViewById(R.id.toolBar1)).getMenu().performIdentifierAction(R.id.mnZoomToFit, 0);
            // When only an unplaced folio is listed, zoom-to-fit moves no camera.
            verify(empty, never()).moveCamera(any());
            verify(empty, never()).animateCamera(any(), anyInt(), any());

            folios();
            ListFoliosActivity activity = open();
            List<Marker> markers = new ArrayList<>();
            GoogleMap map = readyMap(activity, markers);
            locate(activity, 19.401, -99.13);
            shadowOf(activity).clickMenuItem(R.id.mnSort);
            waitFor(() -> pdis(activity).equals("P2P1P3P9"));
            ArgumentCaptor<GoogleMap.OnMarkerClickListener> click = ArgumentCaptor.forClass(GoogleMap.OnMarkerClickListener.class);
            verify(map).setOnMarkerClickListener(click.capture());
            // The first marker was added before the sort put P2 first; the expected P1 directions
            // show that the marker's tag, not its list position, picks the folio.
            click.getValue().onMarkerClick(markers.get(0));
            ((Toolbar) activity.findViewById(R.id.toolBar1)).getMenu().performIdentifierAction(R.id.mnMap, 0);
            // Coordinates are written with six decimals, and the name has its spaces encoded as
            // "+".
            assertEquals("geo:19.430000,-99.130000?q=19.430000,-99.130000(Farmacia+Centro)",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void tappedFolioOpensItsFormsAndComingBackRefreshes() throws Exception {
        folios();
        ListFoliosActivity activity = open();
        shadowOf(list(activity)).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListPrecaptureActivity.class.getName(), opened.getComponent().getClassName());
        // The tapped row's folio goes to ListPrecaptureActivity as a serializable FOLIO extra.
        assertEquals(1, ((PrecaptureDS.Folio) opened.getSerializableExtra("FOLIO")).getId());

        PrecaptureDS ds = new PrecaptureDS(app);
        ds.open();
        // Form 12 is marked sent before the result comes back, so the refresh must show 2/2.
        ds.setFormSent(12, true);
        ds.close();
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
        waitFor(() -> text(activity, 0, R.id.lblTotal).equals("2/2"));
        assertEquals("2/2", text(activity, 0, R.id.lblTotal));
    }

    @Test
    public void selectPdiReturnsTheTappedFolio() {
        folios();
        ListFoliosActivity activity = start(ListFoliosActivity.class,
                new Intent(app, ListFoliosActivity.class).putExtra("SELECTPDI", true));
        shadowOf(list(activity)).performItemClick(2);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // FOLIO_ID carries id_interno (503), not the row id 3.
        assertEquals(503, result.getLongExtra("FOLIO_ID", 0));
        assertEquals("P3", result.getStringExtra("PDI_CODE"));
    }
}
