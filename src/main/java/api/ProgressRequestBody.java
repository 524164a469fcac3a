/*
 * Streams a file as an OkHttp request body and reports upload progress to a listener on the main
 * thread, as a whole percentage. writeTo copies the file into the sink in 2048-byte chunks. Before
 * each chunk it posts a ProgressRunnable holding the bytes written so far and the file length, and
 * the runnable turns those two numbers into the percentage.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ProgressRequestBody extends RequestBody {

    private File file;
    private ProgressListener listener;
    private MediaType contentType;

    public ProgressRequestBody(File file, ProgressListener listener, MediaType mediaType) {
        this.file = file;
        this.listener = listener;
        this.contentType = mediaType;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() throws IOException {
        // The file's size on disk, which matches what writeTo sends as long as the file is
        // unchanged.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = file.length();
        byte[] buffer = new byte[2048];
        long uploaded = 0;

        FileInputStream in = new FileInputStream(file);

        int read;

        try {
            // Progress callbacks run on the main looper, so the listener can touch views, while
            // the write itself stays on the calling thread.
            Handler handler = new Handler(Looper.getMainLooper());
            while ((read = in.read(buffer)) != -1) {
                //Update progress on UI thread.
                handler.post(new ProgressRunnable(uploaded, fileLength));
                // Each post carries the count from before its chunk is added: a 5000-byte file
                // posts 0, 2048 and 4096, giving 0, 40 and 81 percent. An empty file never enters
                // the loop and posts nothing.
                uploaded += read;
                sink.write(buffer, 0, read);
            }
        } finally {
            // Closes the stream even if a sink write throws.
            in.close();
        }
    }

    public interface ProgressListener {

        void onProgress(int percentage);
    }

    /**
     * Holds the counts as they were at post time, so a later change to uploaded does not alter an
     * update already queued.
     */
    private class ProgressRunnable implements Runnable {

        private long bytesWritten;
        private long totalBytes;

        public ProgressRunnable(long bytesWritten, long totalBytes) {
            this.bytesWritten = bytesWritten;
            this.totalBytes = totalBytes;
        }

        @Override
        public void run() {
            // Multiplies before dividing in long arithmetic, so 4096 of 5000 gives 409600 / 5000 =
            // 81 after truncation. totalBytes is not zero here, because a zero-length file posts
            // no runnable.
            listener.onProgress((int) (100 * bytesWritten / totalBytes));
        }
    }
}
