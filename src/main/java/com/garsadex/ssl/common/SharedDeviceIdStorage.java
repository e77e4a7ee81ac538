/*
 * Keeps a JSON map of device ids in an encrypted file under a hidden directory on external
 * storage, so any process that can reach that directory can share it. Callers wrap access in
 * lockAndLoad and saveAndRelease. lockAndLoad takes an exclusive file lock on a sibling lock file
 * and reads the map into memory. saveAndRelease writes the cached map back and drops the lock.
 * Between the two, getId and putId work only on the cached copy and throw if nothing was loaded. A
 * FileObserver on the directory tells a registered listener when the map file or the directory is
 * deleted or moved, after recreating the directory.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedDeviceIdStorage implements IDeviceIdStorage {
    private static final String TAG = "SharedDeviceIdStorage";

    private static final String GARSADEX_SHARED_DIR = ".garsadex";
    private static final String MAP_FILE_NAME = "1958DD0946ABCD8ACB5E24D929F26CAB.db";
    private static final String LOCK_FILE_NAME = ".lock";
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

    private final File mMapFile;
    private final File mLockFile;

    /**
     * Null until the first lockAndLoad and never cleared afterwards, so getId and putId keep
     * working on the last loaded copy even after saveAndRelease.
     */
    private JSONObject mCachedMap;
    /**
     * Non-null only while the exclusive lock is held; lockAndLoad also checks it to detect a
     * second call.
     */
    private FileLock mLock;
    private FileOutputStream mLockOutputStream;
    private FileObserver mFileObserver;
    private ContentChangedListener mListener;

    /**
     * Returns null when external storage is not mounted or the shared directory cannot be created,
     * so callers must check the result before use.
     */
    public static SharedDeviceIdStorage create(Context context) {
        File sharedDir = createSharedDir();
        if (sharedDir == null) {
            return null;
        }
        return new SharedDeviceIdStorage(
                new File(sharedDir, MAP_FILE_NAME),
                new File(sharedDir, LOCK_FILE_NAME)
        );
    }

    @Override
    public void lockAndLoad() {
        if (mLock != null) {
            // Already locked. For reentrant, treat as no error.
            Log.warn(TAG, "locked before, reentrant");
            return;
        }

        try {
            mLockOutputStream = new FileOutputStream(mLockFile);
            // FileChannel.lock blocks until no other process holds a lock on the same file, so a
            // second caller waits here until the first one calls saveAndRelease.
            mLock = mLockOutputStream.getChannel().lock();
        } catch (IOException e) {
            Log.error(TAG, "lock failed", e);
            closeQuietly(mLockOutputStream);
            mLockOutputStream = null;
        }
        // The map is loaded even when locking failed, in which case mLock stays null and
        // saveAndRelease skips the release step.
        mCachedMap = loadMap();
    }

    @Override
    public void saveAndRelease() {
        // Writing before the release keeps other lock holders from reading a half-written map;
        // nothing is written if lockAndLoad never ran.
        if (mCachedMap != null) {
            saveFileContent(mMapFile, mCachedMap.toString());
        }

        if (mLock != null) {
            try {
                mLock.release();
            } catch (IOException e) {
                Log.error(TAG, "release lock failed", e);
            } finally {
                closeQuietly(mLockOutputStream);
            }
        }

        // Cleared even when release threw, so the next lockAndLoad tries a fresh lock instead of
        // returning early.
        mLock = null;
        mLockOutputStream = null;
    }

    @Override
    public String getId(IdType idType) {
        checkNotNull(mCachedMap, "MUST call lockAndLoad first");
        String key = getKey(idType);
        // Returns null, not an empty string, when the key is absent.
        return mCachedMap.optString(key, null);
    }

    @Override
    public void putId(IdType idType, String content) {
        checkNotNull(mCachedMap, "MUST call lockAndLoad first");
        String key = getKey(idType);
        try {
            // Changes only the in-memory map; the file changes on the next saveAndRelease.
            mCachedMap.put(key, content);
        } catch (Exception e) {
            Log.error(TAG, "put value to json failed", e);
        }
    }

    @Override
    public void registerContentChangedListener(final ContentChangedListener listener) {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }

        mListener = listener;
        // Watches the parent directory rather than the file. Deleting or moving the map file
        // arrives as DELETE or MOVED_FROM with its name as path, and removing the directory itself
        // arrives as DELETE_SELF or MOVE_SELF.
        mFileObserver = new FileObserver(mMapFile.getParent(),
                FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF | FileObserver.MOVED_FROM) {
            @Override
            public void onEvent(int event, @Nullable String path) {
                Log.info(TAG, "event=0x" + Integer.toHexString(event) + ", path=" + path);

                // Ignore all unexpected events.
                if ((event & (DELETE | DELETE_SELF | MOVE_SELF | MOVED_FROM)) == 0) {
                    return;
                }

                // DELETE_SELF and MOVE_SELF skip the name check, since they concern the watched
                // directory itself.
                boolean becomeDeleted = (event & (DELETE | MOVED_FROM)) != 0;
                // For DELETE and MOVE_FROM events, ignore unrelated path.
                if (becomeDeleted && !MAP_FILE_NAME.equals(path)) {
                    // Other files are not the file of our interest.
                    return;
                }

                // Recreates the directory so the listener and the restarted watch have a place to
                // work in.
                if (createSharedDir() == null) {
                    // We cannot fix this error.
                    Log.error(TAG, "map file deleted but create shared dir failed");
                    return;
                }

                // Stopping around the callback means events caused while the listener runs, such
                // as it rewriting the file, are not delivered to this observer.
                stopWatching();

                if (mListener != null) {
                    mListener.onContentChanged(SharedDeviceIdStorage.this);
                }

                startWatching();
            }
        };
        mFileObserver.startWatching();
    }

    /**
     * ANDROID_ID maps to the key android_id; any other type throws IllegalArgumentException.
     */
    private static String getKey(IdType idType) {
        switch (idType) {
            case ANDROID_ID:
                return "android_id";
            default:
                throw new IllegalArgumentException("Unhandled id type: " + idType);
        }
    }

    private SharedDeviceIdStorage(File mapFile, File lockFile) {
        mMapFile = mapFile;
        mLockFile = lockFile;
    }

    private JSONObject loadMap() {
        String content = readFileContent(mMapFile);
        Log.debug(TAG, "content=" + content);
        // readFileContent returns null on a read failure such as a missing file, so that case and
        // unparsable JSON both end as an empty map, which the next save overwrites.
        if (TextUtils.isEmpty(content)) {
            return new JSONObject();
        }

        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            Log.error(TAG, "create json failed", e);
            return new JSONObject();
        }
    }
    /**
     * 文件读取
     *
     * @param file 文件路径
     * @return 字符串
     */
    private static String readFileContent(File file) {
        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = new ByteArrayOutputStream(2 * 1024);
            byte[] buf = new byte[4 * 1024];
            int len;
            // The loop ends when read returns -1 at end of stream; the whole file is buffered
            // because decrypt takes a single byte array.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Only IOException is caught here; anything else decrypt throws passes to the caller.
            return Common.decrypt(out.toByteArray(), CRYPTO_KEY);
        } catch (IOException e) {
            Log.error(TAG, "readFileContent failed: " + file.getAbsolutePath(), e);
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return null;
    }
    /**
     * 文件保存
     *
     * @param file 文件路径
     * @param content   内容
     */
    private static void saveFileContent(File file, String content) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = Common.encrypt(content, CRYPTO_KEY);
            out.write(buffer);
            // sync pushes the bytes to the storage device before the stream closes and, in
            // saveAndRelease, before the lock is released.
            out.getFD().sync();
        } catch (IOException e) {
            Log.error(TAG, "saveFileContent failed: " + file.getAbsolutePath(), e);
        } finally {
            closeQuietly(out);
        }
    }
    /**
     * Close quietly of a close-able.
     *
     * @param res resource to be close-ed.
     */
    private static void closeQuietly(Closeable res) {
        try {
            if (res != null) {
                res.close();
            }
        } catch (IOException e) {
            // ignores
        }
    }

    private static <T> T checkNotNull(T object, String message) {
        if (object == null) {
            // Prefixing an empty string makes a null message appear as the text null in the
            // exception.
            throw new NullPointerException("" + message);
        }

        return object;
    }

    /**
     * Returns the shared storage directory and ensure creation.
     *
     * @return dir if exists or creates successfully; null otherwise
     */
    private static File createSharedDir() {
        // Try create shared dir.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.error(TAG, "sdcard not mounted");
            return null;
        }

        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard, GARSADEX_SHARED_DIR);
        // A plain file occupying the directory name is deleted so that mkdir can create the
        // directory in its place.
        if (dir.isFile()) {
            dir.delete();
        }

        // mkdir also returns false when the directory already exists, so isDirectory tells an
        // existing directory apart from a real failure.
        if (!dir.mkdir() && !dir.isDirectory()) {
            Log.error(TAG, "create shared directory failed");
            return null;
        }
        return dir;
    }
}
