/*
 * Wires eleven key views, ten digits and a delete key, to one click handler that forwards each
 * press to the registered KeypadCallback. A key's position in the id array decides its meaning, so
 * the array order must stay digits 0 to 9 followed by delete.
 */
package pin;

import android.view.View;

import jp.co.kintetsudept.app.kintetsudept.R;

import keypad.KeypadCallback;

public class PinKeypad implements View.OnClickListener {
	private static final int[] keyIds = {
		R.id.no_0,
		R.id.no_1,
		R.id.no_2,
		R.id.no_3,
		R.id.no_4,
		R.id.no_5,
		R.id.no_6,
		R.id.no_7,
		R.id.no_8,
		R.id.no_9,
		R.id.no_del,
	};
	private View[] keyViews = new View[keyIds.length];
	private KeypadCallback listener;

	public PinKeypad(View view) {
		for (int i = 0; i < keyViews.length; i++) {
			keyViews[i] = view.findViewById(keyIds[i]);
			keyViews[i].setOnClickListener(this);
		}
	}

	public void setKeysEnabled(boolean enabled) {
		for (View v : keyViews) v.setEnabled(enabled);
	}

	public final void setListener(KeypadCallback callback) {
		listener = callback;
	}

	@Override
	public final void onClick(View view) {
		// Clicks before setListener is called are dropped.
		if (listener == null) return;
		for (int i = 0; i < keyViews.length; i++) {
			if (view.getId() == keyIds[i]) {
				// keys 0-9 are digits, the last one deletes
				if (i < 10) {
					listener.onDigit(i);
				} else {
					listener.onDelete();
				}
			}
		}
	}
}
