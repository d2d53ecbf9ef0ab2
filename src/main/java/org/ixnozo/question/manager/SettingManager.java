/*
 * Contract for app settings: the auto-delete-photo flag, the current Version, and finding an
 * available Upgrade.
 */
package org.ixnozo.question.manager;

import org.ixnozo.question.model.Upgrade;
import org.ixnozo.question.model.Version;

public interface SettingManager {
    boolean isAutoDeletePhoto();

    void setAutoDeletePhoto(boolean delete);

    Version getVersion();

    Upgrade findUpgrade();

}
