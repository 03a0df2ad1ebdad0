/*
 * Watches a directory tree by giving each folder its own FileObserver, since one FileObserver sees
 * only the folder it was created for. startWatching walks the tree and registers a
 * SingleFileObserver per folder in a map keyed by path. The per-folder callbacks share that map
 * under its lock, adding observers for newly created folders and dropping the one whose folder is
 * deleted. Each event first goes to the storage-size checks in FileWrite and is then handed to the
 * listener with a File built from the watched folder and the relative name.
 */
package com.cc.ccdtdiagapp.utilities.filehandler;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class RecursiveFileObserver extends FileObserver {

    private String mPath;
    private int mMask;
    private EventListener mListener;
    /**
     * Keyed by absolute folder path and guarded by synchronizing on the map itself, because
     * FileObserver delivers events on its own thread.
     */
    private final Map<String, FileObserver> mObservers = new HashMap<>();

    public RecursiveFileObserver(String path, EventListener listener) {
        this(path, ALL_EVENTS, listener);
    }

    public RecursiveFileObserver(String path, int mask, EventListener listener) {
        super(path, mask);
        mPath = path;
        // Always track new subfolders and removal of watched folders
        mMask = mask | CREATE | DELETE_SELF;
        mListener = listener;
    }

    private void startWatching(String path) {
        synchronized (mObservers) {
            // Any existing observer for the path is stopped first, so adding a folder again never
            // leaves two observers on it.
            FileObserver observer = mObservers.remove(path);
            if (observer != null)
                observer.stopWatching();
            observer = new SingleFileObserver(path, mMask);
            observer.startWatching();
            mObservers.put(path, observer);
        }
    }

    @Override
    public void startWatching() {
        // Iterative depth-first walk using an explicit stack; listFiles returns null for
        // unreadable or vanished folders, which are skipped.
        Stack<String> stack = new Stack<>();
        stack.push(mPath);
        while (!stack.empty()) {
            String parent = stack.pop();
            startWatching(parent);
            File path = new File(parent);
            File[] files = path.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (watch(f)) {
                    stack.push(f.getAbsolutePath());
                }
            }
        }
    }

    private boolean watch(File file) {
        // The "." and ".." checks are defensive, as File.listFiles does not return those entries.
        if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
            return true;
        }
        return false;
    }

    private void stopWatching(String path) {
        synchronized (mObservers) {
            FileObserver observer = mObservers.remove(path);
            if (observer != null)
                observer.stopWatching();
        }
    }

    @Override
    public void stopWatching() {
        synchronized (mObservers) {
            for (FileObserver observer : mObservers.values()) {
                observer.stopWatching();
            }
            mObservers.clear();
        }
    }

    @Override
    public void onEvent(int event, String path) {
        File file;
        if (path == null) {
            file = new File(mPath);
        }
        else {
            file = new File(mPath, path);
        }
        notify(event, file);
    }

    private void notify(int event, File file) {
        if (mListener != null) {
            // Masking with ALL_EVENTS drops flag bits outside the event set, so listeners can
            // compare against constants such as CREATE directly.
            mListener.onEvent(event & FileObserver.ALL_EVENTS, file);
        }
    }

    /**
     * Names without a dot go to the folder size check, .txt files go to the file size check, and
     * any other extension is ignored; for example "log.txt" yields ".txt", while "a.tar.gz" yields
     * ".gz" and does nothing.
     */
    private void notifyTOFileOperation(File file) {
        try {
            if (file.exists()) {
                String endWith = "";
                if (file.getName().contains(".")) {
                    endWith = file.getName().substring(file.getName().lastIndexOf("."));
                } else {
                    // No extension: treat as a folder
                    FileWrite.checkFolderSizeToModifyStorage(file);
                    return;
                }

                switch (endWith) {
                    case ".txt":
                        FileWrite.checkFileSizeToModifyStorage(file, endWith);
                        break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class SingleFileObserver extends FileObserver {
        private String filePath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            filePath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            File file;
            if (path == null) {
                file = new File(filePath);
            }
            else {
                file = new File(filePath, path);
            }
            // Newly created folders are watched at once so events inside them are seen;
            // DELETE_SELF removes this folder's own observer from the map.
            switch (event & FileObserver.ALL_EVENTS) {
                case FileObserver.CREATE:
                    if (watch(file)) {
                        RecursiveFileObserver.this.startWatching(file.getAbsolutePath());
                    }
                    break;
                case FileObserver.DELETE_SELF:
                    // Uses filePath rather than file because DELETE_SELF concerns the watched
                    // folder itself.
                    RecursiveFileObserver.this.stopWatching(filePath);
                    break;
            }
            // Size checks run before the listener is told, and exceptions inside them are caught,
            // so the listener is still notified.
            notifyTOFileOperation(file);
            RecursiveFileObserver.this.notify(event, file);
        }
    }

    public interface EventListener {
        void onEvent(int event, File file);
    }
}
