/*
 * Project-level service that owns a lazily created external TypeScript compiler, a tool window for
 * its output, and two self-rescheduling timers that run on their own threads. Files handed to
 * addFileToCompileQueue collect in a shared set that is drained every two seconds, filtered,
 * grouped by content and source root when an out directory is configured, and passed to compile
 * with their modification stamps. The second timer checks every five seconds whether the compiler
 * reached an error or timeout state and, if so, schedules a restart on the UI thread. One lock
 * guards the queue and the creation or replacement of the compiler. Disposal tears down the
 * compiler and nulls the queue, so later additions and drains do nothing.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.scopeChooser.ScopeChooserUtils;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResultContainer;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompiler;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerCommand;
import com.intellij.lang.javascript.compiler.ui.JSLanguageCompilerToolWindowManager;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileAllAction;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileCurrentAction;
import com.intellij.lang.typescript.compiler.protocol.TypeScriptCompilerProtocol;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompilerService implements Disposable {
  /**
   * Uses the category name of JSLanguageExternalCompilerImpl, so enabling debug logging for that
   * category also shows this service's messages.
   */
  public static final Logger LOGGER = Logger.getInstance("#com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl");

  /**
   * Notification group id, registered in the constructor with display type NONE, used for the
   * tsconfig discovery message.
   */
  public static final String TYPE_SCRIPT_COMPILER_INFO = "TypeScript Compiler Info";

  /**
   * Href placed in the discovery notification's link; the listener compares the event description
   * with it before opening the config.
   */
  public static final String GO_TO_CONFIG_ACTION = "PATH";
  @NotNull
  private final Project myProject;
  @NotNull
  private final Alarm myCompilerQueueAlarm;
  @Nullable
  private final JSLanguageCompilerToolWindowManager myToolWindowManager;
  /**
   * Files waiting to be compiled, guarded by myLock; duplicates collapse because it is a set, and
   * null means the service was disposed.
   */
  private Set<VirtualFile> myQueueFiles = ContainerUtil.newHashSet();
  /**
   * Guards myQueueFiles and the creation or replacement of myCompiler; getCompilerStartLock hands
   * the same object out, so restarts and lazy creation never interleave.
   */
  private final Object myLock = new Object();
  private final Alarm myCheckCompilerAliveAlarm;
  /**
   * Volatile so getCompiler and the alive check can read it without the lock and only lock when it
   * is null or must be rechecked.
   */
  private volatile JSLanguageExternalCompiler myCompiler;

  @NotNull
  public static GlobalSearchScope getCompileScope(@NotNull Project project) {
    GlobalSearchScope scope =
      ScopeChooserUtils.findScopeByName(project, TypeScriptCompilerSettings.getSettings(project).getScopeName());
    return scope;
  }

  @Nullable
  public JSLanguageCompilerToolWindowManager getToolWindowManager() {
    return myToolWindowManager;
  }

  public static TypeScriptCompilerService getService(@NotNull Project project) {
    return ServiceManager.getService(project, TypeScriptCompilerService.class);
  }

  public TypeScriptCompilerService(@NotNull Project project) {
    myProject = project;

    NotificationsConfiguration.getNotificationsConfiguration()
      .register(TYPE_SCRIPT_COMPILER_INFO, NotificationDisplayType.NONE, true);
    // Compiles the files selected in the editors and logs an immutable copy of the results into
    // the tool window.
    TypeScriptCompileCurrentAction typeScriptCompileCurrentAction = new TypeScriptCompileCurrentAction() {
      @Override
      protected VirtualFile[] getFiles(Project project, DataContext dataContext) {
        return FileEditorManager.getInstance(project).getSelectedFiles();
      }

      @Override
      protected void logErrors(JSLanguageCompilerToolWindowManager manager, Collection<JSLanguageCompilerResult> infos) {
        manager.logCurrentErrors(ContainerUtil.immutableList(ContainerUtil.newArrayList(infos)), true);
      }
    };
    // Passes false, so the panel is cleaned only when the tool window is connected to a running
    // process.
    AnAction restartCompilerAction = new AnAction(JSBundle.message("typescript.compiler.action.restart"),
                                                  JSBundle.message("typescript.compiler.action.restart"),
                                                  AllIcons.Javaee.UpdateRunningApplication) {
      @Override
      public void actionPerformed(final AnActionEvent e) {
        restartCompilerImpl(false);
      }
    };
    myToolWindowManager = new JSLanguageCompilerToolWindowManager(
      myProject, "TypeScript Compiler", "reference.tool.windows.typescript",
      JavaScriptLanguageIcons.Typescript.TypeScript_Compiler,
      typeScriptCompileCurrentAction, new TypeScriptCompileAllAction(), restartCompilerAction
    );
    // Ties the tool window manager's lifetime to this service; both alarms below use this as their
    // parent for the same reason.
    Disposer.register(this, myToolWindowManager);
    myCheckCompilerAliveAlarm = new Alarm(Alarm.ThreadToUse.OWN_THREAD, this);
    // Runs once immediately and then re-adds itself every 5000 ms; disposal is checked before and
    // after the work so no request is added to a disposed alarm.
    new Runnable() {
      @Override
      public void run() {

        if (myCheckCompilerAliveAlarm.isDisposed() || myProject.isDisposed()) {
          return;
        }

        // Reads the volatile field without locking, then re-reads it under the lock before testing
        // the state, so a compiler replaced in between is not restarted by mistake.
        JSLanguageExternalCompiler compiler = myCompiler;
        if (compiler != null) {
          synchronized (myLock) {
            compiler = myCompiler;
            if (compiler != null && compiler.getState() == JSLanguageExternalCompiler.State.ERROR_OR_TIMEOUT) {
              // The restart is posted to the UI thread rather than run on the alarm thread, so it
              // happens later and works with whatever compiler is current then.
              ApplicationManager.getApplication().invokeLater(new Runnable() {
                @Override
                public void run() {
                  restartCompilerImpl(false);
                }
              });
            }
          }
        }
        if (myCheckCompilerAliveAlarm.isDisposed() || myProject.isDisposed()) {
          return;
        }

        myCheckCompilerAliveAlarm.addRequest(this, 5000);
      }
    }.run();

    myCompilerQueueAlarm = new Alarm(Alarm.ThreadToUse.OWN_THREAD, this);
    // Queue drain: runs once immediately and then every 2000 ms, turning queued files into compile
    // requests.
    new Runnable() {
      @Override
      public void run() {

        if (myCompilerQueueAlarm.isDisposed() || myProject.isDisposed()) {
          return;
        }

        Set<VirtualFile> toProcess;
        // Copying and clearing under the lock means files added while this batch compiles land in
        // the next batch; a null queue stops the drain for good.
        synchronized (myLock) {
          if (myQueueFiles == null) {
            return;
          }
          toProcess = ContainerUtil.newHashSet(myQueueFiles);
          myQueueFiles.clear();
        }

        if (!toProcess.isEmpty()) {
          // Keyed by the (content root path, source root path) pair so each root pair gets its own
          // compile request; linked maps keep the files in queue iteration order.
          final Map<Pair<String, String>, Map<String, Long>> fileToTimeStampWithModule = ContainerUtil.newLinkedHashMap();
          final Map<String, Long> FileToTimeStampWithoutModule = ContainerUtil.newLinkedHashMap();

          // VirtualFile checks and project index lookups need a read action; the token is released
          // in finally even if a check throws.
          AccessToken token = ApplicationManager.getApplication().acquireReadActionLock();
          try {
            for (VirtualFile process : toProcess) {
              // Skips non-local, deleted and out-of-scope files and any file carrying the
              // generated marker, so compiler output never queues another compile.
              if (process.isInLocalFileSystem() && process.isValid() && getCompileScope(myProject).accept(process) &&
                  null == process.getUserData(JSLanguageExternalCompiler.GENERATED_FILE_MARKER)) {
                // Null when no out directory is configured, in which case every file goes into the
                // single map without module info.
                Pair<String, String> moduleInfo = getModuleInfoIfNeed(process, project);

                Map<String, Long> mapToProcess;
                if (moduleInfo != null) {
                  mapToProcess = ContainerUtil.getOrCreate(fileToTimeStampWithModule, moduleInfo, new Factory<Map<String, Long>>() {
                    @Override
                    public Map<String, Long> create() {
                      return ContainerUtil.newLinkedHashMap();
                    }
                  });
                }
                else {
                  mapToProcess = FileToTimeStampWithoutModule;
                }

                // Keyed by system-dependent path with the modification stamp as value; a file seen
                // twice keeps one entry.
                mapToProcess.put(normalizeNameAndPath(process), process.getModificationStamp());
              }
            }
          }
          finally {
            token.finish();
          }

          // Example: files under two source roots of one content root produce two compile requests
          // here, plus at most one more for files without module info.
          for (Map.Entry<Pair<String, String>, Map<String, Long>> entry : fileToTimeStampWithModule.entrySet()) {
            Map<String, Long> value = entry.getValue();
            if (value != null && value.size() > 0) {
              compile(new TypeScriptCompileInfo(value, null, false, true, entry.getKey()));
            }
          }

          LOGGER.debug("Compile from queue");

          if (FileToTimeStampWithoutModule.size() > 0) {
            compile(new TypeScriptCompileInfo(FileToTimeStampWithoutModule, null, false, true, null));
          }
        }

        if (myCompilerQueueAlarm.isDisposed() || myProject.isDisposed()) {
          return;
        }

        // do compile queue files every 2 sec.
        myCompilerQueueAlarm.addRequest(this, 2000);
      }
    }.run();

    // Schedules tool window setup only after both alarms exist, since the constructor must finish
    // wiring before the UI step runs.
    initToolWindow();
  }

  /**
   * Drops the command silently when no compiler can be created, for example when a required
   * tsconfig.json is missing.
   */
  public void sendCommandToCompiler(@NotNull final JSLanguageCompilerCommand command) {
    final JSLanguageExternalCompiler compiler = getCompiler();
    if (null == compiler) return;

    compiler.sendCommandToCompiler(command);
  }

  @Nullable
  public Future<JSLanguageCompilerResultContainer> compile(@NotNull final TypeScriptCompileInfo info) {
    final JSLanguageExternalCompiler compiler = getCompiler();
    if (null == compiler) return null;
    return compiler.compile(info);
  }

  @Deprecated
  @Nullable
  public JSLanguageExternalCompiler getCompiler() {
    JSLanguageExternalCompiler compiler = myCompiler;
    if (compiler != null) {
      return compiler;
    }
    synchronized (myLock) {
      compiler = myCompiler;
      if (compiler == null) {
        VirtualFile tsConfig = null;
        TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(myProject);
        if (settings.isUseConfigForCompiler()) {
          tsConfig = getConfigFile();
          if (tsConfig == null) {
            if (myToolWindowManager != null) {
              UIUtil.invokeLaterIfNeeded(new Runnable() {
                @Override
                public void run() {
                  myToolWindowManager.logCurrentErrors(
                    JSLanguageCompilerResult.buildError("Cannot find tsconfig.json in the project"),
                    true);
                }
              });
            }
            return null;
          }
        }

        // tsConfig stays null when the settings do not ask the compiler to use a config file.
        compiler =
          new JSLanguageExternalCompilerImpl(myProject, new TypeScriptCompilerProtocol(myProject, tsConfig), myToolWindowManager);
        myCompiler = compiler;
      }
      return compiler;
    }
  }

  @Nullable
  private VirtualFile getConfigFile() {
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(myProject);
    if (service == null) {
      // The new Exception only supplies a stack trace for the error log entry.
      LOGGER.error("Cannot find tsconfig.json service", new Exception());
      return null;
    }
    final TypeScriptConfig item = findConfigFile(service);
    if (null != item) {
      String path = VfsUtilCore.getRelativePath(item.getConfigFile(), myProject.getBaseDir());
      Notifications.Bus.notify(new Notification(TYPE_SCRIPT_COMPILER_INFO, "TypeScript Compiler",
                                                "Discovered tsconfig.json: <a href='" + GO_TO_CONFIG_ACTION + "'>" + path + "</a>",
                                                NotificationType.INFORMATION, new NotificationListener() {
        @Override
        public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
          if (myProject.isDisposed()) {
            return;
          }

          // Ignores any other link; checks validity because the config may have been deleted after
          // the notification appeared, then opens it at offset 0.
          if (GO_TO_CONFIG_ACTION.equals(event.getDescription())) {
            VirtualFile tsConfigFile = item.getConfigFile();
            if (tsConfigFile.isValid()) {
              new OpenFileDescriptor(myProject, tsConfigFile, 0).navigate(true);
            }
          }
        }
      }), myProject);
      return item.getConfigFile();
    }

    return null;
  }

  @Nullable
  private TypeScriptConfig findConfigFile(@NotNull final TypeScriptConfigService service) {
    VirtualFile dir = myProject.getBaseDir();
    Collection<TypeScriptConfig> files = service.getConfigFiles();
    for (TypeScriptConfig config : files) {
      if (dir.equals(config.getConfigFile().getParent())) {
        return config;
      }
    }

    return ContainerUtil.getFirstItem(files);
  }

  /**
   * A no-op after disposal; queued files are picked up by the next drain, at most about two
   * seconds later.
   */
  public void addFileToCompileQueue(@NotNull List<VirtualFile> files) {
    synchronized (myLock) {
      if (myQueueFiles != null) {
        myQueueFiles.addAll(files);
      }
    }
  }

  @Override
  public void dispose() {
    // Disposes the compiler outside the lock, then nulls the queue so pending and future additions
    // are discarded.
    JSLanguageExternalCompiler compiler = myCompiler;
    if (compiler != null) {
      Disposer.dispose(compiler);
    }
    synchronized (myLock) {
      myQueueFiles = null;
    }
  }

  /**
   * Returns null for files outside the local file system or without a canonical path, although
   * callers use the result as a map key.
   */
  public static String normalizeNameAndPath(@NotNull VirtualFile name) {
    final String path = name.getCanonicalPath();

    if (name.isInLocalFileSystem() && null != path) {
      return FileUtil.toSystemDependentName(path);
    }

    return null;
  }

  public static String normalizeNameAndPath(@Nullable String path) {
    if (null == path) {
      return null;
    }
    return FileUtil.toSystemDependentName(path);
  }

  @Nullable
  public static Pair<String, String> getModuleInfoIfNeed(@NotNull VirtualFile file, @NotNull Project project) {
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    if (settings.isHasOutDirectory()) {


      // grab content root
      ProjectFileIndex projectFileIndex = ProjectFileIndex.SERVICE.getInstance(project);
      VirtualFile contentRoot = projectFileIndex.getContentRootForFile(file);
      String contentRootPath = null;
      if (contentRoot != null) {
        contentRootPath = normalizeNameAndPath(contentRoot.getCanonicalPath());
      }
      VirtualFile sourceRoot = projectFileIndex.getSourceRootForFile(file);
      String sourceRootPath = null;
      if (sourceRoot != null) {
        sourceRootPath = normalizeNameAndPath(sourceRoot.getCanonicalPath());
      }
      return Pair.create(contentRootPath, sourceRootPath);
    }
    return null;
  }

  /**
   * Replaces the compiler under the lock without disposing the previous one.
   */
  public void setCompiler(@Nullable JSLanguageExternalCompiler compiler) {
    synchronized (myLock) {
      myCompiler = compiler;
    }
  }

  public void restartCompiler() {
    restartCompilerImpl(true);
  }

  /**
   * Clearing myCompiler lets the next getCompiler call build a fresh compiler, while the old one
   * is disposed on a pooled thread so the caller is not blocked.
   */
  private void restartCompilerImpl(boolean recreateToolWindow) {
    synchronized (getCompilerStartLock()) {
      if (myToolWindowManager != null && (recreateToolWindow || myToolWindowManager.isConnectedToProcessHandler())) {
        myToolWindowManager.cleanPanel();
      }

      JSLanguageExternalCompiler compiler = myCompiler;

      initToolWindow();

      if (null != compiler) {
        myCompiler = null;
        final JSLanguageExternalCompiler finalCompiler = compiler;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
          @Override
          public void run() {
            // Skips disposal when the compiler has already disposed itself.
            if (finalCompiler.getState() != JSLanguageExternalCompiler.State.DISPOSED) {
              Disposer.dispose(finalCompiler);
            }
          }
        });
      }

      initToolWindow();
    }
  }

  private boolean isCompilerEnabled() {
    // False for the default project and after disposal, so no tool window is set up in either
    // case.
    return !myProject.isDefault() && !myProject.isDisposed() && TypeScriptCompilerSettings.getSettings(myProject).isCompilerEnabled();
  }

  private void initToolWindow() {
    // Defers setup until the project is initialized, then runs it on the UI thread; the project's
    // disposed condition drops the task if the project closes first.
    if (myToolWindowManager == null || myProject.isDisposed()) {
      return;
    }
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            if (isCompilerEnabled()) {
              myToolWindowManager.init();
            }
          }
        }, myProject.getDisposed());
      }
    });
  }

  /**
   * Exposes myLock so outside code starting a compiler can synchronize with restarts and lazy
   * creation here.
   */
  public Object getCompilerStartLock() {
    return myLock;
  }
}
