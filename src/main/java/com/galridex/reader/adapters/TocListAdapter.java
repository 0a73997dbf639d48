/*
 * Renders a book's table of contents as a tree. Each node id keys into tocList for its label, and
 * rows are inflated from toc_list_group and refilled by updateView. Taps expand or collapse only
 * nodes that have children.
 */
package com.galridex.reader.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreBookTocDetailActivity;
import com.galridex.reader.customviews.treeviews.AbstractTreeViewAdapter;
import com.galridex.reader.customviews.treeviews.TreeNodeInfo;
import com.galridex.reader.customviews.treeviews.TreeStateManager;

import java.util.HashMap;
import java.util.Map;

public class TocListAdapter extends AbstractTreeViewAdapter<Long> {

	/**
	 * Values are "#"-separated strings; only the second piece is shown, so "x#Intro#y" displays
	 * "Intro".
	 */
	private Map<Long, String> tocList = null;
	private StoreBookTocDetailActivity mActivity;


	public TocListAdapter(StoreBookTocDetailActivity activity,  TreeStateManager<Long> manager, int numberOfLevels,HashMap<Long,String> toc) {
		super(activity, manager, numberOfLevels);
		tocList = toc;
		mActivity=activity;
	}

	@Override
	public View getNewChildView(TreeNodeInfo<Long> treeNodeInfo) {


		// Inflated without a parent; the base adapter places the returned row.
		final RelativeLayout viewLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.toc_list_group, null);

		return updateView(viewLayout, treeNodeInfo);

	}

	@Override
	public RelativeLayout updateView(View view, TreeNodeInfo<Long> treeNodeInfo) {

		final RelativeLayout viewLayout = (RelativeLayout) view;

		final TextView nameTextView = (TextView) viewLayout.findViewById(R.id.headerTitle);

		long treeID = treeNodeInfo.getId();
		String title = tocList.get(treeID);
		// Every node id must be in tocList and its value must contain "#", or this line throws.
		nameTextView.setText(title.split("#")[1]);
		nameTextView.setTextColor(mActivity.getResources().getColor(R.color.light_black));

		return viewLayout;

	}

	@Override
	public void handleItemClick(View view, Object id) {
		Long l = (Long) id;
		// Taps on leaf nodes are ignored, and the base class click handling runs only for nodes
		// with children.
		if (getManager().getNodeInfo(l).isWithChildren()) { // expand / collapse only if TreeNode is with children
			super.handleItemClick(view, id);
		}


	}

	@Override
	public long getItemId(int position) {
		// Maps the list position to the tree node id through the base class, so item ids are node
		// ids.
		return getTreeId(position);
	}
}
