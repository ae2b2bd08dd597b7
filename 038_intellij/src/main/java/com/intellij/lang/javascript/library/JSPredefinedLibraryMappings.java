/*
 * Records which predefined libraries have been deliberately unmapped or mapped to the whole
 * project despite having no defaults, and persists those two name sets as XML child elements.
 * fillState first recomputes the sets from the current mappings by comparing each library with its
 * default mappings, then writes them out. loadState reads the sets back and calls
 * setMissingPredefinedLibraries, which re-applies project-wide inclusions and fills in default
 * mappings for unmapped, non-excluded libraries. updateMappings repeats that step only for
 * libraries that appeared since the previous pass. Stored names are converted between
 * serialization and presentation form through a lazily created renaming manager.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cf. {@link com.intellij.webcore.libraries.ScriptingLibraryMappings}
 */
final class JSPredefinedLibraryMappings {
  
  /**
   * Each excluded or included child element carries the library's serialization name in the name
   * attribute.
   */
  static final String EXCLUDED_PREDEFINED_LIBRARY = "excludedPredefinedLibrary";
  
  static final String INCLUDED_PREDEFINED_LIBRARY = "includedPredefinedLibrary";
  
  static final String PREDEFINED_LIBRARY_NAME = "name";

  /**
   * Library names seen by the last setMissingPredefinedLibraries pass; since it starts empty, the
   * first pass with processNewOnly still handles every library.
   */
  private @NotNull Set<String> myPrevPredefinedLibraryNames = Collections.emptySet();

  /**
   * Cache of the last computed predefined library names
   */
  private @NotNull Set<String> myLastPredefinedLibraryNames = Collections.emptySet();

  /**
   * Stays null until getRenamingManager first needs it.
   */
  private @Nullable JSPredefinedLibraryRenamingManager myPredefinedLibraryRenamingManager;

  /**
   * Holds all excluded predefined libraries. A predefined library is
   * marked as excluded if it was explicitly unmapped. Only excluded
   * libraries are stored here, so that all other libraries get their
   * default mappings automatically.
   */
  private final Set<String> myExcludedPredefinedLibraryNames = new TreeSet<>();

  /**
   * Holds all libraries which are associated with the project but have no
   * default mappings. After the state is loaded, all of them are included again.
   */
  private final Set<String> myIncludedPredefinedLibraryNames = new TreeSet<>();

  private final Project myProject;

  JSPredefinedLibraryMappings(@NotNull Project project) {
    myProject = project;
  }

  /**
   * Restores state from the configuration.
   */
  public void loadState(@NotNull ScriptingLibraryMappings mappings, @NotNull Element state) {
    // Clearing first makes the loaded state replace any earlier one; elements without a name
    // attribute are skipped.
    myExcludedPredefinedLibraryNames.clear();
    List<Element> excludedLibraries = state.getChildren(EXCLUDED_PREDEFINED_LIBRARY);

    for (Element predefLibrary : excludedLibraries) {
      Attribute libName = predefLibrary.getAttribute(PREDEFINED_LIBRARY_NAME);
      if (libName != null) {
        // Stored in presentation form, the same form that fillState converts back to serialization
        // names when saving.
        String presentationName = getPredefinedLibraryPresentationName(libName.getValue());
        myExcludedPredefinedLibraryNames.add(presentationName);
      }
    }

    myIncludedPredefinedLibraryNames.clear();
    List<Element> includedLibraries = state.getChildren(INCLUDED_PREDEFINED_LIBRARY);

    for (Element predefLibrary : includedLibraries) {
      Attribute libName = predefLibrary.getAttribute(PREDEFINED_LIBRARY_NAME);
      if (libName != null) {
        String presentationName = getPredefinedLibraryPresentationName(libName.getValue());
        myIncludedPredefinedLibraryNames.add(presentationName);
      }
    }

    // With processNewOnly false every current library is processed, not only new ones.
    setMissingPredefinedLibraries(mappings, false);
  }

  public void updateLibraryStates(@NotNull ScriptingLibraryMappings mappings) {
    updateLibraryStates(mappings, null);
  }

  public void updateLibraryStates(@NotNull ScriptingLibraryMappings mapping,
                                  @Nullable Set<String> allowedPredefinedLibraryNames) {
    // Both sets are rebuilt from scratch, and a null allowed set means every library model is
    // considered.
    myExcludedPredefinedLibraryNames.clear();
    myIncludedPredefinedLibraryNames.clear();

    for (ScriptingLibraryModel model : getPredefinedLibraryModules()) {
      if (allowedPredefinedLibraryNames == null || allowedPredefinedLibraryNames.contains(model.getName())) {
        List<VirtualFile> defaultMappings = model.getDefaultMappings();
        List<VirtualFile> mappings = mapping.getMappingsByLibraryName(model.getName());
        // Example: defaults [a.js] with no mappings marks the library excluded; no defaults with a
        // project-wide association marks it included; defaults [a.js] mapped to [b.js] lands in
        // neither set, and neither does a library equal to its defaults.
        if (!defaultMappings.equals(mappings)) {
          if (mappings.isEmpty()) {
            myExcludedPredefinedLibraryNames.add(model.getName());
          } else if (defaultMappings.isEmpty() && ScriptingLibraryMappings.isAssociatedWithProject(mappings)) {
            myIncludedPredefinedLibraryNames.add(model.getName());
          }
        }
      }
    }
  }

