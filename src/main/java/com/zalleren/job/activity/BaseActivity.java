/*
 * Base activity that other screens extend to get a fade-in and fade-out helper for views and short
 * or long toast messages. Creation adds nothing beyond the superclass.
 */
package com.zalleren.job.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

  @Override protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
  }

  protected void showAnimate(View view){
    showOrHideAnimate(view, true);
  }

  protected void hideAnimate(View view){
    showOrHideAnimate(view, false);
  }

  /**
   * Fades the view to alpha 1 or 0 over the platform's short animation time. When showing, it sets
   * VISIBLE first so the fade-in can be seen. When hiding, it sets GONE only when the fade ends,
   * so the view keeps its space while it fades.
   */
  protected void showOrHideAnimate(final View view, final boolean show){
    int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    if(show){
      view.setVisibility(View.VISIBLE);
    }
    view.animate()
        .setDuration(duration)
        .alpha(show ? 1 : 0)
        .setListener(new AnimatorListenerAdapter() {
          @Override public void onAnimationEnd(Animator animation){
            view.setVisibility(show ? View.VISIBLE : View.GONE);
          }
        });
  }

  protected void showShortToast(String msg){
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  protected void showLongToast(String msg){
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  }

}
