package com.intellij.lang.javascript.service;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * What a language service must be told before it answers: the files it should know with their modification stamps,
 * the documents open in editors and the documents with unsaved changes.
 */
public class JSLanguageServiceUpdateContext {
  @NotNull private final Map<VirtualFile, Long> myTimestamps;
  @NotNull private final Map<VirtualFile, Document> myOpenContents;
  @NotNull private final Map<VirtualFile, Document> myUnsavedContents;

  public JSLanguageServiceUpdateContext(@NotNull Map<VirtualFile, Long> timestamps,
                                        @NotNull Map<VirtualFile, Document> openContents,
                                        @NotNull Map<VirtualFile, Document> unsavedContents) {
    myTimestamps = timestamps;
    myOpenContents = openContents;
    myUnsavedContents = unsavedContents;
  }

  @NotNull
  public Map<VirtualFile, Long> getTimestamps() {
    return myTimestamps;
  }

  @NotNull
  public Map<VirtualFile, Document> getOpenContents() {
    return myOpenContents;
  }

  @NotNull
  public Map<VirtualFile, Document> getUnsavedContents() {
    return myUnsavedContents;
  }
}
