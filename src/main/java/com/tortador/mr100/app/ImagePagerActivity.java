/*
 * Shows a swipeable full-screen viewer over local media files whose paths arrive in the
 * "image_urls" list extra, starting at "image_index". ImagePagerAdapter builds one page per path
 * and loads the file with Glide into a zoomable image. The page-change listener keeps the position
 * indicator, the file-name label and currentPosition in step. The delete and share buttons act on
 * currentPosition. Tapping a picture toggles the top bar, which HideControlsHandler hides again
 * five seconds after it appears. Glide requests pause and resume with the activity, and onDestroy
 * detaches the view tree and clears Glide's memory cache.
 */
package com.tortador.mr100.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.util.Logger;
import com.tortador.mr100.view.HackyViewPager;
import com.tortador.mr100.view.PhotoViewAttacher;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.io.File;
import java.util.ArrayList;

/**
 * 多图浏览器
 *
 */
public class ImagePagerActivity extends FragmentActivity implements OnClickListener {

    private HackyViewPager viewPager;

    /**
     * Page index to open first; defaults to 0 when the extra is absent.
     */
    private int initialIndex;

    private TextView indicatorText;

    private TextView pictureNameText;

    private LinearLayout videoTrashLayout;

    private LinearLayout videoExportLayout;

    private LinearLayout backLayout;

    private FrameLayout topLayout;

    private HideControlsHandler hideHandler;

    private ArrayList<String> imageUrls;

    /**
     * Index of the page last selected. The delete and share buttons read it, not the position
     * their page was built for.
     */
    private int currentPosition =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        AppManager.getInstance().addActivity(this);
        initialIndex = getIntent().getIntExtra("image_index", 0);
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        viewPager = (HackyViewPager) findViewById(R.id.hacky_view_pager);
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(imageUrls, screenWidth, screenHeight);
        viewPager.setAdapter(mAdapter);
        indicatorText = (TextView) findViewById(R.id.indicator);
        pictureNameText = (TextView) findViewById(R.id.picture_name);
        videoTrashLayout = (LinearLayout) findViewById(R.id.video_trash_layout);
        videoExportLayout = (LinearLayout) findViewById(R.id.video_export_layout);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        topLayout = (FrameLayout) findViewById(R.id.video_top_layout);

