/*
 * Walks a JavaScript file's PSI and marks the cached data as an ES6 module when it meets an
 * import, an export default, an export declaration, or a variable, class or function declaration
 * whose attribute list holds the export keyword. Results go into myCachedData, the object handed
 * to the constructor. Default exports and the three declaration kinds stop descent into their
 * children.
 */
package com.intellij.lang.ecmascript6.index;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;

import org.jetbrains.annotations.NotNull;

/**
 * Fills the JSFileCachedData passed in. Any import or export form gives the ES6 module status,
 * which sets both flags together: isCommonJSModule and hasES6Syntax.
 */
public class ES6FileCachedDataEvaluator extends JSFileCachedDataEvaluator {
  public ES6FileCachedDataEvaluator(@NotNull JSFileCachedData outCachedData) {
    super(outCachedData);
  }

  /**
   * One import settles the flags and records the module it names, so the children are not visited.
   */
  @Override
  public void visitES6ImportDeclaration(final ES6ImportDeclaration importDeclaration) {
    processImportExportDeclaration(importDeclaration);
  }

  @Override
  public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    setSkipChildren();
  }

  @Override
  public void visitES6ExportDeclaration(final ES6ExportDeclaration exportDeclaration) {
    processImportExportDeclaration(exportDeclaration);
  }

  /**
   * Every variable skips its children whether exported or not, so functions or classes inside an
   * initializer are not examined.
   */
  @Override
  public void visitJSVariable(JSVariable node) {
    checkIfExportStatement(node);
    setSkipChildren();
  }

  @Override
  public void visitJSClass(JSClass aClass) {
    checkIfExportStatement(aClass);
    setSkipChildren();
  }

  @Override
  public void visitJSFunctionDeclaration(JSFunction node) {
    checkIfExportStatement(node);
    setSkipChildren();
  }

  /**
   * The export keyword must be a direct child of the attribute list node; a null list means no
   * modifiers and leaves the data unchanged.
   */
  private void checkIfExportStatement(@NotNull JSAttributeListOwner node) {
    final JSAttributeList list = node.getAttributeList();
    if (list != null && list.getNode().findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) {
      myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    }
  }
}
