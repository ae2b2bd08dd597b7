/*
 * A node that runs inside a WSL distribution, identified by a distribution id and a node path.
 * TYPE parses reference names, and getReferenceName builds them in the same form, so the two
 * round-trip. Equality and hashing go by reference name. fetchVersion never runs node; it only
 * hands back the cached version or null.
 */
package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node inside a WSL distribution. Its reference name is 'wsl://' + distribution + node path,
 * e.g. 'wsl://Ubuntu/usr/bin/node'.
 */
public final class WslNodeInterpreter extends NodeJsInterpreter {
  private static final String PREFIX = "wsl://";

  public static final NodeJsInterpreterType<WslNodeInterpreter> TYPE = new NodeJsInterpreterType<>() {
    @Override
    public @Nullable WslNodeInterpreter createInterpreter(@NotNull String referenceName) {
      if (!referenceName.startsWith(PREFIX)) return null;
      String rest = referenceName.substring(PREFIX.length());
      int slash = rest.indexOf('/');
      return slash > 0 ? new WslNodeInterpreter(rest.substring(0, slash), rest.substring(slash)) : null;
    }
  };

  private final String myDistributionId;
  private final String myNodePath;
  private volatile Ref<SemVer> myVersion;

  public WslNodeInterpreter(@NotNull String distributionId, @NotNull String nodePath) {
    myDistributionId = distributionId;
    myNodePath = nodePath;
  }

  public @Nullable WSLDistribution getDistribution() {
    // Only a directly constructed interpreter can have an empty id. validate and the command line
    // configurator report that case.
    return myDistributionId.isEmpty() ? null : new WSLDistribution(myDistributionId);
  }

  /** The node path inside the distribution. */
  public @NotNull String getNodePath() {
    return myNodePath;
  }

  @Override
  public @NotNull String getReferenceName() {
    // There is no separator, so TYPE can parse this back only when the node path starts with '/'.
    return PREFIX + myDistributionId + myNodePath;
  }

  @Override
  public @NotNull String getPresentableName() {
    return myDistributionId + ": " + myNodePath;
  }

  @Override
  public @Nullable Ref<SemVer> getCachedVersion() {
    return myVersion;
  }

  @Override
  public void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer) {
    // The volatile field is read once, so the null check and get() see the same Ref.
    Ref<SemVer> version = myVersion;
    consumer.consume(version != null ? version.get() : null);
  }

  @Override
  public @Nullable String validate(@Nullable Project project) {
    return getDistribution() == null ? "Please specify WSL distribution" : null;
  }

  @Override
  public @NotNull NodeJsInterpreterType<WslNodeInterpreter> getType() {
    return TYPE;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof WslNodeInterpreter && getReferenceName().equals(((WslNodeInterpreter)o).getReferenceName());
  }

  @Override
  public int hashCode() {
    return getReferenceName().hashCode();
  }

  @Override
  public String toString() {
    return getReferenceName();
  }
}
