/*
 * Scans a TypeScript file's PSI tree and records two facts into the shared myCachedData: whether
 * the file counts as an ES6 module, and which paths it references. A file is marked ES6 when it
 * has an export assignment, an export default, an external-module import, or a variable, import or
 * module declaration carrying the export keyword. Referenced paths come from external-module
 * import references and from end-of-line reference comments. Most visit methods skip the children
 * of the node they handle; implicit modules are the exception.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFileCachedDataEvaluator extends JSFileCachedDataEvaluator {

  public TypeScriptFileCachedDataEvaluator(@NotNull JSFileCachedData outCachedData) {
    super(outCachedData);
  }

  /**
   * Left empty so assignment expressions add nothing to the cached data for TypeScript files.
   */
  @Override
  public void visitJSAssignmentExpression(JSAssignmentExpression node) {
  }

  @Override
  public void visitTypeScriptExportAssignment(TypeScriptExportAssignment exportAssignment) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    // Only the variable's own modifiers are checked; its initializer is not scanned, because the
    // children are skipped.
    checkIfExportStatement(node);
    setSkipChildren();
  }

  @Override
  public void visitTypeScriptImportStatement(TypeScriptImportStatement importStatement) {
    TypeScriptExternalModuleReference externalModuleReference = importStatement.getExternalModuleReference();
    // Import statements without an external module reference leave the module status untouched,
    // apart from the export-keyword check below.
    if (externalModuleReference != null) {
      ASTNode referenceNode = externalModuleReference.findReferenceNode();
      String qName = importStatement.getQualifiedName();
      // A path is recorded only when both the reference node and the import's qualified name
      // exist, but the file is marked ES6 whenever an external reference is present at all.
      if (referenceNode != null && qName != null) {
        // The reference node's text still carries its quotes, so they are stripped before the path
        // is stored.
        myCachedData.addReferencedPath(StringUtil.unquoteString(referenceNode.getText()));
      }
      myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    }

    checkIfExportStatement(importStatement);
    setSkipChildren();
  }


  @Override
  public void visitTypeScriptImplicitModule(TypeScriptImplicitModule module) {
    checkIfExportStatement(module);
    // Calls visitElement instead of skipping children, so declarations inside an implicit module
    // still reach the visit methods above, unlike an explicit TypeScriptModule.
    visitElement(module);
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule module) {
    checkIfExportStatement(module);
    setSkipChildren();
  }

  @Override
  public void visitComment(PsiComment comment) {
    if (comment.getTokenType() == JSTokenTypes.END_OF_LINE_COMMENT) {
      Matcher matcher = TypeScriptReferenceContributor.TYPESCRIPT_REFERENCE_PATH.matcher(comment.getText());
      // The whole comment text must match the pattern; group 2 of the match is taken as the
      // referenced file path.
      if (matcher.matches()) {
        String filePath = matcher.group(2);
        myCachedData.addReferencedPath(filePath);
      }
    }
    setSkipChildren();
  }

  /**
   * Looks for the export keyword only among the direct children of the attribute list's AST node;
   * an owner with no attribute list is never marked.
   */
  private void checkIfExportStatement(@NotNull JSAttributeListOwner node) {
    JSAttributeList attributeList = node.getAttributeList();
    if (attributeList != null) {
      ASTNode modifiers = attributeList.getNode();
      if (modifiers.findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) {
        myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
      }
    }
  }

  @Override
  public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
  }
}
