/*
 * Builds a card of action buttons for a list item (open details, add comment, show or hide,
 * delete) and forwards each tap to the host listener returned by getContract. newInstance stores
 * three flags as arguments, and onViewCreated reads them and calls setData. The host may call
 * setData again later to rebuild the buttons for new values. addActionButton places a divider
 * between consecutive buttons.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.beamy.R;

public class ListItemActionsCardFragment extends PrixingFragment<ListItemActionsCardFragment.OnListItemActionsCardFragmentListener> {

	/**
	 * Argument keys written by newInstance and read back in onViewCreated.
	 */
	private static final String ARGS_HAS_COMMENTS = "args:hasComments";
	private static final String ARGS_HAS_DETAILS = "args:hasDetails";
	private static final String ARGS_IS_HIDDEN = "args:isHidden";

	private LinearLayout mContainer;

	public static ListItemActionsCardFragment newInstance(boolean hasDetails, boolean hasComments, boolean isHidden) {
		final ListItemActionsCardFragment fragment = new ListItemActionsCardFragment();
		final Bundle args = new Bundle();
		args.putBoolean(ARGS_HAS_DETAILS, hasDetails);
		args.putBoolean(ARGS_HAS_COMMENTS, hasComments);
		args.putBoolean(ARGS_IS_HIDDEN, isHidden);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_card_actions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Bundle args = getArguments();
		// Without arguments, no buttons are built.
		if (args == null) {
			return;
		}

		mContainer = (LinearLayout) view.findViewById(R.id.container);

		setData(args.getBoolean(ARGS_HAS_DETAILS), args.getBoolean(ARGS_HAS_COMMENTS), args.getBoolean(ARGS_IS_HIDDEN));
	}

	public void setData(boolean hasDetails, boolean hasComments, final boolean isHidden) {
		// Returns while there is no view, since mContainer is only looked up in onViewCreated.
		if (getView() == null) {
			return;
		}

		// Clearing first makes repeated calls rebuild the buttons instead of appending duplicates.
		mContainer.removeAllViews();
		if (hasDetails) {
			addActionButton(R.string.list_item_open_details, R.drawable.ic_action_see_details, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getContract().onOpenDetails();
				}
			});
		}
		// The add-comment button appears only when the item has no comments yet.
		if (!hasComments) {
			addActionButton(R.string.list_item_add_comment, R.drawable.ic_action_add_comment, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getContract().onAddComments();
				}
			});
		}
		// A single toggle button: when isHidden is true it reads "show" and calls onShow,
		// otherwise it reads "hide" and calls onHide; the delete button always comes last.
		addActionButton(isHidden? R.string.list_item_show : R.string.list_item_hide, isHidden? R.drawable.ic_action_bring_inside : R.drawable.ic_action_put_aside, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isHidden) {
					getContract().onShow();
				} else {
					getContract().onHide();
				}
			}
		});
		addActionButton(R.string.list_item_delete, R.drawable.ic_action_delete, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getContract().onDelete();
			}
		});
	}

	/**
	 * Add an action button to the card.
	 * 
	 * @param stringResId the button label.
	 * @param drawableResId the button icon.
	 * @param listener its click listener.
	 */
	private void addActionButton(final int stringResId, final int drawableResId, final View.OnClickListener listener) {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());

		// A divider goes before every button except the first, so three buttons give button,
		// divider, button, divider, button.
		if (mContainer.getChildCount() > 0) {
			inflater.inflate(R.layout.shop_card_actions_divider, mContainer);
		}

		// Inflated without attaching, so the Button itself is returned for setup before addView.
		final Button btn = (Button) inflater.inflate(R.layout.list_item_card_actions_button, mContainer, false);
		btn.setText(stringResId);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, drawableResId, 0, 0);
		btn.setOnClickListener(listener);

		mContainer.addView(btn);
	}

	/**
	 * Host callbacks, one per action button built in setData.
	 */
	public interface OnListItemActionsCardFragmentListener {
		void onOpenDetails();
		void onAddComments();
		void onHide();
		void onShow();
		void onDelete();
	}
}
