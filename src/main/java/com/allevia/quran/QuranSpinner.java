/*
 * A Spinner with only the layout-inflation constructor, so it can be declared in a layout XML
 * file.
 */
package com.allevia.quran;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The spinner of the memorization screen's sura, ayah and repeat choices.
 */
public class QuranSpinner extends Spinner {

    public QuranSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
