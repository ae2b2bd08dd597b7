// Stand-in for the host: a YAML scalar value.
package org.jetbrains.yaml.psi;

import org.jetbrains.annotations.NotNull;

public interface YAMLScalar extends YAMLValue {
  @NotNull String getTextValue();
}
