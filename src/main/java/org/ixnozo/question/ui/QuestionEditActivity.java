/*
 * Edits one stored question: it loads the question by id, shows its thumbnail, title, remark, a
 * row of category buttons, five difficulty stars and a tag grid, and saves the whole object when
 * the save button is tapped. The `question` field is loaded in onCreate before setupUI and the
 * listeners read it, and every later step edits that one in-memory copy. Category and difficulty
 * taps change it at once, onResume swaps in the stored tags, and returning from the crop screen
 * rebuilds the thumbnail. Nothing reaches storage until persistQuestion runs, after which the
 * activity returns RESULT_OK and finishes.
 */
package org.ixnozo.question.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.manager.QuestionManager;
import org.ixnozo.question.model.Category;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.ui.cropimage.CropImage;
import org.ixnozo.question.ui.utils.DensityUtils;
import org.ixnozo.question.ui.utils.FileUtils;
import org.ixnozo.question.ui.view.NavigationView;

/**
 * Edits one question loaded by the EXTRA_QUESTION_ID extra. Category and difficulty are written
 * into the question when tapped; title and remark are read from their fields only on save.
 */
public class QuestionEditActivity extends BaseActivity  {

	/**
	 * Taken from the shared DependencyFactory instance when the activity object is built, so it is
	 * ready before onCreate runs.
	 */
	private QuestionManager questionManager = DependencyFactory
			.getInstance().getQuestionManager();
	private Question question;
	/**
	 * Kept so onResume and the tag screen can reload by the same id; it is 0 when the intent
	 * carries no id.
	 */
	private long questionId;



	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_edit_activity);
		configureNavigationView();
		questionId = getIntent().getLongExtra(EXTRA_QUESTION_ID, 0);
		// This must run before setupUI and the click listeners, because all of them dereference
		// question.
		question = questionManager.findQuestionById(questionId);

		setupUI();
		findViewById(R.id.editPhotoView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The captured photo is preferred; the cropped file is used only when no capture
				// file exists on disk.
				File file = FileUtils.getCaptureImageFile(question.getPhotoId());
				if(!file.exists()) {
					file = FileUtils.getCropImageFile(question.getPhotoId());
				}
				PhotoInfo photoInfo =new PhotoInfo(file);
				// The category and the hidden right view are set on this activity before the crop
				// screen starts.
				setCategory(Category.valueOf(question.getCategory()));
				setHideCropRightView(true);
				startCropActivity(photoInfo, question.getPhotoId());
			}
		});
		findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText titleView =  (EditText)findViewById(R.id.questionTitleView);
				EditText remarkView = (EditText)findViewById(R.id.remarkView);
				question.setTitle(getValue(titleView));
				question.setRemark(getValue(remarkView));
				// This writes every change made since loading, including category, difficulty and
				// reloaded tags, together with the title and remark just read.
				questionManager.persistQuestion(question);
				// The info screen reloads itself when the edit returns RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either RESULT_OK or RESULT_SAVE_AND_NEXT rebuilds the thumbnail; any other result keeps
		// the current one.
		if(resultCode == Activity.RESULT_OK || resultCode == CropImage.RESULT_SAVE_AND_NEXT) {
			// The thumbnail file is rebuilt before the view is refreshed, so that setImageview
			// shows the new file.
			createThumbnailImage();
			setImageview();
		} 
	}

	private void setupUI() {
		setImageview();
		EditText titleView =  (EditText)findViewById(R.id.questionTitleView);
		titleView.setText(question.getTitle());
		EditText remarkView = (EditText)findViewById(R.id.remarkView);
		remarkView.setText(question.getRemark());
		setCategoryUI();
		setDifficultyUI();
	}

	private void setImageview() {
		ImageView imageView =  (ImageView)findViewById(R.id.questionImageView);
		// Clearing with null first makes the ImageView load the file again; passing the same Uri
		// twice would keep the old drawable.
		imageView.setImageURI(null);
		imageView.setImageURI(Uri.fromFile(FileUtils.getThumbnailImageFile(question.getPhotoId())));
	}

	private void setDifficultyUI() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.difficultyLayout);
		// Clearing the row first lets this run again without adding a second set of stars.
		layout.removeAllViews();
		final ImageView[] imageViews = new ImageView[5];
		// Stars are numbered 1 to 5, and star i is orange when i is at most the difficulty; a
		// difficulty of 3 gives three orange stars and two gray ones.
		for(int i=1;i<=5;i++) {
			ImageView imageView = new ImageView(this);
			if(question == null) {
				imageView.setImageResource(i == 0?R.drawable.star_orange:R.drawable.star_gray);
			} else {
				imageView.setImageResource(i<=question.getDifficulty()?R.drawable.star_orange:R.drawable.star_gray);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = DensityUtils.dip2px(getContext(), 8);
			layout.addView(imageView, params);
			imageViews[i-1] = imageView;
			// The loop index is copied into a final local so each anonymous listener keeps its own
			// star number.
			final int currentIndex = i;
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Tapping star 4 recolours stars 1 to 4 orange and star 5 gray, then sets the
					// difficulty to 4 in memory only.
					for(int j = 1; j<=imageViews.length;j++) {
						ImageView current = imageViews[j-1];
						current.setImageResource(j<=currentIndex?R.drawable.star_orange:R.drawable.star_gray);
					}
					question.setDifficulty(currentIndex);
				}
			});
		}
	}

	private void setCategoryUI() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.questionCategoryLayout);
		// The row is cleared because a category tap calls this method again to redraw every
		// button.
		layout.removeAllViews();
		for (final Category category : Category.values()) {
			Button button;
			// StringUtils.equals accepts null, so a question with no category gets all gray
			// buttons.
			if (StringUtils.equals(question.getCategory(), category.name())) {
				button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.normal_button_orange, null, false);
			} else {
				button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.normal_button_gray, null, false);
			}
			button.setText(category.getDescription());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = DensityUtils.dip2px(getContext(), 4);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The enum name is stored, and the whole row is rebuilt so the tapped button
					// turns orange and the old one turns gray.
					question.setCategory(category.name());
					setCategoryUI();
				}
			});
			layout.addView(button, params);
		}
	}

	private void setTagUI() {
		GridView gridView =  (GridView)findViewById(R.id.questionTagGridView);
		// Tags are one string split on '|'; "math|geo" gives two tag cells plus "+", and a blank
		// value gives only "+". StringUtils.split also merges adjacent separators.
		final String[] tags = StringUtils.isNotBlank(question.getTags()) ? StringUtils.split(question.getTags(), "|") : new String[0];
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// The extra cell is the "+" button, always at index tags.length.
				return tags.length + 1;
			}

			private  boolean isLastItem(int position) {
				return position == tags.length;
			}
			@Override
			public Object getItem(int position) {
				return isLastItem(position)?"+":tags[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Button button;
				if(isLastItem(position)) {
					button = (Button)LayoutInflater.from(getContext()).inflate(R.layout.normal_button_gray,null,false);

				} else {
					button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.normal_button_orange, null, false);
				}
				// Text is cut at four characters, or earlier at the first space, and "..." is
				// added when it is cut; "geometry" shows "geom...", while "+" stays as it is.
				button.setText(WordUtils.abbreviate(getItem(position).toString(),0,4,"..."));
				if (isLastItem(position)) {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getContext(), TagListActivity.class);
							// Only the id is passed; the tag screen changes the stored tags, which
							// onResume reads back.
							intent.putExtra(EXTRA_QUESTION_ID, questionId);
							startActivity(intent);
						}
					});
				}
				return button;
			}
		});
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Reloading the tags here picks up tags changed in TagListActivity, and keeps the other
		// choices not yet saved.
		question.setTags(questionManager.findQuestionById(questionId).getTags());
		setTagUI();
	}

	private void configureNavigationView() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.bind(this);
    }
	

	
}
