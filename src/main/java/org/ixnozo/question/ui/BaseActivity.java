/*
 * Base class for the app's screens, supplying shared managers, form helpers and the
 * photo-to-question flow. takeImage or pickImage starts the camera or the gallery,
 * onActivityResult hands the image to CropImage through startCropActivity, and the crop result
 * becomes a thumbnail plus a persisted Question whose photo id is the crop file name.
 * captureImageFile, cropImageFile and category are set before each launch and read when its result
 * returns, so they must stay unchanged between those calls. It also shows the upgrade dialog and
 * offers a login-check task.
 */
package org.ixnozo.question.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.manager.QuestionManager;
import org.ixnozo.question.manager.SettingManager;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.model.Category;
import org.ixnozo.question.model.Grade;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.Upgrade;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.cropimage.CropImage;
import org.ixnozo.question.ui.utils.DensityUtils;
import org.ixnozo.question.ui.utils.DialogUtils;
import org.ixnozo.question.ui.utils.FileUtils;
import org.ixnozo.question.ui.utils.PhotoUtils;
import org.ixnozo.question.ui.validator.ToastValidationListener;
import org.ixnozo.question.ui.validator.ValidationListener;

public abstract class BaseActivity extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult here handles the take, pick
	 * and crop codes.
	 */
	public static final int REQ_TAKE_IMAGE = 1;
	public static final int REQ_PICK_IMAGE = 2;
	public static final int REQ_CROP_IMAGE = 3;
	public static final int REQ_LOGIN = 5;
	public static final int REQ_UPDATE_PROFILE = 6;
	public static final int REQ_LOGOUT = 7;
	public static final int REQ_EDIT_QUESTION = 8;
	public static final int REQ_DELETE_QUESTION = 8;
	public static final int REQ_EDIT_TAG = 9;
	/**
	 * Extras key under which createUserFromIntent reads a serialized User.
	 */
	public static final String REGISTER_USER = "REGISTER_USER";
	public static final String EXTRA_QUESTION_ID = "extraQuestionId";
	
	/**
	 * The managers come from the DependencyFactory singleton during construction, before onCreate
	 * runs.
	 */
	protected QuestionManager questionManager = DependencyFactory.getInstance().getQuestionManager();
	protected UserManager userManager = DependencyFactory.getInstance().getUserManager();
	protected SettingManager settingManager = DependencyFactory.getInstance().getSettingManager();
	/**
	 * Camera image, or copied gallery image, that feeds the crop screen; its name is reused for
	 * the crop and thumbnail files.
	 */
	protected File captureImageFile;
	/**
	 * Crop output file; its name without .jpeg becomes the question's photo id.
	 */
	protected File cropImageFile;
	/**
	 * Sent to CropImage as the hideRightView extra.
	 */
	private boolean hideCropRightView;
	protected ValidationListener toastValidationListener;
	private Category category;														// 题目类别
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before any setContentView, so subclasses should call super.onCreate first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.toastValidationListener = new ToastValidationListener(this);
	}
	protected Context getContext() {
		return this;
	}
	
	protected void setWidth(View view,double percent){
		// Sets the layout width to a fraction of the screen width, truncated: 1080 px at 0.45
		// gives 486.
		view.getLayoutParams().width = (int)(DensityUtils.getDeviceWidthPixels(getContext()) * percent);
	}
	
	protected void setFinishActivity(View view){
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseActivity.this.finish();
			}
		});
	}
	
	protected String getValue(EditText editText){
		// Never returns null: "  abc " gives "abc", and an empty field gives "".
		return StringUtils.trimToEmpty(editText.getText().toString());
	}
	
	protected User createUserFromIntent(){
		// The intent must carry extras holding a User under REGISTER_USER; getExtras() returns
		// null when there are none.
		return (User) getIntent().getExtras().getSerializable(REGISTER_USER);
	}
	
	protected void populateGrade(Spinner spinner){
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		for (final Grade grade :Grade.values()){
			// Each row holds the enum name under code and the description under name.
			list.add(new HashMap<String, String>(){{
				put("code", grade.name());
				put("name", grade.getDescription());
			}});
		}
		// Both keys bind to text1, and SimpleAdapter sets them in order, so the description, bound
		// last, is what shows while the row map keeps the code.
		SimpleAdapter adapter = new SimpleAdapter(getContext(), list, android.R.layout.simple_spinner_item, 
				new String[]{"code","name"}, new int[]{android.R.id.text1,android.R.id.text1});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);
		spinner.setPrompt("选择年级");
	}
	
	protected void populateClass(Spinner spinner){
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		// Classes 1 to 18: code "1" with the label "1班", and so on.
		for (int i=1;i<=18;i++){							// 18个班级
			final int classroom = i;
			list.add(new HashMap<String, String>(){{
				put("code", String.valueOf(classroom));
				put("name", classroom+"班");
			}});
		}
		SimpleAdapter adapter = new SimpleAdapter(getContext(), list, android.R.layout.simple_spinner_item, 
				new String[]{"code","name"}, new int[]{android.R.id.text1,android.R.id.text1});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setPrompt("选择班级");
	}
	
	public void pickImage(){
		category = null;											// 如果是选择的，则不设置类别
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setType("image/*"); // 查看类型
		startActivityForResult(intent, REQ_PICK_IMAGE);
	}
	
	private boolean checkSdcard(){
		// Shows a short toast and returns false when no card is mounted, and callers then stop
		// without launching anything.
		if (!FileUtils.isCardMounted()) {
			Toast.makeText(BaseActivity.this, "未装载SD卡",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	public Category getCategory() {
		return category;
	}
	
	public void takeImage(Category category) {
		// The category is stored even when the card check fails, and it is later passed to the
		// crop screen.
		this.category = category;
		if (checkSdcard()) {
			// A fresh empty file named by a random UUID; the camera writes into it through
			// EXTRA_OUTPUT, so the result's data intent is not read for this request.
			captureImageFile = createCaptureImage();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);				//设置Action为拍照
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(captureImageFile));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			startActivityForResult(intent, REQ_TAKE_IMAGE);
		}
	}
	
	/**
	 * A non-OK result other than RESULT_SAVE_AND_NEXT counts as a cancel and returns early; only a
	 * cancelled crop deletes the capture and crop files first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_SAVE_AND_NEXT: 裁剪完成后继续拍摄下一张
		if (resultCode != RESULT_OK && resultCode != CropImage.RESULT_SAVE_AND_NEXT) {
			if (requestCode == REQ_CROP_IMAGE) { // 如果是裁剪图片 - 删除存在的文件
				if (captureImageFile != null){
					captureImageFile.delete();		// 删除存在的文件
				}
				if (cropImageFile != null){
					cropImageFile.delete();
				}
			}
			return;
		}
		
		if (requestCode == REQ_PICK_IMAGE) {// 如果是选择图片
			if (!checkSdcard()){
				return;
			}
			// startCropActivity copies the picked content into this new file before cropping.
			captureImageFile = createCaptureImage();
			Uri uri = data.getData();
			// The crop output is named after the capture file, so both files share one UUID name.
			startCropActivity(new PhotoInfo(uri),captureImageFile.getName());
		} else if (requestCode == REQ_TAKE_IMAGE) {								// 拍摄的照片
			if (captureImageFile != null){
				// A null file here means no capture path was set, so a toast replaces the crop
				// step.
				startCropActivity(new PhotoInfo(captureImageFile),captureImageFile.getName());
			}else{
				Toast.makeText(this, "拍摄照片发生错误", Toast.LENGTH_LONG).show();
			}
		}else if(requestCode == REQ_CROP_IMAGE){											// 裁剪成功的图片
			// The thumbnail is written first, and its return value is ignored, so the question is
			// saved even when the thumbnail fails.
			createThumbnailImage();
			Question question = new Question();
			// Example: the crop file 1f3c.jpeg gives the photo id 1f3c.
			question.setPhotoId(cropImageFile.getName().replace(".jpeg", ""));				// 设置PhotoId
			// Read from the crop result's extras; startCropActivity sent either the enum name or
			// null.
			question.setCategory(data.getExtras().getString("category"));
			this.questionManager.persistQuestion(question);
			
			// With RESULT_SAVE_AND_NEXT the camera reopens with the same category; otherwise the
			// question list opens.
			if(resultCode == CropImage.RESULT_SAVE_AND_NEXT){
				takeImage(this.category);
			}else{
				startActivity(new Intent(this,QuestionListActivity.class));
			}
		}
	}
	
	protected File createCropImage(String photoId){
		// A blank id gets a random UUID name, and any id lacking .jpeg gets it appended: abc
		// becomes abc.jpeg, while a UUID.jpeg capture name is kept as it is.
		if (StringUtils.isBlank(photoId)){
			photoId = UUID.randomUUID().toString()+".jpeg";
		}
		if (!StringUtils.contains(photoId, ".jpeg")){
			photoId += ".jpeg";
		}
		// Also stored in cropImageFile, which onActivityResult reads after the crop returns.
		cropImageFile = new File(FileUtils.getCropImageDirectory(),photoId);
		createEmptyFile(cropImageFile);
		return cropImageFile;
	}
	
	protected File createCaptureImage(){
		// Each call makes a new UUID-named file in the capture directory and points
		// captureImageFile at it.
		this.captureImageFile = new File(FileUtils.getCaptureImageDirectory(),UUID.randomUUID().toString() + ".jpeg");
		createEmptyFile(this.captureImageFile);
		return captureImageFile;
	}
	
	protected File createThumbnailImage(){
		InputStream is = null;
		FileOutputStream fos  = null;
		try {
			// The thumbnail keeps the crop file's name but goes in the thumbnail directory.
			String name = this.cropImageFile.getName();
			File thumbnailFile = new File(FileUtils.getThumbnailImageDirectory(),name);
			is = new FileInputStream(this.cropImageFile);
			fos  = new FileOutputStream(thumbnailFile);
			// The scaled bitmap is re-encoded as JPEG at quality 100.
			Bitmap bitmap = PhotoUtils.thumbnail(is, 240.0);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100,fos);
			return thumbnailFile;
		} catch (IOException e) {
			Toast.makeText(this, "不能生成图片缩略图:"+e.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		}finally{
			// Both streams close in finally, after a return or an exception alike; closeQuietly
			// ignores nulls and close errors.
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);
		}
	}
	
	private void createEmptyFile(File file){
		// An existing file is kept; a creation failure only shows a toast, so callers still get
		// the File object.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(getContext(), "不能创建文件", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void setCategory(Category category) {
		this.category = category;
	}
	
	public void setHideCropRightView(boolean hideCropRightView) {
		this.hideCropRightView = hideCropRightView;
	}
	
	protected void startCropActivity(PhotoInfo photoInfo,String photoId){
		Intent intent = new Intent(this,CropImage.class);
		// For a gallery URI the image is resolved to a file and copied into captureImageFile; a
		// copy error shows a toast and returns without starting the crop.
		if (photoInfo.uri != null){
			File file = PhotoUtils.retrieveImage(getContentResolver(), photoInfo.uri);
			try {
				org.apache.commons.io.FileUtils.copyFile(file,this.captureImageFile);					// 拷贝到指定的文件
			} catch (IOException e) {
				Toast.makeText(getContext(), "复制文件错误", Toast.LENGTH_SHORT).show();
				return;
			}
			intent.putExtra("image-path", this.captureImageFile.getAbsolutePath());
		}else{
			// Camera photos are cropped straight from their capture file.
			intent.putExtra("image-path", photoInfo.file.getAbsolutePath());
		}
		
		intent.putExtra("outputX", 1024);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("scale",true);
		// The category is sent as its enum name, or as null after pickImage cleared it.
		intent.putExtra("category", this.category == null?null:this.category.name());
		intent.putExtra("hideRightView", this.hideCropRightView);
		// createCropImage both sets cropImageFile and gives the URI that the crop screen writes
		// to.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(this.createCropImage(photoId)));
		startActivityForResult(intent, REQ_CROP_IMAGE);
	}
	
	protected void showUpgradeDialog(final Upgrade upgrade){
		View upgradeView = LayoutInflater.from(getContext()).inflate(R.layout.upgrade_dialog,null,false);
		TextView messageView = (TextView) upgradeView.findViewById(R.id.upgrade_message);
		TextView changelogsView = (TextView) upgradeView.findViewById(R.id.upgrade_changelogs);
		
		// Release notes are numbered from 1, one per line, so ["a","b"] shows 1.a and 2.b on
		// separate lines.
		messageView.setText("发现新版本:"+upgrade.getVersionName()+",是否升级?\n");
		StringBuilder sb = new StringBuilder();
		List<String> changelogs = upgrade.getReleaseNotes();
		for(int i=0;i<changelogs.size();i++){
			String changelog = changelogs.get(i);
			sb.append(i+1).append(".");
			sb.append(changelog).append("\n");
		}
		changelogsView.setText(sb.toString());
		
		new AlertDialog.Builder(getContext())
					.setTitle("新课标错题本")
					.setCancelable(true)
					.setView(upgradeView)
					.setPositiveButton("下载升级包", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog closes first; without a mounted card an alert replaces
							// the download.
							dialog.dismiss();
							if (!FileUtils.isCardMounted()){
								DialogUtils.createAlertDialog(getContext(), "未加载SD卡,不能升级!");
							}else{
								// A new task is built for each click and executed with its own
								// future as the argument.
								DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(getContext(), upgrade.getDownloadUrl());
								if (downloadAsyncTask.getStatus() == AsyncTask.Status.PENDING){
									downloadAsyncTask.execute(downloadAsyncTask.getFuture());
								}
							}
						}
					})
					.setNegativeButton("下次再说", null).show();
	}
	
	protected ToggleButton createToggleButton(int drawableId){
		// The on and off texts are cleared so only the background drawable shows, and setText
		// clears the label already displayed.
		ToggleButton toggleButton = new ToggleButton(getContext());
		toggleButton.setBackgroundResource(drawableId);
		toggleButton.setTextOn("");
		toggleButton.setTextOff("");
		toggleButton.setText("");
		return toggleButton;
	}
	
	/**
	 * Holds either a gallery content URI or a camera file; startCropActivity checks uri first.
	 */
	public class PhotoInfo{
		public Uri uri;
		public File file;
		public PhotoInfo(Uri uri){
			this.uri = uri;
		}
		public PhotoInfo(File file){
			this.file = file;
		}
	}
	
	/**
	 * Runs userManager.isRealLogined in the background through DefaultAsyncTask, bound to this
	 * activity's context.
	 */
	protected class CheckLoginAsyncTask extends DefaultAsyncTask<Void, Boolean> {

		protected CheckLoginAsyncTask() {
			super(BaseActivity.this.getContext());
		}

		@Override
		protected Boolean runInBackground() throws Exception {
			return userManager.isRealLogined();
		}
	}
}
