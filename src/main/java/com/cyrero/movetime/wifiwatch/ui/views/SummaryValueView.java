/*
 * Wraps an inflated layout holding a value TextView and a unit TextView, applying fixed typefaces
 * and a grey unit color at construction; its setters store text, color and unit in fields and
 * forward them to those views.
 */
package com.cyrero.movetime.wifiwatch.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.StringUtil;

public class SummaryValueView extends FrameLayout {
    /**
     * If either id is missing from summary_value_view, findViewById returns null and the
     * constructor throws on the next call made on it.
     */
    private TextView valueView, unitView;

    private int backgroundColor = Color.WHITE;

    private int textColor = Color.BLACK;

    private float valueTextSize = StringUtil.dipToPx(22);

    private float unitTextSize = StringUtil.dipToPx(10);

    private int unitColor = Color.GRAY;

    private String text = "";

    private String unit = "";

    public SummaryValueView(Context context) {
        // Passes no attributes and no default style, so only values set in code apply.
        this(context, null, 0);
    }

    /**
     * This constructor inflates the layout and finds valueView and unitView, which every
     * setter uses.
     */
    public SummaryValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundColor = getResources().getColor(R.color.dashboard_bg);
        // With this as root the layout is attached as children and inflate returns this, so the
        // lookups below search this view.
        View layout = LayoutInflater.from(context).inflate(R.layout.summary_value_view, this);
        valueView = (TextView) layout
                .findViewById(R.id.value_summary_view);
        valueView.setTypeface(Typeface.create("Roboto Medium", Typeface.BOLD));
        unitView = (TextView) layout.findViewById(R.id.unit_summary_view);
        unitView.setTextColor(unitColor);
        unitView.setTypeface(Typeface.create("Roboto Regular", Typeface.NORMAL));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        valueView.setTextColor(this.textColor);
    }

    public void setText(String text) {
        this.text = text;
        valueView.setText(this.text);
    }

    /**
     * Resolves a string resource id, then forwards the text like the String overload.
     */
    public void setTextUnit(int res) {
        unit = getResources().getString(res);
        unitView.setText(unit);
    }

    public void setTextUnit(String unit) {
        this.unit = unit;
        unitView.setText(this.unit);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }
}
