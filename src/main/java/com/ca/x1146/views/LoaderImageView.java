package com.ca.x1146.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ca.x1146.R;

/**
 *
 * LoaderImageView displays either an ImageView or a rotating spinner
 *
 * The image is the drawable named by the "image" attribute of the layout tag.
 */
public class LoaderImageView extends LinearLayout {

    /**
     * Displayed while loading
     */
    private ImageView mSpinner;
    
    /**
     * Displayed once loading is done
     */
    private ImageView mImage;

    private Context mContext; // Parent context

    // Spinner animation
    Animation mRotateAnimation;

    // Init via xml
    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attribute is read with a null namespace, so it must be written unprefixed in the
        // layout tag, and its value is a drawable name rather than a resource reference.
        String imageName = attrs.getAttributeValue(null, "image");
        instantiate(context, imageName);
    }

    // Init procedures
    private void instantiate(Context c, String imageName) {
        this.mContext = c;

        // Create main Image
        mImage = new ImageView(mContext);
        mImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The drawable is looked up by name in the app's own package, so the name must match a
        // file under drawable. Without a name the image stays empty.
        int resourceId = imageName == null ? 0 : getResources().getIdentifier(imageName, "drawable", c.getPackageName());
        if (resourceId != 0) { // 0 -> no resource
            mImage.setImageDrawable(getResources().getDrawable(resourceId));
        }

        // Create spinner
        mSpinner = new ImageView(mContext);
        mSpinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSpinner.setImageResource(R.mipmap.loading_gris);
        mSpinner.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Spinner rotation animation
        mRotateAnimation = new RotateAnimation(
                0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The linear interpolator and infinite repeat give a constant speed of one full turn every
        // 1000 ms, pivoting on the spinner's centre.
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setDuration(1000);

        // default value: nothing is visible
        hideAllDrawable();

        // Add views (spinner first, then main image)
        addView(this.mSpinner);
        // The spinner is added before the image, so it is the first child in the layout.
        addView(this.mImage);
    }

    
    /**
     * Display the main image and hide spinner
     */
    public void setImageDrawable() {
        // The animation is stopped, not just hidden, so it does not keep running on a view that is
        // gone.
        mSpinner.clearAnimation();
        mSpinner.setVisibility(GONE);
        mImage.setVisibility(VISIBLE);
    }

    /**
     * Display the spinner and hide image
     */
    public void setSpinnerDrawable() {
        // Each call restarts the rotation from 0 degrees.
        mSpinner.startAnimation(mRotateAnimation);
        mSpinner.setVisibility(VISIBLE);
        mImage.setVisibility(GONE);
    }

    /**
     * Hide both image and spinner (the spinner keeps its space)
     */
    public void hideAllDrawable(){
        mSpinner.clearAnimation();
        mSpinner.setVisibility(INVISIBLE);
        mImage.setVisibility(GONE);
    }


}
