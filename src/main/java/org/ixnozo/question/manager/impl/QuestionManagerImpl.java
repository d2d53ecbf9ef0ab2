/*
 * Stores each user's questions and tags in SQLite, keeping them consistent with the server through
 * HttpManager. All queries and writes are scoped to getCurrentUserId(); one exception is the
 * lookup of deleted server ids, which covers every user. A question is inserted or updated by
 * persistQuestion, read back through createQuestion, and filtered by findQuestions. Deleting a
 * question that was uploaded only sets deleted=1. findMarkDeletedServerIds later collects those
 * rows, and deleteQuestionByServerId removes them once the server confirms. SharedPreferences
 * holds a per-user flag so the default tags are created only once.
 */
package org.ixnozo.question.manager.impl;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.core.injection.Dependency;
import org.ixnozo.question.core.lang.Closure;
import org.ixnozo.question.core.lang.Transformer;
import org.ixnozo.question.core.sqlite.CursorTemplate;
import org.ixnozo.question.core.sqlite.CursorUtils;
import org.ixnozo.question.manager.HttpManager;
import org.ixnozo.question.manager.QuestionManager;
import org.ixnozo.question.manager.QuestionSearcher;
import org.ixnozo.question.model.Category;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.Tag;
import org.ixnozo.question.sqlite.Schema;
import org.ixnozo.question.ui.utils.FileUtils;

public class QuestionManagerImpl extends BaseManager implements QuestionManager {
    @Dependency
    protected HttpManager httpManager;
    @Dependency
    protected SharedPreferences sharedPreferences;

    /**
     * Creates the default tags once per user.
     */
    private void prepareTags() {
        // The key is per user, so user 7 reads "user_7_tag_initialized" and every account gets its
        // own seeding.
        final String prefTag = "user_" + getCurrentUserId() + "_tag_initialized";
        boolean prepared = sharedPreferences.getBoolean(prefTag, false);
        // The flag is written only after all defaults are inserted, and createTag skips existing
        // texts, so running this again does not create duplicates.
        if (!prepared) {
            String[] tags = {"概念模糊", "概念错误", "理解错误", "思路错误", "审题错误", "思维定势", "粗心大意", "顾此失彼"};
            for (String tag : tags) {
                // Default tags get type 0. At login, only type 1 tags with user_id 0 are moved to
                // the logged-in user, so these are never reassigned.
                createTag(0, tag);
            }
            sharedPreferences.edit().putBoolean(prefTag, true).commit();
        }
    }

    @Override
    public void createTag(int type, String text) {
        // The duplicate check is by text within the current user, so two users may each own a tag
        // with the same text; a repeated text is silently ignored.
        boolean exists = CursorTemplate.exist(getSqliteTemplate().query("select _id, * from tag where text = ? and user_id = ?", new String[] {
                        text, String.valueOf(getCurrentUserId())
                }));
        if (!exists) {
            ContentValues values = new ContentValues();
            values.put("text", text);
            values.put("type", type);
            values.put("user_id", getCurrentUserId());
            getSqliteTemplate().insert("tag", values, null);
        }
    }

    @Override
    public List<String> findTags() {
        // Seeding runs before the query, so a user's first listing already includes the default
        // tags.
        prepareTags();
        final List<String> tags = new ArrayList<String>();
        // Ordering by _id descending lists the most recently created tags first, so defaults
        // appear after any tags added later.
        CursorTemplate.each(
                getSqliteTemplate().query("select _id, * from tag where user_id = ? order by _id desc", new String[] {
                        String.valueOf(getCurrentUserId())
                }),
                new Closure<Cursor>() {
                    @Override
                    public void execute(Cursor input) {
                        tags.add(createTag(input).getText());
                    }
                });
        return tags;
    }

    @Override
    public void deleteTags(final List<String> deletionTags) {
        // One searcher is reused for every tag; setTag overwrites the previous value, and the tag
        // is the only filter it carries here.
        final QuestionSearcher searcher = new QuestionSearcher();
        if (deletionTags != null && !deletionTags.isEmpty()) {
            for (final String deletionTag : deletionTags) {
                // The tag row is removed first. Then every question whose tags column contains the
                // text is rewritten without it through persistQuestion.
                getSqliteTemplate().delete("tag", "text=? and user_id=?", new String[] {
                        deletionTag, String.valueOf(getCurrentUserId())
                });
                searcher.setTag(deletionTag);
                // findQuestions uses LIKE '%tag%'. Deleting "ab" also visits questions tagged only
                // "abc", and those are passed to removeTag too.
                Cursor cursor = findQuestions(searcher);
                CursorTemplate.each(cursor, new Closure<Cursor>() {
                    @Override
                    public void execute(Cursor input) {
                        Question question = createQuestion(input);
                        question.removeTag(deletionTag);
                        persistQuestion(question);
                    }
                });
            }
        }
    }

