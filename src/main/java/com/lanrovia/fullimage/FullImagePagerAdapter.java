/*
 * Supplies the pages of a full-screen media pager, one fragment per entry in the photo list it is
 * given. getItem builds each page through createFragment. createFragment picks the fragment class
 * from the photo's media type and a sampling preference, passes the photo under a "photo"
 * argument, and stores the page in the inherited fragments cache. setPrimaryItem hands the current
 * page's transition view to the shared-element callback, and getItemPosition marks every page as
 * changed.
 */
package com.lanrovia.fullimage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.List;

import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.CachedFragmentPagerAdapter;
import com.lanrovia.utils.MediaSharedElementCallback;
import com.lanrovia.utils.MediaType;

public class FullImagePagerAdapter extends CachedFragmentPagerAdapter {

    private final String tag = getClass().getSimpleName();

    /**
     * Held by reference from the constructor, so getCount follows the size of the caller's list.
     */
    private List<Photo> photos;

    private MediaSharedElementCallback listener;

    @Override
    public Fragment getItem(int i) {
        return createFragment(i);
        }

    FullImagePagerAdapter(FragmentManager fragmentManager, List<Photo> photos,
            MediaSharedElementCallback listener) {
        super(fragmentManager);
        this.photos = photos;
        this.listener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        AppLog.debug(tag, "setprimaryitem:%s", position);
        if (object instanceof FullImageFragment) {
            FullImageFragment fragment = (FullImageFragment) object;
            // This runs before the super call on each primary-item change, so the shared element
            // belongs to the page now shown.
            listener.setSharedViews(fragment.getTransitionView());
        }

        super.setPrimaryItem(container, position, object);
    }

    /**
     * The page now held at position, or null if the pager has not instantiated it.
     */
    @Override
    public FullImageFragment getFragment(int position) {
        return (FullImageFragment) super.getFragment(position);
    }

    /**
     * Position must be below getCount(); only an empty list is caught, and it returns null. A
     * cached page is reused, so a position is built once while it stays in fragments. Example: a
     * GIF photo gets a GifFullImageFragment. A still photo gets PhotoViewFullImageFragment when
     * sampling is turned off, and FullImageSubsamplingFragment otherwise.
     */
    public FullImageFragment createFragment(int position) {
        if (getCount() == 0) {
            return null;
        }

        if (getFragment(position) != null) {
            return getFragment(position);
        }
        else if(photos.get(position).getMediaType()==MediaType.VIDEO){
            FullImageFragment fragment =new VideoFragment();
            Bundle args = new Bundle();
            args.putParcelable("photo", photos.get(position));
            fragment.setArguments(args);
            fragments.put(position, fragment);
            return fragment;
        }
        else if(photos.get(position).getMediaType()==MediaType.GIF){
            FullImageFragment fragment =new GifFullImageFragment();
            Bundle args = new Bundle();
            args.putParcelable("photo", photos.get(position));
            fragment.setArguments(args);
            fragments.put(position, fragment);
            return fragment;
        }

        FullImageFragment fragment;
        if(AppPrefs.isDontUseSampling()) {
           fragment =new PhotoViewFullImageFragment();
        }
        else {
            fragment =new FullImageSubsamplingFragment();
        }

        Bundle args = new Bundle();
        args.putParcelable("photo", photos.get(position));
        fragment.setArguments(args);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes a data-set change rebuild every page rather than keep the old ones.
        return POSITION_NONE;
    }
}
