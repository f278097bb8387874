/*
 * Static Android helpers that show short toasts, plain alert dialogs and two-button confirm
 * dialogs, every dialog built with the dialog_whitebackgrd style. ShowToast makes a new toast on
 * each call. ShowCustomToast reuses one shared Toast, so repeated calls update a single toast
 * rather than creating more. Overloads take resource ids or strings, and shorter overloads forward
 * to longer ones with defaults.
 */
package com.lorlevan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.lorlevan.app.R;

public class MsgBoxUtil {
	
	/**
	 * Shared by both ShowCustomToast overloads and created with the Context of the first call;
	 * later calls do not use their context argument.
	 */
	private static Toast mToast;
	
	public static void ShowToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void ShowToast(Context context, int resid) {
		Toast toast = Toast.makeText(context, resid, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void ShowCustomToast(Context context, String msg) {
		// Once the toast exists, only its text and duration are updated before it is shown again.
		if (mToast != null) {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		} else {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		}

		mToast.show();
	}
	
	public static void ShowCustomToast(Context context, int resid) {
		if (mToast != null) {
			mToast.setText(resid);
			mToast.setDuration(Toast.LENGTH_SHORT);
		} else {
			mToast = Toast.makeText(context, resid, Toast.LENGTH_SHORT);
		}

		mToast.show();
	}
	
	/**
	 * Leaves touch-outside cancelling at the dialog's default, unlike the id overload below, which
	 * passes false.
	 */
	public static void ShowAlert(Context context, String title, String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_whitebackgrd);
		dialog.setMessage(msg).setTitle(title);
		
		AlertDialog msgbox = dialog.create();
		
		msgbox.show();
	}
	
	public static void ShowAlert(Context context, int title_resid, int msg_resid) {
		ShowAlert(context, title_resid, msg_resid, false);
	}
	
	public static void ShowAlert(Context context, int title_resid, int msg_resid, boolean cancel_on_touch_outside){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_whitebackgrd);
		// The message id is resolved to text here, while the title id is handed to the builder
		// directly.
		dialog.setMessage(context.getResources().getString(msg_resid)).setTitle(title_resid);
		
		AlertDialog msgbox = dialog.create();
		
		msgbox.setCanceledOnTouchOutside(cancel_on_touch_outside);
		msgbox.show();
	}
	
	public static void ShowAlert(Context context, String title, String msg, boolean cancel_on_touch_outside){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_whitebackgrd);
		dialog.setMessage(msg).setTitle(title);
		
		AlertDialog msgbox = dialog.create();
		
		msgbox.setCanceledOnTouchOutside(cancel_on_touch_outside);
		msgbox.show();
	}

	/**
	 * Touching outside does not dismiss this dialog, so the user must press the cn_ok or cn_cancel
	 * button. A null listener still lets that button close the dialog.
	 */
	public static void ShowConfirmDialog(final Context context, int title_resid, int msg_resid, 
			 DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negtive)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_whitebackgrd);
	    
		dialog.setTitle(title_resid);
		dialog.setMessage(context.getResources().getString(msg_resid));
		dialog.setPositiveButton(R.string.cn_ok, positive);
		dialog.setNegativeButton(R.string.cn_cancel, negtive);


		AlertDialog msgbox = dialog.create();
		msgbox.setCanceledOnTouchOutside(false);
		msgbox.show();
	}
	
	public static void ShowConfirmDialog(final Context context, int title_resid, int msg_resid, 
			 DialogInterface.OnClickListener positive)
	{
		// Passes null for the cancel listener, so the cancel button only closes the dialog.
		ShowConfirmDialog(context, title_resid, msg_resid, positive, null);
	}
	
	/**
	 * Same as the four-argument form, but the caller chooses resource ids for both button labels.
	 */
	public static void ShowConfirmDialog(final Context context, int title_resid, int msg_resid, 
			 DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negtive,
			 int positive_title, int negtive_title)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_whitebackgrd);
	    
		dialog.setTitle(title_resid);
		dialog.setMessage(context.getResources().getString(msg_resid));
		dialog.setPositiveButton(positive_title, positive);
		dialog.setNegativeButton(negtive_title, negtive);
		
		AlertDialog msgbox = dialog.create();
		msgbox.setCanceledOnTouchOutside(false);
		msgbox.show();
	}
	
	/**
	 * Here msg_resid is a String holding the message text, set without a resource lookup.
	 */
	public static void ShowConfirmDialog(final Context context, int title_resid, String msg_resid, 
									DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negtive,
									int positive_title, int negtive_title)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_whitebackgrd);
	    
		dialog.setTitle(title_resid);
		dialog.setMessage(msg_resid);
		dialog.setPositiveButton(positive_title, positive);
		dialog.setNegativeButton(negtive_title, negtive);

		AlertDialog msgbox = dialog.create();
		msgbox.setCanceledOnTouchOutside(false);
		msgbox.show();
	}
}
