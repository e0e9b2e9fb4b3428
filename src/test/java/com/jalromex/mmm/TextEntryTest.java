/*
 * Tests the text-entry round trip. MoshiMusic.openTextEntry starts AlertDialogClass, the test
 * types into the dialog's EditText and closes it by a button or by cancelling, and then hands the
 * finished activity's result back to the game. After that, textEntryCorrect and textEntryClosed
 * report the outcome. Since answer() checks that textEntryClosed is 0 right after opening,
 * repeated answers in one test also show that reopening clears the closed state.
 */
package com.jalromex.mmm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// The game opens the text entry and polls for its answer
@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {

	private MoshiMusic game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(MoshiMusic.class).setup().get();
	}

	// Opens the entry, types, presses the button and hands the result back to the game
	private void answer(String typed, int button) {
		MoshiMusic.openTextEntry();
		assertEquals(0, MoshiMusic.textEntryClosed());
		Intent started = shadowOf(game).getNextStartedActivity();
		AlertDialogClass entry = Robolectric.buildActivity(AlertDialogClass.class, started).setup().get();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(typed);
		// 0 is not one of the dialog button constants, so it stands for cancelling, as the back
		// key does.
		if (button == 0) {
			dialog.cancel();
		} else {
			dialog.getButton(button).performClick();
		}
		// Lets the listener's result and finish() take effect before the activity is checked.
		ShadowLooper.idleMainLooper();

		assertEquals(true, entry.isFinishing());
		// The result is returned against the same intent that started the entry, just as Android
		// would return it.
		shadowOf(game).receiveResult(started, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
	}

	@Test
	public void rightAnswerIsCorrect() {
		answer(game.getString(R.string.text_entry_answer), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, MoshiMusic.textEntryCorrect());
		assertEquals(1, MoshiMusic.textEntryClosed());
	}

	@Test
	public void wrongEmptyCancelledOrBackIsNotCorrect() {
		// Any text that differs from the answer string is sent as wrong, while the entry still
		// counts as closed.
		answer("13", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, MoshiMusic.textEntryCorrect());
		assertEquals(1, MoshiMusic.textEntryClosed());

		answer("", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, MoshiMusic.textEntryCorrect());
		assertEquals(1, MoshiMusic.textEntryClosed());

		answer("", 0);
		assertEquals(0, MoshiMusic.textEntryCorrect());
		assertEquals(1, MoshiMusic.textEntryClosed());
	}
}
