/*
 * Connects JavaScript to the shared scripting-library framework by naming its language, library
 * kind, manager and mappings services. It matches files to known frameworks through URL patterns
 * held in the documentation bundle. It also downloads offline documentation and library files
 * under a modal progress, driving a JSDownloadManager and reading back its last error, actual
 * source and target path once each run returns. A downloaded library set is later registered on
 * the event thread, inside a write action, as a global library and passed to the mappings service.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.documentation.JSExternalLibraryDocBundle;
import com.intellij.lang.javascript.index.JSMinifiedFileIndexer;
import com.intellij.lang.javascript.library.JSLibraryKind;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.library.download.JSDownloadManager;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.roots.libraries.PersistentLibraryKind;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.HashSet;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.download.DownloadableFileService;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.util.download.DownloadableFileSetVersions;
import com.intellij.util.net.IOExceptionDialog;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.LangScriptingContextProvider;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import icons.JavaScriptLanguageIcons;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSScriptingContextProvider extends LangScriptingContextProvider {
  private final static NotificationGroup NOTIFICATION_GROUP = new NotificationGroup("JavaScript Library Management", NotificationDisplayType.STICKY_BALLOON, true);
  @NotNull
  @Override
  public Language getLanguage() {
    return JavascriptLanguage.INSTANCE;
  }

  @Override
  public PersistentLibraryKind getLibraryKind() {
    return JSLibraryKind.INSTANCE;
  }

  @Override
  public ScriptingLibraryManager getLibraryManager(Project project) {
    return ServiceManager.getService(project, JSLibraryManager.class);
  }

  /**
   * Only the extensions js and ts are accepted, in any letter case.
   */
  public boolean acceptsExtension(final String fileExt) {
    return "js".equalsIgnoreCase(fileExt) || "ts".equalsIgnoreCase(fileExt);
  }

  public ScriptingLibraryMappings getLibraryMappings(Project project) {
    final JSLibraryMappings mappings = ServiceManager.getService(project, JSLibraryMappings.class);
    // The mappings service is required; with assertions disabled a missing service would come back
    // as null.
    assert mappings != null;
    return mappings;
  }

  public boolean isCompact(@NotNull VirtualFile file) {
    return JSMinifiedFileIndexer.isMinifiedFile(file);
  }

  /**
   * Callers must handle null, which is returned for every root type other than CLASSES and
   * SOURCES.
   */
  @Nullable
  public String getLibraryTypeName(OrderRootType rootType) {
    if (rootType == OrderRootType.CLASSES) {
      return "Release";
    }
    else if (rootType == OrderRootType.SOURCES) {
      return "Debug";
    }
    else {
      return null;
    }
  }

  public String getDefaultDocUrl(@NotNull ScriptingFrameworkDescriptor framework) {
    // The doc URL is looked up by the framework's name and version together; if the bundle has no
    // key for that pair, the result is null.
    final String baseKey = JSExternalLibraryDocBundle.getBaseKey(framework.getFrameworkName(), framework.getFrameworkVersion());
    if (baseKey != null) {
      return JSExternalLibraryDocBundle.getBaseUrl(baseKey);
    }
    return null;
  }

  @Nullable
  public ScriptingFrameworkDescriptor detectFramework(@NotNull VirtualFile file) {
    return detectFramework(file.getUrl());
  }

  @Nullable
  public static ScriptingFrameworkDescriptor detectFramework(@NotNull String url) {
    // The URL is mapped to a bundle key, and the key to a library name; if either lookup fails, no
    // framework is reported.
    String baseKey = JSDocumentationUtils.getBaseKey(url);
    if (baseKey == null) {
      return null;
    }
    String name;
    name = JSExternalLibraryDocBundle.getLibraryName(baseKey);
    if (name == null) {
      return null;
    }
    String version = null;
    String versionMatcher = JSExternalLibraryDocBundle.getVersionMatcher(baseKey);
    // The bundle's version pattern is wrapped so it must match the whole URL, and replaceFirst
    // then reduces the URL to the captured group. Because the leading .* is greedy, the capture is
    // the last place where the pattern fits. For example, a pattern of digits-dot-digits on a URL
    // ending in lib-1.10.js yields 1.10. If there is no pattern or no match, the version stays
    // null.
    if (versionMatcher != null && url.matches("^.*(" + versionMatcher + ").*$")) {
      version = url.replaceFirst("^.*(" + versionMatcher + ").*$", "$1");
    }
    return new ScriptingFrameworkDescriptor(name, version);
  }

  @Nullable
  public String getOfflineDocUrl(String defaultDocUrl) {
    // The default doc URL is mapped back to its bundle key; an unknown URL gives null.
    final String baseKey = JSExternalLibraryDocBundle.getBaseURLKey(defaultDocUrl);
    if (baseKey != null) {
      return JSExternalLibraryDocBundle.getOfflineDocUrl(baseKey);
    }
    return null;
  }

  @Nullable
  public VirtualFile downloadOfflineDoc(Project project, String offlineDocUrl, JComponent parent) {
    return doDownload(project, offlineDocUrl, "Downloading documentation", parent);
  }

  @Nullable
  private static VirtualFile doDownload(final Project project, final String downloadUrl, final String message, JComponent parent) {
    // In unit-test mode, no progress indicator is attached and no error dialog or balloon is
    // shown.
    final boolean isInTestMode = ApplicationManager.getApplication().isUnitTestMode();
    // A single manager serves every retry, so the error, source and target path read after the
    // loop belong to the final attempt.
    final JSDownloadManager downloadManager = new JSDownloadManager(null);

    Runnable downloadProc = new Runnable() {
      @Override
      public void run() {
        if (!isInTestMode) {
          final ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();
          downloadManager.setProgressIndicator(progress);
        }
        // The file extension for the saved file is taken from the bundle entry for this URL.
        downloadManager.download(downloadUrl, JSExternalLibraryDocBundle.getOfflineDocExt(downloadUrl));
      }
    };

    boolean tryAgain = false;
    do {
      // A cancelled run ends the loop.
      tryAgain = false;
      // When a run completes with an error, a dialog is shown; the loop repeats only if that
      // dialog returns true, and never in test mode.
      if (ProgressManager.getInstance().runProcessWithProgressSynchronously(downloadProc, message, true, project)) {
        if (downloadManager.getLastError() != null) {
          tryAgain = (!isInTestMode) && IOExceptionDialog.showErrorDialog("Download Error", "Can not download from " + downloadUrl + ". " +
                                                                                            downloadManager.getLastError());
        }
        else {
          tryAgain = false;
        }
      }
    }
    while (tryAgain);

    // Success is judged only by the last error. The file is then found through the manager's
    // target path, with a refresh (the true argument) so the VFS picks up a file that was just
    // written.
    if (downloadManager.getLastError() == null) {
      // The balloon needs a parent component to anchor to.
      if (!isInTestMode && parent != null) {
        showDownloadedStatus(project, parent, downloadManager.getActualSource());
      }
      return VfsUtil.findFileByIoFile(new File(downloadManager.getTargetFilePath()), true);
    }

    return null;
  }

  /**
   * Downloads every URL with the given manager under one progress and hands the files that arrived
   * to the callback; failed files are skipped. A cancelled run hands nothing.
   */
  public static void doDownload(final Project project, final List<String> downloadUrls, final String message, @Nullable Component parent,
                                final Consumer<List<File>> callback, final JSDownloadManager downloadManager) {
    // The list is filled inside the runnable and read only after the synchronous run has returned.
    final boolean isInTestMode = ApplicationManager.getApplication().isUnitTestMode();
    final List<File> files = new ArrayList<File>();
    Runnable downloadProc = new Runnable() {
      @Override
      public void run() {
        if (!isInTestMode) {
          downloadManager.setProgressIndicator(ProgressManager.getInstance().getProgressIndicator());
        }
        for (String downloadUrl : downloadUrls) {
          // A null path means this URL did not arrive; it is skipped and the loop goes on with the
          // next URL.
          final String path = downloadManager.download(downloadUrl, "");
          if (path != null) {
            files.add(new File(path));
          }
        }
      }
    };
    // The callback runs whenever the run is not cancelled, even if every download failed and the
    // list is empty; the balloon appears only when at least one file arrived.
    if (ProgressManager.getInstance().runProcessWithProgressSynchronously(downloadProc, message, true, project)) {
      if (!isInTestMode && parent != null && !files.isEmpty()) {
        showDownloadedStatus(project, parent, downloadManager.getActualSource());
      }
      callback.consume(files);
    }
  }

  public boolean isPredefinedLibrary(Project project, String libName) {
    // A project without the manager service reports that no library is predefined.
    final JSLibraryManager libraryManager = ServiceManager.getService(project, JSLibraryManager.class);
    if (libraryManager != null) {
      return libraryManager.isPredefinedLibrary(libName);
    }
    return false;
  }

  @NotNull
  public DownloadableFileSetVersions<DownloadableFileSetDescription> getDownloadableLibraryDescriptors(Project project) {
    // The version list is read from a jslibraries.xml resource, resolved relative to
    // JSDownloadManager's package, and registered under the id javascript.
    final URL localUrl = JSDownloadManager.class.getResource("jslibraries.xml");
    DownloadableFileSetVersions<DownloadableFileSetDescription> fileSetVersions = DownloadableFileService.getInstance()
      .createFileSetVersions("javascript", new URL[]{localUrl});
    return fileSetVersions;
  }

  @Override
  public void filterExistingLibraries(@NotNull Project project, @NotNull List<? extends DownloadableFileSetDescription> descriptions) {
    final ScriptingLibraryManager libraryManager = ServiceManager.getService(project, JSLibraryManager.class);

    // Matches are collected first and removed after the loop, so the list is not changed while it
    // is being iterated; the list passed in must support removal.
    final ArrayList<DownloadableFileSetDescription> toRemove = new ArrayList<DownloadableFileSetDescription>();
    for (DownloadableFileSetDescription description : descriptions) {
      final String ideLibName = getIdeLibraryName(description);
      if (libraryManager.getLibraryByName(ideLibName) != null) {
        toRemove.add(description);
      }
    }
    descriptions.removeAll(toRemove);
  }

  public void downloadLibrary(final Project project, final DownloadableFileSetDescription description, final JComponent parent,
                              final Runnable afterDownload) {
    // Each file is downloaded separately, with its own progress and retry. Failed files are
    // skipped, and the set keeps each returned file once. If no file arrives, nothing is
    // registered and afterDownload never runs.
    final Set<VirtualFile> libFiles = new HashSet<VirtualFile>();
    for (DownloadableFileDescription item: description.getFiles()) {
      final VirtualFile libFile = doDownload(project, item.getDownloadUrl(), "Downloading library file", parent);
      if (libFile != null) {
        libFiles.add(libFile);
      }
    }

    if (libFiles.size() > 0) {
      // Registration is queued with invokeLater to run on the event thread, where the write action
      // below guards the library table changes.
      final Runnable addLibraryTask = new Runnable() {
        @Override
        public void run() {
          AccessToken token = WriteAction.start();
          try {
            final String libName = getIdeLibraryName(description);
            final ScriptingLibraryManager libraryManager = ServiceManager.getService(project, JSLibraryManager.class);
            final LibraryTable libTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL);

            // If a global library with this name already exists, nothing changes and afterDownload
            // is not called.
            Library library = libTable.getLibraryByName(libName);
            if (library == null) {
              // The framework is detected from one file taken from the set; with several files,
              // the HashSet order decides which one.
              final ScriptingFrameworkDescriptor framework = detectFramework(libFiles.iterator().next());
              String[] docUrls = ArrayUtil.EMPTY_STRING_ARRAY;
              if (framework != null) {
                final String baseUrl = getDefaultDocUrl(framework);
                if (baseUrl != null) {
                  docUrls = new String[] {baseUrl};
                }
              }

              // The library gets the downloaded files, at most one doc URL (the framework's
              // default), and the global level.
              final ScriptingLibraryModel libModel = libraryManager
                .createLibrary(libName, libFiles.toArray(new VirtualFile[libFiles.size()]), VirtualFile.EMPTY_ARRAY, docUrls,
                               ScriptingLibraryModel.LibraryLevel.GLOBAL, false);
              if (framework != null) {
                libModel.setFrameworkDescriptor(framework);
              }
              libraryManager.commitChanges();

              final ScriptingLibraryMappings mappings = ServiceManager.getService(project, JSLibraryMappings.class);
              if (mappings != null) {
                // The new library is associated through the mappings service with a null first
                // argument.
                mappings.associate(null,libName);
              }

              if (afterDownload != null) {
                afterDownload.run();
              }
            }
          }
          finally {
            // Finishing the token in finally releases the write action even if a step above
            // throws.
            token.finish();
          }

        }
      };
      ApplicationManager.getApplication().invokeLater(addLibraryTask);
    }
  }

  private static void showDownloadedStatus(Project project, Component component, String location) {
    final MessageType messageType = MessageType.INFO;
    // The balloon shows the actual source reported by the manager, which can differ from the URL
    // that was requested.
    final Balloon b = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder("Successfully downloaded " + location,
                                                                                messageType.getDefaultIcon(),
                                                                                messageType.getPopupBackground(), null).createBalloon();
    Rectangle rect = component.getBounds();
    // The anchor sits 30 pixels right of the bounds' left edge and 30 above its bottom; bounds at
    // x 10, y 20, height 100 give (40, 90).
    final Point p = new Point(rect.x + 30, rect.y + rect.height - 30);
    final RelativePoint point = new RelativePoint(component, p);

    b.show(point, Balloon.Position.below);
    // Registering the balloon with the project disposes it when the project is disposed.
    Disposer.register(project, b);
  }

  @Override
  public ScriptingFrameworkDescriptor[] getSupportedFrameworks(Project project) {
    // One descriptor is built per base pattern key, each without a version.
    final Set<String> keys = JSExternalLibraryDocBundle.getBasePatternKeys();

    final List<ScriptingFrameworkDescriptor> descriptors = new ArrayList<ScriptingFrameworkDescriptor>();
    for (String key : keys) {
      final String name = JSExternalLibraryDocBundle.getLibraryName(key);
      descriptors.add(new ScriptingFrameworkDescriptor(name, null));
    }
    Collections.sort(descriptors, new Comparator<ScriptingFrameworkDescriptor>() {
      @Override
      public int compare(ScriptingFrameworkDescriptor d1, ScriptingFrameworkDescriptor d2) {
        // Names are compared ignoring case, and a null name on the first descriptor sorts it
        // first.
        int nameResult = d1.getFrameworkName() != null
                         ? d1.getFrameworkName().compareToIgnoreCase(d2.getFrameworkName())
                         : -1;
        if (nameResult != 0) {
          return nameResult;
        }

        // Null versions sort before non-null ones; since every descriptor built here has a null
        // version, ties on the name compare equal.
        return d1.getFrameworkVersion() != null
               ? (d2.getFrameworkVersion() != null ? d1.getFrameworkVersion().compareTo(d2.getFrameworkVersion()) : 1)
               : (d2.getFrameworkVersion() != null ? -1 : 0);
      }
    });
    return descriptors.toArray(new ScriptingFrameworkDescriptor[descriptors.size()]);
  }

  @NotNull
  public Icon getFileIcon() {
    return JavaScriptLanguageIcons.Library.JsLibrary;
  }

}
