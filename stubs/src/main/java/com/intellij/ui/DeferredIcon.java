// Stand-in for the host: an icon that is worked out later; evaluate() gives the real one.
package com.intellij.ui;

import javax.swing.Icon;

public interface DeferredIcon extends Icon {
  Icon evaluate();
}
