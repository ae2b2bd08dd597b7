/*
 * Defines how JavaScript library roots appear and are attached in the library editor. It supplies
 * names and icons for root types and builds file choosers that show only extensions the provider
 * accepts. Two root detectors sort files into compact (CLASSES) and non-compact (SOURCES). It also
 * creates four attach buttons. The two attach-from buttons record a documentation URL in
 * myDefaultDocUrl when they recognise a framework. The documentation URL and download buttons
 * reuse that value. If it is unset, they derive it from the files already in the library editor.
 */
package com.intellij.lang.javascript.library;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.library.ui.JSScriptingContextProvider;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectBundle;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.ui.Util;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.ui.AttachRootButtonDescriptor;
import com.intellij.openapi.roots.libraries.ui.LibraryRootsComponentDescriptor;
import com.intellij.openapi.roots.libraries.ui.OrderRootTypePresentation;
import com.intellij.openapi.roots.libraries.ui.RootDetector;
import com.intellij.openapi.roots.ui.configuration.libraryEditor.LibraryEditor;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.webcore.ScriptingFrameworkDescriptor;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLibraryRootsComponentDescriptor extends LibraryRootsComponentDescriptor {
  private final JSScriptingContextProvider myProvider = new JSScriptingContextProvider();
  /**
   * Written by AttachFromButtonDescriptor.selectFiles and by getDefaultDocUrl; no shown code
   * clears it, so one value is reused across later dialogs of this descriptor.
   */
  private String myDefaultDocUrl;

  @Override
  public OrderRootTypePresentation getRootTypePresentation(@NotNull final OrderRootType type) {
    if (type == OrderRootType.CLASSES) {
      return new OrderRootTypePresentation(myProvider.getLibraryTypeName(OrderRootType.CLASSES), JavaScriptLanguageIcons.Library.JsCompact);
    }
    if (type == OrderRootType.SOURCES) {
      return new OrderRootTypePresentation(myProvider.getLibraryTypeName(OrderRootType.SOURCES), JavaScriptLanguageIcons.Library.JsSource);
    }
    if (type == OrderRootType.DOCUMENTATION) {
      return new OrderRootTypePresentation(JSBundle.message("js.library.documentation"), AllIcons.Nodes.JavaDocFolder);
    }
    // Root types other than the three handled above get no presentation.
    return null;
  }
  
  @NotNull
  public FileChooserDescriptor createAttachFilesChooserDescriptor(final String libraryName) {
    // libraryName is not used; the chooser allows multiple selection.
    return new LibFileChooserDescriptor(true);
  }

  @Override
  @NotNull
  public List<? extends RootDetector> getRootDetectors() {
    // Each accepted file goes to exactly one detector, decided by isCompact: compact files become
    // CLASSES roots and the others SOURCES roots.
    return Arrays.asList(new JSLibraryRootsDetector(OrderRootType.CLASSES, true), new JSLibraryRootsDetector(OrderRootType.SOURCES, false));
  }

  private class JSLibraryRootsDetector extends RootDetector {
    private final boolean myCompact;

    private JSLibraryRootsDetector(OrderRootType rootType, boolean isCompact) {
      super(rootType, false, myProvider.getLibraryTypeName(rootType));
      myCompact = isCompact;
    }

    @Override
    @NotNull
    public Collection<VirtualFile> detectRoots(@NotNull VirtualFile rootCandidate, @NotNull final ProgressIndicator progressIndicator) {
      final List<VirtualFile> result = new ArrayList<>();
      collectRecursively(rootCandidate, result, progressIndicator);
      return result;
    }

    private void collectRecursively(@NotNull VirtualFile file, @NotNull final List<VirtualFile> result,
                                    @NotNull final ProgressIndicator progressIndicator) {
      VfsUtilCore.visitChildrenRecursively(file, new VirtualFileVisitor() {
        @Override
        public boolean visitFile(@NotNull VirtualFile file) {
          // Directories only update the progress text and check for cancellation; checkCanceled
          // throws when the user cancels, which ends the walk. Returning true keeps descending.
          if (file.isDirectory()) {
            progressIndicator.setText2(file.getPath());
            progressIndicator.checkCanceled();
          }
          else if (myProvider.acceptsExtension(file.getExtension()) && myCompact == myProvider.isCompact(file)) {
            result.add(file);
          }
          return true;
        }
      });
    }
  }

  private class LibFileChooserDescriptor extends FileChooserDescriptor {
    public LibFileChooserDescriptor(boolean chooseMultiple) {
      // The arguments allow files and folders, treat jars as files, disallow jar contents, and
      // take chooseMultiple from the caller.
      super(true, true, false, true, false, chooseMultiple);
    }

    @Override
    public boolean isFileSelectable(final VirtualFile file) {
      // Directories always go to the superclass check, so the user can still navigate into them;
      // only non-directory files with unaccepted extensions are rejected. isFileVisible below
      // applies the same rule.
      if (!file.isDirectory() && !myProvider.acceptsExtension(file.getExtension())) {
        return false;
      }

      return super.isFileSelectable(file);
    }

    @Override
    public boolean isFileVisible(final VirtualFile file, final boolean showHiddenFiles) {
      if (!file.isDirectory() && !myProvider.acceptsExtension(file.getExtension())) {
        return false;
      }

      return super.isFileVisible(file, showHiddenFiles);
    }
  }

  @Override
  @NotNull
  public List<? extends AttachRootButtonDescriptor> createAttachButtons() {
    // The debug button attaches SOURCES and the release button attaches CLASSES, matching the
    // compact split in the detectors.
    final List<AttachRootButtonDescriptor> myButtonDescriptors = new ArrayList<>();
    myButtonDescriptors.add(new AttachFromButtonDescriptor(OrderRootType.SOURCES, JSBundle.message("js.library.attach.debug")));
    myButtonDescriptors.add(new AttachFromButtonDescriptor(OrderRootType.CLASSES, JSBundle.message("js.library.attach.release")));
    myButtonDescriptors.add(new AttachUrlDocDescriptor());
    myButtonDescriptors.add(new DownloadDocDescriptor());
    return myButtonDescriptors;
  }

  private class AttachFromButtonDescriptor extends AttachRootButtonDescriptor {
    protected AttachFromButtonDescriptor(@NotNull OrderRootType orderRootType, @NotNull final String buttonText) {
      super(orderRootType, buttonText);
    }

    @Override
    public VirtualFile[] selectFiles(@NotNull JComponent parent,
                                     @Nullable VirtualFile initialSelection,
                                     @Nullable Module contextModule,
                                     @Nullable LibraryEditor libraryEditor) {
      List<VirtualFile> collectedFiles = new ArrayList<>();
      FileChooserDescriptor chooserDescriptor = new LibFileChooserDescriptor(false);
      // The title key ends in "debug" for SOURCES and "release" for any other root type.
      chooserDescriptor.setTitle(JSBundle.message("js.library.select." + (getRootType() == OrderRootType.SOURCES ? "debug" : "release")));
      // With no module, the chooser runs without a project.
      Project project = contextModule != null ? contextModule.getProject() : null;
      final VirtualFile chosenFile = FileChooser.chooseFile(chooserDescriptor, parent, project, null);
      // A cancelled chooser or an invalid file leaves the list empty, so the method returns an
      // empty array.
      if (chosenFile != null && chosenFile.isValid()) {
        if (chosenFile.isDirectory()) {
          // For a chosen directory, only files of this button's root type are kept.
          collectFilesRecursively(collectedFiles, chosenFile, getRootType());
        }
        else {
          collectedFiles.add(chosenFile);
        }
      }
      // The first collected file whose framework is recognised sets the shared documentation URL,
      // replacing any earlier value; if none is recognised, the old value stays.
      for (VirtualFile file: collectedFiles) {
        ScriptingFrameworkDescriptor framework = myProvider.detectFramework(file);
        if (framework != null) {
          myDefaultDocUrl = myProvider.getDefaultDocUrl(framework);
          break;
        }
      }

      return VfsUtilCore.toVirtualFileArray(collectedFiles);
    }
  }

  private void collectFilesRecursively(final List<VirtualFile> collectedFiles, VirtualFile dir, final OrderRootType rootType) {
    VfsUtilCore.visitChildrenRecursively(dir, new VirtualFileVisitor() {
      @Override
      public boolean visitFile(@NotNull VirtualFile file) {
        if (!file.isDirectory() && myProvider.acceptsExtension(file.getExtension())) {
          // The same compactness rule as the detectors: compact files map to CLASSES and the rest
          // to SOURCES.
          final OrderRootType fileRootType = myProvider.isCompact(file) ? OrderRootType.CLASSES : OrderRootType.SOURCES;
          if (fileRootType == rootType) {
            collectedFiles.add(file);
          }
        }
        return true;
      }
    });
  }

  private class AttachUrlDocDescriptor extends AttachRootButtonDescriptor {
    private AttachUrlDocDescriptor() {
      super(OrderRootType.DOCUMENTATION, ProjectBundle.message("module.libraries.javadoc.url.button"));
    }

    @Override
    public VirtualFile[] selectFiles(@NotNull JComponent parent,
                                     @Nullable VirtualFile initialSelection,
                                     @Nullable Module contextModule,
                                     @Nullable LibraryEditor libraryEditor) {
      // The dialog starts with the derived documentation URL, if any; a null result, such as a
      // cancelled dialog, yields an empty array.
      final VirtualFile vFile = Util.showSpecifyJavadocUrlDialog(parent, getDefaultDocUrl(libraryEditor));
      if (vFile != null) {
        return new VirtualFile[]{vFile};
      }
      return VirtualFile.EMPTY_ARRAY;
    }
  }

  private class DownloadDocDescriptor extends AttachRootButtonDescriptor {

    private DownloadDocDescriptor() {
      super(OrderRootType.DOCUMENTATION, "Download Documentation...");
    }

    @Override
    public VirtualFile[] selectFiles(@NotNull JComponent parent,
                                     @Nullable VirtualFile initialSelection,
                                     @Nullable Module contextModule,
                                     @NotNull LibraryEditor libraryEditor) {
      // Each step can fail: no base URL, no offline URL for it, or a failed download. Any null
      // along this chain falls through to the empty array.
      final String baseUrl = getDefaultDocUrl(libraryEditor);
      if (baseUrl != null) {
        final String offlineDocUrl = myProvider.getOfflineDocUrl(baseUrl);
        if (offlineDocUrl != null) {
          // The download runs against the default project, not the module's project.
          Project project = ProjectManager.getInstance().getDefaultProject();
          final VirtualFile targetFile = myProvider.downloadOfflineDoc(project, offlineDocUrl, parent);
          if (targetFile != null) {
            return new VirtualFile[]{targetFile};
          }
        }

      }

      return VirtualFile.EMPTY_ARRAY;
    }
  }


  @Override
  public OrderRootType[] getRootTypes() {
    List<OrderRootType> rootTypes = new ArrayList<>();
    // The superclass root types come first, followed by any extra types declared by the provider's
    // library kind.
    rootTypes.addAll(Arrays.asList(super.getRootTypes()));
    rootTypes.addAll(Arrays.asList(myProvider.getLibraryKind().getAdditionalRootTypes()));
    return rootTypes.toArray(new OrderRootType[rootTypes.size()]);
  }

  @Nullable
  private String getDefaultDocUrl(LibraryEditor libraryEditor) {
    // When nothing is cached, the files of each root type are scanned in getRootTypes order, and
    // the first recognised framework supplies the URL. If no framework is found, or the provider
    // returns null, the field stays null and the next call scans again.
    if (myDefaultDocUrl == null) {
      for (OrderRootType rootType : getRootTypes()) {
        for (VirtualFile file : libraryEditor.getFiles(rootType)) {
          final ScriptingFrameworkDescriptor framework = myProvider.detectFramework(file);
          if (framework != null) {
            myDefaultDocUrl = myProvider.getDefaultDocUrl(framework);
            return myDefaultDocUrl;
          }
        }
      }
    }
    return myDefaultDocUrl;
  }
}
