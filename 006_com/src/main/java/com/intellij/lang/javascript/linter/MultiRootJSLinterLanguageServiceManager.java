/*
 * Keeps one linter language service per pair of resolved linter package and working directory,
 * creating each on first use and disposing it once it is stale and no caller holds it.
 * Package.json listener events for the linter package, and VFS deletions or renames of a package
 * directory or any of its ancestors, only set a deleted flag on the matching services. useService
 * resolves the package, marks the service as active while the callback runs, and releases it
 * afterwards. On the next acquire, services that are deleted and not active are disposed and
 * highlighting is restarted, so the same location gets a fresh instance.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.library.NodeModulesPackageJsonListener;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.service.JSLanguageServiceBase;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MultiRootJSLinterLanguageServiceManager<TService extends JSLanguageServiceBase> implements Disposable {
  protected static final Logger LOG = Logger.getInstance(MultiRootJSLinterLanguageServiceManager.class);
  protected final Project myProject;
  @NotNull
  private final DaemonCodeAnalyzer myDaemonCodeAnalyzer;
  /**
   * ServiceInfo does not override equals, so membership is by instance; while an instance is in
   * this set, terminateUnusedServices skips it even if it is flagged deleted.
   */
  private final Set<ServiceInfo> myActiveServices = ContainerUtil.newConcurrentSet();
  /**
   * The key includes the working directory, so one package used from two different working
   * directories gets two separate services; the field is not final because terminateServices swaps
   * in an empty map.
   */
  private ConcurrentHashMap<Location, ServiceInfo<TService>> myServices = new ConcurrentHashMap<>();
  private final String myPackageName;

  /**
   * @param packageName name of the Node package of the linter
   */
  public MultiRootJSLinterLanguageServiceManager(@NotNull Project project, @NotNull String packageName) {
    myProject = project;
    myDaemonCodeAnalyzer = DaemonCodeAnalyzer.getInstance(project);
    myPackageName = packageName;
    // The listeners are registered only if the project is not yet disposed when the read action
    // runs; otherwise the manager never reacts to file changes.
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }

      NodeModulesDirectoryManager.getInstance(project)
        .addNodeModulesPackageJsonListener((packageName1, packageJson, changeType) -> {
          // The listener reports changes to any package's package.json, so only events for this
          // linter's package name reach the handler.
          if (StringUtil.equals(packageName1, myPackageName)) {
            handlePackageJsonChanged(packageJson, changeType);
          }
        }, project);

      project.getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
        @Override
        public void after(@NotNull List<? extends VFileEvent> events) {
          for (VFileEvent event : events) {
            // Only deletions and real renames can invalidate a package path; content changes and
            // other property changes are ignored here.
            if (event instanceof VFileDeleteEvent || isRenameFileEvent(event)) {
              handleContainingDirectoryChanged(event);
            }
          }
        }
      });
    });
  }

  private void handleContainingDirectoryChanged(@NotNull VFileEvent event) {
    String changed = event.getPath();
    for (Map.Entry<Location, ServiceInfo<TService>> entry : myServices.entrySet()) {
      String packagePath = entry.getKey().nodePackage.getSystemIndependentPath();
      // The check is not strict, so deleting either /p/node_modules/eslint itself or its ancestor
      // /p/node_modules marks the service for /p/node_modules/eslint.
      if (FileUtil.isAncestor(changed, packagePath, false)) {
        markAsDeleted(packagePath, entry.getValue(), String.format("VFS event %s", event));
      }
    }
  }

  private void handlePackageJsonChanged(@NotNull VirtualFile packageJson, @NotNull NodeModulesPackageJsonListener.ChangeType changeType) {
    VirtualFile packageDir = packageJson.getParent();
    // A package.json without a parent gives a null path, which never equals a package path, so
    // nothing is marked.
    String changedPackagePath = packageDir != null ? packageDir.getPath() : null;
    for (Map.Entry<Location, ServiceInfo<TService>> entry : myServices.entrySet()) {
      String packagePath = entry.getKey().nodePackage.getSystemIndependentPath();
      if (StringUtil.equals(changedPackagePath, packagePath)) {
        markAsDeleted(packagePath, entry.getValue(), String.format("package.json was %s", changeType));
      }
    }
  }

  /**
   * Acquires the service instance so that it isn't accidentally terminated and calls the specified {@code callback} with
   * the instance. If the service hasn't been created yet it will be created. If an existing service was marked as deleted it will be
   * recreated with an up-to-date package location using its {@code workingDirectory} as a new {@code cwd}.
   * <p/>
   * It's crucial to use the service instance only within {@code callback} for the address space sensitive services.
   * <p/>
   * The callback will be invoked with {@code null} if the linter package can't be resolved.
   *
   * @param virtualFile   a reference file to base a resolve, nearby configuration files and other bases on
   */
  public <TResult, TThrowable extends Throwable> TResult useService(@NotNull VirtualFile virtualFile,
                                                                    @NotNull NodePackageRef storedPackage,
                                                                    @NotNull Callback<? super TService, TResult, TThrowable> callback)
    throws TThrowable {
    // Only resolving and looking up the service run under the read action; the callback itself
    // runs outside it.
    ServiceInfo<TService> serviceInfo = ReadAction.compute(() -> acquireService(virtualFile, storedPackage));
    if (serviceInfo != null) {
      // Adding before the callback and removing in finally keeps the service from being disposed
      // mid-use, even when the callback throws.
      myActiveServices.add(serviceInfo);
    }
    try {
      TService service = serviceInfo != null ? serviceInfo.myService : null;
      return callback.fun(service);
    }
    finally {
      if (serviceInfo != null) {
        myActiveServices.remove(serviceInfo);
      }
    }
  }

  @Nullable
  private ServiceInfo<TService> acquireService(@NotNull VirtualFile virtualFile, @NotNull NodePackageRef storedPackage) {
    // A null here reaches the callback as a null service, with no entry created and no cleanup
    // done.
    NodePackage resolvedPackage = AutodetectLinterPackage.resolve(storedPackage, myProject, virtualFile, myPackageName);
    if (resolvedPackage == null) {
      return null;
    }
    VirtualFile workingDirectory = getWorkingDirectory(resolvedPackage, myProject, virtualFile);
    // Running cleanup before the lookup means a deleted, unused entry for this same location is
    // already gone, so computeIfAbsent builds a new instance for it.
    terminateUnusedServices();

    ServiceInfo<TService> serviceInfo = myServices.computeIfAbsent(new Location(resolvedPackage, workingDirectory), location -> {
      LOG.debug(String.format("Creating new service for path %s", location.nodePackage.getSystemDependentPath()));
      return new ServiceInfo<>(createServiceInstance(resolvedPackage, location.workingDirectory));
    });
    // A service marked deleted but still in use by a callback survives terminateUnusedServices, so
    // it is reused here; its flag stays set so it is recreated once no callback uses it.
    return serviceInfo;
  }

  @NotNull
  protected abstract TService createServiceInstance(@NotNull NodePackage resolvedPackage, @NotNull VirtualFile workingDirectory);

  private void terminateUnusedServices() {
    boolean changed = false;
    for (Map.Entry<Location, ServiceInfo<TService>> entry : myServices.entrySet()) {
      ServiceInfo<TService> serviceInfo = entry.getValue();
      //noinspection SuspiciousMethodCalls
      if (myActiveServices.contains(serviceInfo) || !serviceInfo.deleted) {
        continue;
      }

      Location path = entry.getKey();
      // Disposal depends on remove returning the value, so if a concurrent call already removed
      // the entry it is not disposed twice.
      ServiceInfo<TService> removed = myServices.remove(path);
      if (removed != null) {
        LOG.debug(String.format("Terminating service with path %s because %s", path, "deleted"));
        Disposer.dispose(removed.myService);
        changed = true;
      }
    }
    if (changed) {
      // Highlighting is restarted once after the loop, not once per removed service, so files are
      // analysed again against the new instances.
      myDaemonCodeAnalyzer.restart();
    }
  }

  public void terminateServices() {
    // After the field is reassigned, the collection still views the old map, so new acquires go to
    // the empty map while these old services are disposed.
    Collection<ServiceInfo<TService>> oldServices = myServices.values();
    myServices = new ConcurrentHashMap<>();
    for (ServiceInfo<TService> serviceInfo : oldServices) {
      Disposer.dispose(serviceInfo.myService);
    }
  }

  @Override
  public void dispose() {
    terminateServices();
  }

  private static void markAsDeleted(String path, ServiceInfo info, String reason) {
    LOG.debug(String.format("Marking service with path %s as deleted because %s", path, reason));
    info.deleted = true;
  }

  /**
   * Determines the directory to be used as {@code cwd} for the specified {@code file}.
   */
  @NotNull
  protected VirtualFile getWorkingDirectory(@NotNull NodePackage resolvedPackage, @NotNull Project project, @NotNull VirtualFile file) {
    // Example: the package resolves to /p/node_modules/eslint inside a content root, so the local
    // parent is /p; for /p/sub/a.js whose /p/sub/package.json lists the linter, the result is
    // /p/sub, while a declaring directory outside /p would yield /p.
    VirtualFile fromLocalNodeModules = getLocalNodeModulesParent(resolvedPackage, project);
    VirtualFile fromDeclaredDependency = getPackageJsonWithDependencyParentDir(file, project);
    if (fromLocalNodeModules != null && fromDeclaredDependency != null &&
        VfsUtilCore.isAncestor(fromLocalNodeModules, fromDeclaredDependency, false)) {
      return fromDeclaredDependency;
    }
    // A directory whose package.json declares the linter as a dependency is taken above only when it
    // lies inside the parent of a local node_modules, and here only when there is no such parent.
    if (fromDeclaredDependency != null && fromLocalNodeModules == null) {
      return fromDeclaredDependency;
    }
    if (fromLocalNodeModules != null) {
      return fromLocalNodeModules;
    }

    // With neither candidate, the fallback order is the nearest package.json directory, then the
    // file's content root, then the file's parent directory.
    ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(project);
    VirtualFile packageJson = PackageJsonUtil.findUpPackageJson(file);
    return ObjectUtils.coalesce(
      packageJson != null ? packageJson.getParent() : null,
      projectFileIndex.getContentRootForFile(file, false),
      file.getParent()
    );
  }

  @Nullable
  private static VirtualFile getLocalNodeModulesParent(@NotNull NodePackage resolvedPackage, @NotNull Project project) {
    VirtualFile packageVFile = LocalFileSystem.getInstance().findFileByPath(resolvedPackage.getSystemDependentPath());
    ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(project);
    VirtualFile packageParent = packageVFile != null ? packageVFile.getParent() : null;
    // The package counts as local only if its direct parent is named node_modules and that
    // directory lies under a project content root.
    if (packageParent != null &&
        StringUtil.equals(packageParent.getNameSequence(), "node_modules") &&
        projectFileIndex.getContentRootForFile(packageParent, false) != null) {
      return packageParent.getParent();
    }
    return null;
  }

  @Nullable
  private VirtualFile getPackageJsonWithDependencyParentDir(@NotNull VirtualFile file, @NotNull Project project) {
    Ref<VirtualFile> result = new Ref<>();
    // The processor returns false at the first match, so the walk stops there and the nearest
    // matching package.json is the one kept.
    PackageJsonUtil.processUpPackageJsonFiles(project, file, packageJsonFile -> {
      PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJsonFile);
      // Any dependency kind counts, since isDependencyOfAnyType is used rather than a specific
      // dependency section.
      if (data.isDependencyOfAnyType(myPackageName)) {
        result.set(packageJsonFile.getParent());
        return false;
      }
      return true;
    });
    return result.get();
  }

  private static boolean isRenameFileEvent(@NotNull VFileEvent event) {
    if (event instanceof VFilePropertyChangeEvent) {
      VFilePropertyChangeEvent changeEvent = (VFilePropertyChangeEvent)event;
      // A name property event whose old and new values are equal is not treated as a rename.
      return "name".equals(changeEvent.getPropertyName()) && !Objects.equals(changeEvent.getOldValue(), changeEvent.getNewValue());
    }
    return false;
  }

  @FunctionalInterface
  public interface Callback<TService, TResult, TThrowable extends Throwable> {
    /**
     * The service argument is null when the linter package cannot be resolved, so implementations
     * have to handle that case.
     */
    TResult fun(@Nullable TService service) throws TThrowable;
  }

  private static class ServiceInfo<T extends Disposable> {
    @NotNull
    private final T myService;
    /**
     * Set only by markAsDeleted and never reset; once set, the entry is removed on the first
     * cleanup in which no callback holds it.
     */
    private boolean deleted;

    private ServiceInfo(@NotNull T service) {
      myService = service;
    }
  }

  private static class Location {
    @NotNull
    private final NodePackage nodePackage;
    @NotNull
    private final VirtualFile workingDirectory;

    private Location(@NotNull NodePackage resolvedPackage, @NotNull VirtualFile workingDirectory) {
      nodePackage = resolvedPackage;
      this.workingDirectory = workingDirectory;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Comparing exact classes rather than using instanceof keeps equality symmetric for any
      // subclass.
      if (o == null || getClass() != o.getClass()) return false;

      Location location = (Location)o;

      if (!nodePackage.equals(location.nodePackage)) return false;
      if (!workingDirectory.equals(location.workingDirectory)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = nodePackage.hashCode();
      // Combines the same two fields that equals compares, so locations that are equal always land
      // in the same map bucket.
      result = 31 * result + workingDirectory.hashCode();
      return result;
    }
  }
}
