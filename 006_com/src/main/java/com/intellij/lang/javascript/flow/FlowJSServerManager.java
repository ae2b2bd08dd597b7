package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.flow.lsp.FlowJSLspService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Flow servers of a project, one for each directory holding a .flowconfig; a file belongs to the
 * server of the nearest such directory above it.
 */
public final class FlowJSServerManager implements Disposable {
  private static final String CONFIG_FILE_NAME = ".flowconfig";

  @NotNull private final Project myProject;
  /** Keyed by the directory that holds the .flowconfig. */
  private final Map<VirtualFile, FlowJSServerService> myServers = new LinkedHashMap<>();

  public FlowJSServerManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static FlowJSServerManager getInstance(@NotNull Project project) {
    return project.getService(FlowJSServerManager.class);
  }

  @NotNull
  public synchronized List<FlowJSServerService> getAllServers() {
    return new ArrayList<>(myServers.values());
  }

  /** The server of the file, created when the file's config has none yet. */
  @Nullable
  public static FlowJSServerService getService(@NotNull PsiFile file) {
    return getService(file, true);
  }

  /**
   * The server of the .flowconfig nearest above the file; null for a file Flow does not process or
   * that no .flowconfig covers, and, unless create is set, when that config has no server yet.
   */
  @Nullable
  public static FlowJSServerService getService(@NotNull PsiFile file, boolean create) {
    final VirtualFile configDirectory = findConfigDirectory(file.getOriginalFile().getVirtualFile());
    return configDirectory == null ? null : getInstance(file.getProject()).getServiceOfConfig(configDirectory, create);
  }

  /** Whether the given server is the one whose config covers the file. */
  public static boolean isServiceOfFile(@NotNull VirtualFile file, @NotNull FlowJSServerService service, @NotNull Project project) {
    final VirtualFile configDirectory = findConfigDirectory(file);
    return configDirectory != null && getInstance(project).getServiceOfConfig(configDirectory, false) == service;
  }

  @Nullable
  private static VirtualFile findConfigDirectory(@Nullable VirtualFile file) {
    if (file == null || !FlowJSServerService.FILES_TO_PROCESS.value(file)) return null;
    for (VirtualFile dir = file.getParent(); dir != null; dir = dir.getParent()) {
      if (dir.findChild(CONFIG_FILE_NAME) != null) return dir;
    }
    return null;
  }

  @Nullable
  private synchronized FlowJSServerService getServiceOfConfig(@NotNull VirtualFile configDirectory, boolean create) {
    FlowJSServerService service = myServers.get(configDirectory);
    if (service == null && create && !myProject.isDisposed()) {
      service = new FlowJSLspService(new FlowJSConfig(configDirectory), myProject, FlowJSServerService.CONSOLE_ID);
      Disposer.register(this, service);
      myServers.put(configDirectory, service);
    }
    return service;
  }

  @Override
  public synchronized void dispose() {
    myServers.clear();
  }
}
