/*
 * Stand-in for Material's Snackbar: Material is served only as an AAR whose resources need
 * attributes Debian's aapt cannot link. A bar with the text and an action button is added at the
 * bottom of the screen's content; the action dismisses it.
 */
package com.google.android.material.snackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final Button action;

    private Snackbar(ViewGroup parent, CharSequence text) {
        this.parent = parent;
        bar = new LinearLayout(parent.getContext());
        bar.setBackgroundColor(0xFF323232);
        TextView message = new TextView(parent.getContext());
        message.setText(text);
        message.setTextColor(0xFFFFFFFF);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(parent.getContext());
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    /** The bar goes into the nearest FrameLayout above the view, the screen's content. */
    public static Snackbar make(View view, CharSequence text, int duration) {
        // Unlike Material, this search takes any FrameLayout, even an inner one, and does not
        // prefer a CoordinatorLayout. If no FrameLayout is found, the cast below fails rather than
        // throwing Material's "no suitable parent" error.
        View parent = view;
        while (!(parent instanceof FrameLayout) && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
        }
        return new Snackbar((ViewGroup) parent, text);
    }

    public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            parent.removeView(bar);
        });
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        action.setTextColor(color);
        return this;
    }

    public void show() {
        // The duration is ignored, so the bar stays until its action is clicked, while Material
        // hides it after its duration ends. Calling show twice adds the same bar twice.
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
