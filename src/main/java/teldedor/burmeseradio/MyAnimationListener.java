package teldedor.burmeseradio;

import android.view.animation.Animation;

/**
 * The fade animation's listener of a SlidingPanel. The panel has no state for it to change, so it
 * does nothing.
 */
class MyAnimationListener implements Animation.AnimationListener {
  MyAnimationListener(SlidingPanel panel) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
