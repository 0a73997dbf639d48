package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * An eBook's store page: the id comes from BOOK_WEB_URL or the last segment of the data URI; the
 * book is read from books/description/<id> and shown with its price (buy / add to library), a
 * sample when it has one, its table of contents and its description. The video, assessment and
 * package pages are the same page for their types.
 */
public class StoreBookDetailActivity extends AppCompatActivity {

    protected BookEntity mItem;
    protected String mWebUrl;
    private String mCountryCode;
    private ProgressBar mProgressBar;

    /** The store type, as the product parser and the description fragment take it. */
    protected String getItemType() {
        return "eBooks";
    }

    /** The extra that carries the web id. */
    protected String getWebUrlExtra() {
        return "BOOK_WEB_URL";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_item_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mProgressBar = (ProgressBar) findViewById(R.id.store_item_progress_bar);
        SessionUtility prefs = SessionUtility.getInstance(this);
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }
        mWebUrl = getWebUrl(getIntent());
        new LoadItemTask().execute(mWebUrl);
    }

    /** The web id: the type's extra, else the last path segment of the data URI. */
    protected String getWebUrl(Intent intent) {
        if (intent.hasExtra(getWebUrlExtra())) {
            return intent.getStringExtra(getWebUrlExtra());
        }
        if (intent.getData() != null && intent.getData().getLastPathSegment() != null) {
            return intent.getData().getLastPathSegment();
        }
        String data = intent.getDataString();
        return data == null ? "" : data.substring(data.lastIndexOf("/") + 1);
    }

    /** Shows the loaded item's header and buy button, then its pages. */
    protected void showItem() {
        findViewById(R.id.store_item_header).setVisibility(View.VISIBLE);
        getSupportActionBar().setTitle(mItem.getTitle());
        ((TextView) findViewById(R.id.store_item_detail_title)).setText(mItem.getTitle());
        TextView publisher = (TextView) findViewById(R.id.store_item_detail_publisher);
        if (mItem.getTotalQuestionCount() != null && mItem.getTotalQuestionCount().length() > 0) {
            publisher.setText(mItem.getPublisher() + "\n" + getString(R.string.question_count, mItem.getTotalQuestionCount()));
        } else {
            publisher.setText(mItem.getPublisher());
        }
        GlideApp.with(this).load(mItem.getThumbnailUrl()).error(R.drawable.bg_course_cover)
                .into((ImageView) findViewById(R.id.store_item_thumbnail));

        String symbol = SessionUtility.getInstance(this).getCurrencySymbol();
        if (symbol.isEmpty()) {
            symbol = getString(R.string.currency_symbol);
        }
        Button buy = (Button) findViewById(R.id.store_item_buy_button);
        TextView mrp = (TextView) findViewById(R.id.store_item_detail_mrp);
        // "0" as price or MRP means free: the button adds the item to the library.
        if (mItem.getPrice().equals("0") || mItem.getMrp().equals("0")) {
            buy.setText(getString(R.string.ADD));
        } else {
            buy.setText(getString(R.string.buy_button_lable, symbol, mItem.getPrice()));
            if (Double.parseDouble(mItem.getDiscount()) > 0) {
                mrp.setText(symbol + mItem.getMrp() + " (" + Math.round(Double.parseDouble(mItem.getDiscount())) + "% off)");
                mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCartUtil.addProductToCart(mItem, StoreBookDetailActivity.this, true);
            }
        });
        showPages();
    }

    /** An eBook: sample and contents buttons, and the description below. */
    protected void showPages() {
        if (mItem.isSample()) {
            View preview = findViewById(R.id.store_item_preview_button);
            preview.setVisibility(View.VISIBLE);
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent bookIntent = new Intent(StoreBookDetailActivity.this, mItem.getBookType().equals("fixed")
                            ? FixedFormatReaderActivity.class : mItem.getBookType().equals("pdf") ? PdfReaderActivity.class : ReflowReaderActivity.class);
                    bookIntent.putExtra("BOOK_ID_EXIST", mItem.getBookIdExist());
                    bookIntent.putExtra("BOOK_TITLE", mItem.getTitle());
                    bookIntent.putExtra("BOOK_DOWNLOAD_FLAG", false);
                    bookIntent.putExtra("IS_SAMPLE", true);
                    bookIntent.putExtra("BOOK_WEB_URL", mItem.getWebUrlId());
                    startActivity(bookIntent);
                }
            });
        }
        View toc = findViewById(R.id.store_item_toc_button);
        toc.setVisibility(View.VISIBLE);
        toc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tocIntent = new Intent(StoreBookDetailActivity.this, StoreBookTocDetailActivity.class);
                tocIntent.putExtra("BOOK_ID", mItem.getBookId());
                tocIntent.putExtra("BOOK_TITLE", mItem.getTitle());
                startActivity(tocIntent);
            }
        });
        showDescription();
    }

    /** The description fragment for this item's type under the header. */
    protected void showDescription() {
        findViewById(R.id.store_item_description_container).setVisibility(View.VISIBLE);
        if (getSupportFragmentManager().findFragmentById(R.id.store_item_description_container) == null) {
            StoreItemDescriptionFragment fragment = new StoreItemDescriptionFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", getItemType());
            args.putString("ITEM_WEB_URL", mWebUrl);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.store_item_description_container, fragment).commit();
        }
    }

    /** More data to read in the background once the item is known (a package's contents). */
    protected void loadMore() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** GET <books|assessments|packages|videos>/description/<id> → data[0]. */
    private class LoadItemTask extends AsyncTask<String, Void, BookEntity> {

        @Override
        protected BookEntity doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> map = new HashMap<>();
            if (mCountryCode != null) {
                map.put("country", mCountryCode);
            }
            String path = getItemType().equals("eBooks") ? "books" : getItemType();
            try {
                response = ApiClient.doGetRequest(path + "/description/" + URLEncoder.encode(params[0], "UTF-8"), map);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    mItem = Utility.parseProductResponse(new JSONObject(response.getResponse())
                            .getJSONArray("data").getJSONObject(0), getItemType(), mCountryCode);
                    loadMore();
                    return mItem;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BookEntity result) {
            mProgressBar.setVisibility(View.GONE);
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (result != null) {
                showItem();
            } else {
                Toast.makeText(StoreBookDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
