// Stand-in for the host: a pane (view) of the Project tool window.
package com.intellij.ide.projectView.impl;

public abstract class AbstractProjectViewPane {
}
