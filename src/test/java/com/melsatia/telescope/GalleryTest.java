/*
 * Robolectric tests of the gallery grid and the full-screen view. setUp writes five empty files
 * into the app folder with rising modification times and gives two videos a duration through the
 * shadow metadata retriever. The tests then open the gallery from the main screen's thumbnail and
 * inspect the bound cells.
 */
package com.melsatia.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsatia.telescope.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Later names are newer, and notes.txt is not media, so the grid lists minutes.mp4, hours.mp4,
     * unreadable.mp4 and old.jpg in that order.
     */
    private final String[] names = {"old.jpg", "unreadable.mp4", "hours.mp4", "notes.txt", "minutes.mp4"};
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Telescope");

    @Before
    public void setUp() throws Exception {
        Device.setUp(2, Manifest.permission.CAMERA);
        folder.mkdirs();
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            file.createNewFile();
            // Times are 1,000,000 ms apart, with the first file oldest and the last newest.
            file.setLastModified(1_000_000L * (i + 1));
        }
        // 75000 ms shows as 01:15, and 3723000 ms (1 h 2 min 3 s) as 01:02:03; unreadable.mp4 has
        // no duration and shows 00:00.
        duration("minutes.mp4", "75000");
        duration("hours.mp4", "3723000");
    }

    private void duration(String name, String millis) {
        // The metadata is keyed by the file path parsed as a Uri, so the adapter must open the
        // same data source for it to be found.
        Uri uri = Uri.parse(new File(folder, name).getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    private RecyclerView openGallery() {
        MainActivity main = Device.startMain().get();
        main.findViewById(R.id.imgGallery).performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // Runs the main-looper work the gallery posted before its cells are read.
        shadowOf(gallery.getMainLooper()).idle();
        return grid;
    }

    private View cell(RecyclerView grid, int position, int id) {
        // Only laid-out positions have a holder; other positions give null here.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void galleryListsCapturesNewestFirstWithVideoLengths() {
        RecyclerView grid = openGallery();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Four of the five files are media.
        assertEquals(4, grid.getAdapter().getItemCount());
        String[] labels = {"01:15", "01:02:03", "00:00"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(View.VISIBLE, cell(grid, i, R.id.iconVideo).getVisibility());
            assertEquals(labels[i], ((TextView) cell(grid, i, R.id.txtLength)).getText().toString());
        }
        assertEquals(View.GONE, cell(grid, 3, R.id.iconVideo).getVisibility());
        assertEquals(View.GONE, cell(grid, 3, R.id.txtLength).getVisibility());
    }

    @Test
    public void tappedCellOpensFullScreen() {
        RecyclerView grid = openGallery();
        // Position 0 is the newest video and position 3 is the only photo.
        for (int position : new int[]{0, 3}) {
            cell(grid, position, R.id.img).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The cell passes its adapter position in the pos extra.
            assertEquals(position, intent.getIntExtra("pos", -1));
            PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
            VideoView video = view.findViewById(R.id.videoView);
            ImageView photo = view.findViewById(R.id.photoView);
            String path = FileManager.getInstance().getUriForPosition(position);
            if (position == 0) {
                assertEquals(path, shadowOf(video).getVideoPath());
                // The video must already be playing.
                assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
                assertEquals(View.GONE, photo.getVisibility());
            } else {
                assertTrue(path.endsWith("old.jpg"));
                assertEquals(View.VISIBLE, photo.getVisibility());
                assertEquals(View.GONE, video.getVisibility());
            }
        }
    }
}
