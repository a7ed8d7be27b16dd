package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.Locale;

/**
 * Stand-in for TextDrawable (not served): a round drawable in one colour with a short text, such as
 * a contact's initial, drawn centred on it. Built through builder()...endConfig().buildRound(text,
 * colour).
 */
public class TextDrawable extends ShapeDrawable {
    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder b, String text, int color) {
        super(new OvalShape());
        this.text = b.toUpperCase ? text.toUpperCase(Locale.getDefault()) : text;
        getPaint().setColor(color);
        textPaint.setColor(b.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(b.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public interface IBuilder {
        TextDrawable buildRound(String text, int color);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // Text size is half the shorter side of the bounds, set on each draw. The library sizes
        // text the same way unless a font size is given, and this stub has no option to give one.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    public static class Builder implements IBuilder {
        private int textColor = 0xffffffff;
        private boolean bold;
        private boolean toUpperCase;

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public IBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
