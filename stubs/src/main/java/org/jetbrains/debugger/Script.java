// Stand-in for the host: a script the debugged program loaded, known by its URL; for the debugger's callers.
package org.jetbrains.debugger;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;

public interface Script {
  @NotNull Url getUrl();
}
