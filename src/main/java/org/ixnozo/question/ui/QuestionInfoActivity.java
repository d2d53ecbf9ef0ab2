/*
 * Shows one question's cropped photo and lets the user swipe left or right through the ordered id
 * list passed in the intent. A long press opens the full photo in an outside image viewer, and the
 * navigation bar offers delete, upload and edit. The question is reloaded in setupUI on create, on
 * resume and after a successful edit, so the screen reflects changes made elsewhere. Upload first
 * checks the login and, if needed, goes through the login screen, whose RESULT_OK starts the
 * upload. Each swipe starts a fresh copy of this activity that carries the same id list.
 */
package org.ixnozo.question.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

import org.apache.commons.lang.ArrayUtils;
import org.ixnozo.question.R;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.ui.utils.DensityUtils;
import org.ixnozo.question.ui.utils.FileUtils;
import org.ixnozo.question.ui.view.DeletePopupWindow;
import org.ixnozo.question.ui.view.NavigationView;

public class QuestionInfoActivity extends BaseActivity {

	/**
	 * Hidden once the question is already uploaded or an upload completes.
	 */
	private View  uploadActionView;
	/**
	 * Holds the ordered question ids that swipe navigation moves through.
	 */
	public static final String EXTRA_QUESTION_ID_ARRAY = "extraQuestionIdArray";

