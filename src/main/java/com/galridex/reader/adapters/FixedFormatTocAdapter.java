package com.galridex.reader.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.customviews.treeviews.AbstractTreeViewAdapter;
import com.galridex.reader.customviews.treeviews.TreeNodeInfo;
import com.galridex.reader.customviews.treeviews.TreeStateManager;

import java.util.HashMap;
import java.util.Set;

/**
 * Table of contents of the PDF and reflow readers. Each node maps to "sectionId#label": rows show
 * the label, the section being read is shown in bold, and in sample mode the entries outside the
 * sample are greyed. A tap on an entry with children expands or collapses it; a tap on a leaf goes
 * to its section (a reflow sub-entry to its chapter's page).
 */
public class FixedFormatTocAdapter extends AbstractTreeViewAdapter<Long> {

    public static String currentSectionId;

    private final HashMap<Long, String> tocList;
    private final String readerType;
    private TocClickListener mTocClickListener;

    public interface TocClickListener {
        void onTocItemClicked(String sectionId);

        void hideTocPanel(String sectionId);

        boolean checkForSampleSectionId(String sectionId);
    }

    public FixedFormatTocAdapter(Activity activity, Set<Long> selected, TreeStateManager<Long> manager, int numberOfLevels, HashMap<Long, String> toc, String readerType) {
        super(activity, manager, numberOfLevels);
        this.tocList = toc;
        this.readerType = readerType;
    }

    public void setTocClickListener(TocClickListener listener) {
        mTocClickListener = listener;
    }

    private boolean isSample() {
        return "pdf".equals(readerType) ? PdfReaderActivity.isSample : ReflowReaderActivity.isSample;
    }

    @Override
    public View getNewChildView(TreeNodeInfo<Long> treeNodeInfo) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.toc_list_group, null);
        return updateView(view, treeNodeInfo);
    }

    @Override
    public View updateView(View view, TreeNodeInfo<Long> treeNodeInfo) {
        RelativeLayout viewLayout = (RelativeLayout) view;
        TextView title = viewLayout.findViewById(R.id.headerTitle);
        String[] entry = tocList.get(treeNodeInfo.getId()).split("#", 2);
        title.setText(entry[1]);
        boolean inSample = !isSample() || mTocClickListener == null || mTocClickListener.checkForSampleSectionId(entry[0]);
        title.setTextColor(getActivity().getResources().getColor(inSample ? R.color.black : R.color.light_black));
        title.setTypeface(null, entry[0].equals(currentSectionId) ? Typeface.BOLD : Typeface.NORMAL);
        return viewLayout;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        TreeNodeInfo<Long> info = getManager().getNodeInfo((Long) id);
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        } else if (mTocClickListener != null) {
            String sectionId = tocList.get((Long) id).split("#", 2)[0];
            currentSectionId = sectionId;
            if ("reflow".equals(readerType) && info.getLevel() > 0) {
                // A sub-entry is a paragraph of its top-level chapter's page.
                Long chapter = (Long) id;
                while (getManager().getParent(chapter) != null) {
                    chapter = getManager().getParent(chapter);
                }
                mTocClickListener.hideTocPanel(tocList.get(chapter).split("#", 2)[0]);
            } else {
                mTocClickListener.onTocItemClicked(sectionId);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        return getTreeId(position);
    }
}
