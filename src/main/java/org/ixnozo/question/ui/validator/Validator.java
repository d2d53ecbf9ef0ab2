/*
 * Collects rule and listener pairs in the order they were added and checks them all together. Each
 * listener is told its rule's result, and the overall outcome is their logical AND.
 */
package org.ixnozo.question.ui.validator;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Validator {

    protected List<RuleWithListener> ruleWithListeners = new ArrayList<RuleWithListener>();

    private Context context;

    public Validator(Context c) {
        context = c;
    }

    protected static class RuleWithListener {
        public Rule rule;
        public ValidationListener listener;

        public RuleWithListener(Rule r, ValidationListener l) {
            rule = r;
            listener = l;
        }
    }

    public Validator required(final String value, final String name, ValidationListener listener) {
        // The value is trimmed and captured now, so validate() checks this snapshot, not a later
        // value.
        Required r = new Required(StringUtils.trimToEmpty(value));
        // The given name becomes the rule's message.
        r.setMessage(name);
        ruleWithListeners.add(new RuleWithListener(r, listener));
        return this;
    }

    public Validator custom(Rule r, ValidationListener l) {
        ruleWithListeners.add(new RuleWithListener(r, l));
        return this;
    }

    public boolean validate() {
        boolean tokenResult = true;
        for (RuleWithListener r : ruleWithListeners) {
            boolean singleResult = r.rule.match();
            r.listener.onValidation(singleResult, r.rule.getMessage());
            // The non-short-circuit &= means every rule runs and every listener is notified even
            // after a failure. For example, results true, false, true give false, and all three
            // listeners fire.
            tokenResult &= singleResult;
        }
        return tokenResult;
    }

}
