/*
 * Tests the file reference set built for a Sass/SCSS import string, where each slash-separated
 * segment becomes one FileReference. The first test uses minimal PSI, with the importing file's
 * path under /app/assets/stylesheets, to check the names proposed for missing files. The second
 * builds an in-memory VirtualFile tree and a Project whose only service is a PsiManager backed by
 * a map, so resolution can only reach the elements put in that map. The third opens a temporary
 * directory as a project and resolves against files on disk, including an underscore partial.
 */
package org.jetbrains.plugins.ruby.sass.codeInsight.references;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Rails imports: a missing one is created beside the importing file as a partial with its double extension; one that exists resolves. */
class RubySassScssImportReferenceSetTest {
  /**
   * A null importingFile gives a PsiFile with no virtual file, which is how the no-extension case
   * is set up.
   */
  private static FileReference[] references(String path, String importingFile) {
    VirtualFile virtualFile = importingFile == null ? null : new VirtualFile() {
      @Override public String getName() { return importingFile; }
      @Override public String getPath() { return "/app/assets/stylesheets/" + importingFile; }
    };
    PsiFile file = new PsiFile() {
      @Override public VirtualFile getVirtualFile() { return virtualFile; }
    };
    PsiElement element = new PsiElement() {
      @Override public PsiFile getContainingFile() { return file; }
      // The element text wraps the path in quotes, which is why the range passed below starts at
      // offset 1 and is as long as the path.
      @Override public String getText() { return "\"" + path + "\""; }
    };
    return new RubySassScssImportReferenceSet(element, path, TextRange.from(1, path.length())).getAllReferences();
  }

  @Test
  void fileToCreateTakesTheImportersExtensionAndAnUnderscore() {
    FileReference[] references = references("partials/buttons", "main.css.scss");
    assertEquals(2, references.length);
    assertEquals("partials", references[0].getFileNameToCreate());
    // "partials/buttons" gives two references: the directory segment keeps its name, and the last
    // one gets a leading underscore and the importer's double extension ".css.scss".
    assertEquals("_buttons.css.scss", references[1].getFileNameToCreate());

    // A segment with its own extension keeps it and only gains the underscore.
    assertEquals("_buttons.sass", references("buttons.sass", "main.css.scss")[0].getFileNameToCreate());
    // A name that already starts with an underscore does not get a second one.
    assertEquals("_buttons.scss", references("_buttons.scss", "main.css.scss")[0].getFileNameToCreate());
    assertEquals("buttons", references("buttons", null)[0].getFileNameToCreate(), "without the importer's file no extension is added");
  }

  /**
   * Builds the path from the parent's path plus the name; a node with no parent, such as colors,
   * has just its own name as its path.
   */
  private static VirtualFile file(String name, VirtualFile parent, VirtualFile... children) {
    VirtualFile file = new VirtualFile() {
      @Override
      public @NotNull String getName() { return name; }

      @Override
      public @NotNull String getPath() { return (parent == null ? "" : parent.getPath() + "/") + name; }

      @Override
      public VirtualFile getParent() { return parent; }

      @Override
      public VirtualFile[] getChildren() { return children; }

      // A node counts as a directory only when it has children, so a childless folder would be
      // treated as a file.
      @Override
      public boolean isDirectory() { return children.length > 0; }
    };
    return file;
  }

  @Test
  void anImportResolvesSegmentBySegmentFromTheImportingFilesDirectoryTryingRailsExtensions() {
    // stylesheets/main.css.scss imports "base/colors"; stylesheets/base/colors.scss exists
    VirtualFile[] stylesheetsChildren = new VirtualFile[2];
    // The children array is filled in after base and main exist, because each of them needs
    // stylesheets as its parent.
    VirtualFile stylesheets = file("stylesheets", null, stylesheetsChildren);
    VirtualFile colors = file("colors.scss", null);
    VirtualFile base = file("base", stylesheets, colors);
    VirtualFile main = file("main.css.scss", stylesheets);
    stylesheetsChildren[0] = base;
    stylesheetsChildren[1] = main;

    // Maps each virtual file to the PSI the fake PsiManager returns for it; a file that is not in
    // the map resolves to null.
    Map<VirtualFile, PsiElement> psi = new HashMap<>();
    Project project = new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        // Only PsiManager is served, and every other service request returns null.
        return serviceClass == PsiManager.class ? serviceClass.cast(new PsiManager(this) {
          @Override
          public PsiFile findFile(@NotNull VirtualFile file) { return (PsiFile)psi.get(file); }

          @Override
          public PsiDirectory findDirectory(@NotNull VirtualFile file) { return (PsiDirectory)psi.get(file); }
        }) : null;
      }
    };
    psi.put(base, new PsiDirectory() {
      @Override
      public @NotNull VirtualFile getVirtualFile() { return base; }
    });
    psi.put(colors, new PsiFile() { });
    PsiFile mainPsi = new PsiFile() {
      @Override
      public VirtualFile getVirtualFile() { return main; }

      @Override
      public String getName() { return "main.css.scss"; }

      @Override
      public @NotNull Project getProject() { return project; }
    };
    PsiElement importString = new PsiElement() {
      @Override
      public PsiFile getContainingFile() { return mainPsi; }

      @Override
      public @NotNull Project getProject() { return project; }
    };

    // TextRange(1, 12) covers the 11 characters of "base/colors" after the opening quote.
    FileReference[] references = new RubySassScssImportReferenceSet(importString, "base/colors", new TextRange(1, 12)).getAllReferences();
    assertEquals(2, references.length);
    // The first segment resolves from main's directory, stylesheets, to the PSI directory
    // registered for base.
    assertSame(psi.get(base), references[0].resolve());
    // The segment "colors" has no file of that exact name, and its one result is colors.scss.
    ResolveResult[] results = references[1].multiResolve(false);
    assertEquals(1, results.length);
    assertSame(psi.get(colors), results[0].getElement());
  }

  @Test
  void anImportInAProjectFileResolvesToThePartialOnDisk(@TempDir Path dir) throws IOException {
    // createDirectories returns the deepest directory, so the variable stylesheets holds the path
    // of stylesheets/base.
    Path stylesheets = Files.createDirectories(dir.resolve("stylesheets/base"));
    Path partial = Files.writeString(stylesheets.resolve("_colors.scss"), "$red: #f00;\n");
    // The import string starts at offset 9, after "@import" (7 characters), a space and the
    // opening quote.
    Path main = Files.writeString(dir.resolve("stylesheets/main.scss"), "@import \"base/colors\";\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    PsiFile mainPsi = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(main.toFile()));
    PsiElement importString = new PsiElement() {
      @Override
      public PsiFile getContainingFile() { return mainPsi; }
    };

    // TextRange(9, 20) covers the 11 characters of "base/colors" in the file's text.
    FileReference[] references = new RubySassScssImportReferenceSet(importString, "base/colors", new TextRange(9, 20)).getAllReferences();
    // The first reference resolves to the base directory, whose path is the one stored in
    // stylesheets.
    assertEquals(stylesheets.toString(), references[0].resolve().getVirtualFile().getPath());
    // "colors" resolves to the partial "_colors.scss" on disk.
    assertEquals(partial.toString(), references[1].resolve().getVirtualFile().getPath());
    // The resolved element belongs to the project that was opened, not to the default project.
    assertSame(project, references[1].resolve().getProject());
    // a name that is neither a file nor a partial resolves to nothing
    assertEquals(0, new RubySassScssImportReferenceSet(importString, "base/sizes", new TextRange(9, 19)).getAllReferences()[1]
      .multiResolve(false).length);
  }
}
