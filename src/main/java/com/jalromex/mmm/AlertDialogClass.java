/*
 * Shows one text-entry prompt in an alert dialog as soon as the activity is created, and turns
 * each way out of it into a single result for the caller. OK compares the typed text with the
 * text_entry_answer string, while Cancel and cancelling the dialog both count as wrong.
 * returnAnswer puts "YES" or "NO" in the result intent, sets RESULT_OK and finishes the activity.
 */
package com.jalromex.mmm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

public class AlertDialogClass extends Activity 
{
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Kept in a field because the OK listener reads the typed text only when the button is
		// pressed.
		input = new EditText(this);

		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.text_entry_prompt)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// The comparison is exact and case-sensitive, so a trailing space or a
					// different case is sent as "NO".
					returnAnswer(input.getText().toString().equals(getString(R.string.text_entry_answer)));
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					returnAnswer(false);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					returnAnswer(false);
				}
			})
			.create();

		// Bring the keyboard up with the dialog
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	// The game reads "ReturnString" from every result, so each way out sends one
	private void returnAnswer(boolean correct)
	{
		Intent result = new Intent();
		result.putExtra("ReturnString", correct ? "YES" : "NO");
		// RESULT_OK is set for wrong answers too, so the caller must read the extra to learn the
		// answer.
		setResult(RESULT_OK, result);
		finish();
	}
}
