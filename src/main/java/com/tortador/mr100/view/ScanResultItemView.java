/*
 * Fills the shared item_wifi row from a ScanResult. createView must run before bind, which writes
 * into the views that createView found.
 */
package com.tortador.mr100.view;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortador.mr100.R;

/**
 * A nearby network: its name, a lock when it is secured, and its signal.
 */
public class ScanResultItemView implements ItemViewHolder<ScanResult> {

    private TextView nameText;
    private ImageView lockImage;
    private ImageView signalImage;

    @Override
    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi, parent, false);
        nameText = (TextView) view.findViewById(R.id.wifi_name_tv);
        lockImage = (ImageView) view.findViewById(R.id.wifi_lock_iv);
        signalImage = (ImageView) view.findViewById(R.id.wifi_signal_iv);
        return view;
    }

    @Override
    public void bind(ScanResult result) {
        nameText.setText(result.SSID);
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        // The security comes from the capabilities text: any of the WEP, PSK or EAP markers shows
        // the lock. INVISIBLE keeps the lock's space, so the row's layout stays the same.
        boolean secured = capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("EAP");
        lockImage.setVisibility(secured ? View.VISIBLE : View.INVISIBLE);
        signalImage.setImageLevel(signalLevel(result.level));
    }

    /**
     * The drawable level (0..10000) for an RSSI in dBm.
     */
    static int signalLevel(int rssi) {
        // calculateSignalLevel with 5 levels gives 0..4, so the result is 0, 2500, 5000, 7500 or
        // 10000. WifiBeanItemView uses this too.
        return (WifiManager.calculateSignalLevel(rssi, 5)) * 2500;
    }
}
