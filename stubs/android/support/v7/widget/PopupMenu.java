package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's PopupMenu: the framework's PopupMenu does the work. */
public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }
}
