/*
 * Sizes itself from its BitmapDrawable's bitmap plus an 8-pixel margin on every side, scaled to
 * fit the parent's measure spec. onMeasure stores the bitmap, the scale and the gradient that
 * onDraw uses, so drawing relies on a measure pass with a drawable set. With no drawable the view
 * measures to zero size.
 */
package com.FenneLia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws its bitmap inside an 8-pixel margin (scaled with the bitmap) over a grey background, then a vertical shading
 * gradient and a rounded border. BORDER_WIDTH is the stroke width, the corner radius and the
 * inset of the fills. BORDER_INSET is the inset of the border.
 */
public class FlagImageView extends ImageView {
    private Paint mBorderPaint;
    private Bitmap mBitmap = null;
    private float mImageScale; 
    private int mBmpW, mBmpH;
    /**
     * These are ARGB values: the first has a zero alpha byte, so the shading is transparent at the
     * top and darkens towards the bottom.
     */
    private static final int[] GRADIENTCOLORS = { 0xFFFFFF, 0x60000000, 0xC0000000 };
    private static final float[] GRADIENTPOS = { 0.0f, 0.5f, 1.0f };
    LinearGradient mGrad;
    private static final int BORDER_INSET = 3;
    private static final int BORDER_WIDTH = 6;

    public FlagImageView(Context context) {
        super(context);
        initPaint();
    }

    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FlagImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        mBorderPaint = new Paint();
        // Anti-aliasing is off, so the rounded border is drawn with hard pixel edges.
        mBorderPaint.setAntiAlias(false);
        mBorderPaint.setDither(false);
        mBorderPaint.setColor(0xFF313131);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
        mBorderPaint.setStrokeCap(Paint.Cap.ROUND);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpec = MeasureSpec.getMode(widthMeasureSpec);
        int hSpec = MeasureSpec.getMode(heightMeasureSpec);
        int wVal = MeasureSpec.getSize(widthMeasureSpec);
        int hVal = MeasureSpec.getSize(heightMeasureSpec);

        BitmapDrawable currD;
        // The cast requires a BitmapDrawable; any other drawable type throws ClassCastException
        // here.
        currD = (BitmapDrawable)getDrawable();
        if (currD == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        mBitmap = currD.getBitmap();
        mBmpW = mBitmap.getWidth();
        mBmpH = mBitmap.getHeight();

        // Margin of 8 on each side: a 48x32 bitmap gives 64x48 before scaling.
        int fullWidth = mBmpW + 8*2;
        int fullHeight = mBmpH + 8*2;
        mImageScale = 1.0f;

        // Under AT_MOST the image is only shrunk; under EXACTLY it is scaled up or down to the
        // given width; UNSPECIFIED keeps scale 1. For example, AT_MOST 32 with fullWidth 64 gives
        // scale 0.5.
        switch (wSpec) {
        case MeasureSpec.AT_MOST:
            if (wVal < fullWidth)
                mImageScale = (float)wVal / (float)fullWidth;
            break;
        case MeasureSpec.EXACTLY:
            if (wVal != fullWidth)
                mImageScale = (float)wVal / (float)fullWidth;
            break;
        case MeasureSpec.UNSPECIFIED:
            break;
        }

        // Height is checked against the height already scaled for width, and the factors multiply.
        // Continuing the example, tfh = 24. With AT_MOST 18 the scale becomes 0.5 * 0.75 = 0.375,
        // and the view measures 24x18.
        int tfh = (int)(fullHeight  * mImageScale);
        switch (hSpec) {
        case MeasureSpec.AT_MOST:
            if (hVal < tfh)
                mImageScale *= (float)hVal / (float)tfh;
            break;
        case MeasureSpec.EXACTLY:
            if (hVal != tfh)
                mImageScale *= (float)hVal / (float)tfh;
            break;
        case MeasureSpec.UNSPECIFIED:
            break;
        }
        // Both sides use the one final scale, so the aspect ratio holds, apart from truncation by
        // the int casts.
        fullWidth = (int)(fullWidth * mImageScale);
        fullHeight = (int)(fullHeight * mImageScale);
        setMeasuredDimension(fullWidth, fullHeight);

        // Rebuilt on each measure because the gradient spans the measured height between the
        // BORDER_WIDTH insets.
        mGrad = new LinearGradient(0.f, BORDER_WIDTH, 0.0f, fullHeight - BORDER_WIDTH,
                GRADIENTCOLORS, GRADIENTPOS, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        // The actual size from layout is used, which can differ from the measured size.
        int cnWidth = getWidth();
        int cnHeight = getHeight();
        Paint m = new Paint();

        // Draw background
        m.setStyle(Paint.Style.FILL);
        m.setColor(0xFF777777);
        // The grey fill is inset by BORDER_WIDTH on all sides; the bitmap is then drawn at its
        // 8-pixel margin times mImageScale, matching the measured layout.
        canvas.drawRect(new Rect(BORDER_WIDTH, BORDER_WIDTH, cnWidth - BORDER_WIDTH, cnHeight - BORDER_WIDTH), m);

        // Draw image
        canvas.drawBitmap(mBitmap, null, new RectF(8 * mImageScale, 8 * mImageScale, (8 + mBitmap.getWidth()) * mImageScale, (8 + mBitmap.getHeight()) * mImageScale) , null);

        // Shadow
        m.setStyle(Paint.Style.FILL);
        // The gradient, built in onMeasure, is drawn over the image in the same rectangle as the
        // background, darkening its lower part.
        m.setShader(mGrad);
        // The border, drawn last, is stroked 6 wide centered on a rectangle inset by 3, so it
        // covers the outer 0 to 6 pixels, including the edges of both fills.
        canvas.drawRect(new Rect(BORDER_WIDTH, BORDER_WIDTH, cnWidth - BORDER_WIDTH, cnHeight - BORDER_WIDTH), m);

        // Draw external border
        canvas.drawRoundRect(new RectF(BORDER_INSET, BORDER_INSET, cnWidth - BORDER_INSET, cnHeight - BORDER_INSET), BORDER_WIDTH, BORDER_WIDTH, mBorderPaint);
    }

}
