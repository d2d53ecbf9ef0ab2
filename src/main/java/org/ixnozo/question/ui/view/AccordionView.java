/*
 * Shows a vertical list of groups. Each group is a title row followed by a container of child
 * rows. Tapping a title toggles its container and collapses every other group, so at most one
 * stays open after a tap. Tapping a child row highlights it and clears the highlight on all
 * others. Both taps report to the listener as a group index and an item index, with INDEX_UNKNOWN
 * as the item index for title taps. The group list, the flat list of child text views and the
 * children of contentView are filled together by addAccordionItem, and clearAccordionItems empties
 * all three.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.WordUtils;
import org.ixnozo.question.R;

public class AccordionView extends LinearLayout {
	
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_1 = 1;

	/**
	 * Sent as itemIndex when a title row, not a child row, is tapped.
	 */
	public static final int INDEX_UNKNOWN = -1;
	
	private LinearLayout contentView;
	private OnSelectListener onSelectListener;
	/**
	 * The position in this list is the group index given to the listener, and it matches the order
	 * of the addAccordionItem calls.
	 */
	private List<AccordionItem> accordionItems = new ArrayList<AccordionItem>();
	/**
	 * Child text views of all groups in one flat list. It is used only to reset highlighting.
	 */
	private List<TextView> selectableTextViews = new ArrayList<TextView>();
	
	public AccordionView(Context context) {
		super(context);
		setupView(context, null);
	}

	public AccordionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs);
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}
	
	private void setupView(final Context context, AttributeSet attrs) {
		this.contentView = new LinearLayout(context);
		this.contentView.setOrientation(LinearLayout.VERTICAL);
		addView(contentView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public void clearAccordionItems() {
		accordionItems.clear();
		selectableTextViews.clear();
		contentView.removeAllViews();
	}
	
	/**
	 * The title is added to contentView first and the child container second, so each group's
	 * children sit directly under its title.
	 */
	public void addAccordionItem(final String title, final List<String> items) {
		final AccordionItem accordion = new AccordionItem();
		accordion.setTitleView(createAccordionItem(title, LEVEL_1));
		accordion.getTitleView().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tapped group is toggled first, and then every other group is collapsed.
				accordion.toggle();
				for (AccordionItem item : accordionItems) {
					if (item != accordion) {
						item.collapse();
					}
				}
				clearAllTextViewState();
				if (onSelectListener != null) {
					// indexOf compares by identity here, because AccordionItem does not override
					// equals.
					onSelectListener.onSelect(accordionItems.indexOf(accordion), INDEX_UNKNOWN);	
				}
			}
		});
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		if (items != null && items.size() > 0) {
			for (final String item : items) {
				View accordionItem = createAccordionItem(item, LEVEL_2);
				final TextView textView = (TextView) accordionItem.findViewById(R.id.textView);
				selectableTextViews.add(textView);
				layout.addView(accordionItem, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// The container starts hidden only when there is at least one item. With a null or
				// empty list it stays visible but empty.
				layout.setVisibility(ViewGroup.GONE);
				accordionItem.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						clearAllTextViewState();
						setActiveTextViewState(textView);
						if (onSelectListener != null) {
							// With duplicate strings in items, indexOf reports the index of the
							// first match.
							onSelectListener.onSelect(accordionItems.indexOf(accordion), items.indexOf(item));	
						}
					}
				});
			}
		}
		accordion.setItemView(layout);
		accordionItems.add(accordion);
	}
	
	private void setNormalTextViewState(TextView textView) {
		textView.setBackgroundResource(R.color.accordion_item_background);
		textView.setTextColor(Color.parseColor(getResources().getString(R.color.accordion_item_text)));
	}
	
	private void setActiveTextViewState(TextView textView) {
		textView.setBackgroundResource(R.color.accordion_item_highlight_background);
		textView.setTextColor(Color.parseColor(getResources().getString(R.color.accordion_item_highlight_text)));
	}
	
	/**
	 * Only LEVEL_2 rows get the 20 sp size and the normal colors. Title rows keep what the layout
	 * defines.
	 */
	private View createAccordionItem(final String text, final int level) {
		View accordionItem = LayoutInflater.from(getContext()).inflate(R.layout.accordion_item, null, false);
		TextView titleView = (TextView) accordionItem.findViewById(R.id.textView);
		// With lower bound 0 the cut is at the first space if one comes before index 10, and at 10
		// characters otherwise. For example, "Chapter one" becomes "Chapter..." and "Mathematics"
		// becomes "Mathematic...". "Physics" is unchanged.
		titleView.setText(WordUtils.abbreviate(text, 0, 10, "..."));
		if (level == LEVEL_2) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			setNormalTextViewState(titleView);
		}
		return accordionItem;
	}

	/**
	 * This only shows the group. It neither collapses the others nor notifies the listener. An
	 * index outside the list throws IndexOutOfBoundsException.
	 */
	public void expand(int index) {
		accordionItems.get(index).expand();
	}
	
	public void clearAllTextViewState() {
		for (TextView selectableTextView : selectableTextViews) {
			setNormalTextViewState(selectableTextView);
		}
	}
	
	public static interface OnSelectListener {
		
		public void onSelect(final int groupIndex, final int itemIndex);
		
	}
	
	private class AccordionItem {
		
		private View titleView;
		private ViewGroup itemView;
		
		public AccordionItem() {
			
		}
		
		public void expand() {
			if (getItemView() != null) {
				getItemView().setVisibility(ViewGroup.VISIBLE);
			}
		}
		
		public void collapse() {
			if (getItemView() != null) {
				getItemView().setVisibility(ViewGroup.GONE);
			}
		}
		
		/**
		 * Any visibility other than VISIBLE, including INVISIBLE, counts as hidden and expands.
		 */
		public void toggle() {
			if (getItemView() != null) {
				if (getItemView().getVisibility() == ViewGroup.VISIBLE) {
					collapse();
				} else {
					expand();
				}
			}
		}
		
		private View getTitleView() {
			return titleView;
		}

		/**
		 * Setting a view also appends it to contentView, so the call order fixes the on-screen
		 * order, and each call adds the view again.
		 */
		private void setTitleView(View titleView) {
			AccordionView.this.contentView.addView(titleView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.titleView = titleView;
		}

		private ViewGroup getItemView() {
			return itemView;
		}

		private void setItemView(ViewGroup itemView) {
			AccordionView.this.contentView.addView(itemView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.itemView = itemView;
		}

	}
	
	
}
