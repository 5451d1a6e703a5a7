/*
 * Shows the media list held by FileManager as a grid of square tiles, one per file, and opens
 * PhotoViewActivity at the tapped item. onCreateViewHolder inflates each tile, the ViewHolder
 * sizes it from the screen width, and onBindViewHolder loads the thumbnail with Glide. For
 * anything not ending in jpg or png, it also shows a video icon and a duration label read with one
 * shared MediaMetadataRetriever. The item count and the URI for each position both come from the
 * FileManager singleton, so the two must describe the same list.
 */
package com.melsatia.telescope;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsatia.telescope.utils.FileManager;
import com.bumptech.glide.Glide;

import java.util.Locale;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    /**
     * Each ViewHolder constructor writes this from the current display metrics, then uses it to
     * size that tile.
     */
    private int screenWidth;
    Activity context;
    /**
     * Number of grid columns; each tile's width is the screen width divided by this.
     */
    private int spanCount = 3;
    /**
     * One retriever serves the whole adapter; each video binding points it at a new source before
     * reading, so a value read from it belongs to the latest setDataSource call.
     */
    private MediaMetadataRetriever retriever;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        ImageView iconVideo;
        TextView txtLength;

        ViewHolder(View view) {
            super(view);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;

            img = view.findViewById(R.id.img);
            iconVideo = view.findViewById(R.id.iconVideo);
            txtLength = view.findViewById(R.id.txtLength);

            // With a 1080 px wide screen and 3 columns, each tile is 360 px wide, and the next
            // line makes it 360 px high.
            img.getLayoutParams().width = screenWidth / spanCount;
            img.getLayoutParams().height = img.getLayoutParams().width;
        }
    }

    public GalleryAdapter(Activity context) {
        this.context = context;
        retriever = new MediaMetadataRetriever();
    }

    @Override
    public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery, viewGroup, false);
        return new GalleryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        // Read fresh on every binding, so the tile shows whatever FileManager holds at that
        // position now.
        String uri = FileManager.getInstance().getUriForPosition(position);

        Glide.with(context).load(uri).into(viewHolder.img);

        // Only these two endings count as images; any other ending gets the video icon and a
        // duration label.
        if (uri.endsWith("jpg") || uri.endsWith("png")) {
            viewHolder.iconVideo.setVisibility(View.GONE);
            viewHolder.txtLength.setVisibility(View.GONE);
        } else {
            viewHolder.iconVideo.setVisibility(View.VISIBLE);
            viewHolder.txtLength.setVisibility(View.VISIBLE);

            try {
                // Any failure here, whether a bad source, missing metadata or a non-numeric
                // duration, is caught below. The label then keeps the placeholder set next.
                // This is set before reading, so a row whose duration cannot be read shows 00:00
                // and not the text left from a recycled row.
                viewHolder.txtLength.setText("00:00");
                // Uses the application context published by NVApplication.onCreate.
                retriever.setDataSource(NVApplication.getContext(), Uri.parse(uri));
                long time = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                long seconds = time / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                // Integer division truncates at each step: 3,725,000 ms gives 3725 seconds, 62
                // minutes and 1 hour; 125 seconds remain after the hour, which is 2 minutes and 5
                // seconds, so the label reads 01:02:05.
                if (hours !=0) {
                    String min;
                    String sec;
                    long tempsec;
                    tempsec = seconds - hours * 3600;
                    long tempmin = tempsec / 60;
                    if (tempmin < 10)
                        min = String.format(Locale.US, "0%d", tempmin);
                    else
                        min = String.valueOf(tempmin);
                    tempsec = seconds - (hours * 3600 + tempmin * 60);
                    if (tempsec < 10) {
                        sec = String.format(Locale.US, "0%d", tempsec);
                    } else {
                        sec = String.valueOf(tempsec);
                    }

                    viewHolder.txtLength.setText(String.format(Locale.US, "%02d", hours) + ":" + min+":"+sec);
                } else {
                    String min;
                    String sec;
                    // Under an hour, minutes is below 60: 75,000 ms gives 75 seconds and 1 minute,
                    // leaves 75 - 60 = 15 seconds, and shows 01:15.
                    long tempsec = seconds - hours * 3600;
                    tempsec = tempsec - (seconds / 60) * 60;

                    if (minutes < 10)
                        min = String.format(Locale.US, "0%d", minutes);
                    else
                        min = String.valueOf(minutes);
                    if (tempsec < 10) {
                        sec = String.format(Locale.US, "0%d", tempsec);
                    } else {
                        sec = String.valueOf(tempsec);
                    }
                    viewHolder.txtLength.setText(min + ":" + sec);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        viewHolder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoViewActivity.class);
                // The position is read when the click happens, not captured at binding, so it follows
                // items that moved after binding.
                intent.putExtra("pos", viewHolder.getAdapterPosition());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Logs the count at error level each time RecyclerView asks for it.
        Log.e("listcount", FileManager.getInstance().getFilesCount() + "");
        return FileManager.getInstance().getFilesCount();
    }

}
