/*
 * Drives the repair report screen through its photo grid, the album with its camera tile, and the
 * gallery preview, then checks each commit's outcome by toast. tapPhoto returns whatever activity
 * the grid launched. takePhoto completes the album's camera request with a fabricated bitmap, so
 * one photo ends up selected. One test reports successfully and sees the screen finish; the other
 * hits each refusal in turn, removing the photo in the gallery before the last commit.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.GridView;

import com.lorlevan.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** J32: a repair report with its one photo, taken in the album screen, reaches the server. */
public class RepairReportTest extends CommunityTestBase {

    private RepairReportActivity open(String communityId) {
        // A null id makes the screen start without community information, which the refusal test
        // relies on.
        Intent i = new Intent().putExtra("communityinfo_uuid", communityId);
        return Robolectric.buildActivity(RepairReportActivity.class, i).setup().get();
    }

    /** Taps the photo cell at position, as the grid's item click does. */
    private Intent tapPhoto(RepairReportActivity a, int position) {
        GridView grid = a.findViewById(R.id.repairImage);
        // No view is passed, so the grid's listener gets only position and id. With no photo, cell
        // 0 leads to the album; once a photo exists, it leads to the gallery preview.
        grid.performItemClick(null, position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The camera tile of the album, then the camera's picture. */
    private void takePhoto(Intent albumIntent) {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        GridView grid = album.findViewById(R.id.albumGridView);
        // The first cell of the album grid is the camera tile; its toggle button starts the
        // capture for a result.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.griditem_album_toggle_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's answer is faked as a small bitmap under the "data" extra, the thumbnail key
        // of an image-capture result.
        Intent picture = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(album).receiveResult(camera.intent, Activity.RESULT_OK, picture);
        assertTrue(album.isFinishing());
    }

    @Test
    public void reportWithPhotoReachesServer() {
        RepairReportActivity a = open("com-garden-court");
        takePhoto(tapPhoto(a, 0));
        // The taken photo is kept in a static list on RepairReportActivity.
        assertEquals(1, RepairReportActivity.tempSelectBitmapList.size());
        click(a, R.id.repairReportRb);
        type(a, R.id.repairQuestionTitle, "Lift broken");
        type(a, R.id.repairQuestionContent, "The lift of building 1 stops between floors.");
        click(a, R.id.repairCommit);
        awaitToast(R.string.cn_rra_commit_success);
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusesWithoutCommunityTitleOrPhoto() {
        // The checks run in order (community, then title, then photo), so each commit here trips
        // the next one.
        RepairReportActivity a = open(null);
        click(a, R.id.repairCommit);
        awaitToast(R.string.cn_rra_no_community_info);

        a = open("com-garden-court");
        click(a, R.id.repairCommit);
        awaitToast(R.string.cn_rra_input_question_title);

        // the photo taken is previewed and deleted again in the gallery
        takePhoto(tapPhoto(a, 0));
        Intent preview = tapPhoto(a, 0);
        assertEquals(GalleryActivity.class.getName(), preview.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, preview).setup().get();
        // Deleting in the gallery empties the photo list again, so the last commit fails on the
        // photo rule even with a title and content.
        click(gallery, R.id.galleryDelete);
        assertTrue(gallery.isFinishing());

        type(a, R.id.repairQuestionTitle, "Leak");
        type(a, R.id.repairQuestionContent, "Water on the stairs");
        click(a, R.id.repairCommit);
        awaitToast(R.string.cn_rra_atleast_onephoto);
    }
}
