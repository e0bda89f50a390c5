/*
 * Shows a two-button Android alert on the UI thread for Lua code and reports the user's choice
 * back to it. init must be called with the activity before createAlert, because sContext is used
 * both to post the work and to build the dialog. Each button, and cancelling, passes its label to
 * the Lua function and then releases the handle.
 */
package org.cocos2dx.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.zalvenor.game.R;

public class ShowAlert {
	static AppActivity sContext = null;

	public static void init(AppActivity context) {
		sContext = context;
	}

	public static void createAlert(final String message, final String sureLabel,
			final String cancelLabel, final int luaFunc) {
		// The dialog is built inside a runnable posted to the UI thread, so createAlert can be
		// called from any thread.
		sContext.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(sContext);
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setMessage(message);
				builder.setPositiveButton(sureLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
										luaFunc, sureLabel);
								Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
							}
						});
				builder.setNegativeButton(cancelLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
										luaFunc, cancelLabel);
								Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
							}
						});
				// The back key or a tap outside answers as the cancel button does.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, cancelLabel);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
					}
				});
				builder.show();
			}
		});
	}

}
