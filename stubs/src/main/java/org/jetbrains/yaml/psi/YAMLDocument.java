// Stand-in for the host: one document of a YAML file.
package org.jetbrains.yaml.psi;

import org.jetbrains.annotations.Nullable;

public interface YAMLDocument extends YAMLPsiElement {
  @Nullable YAMLValue getTopLevelValue();
}
