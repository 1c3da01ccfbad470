/*
 * Settings screen where the user picks one entry in each of two share lists, gives each entry a
 * radio state of 0, 1 or 2, flips four switches held by AppManager, chooses a flight area and
 * opens other screens. The chosen indexes and per-entry states live in one JSONObject.
 * loadSettings reads it from AppConfig.shareSettingsPath, and saveSettings writes it back on pause
 * and on destroy. onCreate must build the adapters before loading, because loading selects adapter
 * rows and a reset counts them. Radio clicks store into whichever list is expanded, and onPause
 * also copies switch values and the area limits into CacheStore and H264Activity.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;
import com.tornerio.core.AppConfig;
import com.tornerio.dialog.AreaSelectionDialog;
import com.tornerio.share2.FileHelper;
import com.facebook.CallbackManager;
import control.CommandSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends FragmentActivity implements
        View.OnClickListener {

    private LinearLayout     backLayout;
    private LinearLayout     selectOneLayout;
    private LinearLayout     selectTwoLayout;
    private ListView         shareOneList;
    private ListView         shareTwoList;
    private TextView         shareOneTitle;
    private TextView         shareTwoTitle;
    private RadioButton      beforeRadio;
    private RadioButton      afterRadio;
    private RadioButton      neverRadio;
    private Drawable         selectedIcon;
    private Drawable         unselectedIcon;
    private RadioGroup       radioGroup;
    private TextView         instructionText;
    /**
     * Backing lists for the two adapters, filled from the name arrays in setupLists; each adapter
     * keeps a reference to its list and reads it on every call.
     */
    private List<String>     shareOneItems   = new ArrayList<String>();
    private List<String>     shareTwoItems   = new ArrayList<String>();
    public boolean           ready           = false;
    /**
     * Display names for the two lists; a list position indexes this array for the header title and
     * forms the JSON key suffix, so position 4 is the entry that hides the radio group when
     * clicked.
     */
    private String[]         shareOneNames      = { "FaceBook",
                                                 "Instagram", "Youtube", "Twitter", "Google+"       , };
    private String[]         shareTwoNames    = { "FaceBook",
                                                 "Instagram", "Youtube", "Twitter",  "Google+"       , };

    /**
     * Selected row in each list; saved under "shareOne" and "shareTwo" and restored by
     * loadSettings.
     */
    private int              shareOneIndex   = 0;
    private int              shareTwoIndex   = 0;
    /**
     * Last radio clicked, 0, 1 or 2 as in selectRadio's cases; saveRadioState stores it against
     * the current row.
     */
    private int              radioState      = 2;
    /**
     * Holds the "shareOne" and "shareTwo" indexes plus one radio state per row, under keys built
     * from the prefixes below, for example "shareTwo_3" for row 3 of the second list.
     */
    private JSONObject       settings;
    private String           shareOnePrefix  = "shareOne_";
    private String           shareTwoPrefix  = "shareTwo_";
    private ShareListAdapter shareOneAdapter;
    private ShareListAdapter shareTwoAdapter;
    private LinearLayout     cameraLayout;
    private LinearLayout     deviceLayout;
    private LinearLayout     helpLayout;
    private AppManager       appManager;
    private LinearLayout     wifiLayout;
    private LinearLayout     calibrateLayout;
    private ImageView        fullScreenImage;
    private ImageView        indoorPatternImage;
    private ImageView        delayPicturesImage;
    private ImageView        dataDisplayImage;
    private LinearLayout     listViewLayout;
    private LinearLayout     fullScreenLayout;
    private LinearLayout     indoorPatternLayout;
    private LinearLayout     delayPicturesLayout;
    private LinearLayout     dataDisplayLayout;
    private LinearLayout     flightRangeLayout;
    private LinearLayout     middleLayout;
    /**
     * Measured height of the first share row, copied by the pre-draw listener into the other rows
     * and passed to HelpActivity.
     */
    private int              layoutHeight;
    /**
     * Weighted heights that toggleShareOne applies to listViewLayout.
     */
    private android.widget.LinearLayout.LayoutParams collapsedParams;
    private android.widget.LinearLayout.LayoutParams expandedParams;
    private LinearLayout     radioGroupLayout;
    private AreaSelectionDialog areaDialog;
	public CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        appManager = AppManager.getInstance();
        appManager.addActivity(this);
		callbackManager=CallbackManager.Factory.create();
        // The order matters: bindViews finds the list views and creates an empty settings object,
        // setupLists attaches the adapters, and only then can loadSettings select rows or
        // resetSettings count them.
        initDrawables();
        bindViews();
        createLayoutParams();
        setupLists();
        loadSettings();
        // Titles are set after loading so they show the stored indexes rather than 0.
        shareOneTitle.setText(shareOneNames[shareOneIndex]);
        shareTwoTitle.setText(shareTwoNames[shareTwoIndex]);

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Icons are redrawn from AppManager's current values each time the screen comes back to
        // the foreground.
        setFullScreenIcon(appManager.isFullScreen());
        setIndoorPatternIcon(appManager.isIndoorPattern());
        setDelayPicturesIcon(appManager.isDelayTakingPictures());
        setDataDisplayIcon(appManager.isDataDisplayed());
        // If the key for the first list's current row is absent, getInt throws, the exception is
        // printed and state stays 0. This happens with an empty settings object after a null path
        // or an unreadable file.
        int state = 0;
        try {
            state = settings.getInt(shareOnePrefix + shareOneIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // selectRadio also writes the state to CacheStore.
        selectRadio(state);
        appManager.onActivityResumed();
    }

    private void bindViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        cameraLayout = (LinearLayout) findViewById(R.id.camera_layout);
        cameraLayout.setOnClickListener(this);
        deviceLayout = (LinearLayout) findViewById(R.id.device_layout);
        deviceLayout.setOnClickListener(this);
        helpLayout = (LinearLayout) findViewById(R.id.help_layout);
        helpLayout.setOnClickListener(this);
        selectOneLayout = (LinearLayout) findViewById(R.id.select_one_layout);
        selectOneLayout.setOnClickListener(this);
        selectTwoLayout = (LinearLayout) findViewById(R.id.select_two_layout);
        selectTwoLayout.setOnClickListener(this);
        middleLayout = (LinearLayout) findViewById(R.id.middle_layout);
        flightRangeLayout = (LinearLayout) findViewById(R.id.flight_range_layout);
        flightRangeLayout.setOnClickListener(this);
        shareOneList = (ListView) findViewById(R.id.share_one_listview);
        shareTwoList = (ListView) findViewById(R.id.share_two_listview);
        radioGroupLayout = (LinearLayout) findViewById(R.id.radio_group_layout);
        radioGroup = (RadioGroup) findViewById(R.id.rg_content_radios);
        instructionText = (TextView) findViewById(R.id.tv_instruction);
        shareOneTitle = (TextView) findViewById(R.id.share_one_title);
        shareTwoTitle = (TextView) findViewById(R.id.share_two_title);
        beforeRadio = (RadioButton) findViewById(R.id.before_radio_btn);
        afterRadio = (RadioButton) findViewById(R.id.after_radio_btn);
        neverRadio = (RadioButton) findViewById(R.id.never_radio_btn);
        wifiLayout = (LinearLayout) findViewById(R.id.wifi_layout);
        wifiLayout.setOnClickListener(this);
        calibrateLayout = (LinearLayout) findViewById(R.id.calibrate_layout);
        calibrateLayout.setOnClickListener(this);
        fullScreenImage = (ImageView) findViewById(R.id.full_screen_img);
        fullScreenImage.setOnClickListener(this);
        indoorPatternImage = (ImageView) findViewById(R.id.indoor_pattern_img);
        indoorPatternImage.setOnClickListener(this);
        delayPicturesImage = (ImageView) findViewById(R.id.delay_taking_pictures_img);
        delayPicturesImage.setOnClickListener(this);
        dataDisplayImage = (ImageView) findViewById(R.id.data_display_img);
        dataDisplayImage.setOnClickListener(this);
        dataDisplayLayout = (LinearLayout) findViewById(R.id.data_display_layout);
        listViewLayout = (LinearLayout) findViewById(R.id.list_view_layout);
        fullScreenLayout = (LinearLayout) findViewById(R.id.full_screen_layout);
        indoorPatternLayout = (LinearLayout) findViewById(R.id.indoor_pattern_layout);
        delayPicturesLayout = (LinearLayout) findViewById(R.id.delay_taking_pictures_layout);

        // Starts with an empty object, so later getInt calls throw a caught JSONException rather
        // than failing on null when no file is loaded.
        settings = new JSONObject();
        // Runs before every draw, so each row's minimum height follows the first share row's
        // measured height; if that row measures 120 px, every listed row becomes at least 120 px.
        // Returning true lets the draw go ahead, and the listener stays registered.
        selectOneLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                layoutHeight = selectOneLayout.getMeasuredHeight();
                cameraLayout.setMinimumHeight(layoutHeight);
                deviceLayout.setMinimumHeight(layoutHeight);
                helpLayout.setMinimumHeight(layoutHeight);
                wifiLayout.setMinimumHeight(layoutHeight);
                calibrateLayout.setMinimumHeight(layoutHeight);
                fullScreenLayout.setMinimumHeight(layoutHeight);
                indoorPatternLayout.setMinimumHeight(layoutHeight);
                delayPicturesLayout.setMinimumHeight(layoutHeight);
                flightRangeLayout.setMinimumHeight(layoutHeight);
                dataDisplayLayout.setMinimumHeight(layoutHeight);
                return true;
            }
        });
    }

    // load icons
    private void initDrawables() {
        // Bounds must be set because setCompoundDrawables draws with the drawable's existing
        // bounds; the null check loads both icons only once.
        if (selectedIcon == null) {
            selectedIcon = getResources().getDrawable(R.drawable.circle1);
            selectedIcon.setBounds(0, 0, selectedIcon.getMinimumWidth(),
                    selectedIcon.getMinimumHeight());
            unselectedIcon = getResources().getDrawable(R.drawable.circle);
            unselectedIcon.setBounds(0, 0, unselectedIcon.getMinimumWidth(),
                    unselectedIcon.getMinimumHeight());
        }
    }

    /**
     * notifyDataSetChanged makes the ListView call getView again, so the new highlight is drawn.
     */
    private void selectAdapterItem(ShareListAdapter adapter, int index) {
        adapter.selectItem(index);
        adapter.notifyDataSetChanged();
    }
    /**
     * Each switch image shows the open drawable when on and the close drawable when off.
     */
    public void setFullScreenIcon(boolean on){
        fullScreenImage.setImageResource(on ? R.drawable.butn_open :R.drawable.butn_close);
    }
    public void setIndoorPatternIcon(boolean on){
        indoorPatternImage.setImageResource(on ? R.drawable.butn_open :R.drawable.butn_close);
    }
    public void setDelayPicturesIcon(boolean on){
        delayPicturesImage.setImageResource(on ? R.drawable.butn_open :R.drawable.butn_close);
    }
    public void setDataDisplayIcon(boolean on){
        dataDisplayImage.setImageResource(on ? R.drawable.butn_open :R.drawable.butn_close);
    }

    /**
     * Puts the selected icon above the radio matching state (0 before, 1 after, 2 never) and the
     * unselected icon above the other two. Any other value leaves the icons as they were. The
     * state is written to CacheStore in every case, unknown values included.
     */
    private void selectRadio(int state) {
        switch (state) {
            case 0:
                beforeRadio.setCompoundDrawables(null, selectedIcon, null,
                        null);
                afterRadio.setCompoundDrawables(null, unselectedIcon, null,
                        null);
                neverRadio.setCompoundDrawables(null, unselectedIcon, null,
                        null);
                break;
            case 1:
                afterRadio.setCompoundDrawables(null, selectedIcon, null, null);
                beforeRadio.setCompoundDrawables(null, unselectedIcon, null,
                        null);
                neverRadio.setCompoundDrawables(null, unselectedIcon, null,
                        null);
                break;
            case 2:
                neverRadio.setCompoundDrawables(null, selectedIcon, null, null);
                beforeRadio.setCompoundDrawables(null, unselectedIcon, null,
                        null);
                afterRadio.setCompoundDrawables(null, unselectedIcon, null,
                        null);
                break;
            default:
                break;
        }
        CacheStore.setShareState(this, state);
    }

    /**
     * Used when no settings file exists. Selects row 0 in both adapters and builds a fresh object
     * with both indexes 0 and state 2 for every row, one key per adapter row, so five keys per
     * list with the current name arrays.
     */
    private void resetSettings() {
        beforeRadio.setCompoundDrawables(null, selectedIcon, null, null);
        afterRadio.setCompoundDrawables(null, unselectedIcon, null, null);
        neverRadio.setCompoundDrawables(null, unselectedIcon, null, null);
        selectAdapterItem(shareOneAdapter, 0);
        selectAdapterItem(shareTwoAdapter, 0);
        settings = new JSONObject();
        try {
            settings.put("shareOne", 0);
            settings.put("shareTwo", 0);
            com.tornerio.share2.Logger.log("shareOneListView.getAdapter().getCount():"
                    + shareOneList.getAdapter().getCount());
            for (int i = 0; i < shareOneList.getAdapter().getCount(); i++) {
                settings.put(shareOnePrefix + i, 2);
            }
            for (int i = 0; i < shareTwoList.getAdapter().getCount(); i++) {
                settings.put(shareTwoPrefix + i, 2);
            }
            com.tornerio.share2.Logger.log("jsonObject:" + settings.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null path leaves settings as the empty object from bindViews, so both indexes stay 0. A
     * missing file creates its parent folders and falls back to resetSettings; the file itself is
     * written later by saveSettings.
     */
    private void loadSettings() {
        if (AppConfig.shareSettingsPath == null) {
            return;
        }
        File file = new File(AppConfig.shareSettingsPath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            resetSettings();
            return;
        }
        String configRawText = FileHelper.readText(AppConfig.shareSettingsPath);
        try {
            // If the text does not parse, the constructor throws before assignment, so settings
            // keeps its previous value and the indexes do not change. A missing "shareOne" or
            // "shareTwo" key stops at that point in the same way.
            settings = new JSONObject(configRawText);
            shareOneIndex = settings.getInt("shareOne");
            shareTwoIndex = settings.getInt("shareTwo");
            selectAdapterItem(shareOneAdapter, shareOneIndex);
            selectAdapterItem(shareTwoAdapter, shareTwoIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds both adapters and the list and radio click handlers; must run before loadSettings.
     */
    private void setupLists() {
        for (int i = 0; i < shareOneNames.length; i++) {
            shareOneItems.add(shareOneNames[i]);
        }
        for (int i = 0; i < shareTwoNames.length; i++) {
            shareTwoItems.add(shareTwoNames[i]);
        }
        shareOneAdapter = new ShareListAdapter(this, shareOneItems);
        shareOneList.setAdapter(shareOneAdapter);
        shareOneAdapter.notifyDataSetChanged();
        shareTwoAdapter = new ShareListAdapter(this, shareTwoItems);
        shareTwoList.setAdapter(shareTwoAdapter);
        shareTwoAdapter.notifyDataSetChanged();
        shareOneList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Updating the highlight, the index and the title together keeps the list,
                        // the index written on save and the header in step.
                        shareOneAdapter.selectItem(position);
                        shareOneAdapter.notifyDataSetChanged();
                        shareOneIndex = position;
                        shareOneTitle.setText(shareOneNames[shareOneIndex]);
                        if (shareOneIndex == 4) {// google+
                            // INVISIBLE rather than GONE keeps the space, so the layout does not
                            // shift when moving to or from this row.
                            radioGroupLayout.setVisibility(View.INVISIBLE);
                            instructionText.setVisibility(View.INVISIBLE);
                        } else {
                            radioGroupLayout.setVisibility(View.VISIBLE);
                            instructionText.setVisibility(View.VISIBLE);
                            try {
                                // A missing key for this row throws, leaving the radios showing
                                // the previous row's state.
                                int state = settings.getInt(shareOnePrefix
                                        + position);
                                selectRadio(state);
                                CacheStore.setShareState(SettingActivity.this,state);
                                Logger.debug("sharestate",state+"");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        shareTwoList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Same steps as the first list, but states are read under the second
                        // prefix and CacheStore is reached only through selectRadio.
                        shareTwoAdapter.selectItem(position);
                        shareTwoAdapter.notifyDataSetChanged();
                        shareTwoIndex = position;
                        shareTwoTitle.setText(shareTwoNames[shareTwoIndex]);
                        if (shareTwoIndex == 4) {
                            radioGroupLayout.setVisibility(View.INVISIBLE);
                            instructionText.setVisibility(View.INVISIBLE);
                        } else {
                            radioGroupLayout.setVisibility(View.VISIBLE);
                            instructionText.setVisibility(View.VISIBLE);
                            try {
                                int state = settings.getInt(shareTwoPrefix
                                        + position);
                                selectRadio(state);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        // Each radio records its value, redraws the icons, then stores the value against the
        // selected row of the expanded list.
        beforeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioState = 0;
                selectRadio(0);
                saveRadioState();
            }
        });
        afterRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioState = 1;
                selectRadio(1);
                saveRadioState();
            }
        });
        neverRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioState = 2;
                selectRadio(2);
                saveRadioState();
            }
        });
    }

    /**
     * The first list is checked first. If neither list is visible, the choice reaches CacheStore
     * through selectRadio but is not stored in settings. Example: with the second list open on row
     * 1, clicking the after radio puts 1 under "shareTwo_1".
     */
    private void saveRadioState() {
        if (shareOneList.getVisibility() == View.VISIBLE) {
            try {
                settings.put(shareOnePrefix + shareOneIndex, radioState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (shareTwoList.getVisibility() == View.VISIBLE) {
            try {
                settings.put(shareTwoPrefix + shareTwoIndex, radioState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.camera_layout:
                Intent cameraIntent = new Intent(this,CameraActivity.class);
                startActivity(cameraIntent);
                break;
            case R.id.select_one_layout:
                // After opening or closing the first list, the radios show the state stored for
                // its selected row.
                toggleShareOne();
                try {
                    selectRadio(settings.getInt(shareOnePrefix + shareOneIndex));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.select_two_layout:
                toggleShareTwo();
                try {
                    selectRadio(settings.getInt(shareTwoPrefix + shareTwoIndex));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.device_layout:
                Intent intent = new Intent(this,DeviceActivity.class);
                startActivity(intent);
                break;
            case R.id.help_layout:
                Intent helpIntent = new Intent(this,HelpActivity.class);
                // The height goes as a string, for example "120".
                helpIntent.putExtra("height",""+layoutHeight);
                startActivity(helpIntent);
                break;
            case R.id.wifi_layout:
                Intent wifiIntent = new Intent(this,WifiActivity.class);
                startActivity(wifiIntent);
                break;
            case R.id.calibrate_layout:
                Intent caliIntent = new Intent(this,CalibrateActivity.class);
                startActivity(caliIntent);
                break;
            case R.id.full_screen_img:
                appManager.toggleFullScreen();
                setFullScreenIcon(appManager.isFullScreen());
                break;
            case R.id.data_display_img:
                appManager.toggleDataDisplay();
                setDataDisplayIcon(appManager.isDataDisplayed());
                break;
            case R.id.indoor_pattern_img:
                appManager.toggleIndoorPattern();
                setIndoorPatternIcon(appManager.isIndoorPattern());
                // After toggling indoor mode, a frame is sent asynchronously through
                // CommandSender.
                CommandSender.sendFrameAsync();
                break;
            case R.id.delay_taking_pictures_img:
                appManager.toggleDelayTakingPictures();
                setDelayPicturesIcon(appManager.isDelayTakingPictures());
                break;
            case R.id.flight_range_layout:
                // A new dialog is built on each click. The chosen area goes to CacheStore, and
                // onPause turns it into altitude and distance limits.
                areaDialog = new AreaSelectionDialog();
                areaDialog.setMessage(getResources().getString(R.string.area_selection_tips));
                areaDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                areaDialog.setListener(new AreaSelectionDialog.AreaSelectionListener() {
                    @Override
                    public void onSelected(int area) {
                        CacheStore.setArea(SettingActivity.this,area);
                        areaDialog.dismiss();
                    }
                });
                areaDialog.show(getSupportFragmentManager(),"fix_type");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Copies AppManager's values into CacheStore before the screen is left.
        CacheStore.setFullScreen(this,appManager.getFullScreenSetting());
        CacheStore.setDelay(this,appManager.getDelaySetting());
        CacheStore.setShowData(this,appManager.isDataDisplayed());
        // Maps the stored area to H264Activity's static limits (low altitude, safe altitude, max
        // distance). Area 1 gives 10, 40 and 100; areas 2 and 3 give 10, 30 and 120; any other
        // value leaves the limits unchanged.
        switch (CacheStore.getArea(this)){
            case 1:
                H264Activity.lowAltitude = 10;
                H264Activity.safeAltitude = 40;
                H264Activity.maxDistance = 100;
                break;
            case 2:
                H264Activity.lowAltitude = 10;
                H264Activity.safeAltitude = 30;
                H264Activity.maxDistance = 120;
                break;
            case 3:
                H264Activity.lowAltitude = 10;
                H264Activity.safeAltitude = 30;
                H264Activity.maxDistance = 120;
                break;
        }
        appManager.onActivityPaused();
        try {
            // Saving here as well as in onDestroy writes the file whenever the screen leaves the
            // foreground.
            saveSettings();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the second list and hides the first, or hides the second; unlike toggleShareOne it
     * does not change the weight or the other rows.
     */
    private void toggleShareTwo() {
        if (shareTwoList.getVisibility() == View.GONE) {
            shareTwoList.setVisibility(View.VISIBLE);
            shareOneList.setVisibility(View.GONE);
        } else {
            shareTwoList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appManager.removeActivity(this);
        try {
            saveSettings();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // replaces the stored settings file with the current state
    private void saveSettings() throws JSONException {
        // The indexes are written just before saving, so row choices made by clicks reach the
        // file. The old file is deleted and then replaced with the whole object.
        if (settings == null) {
            settings = new JSONObject();
        }
        settings.put("shareOne", shareOneIndex);
        settings.put("shareTwo", shareTwoIndex);
        FileHelper.deleteFile(AppConfig.shareSettingsPath);
        FileHelper.writeText(settings.toString(), AppConfig.shareSettingsPath);
    }

    /**
     * Both use height 0, so the weight alone sets listViewLayout's share of the parent's space: 3
     * when collapsed, 4 when expanded.
     */
    public void createLayoutParams(){
        collapsedParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        collapsedParams.weight = 3;

        expandedParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        expandedParams.weight = 4;
    }

    /**
     * Expanding gives the list area weight 4, shows the first list and hides the second list and
     * its header row. The middle block is made INVISIBLE so it keeps its place. Collapsing
     * reverses this with weight 3.
     */
    private void toggleShareOne() {
        if (shareOneList.getVisibility() == View.GONE) {
            listViewLayout.setLayoutParams(expandedParams);
            shareOneList.setVisibility(View.VISIBLE);
            shareTwoList.setVisibility(View.GONE);
            selectTwoLayout.setVisibility(View.GONE);
            middleLayout.setVisibility(View.INVISIBLE);
        } else {
            listViewLayout.setLayoutParams(collapsedParams);
            shareOneList.setVisibility(View.GONE);
            selectTwoLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * View holder for a share row: looks up the title and background views once and stores itself
     * as the row's tag, so later binds skip findViewById.
     */
    static class ItemHolder {
        TextView titleView;
        LinearLayout backgroundLayout;

        public ItemHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.title_tv);
            backgroundLayout = (LinearLayout) convertView
                    .findViewById(R.id.select_bg_layout);
            convertView.setTag(this);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        /**
         * Returns the holder tagged on the view, or builds and tags a new one if the tag is
         * missing or of another type.
         */
        public static ItemHolder holderOf(View convertView) {
            Object tag = convertView.getTag();
            if (!(tag instanceof ItemHolder)) {
                return new ItemHolder(convertView);
            }
            return (ItemHolder) tag;
        }

    }
    /**
     * Adapter over a list of names that highlights at most one row, chosen through selectItem.
     */
    class ShareListAdapter extends BaseAdapter {

        private List<String> items;
        private Context           context;

        /**
         * Per-position highlight flags; selectedPosition is -1 until the first selectItem.
         */
        SparseBooleanArray        checkedStates;
        int                       selectedPosition = -1;

        public ShareListAdapter(Context context, List<String> items) {
            this.items = items;
            this.context = context;
            checkedStates = new SparseBooleanArray();
        }

        public int getCount() {
            return items.size();
        }

        public String getItemAt(int index) {
            return items.get(index);
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * Ids are not used, so every row reports 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates item_setting_share against the parent without attaching it, or reuses the
         * recycled view's holder. It then sets the title and the selected state of both views from
         * checkedStates, so their look follows the highlight. The context must be an Activity for
         * the inflater cast.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ItemHolder holder = null;
            if (view == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                view = inflater.inflate(R.layout.item_setting_share, parent,
                        false);
                holder = new ItemHolder(view);
            } else {
                holder = ItemHolder.holderOf(view);
            }
            String title = getItemAt(position);
            holder.setTitle(title);
            if (checkedStates.get(position)) {
                holder.backgroundLayout.setSelected(true);
                holder.titleView.setSelected(true);
            } else {
                holder.backgroundLayout.setSelected(false);
                holder.titleView.setSelected(false);
            }

            return view;
        }

        /**
         * Clears the previous position before marking the new one, so only one flag is true:
         * selecting 1 then 3 leaves 1 false, 3 true and selectedPosition 3. The caller must call
         * notifyDataSetChanged to redraw.
         */
        public void selectItem(int position) {
            if (selectedPosition != -1) {
                checkedStates.put(selectedPosition, false);
            }
            checkedStates.put(position, true);
            selectedPosition = position;
        }

    }
}
