/*
 * Lists the active folios from PrecaptureDS in a searchable list, with a map panel that can be
 * shown or hidden and location-based distances and sort orders. onCreate loads the folios into one
 * shared Item list, which ListAdapter keeps as its original list while it builds a separate
 * filtered list for the ListView. Search text and the processed-only toggle run through
 * ItemFilter. Its result replaces the adapter's filtered list and fires a data-set change, which
 * onDataChanged uses to show or hide map markers. Location fixes fill each Item's distance, and
 * the chosen sort, its starting point and the processed filter are saved in the default
 * SharedPreferences and restored on the next create. Picking a folio either returns its ids to the
 * caller or opens ListPrecaptureActivity, and the folios are refreshed when that activity returns.
 */
package fenmetor.apps.mapcel.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.State;

public class ListFoliosActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Request code for ListPrecaptureActivity; onActivityResult matches it to refresh the folios
     * and the filter.
     */
    private static final int ACTIVITY_LIST_FORMS = 1000;
    private ListAdapter _adapter;
    private SearchView _searchView;
    private boolean _onlySelectPDI;
    private State _state;
    /**
     * The same list object the adapter keeps as its original list, so adapter sorts reorder it
     * too; the location callback and the marker loops walk it in whatever order it has at that
     * time.
     */
    private ArrayList<ListAdapter.Item> _items;
    /**
     * Sort kind read from preferences, "DIS" or "CIR"; any other value leaves the sort menu item
     * hidden.
     */
    private String _ordertype;
    /**
     * 0 means no location sort, 1 linear distance, 2 circular; set in onPrepareOptionsMenu and
     * read by handleSort.
     */
    private int _sortType = 0;
    /**
     * True while the list is in a location order; saved as FOLIOS_SORTED so the order comes back
     * on the next create.
     */
    private boolean _sorted = false;
    /**
     * Saved as FOLIOS_FILTER_PROCESSED; the adapter and its filter read it through
     * isShowingNoProcessedOnly.
     */
    private boolean _showingNoProcessedOnly = false;
    private boolean _isShowingMap = false;
    /**
     * Set once initializeMap has placed markers; onDataChanged and showOnMap do nothing with
     * markers before that.
     */
    private boolean _isMapInitialized = false;
    private GoogleMap _map;
    private FusedLocationProviderClient _fusedLocationClient;
    private LocationCallback _locationCallback;
    /**
     * Item whose marker is selected; the mnMap toolbar button builds its directions link from it
     * and does nothing while it is null.
     */
    private ListAdapter.Item _selectedItem = null;
    /**
     * Latest fix from the location callback; it stays null until the first fix, and handleSort
     * returns early while it is null.
     */
    private Location _location;
    /**
     * True between a successful startLocationUpdates and stopLocationUpdates; onPause and onResume
     * use it to pause and resume the same updates.
     */
    private boolean _requestingLocationUpdates = false;
    private Toolbar _mapToolbar;
    /**
     * Options menu captured in onCreateOptionsMenu; it is null before that, which is why start and
     * stop check it before touching the sort item.
     */
    private Menu _menu;

    public boolean isShowingMap() {
        return _isShowingMap;
    }
    public boolean isShowingNoProcessedOnly() {
        return _showingNoProcessedOnly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listfolios);

        Intent data = getIntent();
        // SELECTPDI turns the screen into a picker: selecting a folio returns its ids instead of
        // opening its forms, and the sort item stays hidden.
        _onlySelectPDI = data.getBooleanExtra("SELECTPDI", false);
        _state = (State)data.getSerializableExtra("STATE");

        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty default matches neither "DIS" nor "CIR", so no sort is offered until a kind has
        // been saved.
        _ordertype = pm.getString("FOLIOS_SORT_TYPE", "");
        _sorted = pm.getBoolean("FOLIOS_SORTED", false);
        _showingNoProcessedOnly = pm.getBoolean("FOLIOS_FILTER_PROCESSED", false);

        // handleSort saves the starting point as floats, so it comes back with float precision;
        // 0,0 is what it saves when the sort is cleared.
        double startingLat = pm.getFloat("FOLIOS_SORT_LAT", 0);
        double startingLon = pm.getFloat("FOLIOS_SORT_LON", 0);

        setTitle(" Ordenes de servicio");

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setLogo(R.mipmap.form_big);
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // populateFolios fills _items and, only when a saved sort is on, computes each distance
        // from this saved point.
        populateFolios(startingLat, startingLon);

        // Only a notice: with no folios, the screen still builds an empty list and the map.
        if (_items.isEmpty()){
            MessageBox("No hay formas precapturadas");
        }


        // The adapter must be built after populateFolios, because it keeps _items itself, and
        // after _showingNoProcessedOnly is loaded, because its constructor filters through
        // isShowingNoProcessedOnly.
        _adapter = new ListAdapter(this, _items, this);

        // Restores a saved DIS sort using the distances populateFolios took from the saved point;
        // resetFiltered then rebuilds the shown list, because the one built in the constructor
        // still has the order from before the sort.
        if (_sorted && _ordertype.equalsIgnoreCase("DIS")) {
            _adapter.sortOriginal(new ListAdapter.Item.DistanceComparator());
            _adapter.resetFiltered();
        } else if (_sorted && _ordertype.equalsIgnoreCase("CIR")) {
            // Restores a saved CIR sort: new order values are given first, starting from the folio
            // nearest the saved point, and the list is then sorted by them.
            _adapter.sortOriginalCirlceFromNearest(startingLat, startingLon);
            _adapter.sortOriginal(new ListAdapter.Item.OrderComparator());
            _adapter.resetFiltered();
        }

        ListView listView = findViewById(R.id.listfolios_list);
        listView.setAdapter(_adapter);
        // The position is within the filtered list; handleFolioSelected resolves it through the
        // adapter's getItem.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            handleFolioSelected(position);
        });

        // Crea handler para observar cambios
        _adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onDataChanged();
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // onMapReady arrives later and asynchronously; until then _map is null, and every map
            // step checks for that.
            mapFragment.getMapAsync(this);
        }
        _fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Each fix recomputes the distance of every item from the new position; an item with a
        // zero latitude or longitude gets null, which shows as blank text and sorts last. The list
        // is not re-sorted here.
        _locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                if (location == null) {
                    return;
                }
                _location = location;
                for (int i = 0; i < _items.size(); i++){
                    if (_items.get(i).getFolio().getPdiLatitude() != 0
                    && _items.get(i).getFolio().getPdiLongitude() != 0) {
                        _items.get(i).setDistance(Common.distance(
                                _items.get(i).getFolio().getPdiLatitude(),
                                _items.get(i).getFolio().getPdiLongitude(),
                                location.getLatitude(), location.getLongitude()));
                    } else {
                        _items.get(i).setDistance(null);
                    }
                }
                _adapter.notifyDataSetChanged();
             }
        };

        // Get tool bar
        _mapToolbar = findViewById(R.id.toolBar1);

        // The toolbar menu must exist before startLocationUpdates, which looks up mnLocation in
        // it.
        _mapToolbar.inflateMenu(R.menu.map_toolbar);
        // Without location permission this returns early and leaves updates off; _menu is still
        // null here, so the sort item's visibility is left to onPrepareOptionsMenu.
        startLocationUpdates();

            // OnClick
        _mapToolbar.setOnMenuItemClickListener(menuItem -> {
            // Toggles location updates; while the map is shown it also flips the map's own
            // location layer, but only when a location permission is granted.
            if (menuItem.getItemId() == R.id.mnLocation) {
                if (!_requestingLocationUpdates) {
                    startLocationUpdates();
                } else {
                    stopLocationUpdates();
                }
                // Check permissions
                if (isShowingMap()) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                    _map.setMyLocationEnabled(!_map.isMyLocationEnabled());
                }
            } else if (menuItem.getItemId() == R.id.mnMap) {
                // Builds a geo: link for the selected folio; Locale.ENGLISH keeps the decimal
                // point a period, e.g. 19.4326, -99.1332 gives
                // "geo:19.432600,-99.133200?q=19.432600,-99.133200(name)", with the PDI name
                // URL-encoded.
                if (_selectedItem != null) {
                    try {
                        String sUri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
                                _selectedItem.getFolio().getPdiLatitude(),
                                _selectedItem.getFolio().getPdiLongitude(),
                                _selectedItem.getFolio().getPdiLatitude(),
                                _selectedItem.getFolio().getPdiLongitude(),
                                URLEncoder.encode(_selectedItem.getFolio().getPdiName(), "UTF-8"));
                        Log.d("TEST", "URI: " + sUri);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUri));
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.e("LISTFOLIOS", "No se puede generar liga para mapa de folio: " + e.getMessage());
                    }
                }
            } else if (menuItem.getItemId() == R.id.mnZoomToFit) {
                if (isShowingMap()) {
                    // Fits the camera to every item that got a marker in initializeMap, including
                    // markers hidden by the current filter.
                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                    boolean placed = false;
                    for (int i = 0; i < _items.size(); i++) {
                        if (_items.get(i).getMarker() != null) {
                            bounds.include(_items.get(i).getMarker().getPosition());
                            placed = true;
                        }
                    }
                    // 48 dp of padding keeps edge markers off the border of the map; with no
                    // marker there is nothing to fit.
                    if (placed) {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), Math.round(Common.convertDpToPixel(48f, this)));
                        _map.animateCamera(cu, 200, null);
                    }
                }
            }
            return false;
        });

        _searchView = findViewById(R.id.svSearch);
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke reruns ItemFilter over the whole original list, and the
                // processed-only setting is applied inside that same pass.
                _adapter.getFilter().filter(s);
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listfolios, menu);
        _menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Turns _ordertype into _sortType and titles the sort item after the sort it offers.
        MenuItem sort = menu.findItem(R.id.mnSort);
        if (_onlySelectPDI){
            _sortType = 0;
            sort.setVisible(false);
        } else if (_ordertype.equalsIgnoreCase("DIS")) {
            _sortType = 1;
            sort.setTitle("Ordenar distancia lineal");
        } else if (_ordertype.equalsIgnoreCase("CIR")) {
            _sortType = 2;
            sort.setTitle("Ordenar cercanía circular");
        } else {
            _sortType = 0;
            sort.setVisible(false);
        }
        // Once a sort is active the item instead offers to go back to the original route; this
        // replaces the title even when the item is hidden.
        if (_sorted) {
            sort.setTitle("Ordenar ruta original");
        }

        // The title names what a tap will do, so it is the opposite of the current state.
        MenuItem filter = menu.findItem(R.id.mnFilterProcessed);
        if (_showingNoProcessedOnly) {
            filter.setTitle("Mostrar todas las órdenes");
        } else {
            filter.setTitle("Mostrar solo órdenes sin procesar");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.mnShowMap) {
            // showMap flips _isShowingMap, so the check after it reads the new state and the title
            // offers the reverse.
            showMap();
            if (isShowingMap()) {
                item.setTitle("Ocultar mapa");
            } else {
                item.setTitle("Mostrar mapa");
            }
        } else if (item.getItemId() == R.id.mnSort) {
            handleSort();
        } else if (item.getItemId() == R.id.mnFilterProcessed) {
            handleFilterProcessed();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only removes the updates and keeps _requestingLocationUpdates true, so onResume knows to
        // request them again.
        if (_requestingLocationUpdates) {
            _fusedLocationClient.removeLocationUpdates(_locationCallback);
       }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_requestingLocationUpdates) {
            // Same request as startLocationUpdates: balanced power, a 60 s interval, and no update
            // sooner than 30 s after the last.
            LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 60000)
                    .setMinUpdateIntervalMillis(30000)
                    .build();
            // Check permissions
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // If permission has gone away while paused, updates stay off even though the flag
                // is still true.
                return;
            }
            _fusedLocationClient.requestLocationUpdates(locationRequest, _locationCallback, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result from ListPrecaptureActivity refreshes the folios; re-running the current
        // query then lets the processed-only view drop folios that became processed.
        if (requestCode == ACTIVITY_LIST_FORMS){
            updateFolios();
            _adapter.getFilter().filter(_searchView.getQuery());
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.w("TEST", "MAP READY");
        _map = map;

        // Hides the map's built-in toolbar; directions go through the mnMap item of this screen's
        // own toolbar instead.
        map.getUiSettings().setMapToolbarEnabled(false);

        // Closing an info window clears the selection, which disables the directions button.
        _map.setOnInfoWindowCloseListener(marker -> {
            onMarkerUnselected();
        });
        _map.setOnMarkerClickListener(marker -> {
            if (marker.getTag() != null)
                onMarkerSelected((ListAdapter.Item)marker.getTag());
            // Returning false keeps the map's default click behaviour, which centres the marker
            // and opens its info window, and that close later triggers onMarkerUnselected.
            return false;
        });

    }

    /**
     * Goes by each item's filtered flag, set by the filter, rather than by the filtered list, so a
     * marker is visible exactly when its item passed the last filter.
     */
    private void onDataChanged() {
        // Mostrar/ocultar marcadores filtrados
        if (_isMapInitialized && _map != null) {
            for (int i = 0; i < _items.size(); i++) {
                if (_items.get(i).getMarker() != null) {
                    _items.get(i).getMarker().setVisible(_items.get(i).isFiltered());
                }
            }
        }
    }

    /**
     * Toggles the map panel between height 0 and 35% of the screen height, e.g. 2000 px tall gives
     * 700 px.
     */
    public void showMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        if (_isShowingMap) {
            if (mapFragment != null) {
                if (mapFragment.getView() != null) {
                    ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
                    params.height = 0;
                    mapFragment.getView().setLayoutParams(params);
                }
            }
        } else {
            if (mapFragment != null) {
                View view = mapFragment.getView();
                if (view != null) {
                    ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
                    params.height = Math.round(metrics.heightPixels * 0.35f);
                    mapFragment.getView().setLayoutParams(params);
                    // Markers are placed only after the view has been laid out at its new height,
                    // since fitting the camera to bounds needs a sized map; the listener removes
                    // itself after one call. If the map is not ready yet, no markers are placed on
                    // this opening.
                    if (!_isMapInitialized && _map != null) {
                        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                initializeMap();
                                mapFragment.getView().removeOnLayoutChangeListener(this);
                            }
                        });
                    }
                }
            }
        }
        // Invertir estado
        _isShowingMap = !_isShowingMap;

        // Cambiar icono de zoom to fit
        MenuItem item = _mapToolbar.getMenu().findItem(R.id.mnZoomToFit);
        item.setIcon(_isShowingMap
                ? R.drawable.ic_zoom_out_map_24dp
                : R.drawable.ic_zoom_out_map_24dp_disabled);

        // Set my location if map is already enabled
        if (_map != null) {
            // Check permissions
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The location dot is on only while the map is shown and location updates are
                // running.
                _map.setMyLocationEnabled(_isShowingMap && _requestingLocationUpdates);
            }
        }
        // Unselect marker
        if (_selectedItem != null) {
            _selectedItem.getMarker().hideInfoWindow();
            _selectedItem = null;
        }

        // Redraws the rows so each row's map button appears or hides along with the map.
        _adapter.notifyDataSetChanged();
    }

    /**
     * clear() drops any earlier markers, and the loop then gives every item either a new marker or
     * null, so no item keeps a stale one. Processed folios get green markers and others red,
     * titled with the item index, e.g. index 3 and PDI code A12 give "3. PDI: A12".
     */
    private void initializeMap() {
        Log.w("TEST", "INITIALIZING MAP");
        _map.clear();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        boolean placed = false;
        for (int i = 0; i < _items.size(); i++) {
            PrecaptureDS.Folio folio = _items.get(i).getFolio();
            if (folio.getPdiLatitude() != 0 && folio.getPdiLongitude() != 0) {
                MarkerOptions options = folio.isProcessed()
                    ? new MarkerOptions().position(new LatLng(folio.getPdiLatitude(), folio.getPdiLongitude()))
                    .title(_items.get(i).getIndex() + ". PDI: " + folio.getPdiCode()).snippet(folio.getPdiName())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                    : new MarkerOptions().position(new LatLng(folio.getPdiLatitude(), folio.getPdiLongitude()))
                    .title(_items.get(i).getIndex() + ". PDI: " + folio.getPdiCode()).snippet(folio.getPdiName())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                _items.get(i).setMarker(_map.addMarker(options));
                // New markers take the current filter flag, so folios already filtered out start
                // hidden.
                _items.get(i).getMarker().setVisible(_items.get(i).isFiltered());
                // The tag is the item itself, so the marker click listener still finds it after
                // the list is sorted.
                _items.get(i).getMarker().setTag(_items.get(i));
                bounds.include(new LatLng(folio.getPdiLatitude(), folio.getPdiLongitude()));
                placed = true;
            } else {
                _items.get(i).setMarker(null);
            }
        }
        // Bounds need at least one point, so with no placed folio the camera stays where it is.
        if (placed) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), Math.round(Common.convertDpToPixel(48f, this)));
            // Jumps at once, unlike the animated fit from the toolbar.
            _map.moveCamera(cu);
        }
        // Set even when no marker was placed, so later showings do not run this again.
        _isMapInitialized = true;

    }

    /**
     * Enables the directions button and remembers the item for the mnMap handler.
     */
    private void onMarkerSelected(ListAdapter.Item item) {
        MenuItem menuItem = _mapToolbar.getMenu().findItem(R.id.mnMap);
        menuItem.setIcon(R.drawable.ic_directions_24dp);
        _selectedItem = item;
    }

    private void onMarkerUnselected() {
        MenuItem menuItem = _mapToolbar.getMenu().findItem(R.id.mnMap);
        menuItem.setIcon(R.drawable.ic_directions_24dp_disabled);
        _selectedItem = null;
    }

    /**
     * Reached from a row's map button; it keeps the current zoom, pans over 200 ms, opens the info
     * window and selects the item, leaving the same state as tapping the marker.
     */
    public void showOnMap(ListAdapter.Item item) {
        // Can only show visible items
        if (item.getMarker() != null && _isShowingMap && _isMapInitialized && _map != null) {
            float zoom = _map.getCameraPosition().zoom;
            _map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        item.getMarker().getPosition(), zoom)
                    , 200, null);
            item.getMarker().showInfoWindow();
            this.onMarkerSelected(item);
        }
    }

    /**
     * Permission is only checked here, never requested; without either location permission nothing
     * changes, including the flag and the icons.
     */
    private void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 60000)
                .setMinUpdateIntervalMillis(30000)
                .build();
        // Check permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        _fusedLocationClient.requestLocationUpdates(locationRequest, _locationCallback, null);
        // The flag is set only after the request was made, so onPause and onResume act only on
        // real requests.
        _requestingLocationUpdates = true;
        MenuItem item = _mapToolbar.getMenu().findItem(R.id.mnLocation);
        item.setIcon(R.drawable.ic_my_location_24dp_active);
        // Location sorts need a position, so the sort item is shown while updates run.
        if (_menu != null) {
            MenuItem mSort = _menu.findItem(R.id.mnSort);
            mSort.setVisible(true);
        }
    }

    /**
     * Clears every distance so rows show no distance; the current order is kept as it is.
     */
    private void stopLocationUpdates() {
        _fusedLocationClient.removeLocationUpdates(_locationCallback);
        _requestingLocationUpdates = false;
        MenuItem item = _mapToolbar.getMenu().findItem(R.id.mnLocation);
        item.setIcon(R.drawable.ic_my_location_24dp);
        for (int i = 0 ; i < _items.size(); i++) {
            _items.get(i).setDistance(null);
        }
        _adapter.notifyDataSetChanged();
        if (_menu != null) {
            MenuItem mSort = _menu.findItem(R.id.mnSort);
            mSort.setVisible(false);
        }
    }

    /**
     * The data source is opened, read and closed before any item is built. Index and order both
     * start from the folio's order: index stays fixed as the original sequence and row number,
     * while order is rewritten by the circular sort.
     */
    private void populateFolios(double sLat, double sLon) {
        PrecaptureDS pDS = new PrecaptureDS(this);
        pDS.open();
        ArrayList<PrecaptureDS.Folio> folios = pDS.getActiveFolios();
        pDS.close();

        _items = new ArrayList<>();
        for (int i = 0; i < folios.size(); i++ ){
            ListAdapter.Item item = new ListAdapter.Item();
            item.setFolio(folios.get(i));
            item.setIndex(folios.get(i).getOrder());
            item.setOrder(folios.get(i).getOrder());
            item.setFiltered(true);
            item.setMarker(null);
            // Distances are taken from the saved point only when restoring a sort, so a restored
            // DIS sort has values to compare before any new fix arrives.
            if (_sorted &&
                item.getFolio().getPdiLatitude() != 0 && item.getFolio().getPdiLongitude() != 0) {
                item.setDistance(
                    Common.distance(sLat, sLon,
                        item.getFolio().getPdiLatitude(), item.getFolio().getPdiLongitude()));
            } else {
                item.setDistance(null);
            }
            _items.add(item);
        }
    }

    /**
     * Replaces the Folio object inside each existing item, matched by id, so processed state and
     * sent counts refresh while the list keeps its length, order, markers and distances.
     */
    private void updateFolios() {
        // Actualiza los items existentes con los folios activos
        // Obtiene uno por uno por su id
        LongSparseArray<ListAdapter.Item> map = new LongSparseArray<>();
        for (ListAdapter.Item item : _items) {
            // If two items share an id, the later one wins and only it is updated.
            map.put(item.getFolio().getId(), item);
        }
        // Por cada id actualiza
        PrecaptureDS pDS = new PrecaptureDS(this);
        pDS.open();
        ArrayList<PrecaptureDS.Folio> folios = pDS.getActiveFolios();
        pDS.close();

        for (PrecaptureDS.Folio f : folios) {
            if (map.containsKey(f.getId())) {
                ListAdapter.Item item = map.get(f.getId());
                if (item != null)
                    item.setFolio(f);
            }
        }
    }

    private void handleFilterProcessed(){
        // Flipped before filtering, because ItemFilter reads the flag through
        // isShowingNoProcessedOnly.
        _showingNoProcessedOnly = !_showingNoProcessedOnly;
        _adapter.getFilter().filter(_searchView.getQuery());
        _adapter.notifyDataSetChanged();

        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor pEditor = pm.edit();
        pEditor.putBoolean("FOLIOS_FILTER_PROCESSED", _showingNoProcessedOnly);
        pEditor.apply();
    }

    private void handleSort() {
        // Restaurar orden
        if (_sorted) {
            // Restoring sorts by index, which is the original sequence, then re-filters so the
            // shown list follows, and clears the saved point.
            _adapter.sortOriginal(new ListAdapter.Item.SequenceComparator());
            _adapter.getFilter().filter(_searchView.getQuery());
            _adapter.notifyDataSetChanged();
            SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor pEditor = pm.edit();
            pEditor.putBoolean("FOLIOS_SORTED", false);
            pEditor.putFloat("FOLIOS_SORT_LAT", 0);
            pEditor.putFloat("FOLIOS_SORT_LON", 0);
            pEditor.apply();
            _sorted = false;
        } else {
            // Sin ubicación no se puede ordenar por cercanía
            if (_location == null) {
                // No fix yet means no position to sort from.
                return;
            }
        // Por tipo de ordenamiento
            if (_sortType == 1) {
                // Uses the distances set by the last location callback; they are not recomputed
                // here.
                _adapter.sortOriginal(new ListAdapter.Item.DistanceComparator());
                _adapter.getFilter().filter(_searchView.getQuery());
                _adapter.notifyDataSetChanged();
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor pEditor = pm.edit();
                pEditor.putBoolean("FOLIOS_SORTED", true);
                // The fix is saved so the next onCreate can rebuild the same order from it.
                pEditor.putFloat("FOLIOS_SORT_LAT", (float)_location.getLatitude());
                pEditor.putFloat("FOLIOS_SORT_LON", (float)_location.getLongitude());
                pEditor.apply();
                _sorted = true;
            } else if (_sortType == 2) {
                double startingLat = _location.getLatitude();
                double startLon = _location.getLongitude();
                // Order values are rewritten first, and the sort by order then puts the list in
                // that sequence.
                _adapter.sortOriginalCirlceFromNearest(startingLat, startLon);
                _adapter.sortOriginal(new ListAdapter.Item.OrderComparator());
                _adapter.getFilter().filter(_searchView.getQuery());
                _adapter.notifyDataSetChanged();
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor pEditor = pm.edit();
                pEditor.putBoolean("FOLIOS_SORTED", true);
                pEditor.putFloat("FOLIOS_SORT_LAT", (float)startingLat);
                pEditor.putFloat("FOLIOS_SORT_LON", (float)startLon);
                pEditor.apply();
                _sorted = true;
            }
        }
    }

    private void handleFolioSelected(int position) {
        // A folio id of 0 is treated as no folio, and the tap is ignored.
        if (_adapter.getItem(position).getFolio().getId() != 0) {
            if (_onlySelectPDI) {
                Log.d("TEST", "PDI: " + _adapter.getItem(position).getFolio().getPdiCode()
                        + " FOLIO: " + _adapter.getItem(position).getFolio().getId());
                Intent data = getIntent();
                // Picker mode: returns the launching intent with FOLIO_ID, taken from
                // getIdInterno, and PDI_CODE.
                data.putExtra("FOLIO_ID", _adapter.getItem(position).getFolio().getIdInterno());
                data.putExtra("PDI_CODE", _adapter.getItem(position).getFolio().getPdiCode());
                setResult(RESULT_OK, data);
                finish();
            } else {
                final Intent listActivity = new Intent(ListFoliosActivity.this, ListPrecaptureActivity.class);
                listActivity.putExtra("FOLIO", _adapter.getItem(position).getFolio());
                // The request code makes onActivityResult refresh the folios when this returns.
                startActivityForResult(listActivity, ACTIVITY_LIST_FORMS);
            }
        }
    }

    private void MessageBox(String message) {
        // Not cancelable, so only the OK button closes it.
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
            (dialog, which) -> {
                dialog.dismiss();
            }
        );
        alert.show();
    }

    /**
     * Keeps two lists: the original one, which is the activity's own list with all items and is
     * sorted in place, and the filtered one, which is what the ListView shows. Sorting touches
     * only the original, so callers must re-filter or reset afterwards.
     */
    public static class ListAdapter extends BaseAdapter implements Filterable {
        private final Activity _context;
        private final ItemFilter _itemFilter;
        /**
         * Never edited in place; resetFiltered and publishResults each swap in a whole new list.
         */
        public ArrayList<Item> _itemsFiltered;
        public ArrayList<Item> _itemsOriginal;
        private final ListFoliosActivity _parent;

        public ArrayList<Item> getItemsOriginal() {
            return _itemsOriginal;
        }

        public ListAdapter(Activity context, final ArrayList<Item> items, ListFoliosActivity parent){
            _context = context;
            _parent = parent;
            _itemFilter = new ItemFilter();
            // Keeps the caller's list itself, so sortOriginal also reorders the activity's _items
            // and any position kept elsewhere refers to the list as it was at that time.
            _itemsOriginal = items;
            resetFiltered();
        }

        /**
         * Rebuilds the shown list in the original list's current order, applying only the
         * processed-only setting and ignoring any search text, and resets every item's filtered
         * flag to match.
         */
        public void resetFiltered() {
            _itemsFiltered = new ArrayList<>();
            for (Item item : _itemsOriginal) {
                if (_parent.isShowingNoProcessedOnly()) {
                    if (!item.getFolio().isProcessed()){
                        _itemsFiltered.add(item);
                        item.setFiltered(true);
                    } else {
                        item.setFiltered(false);
                    }
                }
                else {
                    _itemsFiltered.add(item);
                    item.setFiltered(true);
                }
            }
        }

        public void sortOriginal(Comparator<Item> comparator){
            Collections.sort(_itemsOriginal, comparator);
        }

        /**
         * Finds the list position nearest the starting point, ties going to the first, then
         * numbers items from there to the end and wraps around. With items in index order with
         * indexes 1 to 5 and the nearest at position 2, the orders become 1, 2 and 3 for indexes
         * 3, 4 and 5, then 4 and 5 for indexes 1 and 2.
         */
        public void sortOriginalCirlceFromNearest(double startingLat, double startingLon) {
            SparseArray<Item> foliosIndexes = new SparseArray<>();
            int nearestIndex = -1;
            double nearestDistance = Double.MAX_VALUE;
            double distance;
            for (int i = 0; i < _itemsOriginal.size(); i++) {
                Item item = _itemsOriginal.get(i);
                // Items are looked up below by index minus one, while the walk below runs over
                // list positions.
                foliosIndexes.put(item.getIndex() - 1, item);
                distance = Common.distance(startingLat, startingLon,
                        item.getFolio().getPdiLatitude(), item.getFolio().getPdiLongitude());
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestIndex = i;
                }
            }
            int order = 0;
            for (int i = nearestIndex; i < _itemsOriginal.size(); i++) {
                Item item = foliosIndexes.get(i);
                order += 1;
                item.setOrder(order);
            }
            for (int i = 0; i < nearestIndex; i++) {
                Item item = foliosIndexes.get(i);
                order += 1;
                item.setOrder(order);
            }
        }

        @Override
        public int getCount() { return _itemsFiltered.size(); }

        @Override
        public Item getItem(int i) { return _itemsFiltered.get(i); }

        /**
         * Uses the item's fixed index as the row id.
         */
        @Override
        public long getItemId(int i) { return _itemsFiltered.get(i).getIndex(); }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            // A recycled row is reused, so every field below is set again, including visibility,
            // to clear the previous row's values.
            if(rowView == null) {
                LayoutInflater inflater = _context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.listfolios_item, viewGroup, false);
            }
            TextView lblNumber = rowView.findViewById(R.id.lblNumber);
            TextView lblDate = rowView.findViewById(R.id.lblDate);
            TextView lblDistance = rowView.findViewById(R.id.lblDistance);
            TextView lblTotal = rowView.findViewById(R.id.lblTotal);
            TextView lblPdi = rowView.findViewById(R.id.lblPdi);
            TextView lblAddress = rowView.findViewById(R.id.lblAddress);
            TextView lblCol1 = rowView.findViewById(R.id.lblCol1);
            TextView lblCol2 = rowView.findViewById(R.id.lblCol2);
            TextView lblCol3 = rowView.findViewById(R.id.lblCol3);
            TextView lblCol4 = rowView.findViewById(R.id.lblCol4);
            TextView lblCol5 = rowView.findViewById(R.id.lblCol5);
            ImageView imgProcessed = rowView.findViewById(R.id.imgProcessed);
            ImageButton ibtnMap = rowView.findViewById(R.id.ibtnMap);

            Item item = _itemsFiltered.get(i);
            PrecaptureDS.Folio folio = _itemsFiltered.get(i).getFolio();
            // Dates are formatted as year-month-day hour:minute:second in GMT.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            if (folio.isProcessed()){
                imgProcessed.setVisibility(View.VISIBLE);
            } else {
                imgProcessed.setVisibility(View.INVISIBLE);
            }
            lblCol1.setText(folio.getColumn1().getValue());
            lblCol2.setText(folio.getColumn2().getValue());
            lblCol3.setText(folio.getColumn3().getValue());
            lblCol4.setText(folio.getColumn4().getValue());
            lblDate.setText(sdf.format(folio.getDate()));
            // Sent forms over all forms, e.g. 2 of 5 sent shows "2/5".
            lblTotal.setText(String.format(Locale.US,"%d/%d", getTotalSent(folio), folio.getForms().size()));
            lblNumber.setText(String.valueOf(item.getIndex()));
            lblDistance.setText(getDistanceText(item.getDistance()));

            // OJO: Campos son limitados, por eso si la C5 no tiene valor no se muestra
            if (folio.getColumn5().getValue().isEmpty()) {
                lblCol5.setText("");
                lblCol5.setVisibility(View.GONE);
            } else {
                lblCol5.setText(folio.getColumn5().getValue());
                lblCol5.setVisibility(View.VISIBLE);
            }

            if (!folio.getPdiCode().isEmpty()){
                lblPdi.setVisibility(View.VISIBLE);
                lblPdi.setText(_context.getString(
                        R.string.listfolios_pdilabel,
                        folio.getPdiConfim(),
                        folio.getPdiCode(),
                        folio.getPdiName()));
            } else {
                lblPdi.setVisibility(View.GONE);
                lblPdi.setText("");
            }
            if (!folio.getPdiAddress().isEmpty()) {
                lblAddress.setVisibility(View.VISIBLE);
                lblAddress.setText(folio.getPdiAddress());
            } else {
                lblAddress.setVisibility(View.GONE);
                lblAddress.setText("");
            }
            // Mostrar ícono de mapa solo si el mapa está visible y el PDI tiene posición
            if (_parent.isShowingMap() && folio.getPdiLatitude() != 0 && folio.getPdiLongitude() != 0) {
                ibtnMap.setVisibility(View.VISIBLE);
                // The click looks up the row position from the tag at click time in the current
                // filtered list.
                ibtnMap.setOnClickListener((v) -> {
                    int pos = (int)v.getTag();
                    _parent.showOnMap(_itemsFiltered.get(pos));
                });
                ibtnMap.setTag(i);
            } else {
                // Cleared so a recycled row does not keep another row's click target.
                ibtnMap.setOnClickListener(null);
                ibtnMap.setTag(null);
                ibtnMap.setVisibility(View.INVISIBLE);
            }


            // En caso de establecer tipos de formas C1 y C2
            handleWeight(folio.getColumn1(), lblCol1,
                    folio.getColumn1().getValue().isEmpty()
                    && folio.getColumn2().getValue().isEmpty()
            );
            handleWeight(folio.getColumn2(), lblCol2,
                    folio.getColumn1().getValue().isEmpty()
                    && folio.getColumn2().getValue().isEmpty()
            );

            // En caso de establecer tipos de formas C3 y C4
            handleWeight(folio.getColumn3(), lblCol3,
                    folio.getColumn3().getValue().isEmpty()
                    && folio.getColumn4().getValue().isEmpty()
            );
            handleWeight(folio.getColumn4(), lblCol4,
                    folio.getColumn3().getValue().isEmpty()
                    && folio.getColumn4().getValue().isEmpty()
            );
            return rowView;
        }

        /**
         * Hidden when the pair is empty or the column has no width; otherwise the label gets zero
         * width and a weight of width/100, so columns of 25 and 75 split their space one quarter
         * to three quarters.
         */
        private static void handleWeight(PrecaptureDS.Column column, TextView lblCol, boolean empty) {
            if (empty || column.getWidth() == 0) {
                lblCol.setVisibility(View.GONE);
            } else {
                // NOTA: Anchura de labels representa el 100%
                // Dividir para 100, ejemplo 30 -> 0.30 -> 30%
                lblCol.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT,
                        column.getWidth() / 100f));
            }
        }

        @Override
        public ListAdapter.ItemFilter getFilter() {
            return _itemFilter;
        }

        /**
         * Counts the folio's forms marked as sent.
         */
        private int getTotalSent(PrecaptureDS.Folio folio) {
            int total = 0;
            for (PrecaptureDS.Form form : folio.getForms()) {
                if (form.isSent()){
                    total += 1;
                }
            }
            return total;
        }

        /**
         * Null shows nothing; values above 1000 are divided by 1000 with two decimals, e.g. 1534.2
         * gives "1.53 km", and 1000 or less shows whole metres, e.g. 850.6 gives "851 m".
         */
        private String getDistanceText(Double distance) {
            if (distance == null) {
                return "";
            }
            try {
                if (distance > 1000) {
                    distance = distance / 1000;
                    return String.format(Locale.US, "%.2f km", distance);
                } else {
                    return String.format(Locale.US, "%.0f m", distance);
                }
            } catch (Exception e) {
                Logger.AppendLog("Error formating distance: " + e.getMessage());
                return "";
            }
        }

        /**
         * Filter runs performFiltering on a worker thread and publishResults on the main thread;
         * the filtered flags are written during the first step.
         */
        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d("TEST", "FILTERING");
                // Case-insensitive substring match on columns 1 to 4 and the PDI code, name and
                // address; an empty query matches every item that the processed filter lets
                // through.
                String strFilter = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                final ArrayList<Item> original = _itemsOriginal;
                final int count = original.size();
                final ArrayList<Item> filteredlist = new ArrayList<>(count);
                PrecaptureDS.Folio folio;
                Item item;

                for (int i = 0 ; i < count ; i++) {
                    item = original.get(i);
                    folio = item.getFolio();
                    // Filtro de solo no procesados
                    if (_parent.isShowingNoProcessedOnly() && folio.isProcessed()){
                        item.setFiltered(false);
                    } else {

                        if (folio.getColumn1().getValue().toLowerCase().contains(strFilter)
                                || folio.getColumn2().getValue().toLowerCase().contains(strFilter)
                                || folio.getColumn3().getValue().toLowerCase().contains(strFilter)
                                || folio.getColumn4().getValue().toLowerCase().contains(strFilter)
                                || folio.getPdiCode().toLowerCase().contains(strFilter)
                                || folio.getPdiName().toLowerCase().contains(strFilter)
                                || folio.getPdiAddress().toLowerCase().contains(strFilter)) {
                            filteredlist.add(item);
                            item.setFiltered(true);
                        } else {
                            item.setFiltered(false);
                        }
                    }
                }

                results.values = filteredlist;
                results.count = filteredlist.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping the list and notifying also reaches the activity's observer, which
                // updates marker visibility.
                _itemsFiltered = (ArrayList<Item>) results.values;
                notifyDataSetChanged();
            }
        }

        /**
         * Per-row state around one folio: the fixed index, the sortable order, the distance, the
         * filtered flag and the map marker.
         */
        public static class Item {
            private PrecaptureDS.Folio _folio;
            /**
             * Null when no distance is known, which shows as blank text and sorts last.
             */
            private Double _distance;
            private int _index;
            private int _order;
            /**
             * True when the item passed the last filter; it drives marker visibility.
             */
            private boolean _filtered;
            /**
             * Null until initializeMap runs, and stays null for folios with a zero coordinate.
             */
            private Marker _marker;

            public PrecaptureDS.Folio getFolio() {
                return _folio;
            }

            public void setFolio(PrecaptureDS.Folio folio) {
                _folio = folio;
            }

            public Double getDistance() {
                return _distance;
            }

            public void setDistance(Double distance) {
                _distance = distance;
            }

            public int getIndex() {
                return _index;
            }

            public void setIndex(int index) {
                _index = index;
            }

            public int getOrder() {
                return  _order;
            }

            public void setOrder(int order) {
                _order = order;
            }

            public boolean isFiltered() {
                return _filtered;
            }

            public void setFiltered(boolean filtered) {
                _filtered = filtered;
            }

            public Marker getMarker() {
                return _marker;
            }

            public void setMarker(Marker marker) {
                _marker = marker;
            }

            /**
             * Sorts by the order that sortOriginalCirlceFromNearest assigns.
             */
            public static class OrderComparator implements Comparator<Item> {
                @Override
                public int compare(Item i1, Item i2) {
                    return Integer.compare(i1.getOrder(), i2.getOrder());
                }
            }
            /**
             * Sorts by the fixed index, which puts the list back in its original sequence.
             */
            public static class SequenceComparator implements Comparator<Item> {
                @Override
                public int compare(Item i1, Item i2) {
                    return Integer.compare(i1.getIndex(), i2.getIndex());
                }
            }
            /**
             * Nearest first, items with no distance last, and equal distances, including both
             * null, fall back to index; e.g. 300, null and 120 sort as 120, 300, null.
             */
            public static class DistanceComparator implements Comparator<Item> {
                @Override
                public int compare(Item i1, Item i2) {
                    if (Objects.equals(i1.getDistance(), i2.getDistance())) {
                        // Compara por secuencia del archivo original
                        return Integer.compare(i1.getIndex(), i2.getIndex());
                    } else if (i1.getDistance() == null) {
                        // Sin distancia van al final
                        return 1;
                    } else if (i2.getDistance() == null) {
                        return -1;
                    } else {
                        return i1.getDistance().compareTo(i2.getDistance());
                    }
                }
            }
        }
    }

    // No se usa
    private static class FolioIndex {
        private Integer _index;
        private Integer _original;
        private Integer _order;
        private Double _distance;

        /**
         * Every field starts at zero.
         */
        public FolioIndex(){
            _index = 0;
            _order = 0;
            _original = 0;
            _distance = 0.0;
        }

        public Integer getIndex() {
            return _index;
        }

        public void setIndex(Integer value) {
            _index = value;
        }

        public Integer getOrder()  {
            return  _order;
        }

        public void setOrder(Integer value) {
            _order = value;
        }

        public Integer getOriginal() { return _original; }

        public void setOriginal(Integer value) { _original = value; }

        public Double getDistance() {
            return _distance;
        }

        public void setDistance(Double value){
             _distance = value;
        }

        /**
         * Orders by the original position.
         */
        public static class OriginalSequenceComparator implements Comparator<FolioIndex> {
            @Override
            public int compare(FolioIndex f1, FolioIndex f2) {
                return f1.getOriginal().compareTo(f2.getOriginal());
            }
        }

        /**
         * Orders by the order value.
         */
        public static class SequenceComparator implements Comparator<FolioIndex> {
            @Override
            public int compare(FolioIndex f1, FolioIndex f2) {
                return f1.getOrder().compareTo(f2.getOrder());
            }
        }

        public static class DistanceComparator implements Comparator<FolioIndex> {
            @Override
            public int compare(FolioIndex f1, FolioIndex f2) {
                if (f1.getDistance() == f2.getDistance()) {
                    // Compara por secuencia del archivo original
                    return f1.getOriginal().compareTo(f2.getOriginal());
                } else {
                    return f1.getDistance().compareTo(f2.getDistance());
                }
            }
        }
    }
}
