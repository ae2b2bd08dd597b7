/*
 * Marks JavaScript files that contain test structure while they are indexed. The nested Factory
 * builds no visitor: it checks the file, flags the symbol builder, then returns null.
 */
package com.intellij.lang.javascript.ui;

import com.intellij.javascript.testFramework.TestFileStructureManager;
import com.intellij.javascript.testFramework.TestFileStructurePack;
import com.intellij.lang.javascript.index.JSFileIndexerFactory;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

public class JsTestFileIndexer extends JSElementVisitor {

  public static class Factory extends JSFileIndexerFactory {

    @Override
    protected int getVersion() {
      // Version number this indexer factory reports.
      return 3;
    }

    @Override
    public JSElementVisitor createVisitor(JSNamespace topLevelNs, JSSymbolUtil.JavaScriptSymbolProcessorEx builder, PsiFile file) {
      final JSFile jsFile = ObjectUtils.tryCast(file, JSFile.class);
      // Files that are not a JSFile skip the check; a JSFile is flagged only when its test
      // structure pack exists and is not empty.
      if (jsFile != null) {
        TestFileStructurePack structurePack = TestFileStructureManager.fetchTestFileStructurePackByJsFile(jsFile);
        if (structurePack != null && !structurePack.isEmpty()) {
          builder.setIsTestFile();
        }
      }
      // No visitor is returned, so the flagging above is the factory's whole effect.
      return null;
    }
  }

}
