// Stand-in for the host: collects the highlights of one highlighting pass.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class HighlightInfoHolder {
  private final List<HighlightInfo> myInfos = new ArrayList<>();

  /** Keeps the highlight; a null one is ignored. */
  public boolean add(@Nullable HighlightInfo info) {
    return info != null && myInfos.add(info);
  }
}
