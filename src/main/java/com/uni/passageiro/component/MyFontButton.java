/*
 * A Button that adds nothing of its own and passes attributes and style straight to Button for XML
 * inflation.
 */
package com.uni.passageiro.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MyFontButton extends Button {

    public MyFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
