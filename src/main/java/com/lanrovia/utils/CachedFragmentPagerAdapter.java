/*
 * Extends FragmentStatePagerAdapter to keep track of the fragment that currently backs each
 * position. Callers can then reach a live page's fragment through getFragment, which returns null
 * for positions not instantiated.
 */
package com.lanrovia.utils;

import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class CachedFragmentPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
{
    protected final String tag = getClass().getSimpleName();
    // Fragments currently instantiated, by position
    protected SparseArray<Fragment> fragments = new SparseArray<>();

    public CachedFragmentPagerAdapter(android.support.v4.app.FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Recording the fragment after super returns captures whatever the state adapter restored
        // or created for this position.
        fragments.put(position, fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The entry is removed before delegating, so getFragment gives null for a page being torn
        // down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragment(int position)
    {
        return fragments.get(position);
    }
}
