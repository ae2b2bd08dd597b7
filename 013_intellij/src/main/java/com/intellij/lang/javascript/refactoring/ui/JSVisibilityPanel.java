package com.intellij.lang.javascript.refactoring.ui;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import org.jetbrains.annotations.Nullable;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import java.util.Enumeration;

/** Lets the user choose the visibility of a new class member: one button per access type, named by its constant. */
public class JSVisibilityPanel extends JPanel {
  private final ButtonGroup myGroup = new ButtonGroup();

  public JSVisibilityPanel() {
    for (JSAttributeList.AccessType type : JSAttributeList.AccessType.values()) {
      JRadioButton button = new JRadioButton(type.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' '));
      button.setActionCommand(type.name());
      myGroup.add(button);
      add(button);
    }
  }

  /** The name of the chosen access type, or null when none is chosen. */
  @Nullable
  public String getVisibility() {
    ButtonModel selection = myGroup.getSelection();
    return selection == null ? null : selection.getActionCommand();
  }

  /** Chooses the access type of that name; a name of none leaves the choice as it is. */
  public void setVisibility(@Nullable String visibility) {
    for (Enumeration<javax.swing.AbstractButton> e = myGroup.getElements(); e.hasMoreElements(); ) {
      javax.swing.AbstractButton button = e.nextElement();
      if (button.getActionCommand().equals(visibility)) button.setSelected(true);
    }
  }
}
