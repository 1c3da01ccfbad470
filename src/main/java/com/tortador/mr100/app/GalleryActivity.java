/*
 * Shows the .jpg and .mp4 files found in the same-named directory on internal and external storage
 * as a grid, newest first, and lets the user open, share or delete them. Each onResume starts a
 * LoadImagesTask that scans and sorts off the UI thread, then hands its three path lists to the
 * activity and rebuilds GalleryAdapter from the combined list. A tap opens ImagePagerActivity at
 * the image's index in imagePaths, or PlayMp4Activity for any other file; a long press enters
 * select mode. In select mode, taps flip GalleryInfo flags and the adapter's selectedCount, which
 * the share and delete buttons read before toggleSelectMode clears both.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.util.Logger;
import com.tortador.mr100.model.DevMountInfo;
import com.tortador.mr100.model.GalleryInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Handles clicks for the back, trash, cancel and export bars itself; grid taps and long presses
 * use the anonymous listeners set in initViews.
 */
public class GalleryActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "GalleryActivity";
    private LinearLayout backLayout;
    private LinearLayout trashLayout;
    private LinearLayout cancelLayout;
    private LinearLayout exportLayout;

    private TextView nothingText;
    private LinearLayout searchLayout;
    private GridView gridView;
    private GalleryAdapter adapter;

    /**
     * Combined list from the latest scan, images and videos mixed and sorted newest first;
     * showResult replaces it as a whole.
     */
    private List<String> mediaPaths;
    private List<String> videoPaths;
    /**
     * Images only, sorted newest first on their own; a tapped image's index here is the pager's
     * start position, and the list itself is the pager's Intent extra, hence ArrayList.
     */
    private ArrayList<String> imagePaths;

    /**
     * Mirrors the adapter's own selectMode flag; toggleSelectMode changes both together so taps
     * and drawn check marks agree.
     */
    private boolean selectMode;
    private AppManager appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Glide.get(this).setMemoryCategory(MemoryCategory.NORMAL);
        appManager = AppManager.getInstance();
        appManager.addActivity(this);

        // These start empty so the fields are non-null until the first scan's showResult replaces
        // them.
        mediaPaths = new ArrayList<String>();
        imagePaths = new ArrayList<String>();
        videoPaths = new ArrayList<String>();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Glide requests are paused in onPause and resumed here, so thumbnails load only while the
        // activity is in the foreground.
        Glide.with(this).resumeRequests();
        // A fresh task on every resume, because an AsyncTask instance can run only once; this also
        // picks up files changed while the activity was away.
        new LoadImagesTask().execute(new Void[0]);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Glide.with(this).pauseRequests();
    }

    private void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        trashLayout = (LinearLayout) findViewById(R.id.trash_layout);
        trashLayout.setOnClickListener(this);
        cancelLayout = (LinearLayout) findViewById(R.id.cancel_layout);
        cancelLayout.setOnClickListener(this);
        exportLayout = (LinearLayout) findViewById(R.id.export_layout);
        exportLayout.setOnClickListener(this);

        nothingText = (TextView) findViewById(R.id.nothing_tv);
        searchLayout = (LinearLayout) findViewById(R.id.search_layout);


        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new GalleryAdapter(this);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In select mode a tap only flips the item's flag and redraws that one cell's
                // check mark, not the whole grid.
                if (selectMode) {
                    final GalleryInfo info = adapter.getInfo(i);
                    info.toggleSelect();
                    // toggleSelect has already flipped the flag, so the new state decides whether the
                    // count goes up or down.
                    adapter.changeSelectedCount(adapter.getInfo(i).isSelect());
                    ImageView selectImage = (ImageView) view.findViewById(R.id.selet_img);
                    selectImage.setImageResource(info.isSelect() ? R.drawable.select_true : R.drawable.select_false);

                } else {
                    // This is the same test the scan used to put a path into imagePaths, so any
                    // path treated as an image here is found in that list; all other paths go to
                    // the video player.
                    if (adapter.getInfo(i).getPath().contains(".jpg")) {
                        Logger.i(TAG, "position:" + adapter.getInfo(i).getPath() + " indexOf" + imagePaths.indexOf(adapter.getInfo(i).getPath()));
                        openImagePager(imagePaths.indexOf(adapter.getInfo(i).getPath()), imagePaths);
                    } else {
                        Intent intent = new Intent(GalleryActivity.this, PlayMp4Activity.class);
                        intent.putExtra("path", adapter.getInfo(i).getPath());
                        startActivity(intent);
                    }
                }
            }
        });


        // A long press both enters and leaves select mode; returning true consumes the gesture so
        // onItemClick does not also fire for it.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Logger.i(TAG, "onItemLongClick:");
                toggleSelectMode();
                return true;
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        appManager.removeActivity(this);
        // Pairs with the NORMAL memory category set in onCreate: drops Glide's in-memory cache
        // when the grid goes away.
        Glide.get(this).clearMemory();
    }

    /**
     * The pager gets the whole image list plus a start index rather than a single path, so it can
     * page through all images.
     */
    protected void openImagePager(int position, ArrayList<String> imagePaths) {
        Logger.i(TAG, "position:" + position);
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_urls", imagePaths);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }

    /**
     * Entering and leaving both clear every flag and zero the count, so selectedCount and the
     * flags start from the same zero; changeSelectedCount then keeps the count equal to the number
     * of selected items. The final refresh shows or hides every check mark.
     */
    public void toggleSelectMode() {
        selectMode = !selectMode;
        trashLayout.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
        cancelLayout.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
        exportLayout.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);

        adapter.selectAll(false);
        adapter.setSelectMode(selectMode);
        adapter.setSelectedCount(0);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_layout:
                onBackPressed();
                break;

            case R.id.export_layout:
                // Each selected file that still exists opens its own share chooser, one after
                // another. Nothing is removed, then select mode is left, which clears the
                // selections.
                if (adapter.getSelectedCount() > 0) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getInfo(i).isSelect()) {
                            File exportFile = new File(adapter.getInfo(i).getPath());
                            if (exportFile.exists()) {
                                shareFile("share", "", exportFile.getPath());
                            }
                        }
                    }

                    toggleSelectMode();
                    if (adapter.getCount() < 1) {
                        nothingText.setVisibility(View.VISIBLE);
                    }

                }
                break;

            case R.id.trash_layout:
                if (adapter.getSelectedCount() > 0) {
                    // Deleting walks positions in place: removeItem shifts later items down, so
                    // i-- re-checks the same index. For example, with positions 2 and 3 selected,
                    // removing 2 moves the old 3 into slot 2; without the decrement the loop would
                    // go on to 3 and skip it.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getInfo(i).isSelect()) {
                            File deleteFile = new File(adapter.getInfo(i).getPath());
                            if (deleteFile.exists()) {
                                deleteFile.delete();
                                // Tells the media scanner about the removed file so the system
                                // media store drops its entry.
                                scanMediaFile(deleteFile);
                                // The path is in only one of these two lists; remove on the other
                                // finds nothing and changes nothing.
                                imagePaths.remove(adapter.getInfo(i).getPath());
                                videoPaths.remove(adapter.getInfo(i).getPath());
                                adapter.removeItem(i);
                                i--;
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                    toggleSelectMode();

                    // After the last item is deleted the grid is empty, so the placeholder text
                    // appears without a rescan.
                    if (adapter.getCount() < 1) {
                        nothingText.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.cancel_layout:

                toggleSelectMode();
                break;

            default:
                break;
        }
    }

    /**
     * Broadcasts the file URI with ACTION_MEDIA_SCANNER_SCAN_FILE so the system media store
     * updates its entry for that file.
     */
    private void scanMediaFile(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        sendBroadcast(intent);
    }

    /**
     * Reads the duration in milliseconds from the file's metadata through a file descriptor. Any
     * failure (missing file, I/O error, a data source the retriever rejects, or a null value that
     * makes parseLong throw) is caught and leaves 0. The retriever is released and the stream
     * closed in every case. Static so the static ViewHolder can call it, synchronously, during
     * bind.
     */
    public static long getVideoDuration(String videoFilePath) {
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(videoFilePath);
            mmr.setDataSource(inputStream.getFD());
            duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }

    /**
     * Inner rather than static because getView inflates cells with the activity's
     * getLayoutInflater. Holds one GalleryInfo per path; selectedCount is a counter kept by
     * callers and is never recomputed from the flags.
     */
    class GalleryAdapter extends BaseAdapter {

        private List<GalleryInfo> infos;
        private Context context;
        /**
         * Decides in getView whether check marks are visible; set only through toggleSelectMode.
         */
        private boolean selectMode;

        private int selectedCount = 0;

        @Override
        public Object getItem(int i) {
            return getInfo(i);
        }

        public GalleryAdapter(Context context) {
            this.infos = new ArrayList<>();
            this.context = context;
        }

        public void setSelectMode(boolean selectMode) {
            this.selectMode = selectMode;
        }

        public void selectAll(boolean select) {
            for (int i = 0; i < infos.size(); i++) {
                infos.get(i).setSelect(select);
            }
        }

        /**
         * Replaces every GalleryInfo with a new one per path, so selection flags on the old
         * objects are dropped; selectedCount is left as it is and the caller must notify the grid.
         */
        public void setPaths(List<String> paths) {
            infos.clear();
            for (int i = 0; i < paths.size(); i++) {
                GalleryInfo info = new GalleryInfo();
                info.setPath(paths.get(i));
                infos.add(info);
            }
        }

        public int getSelectedCount() {
            return selectedCount;
        }

        public void setSelectedCount(int selectedCount) {
            this.selectedCount = selectedCount;
        }

        /**
         * One step per tap: +1 when the item has just become selected, -1 when it has just been
         * cleared.
         */
        public void changeSelectedCount(boolean select) {
            if (select)
                this.selectedCount++;
            else this.selectedCount--;
        }

        /**
         * Later positions shift down by one; the caller must notify the grid.
         */
        public void removeItem(int i) {
            infos.remove(i);
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        public GalleryInfo getInfo(int i) {
            return infos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they change when items are removed.
            return i;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Inflates a cell only when there is no view to recycle; a recycled view gets its holder
         * from from(), and bind then redraws it for the item at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_gallery_list, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = ViewHolder.from(convertView);
            }
            holder.bind(context, getInfo(position), selectMode);
            return convertView;
        }

    }

    /**
     * File.lastModified gives 0 for a missing file, so such paths sort as the oldest.
     */
    public long getFileLastModified(String path) {
        File f = new File(path);
        return f.lastModified();
    }

    //分享文件
    public void shareFile(String title, String text, String path) {
        // Builds one ACTION_SEND intent: for a non-empty path, an existing image or .mp4 file is
        // attached as a file URI stream with a matching MIME type, and any other file gets no type
        // or stream; a null or empty path sends text/plain. EXTRA_TEXT is added either way, then a
        // chooser titled with title is started.
        Intent intent = new Intent(Intent.ACTION_SEND);

        if (null != path && !path.equals("")) {//分享文件
            File file = new File(path);
            Logger.v("testaaa", path);
            Logger.v("testaaa", "low:" + path.toLowerCase());
            // The suffix is the part of the file name after its last dot. For example, "a.b.MP4"
            // gives "mp4"; a name without a dot is its own suffix.
            String suffix = file.getName().toLowerCase().substring(file.getName().lastIndexOf('.') + 1);
            Logger.v("testaaa", "suffix:" + suffix);

            // The image check comes first; both branches require an existing regular file, so
            // directories and missing paths attach nothing.
            if (null != file && file.exists() && file.isFile() && isImageSuffix(suffix)) {
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } else if (null != file && file.exists() && file.isFile() && suffix.equals("mp4")) {
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        } else {//分享字符文本
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Compares exactly, so case folding is the caller's job; shareFile lowercases first, which
     * makes "IMG.PNG" count as an image.
     */
    private boolean isImageSuffix(String suffix) {
        return suffix.equals("jpg") || suffix.equals("jpeg") || suffix.equals("png");
    }

    /**
     * Caches a cell's child views plus its own mm:ss formatter; being static, it reaches the
     * activity only through the Context passed to bind.
     */
    private static class ViewHolder {
        RelativeLayout bottomLayout;
        TextView timeText;
        ImageView titleImage;
        ImageView selectImage;
        ImageView playIcon;
        private SimpleDateFormat timeFormat;

        public ViewHolder(View convertView) {
            bottomLayout = (RelativeLayout) convertView.findViewById(R.id.bottom_layout);
            timeText = (TextView) convertView.findViewById(R.id.time_tv);
            titleImage = (ImageView) convertView.findViewById(R.id.title_img);
            selectImage = (ImageView) convertView.findViewById(R.id.selet_img);
            playIcon = (ImageView) convertView.findViewById(R.id.gallery_play_iv);
            // format(long) reads the value as milliseconds since the epoch, so minutes and seconds
            // come straight out of the duration; hours are not in the pattern and are added in
            // bind.
            timeFormat = new SimpleDateFormat("mm:ss");
            // A duration, not a clock time: no zone offset.
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Uses the holder stored as the view's tag when there is one, otherwise builds a new
         * holder from the view's children.
         */
        public static ViewHolder from(View convertView) {
            Object tag = convertView.getTag();
            if (tag instanceof ViewHolder) {
                return (ViewHolder) tag;
            } else {
                return new ViewHolder(convertView);
            }
        }

        public void bind(final Context context, GalleryInfo photoInfo, boolean selectMode) {
            // Loads the thumbnail from the file URI, showing the wait_for drawable until it
            // arrives.
            Glide.with(context)
                    .load(Uri.fromFile(new File(photoInfo.getPath())))
                    .placeholder(R.drawable.wait_for)
                    .into(titleImage);

            // jpg cells hide the duration bar and play icon; mp4 cells show them along with the
            // file's duration.
            if (photoInfo.getPath().endsWith("jpg")) {
                bottomLayout.setVisibility(View.INVISIBLE);
                playIcon.setVisibility(View.INVISIBLE);
            } else if (photoInfo.getPath().endsWith("mp4")) {
                Logger.i(TAG, "photoInfo.getPath()):" + photoInfo.getPath());
                // The millisecond duration is formatted as minutes and seconds, after the hours
                // from one hour on. For example, 75000 gives "01:15" and 3675000 "1:01:15".
                long duration = getVideoDuration(photoInfo.getPath());
                // Hours come from integer division and the formatter wraps at one hour, so 7200000
                // gives 2 hours plus "00:00", shown as "2:00:00".
                timeText.setText((duration >= 3600000 ? duration / 3600000 + ":" : "") + timeFormat.format(duration));
                bottomLayout.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.VISIBLE);
            }

            // The mark is always set from the flag but shown only in select mode, so a recycled
            // cell shows the state of its new item.
            selectImage.setImageResource(photoInfo.isSelect() ? R.drawable.select_true : R.drawable.select_false);
            selectImage.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * Raw AsyncTask: doInBackground forwards to loadMediaPaths off the UI thread, and
     * onPostExecute forwards the count to showResult on the UI thread.
     */
    class LoadImagesTask extends AsyncTask {
        // The scan fills lists of its own, off the UI thread, which meanwhile reads and changes
        // the activity's lists; showResult hands them over on the UI thread.
        private List<String> mediaPaths = new ArrayList<String>();
        private List<String> videoPaths = new ArrayList<String>();
        private ArrayList<String> imagePaths = new ArrayList<String>();

        protected Integer loadMediaPaths(Void... params) {
            Logger.i(TAG, "doInBackground");

            // Each available storage root is scanned in the directory named by getDirFile; files
            // whose absolute path contains .jpg go to images, otherwise those containing .mp4 go
            // to videos, and all others are skipped.
            DevMountInfo devInfo = DevMountInfo.getInstance(GalleryActivity.this);
            File dir;

            // The task runs on every resume, with three lists of its own, so each reload starts
            // from empty lists.
            mediaPaths.clear();
            imagePaths.clear();
            videoPaths.clear();
            if (devInfo.internalAvailable() || devInfo.externalAvailable()) {
                if (devInfo.internalAvailable()) {
                    dir = new File(devInfo.getInternalPath() + File.separator + devInfo.getDirFile());
                    // listFiles returns null when the path is not a directory or cannot be read,
                    // so that root is skipped.
                    if (dir != null && dir.exists() && dir.listFiles() != null) {
                        File[] files = dir.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            Logger.i(TAG, "internalAvailable:" + files[i].getAbsolutePath());
                            if (files[i].getAbsolutePath().contains(".jpg")) {
                                imagePaths.add(files[i].getAbsolutePath());
                            } else if (files[i].getAbsolutePath().contains(".mp4")) {
                                videoPaths.add(files[i].getAbsolutePath());
                            }
                        }
                    }
                }

                if (devInfo.externalAvailable()) {
                    dir = new File(devInfo.getExternalPath() + File.separator + devInfo.getDirFile());
                    if (dir != null && dir.exists() && dir.listFiles() != null) {
                        File[] files = dir.listFiles();
                        Logger.d(TAG, "externalAvailable:" + files.length);
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].getAbsolutePath().contains(".jpg")) {
                                imagePaths.add(files[i].getAbsolutePath());
                            } else if (files[i].getAbsolutePath().contains(".mp4")) {
                                videoPaths.add(files[i].getAbsolutePath());
                            }
                        }
                    }
                }
            }
            // The combined list starts as images then videos; the sort below reorders it by time,
            // so the two types end up mixed.
            for (int i = 0; i < imagePaths.size(); i++) {
                mediaPaths.add(imagePaths.get(i));
            }
            for (int i = 0; i < videoPaths.size(); i++) {
                mediaPaths.add(videoPaths.get(i));
            }
            Logger.d(TAG, "clear:" + mediaPaths.size());

            //按修改时间从新到旧排序
            Collections.sort(imagePaths, new Comparator() {
                @Override
                public int compare(Object t1, Object t2) {

                    return compareByTime((String) t1, (String) t2);
                }

                public int compareByTime(String t1, String t2) {
                    long time1 = getFileLastModified(t1);
                    long time2 = getFileLastModified(t2);
                    if (time1 == time2) {
                        return 0;
                    }
                    return (time1 < time2) ? 1
                            : -1;
                }
            });

            // Videos get the same newest-first order, though only imagePaths is read by position,
            // for the pager.
            Collections.sort(videoPaths, new Comparator() {
                @Override
                public int compare(Object t1, Object t2) {
                    return compareByTime((String) t1, (String) t2);
                }

                public int compareByTime(String t1, String t2) {
                    long time1 = getFileLastModified(t1);
                    long time2 = getFileLastModified(t2);
                    if (time1 == time2) {
                        return 0;
                    }
                    return (time1 < time2) ? 1
                            : -1;
                }
            });


            // The combined list in the same order; this is the order of the grid cells.
            Collections.sort(mediaPaths, new Comparator() {
                @Override
                public int compare(Object t1, Object t2) {
                    return compareByTime((String) t1, (String) t2);
                }

                public int compareByTime(String t1, String t2) {
                    long time1 = getFileLastModified(t1);
                    long time2 = getFileLastModified(t2);
                    if (time1 == time2) {
                        return 0;
                    }
                    return (time1 < time2) ? 1
                            : -1;
                }
            });
            // The count decides in showResult whether the empty-state text appears.
            return mediaPaths.size();
        }


        @Override
        protected Object doInBackground(Object... objects) {
            return loadMediaPaths((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object count) {
            showResult((Integer) count);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the scan: hides the empty text and shows the searching
            // layout.
            nothingText.setVisibility(View.INVISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
        }


        /**
         * Adopts the task's lists as the activity's, so later taps, pager opens and deletes use
         * this scan. The searching layout is hidden either way; the empty text appears only for a
         * count of zero.
         */
        protected void showResult(final Integer count) {
            super.onPostExecute(count);
            GalleryActivity.this.mediaPaths = mediaPaths;
            GalleryActivity.this.imagePaths = imagePaths;
            GalleryActivity.this.videoPaths = videoPaths;
            adapter.setPaths(mediaPaths);
            adapter.notifyDataSetChanged();
            if (count > 0) {
                Logger.d(TAG, "listAdapter");
                nothingText.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
            } else {
                Logger.d(TAG, "nothingTv setVisibility");
                nothingText.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
