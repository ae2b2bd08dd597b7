// Stand-in for the host: a script engine the IDE runs scripts with.
package org.jetbrains.ide.script;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Writer;

public interface IdeScriptEngine {
  void setBinding(@NotNull String name, @Nullable Object value);

  void setStdOut(@NotNull Writer writer);

  void setStdErr(@NotNull Writer writer);

  @NotNull Writer getStdErr();

  @Nullable Object eval(@NotNull String script) throws IdeScriptException;
}
