/*
 * Copies the toolbar's solid background colour onto the window's status bar.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.allevia.hamma.R;

/**
 * Gives the status bar the colour of the screen's toolbar.
 */
public class ToolbarStyle {

    public static void apply(Activity activity) {
        Drawable background = activity.findViewById(R.id.toolbar).getBackground();
        // Only a ColorDrawable has one colour to copy; any other background, or none at all,
        // leaves the status bar as it was.
        if (background instanceof ColorDrawable) {
            activity.getWindow().setStatusBarColor(((ColorDrawable) background).getColor());
        }
    }
}
