/*
 * Keeps a cache of byte files on external storage, each stored in one folder under the hash of its
 * key. The constructor runs init, which picks the folder, checks the media state and sums the
 * folder size into an in-memory counter; most public methods first check the availability flags
 * init sets. write, clear, clearAll and the cleanup pass keep that counter in step, and when a
 * maximum size is set write runs a cleanup pass before storing. read refreshes a file's
 * modification time, which feeds the order cleanup deletes in. Most public methods are
 * synchronized on the instance.
 */
package nl.obvorix.framework.cache;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.util.debug.Debug;
import nl.obvorix.framework.util.encryption.Hash;

/**
 * Manages a file cache on external storage.<br/>
 * 
 * if maxCacheSize is set, the least recently modified files are deleted once the limit has been reached.
 */

public final class FileManager {

    /**
     * Cleanup stops once the tracked total falls below this share of maxCacheSize: with a 10,000
     * byte limit it deletes files until the total is under 9,000.
     */
    final private static double CLEANUP_THRESHOLD = .9;

    private String folderName;
    protected File fileDir;
    /**
     * Byte total of the folder's top-level files as tracked here, not re-read from disk; stays
     * null if the first init returns before sizing, and is -1 if sizing failed.
     */
    private Long currentCacheSize;
    /**
     * Zero turns cleanup off, which is what the one-argument constructor passes.
     */
    private Long maxCacheSize;
    private LastModifiedAscComparator lastModComparator;

    private boolean externalStorageAvailable;
    private boolean externalStorageWriteable;

    /**
     * 
     * @param folderName
     */
    public FileManager(String folderName) {
        this(folderName, 0);
    }

    /**
     * 
     * @param folderName
     * @param maxCacheSize
     */
    public FileManager(String folderName, long maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
        this.folderName = folderName;

        lastModComparator = new LastModifiedAscComparator();
        // init must run after folderName is set, since it builds the folder path from it.
        init();
    }

    private void init() {
        // Flags are reset first so that a reInit after the media goes away leaves the manager
        // disabled.
        externalStorageAvailable = false;
        externalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
            externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we can neither read nor write
            externalStorageAvailable = false;
            externalStorageWriteable = false;
            // fileDir and the tracked total keep their previous values here, but storageReady now
            // refuses every operation.
            return;
        }

