/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when constructed; its open flag starts false and its animation listener is built
 * around the panel itself.
 */
package teldedor.burmeseradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  private int duration = 300;
  private boolean isOpen = false;
  private Animation animation = null;

  Animation.AnimationListener animationListener = new MyAnimationListener(this);

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
  
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    // Index 0 is the first attribute in R.styleable.SlidingPanel. It falls back to 300 ms when
    // the attribute is absent.
    duration = a.getInt(0, 300);
    // Recycling hands the TypedArray back for reuse, so it must not be read after this line.
    a.recycle();

    animation = AnimationUtils.loadAnimation(context, R.anim.fade);

    String msg = "SlidingPanel construct isOpen: " + isOpen;
  }
}
