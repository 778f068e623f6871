/*
 * Installer panel action that runs the previous-installation lookup on the install data it
 * receives. Any exception comes back as a RuntimeException with the same message and cause, and
 * the UI handler and panel configuration are not used.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.util.AbstractUIHandler;

// starts the lookup from an installer panel, e.g. <action stage="postvalidate" classname="com.jalsavex.izpack.util.LookForPreviousInstallationAction"/>
public class LookForPreviousInstallationAction implements PanelAction {

    @Override
    public void executeAction(AutomatedInstallData idata, AbstractUIHandler handler) {
        try {
            new LookForPreviousInstallation().run(idata);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void initialize(PanelActionConfiguration configuration) {
    }
}
