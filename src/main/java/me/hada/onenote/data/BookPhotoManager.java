/*
 * Caches thumbnail bitmaps for note files with reference counts and bounded memory. getPhoto loads
 * or reuses a file's bitmap and puts it in usedPhotos. releasePhoto moves it to waitReleasedPhotos
 * when its count hits zero, where it can still be reused until tryReleaseMemory recycles the
 * oldest waiting ones. Missing or undecodable files get a shared placeholder bitmap that is never
 * recycled, and init must run before getPhoto so that placeholder exists.
 */
package me.hada.onenote.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;

import me.hada.onenote.R;
import me.hada.util.image.Util;

class BookPhotoManager {
    private static final String TAG = "BookPhotoManager";
    private static final int kThumbnailExpectWidth = 320;
    private static final int kThumbnailExpectHeight = 320;
    private static Bitmap damagePhoto;
    /**
     * Soft limit: only released bitmaps are evicted, so photos in use can push the total above it.
     */
    private int kExpectMaxPhoto = 20;
    private LinkedList<NoteFile> usedPhotos;
    private LinkedList<NoteFile> waitReleasedPhotos;

    static void init(Context context) {
        if (damagePhoto == null) {
            damagePhoto = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.damage_photo);
        }
    }

    BookPhotoManager() {
        usedPhotos = new LinkedList<NoteFile>();
        waitReleasedPhotos = new LinkedList<NoteFile>();
    }

    void getPhoto(NoteFile noteFile) {
        // A null photo means never loaded or already evicted; a cached one only gains a reference.
        if (noteFile.photo == null) {
            File destFile =
                    ConfigManager.getInstance().getFile(noteFile);
            if (!destFile.isFile()) {
                // Only files currently flagged kNormal are reported as damaged.
                if (noteFile.getFlag() == NoteFile.kNormal) {
                    UiDbAdapter.getInstance().signFileDamage(noteFile);
                }
                noteFile.photo = damagePhoto;
            } else {
                noteFile.photo =
                        Util.getPhotoFileThumnail(destFile.getAbsolutePath(),kThumbnailExpectWidth , kThumbnailExpectHeight);
                if (noteFile.photo == null) {
                    Log.v(TAG, "load photo fail");
                    if (noteFile.getFlag() == NoteFile.kNormal) {
                        UiDbAdapter.getInstance().signFileDamage(noteFile);
                    }
                    noteFile.photo = damagePhoto;
                }
            }

            noteFile.count = 1;
            usedPhotos.add(noteFile);
            tryReleaseMemory();
        } else {
            ++noteFile.count;
            // A count going from 0 to 1 revives a waiting photo without reloading it.
            if (1 == noteFile.count) {
                usedPhotos.add(noteFile);
                waitReleasedPhotos.remove(noteFile);
            }
        }
    }

    void releasePhoto(NoteFile noteFile) {

        // Must pair with getPhoto; at zero the bitmap is queued for eviction, not recycled at
        // once.
        --noteFile.count;
        if (noteFile.count == 0) {
            usedPhotos.remove(noteFile);
            waitReleasedPhotos.add(noteFile);
            tryReleaseMemory();
        }
    }

    /**
     * Recycles every in-use bitmap except the placeholder and nulls its photo so a later getPhoto
     * reloads it; the waiting list is emptied.
     */
    void releaseAllPhoto() {
        waitReleasedPhotos.clear();
        for (NoteFile ele : usedPhotos) {
            if (!ele.photo.equals(damagePhoto))
                ele.photo.recycle();
            ele.photo = null;
        }
        usedPhotos.clear();
        System.gc();
    }

    private void tryReleaseMemory() {
        // Evicts the oldest released bitmaps first, e.g. 18 used plus 5 waiting is 23, over 20, so
        // three waiting bitmaps are recycled and two stay cached.
        while (!waitReleasedPhotos.isEmpty()
                && (usedPhotos.size() + waitReleasedPhotos.size()) > kExpectMaxPhoto) {
            NoteFile ele = waitReleasedPhotos.removeFirst();
            if (!ele.photo.equals(damagePhoto))
                ele.photo.recycle();
            ele.photo = null;
        }
        System.gc();
    }
}