        final CharSequence text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter().getCount());

        indicatorText.setText(text);
        hideHandler = new HideControlsHandler();
        // The label is the file name without folder or extension: "/sdcard/DCIM/clip01.jpg" gives
        // "clip01". A path lacking either a slash or a dot leaves the label unchanged.
        if(imageUrls.get(initialIndex).contains("/")&&imageUrls.get(initialIndex).contains(".")){
            String videoName = imageUrls.get(initialIndex).substring(imageUrls.get(initialIndex).lastIndexOf("/")+1,imageUrls.get(initialIndex).lastIndexOf("."));
            pictureNameText.setText(videoName);
        }
        // 更新下标
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // ViewPager positions start at 0, so position 2 in a five-page list is shown as
                // page 3 with a total of 5.
                final CharSequence text = getString(R.string.viewpager_indicator, position + 1, viewPager.getAdapter().getCount());
                indicatorText.setText(text);
                currentPosition = position;
                if(imageUrls.get(position).contains("/")&&imageUrls.get(position).contains(".")){
                    String videoName = imageUrls.get(position).substring(imageUrls.get(position).lastIndexOf("/")+1,imageUrls.get(position).lastIndexOf("."));
                    pictureNameText.setText(videoName);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Moving to a page other than the current one fires onPageSelected. For index 0 nothing
        // fires, and the label filled above stays.
        viewPager.setCurrentItem(initialIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
        }
    }
    /**
     * Walks the tree depth first and clears each background drawable's callback, so drawables stop
     * referring back to their views. It recurses into the children before removeAllViews, because
     * after removal they could no longer be reached.
     */
    private void detachViews(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                detachViews(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
        detachViews(viewPager);
        // Empties Glide's in-memory cache, freeing decoded pictures once the viewer closes.
        Glide.get(this).clearMemory();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Glide requests tied to this activity are paused in onPause and resumed here, so loads
        // don't run while the screen is not in front.
        Glide.with(this).resumeRequests();
    }

    @Override
    protected void onPause(){
        super.onPause();
        Glide.with(this).pauseRequests();
    }

    /**
     * Each page is keyed by its own root view, so isViewFromObject is an identity check and
     * destroyItem can remove the object directly.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<String> imageUrls;

        private int screenWidth;

        private int screenHeight;

        public ImagePagerAdapter(ArrayList<String> imageUrls, int screenWidth, int screenHeight) {
            this.imageUrls = imageUrls;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
        }

        @Override
        public int getCount() {
            // A missing list extra gives an empty pager instead of a null dereference.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Logger.info("ImagePager", "instantiateItem container:" + container + " , position:" + position);
            View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.item_image_pager, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.title_img);
            // Both toolbar listeners are replaced each time a page is built. Because they read
            // currentPosition, the last ones set still act on the selected page.
            videoTrashLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    File file = new File(imageUrls.get(currentPosition));
                    // Deletes the selected file and closes the viewer. If the file no longer
                    // exists, the tap does nothing.
                    if(file.exists()){
                        file.delete();
                        onBackPressed();
                    }

                }
            });
            videoExportLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareMedia("share","",imageUrls.get(currentPosition));
                }
            });

            // One attacher per page, so Glide's callback fits the picture of its own page.
            final PhotoViewAttacher photoAttacher = new PhotoViewAttacher(imageView);
            photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float v, float v2) {
                    // Each tap flips the top bar, and showing it starts the five-second hide timer
                    // again.
                    topLayout.setVisibility(topLayout.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                    if(topLayout.getVisibility() == View.VISIBLE)
                        scheduleHideControls();
                }
            });
            // Loads from the file path with the disk cache off and no fade-in, so no extra copy of
            // the picture is cached.
            Glide.with(ImagePagerActivity.this).load(Uri.fromFile(new File(imageUrls.get(position)))).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()
                    .into(new GlideDrawableImageViewTarget(imageView) {

                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                            super.onResourceReady(resource, transition);
                            // Refreshes the attacher once the drawable is in place, so zoom and
                            // fit use the loaded picture's size instead of the empty view's.
                            photoAttacher.update();
                        }
                    });
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * share media to other apps
     * @param strSubject
     * @param strText
     * @param fileName
     */
    public void shareMedia(String strSubject,String strText,String fileName)
    {
        Intent mIntent = new Intent(Intent.ACTION_SEND);
        // A null or empty name shares text only. A named file is attached only if it exists as a
        // regular file with an image or mp4 suffix.
        if ((fileName != null) && (!fileName.equals("")))
        {
            File file = new File(fileName);
            Logger.debug("testaaa", fileName);
            Logger.debug("testaaa", "low:" + fileName.toLowerCase());
            // Takes the part of the lower-cased file name after its last dot: "/x.y/a.b.MP4" gives
            // "mp4"; a name without a dot is its own suffix.
            String suffix = file.getName().toLowerCase().substring(file.getName().lastIndexOf('.') + 1);
            Logger.debug("testaaa", "suffix:" + suffix);
            // file is never null here, so the checks that decide are existence, being a regular
            // file, and the suffix.
            if ((file != null) && (file.exists()) && (file.isFile()) && (isImageSuffix(suffix)))
            {
                // Every image suffix is sent with the same image/jpg type, png included.
                mIntent.setType("image/jpg");
                Uri u = Uri.fromFile(file);
                mIntent.putExtra(Intent.EXTRA_STREAM, u);
            }
            else if ((file != null) && (file.exists()) && (file.isFile()) && (suffix.equals("mp4")))
            {

                mIntent.setType("video/*");
                Uri u = Uri.fromFile(file);
                mIntent.putExtra(Intent.EXTRA_STREAM, u);
            }
        }
        else
        {
            mIntent.setType("text/plain"); // 纯文本
        }
        // The text extra is added in every case, and strSubject becomes the chooser's title.
        mIntent.putExtra(Intent.EXTRA_TEXT, strText);
        startActivity(Intent.createChooser(mIntent, strSubject));
    }
    private boolean isImageSuffix(String suffix)
    {
        // Matches only jpg, jpeg and png, compared against the already lower-cased suffix.
        if ((suffix.equals("jpg")) || (suffix.equals("jpeg")) || (suffix.equals("png"))) {
            return true;
        }
        return false;
    }

    /**
     * Created in onCreate, so it runs on the main thread and may change view visibility. Message 0
     * hides the top bar; other messages are ignored.
     */
    private class HideControlsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    topLayout.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Schedules hiding the top controls after five seconds.
     */
    public void scheduleHideControls() {
        // Dropping pending hides first means repeated calls restart the wait rather than stacking
        // several hides.
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 5000);
    }
}
