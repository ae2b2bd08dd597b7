package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.documentation.NodeJsPackageDocUtil;
import com.intellij.javascript.nodejs.documentation.NodeJsPackageDocumentation;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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
      return parent == null ? null : new DiskFile(parent);
    }

    @Override
    public boolean isDirectory() {
      return myFile.isDirectory();
    }

    @Override
    public VirtualFile[] getChildren() {
      File[] files = myFile.listFiles();
      if (files == null) return EMPTY_ARRAY;
      VirtualFile[] children = new VirtualFile[files.length];
      for (int i = 0; i < files.length; i++) children[i] = new DiskFile(files[i]);
      return children;
    }

    @Override
    public long getTimeStamp() {
      return myFile.lastModified();
    }
  }

  @Test
  void aScopedPackageGivesItsQuickInfoAndItsReadmeWithoutImageLinks(@TempDir Path tmp) throws Exception {
    Path dir = Files.createDirectories(tmp.resolve("node_modules/@acme/left-pad"));
    Files.writeString(dir.resolve("package.json"), "{\"name\": \"@acme/left-pad\", \"description\": \"Pads <strings> & more\"}");
    Files.writeString(dir.resolve("README.md"), """
      [![Build](https://ci.example/badge.svg)](https://ci.example)
      ![npm](https://img.example/npm.svg)

      # left-pad

      Pads strings <img src="shot.png"> on the left.
      """);

    NodeJsPackageDocumentation doc = NodeJsPackageDocUtil.createByPackageDir(new DiskFile(dir.toFile()), true);
    assertNotNull(doc);
    // The name keeps its @scope; the description is escaped; the latest version is still being fetched.
    String quickInfo = doc.getQuickInfoHtml();
    assertTrue(quickInfo.contains("<b>@acme/left-pad</b>"), quickInfo);
    assertTrue(quickInfo.contains("Pads &lt;strings&gt; &amp; more"), quickInfo);
    assertTrue(quickInfo.contains("Latest version: loading..."), quickInfo);

    // The leading run of badge lines and the inline image go; the rest of the README stays.
    String fullDoc = doc.getFullDocHtml();
    assertTrue(fullDoc.contains("# left-pad"), fullDoc);
    assertTrue(fullDoc.contains("Pads strings  on the left."), fullDoc);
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
    NodeJsPackageDocumentation util = NodeJsPackageDocUtil.createByPackageDir(new DiskFile(nested.toFile()), false);
    assertNotNull(util);
    assertTrue(util.getQuickInfoHtml().contains("<b>util</b>"));
    assertFalse(util.getFullDocHtml().contains("Utilities"));

    // No package.json: no documentation.
    Path empty = Files.createDirectories(tmp.resolve("node_modules/empty"));
    assertNull(NodeJsPackageDocUtil.createByPackageDir(new DiskFile(empty.toFile()), true));
  }

  @Test
  void theStatisticsRuleTakesThePackageNameBetweenTheFirstTwoQuotes() {
    NodePackagesValidationRule rule = new NodePackagesValidationRule();
    assertEquals("react", rule.createValue("name \"react\" and \"vue\""));
    assertEquals("", rule.createValue("\"\""));
    assertNull(rule.createValue("react"));
    assertNull(rule.createValue("only \"one quote"));
  }
}
