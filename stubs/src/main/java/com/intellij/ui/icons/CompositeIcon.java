// Stand-in for the host: an icon made of other icons.
package com.intellij.ui.icons;

import javax.swing.Icon;

public interface CompositeIcon extends Icon {
}