    /**
     * Maps one tag row to a Tag; the cursor must come from a query that selects _id, text and
     * type.
     */
    private Tag createTag(Cursor cursor) {
        Tag tag = new Tag();
        tag.setId(CursorUtils.getLong(cursor, "_id"));
        tag.setText(CursorUtils.getString(cursor, "text"));
        tag.setType(CursorUtils.getInt(cursor, "type"));
        return tag;
    }

    @Override
    public Question createQuestion(Cursor cursor) {
        Question question = new Question();
        question.setId(CursorUtils.getLong(cursor, "_id"));
        question.setCreateTime(CursorUtils.getLong(cursor, "create_time"));
        question.setMimeType(CursorUtils.getString(cursor, "mime_type"));
        question.setRemark(CursorUtils.getString(cursor, "remark"));
        question.setTitle(CursorUtils.getString(cursor, "title"));
        question.setServerId(CursorUtils.getString(cursor, "server_id"));
        // status is stored as the enum constant name (see changeStatus and
        // createQuestionContentValues), so the text must match a Question.Status constant exactly.
        question.setStatus(Question.Status.valueOf(CursorUtils.getString(cursor, "status")));
        question.setTags(CursorUtils.getString(cursor, "tags"));
        question.setUserId(CursorUtils.getLong(cursor, "user_id"));
        question.setCategory(CursorUtils.getString(cursor, "category"));
        question.setPhotoId(CursorUtils.getString(cursor, "photo_id"));
        question.setDifficulty(CursorUtils.getInt(cursor, "difficulty"));
        return question;
    }

    @Override
    public void changeStatus(long id, Question.Status status) {
        ContentValues values = new ContentValues();
        // Only the status column changes; the enum name is stored so createQuestion can read it
        // back with valueOf.
        values.put("status", status.name());
        getSqliteTemplate().update("question", values, "_id=?", new String[] {
            String.valueOf(id)
        });
    }

    /**
     * Builds the full column set for both insert and update. The deleted flag becomes 1 or 0, and
     * _id is left out because SQLite assigns it.
     */
    private ContentValues createQuestionContentValues(Question question) {
        ContentValues values = new ContentValues();
        values.put("create_time", question.getCreateTime());
        values.put("title", question.getTitle());
        values.put("mime_type", question.getMimeType());
        values.put("remark", question.getRemark());
        values.put("status", question.getStatus().name());
        values.put("difficulty", question.getDifficulty());
        values.put("tags", question.getTags());
        values.put("server_id", question.getServerId());
        values.put("deleted", question.isMarkAsDelete() ? 1 : 0);
        values.put("category", question.getCategory());
        values.put("user_id", question.getUserId());
        values.put("photo_id", question.getPhotoId());
        return values;
    }

    @Override
    public void persistQuestion(Question question) {
        // A blank title is replaced by a timestamp with the pattern yyyyMMdd_HHmmssS, such as
        // 20240105_1430225 for 14:30:22.5.
        if (StringUtils.isBlank(question.getTitle())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssS");
            question.setTitle(sdf.format(new Date()));
        }
        // The owner is always forced to the current user. A question persisted before login gets
        // id 0 here, and the login code later reassigns it.
        question.setUserId(getCurrentUserId());
        // An id of 0 means the question has never been stored, so it is inserted; any other id
        // updates that row.
        if (question.getId() == 0) {
            getSqliteTemplate().insert("question", createQuestionContentValues(question), null);
        } else {
            getSqliteTemplate().update("question", createQuestionContentValues(question),
                    "_id=?", new String[] {
                        String.valueOf(question.getId())
                    });
        }
    }

    /**
     * 查找标记删除的题目
     */
    @Override
    public List<String> findMarkDeletedServerIds() {
        final List<String> ids = new ArrayList<String>();
        // Not filtered by user, and rows without a server id are excluded, because only server
        // copies can be deleted remotely.
        CursorTemplate.each(getSqliteTemplate().query("select server_id from question where deleted = 1 and server_id is not null", null),
                new Closure<Cursor>() {
                    @Override
                    public void execute(Cursor cursor) {
                        ids.add(CursorUtils.getString(cursor, "server_id"));
                    }
                });
        return ids;
    }

    @Override
    public void deleteQuestionByServerId(String serverId) {
        // The local row is removed only if the server reports success. On failure it stays marked
        // deleted and will be found again by findMarkDeletedServerIds.
        if (httpManager.deleteQuestions(serverId)) {
            getSqliteTemplate().delete("question", "server_id=?",
                    new String[] {
                        serverId
                    });
        }
    }

