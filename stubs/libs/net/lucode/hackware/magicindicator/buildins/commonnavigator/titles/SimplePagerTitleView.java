/*
 * Stand-in for MagicIndicator's SimplePagerTitleView: a centred text title drawn in its normal
 * colour, or in its selected colour (when one is set) while it is the selected title.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class SimplePagerTitleView extends AppCompatTextView implements IPagerTitleView {
    private int normalColor;
    private Integer selectedColor;

    public SimplePagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = UIUtil.dip2px(context, 10);
        setPadding(padding, 0, padding, 0);
        setSingleLine();
    }

    public void setNormalColor(int color) {
        normalColor = color;
        setTextColor(color);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    @Override
    public void onSelected(int index, int totalCount) {
        // Falls back to the normal colour when no selected colour was set. The library always
        // applies its selected colour field.
        setTextColor(selectedColor != null ? selectedColor : normalColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setTextColor(normalColor);
    }
}
