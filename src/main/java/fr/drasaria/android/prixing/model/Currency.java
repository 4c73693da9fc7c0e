/*
 * Lists the supported currencies, each able to render itself as a symbol and to format an integer
 * amount in hundredths.
 */
package fr.drasaria.android.prixing.model;

import android.annotation.SuppressLint;

public enum Currency {

	EURO("EUR") {
		@Override
		public String toUnicode() {
			return String.valueOf('\u20ac');
		}

		@SuppressLint("DefaultLocale")
		@Override
		public String format(int value) {
			// The amount is in hundredths: 1234 prints as "12,34" followed by the euro sign. %02d
			// pads 5 to "05".
			return String.format("%d,%02d%s", value / 100, value % 100, toUnicode());
		}
	};

	public abstract String toUnicode();

	public abstract String format(int value);

	private static final Currency[] _values = values();
	public final String name;

	Currency(String codeISO) {
		this.name = codeISO;
	}

	/**
	 * Any unknown or null name falls back to EURO.
	 */
	public static Currency fromName(String name) {
		for (int i = 0; i < _values.length; i++)
			if (_values[i].name.equals(name))
				return _values[i];
		return EURO;
	}

}
