/*
 * Extends EditText with a clear icon in the right compound-drawable slot. The icon shows only
 * while the text is non-empty and, on focus changes, only while the field is focused. A tap
 * released over the icon empties the text. The view is its own focus and text listener, and init
 * registers both only after the icon drawable is ready.
 */
package com.cyrero.movetime.wifiwatch.smartband2.contactUs1;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cyrero.movetime.wifiwatch.R;

/**
 * 带清除功能的EditText
 * 
 */
public class ClearEditText1 extends EditText implements TextWatcher,
        View.OnFocusChangeListener {
    /**
     * 清除按钮的图片
     */
    private Drawable clearDrawable;

    public ClearEditText1(Context context) {
        this(context, null);
    }

    public ClearEditText1(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初始化控件
     */
    private void init() {
        // 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.sorlistview_emotionstore_progresscancelbtn);
        }
        // setCompoundDrawables draws with the bounds already on the drawable, so they are set here
        // once from its intrinsic size.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        // 默认一开始隐藏
        setClearIconVisible(false);

        // 设置焦点变化的监听
        setOnFocusChangeListener(this);

        // 设置输入框里面内容发生改变的监听
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 当我们按下的位置在EditText的宽度，减去clearIcon的宽度，即按照下去的位置为只删除文字。
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The hit area is the icon's strip just inside the right padding. For example,
                // width 400, padding 10 and icon 40 accept x between 350 and 390, exclusive. This
                // check only runs while the icon is showing.
                boolean isInnerWidth = (event.getX() > (getWidth()
                        - getPaddingRight() - clearDrawable
                        .getIntrinsicWidth()))
                        && (event.getX() < ((getWidth() - getPaddingRight())));
                if (isInnerWidth) {
                    this.setText("");
                }
            }
        }
        // The event still goes to EditText, so cursor placement and focus work as usual.
        return super.onTouchEvent(event);
    }

    /**
     * 获取焦点的监听事件
     *
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    /**
     * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
     *
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        // Only the right slot changes; the left, top and bottom drawables are passed back
        // unchanged.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * 当输入变化时的监听
     *
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including the setText("") from a clear tap, which hides the icon; it
        // does not look at focus.
        setClearIconVisible(s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
