/*
 * Stand-in for DuoDrawerLayout of the duo-navigation-drawer library, which no registry serves.
 * A small working replacement built on the support DrawerLayout: the first child is the content,
 * a child with layout_gravity="start" is the menu that slides in from the left. It adds the
 * no-argument open/close/isOpen calls of the library on top of DrawerLayout's own lock mode and
 * listener.
 */
package nl.psdcompany.duonavigationdrawer.views;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class DuoDrawerLayout extends DrawerLayout {

    public DuoDrawerLayout(Context context) {
        super(context);
    }

    public DuoDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DuoDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isDrawerOpen() {
        return isDrawerOpen(GravityCompat.START);
    }

    public void openDrawer() {
        openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        closeDrawer(GravityCompat.START);
    }
}
