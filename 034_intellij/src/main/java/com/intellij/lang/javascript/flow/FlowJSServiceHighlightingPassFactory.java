package com.intellij.lang.javascript.flow;

import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSFileHighlightingInfo;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.highlighting.JSLanguageServiceHighlightingPassFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSServiceHighlightingPassFactory extends JSLanguageServiceHighlightingPassFactory {
  /**
   * Fallback service: highlight completes immediately with an empty error list and canHighlight
   * always answers true. The highlighting pass therefore runs normally but shows nothing when no
   * Flow server exists for the file.
   */
  private static final JSLanguageService DUMMY_SERVICE = new JSLanguageService() {
    @NotNull
    @Override
    public CompletableFuture<List<JSAnnotationError>> highlight(@NotNull PsiFile file,
                                                                @NotNull final JSFileHighlightingInfo fileHighlightingInfo) {
      return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public boolean canHighlight(@NotNull PsiFile file) {
      return true;
    }

    @NotNull
    @Override
    public Condition<VirtualFile> getAcceptableFilesFilter() {
      // Even the fallback limits itself to the same files the real Flow server service processes.
      return FlowJSServerService.FILES_TO_PROCESS;
    }
  };

  public FlowJSServiceHighlightingPassFactory(Project project, @NotNull TextEditorHighlightingPassRegistrar highlightingPassRegistrar) {
    super(project, highlightingPassRegistrar);
  }

  @Nullable
  @Override
  protected JSLanguageService getService(@NotNull PsiFile file) {
    final FlowJSServerService flowJSServerService = FlowJSServerManager.getService(file);
    // Null from the manager means no Flow server service for this file, so the stateless shared
    // fallback is returned instead.
    return flowJSServerService == null ? DUMMY_SERVICE : flowJSServerService;
  }
}
