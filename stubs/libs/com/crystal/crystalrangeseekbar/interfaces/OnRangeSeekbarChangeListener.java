// Stand-in for crystalrangeseekbar (com.crystal), which is not served from a Maven repository:
// told while a thumb of the range bar moves.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
