// Stand-in for the host: an item of a YAML sequence.
package org.jetbrains.yaml.psi;

import org.jetbrains.annotations.Nullable;

public interface YAMLSequenceItem extends YAMLPsiElement {
  @Nullable YAMLValue getValue();
}
