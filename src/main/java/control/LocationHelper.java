/*
 * Obtains a single location fix through an AMap location client, stores the coordinates in static
 * fields, and derives the magnetic declination that H264Activity keeps. getInstance builds one
 * shared helper whose constructor configures the client. start switches the client to once-only
 * mode and begins locating. The listener handles the result and then calls stop, which stops and
 * destroys the client.
 */
package control;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.util.Log;
import android.widget.TextView;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.CacheStore;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.facebook.FacebookSdk;

public class LocationHelper {
    private Context context;
    /**
     * Written on each successful fix and read statically elsewhere; 0 until the first fix.
     */
    public static double latitude;
    public static double longitude;

    public AMapLocationClient locationClient = null;// 定位客户端
    public AMapLocationClientOption clientOption = null;//定位参数
    private static TextView locationView;
    private static LocationHelper locationHelper;

    public static LocationHelper getInstance() {
        if (locationHelper == null)
            locationHelper = new LocationHelper();
        return locationHelper;
    }

    private LocationHelper() {
        // Uses the application context held by the Facebook SDK, so that SDK must be initialised
        // before the first getInstance call.
        locationClient = new AMapLocationClient(FacebookSdk.getApplicationContext());
        locationClient.setLocationListener(locationListener);
        //初始化定位参数
        clientOption = new AMapLocationClientOption();
        //设置定位模式为Battery_Saving，低功耗模式。
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置是否返回地址信息（默认返回地址信息）
        clientOption.setNeedAddress(false);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        clientOption.setMockEnable(false);
        //设置是否开启wifi扫描，如果设置为false时同样不会停止wifi被动定位，即不会影响定位结果。
        clientOption.setWifiActiveScan(true);

        // The 1 s interval matters only for continuous locating, and start switches to once-only
        // mode.
        clientOption.setInterval(1 * 1000);
    }

    /**
     * 定位监听
     */
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null) {
                // Error code 0 means a successful fix; any other code is logged and no field
                // changes.
                if (location.getErrorCode() == 0) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    if (locationView != null) {
                        locationView.setText("latitude=" + latitude + "|||longitude" + longitude);
                    }
                    // Declination depends on position, altitude and the current time.
                    GeomagneticField geomagneticField = new GeomagneticField((float) latitude, (float) longitude, (float) location.getAltitude(), System.currentTimeMillis());
                    // Requires H264Activity.instance to be set when a fix arrives. Example of the
                    // stored value: -6.4 rounds to -6 and becomes 354; 3.6 becomes 364.
                    float declination = geomagneticField.getDeclination();
                    // 磁偏角取整后加上 360
                    H264Activity.instance.declination = Math.round(declination) + 360;
                    // The cache is written and a flag raised only when the value differs from the
                    // stored one. While the drone is connected the value is sent at once, as LocationService does.
                    if (CacheStore.getDeclination(H264Activity.instance) != H264Activity.instance.declination) {
                        CacheStore.setDeclination(H264Activity.instance, H264Activity.instance.declination);
                        if (H264Activity.isConnected()) {
                            H264Activity.instance.connectedDeclinationChanged = true;
                        } else {
                            H264Activity.instance.declinationChanged = true;
                        }
                    }
                } else {
                    Log.e("AmapError", "location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                }
                // Runs after any non-null result, successful or not, so one start handles at most
                // one fix.
                stop();
            }
        }
    };

    public void start(Context context, TextView tvLocationView) {
        // The view is static and updated by later fixes; pass null to skip the on-screen text.
        locationView = tvLocationView;
        this.context = context;
        //设置定位参数
        clientOption.setOnceLocation(true);
        clientOption.setOnceLocationLatest(true);
        locationClient.setLocationOption(clientOption);
        locationClient.startLocation();
    }

    public void stop() {
        locationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
        locationClient.onDestroy();//销毁定位客户端，同时销毁本地定位服务。
    }

}
