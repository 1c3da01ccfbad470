/*
 * Singleton that listens for GPS fixes when both the GPS and network providers are on, and stores
 * the latest latitude and longitude in static fields. On the first fix it computes magnetic
 * declination, stores it on the activity and in CacheStore when it differs, and marks it changed.
 * It picks gpsMode from the phone and device GPS flags once, and writes satellite counts from GPS
 * status events into H264Activity.satelliteCount. stop unregisters only what start registered.
 */
package control;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.TextView;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;

import java.util.Iterator;
import java.util.List;

public class LocationService {

    public static boolean overrideEnabled = false;

    /**
     * Created lazily without synchronization, so getInstance relies on being called from one
     * thread.
     */
    private static LocationService instance = null;
    private static boolean initialized = false;
    private String serviceName = Context.LOCATION_SERVICE;
    private LocationManager locationManager;
    private H264Activity activity;
    private static TextView statusView;
    /**
     * Latitude and longitude stay 0 until a location arrives. hasFix tells that default apart from
     * a real fix.
     */
    public static double latitude = 0;
    public static double longitude = 0;
    public static boolean hasFix = false;
    /**
     * -1 means undecided, 1 phone GPS only, 2 device GPS only and 3 both. It stays -1 when neither
     * is enabled.
     */
    public byte gpsMode = -1;

    private LocationService() {
    }

    public static LocationService getInstance() {
        if (instance == null)
            instance = new LocationService();
        return instance;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Never reset, so the singleton computes declination only once even across stop and start.
     */
    private boolean declinationApplied = false;
    private boolean gpsEnabled = false;

    /**
     * 开启定位 <br>
     *
     * @param context
     */
    public void start(Context context, TextView tv_dialog_status) {
        // context must be an H264Activity, or the cast throws ClassCastException.
        statusView = tv_dialog_status;
        activity = (H264Activity) context;
        locationManager = (LocationManager) context
                .getSystemService(serviceName);
        List<String> names = locationManager.getAllProviders();
        //获取所有可用的位置提供器
        if (names != null && names.contains(LocationManager.GPS_PROVIDER)) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                gpsEnabled = true;
                H264Activity.phoneGpsEnabled = true;
                setLocationListener(locationListener);
                if (locationListener != null) {
                    // A minimum time of 0 ms and a minimum distance of 1 m deliver updates as
                    // often as the provider sends them, once the phone moves at least a metre.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            0L, 1.0F, locationListener);
                }
                //获取上次知道的经纬度
                Location localLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                com.tornerio.share2.Logger.log("LocationService4 gps纬度:" + localLocation);
                // getLastKnownLocation may return null. updateLocation then only logs.
                updateLocation(localLocation);
                //开启gps卫星监听
                locationManager.addGpsStatusListener(gpsStatusListener);
            } else {
                activity.promptEnableGps();
            }
        } else {
            H264Activity.phoneGpsEnabled = false;
        }

    }
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            final float altitude = (float) location.getAltitude();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            hasFix = true;
            //如果还未设置磁偏角,则根据当前经纬度设置磁偏角
            if (!declinationApplied) {
                // GeomagneticField takes altitude in metres and time in milliseconds, and gives
                // declination in degrees, positive east.
                float declination = new GeomagneticField((float) latitude, (float) longitude, altitude, System
                        .currentTimeMillis()).getDeclination();
                Logger.debug("location", "declination=" + declination);
                // Adding 360 keeps negative declinations positive: -4.6 rounds to -5 and becomes
                // 355, while 3.2 becomes 363.
                activity.declination = Math.round(declination) + 360;

                //取出缓存中的磁偏角
                int cachedDeclination = CacheStore.getDeclination(activity);
                // The cache write and change flag happen only when the value differs. Which flag
                // is raised depends on whether the activity is connected at that moment.
                if (cachedDeclination != activity.declination) {
                    CacheStore.setDeclination(activity, activity.declination);
                    if (activity.isConnected()) {
                        activity.connectedDeclinationChanged = true;
                    } else {
                        activity.declinationChanged = true;
                    }
                }
                declinationApplied = true;
            }
            // While gpsModeLocked is set the mode is left alone. Otherwise it is chosen only while
            // still -1.
            if (!H264Activity.gpsModeLocked) {
                if (gpsMode == -1) {
                    if (H264Activity.phoneGpsEnabled && !H264Activity.deviceGpsEnabled) {
                        gpsMode = 1;
                    } else if (!H264Activity.phoneGpsEnabled && H264Activity.deviceGpsEnabled) {
                        gpsMode = 2;
                    } else if (H264Activity.phoneGpsEnabled && H264Activity.deviceGpsEnabled) {
                        gpsMode = 3;
                    }
                }
            }

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        // 位置状态改变
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes are only logged and do not affect hasFix or gpsMode.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    //当前GPS状态为服务区外状态
                    com.tornerio.share2.Logger.log("当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    com.tornerio.share2.Logger.log("当前GPS状态为暂停服务状态");
                    break;
                case LocationProvider.AVAILABLE:
                    com.tornerio.share2.Logger.log("当前GPS状态为可见状态");
                    break;
            }
        }


    };

    //GPS卫星信号监听
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                //卫星状态改变
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    //获取当前状态
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    //获取卫星颗数的默认最大值
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                    int count = 0;
                    while (iters.hasNext() && count <= maxSatellites) {
                        count++;
                        GpsSatellite s = iters.next();
                        s.getSnr();//获取卫星的信噪比
                    }

                    // Satellites listed by the status are counted whether or not they are used in
                    // a fix, and a count of 0 is stored too.
                    H264Activity.satelliteCount = count;
                    break;
            }
        }
    };

    /**
     * Updates the coordinates and may set gpsMode like onLocationChanged, but it neither sets
     * hasFix nor checks gpsModeLocked.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();//纬度
            longitude = location.getLongitude();//经度
            final float altitude = (float) location.getAltitude();//高度
            float accuracy = location.getAccuracy();//精度
            StringBuffer sb = new StringBuffer(256);
            sb.append("  latitude : ");
            sb.append(latitude);
            sb.append("  longitude : ");
            sb.append(longitude);
            sb.append("  朝向 : ");
            sb.append(direction);
            sb.append("  高度 : ");
            sb.append(altitude);
            sb.append("  精度 : ");
            sb.append(accuracy);

            if (gpsMode == -1) {
                if (H264Activity.phoneGpsEnabled && !H264Activity.deviceGpsEnabled) {
                    gpsMode = 1;
                } else if (!H264Activity.phoneGpsEnabled && H264Activity.deviceGpsEnabled) {
                    gpsMode = 2;
                } else if (H264Activity.phoneGpsEnabled && H264Activity.deviceGpsEnabled) {
                    gpsMode = 3;
                }
            }

            com.tornerio.share2.Logger.log("LocationService4 updateWithNewLocation 当前GPS状态为 sb:" + sb.toString());
        } else {
            com.tornerio.share2.Logger.log("LocationService4 updateWithNewLocation 当前GPS状态为 sb:null");
        }
    }

    private short direction = 0;

    /**
     * Removes the listeners that start registered, when the activity ends; the next start registers
     * them again.
     */
    public void stop() {
        // When start took the prompt path gpsEnabled stays false, so nothing is removed.
        if (gpsEnabled) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
            gpsEnabled = false;
        }
    }

    public static void setOverrideEnabled(boolean enabled) {
        overrideEnabled = enabled;
    }

    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }
}