    @Override
    public Cursor findQuestions(QuestionSearcher searcher) {
        // Marked-deleted rows are always hidden from the list.
        StringBuilder sql = new StringBuilder("select _id,* from question where user_id=? "
                        + " and deleted = 0 ");
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(getCurrentUserId()));
        // At most one filter applies, in the priority category, then difficulty, then tag. A
        // searcher with category and tag both set filters by category alone.
        if (searcher != null && !searcher.isEmpty()) {
            if (searcher.getCategory() != null) {
                sql.append("and category = ?");
                args.add(String.valueOf(searcher.getCategory()));
            } else if (searcher.getDifficulty() != null) {
                // Difficulty is formatted into the SQL as a number with %d instead of being bound
                // as an argument.
                sql.append(String.format("and difficulty = %d ", searcher.getDifficulty()));
            } else if (StringUtils.isNotBlank(searcher.getTag())) {
                sql.append("and tags like ? ");
                // Tags are stored in one text column, so matching is a substring search: tag "x"
                // becomes the argument "%x%".
                args.add("%" + searcher.getTag() + "%");
            }
        }
        // status holds enum names as text, so ascending order is alphabetical by name. Within each
        // status, the newest questions come first.
        String orderby = " order by status asc,create_time desc";
        return getSqliteTemplate().query(sql.append(orderby).toString(), args.toArray(new String[args.size()]));
    }

    @Override
    public Question findQuestionById(long id) {
        return CursorTemplate.one(
                getSqliteTemplate().query(
                        "select _id,* from question where _id = ?", new String[] {
                            String.valueOf(id)
                        }), new Transformer<Cursor, Question>() {
                    @Override
                    public Question transform(Cursor input) {
                        return createQuestion(input);
                    }
                });
    }

    @Override
    public void deleteQuestion(Question question) {
        if (question != null) {
            if (question.isUploaded()) {
                // uploaded questions are only marked, so the server copy can be deleted later
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                getSqliteTemplate().update("question", values, "_id=?",
                        new String[] {
                            String.valueOf(question.getId())
                        });
            } else {
                // A question that was never uploaded has no server copy, so its row is dropped at
                // once.
                getSqliteTemplate().delete("question", "_id=?",
                        new String[] {
                            String.valueOf(question.getId())
                        });
            }

            // All three image files for the photo id are removed whichever branch ran.
            FileUtils.getThumbnailImageFile(question.getPhotoId()).delete();
            FileUtils.getCropImageFile(question.getPhotoId()).delete();
            FileUtils.getCaptureImageFile(question.getPhotoId()).delete();
        }
    }

    @Override
    public void deleteQuestions(List<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            for (Long id : ids) {
                // Each id is loaded first because deleteQuestion needs the uploaded state and
                // photo id. A lookup that yields null is ignored by deleteQuestion's null check.
                deleteQuestion(findQuestionById(id));
            }
        }
    }

    @Override
    public void upload(Question question) {
        // The question is written locally only after a successful upload, so whatever state it
        // holds then is stored; after a failure nothing changes locally.
        if (httpManager.upload(question)) {
            persistQuestion(question);
        }
    }

    @Override
    public List<Question> findWillUploadQuestions() {
        final List<Question> questions = new ArrayList<Question>();
        // The query constant takes the current user id as its single argument.
        CursorTemplate.each(
                getSqliteTemplate().query(Schema.IQuestion.Sql.FIND_QUESTION_UNUPLOAD, new String[] {
                        String.valueOf(getCurrentUserId())
                }), new Closure<Cursor>() {
                    @Override
                    public void execute(Cursor cursor) {
                        questions.add(createQuestion(cursor));
                    }
                });
        return questions;

    }

    @Override
    public Map<Category, Integer> countOfCategories() {
        final String sql = "select count(_id),category from question where user_id = ? and deleted = 0 group by category ";
        // Every known category starts at 0, so a subject with no questions still appears in the
        // map.
        final Map<Category, Integer> categories = new HashMap<Category, Integer>() {
            {
                put(Category.WULI, 0);
                put(Category.HUAXUE, 0);
                put(Category.SHUXUE, 0);
                put(Category.YUWEN, 0);
                put(Category.YINGYU, 0);
            }
        };
        Cursor cursor =
                getSqliteTemplate().query(sql, new String[] {
                        String.valueOf(getCurrentUserId())
                });
        CursorTemplate.each(cursor, new Closure<Cursor>() {
            @Override
            public void execute(Cursor input) {
                // Column 0 is count(_id) and column 1 is category, following the select list. A
                // stored category name replaces its seeded 0 with the real count.
                categories.put(Category.valueOf(input.getString(1)), input.getInt(0));
            }

        });
        return categories;
    }
}
