package com.mivorio.dev127586.app1073609;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file.
 */
public final class Downloader {
    public interface ProgressListener {
        /** How many bytes are read between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The length the server gives, or -1. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * The body goes to a ".part" file beside the target, which takes the target's name only once
     * it is complete; a failed or stopped download leaves no file behind. An error status or a
     * content type in unacceptableMimeTypes throws an IOException.
     */
    static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            File part = new File(to.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean complete = false;
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int filled = 0;
                int count;
                do {
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0) {
                        filled += count;
                    }
                    // Each full buffer, and what is left at the end, is written and reported.
                    if (filled == buffer.length || (count < 0 && filled > 0)) {
                        out.write(buffer, 0, filled);
                        progress += filled;
                        filled = 0;
                        if (listener.onProgress(progress)) {
                            return;
                        }
                    }
                } while (count >= 0);
                complete = true;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    part.delete();
                }
            }
            if (!part.renameTo(to)) {
                part.delete();
                throw new IOException("Unable to write " + to);
            }
        } finally {
            connection.disconnect();
        }
    }
}
