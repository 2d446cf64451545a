/*
 * Stand-in for SmartLoadingLayout's DefaultLoadingLayout (me.rawn_hwang.library.widgit), a library that
 * no registry serves: only the members that the app calls. The error screen, a description and a retry
 * button, is added beside the content view in its parent; onError shows it in the content's place and
 * onDone brings the content back.
 */
package me.rawn_hwang.library.widgit;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DefaultLoadingLayout {
    private final View contentView;
    private final LinearLayout errorView;
    private final TextView errorDescription;
    private final Button errorButton;

    DefaultLoadingLayout(Context context, View contentView) {
        this.contentView = contentView;
        errorView = new LinearLayout(context);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(View.GONE);
        errorDescription = new TextView(context);
        errorDescription.setGravity(Gravity.CENTER);
        errorButton = new Button(context);
        errorButton.setText("重试");
        errorView.addView(errorDescription);
        errorView.addView(errorButton);
        ViewGroup parent = (ViewGroup) contentView.getParent();
        parent.addView(errorView, parent.indexOfChild(contentView) + 1, contentView.getLayoutParams());
    }

    public void setErrorButtonListener(View.OnClickListener listener) {
        errorButton.setOnClickListener(listener);
    }

    public void setErrorDescription(String description) {
        errorDescription.setText(description);
    }

    public void onError() {
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public void onDone() {
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }
}
