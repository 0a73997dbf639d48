/*
 * Handles the store's buy action for an item. overflowMenuItemClicked shows a popup whose first
 * entry reads "Add To Library" or "Buy" with the price, and its buy entry calls addProductToCart.
 * That method treats an item whose price or MRP is the string "0" as free: a logged-in user gets
 * it added through the AddProductToLibrary task, and other users get a dialog offering login or
 * sign-up. Paid items go into the shared ShoppingCartFragment, at most once per book id, and the
 * cart dialog is then shown.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;

public class ShoppingCartUtil {
    /**
     * mContext must be an Activity, since the click handler casts it to call
     * invalidateOptionsMenu.
     */
    public static void overflowMenuItemClicked(final BookEntity book, final Context mContext,
                                               final boolean isFromItemDetailPage, View view, String buyLabel) {
        PopupMenu popup = new PopupMenu(mContext, view, Gravity.CENTER);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.overflow_menu_store, popup.getMenu());
        // Prices are compared as strings, so "0" counts as free while "0.00" does not; with
        // buyLabel "eBook" and price "199", the title becomes "Buy eBook 199". The title is set on
        // menu position 0 whatever that item's id is.
        if(book.getPrice().equals("0")||book.getMrp().equals("0"))
            popup.getMenu().getItem(0).setTitle("Add To Library");
        else
            popup.getMenu().getItem(0).setTitle("Buy "+buyLabel+" "+book.getPrice());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_store_buy:
                        ShoppingCartUtil.addProductToCart(book, mContext, isFromItemDetailPage);
                        ((Activity) mContext).invalidateOptionsMenu();
                        break;
                }
                // Returning false leaves every click unconsumed, including the buy entry.
                return false;
            }
        });
    }

    /**
     * A null book does nothing. For paid items mContext must be a FragmentActivity, because the
     * cart dialog is shown through its support fragment manager.
     */
    public static void addProductToCart(final BookEntity book, final Context mContext, final boolean isFromItemDetailPage) {
        if (null == book) {
            return;
        }
        if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
            // Free item
            if (SessionUtility.getInstance(mContext).isLoggedIn()) {
                // Logged in
                AddProductToLibrary.itemId = book.getBookId();
                // The item id and label reach the task through static fields of
                // AddProductToLibrary, assigned here before the task is created; eBooks,
                // assessments, videos and packages each get their own label.
                if (book.getProductType().equals("eBooks")) {
                    AddProductToLibrary.itemLabel = "addBook";
                } else if (book.getProductType().equals("assessments")) {
                    AddProductToLibrary.itemLabel = "addAssessment";
                } else if (book.getProductType().equals("videos")) {
                    AddProductToLibrary.itemLabel = "addVideo";
                } else if (book.getProductType().equals("packages")) {
                    AddProductToLibrary.itemLabel = "addPackage";
                }
                // Checked after the chain above, so "courses" and the singular "package" both end
                // as "addCourse", while "packages" keeps "addPackage". A type matched by neither
                // leaves itemLabel with whatever value it already held.
                if (book.getProductType().equals("courses") || book.getProductType().equals("package")) {
                    AddProductToLibrary.itemLabel = "addCourse";
                }
                ApplicationLevel appLevel = ApplicationLevel.getInstance();
                // The task's second argument is false when a non-empty session id is present, and
                // true otherwise.
                if (appLevel.getSessionId() != null && !appLevel.getSessionId().isEmpty()) {
                    new AddProductToLibrary(mContext, false).execute();
                } else {
                    new AddProductToLibrary(mContext, true).execute();
                }
            } else {
                // The dialog title stays empty for a product type not listed below.
                String itemAlert = "";
                if(book.getProductType().equals("eBooks")){
                    itemAlert = mContext.getString(R.string.add_book_to_library);
                }else if(book.getProductType().equals("assessments")){
                    itemAlert = mContext.getString(R.string.add_test_to_library);
                }else if(book.getProductType().equals("packages")){
                    itemAlert = mContext.getString(R.string.add_package_to_library);
                }else if(book.getProductType().equals("videos")){
                    itemAlert = mContext.getString(R.string.add_video_to_library);
                }else if(book.getProductType().equals("courses")){
                    itemAlert = mContext.getString(R.string.add_course_to_library);
                }
                new AlertDialog.Builder(mContext).setTitle(itemAlert)
                        .setMessage(mContext.getResources().getString(R.string.add_free_item_to_library_message))
                        .setCancelable(true)
                        .setNeutralButton(mContext.getString(R.string.login),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                        // Both buttons set this flag and start their screen with
                                        // the same extras; only the target activity differs.
                                        Utility.mRestartHomeScreen = true;
                                        Intent i = new Intent(
                                                mContext,
                                                LoginScreenActivity.class);
                                        // Passed as the string "false", not as a boolean, so the
                                        // receiver must read it as a string.
                                        i.putExtra("IS_CART_READY", "false");
                                        i.putExtra("BOOK_ENTITY_FLAG", isFromItemDetailPage);
                                        mContext.startActivity(i);
                                    }
                                })

                        .setNegativeButton(
                                mContext.getString(R.string.signup),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                        Utility.mRestartHomeScreen = true;
                                        Intent i = new Intent(
                                                mContext,
                                                UserSignUpActivity.class);
                                        i.putExtra("IS_CART_READY", "false");
                                        i.putExtra("BOOK_ENTITY_FLAG", isFromItemDetailPage);
                                        mContext.startActivity(i);
                                    }
                                }).show();
            }
        } else {
            // One shared cart fragment is used; if it is already added, for example while the cart
            // dialog is open, the call returns without adding the item or showing anything.
            ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();

            if (cartFragment.isAdded()) {
                return;
            }

            if (!cartFragment.isCartEmpty()) {
                // The cart item id is compared with the book id as strings; a match skips the add,
                // but the cart is still shown below.
                boolean putToCart = true;
                // check if cart has Item, if so, then don't add again
                for (ShoppingCartOrderEntity item : cartFragment.getCartItems()) {
                    if (item.getItemId().equals(book.getBookId())) {
                        putToCart = false;
                        break;
                    }
                }
                if (putToCart) {
                    cartFragment.addItemToCart(book.getBookJsonObject(),book.getDiscount(),book.getThumbnailUrl(),book.getTitle(),book.getMrp()
                            ,book.getPrice(),book.getBookId(),book.getProductType());

                }
            } else {
                // An empty cart cannot hold a duplicate, so the item is added without the check.
                cartFragment.addItemToCart(book.getBookJsonObject(),book.getDiscount(),book.getThumbnailUrl(),book.getTitle(),book.getMrp()
                        ,book.getPrice(),book.getBookId(),book.getProductType());
            }
            cartFragment.show(((FragmentActivity) mContext)
                            .getSupportFragmentManager(),
                    "Order Dialog Fragment");
        }
    }
}
