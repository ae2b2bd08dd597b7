/*
 * Stores which JavaScript libraries a project uses, plus two sets of predefined library names:
 * default-on libraries the user turned off, and default-off libraries the user turned on.
 * loadState reads both name sets from XML children and lets the superclass load its mappings. It
 * then calls setMissingPredefinedLibraries to associate the predefined libraries that the sets and
 * defaults call for. getState works the other way: it rebuilds the sets from the current
 * associations and appends them to the superclass element. The library manager is looked up lazily
 * and cached.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

@State(
  name = JSLibraryMappings.COMPONENT_NAME,
  storages = {
    @Storage(file = "$PROJECT_FILE$"),
    @Storage(file = "$PROJECT_CONFIG_DIR$" + "/jsLibraryMappings.xml", scheme = StorageScheme.DIRECTORY_BASED)
  }
)
public class JSLibraryMappings extends ScriptingLibraryMappings {
  static final String COMPONENT_NAME = "JavaScriptLibraryMappings";

  static final String EXCLUDED_PREDEFINED_LIBRARY = "excludedPredefinedLibrary";
  static final String INCLUDED_PREDEFINED_LIBRARY = "includedPredefinedLibrary";
  static final String PREDEFINED_LIBRARY_NAME = "name";

  // Both sets hold only deviations from each library's default, so a library left at its default
  // is never written out; TreeSet writes the names in sorted order.
  private final Set<String> myExcludedPredefinedLibraryNames = new TreeSet<>();
  private final Set<String> myIncludedPredefinedLibraryNames = new TreeSet<>();

  // Filled on first use by getLibraryManager; the constructor already needs it through
  // setMissingPredefinedLibraries.
  private ScriptingLibraryManager myLibraryManager;

  public JSLibraryMappings(Project project) {
    super(project);
    setMissingPredefinedLibraries();
  }

  @Override
  @NotNull
  protected ScriptingLibraryManager getLibraryManager() {
    if (myLibraryManager == null) {
      myLibraryManager = ServiceManager.getService(getProject(), JSLibraryManager.class);
    }
    return myLibraryManager;
  }

  @Override
  public void loadState(Element state) {
    // Mappings and both name sets are reset before reading, so entries from an earlier state do
    // not survive a reload.
    setMapping(null, null);
    myExcludedPredefinedLibraryNames.clear();
    myIncludedPredefinedLibraryNames.clear();

    // Children without a name attribute are skipped, and repeated names collapse into one set
    // entry; the same holds for the included list below.
    final List excludedLibraries = state.getChildren(EXCLUDED_PREDEFINED_LIBRARY);
    for (Object obj: excludedLibraries) {
      if (obj instanceof Element) {
        Element predefLibrary = (Element) obj;
        Attribute libName = predefLibrary.getAttribute(PREDEFINED_LIBRARY_NAME);
        if (libName != null) {
          myExcludedPredefinedLibraryNames.add(libName.getValue());
        }
      }
    }

    final List includedLibraries = state.getChildren(INCLUDED_PREDEFINED_LIBRARY);
    for (Object obj: includedLibraries) {
      if (obj instanceof Element) {
        Element predefLibrary = (Element) obj;
        Attribute libName = predefLibrary.getAttribute(PREDEFINED_LIBRARY_NAME);
        if (libName != null) {
          myIncludedPredefinedLibraryNames.add(libName.getValue());
        }
      }
    }

    // The superclass loads its mappings first, so the predefined associations made afterwards are
    // added on top of the loaded state.
    super.loadState(state);
    setMissingPredefinedLibraries();
  }

  @Override
  public Element getState() {
    Element e = super.getState();
    assert e != null;

    // The sets are recomputed from live associations rather than taken from the last load, so a
    // library the user unlinked since then is saved correctly. For example, an unused default-on
    // library is written as excluded.
    updateLibraryStates();
    for (String libName: myIncludedPredefinedLibraryNames) {
      Element predefLibsElement = new Element(INCLUDED_PREDEFINED_LIBRARY);
      predefLibsElement.setAttribute(new Attribute(PREDEFINED_LIBRARY_NAME, libName));
      e.addContent(predefLibsElement);
    }

    for (String libName: myExcludedPredefinedLibraryNames) {
      Element predefLibsElement = new Element(EXCLUDED_PREDEFINED_LIBRARY);
      predefLibsElement.setAttribute(new Attribute(PREDEFINED_LIBRARY_NAME, libName));
      e.addContent(predefLibsElement);
    }

    return e;
  }

  // Enables default-on libraries that were not excluded and default-off libraries that were explicitly included.
  private void setMissingPredefinedLibraries() {
    ScriptingLibraryManager libManager = getLibraryManager();

    for (ScriptingLibraryModel libraryModel: libManager.getPredefinedLibraries()) {
      // && binds tighter than ||. For example, a default-on library is associated unless it is
      // excluded, and a default-off library is associated only if it is included.
      if (libraryModel.isOnByDefault() && !myExcludedPredefinedLibraryNames.contains(libraryModel.getName()) ||
          !libraryModel.isOnByDefault() && myIncludedPredefinedLibraryNames.contains(libraryModel.getName())) {
        // Uses a null file, the same scope that loadState resets with setMapping(null, null).
        associate(null, libraryModel.getName(), true);
      }
    }
  }

  private void updateLibraryStates() {
    myExcludedPredefinedLibraryNames.clear();
    myIncludedPredefinedLibraryNames.clear();

    for (ScriptingLibraryModel libraryModel: getLibraryManager().getPredefinedLibraries()) {
      // Whether the library counts as used is decided only by containsProjectLibrary on its name.
      boolean isLibraryUsed = containsProjectLibrary(libraryModel.getName());
      if (libraryModel.isOnByDefault()) {
        if (!isLibraryUsed) {
          myExcludedPredefinedLibraryNames.add(libraryModel.getName());
        }
      } else {
        if (isLibraryUsed) {
          myIncludedPredefinedLibraryNames.add(libraryModel.getName());
        }
      }
    }
  }

  @NotNull
  public static JSLibraryMappings getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, JSLibraryMappings.class);
  }

  @Override
  public Set<VirtualFile> getLibraryFilesFor(VirtualFile file) {
    final Set<VirtualFile> files = super.getLibraryFilesFor(file);
    // The core predefined library files are added to every result; this requires the superclass to
    // return a mutable set.
    files.addAll(JSCorePredefinedLibrariesProvider.getJavaScriptCorePredefinedLibraryFiles());
    return files;
  }
}
