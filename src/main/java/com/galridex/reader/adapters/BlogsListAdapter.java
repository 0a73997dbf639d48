/*
 * Binds RSSItem entries into blog rows and builds a combined author/date line for each. When an
 * item has a cover, it loads the image through Glide from a URL on the organisation's domain.
 * refreshData swaps the backing list and redraws everything, and a tap passes the bound item to
 * the listener.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.utility.GlideApp;

import java.util.ArrayList;

/**
 * Rows of the blog lists: cover (when the blog has one, from the org website), title, author and
 * date, and the blog's short text. A tap hands the item to the listener.
 */
public class BlogsListAdapter extends RecyclerView.Adapter<BlogsListAdapter.BlogViewHolder> {

    private final Context mContext;
    private final OnItemClickListener mListener;
    /**
     * Replaced by refreshData; getItemCount and binding read whichever list is current.
     */
    private ArrayList<RSSItem> mItems;

    public BlogsListAdapter(Context context, ArrayList<RSSItem> items, OnItemClickListener listener) {
        mContext = context;
        mItems = items;
        mListener = listener;
    }

    public void refreshData(ArrayList<RSSItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public BlogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BlogViewHolder(LayoutInflater.from(mContext).inflate(R.layout.blog_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(BlogViewHolder holder, int position) {
        final RSSItem item = mItems.get(position);
        holder.title.setText(item.getTitle());
        // Null author or date become empty strings so the join below never prints "null".
        String author = item.getAuthor() == null ? "" : item.getAuthor();
        String date = item.getPubdate() == null ? "" : item.getPubdate();
        // The separator appears only when both parts are present. Author "A" and date "D" give "A
        // | D", "A" with no date gives "A", and neither gives an empty line.
        holder.authorDate.setText(author.isEmpty() || date.isEmpty() ? author + date : author + " | " + date);
        holder.description.setText(item.getDescription());
        // Visibility is set in both branches because rows are recycled, and a row that showed a
        // cover must hide it for an item without one.
        if (item.isCover()) {
            holder.cover.setVisibility(View.VISIBLE);
            // The URL is https, then the domain from the org_domain_name string, then
            // /blog/<id>/cover.
            String url = "https://" + mContext.getString(R.string.org_domain_name) + "/blog/" + item.getId() + "/cover";
            GlideApp.with(mContext).load(url).into(holder.cover);
        } else {
            holder.cover.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is this bind's final local, so a recycled row reports the item it currently
                // shows.
                mListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface OnItemClickListener {
        void onItemClick(RSSItem item);
    }

    static class BlogViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView authorDate;
        final TextView description;

        BlogViewHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.blog_cover);
            title = (TextView) view.findViewById(R.id.blog_title);
            authorDate = (TextView) view.findViewById(R.id.blog_author_date);
            description = (TextView) view.findViewById(R.id.blog_description);
        }
    }
}
