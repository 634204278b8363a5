/*
 * An ImageView subclass whose only constructor passes the context up.
 */
package de.zalrevex.inews.view;

import android.content.Context;
import android.widget.ImageView;

public class AutoCropImageView extends ImageView {

    public AutoCropImageView(Context context) {
        super(context);
    }
}