        /*
         * From sdk level 8 (2.2) on get the cache location!
         */
        File cacheDir = null;
        try {
            // Build.VERSION.SDK is a string, hence the parse; below level 8 cacheDir stays null
            // and the folder goes under the storage root instead.
            if (Integer.parseInt(Build.VERSION.SDK) >= 8)
                cacheDir = ApplicationSpecificSDK8.getExternalCacheDir();

            /* Check if storage is available and creating the needed directories */
            if (cacheDir != null) {
                /* Make needed folders */
                this.fileDir = new File(cacheDir, folderName);
                if (!this.fileDir.exists())
                    this.fileDir.mkdirs();
            } else {
                File sdCardDir = Environment.getExternalStorageDirectory();

                /* Cache dir */
                this.fileDir = new File(sdCardDir, Application.getContext().getPackageName() + "/" + folderName);
                if (!this.fileDir.exists()) {
                    // On this path a failed mkdirs disables storage.
                    if (!this.fileDir.mkdirs()) {
                        externalStorageAvailable = false;
                        return;
                    }
                }
            }

            /* Get cache dir size */
            currentCacheSize = getDirSize(this.fileDir);
            // getDirSize calls storageReady, so on read-only media it returns -1 and the manager
            // is disabled here as well.
            if (currentCacheSize == -1) {
                externalStorageAvailable = false;
            }

        } catch (Exception e) {
            // Any exception during setup, such as an unparsable SDK string, leaves the manager
            // disabled.
            Debug.e(e);
            currentCacheSize = -1L;
            externalStorageAvailable = false;
        }
    }

    /**
     * Re-runs the whole setup, including the media check and a fresh size count that replaces the
     * tracked total.
     */
    public synchronized void reInit() {
        init();
    }

    private boolean storageReady() {
        // Both flags are required, so reads are refused too when the media is only readable.
        if (!externalStorageAvailable || !externalStorageWriteable) {
            Debug.d("Storage not available!");
            return false;
        } else {
            return true;
        }
    }

    public synchronized boolean clearAll() {
        boolean result = false;
        if (storageReady()) {
            try {
                // A null listing throws here; the exception is caught and false returned.
                // Subfolders are skipped by deleteFile.
                for (File file : fileDir.listFiles())
                    deleteFile(file);
                result = true;

            } catch (Exception e) {
                Debug.e(e);
            }
        }

        return result;
    }

    public synchronized boolean clear(String filename) {
        boolean result = false;
        if (storageReady()) {

            try {
                // The key is hashed the same way as in write, so the same key reaches the same
                // file.
                File file = new File(fileDir, Hash.hash(filename));
                result = deleteFile(file);

            } catch (Exception e) {
                Debug.e(e);
            }
        }

        return result;
    }

    private void tryToCleanUp() {
        try {
            // Runs only with a nonzero limit once the tracked total reaches it; a total of 9,500
            // under a limit of 10,000 does nothing.
            if (maxCacheSize != null && maxCacheSize != 0 && currentCacheSize >= maxCacheSize) {
                File[] files = fileDir.listFiles();
                // Files are deleted in the order lastModComparator gives; since read refreshes
                // modification times, recent reads affect that order.
                Arrays.sort(files, lastModComparator);
                for (File file : files) {
                    Debug.d("delete file" + file.getAbsolutePath());
                    deleteFile(file);
                    // With a limit of 10,000 this is 9,000, so deletion goes on until the total
                    // drops below 9,000 or the files run out.
                    long tmpMaxCacheSize = (long) (maxCacheSize * CLEANUP_THRESHOLD);
                    if (currentCacheSize < tmpMaxCacheSize)
                        return;
                }
            }
        } catch (Exception e) {
            Debug.e(e);
        }
    }

    private boolean deleteFile(File file) {
        /* Do not delete dir */
        if (!file.isDirectory()) {
            try {
                /* Get filesize */
                long size = file.length();

                /* Delete file */
                boolean result = file.delete();

                /* Update dir size */
                currentCacheSize -= size;
                return result;
            } catch (Exception e) {
                Debug.e(e);
            }
        }
        return false;
    }

    /**
     * A null dir means this manager's own folder. Only files directly inside are summed; returns
     * -1 when storage is not ready or an exception occurs, and 0 when the listing is null.
     */
    public long getDirSize(File dir) {
        if (!storageReady())
            return -1;

        try {
            long result = 0;
            if (dir == null)
                dir = this.fileDir;

            if (dir == null)
                return -1;

            File[] listFiles = dir.listFiles();
            if (listFiles == null)
                return 0;

            for (File file : listFiles) {
                if (!file.isDirectory())
                    result += file.length();
            }

            return result;
        } catch (Exception e) {
            Debug.d(e);
            return -1;
        }
    }

    public synchronized boolean has(String filename) {
        if (!storageReady())
            return false;

        // A file created by getFileOutputStream but not yet written also counts as present.
        File file = new File(fileDir, Hash.hash(filename));
        return file.exists();
    }

    public synchronized Uri getFileUri(String filename) {
        if (!storageReady())
            return null;

        File f = new File(fileDir, Hash.hash(filename));
        return Uri.fromFile(f);
    }

    public synchronized File getFile(String filename) {
        if (!storageReady())
            return null;

        // Builds the path only; the file need not exist.
        return new File(fileDir, Hash.hash(filename));
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public synchronized FileInputStream getFileInputStream(String filename) {
        FileInputStream fileInputStream = null;

        if (!storageReady())
            return null;

        try {
            // Null when the file is missing.
            fileInputStream = new FileInputStream(new File(fileDir, Hash.hash(filename)));
        } catch (FileNotFoundException e) {}

        return fileInputStream;
    }

    public synchronized FileOutputStream getFileOutputStream(String filename) {
        FileOutputStream fileOutputStream = null;
        if (!storageReady())
            return null;

        try {
            File f = new File(fileDir, Hash.hash(filename));
            if (!f.exists()) {
                f.createNewFile();
            }
            // Bytes written through this stream are not added to the tracked total and trigger no
            // cleanup.
            fileOutputStream = new FileOutputStream(f);
        } catch (IOException e) {
            Debug.e(e);
        }

        return fileOutputStream;
    }

    public synchronized boolean write(String filename, byte[] data, boolean overrideExisting) {
        boolean result = false;
        if (!storageReady())
            return false;

        // Cleanup sees only the total before this write, so the new data can push the folder past
        // the limit until the next write.
        tryToCleanUp();

        File file = new File(fileDir, Hash.hash(filename));
        OutputStream osw = null;
        try {
            /* check if filename already exists */
            if (file.exists() && !overrideExisting) {
                Debug.d("cached file already exists!");
                return false;
            }

            /* write data and set result to true */
            if (file.exists())
                file.createNewFile();
            // FileOutputStream truncates an existing file, so the override replaces the old
            // content, and the old size is taken off the count first.
            currentCacheSize -= file.length();
            osw = new FileOutputStream(file);
            osw.write(data);
            osw.close();

            // Measuring after the close counts exactly the bytes now on disk.
            currentCacheSize += file.length();

            result = true;
        } catch (Exception e) {
            Debug.d(e);
        } finally {
            if (osw != null) {
                try {
                    // Covers the path where writing threw before the close in the try block.
                    osw.close();
                } catch (IOException e) {
                    Debug.e(e);
                }
            }
        }
        return result;
    }

    public synchronized byte[] read(String filename) {
        if (!storageReady())
            return null;

        FileInputStream isw = null;
        try {
            /* cached file for the hashed key */
            File file = new File(fileDir, Hash.hash(filename));

            /* Create byte buffer */
            int bufferLength = Integer.valueOf(Long.toString(file.length()));
            // A length over Integer.MAX_VALUE fails the parse above, and the method returns null.
            byte[] buffer = new byte[bufferLength];
            // Touched before reading so cleanup sees the file as recently used. For a missing key
            // the length is 0 and opening the stream throws, so null is returned.
            file.setLastModified(System.currentTimeMillis());
            /* Read bytebuffer */
            isw = new FileInputStream(file);
            int index = 0;
            int read = 0;
            // Each call asks only for the room left, so the loop ends on -1 at end of file or on 0
            // once the buffer is full.
            do {
                read = isw.read(buffer, index, (bufferLength - index));
                if (read > 0)
                    index += read;
            } while (read > 0);
            isw.close();

            return buffer;
        } catch (Exception e) {
        } finally {
            if (isw != null) {
                try {
                    isw.close();
                } catch (IOException e) {
                    Debug.e(e);
                }
            }
        }
        return null;
    }
}
