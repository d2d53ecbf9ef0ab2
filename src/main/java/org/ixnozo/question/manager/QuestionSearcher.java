/*
 * Holds at most one question search condition: a category, a difficulty or a tag. Each setter
 * calls clearCondition first, so setting one condition drops the others.
 */
package org.ixnozo.question.manager;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.model.Category;

public class QuestionSearcher {
    private Category category;
    private Integer difficulty;
    private String tag;

    public void clearCondition() {
        category = null;
        difficulty = null;
        tag = null;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        // For example, setCategory(c) followed by setTag("x") leaves category null and only the
        // tag set.
        clearCondition();
        this.category = category;
    }

    public Integer getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Integer difficulty) {
        clearCondition();
        this.difficulty = difficulty;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        clearCondition();
        this.tag = tag;
    }

    /**
     * A blank tag counts as no condition, so after setTag("  ") the searcher still reports empty.
     */
    public boolean isEmpty() {
        return category == null && difficulty == null && StringUtils.isBlank(tag);
    }
}
