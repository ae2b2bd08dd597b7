// Stand-in for the host: a button in a popup's title bar, made of a tooltip and icons.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;

public class IconButton {
  public IconButton(String tooltip, Icon icon, Icon hovered) {
  }
}
