/*
 * Unpacks a zip archive from the fixture's test data directory into its temp directory and returns
 * the virtual folder for the archive's top-level directory. Every entry in the archive must sit
 * under a directory named like the archive without .zip; after extraction the virtual file system
 * is refreshed and indexing completes before the folder is returned. If a test execution policy is
 * active, it is told which directory was set up.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.testFramework.fixtures.IdeaTestExecutionPolicy;
import com.intellij.util.io.Decompressor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

public final class CodeInsightTestFixtureUtils {
  /**
   * This method unpacks test data directory into a temporary directory<br/>
   * <strong>Pass archive name without .zip extension</strong><br/>
   * It relies on {@link CodeInsightTestFixture#getTestDataPath()} as a location of archives,
   * and {@link CodeInsightTestFixture#getTempDirPath()} as a target path for unpacking.
   */
  public static @NotNull VirtualFile unpackTestDataToIsolatedTestPath(
    @NotNull CodeInsightTestFixture fixture,
    @NotNull String archiveName
  ) {
    String testDataPath = fixture.getTestDataPath();
    String archive = archiveName + ".zip";
    Path archivePath = Path.of(testDataPath, archive);
    Assert.assertTrue("Cannot find archive " + archive + " under " + archivePath, Files.exists(archivePath));

    Path targetNioFile = Path.of(fixture.getTempDirPath());

    // Extraction writes to disk, so it must finish before the virtual file system is refreshed
    // below.
    unpackContent(archivePath, archiveName, targetNioFile);

    VirtualFile targetVirtualFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(targetNioFile);
    Assert.assertNotNull(targetVirtualFile);
    // A synchronous, recursive refresh makes the unpacked children visible before findChild runs.
    targetVirtualFile.refresh(false, true);

    // Waiting here means callers get a folder whose contents are already indexed.
    IndexingTestUtil.waitUntilIndexesAreReady(fixture.getProject());

    VirtualFile root = targetVirtualFile.findChild(archiveName);
    if (root == null) {
      throw new IllegalStateException("File was unpacked, but it is missing: " + targetVirtualFile + "/" + archiveName);
    }

    IdeaTestExecutionPolicy policy = IdeaTestExecutionPolicy.current();
    if (policy != null) {
      PsiDirectory directory = ReadAction.computeBlocking(() -> PsiManager.getInstance(fixture.getProject()).findDirectory(root));
      Assert.assertNotNull(directory);
      policy.testDirectoryConfigured(directory);
    }

    return root;
  }

  private static void unpackContent(@NotNull Path archivePath, @NotNull String topLevelDirName, @NotNull Path targetPath) {
    List<String> unmatchedNames = new ArrayList<>();
    try {
      new Decompressor.Zip(archivePath)
        .withZipExtensions()
        .entryFilter(entry -> {
          boolean matched = startsWithDirectory(entry, topLevelDirName);
          if (!matched) unmatchedNames.add(entry.name);
          return matched;
        })
        .escapingSymlinkPolicy(Decompressor.EscapingSymlinkPolicy.DISALLOW)
        .extract(targetPath);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }

    // The error lists every unmatched name at once, not just the first.
    if (!unmatchedNames.isEmpty()) {
      throw new IllegalStateException(
        "The archive '" + archivePath + "' contains names outside the top-level directory '" + topLevelDirName + "': " + unmatchedNames
      );
    }
  }

  private static boolean startsWithDirectory(@NotNull Decompressor.Entry entry, @NotNull String dirName) {
    String name = StringUtil.trimStart(entry.name, "./");
    return (name + '/').startsWith(dirName + '/');
  }
}
