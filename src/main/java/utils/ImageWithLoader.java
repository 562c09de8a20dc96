/*
 * A frame that stacks a rounded image view, filling the frame, under a small centred progress
 * spinner. It loads remote images into that view and shows the spinner only while a load is
 * running. XML attributes choose a placeholder and a background; when the loader flag is off, they
 * also give a table-coloured background with rounded corners. The code-only constructor uses the
 * table colour without rounding. updateUserImage turns a relative path into a full address on
 * GameData.ipAdd before handing it to the shared Universal Image Loader instance.
 */
package utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prilalia.bangbang.game.R;

public class ImageWithLoader extends FrameLayout {
    RoundedImageView imageUser;
    ProgressBar prgBar;



    public ImageWithLoader(Context context) {
        super(context);
        initProgress(context);
    }

    public ImageWithLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initProgress(context, attrs);
    }

    public ImageWithLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initProgress(context, attrs);
    }

    public ProgressBar getPrgBar() {
        return prgBar;
    }

    public RoundedImageView getImageUser() {
        return imageUser;
    }

    /**
     * The "loader" attribute defaults to true, in which case the background resource is cleared
     * and the method returns before any corner radius is set. When it is false, the table colour
     * is used and the radius attribute, default 30, is scaled through
     * GamePreference.getScreenWidth. An android:background value replaces either background, and
     * the typed array is recycled on both paths.
     */
    void initProgress(Context context, AttributeSet attrs) {
        imageUser = new RoundedImageView(context);
        addView(imageUser, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        prgBar = new ProgressBar(context);
        addView(prgBar, new LayoutParams(GamePreference.getScreenWidth(25), GamePreference.getScreenWidth(25), Gravity.CENTER));
        prgBar.setVisibility(View.GONE);

        TypedArray attributes = context.obtainStyledAttributes(attrs,  R.styleable.ImageWithLoader);
        boolean isLoaderOrWithPlaceHolder = attributes.getBoolean(R.styleable.ImageWithLoader_loader, true);
        Drawable placeHolderImage = attributes.getDrawable(R.styleable.ImageWithLoader_srcPlaceholder);
        Drawable bgDrawble = attributes.getDrawable(R.styleable.ImageWithLoader_android_background);
        if (isLoaderOrWithPlaceHolder) {
            imageUser.setBackgroundResource(0);
        } else {
            imageUser.setBackgroundResource(R.color.table);
        }
        if (placeHolderImage != null) {
            imageUser.setImageDrawable(placeHolderImage);
        }
        if (bgDrawble != null) {
            imageUser.setBackground(bgDrawble);
        }
        imageUser.setScaleType(ImageView.ScaleType.FIT_XY);
        imageUser.setBorderWidth(0.0f);

        imageUser.setOval(false);
        if (isLoaderOrWithPlaceHolder) {
            attributes.recycle();
            return;
        }
        float radius = attributes.getDimension(R.styleable.ImageWithLoader_radius, 30.0f);
        attributes.recycle();
        imageUser.setCornerRadius(GamePreference.getScreenWidth(radius));
    }

    /**
     * For views built in code: table-coloured background, hidden spinner, and no attributes read.
     */
    void initProgress(Context context) {
        imageUser = new RoundedImageView(context);
        addView(imageUser, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        prgBar = new ProgressBar(context);
        addView(prgBar, new LayoutParams(GamePreference.getScreenWidth(25), GamePreference.getScreenWidth(25), Gravity.CENTER));
        imageUser.setBackgroundResource(R.color.table);
        prgBar.setVisibility(View.GONE);
    }

    /**
     * A value that is empty after trimming, or that does not start with "h" or "H", is treated as
     * a path and prefixed with GameData.ipAdd; any other value is used as a full address. Example:
     * " avatar.png " becomes ipAdd + "avatar.png".
     */
    public void updateUserImage(String imageId) {
        char[] imagechar;
        String imageurl;
        String objImage = imageId.trim();
        imagechar = objImage.toCharArray();
        if (imagechar.length <= 0 || (imagechar[0] != 'h' && imagechar[0] != 'H')) {
            imageurl = GameData.getInstance().ipAdd + objImage;
        } else {
            imageurl = objImage;
        }
        // The spinner appears when loading starts and is hidden on failure, completion or
        // cancellation.
        ImageLoader.getInstance().displayImage(imageurl, imageUser, GameData.getInstance().imageOptions, new ImageLoadingListener() {
            public void onLoadingStarted(String s, View view) {
                prgBar.setVisibility(View.VISIBLE);
            }

            public void onLoadingFailed(String s, View view, FailReason failReason) {
                prgBar.setVisibility(View.GONE);
            }

            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                prgBar.setVisibility(View.GONE);
            }

            public void onLoadingCancelled(String s, View view) {
                prgBar.setVisibility(View.GONE);
            }
        });
    }
}
