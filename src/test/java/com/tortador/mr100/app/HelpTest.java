/*
 * Drives HelpActivity under Robolectric, checking each row by the intent its click starts and then
 * building the started screen from that intent to check what it shows. Dialogs are looked up by
 * the "fix_type" tag after draining the main looper. checkVersion serves a store page, confirms
 * the about dialog and waits out its waiting message, so the version tests see either the
 * no-update result or the update offer.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.barteksc.pdfviewer.PDFView;
import com.tortador.mr100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * A field initialiser, so each test gets a freshly set-up activity.
     */
    private HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

    private Intent click(int id) {
        help.findViewById(id).performClick();
        // Returns the next intent started by the click, or null if none was started.
        return shadowOf(help).getNextStartedActivity();
    }

    private DialogFragment dialog() {
        // Draining the main looper first commits the dialog's show, so the lookup finds it.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) help.getSupportFragmentManager().findFragmentByTag("fix_type");
    }

    @Test
    public void eachGuideRowOpensItsPdf() {
        // Rows and titles pair by index; each row opens ShowPDFActivity, whose title must match
        // and whose PDF must have pages at zoom 1.3.
        int[] rows = {R.id.quick_use_layout, R.id.start_up_layout, R.id.product_manual_layout, R.id.find_me_layout};
        int[] titles = {R.string.quick_start_guide, R.string.start_up, R.string.product_manual, R.string.replace_the_blades};
        for (int i = 0; i < rows.length; i++) {
            Intent intent = click(rows[i]);
            assertEquals(ShowPDFActivity.class.getName(), intent.getComponent().getClassName());
            ShowPDFActivity pdf = Robolectric.buildActivity(ShowPDFActivity.class, intent).setup().get();
            assertEquals(help.getString(titles[i]), ((TextView) pdf.findViewById(R.id.pdf_title)).getText().toString());
            PDFView view = (PDFView) pdf.findViewById(R.id.pdfView);
            assertTrue(view.getPageCount() > 0);
            assertEquals(1.3f, view.getZoom(), 0f);
        }
    }

    @Test
    public void calibrationVideosPlayInALoop() {
        Intent list = click(R.id.geomagnetic_layout);
        CalibrationVideoActivity videos = Robolectric.buildActivity(CalibrationVideoActivity.class, list).setup().get();
        int[] rows = {R.id.level_video, R.id.vertical_video};
        int[] raws = {R.raw.horizontalcalibration, R.raw.verticalcalibration};
        for (int i = 0; i < rows.length; i++) {
            videos.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(videos).getNextStartedActivity();
            ShowVideoActivity show = Robolectric.buildActivity(ShowVideoActivity.class, intent).setup().get();
            VideoView view = (VideoView) show.findViewById(R.id.video_view);
            ShadowVideoView video = shadowOf(view);
            // The video is named by an android.resource URI built from the package and the raw
            // resource id.
            String uri = "android.resource://" + show.getPackageName() + "/" + raws[i];
            assertEquals(uri, video.getVideoURIString());
            // Preparing the player is what starts playback.
            video.getOnPreparedListener().onPrepared(null);
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            // at its end the player stops; the screen loads the video again, which starts once prepared
            MediaPlayer.OnPreparedListener first = video.getOnPreparedListener();
            // Pausing and then completing stands for reaching the end; the screen sets a new
            // prepared listener and the same URI again.
            view.pause();
            video.getOnCompletionListener().onCompletion(null);
            assertNotSame(first, video.getOnPreparedListener());
            video.getOnPreparedListener().onPrepared(null);
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            assertEquals(uri, video.getVideoURIString());
        }
    }

    @Test
    public void noviceGuideRowOpensTheGuide() {
        assertEquals(GuideActivity.class.getName(), click(R.id.novice_guide_layout).getComponent().getClassName());
    }

    @Test
    public void contactAndWebsite() {
        help.findViewById(R.id.contact_us_layout).performClick();
        // The contact dialog's phone entry opens a dialer and its email entry opens a mail
        // composer; the dialog is shown again before the second choice.
        dialog().getView().findViewById(R.id.tv_phone).performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550100100"), dial.getData());

        help.findViewById(R.id.contact_us_layout).performClick();
        dialog().getView().findViewById(R.id.tv_email).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@mail.example"), mail.getData());

        // The website row opens the site with ACTION_VIEW.
        Intent web = click(R.id.html_layout);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.website.example"), web.getData());
    }

    private String dialogText() {
        return ((TextView) dialog().getView().findViewById(R.id.tv_exit_app)).getText().toString();
    }

    private String checkVersion(String storePage) throws InterruptedException {
        StorePage.serve(storePage);
        help.findViewById(R.id.about_layout).performClick();
        DialogFragment about = dialog();
        // The about message is read before confirming, since confirming replaces it.
        String message = ((TextView) about.getView().findViewById(R.id.tv_exit_app)).getText().toString();
        about.getView().findViewById(R.id.tv_confirm).performClick();
        // the store page is read in the background while the waiting dialog is up
        for (int i = 0; i < 300 && help.getString(R.string.app_update_wait).equals(dialogText()); i++) {
            Thread.sleep(10);
        }
        return message;
    }

    @Test
    public void versionCheckOffersANewerVersionFromTheStore() throws Exception {
        // The HTML form, with spaces around the version, yields 1.0, the version the about message
        // shows, so the result dialog reports no update.
        String message = checkVersion("<div itemprop=\"softwareVersion\"> 1.0 </div>");
        assertTrue(message, message.contains(help.getString(R.string.app_version) + ":1.0"));
        assertEquals(help.getString(R.string.app_update_result), dialogText());

        // The JSON form with 2.1 is newer, so the update offer is shown and confirming opens the
        // store listing for this package.
        checkVersion("{\"softwareVersion\": \"2.1\"}");
        DialogFragment offer = dialog();
        assertEquals(help.getString(R.string.app_update_tips), dialogText());
        offer.getView().findViewById(R.id.tv_confirm).performClick();
        Intent store = shadowOf(help).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + help.getPackageName()), store.getData());
    }
}
