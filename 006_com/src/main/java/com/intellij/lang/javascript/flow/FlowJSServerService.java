package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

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
