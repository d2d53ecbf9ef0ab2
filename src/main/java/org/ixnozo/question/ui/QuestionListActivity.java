/*
 * Shows the saved questions as a three-row image grid, with a sliding filter menu, a multi-select
 * delete mode, a camera popup and a background sync to a server. Filters chosen in the accordion
 * set conditions on a QuestionSearcher. questionManager.findQuestions turns those conditions into
 * a cursor, which QuestionGridAdapter binds to the grid. Filter changes, deletions, sync
 * completion and returning results all reload through setGridViewData. The toolbar button, item
 * clicks and bindView share the deletion-mode flag and the Selection of ids. The sync task lives
 * in a static field, so a recreated activity can attach a new progress dialog to it in onResume.
 */
package org.ixnozo.question.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.core.lang.Closure;
import org.ixnozo.question.core.sqlite.CursorTemplate;
import org.ixnozo.question.core.sqlite.CursorUtils;
import org.ixnozo.question.core.task.GenericAsyncTask;
import org.ixnozo.question.manager.QuestionManager;
import org.ixnozo.question.manager.QuestionSearcher;
import org.ixnozo.question.model.Category;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.Selection;
import org.ixnozo.question.ui.utils.DensityUtils;
import org.ixnozo.question.ui.utils.DialogUtils;
import org.ixnozo.question.ui.utils.FileUtils;
import org.ixnozo.question.ui.view.AccordionView;
import org.ixnozo.question.ui.view.AwesomeProgressDialog;
import org.ixnozo.question.ui.view.DeletePopupWindow;
import org.ixnozo.question.ui.view.NavigationView;
import org.ixnozo.question.ui.view.TakePhotoPopupWindow;

/**
 * The toolbar is wired once in onCreate, while the filter menu, grid listeners and grid data are
 * set up again on each onResume, so tags and results follow changes made on other screens.
 */
public class QuestionListActivity extends BaseSlidingActivity {
    
    /**
     * Keys for View.setTag(int, Object) on each grid cell: this one holds the ViewHolder made in
     * getView, the next the Question bound in bindView, and the click handlers read both back.
     */
    public final static int TAG_VIEW_HOLDER = -1;

    public final static int TAG_QUESTION = -2;
    
    // 错题管理器
    private QuestionManager questionManager = DependencyFactory.getInstance().getQuestionManager();
    
    // 是否处于删除模式
    private boolean deletionMode;
    
    // 选择
    private Selection<Long> selection = new Selection<Long>();
    
    // 删除按钮
    private ToggleButton deleteButton;
    
    // GridView
    private GridView questionGridview;
    
    // 查询条件
    private QuestionSearcher searcher = new QuestionSearcher();
    
    // 查询出的错题ID
    private long[] questionIds;

