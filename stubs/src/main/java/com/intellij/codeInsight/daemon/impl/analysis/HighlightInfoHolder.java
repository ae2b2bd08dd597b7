// Stand-in for the host: collects the highlights of one highlighting pass.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class HighlightInfoHolder {
  private final List<HighlightInfo> myInfos = new ArrayList<>();
  private final @Nullable com.intellij.lang.annotation.AnnotationSession mySession;

  public HighlightInfoHolder() {
    this(null);
  }

  public HighlightInfoHolder(@Nullable com.intellij.lang.annotation.AnnotationSession session) {
    mySession = session;
  }

  /** The pass the highlights are collected for; null when the holder was made without one. */
  public com.intellij.lang.annotation.AnnotationSession getAnnotationSession() {
    return mySession;
  }

  /** Keeps the highlight; a null one is ignored. */
  public boolean add(@Nullable HighlightInfo info) {
    return info != null && myInfos.add(info);
  }
}
