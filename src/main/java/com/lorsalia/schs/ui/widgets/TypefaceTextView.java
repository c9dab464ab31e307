/*
 * A TextView that applies bundled fonts. An optional customFont XML attribute loads the named
 * asset. Every two-argument setTypeface call is redirected to a cached bold or light default font,
 * chosen by the style's BOLD bit. The default typefaces are static, created on first use and
 * shared by all instances. If a font fails to load, the error is logged or the caller's typeface
 * is used.
 */
package com.lorsalia.schs.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.lorsalia.schs.R;

public class TypefaceTextView extends TextView {

	private static final String TAG = "TextView";
    private static final String default_font_light = "fonts/klavika-light.otf";
    private static final String default_font_bold = "fonts/klavika-bold.otf";
    private static Typeface default_font_light_typeface;
    private static Typeface default_font_bold_typeface;

	public TypefaceTextView(Context context) {
		super(context);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		// Only the XML-inflated constructors reach this, so a view built in code keeps its
		// inherited typeface.
		TypedArray styledAttrs = ctx.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
		// Reads the customFont attribute.
		String customFont = styledAttrs.getString(R.styleable.TypefaceTextView_customFont);
		// With no customFont attribute, the typeface is left untouched here.
		if (customFont != null) {
			setCustomFont(ctx, customFont);
		}
		// The TypedArray must be recycled after reading so the framework can reuse it.
		styledAttrs.recycle();
	}

	private void setCustomFont(Context ctx, String asset) {
		Typeface tf = null;
		try {
			if (asset == null) {
				if (default_font_light_typeface == null) {
		            default_font_light_typeface = Typeface.createFromAsset(getContext().getAssets(), default_font_light);
		        }
				tf = default_font_light_typeface;
				setTypeface(tf);
			} else {
				// A named asset is loaded on every call and not cached, unlike the defaults.
				tf = Typeface.createFromAsset(ctx.getAssets(), asset);
				setTypeface(tf);
			}
			
		} catch (Exception e) {	
			// A missing or unreadable asset only logs, leaving the previous typeface in place.
			Log.e(TAG, "Could not set typeface: " + asset, e);
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style) { 
		try {
			if ((style & Typeface.BOLD) != 0) {
				if (default_font_bold_typeface == null) {
		            default_font_bold_typeface = Typeface.createFromAsset(getContext().getAssets(), default_font_bold);
		        }
				super.setTypeface(default_font_bold_typeface);
			} else {
				if (default_font_light_typeface == null) {
		            default_font_light_typeface = Typeface.createFromAsset(getContext().getAssets(), default_font_light);
		        }
				super.setTypeface(default_font_light_typeface);
			}
		} catch (Exception e) {	
			// If a default font cannot be loaded, falls back to the typeface and style the caller
			// asked for.
			super.setTypeface(tf, style); 
		}
	}
	
	@Override
	public boolean isInEditMode() {
	    return super.isInEditMode();
	}

}
