/*
 * Shows a user's bookmarks in a RecyclerView, each row with its selected text and creation date.
 * Tapping a row hands the entity to the listener. The delete button starts a background POST that
 * deletes the activity by id, with a blocking progress dialog while it runs. On a 200 response the
 * row is removed, the listener is told of the removal and whether the list is now empty, and a
 * Toast confirms it; any other outcome shows the error message.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnnotationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list by reference, so a successful removal also changes the caller's
     * list.
     */
    private ArrayList<BookmarkEntity> mDataList;
    private Context mContext;
    private RemoveBookMark mRemoveBookMark;
    /**
     * Created on the first deletion and set to null after it is dismissed, so the next deletion
     * builds a new one.
     */
    public ProgressDialog progressDialog;
    boolean isReflowReader = false;

    private final OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(BookmarkEntity annotation);

        /**
         * Called with the deleted bookmark's id after a successful removal.
         */
        void onBookmarkDeleted(String annotationId);

        /**
         * Called right after a row is removed, so the host can react when the list becomes empty.
         */
        void checkEmptyDataList();
    }

    public AnnotationAdapter(Context context, ArrayList<BookmarkEntity> bookMarkList, OnItemClickListener listener) {
        mDataList = bookMarkList;
        this.mContext = context;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.annotation_item_view, parent, false);

        ItemViewHolder holder = new ItemViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        final BookmarkEntity bookmarkEntity = mDataList.get(pos);

        viewHolder.mAnnotationText.setText(bookmarkEntity.getSelectedText());
        viewHolder.mDateTextView.setText(bookmarkEntity.getCreatedDate());

        viewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured at bind time; that index is what gets removed when
                // the request succeeds.
                removeBookMark(bookmarkEntity.getId(), pos);
            }
        });
        viewHolder.bind(bookmarkEntity, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void updateEntries(ArrayList<BookmarkEntity> bookmarkEntries) {
        // A null or empty list is ignored and the current rows stay; otherwise the reference is
        // replaced and every row is rebound.
        if (bookmarkEntries != null && bookmarkEntries.size() > 0) {
            mDataList = bookmarkEntries;
            notifyDataSetChanged();
        }
    }

    private void removeBookMark(String bookMarkId, int pos) {
        // Cancelling an earlier deletion means its onPostExecute does not run, so only the latest
        // delete updates the list. The thread-pool executor runs it without queuing behind other
        // AsyncTasks.
        if (mRemoveBookMark != null) {
            mRemoveBookMark.cancel(true);
        }
        mRemoveBookMark = new RemoveBookMark(pos);
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookMarkId);
    }

    private class RemoveBookMark extends AsyncTask<String, Void, String> {

        String bookMarkId;
        int position;

        public RemoveBookMark(int pos) {
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancellable by back or outside touch, so the user waits for the request to end.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Removing bookmark...");
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Defaults to NULL_STATUS_CODE, so a thrown exception leaves a non-200 status and the
            // result "false".
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap();
            bookMarkId = params[0];
            try {
                serviceResponse = ApiClient.doPostRequest("activities/" + params[0] + "/delete", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String result = "false";
            if (serviceResponse.getStatusCode() == 200) {
                result = "true";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing() && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On success the row at the stored position is removed, the listener is told, and the
            // whole list is rebound.
            if (result.equalsIgnoreCase("true")) {
                mDataList.remove(position);
                mListener.checkEmptyDataList();
                mListener.onBookmarkDeleted(bookMarkId);
                notifyDataSetChanged();
                Toast.makeText(mContext, "Bookmark removed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.error_message)
                        , Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView mItemIconImageView;
        private TextView mAnnotationText;
        private TextView mDateTextView;
        private Button mDeleteButton;

        public ItemViewHolder(View view) {
            super(view);

            mItemIconImageView = (ImageView) view.findViewById(R.id.annotation_icon);
            mAnnotationText = (TextView) view.findViewById(R.id.annotation_text);
            mDateTextView = (TextView) view.findViewById(R.id.annotation_date);
            mDeleteButton = (Button) view.findViewById(R.id.annotation_delete_btn);
        }

        public void bind(final BookmarkEntity item, final OnItemClickListener listener) {
            // The whole row forwards taps on the bookmark to the listener; the delete button has
            // its own handler.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
