package fenmetor.apps.mapcel;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

public class Common {

    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * The session token the app keeps in its preferences under TOKEN; "" when there is none.
     */
    public static String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN", "");
    }

    /**
     * Great-circle distance in metres between two points (haversine formula).
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
