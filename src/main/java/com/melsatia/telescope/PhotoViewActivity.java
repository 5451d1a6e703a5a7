/*
 * Shows one captured file full screen. The "pos" extra indexes the shared FileManager list, and
 * the file is either loaded into the image view through Glide or played at once in the video view;
 * the other view is hidden.
 */
package com.melsatia.telescope;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.melsatia.telescope.utils.FileManager;
import com.bumptech.glide.Glide;

public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        ImageView photoView = findViewById(R.id.photoView);
        VideoView videoView = findViewById(R.id.videoView);
        // Without the extra the position is 0, the newest entry.
        String uri = FileManager.getInstance().getUriForPosition(getIntent().getIntExtra("pos", 0));
        // As in GalleryAdapter, only names ending in jpg or png are photos.
        if (uri.endsWith("jpg") || uri.endsWith("png")) {
            videoView.setVisibility(View.GONE);
            Glide.with(this).load(uri).into(photoView);
        } else {
            photoView.setVisibility(View.GONE);
            videoView.setVideoPath(uri);
            videoView.start();
        }
    }
}
