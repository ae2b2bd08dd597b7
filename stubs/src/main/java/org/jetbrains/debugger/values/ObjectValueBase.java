// Stand-in for the host: the base of an object value whose properties a variables host loads.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.ValueManager;
import org.jetbrains.debugger.VariablesHost;

public abstract class ObjectValueBase<VM extends ValueManager> extends ValueBase {
  protected ObjectValueBase(@NotNull ValueType type) {
    super(type);
  }

  protected abstract @NotNull VariablesHost<VM> getChildrenManager();
}
