/*
 * Validates form input and, on failure, sets an error message on the given EditText instead of
 * throwing.
 */
package com.garravio.mallcoo.util;

import android.content.Context;
import android.widget.EditText;

import com.garravio.mallcoo.R;

/**
 * 输入检查
 */
public class CheckParams {
	private Context context;

	public CheckParams(Context context) {
		this.context = context;
	}

	/**
	 * 大陆手机号: 11 位, 1 开头; 否则在输入框上提示原因
	 */
	public boolean isPhone(String text, EditText edit) {
		// matches() must cover the whole string, so "12345678901" passes while a number with a "+"
		// prefix fails.
		if (text != null && text.matches("1\\d{10}")) {
			return true;
		}
		edit.setError(context.getString(R.string.check_params_phone_error));
		return false;
	}
}
