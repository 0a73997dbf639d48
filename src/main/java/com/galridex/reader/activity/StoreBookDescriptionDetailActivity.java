package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;

/**
 * The full description of a store item (BOOK_TITLE, BOOK_DESCRIPTION as HTML, and an optional
 * HOW_TO_USE section), opened by "read more" on a course's store page.
 */
public class StoreBookDescriptionDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_book_description_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String description = getIntent().getStringExtra("BOOK_DESCRIPTION");
        String howToUse = getIntent().getStringExtra("HOW_TO_USE");
        StringBuilder html = new StringBuilder("<html><body>");
        html.append(description == null || description.isEmpty() ? getString(R.string.no_data_found) : description);
        if (howToUse != null && !howToUse.isEmpty()) {
            html.append("<h3>").append(getString(R.string.how_to_use)).append("</h3>").append(howToUse);
        }
        html.append("</body></html>");
        ((WebView) findViewById(R.id.book_description_webview)).loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
