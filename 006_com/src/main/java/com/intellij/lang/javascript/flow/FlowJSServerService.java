package com.intellij.lang.javascript.flow;

import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * A Flow server running for one .flowconfig: it serves the JavaScript files under the directory that
 * holds that config.
 */
public abstract class FlowJSServerService extends JSAsyncLanguageServiceBase implements JSLanguageService {
  /** The files any Flow server may process: files of the JavaScript file types. */
  public static final Condition<VirtualFile> FILES_TO_PROCESS = file -> !file.isDirectory() && JSUtils.isJavaScriptFile(file);

  @NotNull
  protected final FlowJSConfig myConfig;

  public FlowJSServerService(@NotNull FlowJSConfig config, @NotNull Project project) {
    super(project);
    myConfig = config;
  }

  public FlowJSServerService(@NotNull FlowJSConfig config, @NotNull Project project, @NotNull String consoleId) {
    super(project, consoleId);
    myConfig = config;
  }

  /** How long the queries wait for the server: the language services' usual timeout. */
  public static final long DEFINITION_TIMEOUT_MILLIS = JSLanguageServiceUtil.getTimeout();
  public static final long TYPEOF_TIMEOUT_MILLIS = JSLanguageServiceUtil.getTimeout();
  public static final long COMPLETION_TIMEOUT_MILLIS = JSLanguageServiceUtil.getTimeout();

  /** The queries a Flow server answers. */
  @Nullable
  public abstract PsiElement getDefinitionOfElement(@NotNull Document document, @NotNull PsiElement element);

  @Nullable
  public abstract PsiElement findModuleOfElement(@NotNull Document document, @NotNull PsiElement element);

  @Nullable
  public abstract String getTypeOfElement(@NotNull JSElement element);

  public abstract void beforeCompletion(@NotNull CompletionInitializationContext context);

  @NotNull
  public abstract Map<String, String> getCompletionOfElement(@NotNull PsiFile originalFile, @NotNull Document document,
                                                             @NotNull CompletionParameters parameters, @NotNull String text);

  @NotNull
  public abstract List<JSAnnotationError> getAllErrors();

  @NotNull
  public abstract List<JSAnnotationError> getCoverageOfFile(@NotNull PsiFile originalFile);

  /** The element at a zero-based line and column of the file; null where the file has no such position. */
  @Nullable
  protected PsiElement getElementByPosition(@NotNull VirtualFile file, int line, int column) {
    final PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
    final Document document = psiFile == null ? null : PsiDocumentManager.getInstance(myProject).getDocument(psiFile);
    if (document == null || line < 0 || line >= document.getLineCount()) return null;
    return psiFile.findElementAt(document.getLineStartOffset(line) + column);
  }

  /** Whether the server process of this service has been created and has finished starting. */
  public boolean isServiceStarted() {
    final JSLanguageServiceExecutor service = myService;
    return service != null && service.getState() == JSLanguageServiceExecutor.State.STARTED;
  }

  @Override
  public boolean isServiceCreated() {
    return myService != null;
  }

  /** A file this server processes: a JavaScript file under the directory of its .flowconfig. */
  @Override
  public boolean isAcceptable(@NotNull VirtualFile file) {
    return FILES_TO_PROCESS.value(file) && VfsUtilCore.isAncestor(myConfig.getConfigDirectory(), file, true);
  }

  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    final VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile != null && isAcceptable(virtualFile);
  }

  @Override
  protected boolean needInitToolWindow() {
    return false;
  }
}
