/*
 * A row for a saved network, built like ScanResultItemView's row but filled from a WifiBean. Its
 * signal value is fixed when the holder is made.
 */
package com.tortador.mr100.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.model.WifiBean;

/**
 * A saved network: its name and the signal of the scan (level 0 when it is out of range).
 */
public class WifiBeanItemView implements ItemViewHolder<WifiBean> {

    private final int level;
    private TextView nameText;
    private ImageView lockImage;
    private ImageView signalImage;

    public WifiBeanItemView(WifiBean bean, int level) {
        // The bean argument is not kept. The row's bean comes through bind.
        this.level = level;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi, parent, false);
        nameText = (TextView) view.findViewById(R.id.wifi_name_tv);
        lockImage = (ImageView) view.findViewById(R.id.wifi_lock_iv);
        signalImage = (ImageView) view.findViewById(R.id.wifi_signal_iv);
        return view;
    }

    @Override
    public void bind(WifiBean bean) {
        nameText.setText(bean.getName());
        // The lock shows whenever getPassword() returns a value other than null.
        lockImage.setVisibility(bean.getPassword() == null ? View.INVISIBLE : View.VISIBLE);
        // A level of 0 means no scan match and blanks the icon. Any other value is treated as an
        // RSSI.
        signalImage.setImageLevel(level == 0 ? 0 : ScanResultItemView.signalLevel(level));
    }
}
