/*
 * Contributes at most one extra project library holding the Node.js core API sources.
 * getSyntheticLibrary decides what goes in it. In unit test mode it uses the test file list from
 * NodeCoreLibraryConfigurator. Otherwise it needs a configured version string, plus a sources
 * snapshot and associated roots from NodeCoreLibraryManager. From these it builds an immutable
 * library whose roots are the downloaded @types typings or global stub files, plus the core
 * modules source directory. That library is wrapped in NodeCoreSyntheticLibrary, which forwards
 * root queries to it and adds a name, version label, icon and a link to the Node.js settings.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryUtil;
import com.intellij.javascript.nodejs.settings.NodeSettingsConfigurable;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.NavigatableWithText;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreSyntheticLibraryProvider extends AdditionalLibraryRootsProvider {

  @Override
  @NotNull
  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    // A null library becomes an empty collection, otherwise a one-element list.
    return ContainerUtil.createMaybeSingletonList(getSyntheticLibrary(project));
  }

  @Nullable
  public static SyntheticLibrary getSyntheticLibrary(@NotNull Project project) {
    // In unit test mode the configured version and snapshot are never consulted; if the test file
    // list is null the method falls through and returns null.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      //noinspection ConstantConditions
      Collection<VirtualFile> files = NodeCoreLibraryConfigurator.getInstance(project).myTestCoreModuleFiles;
      if (files != null) {
        // The global stub files are added to the test files only when typings are not used, the
        // same fallback getPredefinedNodeLibraryFiles applies.
        if (!NodeCoreLibraryManager.shouldUseNodeTypings()) {
          files = ContainerUtil.union(files, NodeJsCoreLibraryUtil.getNodeGlobalStubFiles());
        }
        return SyntheticLibrary.newImmutableLibrary(files);
      }
    }
    else {
      String version = NodeCoreLibraryConfigurator.getConfiguredCoreLibraryVersionStr(project);
      // isEmptyOrSpaces also covers a null version, so no configured version means no library.
      if (!StringUtil.isEmptyOrSpaces(version)) {
        NodeCoreLibraryManager coreLibraryManager = NodeCoreLibraryManager.getInstance(project);
        final NodeCoreSourcesSnapshot snapshot = coreLibraryManager.getSnapshot();
        // Both a snapshot and associated roots are required; if either is missing the result is
        // null.
        if (snapshot != null && coreLibraryManager.hasAssociatedRoots()) {
          SyntheticLibrary library = createLibrary(version, snapshot);
          return new NodeCoreSyntheticLibrary(project, version, library);
        }
      }
    }
    return null;
  }

  @NotNull
  private static SyntheticLibrary createLibrary(@NotNull String version,
                                                @NotNull NodeCoreSourcesSnapshot snapshot) {
    Set<VirtualFile> excluded = getExcludedSources(snapshot);
    List<VirtualFile> sourceRoots = new ArrayList<>(getPredefinedNodeLibraryFiles(version));
    // addAllNotNull skips a null source directory, leaving only the predefined files as roots.
    ContainerUtil.addAllNotNull(sourceRoots, snapshot.getCoreModulesSrcDir());
    // No exclude condition is given, so filtering relies only on the excluded set.
    return SyntheticLibrary.newImmutableLibrary(sourceRoots, excluded, null);
  }

  @NotNull
  private static Collection<VirtualFile> getPredefinedNodeLibraryFiles(@NotNull String version) {
    if (NodeCoreLibraryManager.shouldUseNodeTypings()) {
      File typingsDir = NodeCoreLibraryConfigurator.getTypingsDir(version);
      LocalFileSystem fileSystem = LocalFileSystem.getInstance();
      VirtualFile typingsVirtualDir = fileSystem.findFileByIoFile(typingsDir);
      if (typingsVirtualDir != null) {
        VirtualFile nodeTypingsDir = typingsVirtualDir.findFileByRelativePath("node_modules/@types/node");
        if (nodeTypingsDir != null && nodeTypingsDir.isDirectory()) {
          // The root is the parent of the node folder; for typings directory T that is
          // T/node_modules/@types.
          return Collections.singleton(nodeTypingsDir.getParent());
        }
      }
    }
    // Reached when typings are disabled, when their directory is not in the local file system, or
    // when node_modules/@types/node is missing or not a directory.
    return NodeJsCoreLibraryUtil.getNodeGlobalStubFiles();
  }

  @NotNull
  private static Set<VirtualFile> getExcludedSources(@NotNull NodeCoreSourcesSnapshot snapshot) {
    VirtualFile coreModulesSrcDir = snapshot.getCoreModulesSrcDir();
    if (!coreModulesSrcDir.isValid()) {
      // the core modules' directory is removed => nothing to exclude
      return Collections.emptySet();
    }
    // Every direct child of the source directory starts as excluded, then the files the snapshot
    // wants indexed are removed; for children a.js, b.js and c.js with files to index {b.js}, the
    // result is {a.js, c.js}.
    Set<VirtualFile> excluded = ContainerUtil.newHashSet(VfsUtil.getChildren(coreModulesSrcDir));
    Set<VirtualFile> filesToIndex = snapshot.getFilesToIndex();
    excluded.removeAll(filesToIndex);
    return excluded;
  }

  /**
   * All four root queries are passed to the built library, while the name, version label, icon and
   * navigation come from this wrapper.
   */
  private static class NodeCoreSyntheticLibrary extends SyntheticLibrary implements ItemPresentation, NavigatableWithText {

    private final Project myProject;
    private final String myVersion;
    private final SyntheticLibrary myDelegate;

    NodeCoreSyntheticLibrary(@NotNull Project project,
                             @NotNull String version,
                             @NotNull SyntheticLibrary delegate) {
      myProject = project;
      myVersion = version;
      myDelegate = delegate;
    }

    @NotNull
    @Override
    public Collection<VirtualFile> getSourceRoots() {
      return myDelegate.getSourceRoots();
    }

    @NotNull
    @Override
    public Collection<VirtualFile> getBinaryRoots() {
      return myDelegate.getBinaryRoots();
    }

    @NotNull
    @Override
    public Set<VirtualFile> getExcludedRoots() {
      return myDelegate.getExcludedRoots();
    }

    @Nullable
    @Override
    public Condition<VirtualFile> getExcludeFileCondition() {
      return myDelegate.getExcludeFileCondition();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Equality and hash code use only the delegate, so two wrappers over equal libraries are
      // equal even with different versions or projects.
      return myDelegate.equals(((NodeCoreSyntheticLibrary)o).myDelegate);
    }

    @Override
    public int hashCode() {
      return myDelegate.hashCode();
    }

    @Nullable
    @Override
    public String getPresentableText() {
      return "Node.js Core";
    }

    @Nullable
    @Override
    public String getLocationString() {
      return myVersion;
    }

    @Nullable
    @Override
    public Icon getIcon(boolean open) {
      return JavaScriptLanguageIcons.Nodejs.Nodejs;
    }

    @Override
    public void navigate(boolean requestFocus) {
      // Navigating opens the Node.js settings dialog rather than a file, which matches
      // canNavigateToSource returning false.
      NodeSettingsConfigurable.showSettingsDialog(myProject);
    }

    @Override
    public boolean canNavigate() {
      return true;
    }

    @Override
    public boolean canNavigateToSource() {
      return false;
    }

    @Nullable
    @Override
    public String getNavigateActionText(boolean focusEditor) {
      return "Configure Node.js and NPM...";
    }
  }
}
