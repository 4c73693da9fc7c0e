/*
 * A dialog for editing a shopping-list item's quantity. It offers three ways to pick a value: a
 * text field, rows of preset buttons, and a unit picker. The text field is prefilled from the
 * initial number or text. mUnitPosition and mUnitValue are set at construction, changed by the
 * picker, and read when confirming. Every confirming path ends in setQuantity, which turns the
 * text into a number or a unit string, passes it to ListItemActivity.updateQuantity and closes the
 * dialog.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.ListItemActivity;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.beamy.R;

public class ListItemQuantityEditDialog extends Dialog {

	private final EditText mQuantityTextEditText;
	private final Button mUnitButton;
	/**
	 * Index into R.array.units. 0 means the default pieces unit, which adds no suffix on confirm.
	 */
	private int mUnitPosition = 0;
	private String mUnitValue;

	private final ListItemActivity mActivity;

	public ListItemQuantityEditDialog(final ListItemActivity activity, int initialQuantityNumber, String initialQuantityText) {
		super(activity, R.style.PopupDialog);
		mActivity = activity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_item_quantity_dialog);

		mQuantityTextEditText = (EditText) findViewById(R.id.quantity_text);
		if (TextUtils.isEmpty(initialQuantityText)) {
			mQuantityTextEditText.setText(String.valueOf(initialQuantityNumber));
		} else {
			// Keeps only digits, commas and dots, so the field holds just the amount, for example
			// "1.5L" becomes "1.5". The unit is recovered separately below.
			mQuantityTextEditText.setText(initialQuantityText.replaceAll("[^\\d,\\.]+", ""));
		}
		// Any editor action, such as Enter or Done, confirms the dialog. Returning true consumes
		// the event.
		mQuantityTextEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				onConfirm();
				return true;
			}
		});

		final Button cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final Button closeBtn = (Button) findViewById(R.id.close);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onConfirm();
			}

		});

		// Preset buttons skip the unit picker entirely: their label goes straight to setQuantity,
		// so "3" gives number 3 with no unit, while "250g" fails integer parsing and is stored as
		// unit text with number 1.
		final LinearLayout pieceLayout = (LinearLayout) findViewById(R.id.layout_piece);
		addButton(pieceLayout, "1");
		addButton(pieceLayout, "2");
		addButton(pieceLayout, "3");
		addButton(pieceLayout, "4");
		addButton(pieceLayout, "5");

		final LinearLayout solidLayout = (LinearLayout) findViewById(R.id.layout_solid);
		addButton(solidLayout, "100g");
		addButton(solidLayout, "250g");
		addButton(solidLayout, "500g");
		addButton(solidLayout, "1kg");

		final LinearLayout liquidLayout = (LinearLayout) findViewById(R.id.layout_liquid);
		addButton(liquidLayout, "100ml");
		addButton(liquidLayout, "250ml");
		addButton(liquidLayout, "500ml");
		addButton(liquidLayout, "1L");

		// Must run before the unit button's text is set, since it fills mUnitValue. It matches
		// against the raw initial text, not the stripped field value.
		extractUnitFromQuantityText(initialQuantityText);
		mUnitButton = (Button) findViewById(R.id.unit);
		mUnitButton.setText(mUnitValue);
		mUnitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectUnit();
			}
		});
	}

	private void extractUnitFromQuantityText(String initialQuantityText) {
		mUnitPosition = 0;
		mUnitValue = getContext().getString(R.string.unit_pieces);

		if (TextUtils.isEmpty(initialQuantityText)) {
			return;
		}

		final String[] units = getContext().getResources().getStringArray(R.array.units);

		// We start at 1, to avoid default case (no unit => unit_pieces)
		for (int i = 1; i < units.length; i++) {
			// The amount must be followed by exactly units[i] and nothing else. If several entries
			// match, the highest index wins because later matches overwrite earlier ones.
			if (initialQuantityText.matches("^[\\d,\\.]+" + units[i] + "$")) {
				mUnitPosition = i;
				mUnitValue = units[i];
			}
		}
	}

	private void onSelectUnit() {
		new HoloDialogBuilder(getContext())
		.setTitle(R.string.unit)
		.setSingleChoiceItems(R.array.units, mUnitPosition, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the same R.array.units shown as choices, so position and label
				// stay aligned.
				mUnitPosition = which;
				mUnitValue = getContext().getResources().getStringArray(R.array.units)[which];
				mUnitButton.setText(mUnitValue);
				dialog.dismiss();
			}
		})
		.show();
	}

	private void onConfirm() {
		// With the default unit only the typed text is sent, so "2" parses to number 2. Otherwise
		// the unit label is appended, for example "2" plus label U gives "2U". That normally fails
		// integer parsing, so it is stored whole as the unit text.
		if (mUnitPosition == 0) {
			setQuantity(mQuantityTextEditText.getText().toString().trim());
		} else {
			setQuantity(mQuantityTextEditText.getText().toString().trim() + mUnitValue);
		}
	}

	private void addButton(LinearLayout layout, String text) {
		Button button = new Button(mActivity);
		button.setText(text);
		button.setBackgroundResource(R.drawable.btn_default_holo_light);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				String quantityText = btn.getText().toString();
				setQuantity(quantityText);
			}
		});
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Equal weights split the row's width evenly among its preset buttons.
		layoutParams.weight = 1;
		layout.addView(button, layoutParams);
	}

	private void setQuantity(String quantityText) {
		int quantityNumber = 1;
		String quantityUnit = null;

		try {
			// Integer.valueOf accepts only an optional sign and digits. "1,5", "1.5" and an empty
			// string all throw, which leaves the number at 1 and keeps the raw text as the unit.
			quantityNumber = Integer.valueOf(quantityText);
		} catch (NumberFormatException e) {
			quantityUnit = quantityText;
		}

		mActivity.updateQuantity(quantityNumber, quantityUnit);
		dismiss();
	}
}
