// Stand-in for the GPUImage fork's movie writer: creates the output file and closes it; it encodes no frames.
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream output;

    public void startRecording(String outputPath, int width, int height) {
        try {
            output = new FileOutputStream(outputPath);
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "cannot create " + outputPath, e);
        }
    }

    public void stopRecording() {
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "cannot close the recording", e);
        }
        output = null;
    }
}
