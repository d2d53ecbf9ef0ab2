/*
 * Rule that passes when a string fixed at construction has a non-whitespace character; later edits
 * to the source are not seen.
 */
package org.ixnozo.question.ui.validator;

import org.apache.commons.lang.StringUtils;

public class Required extends BaseRule {

    private String value;

    public Required(String str) {
        this.value = str;
    }

    @Override
    public boolean match() {
        return StringUtils.isNotBlank(value);
    }

}
