/*
 * Lays out a zero-height header above the content view and resizes the header to follow a downward
 * drag. onInterceptTouchEvent watches the gestures the content receives and takes one over once
 * the finger has moved past the touch slop while isReadyForPullStart holds. onTouchEvent then sets
 * the header height from the drag and moves through the states. On release it either starts a
 * refresh or closes the header. While a refresh runs, both touch handlers return false so touches
 * go to the content, and only onRefreshComplete resets the state. Every state change is mirrored
 * in the header's label and spinner.
 */
package com.prinono.callfree.external.widget.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A container that puts a header above its content view: pulling the content down from its top
 * reveals the header, and letting go once the header is fully out starts a refresh (the
 * listener's onRefresh) that lasts until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** No pulling. */
        DISABLED,
        /** Pulling down from the start of the content refreshes. */
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    /**
     * The header grows by half the finger's travel; e.g. a 200 px drag opens it 100 px.
     */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LoadingLayout header;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private OnRefreshListener<T> refreshListener;
    /**
     * Y of the touch-down. The pull is measured from here, not from the point where dragging was
     * recognized.
     */
    private float initialY;
    private float lastY;
    /**
     * True once a pull was recognized for the current gesture; reset on up or cancel.
     */
    private boolean beingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LoadingLayout(context);
        // Starts at height 0, so the header takes no space until a pull resizes it.
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        refreshableView = createRefreshableView(context, attrs);
        // Weight 1 with zero height makes the content fill whatever space the header leaves.
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Makes the content view. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content is scrolled to its very start, so a pull may begin. */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return header;
    }

    public void setMode(Mode mode) {
        // Null turns pulling off rather than keeping the old mode.
        this.mode = mode == null ? Mode.DISABLED : mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /**
     * Ends a refresh: the header closes and the next pull can start another.
     */
    public void onRefreshComplete() {
        // Also used after a release that did not refresh, so it runs whether or not a refresh is
        // in progress.
        setState(State.RESET);
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // During a refresh the gesture is never taken, so the content keeps scrolling normally.
        if (mode == Mode.DISABLED || state == State.REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beingDragged = false;
                // Both Y values start at the touch-down. onTouchEvent relies on the initialY set
                // here, because ACTION_DOWN always passes through this method first.
                initialY = lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                // Only a downward move past the slop, with the content at its very start, begins a
                // pull. Upward moves and scrolled content leave the gesture to the child.
                if (!beingDragged && dy > touchSlop && isReadyForPullStart()) {
                    beingDragged = true;
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child and routes it to
        // onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || state == State.REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Accepting the down only when a pull could start keeps the following moves coming
                // here.
                return isReadyForPullStart();
            case MotionEvent.ACTION_MOVE:
                // No child took the touch (an empty list): the pull starts here, not in
                // onInterceptTouchEvent.
                beingDragged |= event.getY() - initialY > touchSlop && isReadyForPullStart();
                if (beingDragged) {
                    lastY = event.getY();
                    // Drag distance divided by FRICTION, floored at 0. With a 128 px header
                    // content height (64 dp at density 2), a 200 px drag gives 100 px and
                    // PULL_TO_REFRESH, while 260 px gives 130 px and RELEASE_TO_REFRESH.
                    int pull = Math.max(0, Math.round((lastY - initialY) / FRICTION));
                    setHeaderHeight(pull);
                    setState(pull >= header.getContentHeight() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    // A refresh starts only from RELEASE_TO_REFRESH with a listener set; otherwise
                    // the header snaps closed.
                    if (state == State.RELEASE_TO_REFRESH && refreshListener != null) {
                        setState(State.REFRESHING);
                        // The header is held at its full content height while the refresh runs.
                        setHeaderHeight(header.getContentHeight());
                        // The state is already REFRESHING here, so isRefreshing returns true
                        // inside onRefresh.
                        refreshListener.onRefresh(this);
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // Skips setLayoutParams when the height is unchanged, which avoids requesting a layout on
        // every move event.
        if (lp.height != height) {
            lp.height = height;
            header.setLayoutParams(lp);
        }
    }

    private void setState(State newState) {
        // The header is redrawn only on an actual state change.
        if (state == newState) {
            return;
        }
        state = newState;
        header.show(newState);
    }

    /**
     * The header: a spinner, the state's label and the last-updated line.
     */
    private static final class LoadingLayout extends LinearLayout implements ILoadingLayout {
        private final ProgressBar progress;
        private final TextView label;
        private final TextView subLabel;
        /**
         * 64 dp in pixels. It is both the pull at which letting go refreshes and the header height
         * during a refresh.
         */
        private final int contentHeight;
        private CharSequence pullLabel = "Pull to refresh";
        private CharSequence releaseLabel = "Release to refresh";
        private CharSequence refreshingLabel = "Refreshing…";
        private State shownState = State.RESET;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            contentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                    getResources().getDisplayMetrics());
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            progress.setVisibility(INVISIBLE);
            addView(progress);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setGravity(Gravity.CENTER_HORIZONTAL);
            // Side padding of the text column is a sixth of the header height.
            int pad = contentHeight / 6;
            texts.setPadding(pad, 0, pad, 0);
            label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setText(pullLabel);
            texts.addView(label);
            subLabel = new TextView(context);
            subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            subLabel.setVisibility(GONE);
            texts.addView(subLabel);
            addView(texts);
        }

        int getContentHeight() {
            return contentHeight;
        }

        /**
         * Only REFRESHING shows the spinner; RESET and PULL_TO_REFRESH share the pull label.
         */
        void show(State state) {
            // Remembered so the label setters can redraw the current state with the new text.
            shownState = state;
            switch (state) {
                case RELEASE_TO_REFRESH:
                    label.setText(releaseLabel);
                    progress.setVisibility(INVISIBLE);
                    break;
                case REFRESHING:
                    label.setText(refreshingLabel);
                    progress.setVisibility(VISIBLE);
                    break;
                default:
                    label.setText(pullLabel);
                    progress.setVisibility(INVISIBLE);
                    break;
            }
        }

        @Override
        public void setLastUpdatedLabel(CharSequence text) {
            subLabel.setText(text);
            // Empty or null text hides the line completely, so it takes no space.
            subLabel.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }

        @Override
        public void setPullLabel(CharSequence text) {
            pullLabel = text;
            // Redraws at once, so a label changed mid-pull or mid-refresh shows immediately.
            show(shownState);
        }

        @Override
        public void setRefreshingLabel(CharSequence text) {
            refreshingLabel = text;
            show(shownState);
        }

        @Override
        public void setReleaseLabel(CharSequence text) {
            releaseLabel = text;
            show(shownState);
        }
    }
}