  void fillState(@NotNull ScriptingLibraryMappings mappings, @NotNull Element e) {
    // Recomputing first makes the written state reflect the mappings as they are now, not as they
    // were loaded.
    updateLibraryStates(mappings);

    // Both sets are TreeSets, so each group is written in sorted name order, with included entries
    // before excluded ones.
    for (String libName : myIncludedPredefinedLibraryNames) {
      Element predefLibsElement = new Element(INCLUDED_PREDEFINED_LIBRARY);
      String serializationName = getPredefinedLibrarySerializationName(libName);
      predefLibsElement.setAttribute(new Attribute(PREDEFINED_LIBRARY_NAME, serializationName));
      e.addContent(predefLibsElement);
    }

    for (String libName : myExcludedPredefinedLibraryNames) {
      Element predefLibsElement = new Element(EXCLUDED_PREDEFINED_LIBRARY);
      String serializationName = getPredefinedLibrarySerializationName(libName);
      predefLibsElement.setAttribute(new Attribute(PREDEFINED_LIBRARY_NAME, serializationName));
      e.addContent(predefLibsElement);
    }
  }

  @NotNull
  String getPredefinedLibraryPresentationName(@NotNull String serializationName) {
    String presentationName = getRenamingManager().getPresentationNameBySerializationName(serializationName);
    // Names the renaming manager does not know are kept unchanged.
    String s = ObjectUtils.notNull(presentationName, serializationName);
    return s;
  }

  @NotNull
  String getPredefinedLibrarySerializationName(@NotNull String presentationName) {
    String serializationName = getRenamingManager().getSerializationNameByPresentationName(presentationName);
    // Falls back to the presentation name when no serialization name is known.
    String s = ObjectUtils.notNull(serializationName, presentationName);
    return s;
  }

  void setMissingPredefinedLibraries(ScriptingLibraryMappings mapping, boolean processNewOnly) {
    Set<String> predefinedLibraryNames = new HashSet<>();

    JSPredefinedLibraryManager manager = JSPredefinedLibraryManager.getPredefinedLibraryManager(myProject);
    for (ScriptingLibraryModel model : manager.getLibraryModels()) {
      String libraryName = model.getName();
      predefinedLibraryNames.add(libraryName);
      // When only new libraries are wanted, any name seen in the previous pass is skipped, though
      // it still goes into the new name set.
      if (processNewOnly && myPrevPredefinedLibraryNames.contains(libraryName)) {
        continue;
      }

      if (myIncludedPredefinedLibraryNames.contains(libraryName)) {
        // Included libraries are re-associated with the whole project, a null file, rather than
        // with individual files.
        mapping.associate(null, libraryName, true);
      } else {
        List<VirtualFile> mappings = mapping.getMappingsByLibraryName(libraryName);
        // A library that already has mappings is left untouched; one with none gets its defaults
        // unless it was excluded. Example: defaults [f.js], no mappings, not excluded gives
        // associate(model, f.js, true).
        if (mappings.isEmpty() && !myExcludedPredefinedLibraryNames.contains(libraryName)) {
          List<VirtualFile> defaultMappings = model.getDefaultMappings();
          for (VirtualFile file : defaultMappings) {
            mapping.associate(model, file, true);
          }
        }
      }
    }

    // Replaced on every pass, so a library that disappears and later returns counts as new again.
    myPrevPredefinedLibraryNames = predefinedLibraryNames;
  }

  /**
   * @param mapping the Scripting Library Mapping
   */
  void updateMappings(ScriptingLibraryMappings mapping) {
    // Recomputes the sets restricted to the names recorded by the previous updateMappings; on the
    // first call that set is empty, so both sets end up empty.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // in unit test mode, recompute library states for the previously known library names
      updateLibraryStates(mapping, myLastPredefinedLibraryNames);
    }
    setMissingPredefinedLibraries(mapping, true);
    // Recorded after the pass, so the next updateMappings in unit test mode limits its
    // recomputation to the libraries known at this point.
    myLastPredefinedLibraryNames = ContainerUtil.map2Set(getPredefinedLibraryModules(), ScriptingLibraryModel::getName);
  }

  private Set<ScriptingLibraryModel> getPredefinedLibraryModules() {
    return JSPredefinedLibraryManager.getPredefinedLibraryManager(myProject).getLibraryModels();
  }

  private @NotNull JSPredefinedLibraryRenamingManager getRenamingManager() {
    JSPredefinedLibraryRenamingManager manager = myPredefinedLibraryRenamingManager;
    if (manager == null) {
      manager = new JSPredefinedLibraryRenamingManager();
      myPredefinedLibraryRenamingManager = manager;
    }
    return manager;
  }
}
