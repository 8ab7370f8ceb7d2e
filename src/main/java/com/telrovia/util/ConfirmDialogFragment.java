/*
 * Shows a modal dialog and reports a button press back to the hosting activity. It is either a
 * spinner with a fixed CANCEL button or an alert with one positive button. newInstance copies the
 * title, message, button text and mode into plain fields. onAttach captures the activity as the
 * listener, and onCreateDialog later reads those fields to build the dialog. In both modes the
 * back key and outside touches are disabled, so the button is the only way out.
 */
package com.telrovia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
	private String title = null;
	private String message = null;
	private String positiveButtonText = null;
	private boolean indeterminate = false;

	public interface ConfirmDialogListener {
		void onDialogDismissed(DialogFragment dialog);
	}

	/**
	 * Set only in onAttach; both click handlers call it, so they rely on the fragment having been
	 * attached to an activity that implements ConfirmDialogListener.
	 */
	ConfirmDialogListener listener;

	public static ConfirmDialogFragment newInstance(String title,
			String message, String positiveButtonText, boolean indeterminate) {

		ConfirmDialogFragment fragment = new ConfirmDialogFragment();

		fragment.setTitle(title);
		fragment.setMessage(message);
		fragment.setPositiveButtonText(positiveButtonText);
		fragment.setIndeterminate(indeterminate);

		return fragment;
	}

	private void setPositiveButtonText(String text) {
		positiveButtonText = text;
	}

	private void setIndeterminate(boolean is) {
		indeterminate = is;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (ConfirmDialogListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the activity, so a host that forgot to implement the
			// interface fails right at attach time.
			throw new ClassCastException(activity.toString()
					+ " must implement ConfirmDialogListener");
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = null;

		// The spinner branch ignores positiveButtonText and always labels its single button
		// CANCEL.
		if (indeterminate) {
			ProgressDialog progress = new ProgressDialog(getActivity(),getTheme());
			dialog = progress;

			progress.setTitle(title);
			progress.setMessage(message);
			progress.setIndeterminate(true);

			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							
							// The listener is told before the dialog is dismissed, so the host
							// sees the fragment while it is still showing.
							listener.onDialogDismissed(ConfirmDialogFragment.this);
							dialog.dismiss();
						}
					});

			// Makes the fragment non-cancelable, which blocks the back key; the next call
			// separately blocks taps outside the dialog.
			setCancelable(false);

			progress.setCanceledOnTouchOutside(false);

		} else {

			// Use the Builder class for convenient dialog construction
			builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message)
					.setTitle(title)
					.setPositiveButton(positiveButtonText,
							new DialogInterface.OnClickListener() {
								// No explicit dismiss here, because AlertDialog closes itself
								// after a button click.
								public void onClick(DialogInterface dialog,
										int id) {
									// Send the positive button event back to the
									// host activity
									listener.onDialogDismissed(ConfirmDialogFragment.this);
								}
							});

			// Create the AlertDialog object and return it
			dialog = builder.create();

			setCancelable(false);

			dialog.setCanceledOnTouchOutside(false);
		}

		return dialog;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
