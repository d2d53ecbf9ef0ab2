/*
 * Shows every known tag as a grid of buttons and lets the user either toggle tags on the question
 * named by the launching intent or pick tags to delete. The grid is rebuilt with a fresh adapter
 * after each change, and each button reads the current deletion flag, the shared selection and the
 * loaded question to choose its colour and click action. The right navigation button drives
 * deletion: the first press turns it on, a later press deletes the picked tags if any are picked,
 * and otherwise turns it off.
 */
package org.ixnozo.question.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.manager.QuestionManager;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.Selection;
import org.ixnozo.question.ui.view.NavigationView;

public class TagListActivity extends BaseActivity {

	private QuestionManager questionManager = DependencyFactory.getInstance().getQuestionManager();
	/**
	 * Holds tag names picked for deletion; it lives across adapter rebuilds, so picks survive each
	 * refresh and are only cleared after a delete.
	 */
	private Selection<String> selection = new Selection<String>();

	private boolean deletionMode;

	private GridView gridView;
	private Question question;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_list_activity);

		configureNavigationView();

		gridView = (GridView) findViewById(R.id.tagGridView);

		// A missing extra gives 0, which is passed straight to the lookup.
		long questionId = getIntent().getLongExtra(EXTRA_QUESTION_ID, 0);
		question = questionManager.findQuestionById(questionId);

		setGridViewData();

		final EditText addTagEditText = (EditText) findViewById(R.id.addTagEditText);
		View addTagButton = findViewById(R.id.addTagButton);
		addTagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = getValue(addTagEditText);
				// Blank input, including only spaces, is ignored and the field keeps its text.
				if (StringUtils.isNotBlank(tag)) {
					questionManager.createTag(1, tag);
					setGridViewData();
					addTagEditText.setText("");
				}
			}
		});
	}

	/**
	 * A new adapter is set instead of notifying the old one, so every button is rebuilt from the
	 * latest tag list and state.
	 */
	private void setGridViewData() {
		gridView.setAdapter(new TagGridAdapter(questionManager.findTags()));
	}

	public void setDeletionMode(boolean deletionMode) {
		this.deletionMode = deletionMode;
		setGridViewData();
	}

	public boolean isDeletionMode() {
		return deletionMode;
	}

	private void configureNavigationView() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
		navigationView.bind(this);
		navigationView.getRightView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDeletionMode())
					setDeletionMode(true);
				else {
					if (selection.hasSelection()) {
						questionManager.deleteTags(selection.getSelection());
						selection.clear();
						// The question is reloaded after the delete so its tags match what the
						// store now holds; deletion mode stays on.
						question = questionManager.findQuestionById(question.getId());
					} else
						setDeletionMode(false);
				}
				setGridViewData();
			}
		});
	}

	private class TagGridAdapter extends BaseAdapter {

		private List<String> tags;

		private TagGridAdapter(List<String> tags) {
			this.tags = tags;
		}

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, so ids change whenever the tag list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String tag = getItem(position).toString();
			Button button;
			// In deletion mode red marks a picked tag, and in normal mode orange marks a tag the
			// question has; gray is the other case in both.
			if (isDeletionMode()) {
				if (selection.isSelect(tag)) {
					button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.normal_button_red, null, false);
				}else {
					button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.normal_button_gray, null, false);
				}
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selection.toggle(tag);
						setGridViewData();
					}
				});
			}else {
				if (question.containsTag(tag)) {
					button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.normal_button_orange, null, false);
				}else {
					button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.normal_button_gray, null, false);
				}
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						question.toggleTag(tag);
						// Each toggle is stored at once, before the grid is redrawn.
						questionManager.persistQuestion(question);
						setGridViewData();
					}
				});
			}
			// WordUtils cuts at the first space or at 4 characters, whichever is first, and adds
			// "..." only when text was removed, e.g. "history" shows "hist...", "ab cd" shows
			// "ab..." and "go" stays "go".
			button.setText(WordUtils.abbreviate(tag, 0, 4, "..."));
			return button;
		}
	}
}
