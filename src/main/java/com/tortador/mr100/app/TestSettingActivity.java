/*
 * Lets a tester edit three numeric thresholds kept as static fields on H264Activity. The fields
 * open showing the current values, and the button parses all three and writes them back before
 * closing the screen.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tortador.mr100.R;

public class TestSettingActivity extends Activity implements View.OnClickListener {

    private EditText lowAltitudeEditText;
    private EditText safeAltitudeEditText;
    private EditText maxDistanceEditText;

    private Button setTestDataButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);

        initViews();
    }

    private void initViews(){
        lowAltitudeEditText = (EditText) findViewById(R.id.et_gps_signal_standard);
        safeAltitudeEditText = (EditText) findViewById(R.id.et_gps_signal1_standard);
        maxDistanceEditText = (EditText) findViewById(R.id.et_mag_standard);
        setTestDataButton = (Button) findViewById(R.id.bt_set_test_data);
        setTestDataButton.setOnClickListener(this);

        // Values are read from H264Activity's static fields when the screen opens, so it shows
        // whatever was set last, including by an earlier visit here.
        lowAltitudeEditText.setText(H264Activity.lowAltitude +"");
        safeAltitudeEditText.setText(H264Activity.safeAltitude +"");
        maxDistanceEditText.setText(H264Activity.maxDistance +"");
    }

    @Override
    public void onClick(View v) {
        if(v == setTestDataButton){
            // All three fields must be non-empty integers, or nothing is saved and the screen
            // stays open.
            if(lowAltitudeEditText.getText().toString().length() > 0 &&
                    safeAltitudeEditText.getText().toString().length() > 0 &&
                    maxDistanceEditText.getText().toString().length() > 0){
                // 保存输入的测试标准值
                try {
                    // All three are parsed before any is assigned, so one bad value leaves every
                    // threshold unchanged; for example "30", "abc", "500" throws at the second
                    // parse and nothing is written.
                    int lowAltitude = Integer.parseInt(lowAltitudeEditText.getText().toString());
                    int safeAltitude = Integer.parseInt(safeAltitudeEditText.getText().toString());
                    int maxDistance = Integer.parseInt(maxDistanceEditText.getText().toString());
                    H264Activity.lowAltitude = lowAltitude;
                    H264Activity.safeAltitude = safeAltitude;
                    H264Activity.maxDistance = maxDistance;
                } catch (NumberFormatException e) {
                    return;
                }

                // Reached only after all three values were parsed and written.
                finish();
            }
        }
    }
}
