/*
 * Keeps one process-wide list of media paths, which the capture screen, the gallery and the
 * full-screen view index by position. initPhotosPaths rebuilds the list from the app folder,
 * newest first, and addVideo puts a new recording at position 0.
 */
package com.melsatia.telescope.utils;

import android.os.Environment;

import com.melsatia.telescope.NVApplication;
import com.melsatia.telescope.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's photos and videos in Pictures/<app_name>, newest first.
 */
public class FileManager {
    private static FileManager instance;
    private final List<String> paths = new ArrayList<>();

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public void initPhotosPaths() {
        paths.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.app_name));
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or cannot be read; the list then stays
        // empty.
        if (files == null) {
            return;
        }
        List<File> media = new ArrayList<>();
        for (File file : files) {
            // Lower-cased, so .JPG or .MP4 match too; other files such as .txt are left out.
            String name = file.getName().toLowerCase();
            if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4")) {
                media.add(file);
            }
        }
        Collections.sort(media, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped, so the newest modification time sorts first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : media) {
            paths.add(file.getAbsolutePath());
        }
    }

    public int getFilesCount() {
        return paths.size();
    }

    public String getUriForPosition(int position) {
        return paths.get(position);
    }

    public String getLastPhotoUri() {
        return paths.isEmpty() ? null : paths.get(0);
    }

    public void addVideo(File file) {
        paths.add(0, file.getAbsolutePath());
    }
}
