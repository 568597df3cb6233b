/*
 * Applies the font asset fonts/lightfont.otf in every constructor. If loading fails, the stack
 * trace is printed and the view keeps the typeface chosen by the superclass constructor.
 */
package com.go.weather.gowidget.weatherwidget.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        super(context);
        setType(context);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public TextViewIos(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    private void setType(Context context) {
        try {
            // Called once per instance, so each view creates its own Typeface from the asset.
            Typeface my_typeface = Typeface.createFromAsset(context.getAssets(), "fonts/lightfont.otf");
            setTypeface(my_typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
