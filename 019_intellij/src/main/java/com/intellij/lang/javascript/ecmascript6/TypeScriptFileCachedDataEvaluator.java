/*
 * Walks a TypeScript file's tree and fills the shared JSFileCachedData with two things. It records
 * the module paths the file references, and it marks the file with ES6 module status when it meets
 * imports, exports or exported declarations. Paths come from import from-clauses, import-equals
 * external module references and matching end-of-line reference comments. Most visit methods call
 * setSkipChildren so the walk does not descend below that node; function declarations and implicit
 * modules do not skip.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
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

  @Override
  public void visitES6ImportDeclaration(final ES6ImportDeclaration importDeclaration) {
    processImportExportDeclaration(importDeclaration);

    // Records the import's module text in addition to any from-clause path that
    // processImportExportDeclaration has already added.
    final String path = importDeclaration.getImportModuleText();
    if (path != null) {
      myCachedData.addReferencedPath(path);
    }
  }

  @Override
  public void visitES6ExportDeclaration(final ES6ExportDeclaration exportDeclaration) {
    processImportExportDeclaration(exportDeclaration);
  }

  private void processImportExportDeclaration(final ES6ImportExportDeclaration statement) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);

    ES6FromClause fromClause = statement.getFromClause();
    if (fromClause != null) {
      final String importModuleValue = fromClause.getReferenceText();
      if (importModuleValue != null) {
        // Surrounding quotes are removed, so "\"./a\"" is stored as ./a; a path that is empty
        // after unquoting is not recorded.
        final String path = StringUtil.unquoteString(importModuleValue);
        if (!StringUtil.isEmpty(path)) {
          myCachedData.addReferencedPath(path);
        }
      }
    }

    // Once the declaration's path and status are taken, its children are not visited.
    setSkipChildren();
  }

  @Override
  public void visitJSAssignmentExpression(JSAssignmentExpression node) {
    // EMPTY
  }

  @Override
  public void visitTypeScriptExportAssignment(final TypeScriptExportAssignment node) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    checkIfExportStatement(node);
    setSkipChildren();
  }

  @Override
  public void visitTypeScriptImportStatement(TypeScriptImportStatement node) {
    final TypeScriptExternalModuleReference reference = node.getExternalModuleReference();
    if (reference != null) {
      final ASTNode referenceNode = reference.findReferenceNode();
      final String name = node.getQualifiedName();
      // The path is stored only when both the reference node and the qualified name exist, but ES6
      // status below is applied whenever an external reference is present.
      if (referenceNode != null && name != null) {
        myCachedData.addReferencedPath(StringUtil.unquoteString(referenceNode.getText()));
      }
      myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    }

    checkIfExportStatement(node);
    setSkipChildren();
  }

  @Override
  public void visitJSClass(JSClass clazz) {
    checkIfExportStatement(clazz);
    setSkipChildren();
  }

  @Override
  public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
    // Children are not skipped here, so the walk continues into the function body.
    checkIfExportStatement(node);
  }

  @Override
  public void visitTypeScriptImplicitModule(TypeScriptImplicitModule node) {
    checkIfExportStatement(node);
    // Hands the node to visitElement instead of calling setSkipChildren.
    visitElement(node);
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule node) {
    checkIfExportStatement(node);
    setSkipChildren();
  }

  @Override
  public void visitComment(PsiComment comment) {
    if (comment.getTokenType() == JSTokenTypes.END_OF_LINE_COMMENT) {
      // Only end-of-line comments are checked, and the whole comment text must match; capture
      // group 2 is taken as the path.
      Matcher matcher = TypeScriptReferenceContributor.TYPESCRIPT_REFERENCE_PATH.matcher(comment.getText());
      if (matcher.matches()) {
        final String filePath = matcher.group(2);
        myCachedData.addReferencedPath(filePath);
      }
    }

    setSkipChildren();
  }

  private void checkIfExportStatement(@NotNull JSAttributeListOwner node) {
    final JSAttributeList list = node.getAttributeList();
    // A declaration counts as exported only when the export keyword is a direct child of its
    // attribute list node.
    if (list != null && list.getNode().findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) {
      myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    }
  }

  @Override
  public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
  }
}
