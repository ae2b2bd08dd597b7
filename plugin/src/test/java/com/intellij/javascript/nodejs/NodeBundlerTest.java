/*
 * Tests several Node.js package helpers against real directories in a temporary folder. DiskFile
 * adapts java.io.File to VirtualFile, so the helpers can walk, list, canonicalize and detect links
 * on disk without a virtual file system. The tests cover package documentation built from
 * package.json and a README, resolving files inside pnpm-style linked packages, ranking
 * dependencies by how near the directory they are declared or installed, and a statistics rule
 * that takes the text between the first two quotes.
 */
package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.documentation.NodeJsPackageDocUtil;
import com.intellij.javascript.nodejs.documentation.NodeJsPackageDocumentation;
import com.intellij.javascript.nodejs.packages.NodePackageLinkResolver;
import com.intellij.javascript.web.webTypes.nodejs.PackageJsonContextProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.webSymbols.context.DependencyProximityProvider;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class NodeBundlerTest {
  /** A file or directory on disk. */
  private static final class DiskFile extends VirtualFile {
    private final File myFile;

    DiskFile(@NotNull File file) {
      myFile = file;
    }

    @Override
    public @NotNull String getName() {
      return myFile.getName();
    }

    @Override
    public @NotNull String getPath() {
      return myFile.getPath();
    }

    @Override
    public @Nullable VirtualFile getParent() {
      File parent = myFile.getParentFile();
      // At a root, getParentFile is null, so the walk up ends with a null parent.
      return parent == null ? null : new DiskFile(parent);
    }

    @Override
    public boolean isDirectory() {
      return myFile.isDirectory();
    }

    @Override
    public VirtualFile[] getChildren() {
      File[] files = myFile.listFiles();
      // listFiles returns null for a plain file or on an I/O error, and both cases give no
      // children.
      if (files == null) return EMPTY_ARRAY;
      VirtualFile[] children = new VirtualFile[files.length];
      for (int i = 0; i < files.length; i++) children[i] = new DiskFile(files[i]);
      return children;
    }

    @Override
    public long getTimeStamp() {
      return myFile.lastModified();
    }

    @Override
    public boolean is(@NotNull VFileProperty property) {
      // Only the symlink property is answered. Every other property is false.
      return property == VFileProperty.SYMLINK && Files.isSymbolicLink(myFile.toPath());
    }

    @Override
    public @Nullable VirtualFile getCanonicalFile() {
      try {
        // The canonical file has its links resolved. If resolving fails, the method answers null
        // instead of throwing.
        return new DiskFile(myFile.getCanonicalFile());
      }
      catch (IOException e) {
        return null;
      }
    }

    @Override
    public boolean equals(Object o) {
      // Equal when the wrapped File paths are equal, so two separately built wrappers for the same
      // path are the same file.
      return o instanceof DiskFile && ((DiskFile)o).myFile.equals(myFile);
    }

    @Override
    public int hashCode() {
      return myFile.hashCode();
    }
  }

  @Test
  void aScopedPackageGivesItsQuickInfoAndItsReadmeWithoutImageLinks(@TempDir Path tmp) throws Exception {
    Path dir = Files.createDirectories(tmp.resolve("node_modules/@acme/left-pad"));
    Files.writeString(dir.resolve("package.json"), "{\"name\": \"@acme/left-pad\", \"description\": \"Pads <strings> & more\"}");
    // The README starts with two badge lines, then a heading, then a paragraph with an inline
    // image, so what is removed and what is kept can both be checked.
    Files.writeString(dir.resolve("README.md"), """
      [![Build](https://ci.example/badge.svg)](https://ci.example)
      ![npm](https://img.example/npm.svg)

      # left-pad

      Pads strings <img src="shot.png"> on the left.
      """);

    // Passing true asks for the README as well, and null is returned when the directory has no
    // package.json.
    NodeJsPackageDocumentation doc = NodeJsPackageDocUtil.createByPackageDir(new DiskFile(dir.toFile()), true);
    assertNotNull(doc);
    // The name keeps its @scope; the description is escaped; the latest version is still being fetched.
    String quickInfo = doc.getQuickInfoHtml();
    assertTrue(quickInfo.contains("<b>@acme/left-pad</b>"), quickInfo);
    assertTrue(quickInfo.contains("Pads &lt;strings&gt; &amp; more"), quickInfo);
    assertTrue(quickInfo.contains("Latest version: loading..."), quickInfo);

    // The leading run of badge lines and the inline image go; the rest of the README stays, as HTML.
    String fullDoc = doc.getFullDocHtml();
    assertTrue(fullDoc.contains("<h1>left-pad</h1>"), fullDoc);
    // Two spaces are left where the inline img tag was removed.
    assertTrue(fullDoc.contains("<p>Pads strings  on the left.</p>"), fullDoc);
    assertFalse(fullDoc.contains("badge.svg"), fullDoc);
    assertFalse(fullDoc.contains("npm.svg"), fullDoc);
    assertFalse(fullDoc.contains("shot.png"), fullDoc);
  }

  @Test
  void packageNamesAndMissingReadmeOrPackageJson(@TempDir Path tmp) throws Exception {
    // Directly under node_modules: the directory name, and without a README the full doc is the quick info.
    Path plain = Files.createDirectories(tmp.resolve("node_modules/lodash"));
    Files.writeString(plain.resolve("package.json"), "{\"name\": \"lodash\"}");
    NodeJsPackageDocumentation lodash = NodeJsPackageDocUtil.createByPackageDir(new DiskFile(plain.toFile()), true);
    assertNotNull(lodash);
    assertTrue(lodash.getQuickInfoHtml().contains("<b>lodash</b>"));
    assertTrue(lodash.getFullDocHtml().contains("<b>lodash</b>"));

    // A parent that is neither node_modules nor a scope does not join the name; a README not asked for is not read.
    Path nested = Files.createDirectories(tmp.resolve("libs/util"));
    Files.writeString(nested.resolve("package.json"), "{}");
    Files.writeString(nested.resolve("readme.markdown"), "Utilities");
    // Passing false means readme.markdown is not read, so its text is absent from the full doc.
    NodeJsPackageDocumentation util = NodeJsPackageDocUtil.createByPackageDir(new DiskFile(nested.toFile()), false);
    assertNotNull(util);
    assertTrue(util.getQuickInfoHtml().contains("<b>util</b>"));
    assertFalse(util.getFullDocHtml().contains("Utilities"));

    // No package.json: no documentation.
    Path empty = Files.createDirectories(tmp.resolve("node_modules/empty"));
    assertNull(NodeJsPackageDocUtil.createByPackageDir(new DiskFile(empty.toFile()), true));
  }

  @Test
  void aPnpmLinkedPackageResolvesToTheDirectoryItsFileRangeNames(@TempDir Path tmp) throws Exception {
    Path sources = Files.createDirectories(tmp.resolve("pkg-src/lib"));
    Files.writeString(sources.resolve("index.js"), "");
    Path project = Files.createDirectories(tmp.resolve("project"));
    // pkg has a file: range and @s/other has a version range, the two cases the resolver has to
    // tell apart.
    Files.writeString(project.resolve("package.json"),
                      "{\"dependencies\": {\"pkg\": \"file:../pkg-src\", \"@s/other\": \"^1.0.0\"}}");
    // pnpm: node_modules/pkg links to node_modules/.pnpm/<dir>/node_modules/pkg, which holds a copy.
    Path stored = Files.createDirectories(project.resolve("node_modules/.pnpm/pkg@file+..+pkg-src/node_modules/pkg/lib"));
    Files.writeString(stored.resolve("index.js"), "");
    // The link points at the stored node_modules/pkg directory, which is the parent of the stored
    // lib.
    Files.createSymbolicLink(project.resolve("node_modules/pkg"), stored.getParent());
    Path storedOther = Files.createDirectories(project.resolve("node_modules/.pnpm/@s+other@1.0.0/node_modules/@s/other"));
    Files.writeString(storedOther.resolve("index.js"), "");
    Files.createDirectories(project.resolve("node_modules/@s"));
    Files.createSymbolicLink(project.resolve("node_modules/@s/other"), storedOther);

    // Through the link, the file resolves to the same relative path under the directory the file: range names.
    VirtualFile linked = new DiskFile(project.resolve("node_modules/pkg/lib/index.js").toFile());
    // Both sides are made canonical, so links in the temporary directory's own path do not affect
    // the comparison.
    assertEquals(sources.resolve("index.js").toFile().getCanonicalPath(),
                 new File(NodePackageLinkResolver.INSTANCE.resolve(linked).getPath()).getCanonicalPath());

    // A scoped package whose range is a version, not file:, resolves to its stored copy.
    VirtualFile other = new DiskFile(project.resolve("node_modules/@s/other/index.js").toFile());
    // The resolved path is compared as it is, so it must already be the stored copy's canonical
    // path.
    assertEquals(storedOther.resolve("index.js").toFile().getCanonicalPath(), NodePackageLinkResolver.INSTANCE.resolve(other).getPath());

    // A file reached without a link is its own answer.
    VirtualFile plain = new DiskFile(sources.resolve("index.js").toFile().getCanonicalFile());
    // A canonical file with no link on its path is returned as the same instance.
    assertSame(plain, NodePackageLinkResolver.INSTANCE.resolve(plain));
  }

  @Test
  void dependenciesDeclaredOrInstalledNearerTheDirectoryAreCloser(@TempDir Path tmp) throws Exception {
    Path root = tmp.resolve("root");
    Files.createDirectories(root.resolve("node_modules/react"));
    Files.writeString(root.resolve("package.json"), "{\"dependencies\": {\"vue\": \"^3.0.0\"}, \"devDependencies\": {\"jest\": \"*\"}}");
    // app is root/app, and src is created inside it so that it can be the starting directory.
    Path app = Files.createDirectories(root.resolve("app/src")).getParent();
    Files.writeString(app.resolve("package.json"), "{\"devDependencies\": {\"vue\": \"^3.0.0\"}}");
    Project project = ProjectManager.getInstance().getDefaultProject();
    VirtualFile dir = new DiskFile(app.resolve("src").toFile());
    // lodash is neither declared nor installed anywhere, so it is left out of the result.
    Set<String> wanted = Set.of("vue", "jest", "react", "lodash");

    // Levels up to the package.json, plus the section's place in hundredths; installed only: levels plus 0.1.
    DependencyProximityProvider.Result result = new PackageJsonContextProvider()
      .calculateProximity(project, dir, wanted, DependencyProximityProvider.DependenciesKind.PackageManagerDependency);
    Map<String, Double> proximity = result.dependency2proximity;
    assertEquals(Set.of("vue", "jest", "react"), proximity.keySet());
    // vue is in app's devDependencies, one level above src: 1 + 0.01 = 1.01. The nearer listing
    // counts, not root's at 2.
    assertEquals(1.01, proximity.get("vue"), 1e-9);
    // jest is in root's devDependencies, two levels up: 2 + 0.01 = 2.01.
    assertEquals(2.01, proximity.get("jest"), 1e-9);
    // react is only installed in root/node_modules, two levels up: 2 + 0.1 = 2.1.
    assertEquals(2.1, proximity.get("react"), 1e-9);
    // Exactly two modification trackers come back with the result.
    assertEquals(2, result.modificationTrackers.size());

    // Other kinds of dependencies are not ranked here.
    assertTrue(new PackageJsonContextProvider()
                 .calculateProximity(project, dir, wanted, DependencyProximityProvider.DependenciesKind.IdeLibrary)
                 .dependency2proximity.isEmpty());
  }

  @Test
  void theStatisticsRuleTakesThePackageNameBetweenTheFirstTwoQuotes() {
    NodePackagesValidationRule rule = new NodePackagesValidationRule();
    // Only the first quoted name counts, so "vue" is ignored. Two adjacent quotes give an empty
    // name, and text without a closing quote gives null.
    assertEquals("react", rule.createValue("name \"react\" and \"vue\""));
    assertEquals("", rule.createValue("\"\""));
    assertNull(rule.createValue("react"));
    assertNull(rule.createValue("only \"one quote"));
  }
}
