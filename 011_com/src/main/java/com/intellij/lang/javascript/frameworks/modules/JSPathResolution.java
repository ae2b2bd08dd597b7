package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * The files a module path resolved to, one per path element from the start, and whether the whole path resolved.
 * A partial chain holds the prefix that resolved.
 */
public final class JSPathResolution {
  public static final JSPathResolution EMPTY = new JSPathResolution(Collections.emptyList(), false);

  @NotNull private final List<VirtualFile> myChain;
  private final boolean myFullChainResolved;

  public JSPathResolution(@NotNull List<VirtualFile> chain, boolean fullChainResolved) {
    myChain = chain;
    myFullChainResolved = fullChainResolved;
  }

  @NotNull
  public List<VirtualFile> getChain() {
    return myChain;
  }

  public boolean isFullChainResolved() {
    return myFullChainResolved;
  }

  public int size() {
    return myChain.size();
  }

  /** The file the whole path names: the last file of a fully resolved chain; null otherwise. */
  @Nullable
  public VirtualFile resolvedTarget() {
    return myFullChainResolved && !myChain.isEmpty() ? myChain.get(myChain.size() - 1) : null;
  }
}
