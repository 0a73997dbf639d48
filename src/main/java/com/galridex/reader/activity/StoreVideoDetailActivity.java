package com.galridex.reader.activity;

/**
 * A video's store page (VIDEO_WEB_URL): header, price and its description from videos/description/<id>.
 */
public class StoreVideoDetailActivity extends StoreBookDetailActivity {

    @Override
    protected String getItemType() {
        return "videos";
    }

    @Override
    protected String getWebUrlExtra() {
        return "VIDEO_WEB_URL";
    }

    @Override
    protected void showPages() {
        showDescription();
    }
}
