/*
 * Static helper that shows an alert with a fixed title and one button that just closes it, usable
 * with any Context able to show windows.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 警告对话框
 *
 */
public class Dialog {
	public static void createNewDialog(Context context, String msg) {
		new AlertDialog.Builder(context).setMessage(msg) // 设置对话框显示的内容
				.setTitle("提示") // 设置对话框的标题
				.setNeutralButton("确定",
						new DialogInterface.OnClickListener() { // 添加对话框确定按钮
							@Override
							public void onClick(DialogInterface dlg, int which) {

							}
						}).show(); // 显示对话框
	}
}
