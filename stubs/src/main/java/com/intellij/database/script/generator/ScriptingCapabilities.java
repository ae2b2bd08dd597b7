// Stand-in for the host: which scripts the generator can make for an object, by server version.
package com.intellij.database.script.generator;

import com.intellij.database.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptingCapabilities {
  public static final ScriptingCapabilities NONE = new ScriptingCapabilities();

  public interface Capability {
    Capability NEVER = version -> false;

    boolean get(@Nullable Version version);
  }

  /** A capability whose answer depends on the server version. */
  public interface VersionedCapability<T> {
    T get(@Nullable Version version);
  }

  public @NotNull Capability getDrop() {
    return Capability.NEVER;
  }

  public @NotNull Capability getAlterAnything() {
    return Capability.NEVER;
  }

  public @NotNull Capability getRename() {
    return Capability.NEVER;
  }
}
