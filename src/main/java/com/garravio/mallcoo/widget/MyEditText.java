/*
 * EditText subclass with the two standard constructors, the second of which lets layouts inflate
 * it from XML attributes.
 */
package com.garravio.mallcoo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 对话框里的输入框
 */
public class MyEditText extends EditText {
	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
