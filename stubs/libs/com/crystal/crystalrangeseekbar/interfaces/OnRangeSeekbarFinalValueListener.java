// Stand-in for crystalrangeseekbar (com.crystal), which is not served from a Maven repository:
// told when a thumb of the range bar is let go.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
