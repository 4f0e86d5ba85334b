/*
 * Holds one drawer entry's icon resource id and its title text.
 */
package app.ui;

public class DrawerItem {
    public int icon;
    public String title;

    public DrawerItem(int iconRes, String titleText) {
        icon = iconRes;
        title = titleText;
    }
}
