/*
 * Defines the app's event types as empty or single-value subclasses of AppEvent, which are posted
 * on an event bus and told apart by their class. Marker events such as LibraryChanged or
 * RefreshRequested carry meaning only through their type. The others hold one payload that is set
 * once in the constructor and read back through a getter.
 */
package com.lanrovia.utils;

import android.net.Uri;
import android.view.View;

import java.util.List;

import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

public class AppEvent {

    public static class LibraryChanged extends AppEvent {
    }

    public static class ScanStarted extends AppEvent {
    }

    public static class ScanFinished extends AppEvent {
        private boolean flag;

        public boolean getFlag(){
            return flag;
        }
    }

    public static class RefreshRequested extends AppEvent {
    }

    public static class FlagChanged extends AppEvent {
        private boolean flag;

        public FlagChanged(boolean flag) {
            this.flag = flag;
        }

        public boolean getFlag() {
            return flag;
        }
    }

    public static class SortLayoutChanged extends AppEvent {
        /**
         * The only constructor assigns value, so getValue returns the argument passed in and never
         * this initial 2.
         */
        private int value = 2;

        public int getValue() {
            return value;
        }

        public SortLayoutChanged(int value) {
            this.value = value;
        }
    }

    public static class PhotosLoaded extends AppEvent {
        /**
         * Kept by reference, so later changes the poster makes to the list are seen by every
         * subscriber holding the event.
         */
        private List<Photo> photos;

        public PhotosLoaded(List<Photo> photos) {
            this.photos = photos;
        }

        public List<Photo> getPhotos() {
            return photos;
        }
    }

    public static class PhotosUpdated extends AppEvent {
        /**
         * Same reference handling as PhotosLoaded: the event shares the caller's list rather than
         * holding a snapshot of it.
         */
        private List<Photo> photos;

        public PhotosUpdated(List<Photo> photos) {
            this.photos = photos;
        }

        public List<Photo> getPhotos() {
            return photos;
        }
    }


    public static class UriEvent extends AppEvent {
        private Uri uri;

        public UriEvent(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }


    /**
     * Carries the album behind a clicked item together with the clicked view; only the album has a
     * getter.
     */
    public static class PhotoClick extends AppEvent {
        private PhotoAlbum album;
        private View view;

        public PhotoClick(PhotoAlbum album, View view) {
            this.album = album;
            this.view = view;
        }

        public PhotoAlbum getAlbum() {
            return album;
        }
    }


    public static class ThemeChanged extends AppEvent {

    }
}
