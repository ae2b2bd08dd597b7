// Stand-in for the host: a main window of the IDE.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface IdeFrame {
  JComponent getComponent();
}