    // The photo popup on screen, which unchecking the camera toggle closes.
    private TakePhotoPopupWindow takePhotoWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_list_activity);
        configureNavigationView();
        configureSlidingMenu(R.layout.sliding_menu_view);
        
        // Clearing both the accordion's highlight and every searcher condition before reloading
        // shows all questions again.
        findViewById(R.id.filterAllView).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AccordionView accordionView = (AccordionView) findViewById(R.id.accordionView);
                accordionView.clearAllTextViewState();
                searcher.clearCondition();
                setGridViewData();
            }
        });
    }
    
    /**
     * 配置GridView
     */
    private void configureGridView() {
        questionGridview = (GridView) findViewById(R.id.questionGridview);
        questionGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell view itself carries the question it shows, so the position and id
                // arguments are not needed.
                Question question = (Question)view.getTag(TAG_QUESTION);
                ViewHolder holder = (ViewHolder)view.getTag(TAG_VIEW_HOLDER);
                // In deletion mode a tap toggles the id in the shared selection and flips only
                // this cell's delete mark, without reloading the grid; otherwise it opens the
                // detail screen.
                if(isDeletionMode()) {
                    selection.toggle(question.getId());
                    if(selection.isSelect(question.getId())) {
                        holder.questionDeleteView.setVisibility(View.VISIBLE);
                    } else {
                        holder.questionDeleteView.setVisibility(View.GONE);
                    }
                } else {
                    Intent intent = new Intent(getContext(), QuestionInfoActivity.class);
                    intent.putExtra(EXTRA_QUESTION_ID, question.getId());
                    // Hands the detail screen the ids of the current query, in grid order,
                    // alongside the tapped one.
                    intent.putExtra(QuestionInfoActivity.EXTRA_QUESTION_ID_ARRAY, questionIds);
                    // A RESULT_OK from the detail screen, after a delete, reloads the grid.
                    startActivityForResult(intent, REQ_DELETE_QUESTION);
                }
            }
        });
        questionGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // The popup is two thirds of the cell's width, e.g. a 300px cell gives 200px, and
                // is centred over the pressed cell.
                final DeletePopupWindow window = new DeletePopupWindow(getContext(), DeletePopupWindow.MODE_NO_BACKGROUND, view.getWidth() * 2 / 3);
                window.showInCenter(view);
                window.setConfirmOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View button) {
                        // Confirming deletes this one question at once, with no further dialog,
                        // and reloads; returning true below keeps the long press from also firing
                        // the normal click.
                        Question question = (Question) view.getTag(TAG_QUESTION);
                        questionManager.deleteQuestion(question);
                        window.dismiss();
                        setGridViewData();
                    }
                });
                return true;
            }
        });
    }
    
    /**
     * 更新删除模式
     * 
     * @param deletionMode
     */
    private void setDeletionMode(boolean deletionMode) {
        // Each mode change reloads the grid so bindView can show or hide the selection marks on
        // every cell.
        this.deletionMode = deletionMode;
        setGridViewData();
    }
    
    /**
     * 判断是否是删除模式
     */
    private boolean isDeletionMode() {
        return deletionMode;
    }

    private void setGridViewData() {
        // Closes the sliding menu first so a filter picked there shows its results straight away.
        getSlidingMenu().showContent(true);
        Cursor cursor = questionManager.findQuestions(searcher);
        // The array is sized from the cursor count and the closure's counter fills it in cursor
        // order, so questionIds lines up with grid positions.
        questionIds = new long[cursor.getCount()];
        CursorTemplate.each(cursor, new Closure<Cursor>() {
            int i = 0;
            @Override
            public void execute(Cursor cursor) {
                questionIds[i++] = CursorUtils.getLong(cursor, "_id");
            }
        }, false);
        // The new adapter is set before the old cursor is closed, so the grid never holds a closed
        // cursor; on the first load there is no previous adapter.
        CursorAdapter previous = (CursorAdapter) questionGridview.getAdapter();
        questionGridview.setAdapter(new QuestionGridAdapter(cursor));
        if(previous != null) {
            previous.getCursor().close();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled login, changes nothing.
        if(resultCode == RESULT_OK) {
            // A RESULT_OK for the crop screen closes this list.
            if(requestCode == REQ_DELETE_QUESTION) {
                setGridViewData();
            } else if (requestCode == REQ_LOGIN) {
                startUploadAsyncTask();
            } else if(requestCode == REQ_CROP_IMAGE) {
                finish();
            }
        }
    }
    
    /**
     * 配置侧滑菜单上的AccordionView
     */
    private void configureAccordionView() {
        AccordionView accordionView = (AccordionView) findViewById(R.id.accordionView);
        
        // Items are cleared because onResume calls this on each return, and tags are read again so
        // newly added tags appear.
        accordionView.clearAccordionItems();
        
        // onSelect maps index 0, 1 and 2 to these three lists, so they must be added in this same
        // order.
        final List<String> categories = Arrays.asList("数学", "英语", "语文", "物理", "化学");
        final List<String> difficulties = Arrays.asList("一颗星", "二颗星", "三颗星", "四颗星", "五颗星");
        final List<String> tags = questionManager.findTags();
        
        accordionView.addAccordionItem("学科", categories);
        accordionView.addAccordionItem("难度", difficulties);
        accordionView.addAccordionItem("标签", tags);

        accordionView.expand(0);
        accordionView.setOnSelectListener(new AccordionView.OnSelectListener() {
            
            @Override
            public void onSelect(int index, int subIndex) {
                // -1 表示没有选中子项
                if(subIndex != AccordionView.INDEX_UNKNOWN) {
                    if(index == 0) {
                        // The category is looked up from the label's text.
                        searcher.setCategory(Category.fromDescription(categories.get(subIndex)));
                    } else if(index == 1) {
                        // Difficulty is one-based: the third label, subIndex 2, sets difficulty 3.
                        searcher.setDifficulty(subIndex + 1);
                    } else if(index == 2) {
                        searcher.setTag(tags.get(subIndex));
                    }
                    setGridViewData();
                }
            }
        });
    }
    
    /**
     * 配置NavigationView
     */
    private void configureNavigationView() {
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.bind(this);
        
        deleteButton = createToggleButton(R.drawable.delete_toggle_button_selector);
        navigationView.addActionView(deleteButton, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // First press with nothing selected enters deletion mode; a press while ids are
                // selected asks for confirmation, and either answer clears the selection and
                // leaves the mode, only the confirm answer deleting; unchecking with nothing
                // selected just leaves the mode.
                if(deleteButton.isChecked() && !selection.hasSelection()) {
                    setDeletionMode(true);
                } else if(selection.hasSelection()) {
                    DialogUtils.createConfirmDialog(getContext(), "确实要删除选择错题吗?", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            questionManager.deleteQuestions(selection.getSelection());
                            selection.clear();
                            setDeletionMode(false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selection.clear();
                            setDeletionMode(false);
                        }
                    });
                } else if(!deleteButton.isChecked()) {
                    setDeletionMode(false);
                }
            }
        });
        navigationView.addActionView(R.drawable.upload_selector, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Login is checked asynchronously before any sync starts.
                new CheckLoginAsyncTask() {
                    @Override
                    protected void onComplete(Boolean result) {
                        super.onComplete(result);
                        if(result) {
                            startUploadAsyncTask();
                        } else {
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            // A successful login starts the sync from onActivityResult.
                            startActivityForResult(intent, REQ_LOGIN);
                        }
                    }
                    
                }.start();
            }
        });
        
        final ToggleButton cameraButton = createToggleButton(R.drawable.camera_toggle_button_selector);
        navigationView.addActionView(cameraButton, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The grid is measured before its height sizes the popup, which gets that height
                // plus 4dp.
                questionGridview.measure(0, 0);
                final TakePhotoPopupWindow window = new TakePhotoPopupWindow(
                        getContext(),
                        questionGridview.getHeight() + DensityUtils.dip2px(getContext(), 4.0F),
                        QuestionListActivity.this);
                // A new popup is built on every press, but only a checked press shows and stores
                // it; an unchecked press dismisses the stored one instead.
                if(cameraButton.isChecked()) {
                    window.showAsDropDown(navigationView);
                    takePhotoWindow = window;
                } else {
                    takePhotoWindow.dismiss();
                }
                
                // Dismissing the popup any other way unchecks the toggle, keeping the button in
                // step with the screen.
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    
                    @Override
                    public void onDismiss() {
                        cameraButton.setChecked(false);
                    }
                });
            }
        });
        
        navigationView.getRightView().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getSlidingMenu().toggle();
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The grid listeners and questionGridview must be set up before setGridViewData uses the
        // grid.
        configureAccordionView();
        configureGridView();
        configureProgressDialogView();
        setGridViewData();
    }
    
    /**
     * 检查同步后台任务是否处于进行中, 如果是则恢复动画.
     */
    private void configureProgressDialogView() {
        // Only a task that is already RUNNING gets a fresh dialog: it is reset to the task's
        // counters, shown collapsed and attached so later progress goes to this activity's layout.
        if(isUploadAsyncTaskRunning()) {
            final AwesomeProgressDialog progressDialog = new AwesomeProgressDialog(getContext(), (RelativeLayout)findViewById(R.id.rootLayout));
            progressDialog.reset(asyncTask.getTotal(), asyncTask.getCurrent(), asyncTask.isDeletion());
            progressDialog.collapse();
            asyncTask.attach(progressDialog);
        }
    }
    
    // 当前的同步后台任务
    private static UploadAsyncTask asyncTask;

    /**
     * 启动同步错题数据到服务器的后台任务
     */
    private void startUploadAsyncTask() {
        // A PENDING or RUNNING task blocks a second one; onFinally clears the field once a task
        // ends.
        if(asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(getContext(), "后台同步任务正在进行,请等待...", Toast.LENGTH_SHORT).show();
        } else {
            // This count only decides whether there is work, e.g. 2 unsynced questions plus 1
            // marked deletion gives 3 and starts the task; runInBackground queries both lists
            // again.
            int total = questionManager.findWillUploadQuestions().size() +
                    questionManager.findMarkDeletedServerIds().size();
            if(total == 0) {
                Toast.makeText(getContext(), "没有需要同步的错题", Toast.LENGTH_SHORT).show();
            } else {
                asyncTask = new UploadAsyncTask();
                asyncTask.start();
            }
        }
    }
    
    /**
     * 判断同步后台任务是否在运行
     */
    private boolean isUploadAsyncTaskRunning() {
        // PENDING counts as not running here, unlike the check in startUploadAsyncTask.
        return asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING;
    }
    
    @Override
    public void onBackPressed() {
        // While a sync runs with its dialog showing, Back collapses the dialog instead of leaving
        // the screen.
        if(isUploadAsyncTaskRunning() && asyncTask.getProgressDialog().isShowing()) {
            asyncTask.getProgressDialog().collapse();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 后台同步任务
     */
    private class UploadAsyncTask extends GenericAsyncTask<Void, Void> {
        
        // 总共需要同步的错题数量
        private int total;

        // 当前正在同步的错题序列号
        private int current;
        
        // 是否正在执行删除任务
        private boolean deletion = false;
        
        // 当前正在使用的进度窗
        private AwesomeProgressDialog progressDialog;
        
        /**
         * A recreated activity attaches a dialog built on its own root layout; the previous dialog
         * is destroyed first so only one receives progress.
         */
        public void attach(AwesomeProgressDialog progressDialog) {
            if(this.progressDialog != null) {
                this.progressDialog.destroy();
            }
            this.progressDialog = progressDialog;
        }
        
        private AwesomeProgressDialog getProgressDialog() {
            return this.progressDialog;
        }

        @Override
        protected void onPrepare() {
            super.onPrepare();
            // Builds and shows the dialog on the current activity's root layout before the
            // background work starts.
            progressDialog = new AwesomeProgressDialog(getContext(), (RelativeLayout)findViewById(R.id.rootLayout));
            progressDialog.showProgress();
        }

        @Override
        protected Void runInBackground() throws Exception {
            // Uploads run first, then deletions by server id; current counts across both, e.g. 3
            // uploads and 2 deletions give total 5, current 3 when the dialog switches to deletion
            // and 5 at the end. These fields let configureProgressDialogView rebuild a dialog
            // mid-run.
            List<Question> questions = questionManager.findWillUploadQuestions();
            List<String> deleteQuestionIds = questionManager.findMarkDeletedServerIds();
            total = questions.size() + deleteQuestionIds.size();
            if(total > 0) {
                progressDialog.setTotal(total);
                for (Question question : questions) {
                    current++;
                    progressDialog.increase();
                    questionManager.upload(question);
                }
                progressDialog.switchAsDeletion();
                deletion = true;
                for (String deleteQuestionId : deleteQuestionIds) {
                    current++;
                    progressDialog.increase();
                    questionManager.deleteQuestionByServerId(deleteQuestionId);
                }
            }
            return null;
        }

        @Override
        protected void onComplete(Void result) {
            super.onComplete(result);
            Toast.makeText(getContext(), "同步成功", Toast.LENGTH_SHORT).show();
            // Reloads the grid so the cells reflect the synced data.
            setGridViewData();
        }

        @Override
        protected void onFinally() {
            super.onFinally();
            // Clearing the static field lets startUploadAsyncTask start a new task and makes
            // isUploadAsyncTaskRunning return false.
            progressDialog.dismiss();
            asyncTask = null;
        }

        /**
         * These getters feed reset() when a new dialog is attached in configureProgressDialogView.
         */
        private int getTotal() {
            return total;
        }

        private int getCurrent() {
            return current;
        }

        private boolean isDeletion() {
            return deletion;
        }
    }
    
    /**
     * 错题GridView适配器
     */
    protected class QuestionGridAdapter extends CursorAdapter {
        
        public QuestionGridAdapter(Cursor cursor) {
            // The adapter takes over the cursor from setGridViewData, which closes it when the
            // next adapter replaces this one.
            super(getContext(), cursor);
        }
        
        protected void setLayoutParamsInGridView(View view) {
            // Each cell is a third of the grid's height after subtracting 4dp twice, e.g. a 608px
            // grid at density 2 gives (608 - 8 * 2) / 3 = 197px, so three rows fill the visible
            // grid.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    (questionGridview.getHeight() - DensityUtils.dip2px(getContext(), 4.0F) * 2) / 3);
            view.setLayoutParams(lp);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // A fresh cell is inflated on every call, convertView is not used, and the cell is
            // tagged with its holder. Since the view handed to super.getView is non-null,
            // CursorAdapter moves the cursor to position and calls bindView on that view.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.question_item, null, false);
            ViewHolder holder = new ViewHolder();
            holder.view = view;
            
            holder.questionUploadView = (ImageView) view.findViewById(R.id.questionUploadView);
            holder.questionDeleteView = (ImageView) view.findViewById(R.id.questionDeleteView);
            holder.questionImageView = (ImageView) view.findViewById(R.id.questionImageView);
            holder.questionSelectionView = (ImageView) view.findViewById(R.id.questionSelectionView);
            
            setLayoutParamsInGridView(view);
            
            view.setTag(TAG_VIEW_HOLDER, holder);
            setLayoutParamsInGridView(view);
            return super.getView(position, view, parent);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Reads the holder that getView stored, builds a Question from the current cursor row
            // and tags the cell with it for the click handlers.
            ViewHolder holder = (ViewHolder)view.getTag(TAG_VIEW_HOLDER);
            
            Question question = questionManager.createQuestion(cursor);
            view.setTag(TAG_QUESTION, question);
            
            // The thumbnail file comes from the photo id, and the upload mark shows only for
            // questions not yet uploaded.
            holder.questionImageView.setImageURI(Uri.fromFile(FileUtils.getThumbnailImageFile(question.getPhotoId())));
            holder.questionUploadView.setVisibility(question.isUploaded() ? View.GONE : View.VISIBLE);
            
            // Only in deletion mode is the selection mark shown and the delete mark set from the
            // shared selection; otherwise the selection mark is INVISIBLE and keeps its space.
            if(isDeletionMode()) {
                holder.questionSelectionView.setVisibility(View.VISIBLE);
                if(selection.isSelect(question.getId())) {
                    holder.questionDeleteView.setVisibility(View.VISIBLE);
                } else {
                    holder.questionDeleteView.setVisibility(View.GONE);
                }
            } else {
                holder.questionSelectionView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * 错题GridView ViewHolder.
     */
    public final static class ViewHolder {
        
        /**
         * Filled once per cell in getView and read back through TAG_VIEW_HOLDER by bindView and
         * the item click handler.
         */
        public View view;
        public ImageView questionUploadView;
        public ImageView questionDeleteView;
        public ImageView questionImageView;
        public ImageView questionSelectionView;
    }
    
}
