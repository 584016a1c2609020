/*
 * Wraps a readable local file as a Stream source, and can hand that stream to another activity
 * through an Intent. getStream checks the file named by the URL's path, takes a MIME type and a
 * display name, and builds a Stream whose getter opens a new StreamFromFile on each call. Log
 * messages from that Stream go to Storage under the user's id. Each StreamFromFile owns one
 * FileInputStream, and seek, read and close act on it while hiding I/O errors. Its available()
 * reports whatever setAvailable last stored, not the bytes that truly remain.
 */
package torsalor.up.apps.mdc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.utilities.Utilities;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class StreamFromFile extends Stream.StreamInterface {
    
    /**
     * When getStream fails it has already shown a toast and returns null, so nothing is launched.
     * Otherwise the Intent carries only the stream's URI as data and sets no action.
     */
    public static void start(final Browser browser, final User user, final String url) {
        final Stream stream = getStream(browser, user, url);
        if (stream != null) {
            final Intent intent = new Intent();
            intent.setData(stream.uri);
            browser.getContext().startActivity(intent);
        }
    }
    
    public static Stream getStream(final Browser browser, final User user, final String url) {
        final File file = new File(Uri.parse(url).getPath());
        if (file.exists() && file.isFile() && file.canRead()) {
            final String mime = Utilities.getMime(url);
            final String name = file.getName();
            final Stream.StreamGetter getter = new Stream.StreamGetter() {
                @Override
                public Stream.StreamInterface get() {
                    // A new instance per call means each consumer gets its own file position and
                    // its own input stream.
                    return new StreamFromFile(file);
                }
            };
            return new Stream(browser, getter, mime, name,
                    new LogListeners.LogListener() {
                        @Override
                        public void run(Context context, Browser browser, int type, String message) {
                            Storage.log("StreamOverHttp", type, message, user.id);
                        }
                    });
        } else {
            browser.application.toast("Illegal file or file does not exist.");
            // Callers must handle null; the user has already been told why.
            return null;
        }
    }

    private final File file;
    /**
     * Starts at the file length and is replaced by setAvailable; the overriding available() below
     * returns it cast to int.
     */
    private long available;
    private FileInputStream inputStream;

    public StreamFromFile(File file) {
        super();
        this.file = file;
        available = file.length();
        try {
            // Reports the externally set amount instead of the real remaining bytes
            inputStream = new FileInputStream(file){
                @Override
                public int available() throws IOException {
                    return (int) available;
                }
            };
        } catch (FileNotFoundException e) {
            // With no stream, every later seek, read and close does nothing, and read returns 0.
            inputStream = null;
        }
    }

    @Override
    public void setAvailable(long a) {
        available = a;
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public void seek(long value) {
        // skip moves forward from the current position, so seek(100) after reading 50 bytes lands
        // at byte 150, not 100.
        try {
            if (inputStream != null) inputStream.skip(value);
        } catch (IOException e) {}
    }

    @Override
    public int read(byte[] buffer, int off, int len) {
        int l = 0;
        try {
            // At end of file this returns -1 from FileInputStream; an IOException is turned into 0
            // instead.
            if (inputStream != null) l = inputStream.read(buffer, off, len);
        } catch (IOException e) {
            l = 0;
        }
        return l;
    }

    @Override
    public void close() {
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {}
    }

}