	private long[] getExtraQuestionIdArray() {
		return getIntent().getLongArrayExtra(EXTRA_QUESTION_ID_ARRAY);
	}
	private GestureDetector gestureDetector;
	private Question question;
	private long questionId;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_info_activity);
		questionId = getIntent().getLongExtra(EXTRA_QUESTION_ID, 0);
		// setupUI has to come first, because configureNavigationView reads question.isUploaded().
		setupUI();
		configureNavigationView();
	}

	private void setupUI() {
		question = questionManager.findQuestionById(questionId);
		ImageView imageView = (ImageView)findViewById(R.id.questionImageview);
		imageView.setImageURI(null);
		// The null reset before this line forces a reload of the same file after an edit.
		imageView.setImageURI(Uri.fromFile(FileUtils.getCropImageFile(question.getPhotoId())));

		// Touches on the image and on the activity go to this one detector, which is rebuilt on
		// each setupUI.
		gestureDetector = new GestureDetector(new QuestionGestureDetector());
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				File originalImageFile = FileUtils.getCaptureImageFile(question.getPhotoId());
				if(originalImageFile==null) {
					originalImageFile = FileUtils.getCropImageFile(question.getPhotoId());
				}
				intent.setDataAndType(Uri.fromFile(originalImageFile), "image/*");
				startActivity(intent);
				// Returning true consumes the long press.
				return true;
			}
		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private void configureNavigationView() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.bind(this);

		// The toggle stays checked while the confirm popup is open and is unchecked when the popup
		// is dismissed.
		final ToggleButton button = createToggleButton(R.drawable.delete_toggle_button_selector);
		navigationView.addActionView(button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup width is 160 dp converted to pixels for this screen.
				final DeletePopupWindow deletePopupWindow = new DeletePopupWindow(getContext(), DeletePopupWindow.MODE_BACKGROUND, DensityUtils.dip2px(getContext(), 160));
				deletePopupWindow.setConfirmOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After deleting, the activity returns RESULT_OK and closes.
						questionManager.deleteQuestion(question);
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
				deletePopupWindow.showAsDropDown(v);
				deletePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						button.setChecked(false);
					}
				});
			}
		});
		
		uploadActionView =navigationView.addActionView(R.drawable.upload_selector, new View.OnClickListener() {
			public void onClick(View v) {
				// The login is checked in the background; a true result goes straight to the
				// upload.
				new CheckLoginAsyncTask() {
					@Override
					protected void onComplete(Boolean result) {
						super.onComplete(result);
						if(result) {
							new UploadAsyncTask().start();
						} else {
							final Intent intent = new Intent(getContext(),LoginActivity.class);
							// A RESULT_OK for the login starts the upload in onActivityResult.
							startActivityForResult(intent, REQ_LOGIN);
						}
					}
				}.start();
			}
		});
		if(question.isUploaded()) {
			uploadActionView.setVisibility(View.GONE);
		}
		navigationView.getRightView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), QuestionEditActivity.class);
				intent.putExtra(EXTRA_QUESTION_ID, questionId);
				// RESULT_OK for the edit reloads the screen.
				startActivityForResult(intent, REQ_EDIT_QUESTION);
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for both requests.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == REQ_EDIT_QUESTION) {
				setupUI();
			}  else if (requestCode == REQ_LOGIN) {
				new UploadAsyncTask().start();
			}
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, so the question is loaded twice on the first start.
		setupUI();
	}
	
	private class QuestionGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * The thresholds are in pixels and pixels per second. A fling from x=400 to x=200 moves
		 * 200 px, more than 120 px, leftward, so with |vx| above 200 and vertical drift within 250
		 * px it shows the next question.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Any exception thrown while navigating is caught here, and that fling is dropped.
			try {
				if(Math.abs(e1.getY()-e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return  false;
				}
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					showNext();
				} else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					showPrevious();
				}
			} catch (Exception e) {
			}
			// Always false, so the fling is never reported as handled.
			return false;
		}

		private void showNext() {
			if(!hasNext()) {
				Toast.makeText(getContext(),"已到达最后一项",Toast.LENGTH_SHORT).show();
			}
			startQuestionInfoActivity(getNextQuestionId());
			// The next screen slides in from the right while this one slides out to the left.
			overridePendingTransition(R.anim.slider_right_in, R.anim.slider_left_out);
		}

		private void startQuestionInfoActivity(long id) {
			Intent intent = new Intent(getContext(), QuestionInfoActivity.class);
			intent.putExtra(EXTRA_QUESTION_ID, id);
			intent.putExtra(EXTRA_QUESTION_ID_ARRAY, getExtraQuestionIdArray());
			// CLEAR_TOP finishes the existing instance of this activity in the task, so swiping
			// does not stack one screen per question.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		private void showPrevious() {
			if(!hasPrevious()) {
				Toast.makeText(getContext(),"已到达最前一项",Toast.LENGTH_SHORT).show();
			}
			startQuestionInfoActivity(getPreviousQuestionId());
			overridePendingTransition(R.anim.slider_left_in, R.anim.slider_right_out);
		}
		private boolean hasNext() {
			// With three ids, index 2 is the last one, so hasNext gives false.
			return getIndex()<getExtraQuestionIdArray().length-1;
		}

		private boolean hasPrevious() {
			return getIndex()>0;
		}
		private long getNextQuestionId() {
			return getExtraQuestionIdArray()[getIndex()+1];
		}
		private long getPreviousQuestionId() {
			return getExtraQuestionIdArray()[getIndex()-1];
		}
		private int getIndex() {
			// Gives -1 when the id is not in the array or the array is null, and then hasPrevious
			// is false.
			return ArrayUtils.indexOf(getExtraQuestionIdArray(), questionId);
		}
	}
	
	/**
	 * Uploads the question shown on screen; the success toast and hiding the upload button happen
	 * in onComplete.
	 */
	private class UploadAsyncTask extends DefaultAsyncTask<Void, Void> {

		protected UploadAsyncTask() {
			super(getContext());
		}

		@Override
		protected Void runInBackground() throws Exception {
			questionManager.upload(question);
			return null;
		}

		@Override
		protected void onComplete(Void result) {
			super.onComplete(result);
			Toast.makeText(getContext(),"上传成功",Toast.LENGTH_SHORT).show();
			uploadActionView.setVisibility(View.GONE);
		}
		
	}
	
}
