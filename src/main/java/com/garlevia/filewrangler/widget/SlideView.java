/*
 * A layout that toggles its X position between 0 and slideAmount pixels, either animated or at
 * once, and records which side it is on in isSlid.
 */
package com.garlevia.filewrangler.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

public class SlideView extends RelativeLayout {

  private boolean isSlid = false;
  private int slideAmount = 300;
  private PropertyValuesHolder slidePropertyHolder = PropertyValuesHolder.ofFloat("X", 0, 0);
  /**
   * One animator is built when the fields are set up and reused. Each slide writes new values into
   * its holder.
   */
  private ObjectAnimator slideAnimator = ObjectAnimator.ofPropertyValuesHolder(this, slidePropertyHolder);

  public SlideView(Context context) {
    super(context);
    setUpAnimator();
  }

  public SlideView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUpAnimator();
  }

  public boolean isSlid() {
    return isSlid;
  }

  public void slide(boolean enableAnimations) {
    slideAnimator.cancel();

    // The start value comes from isSlid, not from the current X. With the default 300 and isSlid
    // false, the view animates from 0 to 300 and the flag flips at once, so a reverse mid-slide
    // jumps to 300.
    int startSlideValue = isSlid ? slideAmount : 0;
    int endSlideValue = isSlid ? 0 : slideAmount;

    if (enableAnimations) {
      slidePropertyHolder.setFloatValues(startSlideValue, endSlideValue);
      slideAnimator.start();
    }
    else {
      setX(endSlideValue);
    }
    isSlid = !isSlid;
  }

  public void setSlide(int value) {
    // The new amount takes effect on the next slide. The current position does not change.
    slideAmount = value;
  }

  private void setUpAnimator() {
    slideAnimator.setDuration(150L);
    slideAnimator.setInterpolator(new AccelerateInterpolator(1.0f));
  }
}
