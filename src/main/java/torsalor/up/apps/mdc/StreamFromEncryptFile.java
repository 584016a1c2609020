/*
 * Exposes a local file as a Stream source and runs a Decrypter over each block read from it.
 * getStream checks the file named by a URI string and builds a Stream whose getter makes a new
 * instance for each connection, logging through Storage.log under the user's id. Each instance
 * opens its own FileInputStream, skips ahead on seek, and passes that seek position to the
 * Decrypter.
 */
package torsalor.up.apps.mdc;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class StreamFromEncryptFile extends Stream.StreamInterface {
    
    private final File file;
    private final Decrypter decrypter;
    /**
     * This is null if the file cannot be opened; seek then does nothing and read returns 0.
     */
    private FileInputStream inputStream;
    /**
     * The value reported by the input stream's available(). It starts at the file length, and a
     * session replaces it with the range size.
     */
    private long available;
    /**
     * Position of the last seek, or 0 if there was none; it is passed to the Decrypter as the file
     * offset.
     */
    private long lastOffset = 0;
    
    public static Stream getStream(final Browser browser, final User user, String uriString, final String mime, 
            final Decrypter decrypter) {
        Uri uri = Uri.parse(uriString);
        // Only the URI's path is used as the file path.
        final File file = new File(uri.getPath());
        Stream stream = null;
        // Otherwise a toast is shown and null is returned, so callers must check the result.
        if (file.exists() && file.isFile() && file.canRead()) {
            String name = file.getName();
            Stream.StreamGetter getter = new Stream.StreamGetter() {
                public Stream.StreamInterface get() {
                    return (new StreamFromEncryptFile(file, decrypter));
                }
            };
            stream = new Stream(browser, getter, mime, name, new LogListeners.LogListener() {
                public void run(Context context, Browser b, int code, String message) {
                    Storage.log("StreamOverHttp", code, message, user.id);
                }
            });
        } else {
            browser.application.toast("Illegal file or file does not exist.");
        }
        return stream;
    }
    
    public static abstract class Decrypter {
        /**
         * Receives the buffer, the file offset, the start index within the buffer and the byte
         * count.
         */
        public abstract byte[] decrypt(byte[] buffer, long offset, int start, int length);
    }
    
    public StreamFromEncryptFile(final File file, final Decrypter decrypter) {
        this.file = file;
        this.decrypter = decrypter;
        
        available = file.length();
        try {
            inputStream = new FileInputStream(this.file) {
                @Override
                public int available() throws IOException {
                    // Narrowed to int, so values above Integer.MAX_VALUE do not fit.
                    return (int) StreamFromEncryptFile.this.available;
                }
            };
        } catch (FileNotFoundException e) { 
            inputStream = null;
        }
    }
    
    @Override
    public void setAvailable(long available) {
        this.available = available;
    }
    
    @Override
    public long length() {
        return file.length();
    }
    
    @Override
    public void seek(long pos) {
        if (inputStream == null) return;
        try {
            // skip moves relative to the current position. A session calls seek once, on a source
            // that has not been read yet.
            inputStream.skip(pos);
            lastOffset = pos;
        } catch (IOException e) { }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (inputStream == null) return 0;
        int count = 0;
        try {
            count = inputStream.read(buffer, offset, length);
            // The decrypter runs after each read over the requested length, using the last seek
            // position as its offset.
            if (decrypter != null) decrypter.decrypt(buffer, lastOffset, offset, length);
        } catch (IOException e) { }
        return count;
    }

    @Override
    public void close() {
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {}
    }

}
