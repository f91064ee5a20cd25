/*
 * A popup menu that always shows its items' icons, built on a MenuBuilder and shown through a
 * MenuPopupHelper anchored to a view. Items are added by inflate or through getMenu. Item
 * selection reaches the optional click listener through onMenuItemSelected, each close reaches the
 * optional dismiss listener, and submenus open in their own popup on the same anchor.
 */
package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;

/**
 * A popup menu which shows the icons of its items.
 */
public class IconizedMenu implements MenuBuilder.Callback, MenuPresenter.Callback {

  private Context mContext;
  private MenuBuilder mMenu;
  private View mAnchor;
  private MenuPopupHelper mPopup;

  private OnMenuItemClickListener mMenuItemClickListener;
  private OnDismissListener mDismissListener;

  public IconizedMenu(Context context, View anchor) {
    mContext = context;
    mMenu = new MenuBuilder(context);
    mMenu.setCallback(this);
    mAnchor = anchor;
    mPopup = new MenuPopupHelper(context, mMenu, anchor);
    // Forces icons to be drawn next to item titles in the popup.
    mPopup.setForceShowIcon(true);
    // Routes close and submenu events to this object's onCloseMenu and onOpenSubMenu.
    mPopup.setPresenterCallback(this);

  }

  public Menu getMenu() {
    return mMenu;
  }

  /**
   * A new inflater is created on each call.
   */
  public MenuInflater getMenuInflater() {
    return new SupportMenuInflater(mContext);
  }

  public void inflate(int menuRes) {
    // The cast holds because getMenuInflater always returns a SupportMenuInflater.
    SupportMenuInflater inflater = (SupportMenuInflater) getMenuInflater();
    inflater.inflate(menuRes, mMenu);
  }

  public void show() { mPopup.show(); }

  public void dismiss() {
    mPopup.dismiss();
  }

  public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
    mMenuItemClickListener = listener;
  }

  public void setOnDismissListener(OnDismissListener listener) {
    mDismissListener = listener;
  }

  @Override
  public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
    // Returning false when no listener is set reports the item as not handled.
    if (mMenuItemClickListener != null) {
      return mMenuItemClickListener.onMenuItemClick(item);
    }

    return false;
  }

  @Override
  public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
      // Fires on every close callback from the presenter, whatever the value of
      // allMenusAreClosing.
      if (mDismissListener != null) mDismissListener.onDismiss(this);
  }

  @Override
  public boolean onOpenSubMenu(MenuBuilder subMenu) {
    // A null submenu is reported as not handled. A submenu with no visible items is reported as
    // handled without showing anything.
    if (subMenu == null) {
      return false;
    }
    if (!subMenu.hasVisibleItems()) {
      return true;
    }
    // The submenu popup does not force icons, unlike the main popup.
    MenuPopupHelper subPopup = new MenuPopupHelper(mContext, subMenu, mAnchor);
    subPopup.show();
    return true;
  }

  public void onCloseSubMenu(SubMenuBuilder menu) {
  }

  @Override
  public void onMenuModeChange(MenuBuilder menu) {
  }

  public interface OnMenuItemClickListener {
    public boolean onMenuItemClick(MenuItem item);
  }

  public interface OnDismissListener {
    public void onDismiss(IconizedMenu menu);
  }

}
