/*
 * Asks for location permission when neither fine nor coarse is held. It then listens to whichever
 * of the GPS and network providers are enabled, and returns the first fix either delivers as a
 * model Location in the LOCATION extra. Cancel, a refused permission and an arriving fix each stop
 * the updates before the activity ends.
 */
package fenmetor.apps.mapcel.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.Location;

/**
 * Waits for a fix from the device's LocationManager and returns it as LOCATION.
 */
public class GetLocationActivity extends AppCompatActivity implements LocationListener {

    private final int REQUEST_LOCATION_PERMISSION = 1;
    private LocationManager _locationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);

        ((TextView) findViewById(R.id.lblWait)).setText(R.string.getlocation_wait);
        findViewById(R.id.btnCancel).setOnClickListener(v -> HandleBtnCancel());

        _locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Updates start here only when one of the two permissions is already held; otherwise they
        // wait for onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {
            startLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, for fine location, is checked. An empty array, as when the
        // request is interrupted, counts as refused and cancels.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            HandleBtnCancel();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (_locationManager.isProviderEnabled(provider)) {
                // Zero minimum time and distance deliver fixes as soon as the provider has them.
                // With neither provider enabled, no fix ever arrives and the screen waits until
                // Cancel.
                _locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    @Override
    public void onLocationChanged(@NonNull android.location.Location fix) {
        // Stopping updates first keeps a second fix from either provider from setting the result
        // again.
        _locationManager.removeUpdates(this);
        Intent intent = getIntent();
        // The returned intent is the one that started this activity, so any extras it came with go
        // back alongside LOCATION.
        intent.putExtra("LOCATION", new Location(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), fix.getTime()));
        setResult(RESULT_OK, intent);
        finish();
    }

    // Abstract before API 30, so they are kept for older devices.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    private void HandleBtnCancel() {
        _locationManager.removeUpdates(this);
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }
}
