// Stand-in for the host: a YAML mapping of keys to values.
package org.jetbrains.yaml.psi;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface YAMLMapping extends YAMLValue {
  @NotNull Collection<YAMLKeyValue> getKeyValues();
}
