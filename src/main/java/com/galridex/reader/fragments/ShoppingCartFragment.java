/*
 * Holds the shopping cart as an in-memory list of order entities and shows it in a dialog with a
 * list, an item count and checkout controls. Other code reaches the cart through the static
 * getInstance, adds items with addItemToCart and reads or clears them. The dialog's OrderAdapter
 * draws the same list and removes entries through a popup menu on each row. onAttach keeps the
 * static instance pointing at the attached copy and carries its items over. Checkout opens billing
 * for a logged-in session, or otherwise sends the user to login with a flag marking a waiting
 * cart.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class ShoppingCartFragment extends DialogFragment {
    /**
     * The single shared instance behind getInstance; onAttach replaces it whenever another copy is
     * attached.
     */
    private static ShoppingCartFragment mInstance;

    /**
     * The cart contents and the only store of items. The adapter rows and the public accessors
     * share this list, and onAttach hands it over between instances.
     */
    private ArrayList<ShoppingCartOrderEntity> mOrderList = new ArrayList<ShoppingCartOrderEntity>();
    /**
     * Prefix shown before prices. onCreateView fills it from the session and falls back to a
     * string resource when the session has none.
     */
    private String mCurrencySymbol = "";

    private Context mContext;
    private LayoutInflater mInflater;
    public OrderAdapter mAdapter;
    SessionUtility session;
    /**
     * Chooses between the course row layout and the general row layout in getView; it stays true
     * until onCreateView computes it.
     */
    private boolean isCoursePlatform = true;

    ListView shoppingCartOrdersListView;
    TextView cartCountTextview;

    private GlideRequests mGlideRequests;

    public ShoppingCartFragment() {
    }

    /**
     * Creates the shared instance on first use. Synchronization stops two threads calling at once
     * from creating two carts, and both paths return the same field.
     */
    public static synchronized ShoppingCartFragment getInstance() {

        if (mInstance == null) {
            mInstance = new ShoppingCartFragment();
            return mInstance;
        }

        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces the shared instance with whichever copy was attached, so a copy rebuilt by the
        // system takes over getInstance and keeps the items of the copy it replaces.
        if (mInstance != null && mInstance != this) {
            mOrderList = mInstance.mOrderList;
        }
        mInstance = this;
    }

    //Method to retrieve selected items
    public ArrayList<ShoppingCartOrderEntity> getCartItems() {
        return mOrderList;
    }

    /**
     * Empties the list in place. The adapter of an open dialog is not notified, so a visible list
     * refreshes only when its adapter is set or rebuilt.
     */
    public void clearCart() {
        mOrderList.clear();
    }

    public boolean isCartEmpty() {
        return mOrderList.size() == 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shoppinng_cart_fragment, container, false);
        // The inflater and context come from the dialog so rows use the dialog's themed context.
        // getDialog must be non-null here, which holds when the fragment is shown as a dialog.
        mInflater = LayoutInflater.from(getDialog().getContext());
        mContext = getDialog().getContext();
        session = SessionUtility.getInstance(mContext);
        String packageName = getResources().getString(R.string.packageName);
        // The course layout is used when the session says so or when the package-name resource
        // contains a fixed marker string.
        isCoursePlatform = session.isCoursePlatform() || packageName.contains("suraasa");
        mCurrencySymbol = session.getCurrencySymbol();
        // An empty symbol from the session means none was stored, so the app's default currency
        // resource is used instead.
        if(mCurrencySymbol.isEmpty()) mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
        mGlideRequests = GlideApp.with(mContext);

        // Hides the dialog title bar and stops outside taps from closing the cart, so the dialog
        // closes only through its own buttons.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        ImageView closeButton = v.findViewById(R.id.close_cart_dialog);
        cartCountTextview = v.findViewById(R.id.cart_count_textview);
        shoppingCartOrdersListView = (v.findViewById(R.id.shopping_cart_orders_listview));

        Button continueShoppingBtn = v.findViewById(R.id.btn_continue_shopping);
        Button checkoutBtn = v.findViewById(R.id.btn_checkout);

        // The count text is set once here from the list size; after that only the remove handler
        // updates it.
        cartCountTextview.setText(getString(R.string.cart_item_count, mOrderList.size()));
        mAdapter = new OrderAdapter();
        shoppingCartOrdersListView.setAdapter(mAdapter);

        continueShoppingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        checkoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the dialog before navigating; the session check then decides the
                // destination.
                getDialog().dismiss();
                if (session.isLoggedIn()) {
                    Intent checkoutIntent = new Intent(getDialog().getOwnerActivity(), BillingDetailsActivity.class);
                    startActivity(checkoutIntent);
                } else {
                    Toast.makeText(mContext, getString(R.string.login_alert_on_checkout), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(mContext, LoginScreenActivity.class);
                    // Marks the login request as coming from a filled cart and sets the shared
                    // home-screen restart flag before starting login.
                    intent.putExtra("IS_CART_READY", "true");
                    Utility.mRestartHomeScreen = true;
                    mContext.startActivity(intent);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references tied to the view and context when the view is torn down, because the
        // static instance outlives its views. The order list itself is kept.
        mContext = null;
        mInflater = null;
        mGlideRequests = null;
        shoppingCartOrdersListView = null;
        cartCountTextview = null;
    }

    /**
     * Builds one entity from the given fields and appends it. Nothing checks for an item already
     * in the cart, so adding the same id twice gives two rows. Prices stay strings until getView
     * parses the discount.
     */
    public void addItemToCart(String itemJsonObject, String discount, String imageSrc, String itemName, String mrp, String subTotal, String itemId, String itemType) {
        ShoppingCartOrderEntity itemEntity = new ShoppingCartOrderEntity();
        itemEntity.setItemJsonObject(itemJsonObject);
        itemEntity.setDiscount(discount);
        itemEntity.setImageSrc(imageSrc);
        itemEntity.setItemName(itemName);
        itemEntity.setMrp(mrp);
        itemEntity.setSubTotal(subTotal);
        itemEntity.setItemId(itemId);
        itemEntity.setItemType(itemType);
        mOrderList.add(itemEntity);
    }

    public class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOrderList.size();
        }

        @Override
        public ShoppingCartOrderEntity getItem(int i) {
            return mOrderList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when an item above is removed.
            return i;
        }

        class ViewHolder {
            TextView itemNameTextView;
            TextView mrpTextView;
            TextView discountTextView;
            TextView subTotalTextView;
            ImageView thumbnail;
            ImageView overFlowMenuImageView;

            ViewHolder(View v) {
                itemNameTextView = (TextView) v.findViewById(R.id.order_item_name);
                mrpTextView = v.findViewById(R.id.order_item_mrp);
                discountTextView = v.findViewById(R.id.order_item_discount);
                subTotalTextView = v.findViewById(R.id.order_item_subtotal);
                thumbnail = (ImageView) v.findViewById(R.id.order_item_image);
                overFlowMenuImageView = (ImageView) v.findViewById(R.id.order_item_remove_image);
            }
        }

        /**
         * Reuses recycled rows through the ViewHolder kept in the view's tag, and inflates a new
         * row only when none is offered.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            if (view == null) {
                if(isCoursePlatform)  view = mInflater.inflate(R.layout.shopping_cart_order_course_item, null);
                else view = mInflater.inflate(R.layout.shopping_cart_order_item, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.itemNameTextView.setText(mOrderList.get(i).getItemName());
            // Both branches below overwrite this text, so the MRP shown is the currency symbol
            // followed by the raw MRP string.
            viewHolder.mrpTextView.setText(getString(R.string.mrp, mOrderList.get(i).getMrp()));
            // The discount string is parsed as a number. For example, "12.6" rounds to 13 and
            // shows " (13% off)" beside a struck-through MRP. A discount of zero or less removes
            // the strike and clears the label.
            if (Double.parseDouble(mOrderList.get(i).getDiscount()) > 0) {
                viewHolder.mrpTextView.setText(mCurrencySymbol + mOrderList.get(i).getMrp());
                viewHolder.mrpTextView.setPaintFlags(viewHolder.mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.discountTextView.setText(" (" + Math.round(Double.parseDouble(mOrderList.get(i).getDiscount()))  + "% off)");
            } else {

                viewHolder.mrpTextView.setText(mCurrencySymbol + mOrderList.get(i).getMrp());
                // Clearing the flag matters because rows are recycled; a row that last showed a
                // discounted item would otherwise keep its strike-through.
                viewHolder.mrpTextView.setPaintFlags(viewHolder.mrpTextView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                viewHolder.discountTextView.setText("");
            }
            viewHolder.subTotalTextView.setText(getString(R.string.sub_total, mOrderList.get(i).getSubTotal()));
            // Stores the row position on the icon so the touch handler reads the position of the
            // row it is bound to at touch time.
            viewHolder.overFlowMenuImageView.setTag(i);
            // Uses a touch listener rather than a click listener; only the lifting of the finger
            // opens the menu, so one tap opens one menu.
            viewHolder.overFlowMenuImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consumes and ignores every event other than the finger lifting.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    final int pos = (int) view.getTag();
                    PopupMenu pMenu = new PopupMenu(mContext, view);
                    MenuInflater menuInflater = pMenu.getMenuInflater();
                    menuInflater.inflate(R.menu.overflow_menu_remove_item_from_cart, pMenu.getMenu());
                    pMenu.show();
                    pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Removes the item at the position read at touch time. For example,
                            // removing position 1 of 3 leaves 2 items; the count text updates, and
                            // setting the adapter again redraws every row with its new position.
                            // Removing the last item dismisses the dialog with a toast instead.
                            mOrderList.remove(pos);
                            if(mOrderList.size() > 0) {
                                cartCountTextview.setText(getString(R.string.cart_item_count, mOrderList.size()));
                                shoppingCartOrdersListView.setAdapter(mAdapter);
                            }
                            else {
                                getDialog().dismiss();
                                Toast.makeText(mContext, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                            }
                            // Asks the owner activity to rebuild its options menu after every
                            // removal, whether or not the dialog closed.
                            getDialog().getOwnerActivity().invalidateOptionsMenu();
                            return false;
                        }
                    });
                    return false;
                }
            });

            // Glide loads the thumbnail. A null source shows the fallback cover and a failed load
            // shows the error cover; both are the same no-cover drawable.
            mGlideRequests.load(mOrderList.get(i).getImageSrc())
                    .fallback(R.drawable.no_cover)
                    .error(R.drawable.no_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.thumbnail);
            return view;
        }
    }
}
