package com.FenneLia;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Clickable text control whose text may take several lines and ends in an ellipsis when it does
 * not fit in them.
 */
public class TextViewMultilineEllipse extends TextView {
    private static final int MAX_LINES = 2;

    public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(MAX_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
