/*
 * Builds a black, full-screen image view in code, reads the gallery JSON from the launch intent
 * and loads the chosen image's URL in the background; a gallery that cannot be read closes the
 * activity.
 */
package cz.galrirex.inewshd;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;

import de.zalrevex.inews.util.LogUtils;

/**
 * Shows one gallery image full screen. Extras: data (JSON array of MediaNode.toJson() objects)
 * and gal_index (the image to show).
 */
public class ImageViewActivity extends Activity {

    public ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        setContentView(imageView);

        try {
            JSONArray data = new JSONArray(getIntent().getStringExtra("data"));
            // Without gal_index the first image is shown; an index outside the array throws
            // JSONException, which finishes the activity.
            String url = data.getJSONObject(getIntent().getIntExtra("gal_index", 0)).getString("url");
            imageView.setContentDescription(url);
            new ImageLoadingTask(imageView, -1).executeNowOrLater(url);
        } catch (JSONException e) {
            LogUtils.e(e);
            finish();
        }
    }
}
