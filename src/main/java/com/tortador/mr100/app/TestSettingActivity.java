package com.tortador.mr100.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tortador.mr100.R;

public class TestSettingActivity extends Activity implements View.OnClickListener {

    private EditText gpsSignalEditText;
    private EditText gpsSignal1EditText;
    private EditText magEditText;

    private Button setTestDataButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);

        initViews();
    }

    private void initViews(){
        gpsSignalEditText = (EditText) findViewById(R.id.et_gps_signal_standard);
        gpsSignal1EditText = (EditText) findViewById(R.id.et_gps_signal1_standard);
        magEditText = (EditText) findViewById(R.id.et_mag_standard);
        setTestDataButton = (Button) findViewById(R.id.bt_set_test_data);
        setTestDataButton.setOnClickListener(this);

        // Shows the current static standards from H264Activity. Edits take effect only when the
        // button is pressed.
        gpsSignalEditText.setText(H264Activity.lowAltitude +"");
        gpsSignal1EditText.setText(H264Activity.safeAltitude +"");
        magEditText.setText(H264Activity.maxDistance +"");
    }

    @Override
    public void onClick(View v) {
        if(v == setTestDataButton){
            // All three fields must be non-empty integers, or nothing is saved and the screen
            // stays open.
            if(gpsSignalEditText.getText().toString().length() > 0 &&
                    gpsSignal1EditText.getText().toString().length() > 0 &&
                    magEditText.getText().toString().length() > 0){
                // 保存输入的测试标准值
                try {
                    int lowAltitude = Integer.parseInt(gpsSignalEditText.getText().toString());
                    int safeAltitude = Integer.parseInt(gpsSignal1EditText.getText().toString());
                    int maxDistance = Integer.parseInt(magEditText.getText().toString());
                    H264Activity.lowAltitude = lowAltitude;
                    H264Activity.safeAltitude = safeAltitude;
                    H264Activity.maxDistance = maxDistance;
                } catch (NumberFormatException e) {
                    return;
                }

                finish();
            }
        }
    }
}
