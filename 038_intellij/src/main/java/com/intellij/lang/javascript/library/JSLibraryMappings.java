/*
 * Holds a project's JavaScript library mappings, stored in jsLibraryMappings.xml, and adds
 * predefined-library handling to the generic scripting mappings by passing each load, save and
 * update to a JSPredefinedLibraryMappings helper after the base class has done its part. It also
 * builds the search scope of libraries that a file can resolve against. That scope joins the
 * libraries' significant files with synthetic library roots, removes excluded files, and leaves
 * out custom TypeScript libraries.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryModelBackedBySyntheticLibrary;
import com.intellij.webcore.libraries.ScriptingLibraryUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = JSLibraryMappings.COMPONENT_NAME, storages = @Storage("jsLibraryMappings.xml"))
public class JSLibraryMappings extends ScriptingLibraryMappings {

  static final String COMPONENT_NAME = "JavaScriptLibraryMappings";

  /**
   * Filled lazily by getLibraryManager. It is volatile so that a value set on one thread is seen
   * on others; two first calls at once may each look up the service and store it.
   */
  @Nullable
  private volatile JSLibraryManager myManager;
  @NotNull private final JSPredefinedLibraryMappings myPredefinedLibraryMappings;

  public JSLibraryMappings(@NotNull Project project) {
    super(project);
    myPredefinedLibraryMappings = new JSPredefinedLibraryMappings(project);
  }

  @Override
  @NotNull
  protected JSLibraryManager getLibraryManager() {
    // Reads the field once into a local, so the null check and the returned value come from the
    // same read.
    JSLibraryManager manager = myManager;
    if (manager != null) {
      return manager;
    }
    manager = ServiceManager.getService(getProject(), JSLibraryManager.class);
    myManager = manager;
    return manager;
  }

  public void noStateLoaded() {
    myPredefinedLibraryMappings.setMissingPredefinedLibraries(this, false);
  }

  @Override
  public void initializeComponent() {
    super.initializeComponent();
    // Runs after the base initialization and registers this instance for the project with
    // ScriptingLibraryUtil.
    ScriptingLibraryUtil.registerJSLibraryMappings(getProject(), this);
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Clears the mapping held under the null key before the stored element is read, so an earlier
    // mapping does not stay when the loaded state lacks one.
    setMapping(null, null);
    super.loadState(state);
    // The predefined helper reads the same element after the base class, so it sees the mappings
    // the base class has just loaded.
    myPredefinedLibraryMappings.loadState(this, state);
  }

  @Override
  public Element getState() {
    final Element e = super.getState();
    // fillState writes into this element, so the base class must return one; with assertions off,
    // a null would go on to fillState.
    assert e != null;
    myPredefinedLibraryMappings.fillState(this, e);
    return e;
  }

  @Override
  public void updateMappings() {
    super.updateMappings();
    myPredefinedLibraryMappings.updateMappings(this);
  }

  @NotNull
  protected String getPredefinedLibraryPresentationName(@NotNull String serializationName) {
    return myPredefinedLibraryMappings.getPredefinedLibraryPresentationName(serializationName);
  }

  @NotNull
  protected String getPredefinedLibrarySerializationName(@NotNull String presentationName) {
    return myPredefinedLibraryMappings.getPredefinedLibrarySerializationName(presentationName);
  }

  protected void onAssociationsUpdated() {
    myPredefinedLibraryMappings.updateLibraryStates(this);
  }

  @NotNull
  public static JSLibraryMappings getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, JSLibraryMappings.class);
  }

  @NotNull
  public GlobalSearchScope getLibraryScopeForFileWithoutPredefined(@NotNull VirtualFile file,
                                                                   @NotNull Set<VirtualFile> includedFiles,
                                                                   @NotNull Set<VirtualFile> excludedFiles) {
    // Copies the caller's set, because addSignificantFiles and removeAll below change it.
    Set<VirtualFile> files = new HashSet<>(includedFiles);
    Set<VirtualFile> syntheticLibraryRoots = new HashSet<>();

    // Libraries backed by a synthetic library give their resolve roots, which are later limited to
    // library scope; every other model adds its significant files directly.
    forEachLibraryInScopeForFile(file, library -> {
      ScriptingLibraryModel model = (ScriptingLibraryModel)library;
      if (model instanceof ScriptingLibraryModelBackedBySyntheticLibrary) {
        syntheticLibraryRoots.addAll(((ScriptingLibraryModelBackedBySyntheticLibrary)model).getResolveRoots());
      }
      else {
        model.addSignificantFiles(files);
      }
    });

    // These roots are added whatever the file is. Duplicates from the stream are merged by the
    // set.
    syntheticLibraryRoots.addAll(getJSSyntheticLibraryRoots());
    VirtualFile globalTypesRoot = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    if (globalTypesRoot != null) {
      syntheticLibraryRoots.add(globalTypesRoot);
    }

    // Exclusions apply to both sets, so a file that is both included and excluded ends up outside
    // the scope.
    files.removeAll(excludedFiles);
    syntheticLibraryRoots.removeAll(excludedFiles);
    Project project = getProject();
    GlobalSearchScope scope = ScriptingLibraryUtil.getFilesAndDirectoriesScope(project, files);
    if (!syntheticLibraryRoots.isEmpty()) {
      // Keeps only those parts of the synthetic roots that also lie in the project's libraries
      // scope.
      GlobalSearchScope syntheticLibrariesScope = ScriptingLibraryUtil
        .getFilesAndDirectoriesScope(project, syntheticLibraryRoots)
        .intersectWith(ProjectScope.getLibrariesScope(project));
      scope = scope.union(syntheticLibrariesScope);
    }
    Set<VirtualFile> customLibs = TypeScriptLibraryProvider.getService(project).getAllCustomLibraries();
    if (!customLibs.isEmpty()) {
      // Custom TypeScript library files are removed from the whole result, both from direct files
      // and from synthetic roots.
      scope = scope.intersectWith(GlobalSearchScope.notScope(GlobalSearchScope.filesScope(project, customLibs)));
    }
    return scope;
  }

  @NotNull
  private Collection<VirtualFile> getJSSyntheticLibraryRoots() {
    // Takes only extensions that are JSSyntheticLibraryProvider and collects the source roots of
    // each additional library they report for this project.
    return AdditionalLibraryRootsProvider.EP_NAME.getExtensionList().stream()
      .filter(el -> el instanceof JSSyntheticLibraryProvider)
      .flatMap(el -> el.getAdditionalProjectLibraries(getProject()).stream())
      .flatMap(el -> el.getSourceRoots().stream())
      .collect(Collectors.toList());
  }

  @NotNull
  public GlobalSearchScope getLibraryScopeForFile(@NotNull VirtualFile file) {
    // The predefined files the resolver needs become the included set, and nothing is excluded.
    Set<VirtualFile> predefinedFiles =
      JSPredefinedLibraryManager.getPredefinedLibraryManager(getProject()).getRequiredLibraryFilesForResolve();
    return getLibraryScopeForFileWithoutPredefined(file, predefinedFiles, Collections.emptySet());
  }
}
