package com.galridex.reader.fragments;

/**
 * The store's Videos tab: the grid of store videos, each opening its store page.
 */
public class StoreVideosFragment extends StoreFragment {

    @Override
    protected String getItemType() {
        return "videos";
    }
}
