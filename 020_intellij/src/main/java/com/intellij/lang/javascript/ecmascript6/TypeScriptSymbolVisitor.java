/*
 * Walks the PSI of a TypeScript file and reports its declarations, namespaces, exports and
 * referenced files to the inherited symbol processor. Mutable fields hold the current namespace,
 * the access type and whether the walk is inside an ambient declare block. Module and
 * typed-variable visits swap these fields and restore them in finally blocks, so nested visits
 * leave no trace. Module declarations register every ancestor namespace, and top-level exports
 * mark the file as a CommonJS module.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.regex.Matcher;

public class TypeScriptSymbolVisitor extends JSSymbolVisitor {
  /**
   * True inside a declare module or a definition file, where it makes every member public;
   * restored when a module visit ends.
   */
  private boolean myWithinAmbientDeclarationBlock;

  public TypeScriptSymbolVisitor(JSNamespace namespace, JSSymbolUtil.JavaScriptSymbolProcessorEx symbolVisitor, PsiFile file) {
    super(namespace, symbolVisitor, file);
    // declarations in d.ts files are treated as ambient
    if (DialectDetector.isTypeScriptDefinitionFile(file)) {
      myWithinAmbientDeclarationBlock = true;
    }
  }

  @Override
  protected boolean updateNsFromAttributeList(JSAttributeListOwner node) {
    final JSAttributeList attributeList = node.getAttributeList();
    if (attributeList != null) {
      // An export modifier while the current namespace has no parent marks the file as a CommonJS
      // module.
      if (myNamespace.getParent() == null && attributeList.getNode().findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) {
        mySymbolVisitor.setIsCommonJSModule();
      }
      myAccessType = getAccessType(attributeList);
      // Non-static class members are flagged as instance items; this method only sets the flag and
      // never clears it.
      if (node.getParent() instanceof JSClass &&
          !attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
        myCurrentItemInstance = true;
      }
    }

    return true;
  }

  @Override
  public void visitComment(PsiComment comment) {
    // Line comments matching the reference-path pattern record group 2 as an imported file, and
    // non-matching line comments are dropped. All other comments go to the base visitor.
    if (comment.getTokenType() == JSTokenTypes.END_OF_LINE_COMMENT) {
      Matcher matcher = TypeScriptReferenceContributor.TYPESCRIPT_REFERENCE_PATH.matcher(comment.getText());
      if (matcher.matches()) {
        mySymbolVisitor.addImportReference(matcher.group(2));
      }
    } else {
      super.visitComment(comment);
    }
  }

  @Override
  public void visitTypeScriptPropertySignature(TypeScriptPropertySignature propertySignature) {
    TypeScriptType type = propertySignature.getType();
    // The type text is stored before the property is reported, and is null when no type annotation
    // is present.
    myType = type != null ? TypeScriptTypeParser.buildTypeFromTypeScript(type).getTypeText() : null;
    mySymbolVisitor.processImplicitProperty(myNamespace, propertySignature.getName(), propertySignature);
    super.visitTypeScriptPropertySignature(propertySignature);
  }

  @Override
  public void visitTypeScriptFunctionSignature(TypeScriptFunctionSignature functionSignature) {
    // Function signatures are reported but their children are not visited, since the base method
    // is not called.
    mySymbolVisitor.processFunction(myNamespace, functionSignature.getName(), functionSignature);
  }

  @Override
  public void visitTypeScriptCallSignature(TypeScriptCallSignature callSignature) {
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule module) {
    final String name = TypeScriptUtil.unifyModuleName(module.getQualifiedName());
    final JSNamespace previousNamespace = myNamespace;
    final boolean wasWithinAmbientDeclarationBlock = myWithinAmbientDeclarationBlock;
    try {
      final JSAttributeList list = module.getAttributeList();
      if (list != null && list.findModifierElement(JSAttributeList.ModifierType.DECLARE) != null) {
        myWithinAmbientDeclarationBlock = true;
      }
      updateNsFromAttributeList(module);
      // Captured after the attribute update so that each ancestor registration below gets the
      // module's own access type back.
      final JSAttributeList.AccessType accessType = myAccessType;
      // Built from the file namespace, not the enclosing one; a module without a name leaves its
      // contents in the file namespace.
      myNamespace = name != null ? getNestedNsWithName(name, myFileNamespace) : myFileNamespace;
      JSNamespace currentNs = myNamespace;
      JSNamespace parentNs = myNamespace.getParent();
      // Registers each link in its parent: for a chain file > a > b > c this adds c under b, b
      // under a, and a under the file namespace, stopping at a namespace with no parent.
      while (parentNs != null) {
        myAccessType = accessType;
        mySymbolVisitor.processImplicitNamespace(parentNs, currentNs.getName(), module, true);
        currentNs = parentNs;
        parentNs = parentNs.getParent();
      }
      super.visitTypeScriptModule(module);
    } finally {
      myNamespace = previousNamespace;
      myWithinAmbientDeclarationBlock = wasWithinAmbientDeclarationBlock;
    }
  }

  private JSAttributeList.AccessType getAccessType(JSAttributeList attributeList) {
    // Inside an ambient block every member counts as public, whatever its modifiers.
    return myWithinAmbientDeclarationBlock ? JSAttributeList.AccessType.PUBLIC : attributeList.getAccessType();
  }

  @Override
  public void visitTypeScriptExportAssignment(TypeScriptExportAssignment exportAssignment) {
    // Only an export assignment outside every module marks the file as CommonJS. The referenced
    // name is then linked as the current namespace's export.
    if (PsiTreeUtil.getParentOfType(exportAssignment, TypeScriptModule.class) == null) {
      mySymbolVisitor.setIsCommonJSModule();
    }
    JSReferenceExpression referenceExpression = exportAssignment.getReferenceExpression();
    if (referenceExpression != null) {
      JSNamespace referredNamespace = getNestedNsWithName(referenceExpression.getText(), myNamespace);
      mySymbolVisitor.addExportedNamespace(myNamespace, referredNamespace);
    }
  }

  @Override
  public void visitTypeScriptImportStatement(TypeScriptImportStatement importStatement) {
    JSExpression expression = importStatement.findReferenceExpression();
    // Only string-literal import targets are recorded as file references, using the literal's
    // source text.
    if (expression instanceof JSLiteralExpression) {
      mySymbolVisitor.addImportReference(expression.getText());
    }
    super.visitTypeScriptImportStatement(importStatement);
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    PsiElement typeElement = node.getTypeElement();
    String name = node.getName();
    // A typed, named variable has its type visited under a namespace named after the variable, so
    // members declared in the type are reported beneath it.
    if (typeElement instanceof TypeScriptType && name != null) {
      final JSNamespace previousNamespace = myNamespace;
      try {
        myNamespace = getNestedNsWithName(name, myNamespace);
        typeElement.accept(this);
      } finally {
        myNamespace = previousNamespace;
      }
    }
    super.visitJSVariable(node);
  }
}
