// Stand-in for the host: a key with its value in a YAML mapping.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface YAMLKeyValue extends YAMLPsiElement {
  @NotNull String getKeyText();

  @Nullable YAMLValue getValue();

  /** The value as text: a scalar's text value, otherwise the value's text ("" when there is none). */
  default @NotNull String getValueText() {
    YAMLValue value = getValue();
    if (value instanceof YAMLScalar) return ((YAMLScalar)value).getTextValue();
    return value == null || value.getText() == null ? "" : value.getText();
  }

  default @Nullable PsiElement getKey() {
    return null;
  }

  default void setValue(@NotNull YAMLValue value) {
  }
}
