/*
 * Overrides a shared-element transition's name-to-view mapping so that the views registered
 * through setSharedViews replace every mapped name not starting with "android". When the
 * transition ends, those views get a measure and layout pass at their current size. setSharedViews
 * has to be called before the framework asks for the mapping; with no views registered, the
 * framework's mapping is left untouched.
 */
package com.lanrovia.utils;

import android.support.v4.app.SharedElementCallback;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MediaSharedElementCallback extends SharedElementCallback {

    private final List<View> sharedViews = new ArrayList<>();

    /**
     * Each call replaces the whole previous set.
     */
    public void setSharedViews(View... views) {
        sharedViews.clear();
        sharedViews.addAll(Arrays.asList(views));
    }

    @Override
    public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
        try {
            if (!sharedViews.isEmpty()) {
                // Drop the names that are not android:* and map our own views instead
                List<String> viewNamesToRemove = filterNonAndroidNames(names);

                removeNames(names, sharedElements, viewNamesToRemove);

                for (View v : sharedViews) {
                    String name = android.support.v4.view.ViewCompat.getTransitionName(v);
                    names.add(name);
                    sharedElements.put(name, v);
                }
            }
        }
        catch (NullPointerException e) {
            AppLog.errorWithCause("MediaShared", e, "NPE!!!!");
        }
    }

    @Override
    public void onSharedElementEnd(List<String> sharedElementNames,
                  List<View> sharedElements,
                  List<View> sharedElementSnapshots) {
        // final layout our shared views
        for (View v : sharedViews) {
            layoutView(v);
        }
    }

    private List<String> filterNonAndroidNames(List<String> names) {
        List<String> removeList = new ArrayList<>(names.size());
        for (String s : names) {
            // Names starting with "android", such as the framework's status and navigation bar
            // background elements, are kept; everything else is dropped.
            if (!s.startsWith("android")) {
                removeList.add(s);
            }
        }
        return removeList;
    }

    private void removeNames(List<String> names, Map<String, View> sharedElements,
                             List<String> removeList) {
        if (removeList.size() > 0) {
            names.removeAll(removeList);
            for (String removeName : removeList) {
                sharedElements.remove(removeName);
            }
        }
    }

    /**
     * Re-measures the view at exactly its current width and height and lays it out at its current
     * bounds, so its content settles at the final size without moving; null is ignored.
     */
    private void layoutView(View view) {
        if (view == null) {
            return;
        }

        view.measure(
                View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));

        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
