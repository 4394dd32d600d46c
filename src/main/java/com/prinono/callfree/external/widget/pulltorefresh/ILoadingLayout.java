package com.prinono.callfree.external.widget.pulltorefresh;

/**
 * The texts of a pull-to-refresh header.
 */
public interface ILoadingLayout {

    /** Shown under the main label, e.g. the time of the last refresh. */
    void setLastUpdatedLabel(CharSequence label);

    /** Shown while the user pulls, before the pull is far enough to refresh. */
    void setPullLabel(CharSequence pullLabel);

    /** Shown while refreshing. */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /** Shown once letting go would refresh. */
    void setReleaseLabel(CharSequence releaseLabel);
}
