// Stand-in for the host: a component with a label.
package com.intellij.openapi.ui;

import com.intellij.ui.PanelWithAnchor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * The anchor is only stored here and the label's layout ignores it, whereas the host uses it to
 * line labels up with another component.
 */
public class LabeledComponent<Comp extends JComponent> extends JPanel implements PanelWithAnchor {
  private final JLabel myLabel = new JLabel();
  private Comp myComponent;
  private JComponent myAnchor;

  public LabeledComponent() {
    super(new BorderLayout());
    add(myLabel, BorderLayout.NORTH);
  }

  public static @NotNull <Comp extends JComponent> LabeledComponent<Comp> create(@NotNull Comp component, @NotNull String text) {
    LabeledComponent<Comp> result = new LabeledComponent<>();
    result.setComponent(component);
    result.setText(text);
    return result;
  }

  public void setComponent(@NotNull Comp component) {
    if (myComponent != null) remove(myComponent);
    myComponent = component;
    add(component, BorderLayout.CENTER);
  }

  public Comp getComponent() {
    return myComponent;
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public void setLabelLocation(@NotNull String borderConstraint) {
    remove(myLabel);
    add(myLabel, borderConstraint);
  }

  @Override
  public JComponent getAnchor() {
    return myAnchor;
  }

  @Override
  public void setAnchor(@Nullable JComponent anchor) {
    myAnchor = anchor;
  }
}
