/*
 * Checks how AspectRatioImageView measures itself, using a ShapeDrawable with an intrinsic size of
 * 200 by 100 (a 2:1 aspect). Both tests set an EXACTLY width of 300 and an UNSPECIFIED height, as
 * a vertical scroll container would. One test sets a height ratio and a parent id that none of the
 * view's ancestors carry. The other adjusts only the height and checks that the given width is
 * kept.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The album cover's measuring: the drawable's aspect within the space it is given. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void anUnboundedHeightFollowsTheWidthWhenNoAncestorHasTheId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The parentId points at an id that the activity's plain content layout never has, so the
        // view must fall back when the ancestor search finds nothing.
        AspectRatioImageView cover = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .build());
        // The drawable's intrinsic size sets the aspect that measuring works from.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        cover.setImageDrawable(image);
        // in a window, so the walk up the ancestors reaches the root
        activity.setContentView(cover);

        // as in a scroll container
        cover.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(300, cover.getMeasuredWidth());
        // 300 wide times 100/200 gives 150, which here is the same as 300 times the 0.5 ratio.
        assertEquals(150, cover.getMeasuredHeight());
    }

    @Test
    public void aWidthFromAnUnboundedHeightKeepsTheGivenWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView cover = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height")
                .build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        cover.setImageDrawable(image);

        // as in a vertical scroll container
        cover.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // With only height listed in adjust, an unbounded height must not make the view change the
        // exact width of 300.
        assertEquals(300, cover.getMeasuredWidth());
    }
}
