package app.util;

import app.screen.ScreenIds;

public class ExclusionFilter {

	// 1 for a main page code, 5 otherwise; the low bit flips for each matching user page code
	public byte classify(String code) {
		byte kind = 5;
		for (int i = 0; i < ScreenIds.mainPageCodesAlt.length; i++) {
			if (code.equals(ScreenIds.mainPageCodesAlt[i])) {
				kind = 1;
				break;
			}
		}
		// Each matching user page code flips the low bit, so two matches leave kind as it was: 1
		// stays 1 and 5 stays 5.
		for (int i = 0; i < ScreenIds.userPageCodes.length; i++) {
			if (code.equals(ScreenIds.userPageCodes[i])) {
				kind = (byte)(kind ^ 1);
			}
		}
		return kind;
	}
}
