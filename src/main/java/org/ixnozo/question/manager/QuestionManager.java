/*
 * Contract for the local question store: persisting, finding, deleting and changing the status of
 * questions, plus tag and per-category counts. Questions are addressed both by local long ids and
 * by server id strings. findQuestions hands back a raw Cursor filtered by a QuestionSearcher, and
 * createQuestion builds a Question from a Cursor, so the two are used together.
 */
package org.ixnozo.question.manager;

import android.database.Cursor;

import java.util.List;
import java.util.Map;

import org.ixnozo.question.model.Category;
import org.ixnozo.question.model.Question;

public interface QuestionManager {
    void upload(Question question);

    Map<Category, Integer> countOfCategories();

    List<String> findTags();

    Cursor findQuestions(QuestionSearcher questionSearcher);

    void persistQuestion(Question question);

    Question createQuestion(Cursor cursor);

    void deleteQuestion(Question question);

    void deleteQuestions(List<Long> ids);

    void deleteTags(List<String> tags);

    void changeStatus(long id, Question.Status status);

    List<Question> findWillUploadQuestions();

    void deleteQuestionByServerId(String serverId);

    Question findQuestionById(long id);

    List<String> findMarkDeletedServerIds();

    void createTag(int type, String text);

}
