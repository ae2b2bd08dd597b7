// Stand-in for the host: a component that paints an icon and styled text fragments.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

public class SimpleColoredComponent extends JComponent {
  private final SimpleColoredText myText = new SimpleColoredText();
  private Icon myIcon;
  private boolean myIconOpaque = true;

  /** The gaps around the text. */
  public void setIpad(java.awt.Insets ipad) {
  }

  public void setMyBorder(javax.swing.border.Border border) {
    setBorder(border);
  }

  /** Drops the text fragments and the icon. */
  public void clear() {
    myText.getTexts().clear();
    myText.getAttributes().clear();
    myIcon = null;
  }

  public void append(String fragment, SimpleTextAttributes attributes) {
    myText.append(fragment, attributes);
  }

  public void append(String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public void setIconOnTheRight(boolean iconOnTheRight) {
  }

  /** The size the text and icon take; measured roughly here from the text length. */
  public java.awt.Dimension computePreferredSize(boolean mainTextOnly) {
    return new java.awt.Dimension(myText.toString().length() * 7 + (myIcon != null ? myIcon.getIconWidth() : 0), 16);
  }

  public SimpleColoredText getCharSequence() {
    return myText;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIconOpaque(boolean opaque) {
    myIconOpaque = opaque;
  }

  protected boolean shouldDrawMacShadow() {
    return false;
  }

  @Override
  public String toString() {
    return myText.toString();
  }
}
