/*
 * Checks the bridge between IDE libraries and modules and stored aspect-path entries. create turns
 * a library into an application or project entry by its table level, and a module into a module
 * entry, keeping the name. isJavaLibrary and isJavaModule filter candidates, and mapEntries drops
 * entries that resolve to nothing. An application entry resolves by name through the JPS global
 * library collection.
 */
package com.intellij.lang.aspectj.build.config;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.impl.libraries.LibraryEx;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import org.jetbrains.jps.model.JpsElementContainer;
import org.jetbrains.jps.model.JpsGlobal;
import org.jetbrains.jps.model.JpsModel;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.library.JpsLibraryCollection;
import org.jetbrains.jps.model.library.JpsLibraryRoot;
import org.jetbrains.jps.model.library.JpsLibraryType;
import org.jetbrains.jps.model.library.JpsOrderRootType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Aspect-path entries are stored by name and level, and map back only to plain Java libraries and Java modules. */
class AjIdeaPathEntriesTest {
  /**
   * Builds a library whose table reports the given level through the lambda; a null kind is what
   * the tests treat as a plain Java library.
   */
  private static LibraryEx library(String name, String level, Object kind) {
    return new LibraryEx() {
      @Override public String getName() { return name; }
      @Override public LibraryTable getTable() { return () -> level; }
      @Override public Object getKind() { return kind; }
    };
  }

  /**
   * Returns null for every service lookup, and isJavaModule still accepts it.
   */
  private static class TestModule implements Module {
    @Override
    public <T> T getService(Class<T> serviceClass) {
      return null;
    }
  }

  @Test
  void entriesKeepTheNameAndTheLevel() {
    AjPathEntries.Entry app = AjIdeaPathEntries.create(library("aspects", LibraryTablesRegistrar.APPLICATION_LEVEL, null));
    assertInstanceOf(AjPathEntries.AppLibraryEntry.class, app);
    assertEquals("aspects", app.getName());
    assertInstanceOf(AjPathEntries.ProjectLibraryEntry.class, AjIdeaPathEntries.create(library("a", LibraryTablesRegistrar.PROJECT_LEVEL, null)));
    // Any level other than application or project, here "module", is refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> AjIdeaPathEntries.create(library("a", "module", null)));

    Module module = new TestModule() {
      @Override public String getName() { return "core"; }
    };
    AjPathEntries.Entry moduleEntry = AjIdeaPathEntries.create(module);
    assertInstanceOf(AjPathEntries.ModuleEntry.class, moduleEntry);
    assertEquals("core", moduleEntry.getName());
  }

  @Test
  void onlyPlainJavaLibrariesAndJavaModulesCount() {
    assertTrue(AjIdeaPathEntries.isJavaLibrary(library("a", LibraryTablesRegistrar.PROJECT_LEVEL, null)));
    // A library with a non-null kind, a Library that is not a LibraryEx, and null are all
    // rejected.
    assertFalse(AjIdeaPathEntries.isJavaLibrary(library("a", LibraryTablesRegistrar.PROJECT_LEVEL, "javascript")));
    assertFalse(AjIdeaPathEntries.isJavaLibrary(new Library() { }));
    assertFalse(AjIdeaPathEntries.isJavaLibrary(null));
    assertTrue(AjIdeaPathEntries.isJavaModule(new TestModule()));
    assertFalse(AjIdeaPathEntries.isJavaModule(null));

    AjPathEntries.Entry missing = new AjPathEntries.ProjectLibraryEntry();
    missing.setName("missing");
    // In the default project nothing is named "missing", so the single entry drops out and the
    // result is empty instead of holding an unresolved entry.
    assertTrue(AjIdeaPathEntries.mapEntries(List.of(missing), new AjIdeaPathEntries.Context(ProjectManager.getInstance().getDefaultProject())).isEmpty(),
               "entries that name nothing are left out");
  }

  @Test
  void anApplicationLibraryEntryResolvesAmongTheApplicationLibraries() {
    JpsLibrary aspects = new JpsLibrary() {
      @Override public String getName() { return "aspects"; }
      @Override public JpsLibraryType<?> getType() { return null; }
      @Override public List<JpsLibraryRoot> getRoots(JpsOrderRootType rootType) { return List.of(); }
    };
    AjPathEntries.LibraryEntry entry = new AjPathEntries.AppLibraryEntry();
    entry.setName("aspects");
    // The project's model returns a global whose library collection holds only aspects; resolve
    // must return that same instance, found by name even with a null type and no roots.
    entry.myProject = new JpsProject() {
      @Override public JpsElementContainer getContainer() { return null; }
      @Override public JpsModel getModel() {
        return () -> new JpsGlobal() {
          @Override public JpsLibraryCollection getLibraryCollection() { return () -> List.of(aspects); }
        };
      }
    };
    assertSame(aspects, entry.resolve());
  }
}
