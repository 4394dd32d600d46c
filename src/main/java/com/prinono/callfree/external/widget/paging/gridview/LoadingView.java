/*
 * A list footer view that inflates the loading layout into itself and keeps a handle to its text
 * label, so callers can change the label from a plain string or from a string resource id.
 */
package com.prinono.callfree.external.widget.paging.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.textfun.text.free.call.R;

public class LoadingView extends RelativeLayout {

    /**
     * Label set by both setLoadingText overloads; initViews assigns it from the inflated layout,
     * and both constructors run initViews before any setter can be called.
     */
    private TextView loadingText;

    public LoadingView(Context context) {
        super(context);
        initViews();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View view = inflate(getContext(), R.layout.loading_view, this);
        view.findViewById(R.id.loading_view);
        view.findViewById(R.id.check_connection_view);
        view.findViewById(R.id.connection_time_out_view);
        view.findViewById(R.id.no_more_content_view);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading_more_progress_bar);
        loadingText = (TextView) view.findViewById(R.id.loading_more_text);
    }

    public void setLoadingText(String text) {
        loadingText.setText(text);
    }

    /**
     * Resolves the resource id to a string with this view's resources and shows it in the same
     * label as the string overload.
     */
    public void setLoadingText(int resId) {
        loadingText.setText(getResources().getString(resId));
    }

}
