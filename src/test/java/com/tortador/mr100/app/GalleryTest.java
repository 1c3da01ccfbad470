/*
 * Runs the gallery screens on Robolectric's application without starting a drone, with
 * AppRun.storage pointing the phone's storage at a temporary folder. Before every test, saveMedia
 * writes two decodable JPEG photos and two non-JPEG files into the media folder, each with a
 * different modification time. openGallery builds GalleryActivity and polls through waitFor, which
 * sleeps and advances the main looper, until the grid has every item and child view. Clicking a
 * cell starts the photo pager or the video player, which the tests build from the captured intent;
 * a long click starts selection for sharing and deleting.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortador.mr100.R;
import com.tortador.mr100.model.GalleryInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Named by kind and age: the files ending in 2 are newer than those ending in 1.
     */
    private File photo1, video1, photo2, video2;

    /** The phone's storage with the pictures and videos the app saved in C-me, oldest first. */
    @Before
    public void saveMedia() throws Exception {
        File root = storage.newFolder("phone.storage"); // a dot in a folder of the path
        AppRun.storage(app, root);
        File dir = new File(root, "C-me");
        dir.mkdirs();
        // The times step 10 s apart from 40 s ago, so newest first reads video2, photo2, video1,
        // photo1.
        long now = System.currentTimeMillis();
        photo1 = save(dir, "IMG_1.jpg", now - 40000);
        video1 = save(dir, "VID_1.mp4", now - 30000);
        photo2 = save(dir, "IMG_2.jpg", now - 20000);
        video2 = save(dir, "VID_2.mp4", now - 10000);
    }

    private static File save(File dir, String name, long time) throws Exception {
        File file = new File(dir, name);
        if (name.endsWith(".jpg")) {
            // A real 200 by 100 JPEG, so the photo pages have something to decode.
            ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Any name not ending in .jpg gets these eight fixed bytes instead of an image.
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            }
        }
        // Set after the content is written, because writing would move the time to now.
        file.setLastModified(time);
        return file;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 10 ms sleep plus 20 ms of main-looper time, letting background
        // loading finish and its posted results run. On timeout it returns quietly, and the
        // caller's next assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private GalleryActivity openGallery(int expected) throws InterruptedException {
        final GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Child views are needed too, since the tests click and inspect cells by child index.
        waitFor(() -> grid.getAdapter().getCount() == expected && grid.getChildCount() == expected);
        return activity;
    }

    private static List<String> paths(GridView grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            paths.add(((GalleryInfo) grid.getAdapter().getItem(i)).getPath());
        }
        return paths;
    }

    private static void click(GridView grid, int position) {
        // Passes the position as the row id as well.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void listsSavedPhotosAndVideosNewestFirst() throws Exception {
        GalleryActivity activity = openGallery(4);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertEquals(Arrays.asList(video2.getPath(), photo2.getPath(), video1.getPath(), photo1.getPath()), paths(grid));
        // The play mark shows on the video in cell 0 and not on the photo in cell 1, and the
        // empty-gallery text stays hidden.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.gallery_play_iv).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.gallery_play_iv).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nothing_tv).getVisibility());
    }

    @Test
    public void videoCellShowsItsLengthAndLeavesTheFileClosed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With a half-hour offset, a length formatted through a zone-dependent date formatter
        // would not read 00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
        try {
            GridView grid = (GridView) openGallery(4).findViewById(R.id.gridview);
            // the saved stand-in video holds no length: 0 s
            assertEquals("00:00", ((TextView) grid.getChildAt(0).findViewById(R.id.time_tv)).getText().toString());
        } finally {
            // Restored even on failure, since the default zone is shared by the whole JVM.
            TimeZone.setDefault(zone);
        }
        // On Linux, each entry is a link to a file this process holds open. None may resolve to a
        // video, so reading a length must have closed its file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(Arrays.asList(video1.getCanonicalFile(), video2.getCanonicalFile()).contains(fd.getCanonicalFile()));
        }
    }

    @Test
    public void viewingAPhotoPagesAndDeletesIt() throws Exception {
        GalleryActivity gallery = openGallery(4);
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        // Cell 1 is photo2. The pager gets only the photos, newest first, so photo2 sits at index
        // 0.
        click(grid, 1);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList(photo2.getPath(), photo1.getPath()), intent.getStringArrayListExtra("image_urls"));
        assertEquals(0, intent.getIntExtra("image_index", -1));

        ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        // The indicator reads index plus 1 over the photo count, and the title is the file name
        // without its extension.
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.indicator)).getText().toString());
        assertEquals("IMG_2", ((TextView) viewer.findViewById(R.id.picture_name)).getText().toString());

        final ImageView page = pageImage(viewer);
        // The page image loads asynchronously, so the tap waits until the image has a drawable.
        waitFor(() -> page.getDrawable() != null);

        // a single tap on the photo hides the top bar
        View topBar = viewer.findViewById(R.id.video_top_layout);
        tap(viewer, page);
        // Advances the main looper 400 ms so that tap handling posted with a delay has run before
        // the bar is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals(View.GONE, topBar.getVisibility());

        // the next page
        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.hacky_view_pager)).setCurrentItem(1);
        // Moving to index 1 updates both labels: 2/2 and the older photo's name.
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.indicator)).getText().toString());
        assertEquals("IMG_1", ((TextView) viewer.findViewById(R.id.picture_name)).getText().toString());

        viewer.findViewById(R.id.video_export_layout).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // Export starts a chooser wrapping a send intent whose stream is the current page's file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(photo1), send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.video_trash_layout).performClick();
        // Delete removes the file of the page shown, photo1, and closes the viewer.
        assertFalse(photo1.exists());
        assertTrue(viewer.isFinishing());
    }

    private static ImageView pageImage(ImagePagerActivity viewer) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.hacky_view_pager);
        ImageView current = null;
        // The pager keeps neighbouring pages as children; the page shown is the child whose left
        // edge equals the pager's scroll position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                current = (ImageView) child.findViewById(R.id.title_img);
            }
        }
        assertNotNull(current);
        return current;
    }

    /** A tap in the middle of the view, through the activity's window. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Uses window coordinates, since the events go through the activity rather than straight
        // to the view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at one point make a tap, not a drag or a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingAVideoPlaysIt() throws Exception {
        GalleryActivity gallery = openGallery(4);
        click((GridView) gallery.findViewById(R.id.gridview), 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PlayMp4Activity.class.getName(), intent.getComponent().getClassName());

        PlayMp4Activity player = Robolectric.buildActivity(PlayMp4Activity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        // Cell 0 is video2. The player gets its file URI and starts playback at once.
        assertEquals(Uri.fromFile(video2).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void selectedFilesAreSharedOrDeleted() throws Exception {
        GalleryActivity gallery = openGallery(4);
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        // The long click only enters selection mode, shown by the trash control. The two clicks
        // that follow select cells 0 and 1, which are video2 and photo2.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.trash_layout).getVisibility());
        click(grid, 0);
        click(grid, 1);
        gallery.findViewById(R.id.export_layout).performClick();
        List<Object> shared = new ArrayList<>();
        Intent chooser;
        // Each shared file gets its own chooser. All started intents are drained and compared as a
        // set, so their order does not matter.
        while ((chooser = shadowOf(gallery).getNextStartedActivity()) != null) {
            shared.add(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        }
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(video2), Uri.fromFile(photo2))), new HashSet<>(shared));
        // Exporting ends selection mode.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.trash_layout).getVisibility());

        // A new selection: cells 1 and 3, photo2 and photo1, are deleted while the videos stay.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        click(grid, 1);
        click(grid, 3);
        gallery.findViewById(R.id.trash_layout).performClick();
        assertFalse(photo2.exists());
        assertFalse(photo1.exists());
        assertTrue(video2.exists());
        // The grid drops the deleted cells and keeps the rest newest first.
        assertEquals(Arrays.asList(video2.getPath(), video1.getPath()), paths(grid));
    }
}
