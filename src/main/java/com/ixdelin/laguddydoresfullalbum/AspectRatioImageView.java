package com.ixdelin.laguddydoresfullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

 /**
  * Sizes itself to the drawable's aspect ratio on the axes chosen by attribute 0. It can also cap
  * the space it uses to a fraction of an ancestor found by id.
  */
 public class AspectRatioImageView extends ImageView {
     private final boolean adjustHeight;
     private final boolean adjustWidth;
     private final double heightRatio;
     private final int parentId;
     private final double widthRatio;
     
     public AspectRatioImageView(Context context, AttributeSet attrs) {
         this(context, attrs, 0);
     }
     
     public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
         TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
         // Attribute 0 is a bit set: bit 1 sets adjustWidth and bit 2 sets adjustHeight. When both
         // are set, the image is scaled uniformly to fit.
         this.adjustWidth = (a.getInt(0, 0) & 1) == 1;
         this.adjustHeight = (a.getInt(0, 0) & 2) == 2;
         // -1 means no ancestor id was given, so the ancestor lookup below is skipped.
         this.parentId = a.getResourceId(2, -1);
         this.widthRatio = (double)a.getFloat(3, 1.0f);
         this.heightRatio = (double)a.getFloat(1, 1.0f);
         a.recycle();
     }
     
     @Override
     protected void onMeasure(int wrapSpecWidth, int wrapSpecHeight) {
         int specModeWidth = MeasureSpec.getMode(wrapSpecWidth);
         int specModeHeight = MeasureSpec.getMode(wrapSpecHeight);
         int specSizeWidth = MeasureSpec.getSize(wrapSpecWidth);
         int specSizeHeight = MeasureSpec.getSize(wrapSpecHeight);
         int horizontalPadding = getPaddingLeft() + getPaddingRight();
         int verticalPadding = getPaddingTop() + getPaddingBottom();
         // An unspecified axis, as in a scroll container, sets no bound.
         double maxWidth = (specModeWidth == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : (double)(specSizeWidth - horizontalPadding);
         double maxHeight = (specModeHeight == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : (double)(specSizeHeight - verticalPadding);
         // Limit the available space to a fraction of the referenced ancestor's size
         if (parentId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d)) {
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
                     // A fixed layout size is preferred. With match_parent or wrap_content, the
                     // ancestor's last measured size is used instead, which is 0 if it has not
                     // been measured yet.
                     if (params.width > 0) {
                         parentWidth = (double)params.width;
                     } else {
                         parentWidth = (double)v.getMeasuredWidth();
                     }
                     if (params.height > 0) {
                         parentHeight = (double)params.height;
                     } else {
                         parentHeight = (double)v.getMeasuredHeight();
                     }
                     newMaxWidth = (parentWidth * widthRatio) - ((double)horizontalPadding);
                     newMaxHeight = (parentHeight * heightRatio) - ((double)verticalPadding);
                     // The cap only ever shrinks the space, and a result of zero or less is
                     // ignored. Example: ancestor 1000 px, ratio 0.5, padding 20 gives 480.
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
             super.onMeasure(wrapSpecWidth, wrapSpecHeight);
         } else if (adjustWidth && adjustHeight) {
             double drawableWidth = (double)d.getIntrinsicWidth();
             double drawableHeight = (double)d.getIntrinsicHeight();
             // Drawables without an intrinsic size report zero or negative values (color drawables
             // report -1), so they get default measuring, as does a view unbounded on both axes.
             if (drawableWidth <= 0.0d || drawableHeight <= 0.0d || (Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight))) {
                 super.onMeasure(wrapSpecWidth, wrapSpecHeight);
                 return;
             }
             // The smaller factor keeps both sides inside their bounds. Example: drawable 200x100
             // with max 400x400 gives scale min(2, 4) = 2, so the content is 400x200.
             double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
             // 1073741824 is MeasureSpec.EXACTLY. Adding 0.5 before the int cast rounds to the
             // nearest pixel, and padding is added back on.
             super.onMeasure(MeasureSpec.makeMeasureSpec(((int)((drawableWidth * scale) + 0.5d)) + horizontalPadding, 1073741824), MeasureSpec.makeMeasureSpec(((int)((drawableHeight * scale) + 0.5d)) + verticalPadding, 1073741824));
         } else if (adjustWidth) {
             double drawableWidth2 = (double)d.getIntrinsicWidth();
             if (drawableWidth2 > 0.0d && !Double.isInfinite(maxWidth)) {
                 double drawableHeight2 = (double)d.getIntrinsicHeight();
                 // This is a height in pixels, not a factor. Example: maxWidth 300 with a 200x100
                 // drawable gives 150.
                 double scale2 = maxWidth * drawableHeight2 / drawableWidth2;
                 super.onMeasure(wrapSpecWidth, MeasureSpec.makeMeasureSpec(((int)(0.5d + scale2)) + verticalPadding, 1073741824));
                 return;
             }
             super.onMeasure(wrapSpecWidth, wrapSpecHeight);
         } else if (adjustHeight) {
             double drawableHeight3 = (double)d.getIntrinsicHeight();
             if (drawableHeight3 > 0.0d && !Double.isInfinite(maxHeight)) {
                 double drawableWidth3 = (double)d.getIntrinsicWidth();
                 // This is a width in pixels. Example: maxHeight 300 with a 200x100 drawable gives
                 // 600.
                 double scale3 = maxHeight * drawableWidth3 / drawableHeight3;
                 super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(0.5d + scale3)) + horizontalPadding, 1073741824), wrapSpecHeight);
                 return;
             }
             super.onMeasure(wrapSpecWidth, wrapSpecHeight);
         } else {
             super.onMeasure(wrapSpecWidth, wrapSpecHeight);
         }
     }
 }
