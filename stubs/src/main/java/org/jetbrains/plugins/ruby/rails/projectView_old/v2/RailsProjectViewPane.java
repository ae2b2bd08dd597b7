// Stand-in for the host: the Ruby plug-in's Rails pane of the Project tool window.
package org.jetbrains.plugins.ruby.rails.projectView_old.v2;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;

public class RailsProjectViewPane extends AbstractProjectViewPane {
}
