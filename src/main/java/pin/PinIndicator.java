/*
 * Keeps an entered PIN of at most four characters and checks one of four checkable views per
 * character held.
 */
package pin;

import android.view.View;
import android.widget.Checkable;

import jp.co.kintetsudept.app.kintetsudept.R;

public class PinIndicator {
	private static final int[] digitIds = {
		R.id.digit_1,
		R.id.digit_2,
		R.id.digit_3,
		R.id.digit_4,
	};

	private String digits = "";
	private Checkable[] checkBoxes = new Checkable[digitIds.length];

	public PinIndicator(View view) {
		for (int i = 0; i < digitIds.length; i++) {
			View child = view.findViewById(digitIds[i]);
			if (child instanceof Checkable) {
				checkBoxes[i] = (Checkable) child;
			}
		}
	}

	private void updateCheckBoxes() {
		for (int i = 0; i < checkBoxes.length; i++) {
			// Box i is checked while more than i characters are held, e.g. "37" checks boxes 0 and
			// 1.
			checkBoxes[i].setChecked((i < digits.length()));
		}
	}

	public void appendDigit(int digit) {
		if (digits.length() < 4) {
			// An int outside 0 to 9 adds several characters, e.g. "12" plus 345 gives "12345", cut
			// to "1234" below.
			digits += digit;
			if (digits.length() >= 4) digits = digits.substring(0, 4);  // keep at most four characters
			updateCheckBoxes();
		}
	}

	public void clear() {
		digits = "";
		updateCheckBoxes();
	}

	public void deleteLast() {
		if (digits.length() > 0) {
			digits = digits.substring(0, digits.length() - 1);
			updateCheckBoxes();
		}
	}

	public String getDigits() {
		return digits;
	}
}
