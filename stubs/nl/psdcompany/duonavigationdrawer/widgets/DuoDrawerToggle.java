/*
 * Stand-in for DuoDrawerToggle of the duo-navigation-drawer library, which no registry serves.
 * A small working replacement: the support ActionBarDrawerToggle over a DuoDrawerLayout, so the
 * toolbar's navigation icon opens and closes the menu and follows the drawer's slide.
 */
package nl.psdcompany.duonavigationdrawer.widgets;

import android.app.Activity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout;

public class DuoDrawerToggle extends ActionBarDrawerToggle {

    public DuoDrawerToggle(Activity activity, DuoDrawerLayout drawerLayout, Toolbar toolbar,
                           int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
