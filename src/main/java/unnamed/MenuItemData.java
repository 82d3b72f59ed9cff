/*
 * An immutable pair of a row title and a drawable resource id that FabMenu shows together.
 */
package unnamed;

/**
 * One entry of the floating-button menu: its title and icon.
 */
public class MenuItemData {
    public final String title;
    public final int iconRes;

    public MenuItemData(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
