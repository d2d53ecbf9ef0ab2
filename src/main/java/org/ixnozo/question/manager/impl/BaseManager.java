/*
 * Base for manager implementations, giving them the Schema constants plus a SqliteTemplate and a
 * UserManager held in fields marked @Dependency.
 */
package org.ixnozo.question.manager.impl;

import org.ixnozo.question.core.injection.Dependency;
import org.ixnozo.question.core.sqlite.SqliteTemplate;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.model.User;
import org.ixnozo.question.sqlite.Schema;

public abstract class BaseManager implements Schema{

    @Dependency
    protected SqliteTemplate sqliteTemplate ;

    @Dependency
    protected UserManager userManager ;

    protected SqliteTemplate getSqliteTemplate() {
        return sqliteTemplate;
    }

    /**
     * 游客用户ID=0
     */
    protected long getCurrentUserId() {
        User user = userManager.getCurrentUser();
        // The real id is returned only when isLogined is true and getCurrentUser is non-null;
        // failing either check falls back to 0.
        return  (userManager.isLogined() && user!=null ) ? user.getId() : 0;
    }

}
