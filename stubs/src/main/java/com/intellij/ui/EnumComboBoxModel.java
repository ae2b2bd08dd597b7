// Stand-in for the host: a combo-box model listing the constants of an enum.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.DefaultComboBoxModel;

public class EnumComboBoxModel<E extends Enum<E>> extends DefaultComboBoxModel<E> {
  public EnumComboBoxModel(@NotNull Class<E> enumClass) {
    super(enumClass.getEnumConstants());
  }
}
