// Stand-in for the host: builds a two-column form of labels and components, one row per call.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class FormBuilder {
  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private int myLine;
  private int myVerticalGap = 5;
  private int myHorizontalGap = 10;
  private boolean myAlignLabelOnRight;

  public FormBuilder() {
  }

  public static @NotNull FormBuilder createFormBuilder() {
    return new FormBuilder();
  }

  public FormBuilder setAlignLabelOnRight(boolean alignLabelOnRight) {
    myAlignLabelOnRight = alignLabelOnRight;
    return this;
  }

  public FormBuilder setVerticalGap(int verticalGap) {
    myVerticalGap = verticalGap;
    return this;
  }

  public FormBuilder setHorizontalGap(int horizontalGap) {
    myHorizontalGap = horizontalGap;
    return this;
  }

  public FormBuilder addLabeledComponent(@NotNull String labelText, @NotNull JComponent component) {
    return addLabeledComponent(labelText, component, myVerticalGap);
  }

  public FormBuilder addLabeledComponent(@NotNull String labelText, @NotNull JComponent component, int topInset) {
    // Every '&' is removed and no mnemonic is set here, whereas the platform makes the marked
    // letter the label's mnemonic.
    JLabel label = new JLabel(labelText.replace("&", ""));
    label.setLabelFor(component);
    return addLabeledComponent(label, component, topInset);
  }

  public FormBuilder addLabeledComponent(@NotNull JComponent label, @NotNull JComponent component) {
    return addLabeledComponent(label, component, myVerticalGap);
  }

  public FormBuilder addLabeledComponent(@NotNull JComponent label, @NotNull JComponent component, int topInset) {
    GridBagConstraints c = constraints(0, topInset);
    c.weightx = 0;
    c.anchor = myAlignLabelOnRight ? GridBagConstraints.EAST : GridBagConstraints.WEST;
    myPanel.add(label, c);
    GridBagConstraints c2 = constraints(1, topInset);
    c2.insets.left = myHorizontalGap;
    myPanel.add(component, c2);
    myLine++;
    return this;
  }

  public FormBuilder addComponent(@NotNull JComponent component) {
    return addComponent(component, myVerticalGap);
  }

  public FormBuilder addComponent(@NotNull JComponent component, int topInset) {
    GridBagConstraints c = constraints(0, topInset);
    c.gridwidth = 2;
    myPanel.add(component, c);
    myLine++;
    return this;
  }

  public FormBuilder addComponentFillVertically(@NotNull JComponent component, int topInset) {
    GridBagConstraints c = constraints(0, topInset);
    c.gridwidth = 2;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    myPanel.add(component, c);
    myLine++;
    return this;
  }

  public FormBuilder addComponentToRightColumn(@NotNull JComponent component) {
    GridBagConstraints c = constraints(1, myVerticalGap);
    c.insets.left = myHorizontalGap;
    myPanel.add(component, c);
    myLine++;
    return this;
  }

  public FormBuilder addSeparator(int topInset) {
    return addComponent(new JSeparator(), topInset);
  }

  public @NotNull JPanel getPanel() {
    return myPanel;
  }

  private GridBagConstraints constraints(int column, int topInset) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = column;
    c.gridy = myLine;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(myLine == 0 ? 0 : topInset, 0, 0, 0);
    return c;
  }
}
