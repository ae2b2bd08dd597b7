package com.intellij.lang.typescript.library;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the TypeScript service directory of a project (the custom one from the settings, or the bundled default) and
 * tells its listeners when a refresh finds that it changed.
 */
public final class TypeScriptServiceDirectoryWatcher {
  private final Project myProject;
  private final List<Runnable> myListeners = new CopyOnWriteArrayList<>();
  private volatile String myCachedServiceDirectory;

  public TypeScriptServiceDirectoryWatcher(@NotNull Project project) {
    myProject = project;
  }

  public static TypeScriptServiceDirectoryWatcher getService(@NotNull Project project) {
    return project.getService(TypeScriptServiceDirectoryWatcher.class);
  }

  /** The directory of the settings, or the default one; the cache is left as it is. */
  @NotNull
  public String calcServiceDirectory() {
    return TypeScriptCompilerSettings.getSettings(myProject).getTypeScriptServiceDirectoryOrDefault();
  }

  /** Computes the directory, caches it and, if it differs from the cached one, notifies the listeners. */
  @NotNull
  public String calcServiceDirectoryAndRefresh() {
    String directory = calcServiceDirectory();
    String previous = myCachedServiceDirectory;
    myCachedServiceDirectory = directory;
    if (previous != null && !Objects.equals(previous, directory)) {
      for (Runnable listener : myListeners) {
        listener.run();
      }
    }
    return directory;
  }

  /** The directory found by the last refresh; null before the first one. */
  @Nullable
  public String getCachedCustomServiceDirectory() {
    return myCachedServiceDirectory;
  }

  /** The "external" folder inside the bundled compiler folder. */
  @NotNull
  public String getDefaultServicePath() {
    return new File(TypeScriptUtil.getTypeScriptCompilerFolderFile().getAbsolutePath(), "external").getAbsolutePath();
  }

  public void addListener(@NotNull Runnable listener) {
    myListeners.add(listener);
  }
}
