package com.intellij.spring.webflow.model.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomTarget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One flow definition of a module: its flow file, where it is defined (navigation target) and its flow id.
 */
public class FlowDefinition {
  @NotNull
  private final VirtualFile myFlowFile;
  @Nullable
  private final PomTarget myDefinition;
  @NotNull
  private final String myFlowId;

  public FlowDefinition(@NotNull VirtualFile flowFile, @Nullable PomTarget definition, @NotNull String flowId) {
    myFlowFile = flowFile;
    myDefinition = definition;
    myFlowId = flowId;
  }

  @NotNull
  public VirtualFile getFlowFile() {
    return myFlowFile;
  }

  @Nullable
  public PomTarget getDefinition() {
    return myDefinition;
  }

  @NotNull
  public String getFlowId() {
    return myFlowId;
  }
}
