/*
 * Checks ReactLibraryModuleReferenceContributor in two ways. Directly, it tests specifiers other
 * than the bare react one. End to end, it writes a JSX file that imports from react, runs several
 * registered local inspections over it and then resolves its from clause. The end-to-end test
 * passes when at least one reference of that clause resolves to the React typings file given by
 * JSCorePredefinedLibrariesProvider.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NodeReactLibraryModuleReferenceContributorTest {
  /**
   * Fails with NoSuchElementException when no registered contributor is a
   * ReactLibraryModuleReferenceContributor.
   */
  private static JSModuleReferenceContributor contributor() {
    return JSModuleReferenceContributor.EP_NAME.getExtensionList().stream()
      .filter(c -> c instanceof ReactLibraryModuleReferenceContributor).findFirst().orElseThrow();
  }

  @Test
  void onlyTheBareReactSpecifierGetsReferences() {
    JSModuleReferenceContributor contributor = contributor();
    PsiElement host = new PsiElement() { };
    assertTrue(contributor.isApplicable(host));
    // A subpath, a relative path and a different package (the last through the CommonJS entry
    // point) each get zero references, even though the contributor is applicable to the host.
    assertEquals(0, contributor.getAllReferences("react/jsx-runtime", host, 1, null).length);
    assertEquals(0, contributor.getAllReferences("./react", host, 1, null).length);
    assertEquals(0, contributor.getCommonJSModuleReferences("preact", host, 1, null).length);
  }

  /** The registered inspections go over a file on disk that imports from "react", whose from clause resolves to the shipped typings. */
  @Test
  void aFileImportingFromReactIsInspectedAndReachesTheReactTypingsThePlugInShips(@TempDir Path dir) throws IOException {
    // Called before the .jsx file is written and looked up through PsiManager below.
    JSFileTypesForTests.register();
    // The source imports React and useState, destructures a prop and returns a JSX tag, giving the
    // inspections imports, a call, destructuring and JSX to visit.
    Path path = Files.writeString(dir.resolve("a.jsx"), "import React, { useState } from \"react\";\nexport function Counter({ start }) {\n" +
                                                         "  const [count, setCount] = useState(start);\n  return <span>{count}</span>;\n}\n");
    // The project is opened on the temporary directory that holds the file, so the file lies
    // inside it.
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // For each short name, the first registered localInspection whose shortName attribute matches
    // is instantiated. orElseThrow fails the test if a name is not registered.
    for (String name : List.of("JSObjectNullOrUndefined", "NpmUsedModulesInstalled", "JSFileReferences", "JSPotentiallyInvalidConstructorUsage",
                               "JSUnusedGlobalSymbols")) {
      LocalInspectionTool inspection = registry.getExtensions("com.intellij.localInspection").stream()
        .filter(r -> name.equals(r.attributes.get("shortName"))).map(r -> (LocalInspectionTool)registry.getInstance(r)).findFirst().orElseThrow();
      // The last arguments of ProblemsHolder and buildVisitor mark the run as on the fly. The
      // visitor is then applied to every PSI descendant, so any exception thrown by a visitor
      // fails the test.
      PsiElementVisitor visitor = inspection.buildVisitor(new ProblemsHolder(InspectionManager.getInstance(file.getProject()), file, true), true);
      for (PsiElement element : PsiTreeUtil.findChildrenOfType(file, PsiElement.class)) element.accept(visitor);
    }
    // findChildOfType returns the first ES6FromClause, here the one of the only import. Its
    // references are resolved only after all inspections have run.
    PsiReference[] references = PsiTreeUtil.findChildOfType(file, ES6FromClause.class).getReferences();
    // One reference resolving to a PsiFile whose virtual file equals the React library file is
    // enough. Other references may resolve elsewhere or to null, which the instanceof check skips.
    assertTrue(Arrays.stream(references).map(PsiReference::resolve).anyMatch(
      r -> r instanceof PsiFile && JSCorePredefinedLibrariesProvider.getReactLibraryFile().equals(((PsiFile)r).getVirtualFile())));
  }
}
