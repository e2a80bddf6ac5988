/*
 * Builds an alert dialog around a single MyEditText and reports which button was pressed to a
 * callback. It remembers the dialog so that editDialogDismiss can close it later. The shorter
 * overload passes no preset text. Each call replaces the remembered dialog, so only the most
 * recent one can be dismissed through this object.
 */
package com.garravio.mallcoo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.garravio.mallcoo.widget.MyEditText;

/**
 * 对话框
 */
public class LoadingDialog {
	private AlertDialog editDialog;

	public interface EditCallbackListener {
		/**
		 * @param num 1 确定, 0 取消
		 */
		void EditCallback(int num, MyEditText myEditText);
	}

	public void alertEditDialogCallback(Context context, String title, String hint, String ok, String cancel,
			boolean cancelable, EditCallbackListener listener) {
		alertEditDialogCallback(context, title, hint, null, ok, cancel, cancelable, listener);
	}

	/**
	 * 带输入框的对话框. 确定不会关闭对话框, 由调用者用 editDialogDismiss 关闭
	 */
	public void alertEditDialogCallback(Context context, String title, String hint, String text, String ok,
			String cancel, boolean cancelable, final EditCallbackListener listener) {
		final MyEditText editText = new MyEditText(context);
		editText.setHint(hint);
		if (text != null) {
			editText.setText(text);
		}
		editDialog = new AlertDialog.Builder(context).setTitle(title).setView(editText).setCancelable(cancelable)
				.setPositiveButton(ok, null)
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel keeps the default behaviour: the dialog closes after the callback
						// returns.
						listener.EditCallback(0, editText);
					}
				}).create();
		editDialog.show();
		// The button exists only after show(). Setting a View listener here replaces the dialog's
		// own handler, which would otherwise dismiss the dialog on OK before the caller could
		// check the input.
		editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.EditCallback(1, editText);
			}
		});
	}

	public void editDialogDismiss() {
		if (editDialog != null) {
			editDialog.dismiss();
		}
	}
}
