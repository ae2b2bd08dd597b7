// Stand-in for the host: ties the radio buttons of a group, in order, to the constants of an enum.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

public final class RadioButtonEnumModel<E extends Enum<E>> {
  private final E[] myConstants;
  private final List<AbstractButton> myButtons;

  private RadioButtonEnumModel(@NotNull Class<E> enumClass, @NotNull ButtonGroup group) {
    myConstants = enumClass.getEnumConstants();
    myButtons = Collections.list(group.getElements());
  }

  /** The i-th button of the group stands for the i-th constant of the enum. */
  public static <E extends Enum<E>> @NotNull RadioButtonEnumModel<E> bindEnum(@NotNull Class<E> enumClass, @NotNull ButtonGroup group) {
    return new RadioButtonEnumModel<>(enumClass, group);
  }

  /** The constant of the selected button; the first constant while none is selected. */
  public @NotNull E getSelected() {
    for (int i = 0; i < myButtons.size(); i++) {
      if (myButtons.get(i).isSelected()) return myConstants[i];
    }
    return myConstants[0];
  }

  public void setSelected(@NotNull E value) {
    myButtons.get(value.ordinal()).setSelected(true);
  }

  /** The listener hears a click on any of the buttons. */
  public void addActionListener(@NotNull ActionListener listener) {
    for (AbstractButton button : myButtons) {
      button.addActionListener(listener);
    }
  }
}
