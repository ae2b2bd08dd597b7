/*
 * Marks JavaScript test files during indexing with the test framework they use, and stores each
 * framework's test structure for them. Both processFile overloads first call shouldSkipFile and do
 * nothing more for a skipped file. One overload records a single test file type in the file's
 * cached data. The other builds a structure with each of the three framework builders and puts it
 * into the index under that builder's key.
 */
package com.intellij.javascript.testFramework;

import com.intellij.javascript.testFramework.interfaces.mochaTdd.MochaTddFileStructure;
import com.intellij.javascript.testFramework.interfaces.mochaTdd.MochaTddFileStructureBuilder;
import com.intellij.javascript.testFramework.jasmine.JasmineFileStructure;
import com.intellij.javascript.testFramework.jasmine.JasmineFileStructureBuilder;
import com.intellij.javascript.testFramework.qunit.QUnitFileStructure;
import com.intellij.javascript.testFramework.qunit.QUnitFileStructureBuilder;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSIndexContentBuilder;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsTestFileIndexingHandler extends FrameworkIndexingHandler {
  @Override
  public void processFile(@NotNull JSFile psiFile, @NotNull JSFileCachedData data) {
    if (shouldSkipFile(psiFile)) return;
    data.setTestFileType(getTestFileType(psiFile));
  }

  // Only local files of at most 1 MB that are not library files get indexed.
  private static boolean shouldSkipFile(@NotNull JSFile psiFile) {
    VirtualFile file = psiFile.getViewProvider().getVirtualFile();
    // In-memory copies are judged by the file they were made from. A copy with no original ends up
    // null and is skipped on the next check.
    if (file instanceof LightVirtualFile) {
      file = ((LightVirtualFile)file).getOriginalFile();
    }
    if (file == null || !file.isInLocalFileSystem()) return true;
    // 1048576 is 1024 × 1024, so the limit is exactly 1 MB.
    if (SingleRootFileViewProvider.fileSizeIsGreaterThan(file, 1048576L)) {
      return true;
    }
    if (JSLibraryUtil.isProbableLibraryFile(file)) {
      return true;
    }
    return false;
  }

  @Nullable
  private static JSTestFileType getTestFileType(@NotNull JSFile psiFile) {
    // The checks run in a fixed order: Jasmine, QUnit, then Mocha TDD. A file that matches several
    // frameworks gets the first match. When none matches, the result is null, and processFile
    // stores that null as the type.
    JasmineFileStructure jasmine = JasmineFileStructureBuilder.getInstance().fetchCachedTestFileStructure(psiFile);
    if (!jasmine.isEmpty()) return JSTestFileType.JASMINE;
    QUnitFileStructure qunit = QUnitFileStructureBuilder.getInstance().fetchCachedTestFileStructure(psiFile);
    if (!qunit.isEmpty()) return JSTestFileType.QUNIT;
    MochaTddFileStructure tdd = MochaTddFileStructureBuilder.getInstance().fetchCachedTestFileStructure(psiFile);
    if (!tdd.isEmpty()) return JSTestFileType.TDD;
    return null;
  }

  @Override
  public void processFile(@NotNull JSFile file, @NotNull JSIndexContentBuilder indexBuilder) {
    if (shouldSkipFile(file)) return;

    // Unlike the cached-data overload, this loop stores every builder's structure, not just the
    // first match.
    for (AbstractTestFileStructureBuilder<? extends AbstractTestFileStructure> builder : getFileStructureBuilders()) {
      putTestFileStructure(file, indexBuilder, builder);
    }
  }

  /**
   * The builders come in the same order that getTestFileType checks, and a new list is built on
   * each call.
   */
  public static Collection<AbstractTestFileStructureBuilder<? extends AbstractTestFileStructure>> getFileStructureBuilders() {
    return ContainerUtil.list(JasmineFileStructureBuilder.getInstance(), QUnitFileStructureBuilder.getInstance(), MochaTddFileStructureBuilder.getInstance());
  }

  @Override
  public int getVersion() {
    return 10;
  }

  /**
   * T ties the stored structure's type to the builder that produced it, so the value put under
   * builder.KEY comes from that same builder.
   */
  private static <T extends AbstractTestFileStructure> void putTestFileStructure(@NotNull JSFile file,
                                                                                 @NotNull JSIndexContentBuilder indexBuilder,
                                                                                 @NotNull AbstractTestFileStructureBuilder<T> builder) {
    T testStructure = builder.buildTestFileStructure(file);
    indexBuilder.putAdditionalData(builder.KEY, testStructure);
  }
}
