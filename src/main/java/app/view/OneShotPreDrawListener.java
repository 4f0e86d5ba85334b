/*
 * Runs a Runnable once, just before the view's next draw. register adds the listener both as a
 * pre-draw listener and as an attach-state listener. The first onPreDraw unregisters both, runs
 * the runnable and returns true so drawing proceeds. Detaching before any draw also unregisters,
 * so the runnable then never runs.
 */
package app.view;

import android.view.View;
import android.view.ViewTreeObserver;

public final class OneShotPreDrawListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
  public final View view;
  public final Runnable runnable;
  public ViewTreeObserver viewTreeObserver;

  public OneShotPreDrawListener(View view, Runnable runnable) {
    this.view = view;
    this.viewTreeObserver = view.getViewTreeObserver();
    this.runnable = runnable;
  }

  public static OneShotPreDrawListener register(View view, Runnable runnable) {
    if (view == null) {
      throw new NullPointerException("view == null");
    }
    OneShotPreDrawListener onPreDrawListener = new OneShotPreDrawListener(view, runnable);
    view.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
    view.addOnAttachStateChangeListener(onPreDrawListener);
    return onPreDrawListener;
  }

  public void unregister() {
    // The cached observer may no longer be alive after a detach, so the view's current observer is
    // used instead.
    ViewTreeObserver observerToUse = this.viewTreeObserver.isAlive() ? this.viewTreeObserver : this.view.getViewTreeObserver();
    observerToUse.removeOnPreDrawListener(this);
    this.view.removeOnAttachStateChangeListener(this);
  }

  @Override
  public boolean onPreDraw() {
    unregister();
    runnable.run();
    return true;
  }

  @Override
  public void onViewAttachedToWindow(View view) {
    // The cached observer is refreshed on attach so that unregister removes the listener from a
    // live observer.
    this.viewTreeObserver = view.getViewTreeObserver();
  }

  @Override
  public void onViewDetachedFromWindow(View view) {
    unregister();
  }
}
