package com.prinono.callfree.modules.misc;

import android.text.NoCopySpan;

/**
 * Marker span used to tag the begin/end of the marked text region.
 */
class SpanMarker implements NoCopySpan { }
