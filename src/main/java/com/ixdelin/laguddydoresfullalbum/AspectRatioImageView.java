/*
 * Image view that sizes itself to its drawable's aspect ratio within the space its parent offers.
 * onMeasure first works out the largest content box from the measure specs minus padding, may
 * shrink that box to a fraction of a chosen ancestor's size, then takes one of four paths set by
 * the adjust flags: fit both axes inside the box, keep the width and derive the height, keep the
 * height and derive the width, or plain ImageView measuring. All settings are read from XML
 * attributes once, in the constructor.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

 public class AspectRatioImageView extends ImageView {
     /**
      * When set without adjustWidth, the incoming height spec is kept and the width is derived
      * from it.
      */
     private final boolean adjustHeight;
     /**
      * When set without adjustHeight, the incoming width spec is kept and the height is derived
      * from it.
      */
     private final boolean adjustWidth;
     /**
      * Fractions of the ancestor's size, both defaulting to 1.0; the ancestor lookup runs only
      * when at least one differs from 1.0.
      */
     private final double heightRatio;
     private final int parentId;
     private final double widthRatio;
     
     public AspectRatioImageView(Context context, AttributeSet attrs) {
         this(context, attrs, 0);
     }
     
     public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
         TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
         // The adjust attribute is a bit set read twice: 1 gives adjustWidth, 2 gives
         // adjustHeight, 3 gives both, and the default 0 gives neither.
         this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
         this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
         // NO_ID means no ancestor id was given, so the ancestor lookup below is skipped.
         this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
         this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
         this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
         // Every value is copied into the final fields before the TypedArray is recycled, because
         // it must not be read afterwards.
         a.recycle();
     }
     
     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
         int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
         int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
         int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
         // Padding is taken off the limits here and added back to the final exact sizes, so
         // scaling applies to the content area only.
         int horizontalPadding = getPaddingLeft() + getPaddingRight();
         int verticalPadding = getPaddingTop() + getPaddingBottom();
         // An unspecified axis, as in a scroll container, sets no bound.
         double maxWidth = (specModeWidth == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : specSizeWidth - horizontalPadding;
         double maxHeight = (specModeHeight == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : specSizeHeight - verticalPadding;
         // Limit the available space to a fraction of the referenced ancestor's size
         if (parentId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
             ViewParent p = getParent();
             // The walk ends at the root view; its parent is not a view.
             while (p instanceof View) {
                 View v = (View)p;
                 if (v.getId() == parentId) {
                     ViewGroup.LayoutParams params = v.getLayoutParams();
                     if (params == null) {
                         break;
                     }
                     double parentWidth;
                     double parentHeight;
                     double newMaxWidth;
                     double newMaxHeight;
                     // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                     // WRAP_CONTENT are negative and fall back to the ancestor's last measured
                     // size, which may still be 0.
                     if (params.width > 0) {
                         parentWidth = params.width;
                     } else {
                         parentWidth = v.getMeasuredWidth();
                     }
                     if (params.height > 0) {
                         parentHeight = params.height;
                     } else {
                         parentHeight = v.getMeasuredHeight();
                     }
                     // Example: an ancestor 1000 px wide with widthRatio 0.5 and padding 20 gives
                     // 480, which replaces maxWidth only when it is positive and smaller, so a
                     // zero-sized ancestor leaves the spec bound in place.
                     newMaxWidth = (parentWidth * widthRatio) - horizontalPadding;
                     newMaxHeight = (parentHeight * heightRatio) - verticalPadding;
                     if (newMaxWidth > 0.0d && maxWidth > newMaxWidth) {
                         maxWidth = newMaxWidth;
                     }
                     if (newMaxHeight > 0.0d && maxHeight > newMaxHeight) {
                         maxHeight = newMaxHeight;
                     }
                     break;
                 } else {
                     p = v.getParent();
                 }
             }
         }
         Drawable d = getDrawable();
         if (d == null) {
             super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         } else if (adjustWidth && adjustHeight) {
             double drawableWidth = d.getIntrinsicWidth();
             double drawableHeight = d.getIntrinsicHeight();
             // Drawables without an intrinsic size report zero or negative values (color drawables
             // report -1), so they get default measuring, as does a view unbounded on both axes.
             if (drawableWidth <= 0.0d || drawableHeight <= 0.0d || (Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight))) {
                 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                 return;
             }
             // The smaller ratio fits the whole drawable inside the box: a 400 by 300 box and a
             // 200 by 100 drawable give ratios 2 and 3, so scale 2 and a 400 by 200 result. An
             // infinite axis never wins the min, so only the bounded axis decides.
             double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
             // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added back on.
             super.onMeasure(MeasureSpec.makeMeasureSpec(((int)((drawableWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int)((drawableHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
         } else if (adjustWidth) {
             double drawableWidth = d.getIntrinsicWidth();
             if (drawableWidth > 0.0d && !Double.isInfinite(maxWidth)) {
                 double drawableHeight = d.getIntrinsicHeight();
                 // Example: maxWidth 300 and a 200 by 100 drawable give 150, sent as an exact
                 // height of 150 plus vertical padding while the width spec passes through
                 // unchanged.
                 double scaledHeight = maxWidth * drawableHeight / drawableWidth;
                 super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)(0.5d + scaledHeight)) + verticalPadding, MeasureSpec.EXACTLY));
                 return;
             }
             super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         } else if (adjustHeight) {
             double drawableHeight = d.getIntrinsicHeight();
             if (drawableHeight > 0.0d && !Double.isInfinite(maxHeight)) {
                 double drawableWidth = d.getIntrinsicWidth();
                 double scaledWidth = maxHeight * drawableWidth / drawableHeight;
                 super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(0.5d + scaledWidth)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                 return;
             }
             super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         } else {
             super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
     }
 }
