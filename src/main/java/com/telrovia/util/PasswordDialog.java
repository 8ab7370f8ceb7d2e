/*
 * Shows a password prompt whose title, message and button labels come from the arguments bundle.
 * OK stores the typed text in passwordText and Cancel does not; both then call answer, which
 * reports to the target fragment if one is set and to the host activity otherwise.
 */
package com.telrovia.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telrovia.demo.R;

/**
 * Asks for a tag password. With a target fragment the answer goes to its onActivityResult (the
 * target request code, result 101, extras "PasswordState" and "password"); otherwise the host
 * activity, a PasswordCallback, hears of it.
 */
public class PasswordDialog extends DialogFragment {

	/**
	 * The host activity implements this; it gets the dialog itself and reads passwordText from it.
	 */
	public interface PasswordCallback {
		void onPasswordEntered(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	/** The password entered, set when OK is pressed. */
	public String passwordText;

	/**
	 * The strings live in the arguments bundle so a re-created fragment can build the same dialog.
	 */
	public static PasswordDialog newInstance(String title, String msg, String ok, String cancel) {
		PasswordDialog dialog = new PasswordDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", msg);
		args.putString("ok", ok);
		args.putString("cancel", cancel);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = getActivity().getLayoutInflater().inflate(R.layout.password_dialog, null);
		((TextView) view.findViewById(R.id.pw_message)).setText(args.getString("msg"));
		final EditText passwordEdit = (EditText) view.findViewById(R.id.pw_password);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString("title"))
				.setView(view)
				.setPositiveButton(args.getString("ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Stored before answer so both the target's extra and a PasswordCallback
						// see the text.
						passwordText = passwordEdit.getText().toString();
						answer(true);
					}
				})
				.setNegativeButton(args.getString("cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						answer(false);
					}
				});
		// Back and touches outside do not close the dialog, so it ends only through one of the two
		// buttons.
		setCancelable(false);
		return builder.create();
	}

	/**
	 * When there is neither a target nor an activity implementing PasswordCallback, the answer
	 * goes nowhere.
	 */
	private void answer(boolean entered) {
		Fragment target = getTargetFragment();
		if (target != null) {
			Intent data = new Intent();
			data.putExtra("PasswordState", entered);
			if (entered)
				data.putExtra("password", passwordText);
			target.onActivityResult(getTargetRequestCode(), 101, data);
			dismiss();
		} else if (getActivity() instanceof PasswordCallback) {
			if (entered)
				((PasswordCallback) getActivity()).onPasswordEntered(this);
			else
				((PasswordCallback) getActivity()).onDialogNegativeClick(this);
		}
	}
}
