/*
 * Feeds TypeScript declarations to the symbol processor held in mySymbolVisitor: module
 * namespaces, property and function signatures, `/// <reference path>` files, export assignments
 * and import aliases. The visitor keeps shared mutable state (myNamespace, myAccessType, the
 * current-item static/instance flags and the ambient flag) that each visit method sets just before
 * it calls the processor. Module and typed-variable visits temporarily replace myNamespace and
 * restore it in a finally block, so nested declarations land in the right namespace and siblings
 * are unaffected. Inside ambient code, every attribute list reads as public.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.regex.Matcher;

public class TypeScriptSymbolVisitor extends JSSymbolVisitor {

  /**
   * True for a whole definition file, or while inside a module carrying `declare`; while set,
   * getAccessType reports PUBLIC whatever modifiers are written.
   */
  private boolean myWithinAmbientDeclarationBlock;

  public TypeScriptSymbolVisitor(JSNamespace namespace, JSSymbolUtil.JavaScriptSymbolProcessorEx symbolVisitor, PsiFile file) {
    super(namespace, symbolVisitor, file);
    // A definition file is ambient from the start, so even top-level members without modifiers are
    // indexed as public.
    if (DialectDetector.isTypeScriptDefinitionFile(file)) {
      myWithinAmbientDeclarationBlock = true;
    }
  }

  /**
   * Records the owner's access type and, for class members and public parameters, its static or
   * instance flag. An `export` at the root namespace (no parent) marks the file as a CommonJS
   * module. This always returns true.
   */
  protected boolean updateNsFromAttributeList(final JSAttributeListOwner node) {
    final JSAttributeList attributeList = node.getAttributeList();
    if (attributeList != null) {
      if (myNamespace.getParent() == null && attributeList.getNode().findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) {
        mySymbolVisitor.setIsCommonJSModule();
      }
      myAccessType = getAccessType(attributeList);

      // Owners that are neither class members nor public parameters leave both static/instance
      // flags as they were.
      if (node.getParent() instanceof JSClass || (node instanceof JSParameter && myAccessType == JSAttributeList.AccessType.PUBLIC)) {
        if (attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
          myCurrentItemStatic = true;
        }
        else {
          myCurrentItemInstance = true;
        }
      }
    }
    return true;
  }

  @Override
  public void visitComment(PsiComment comment) {
    // Only end-of-line comments are matched against the reference-path pattern, and group 2 (the
    // path) is recorded. End-of-line comments that don't match are not passed to super, while
    // every other comment kind is.
    if (comment.getTokenType() == JSTokenTypes.END_OF_LINE_COMMENT) {
      Matcher matcher = TypeScriptReferenceContributor.TYPESCRIPT_REFERENCE_PATH.matcher(comment.getText());
      if (matcher.matches()) {
        mySymbolVisitor.addReferencedFile(matcher.group(2));
      }
    }
    else {
      super.visitComment(comment);
    }
  }

  public void visitTypeScriptPropertySignature(TypeScriptPropertySignature propertySignature) {
    // A declared type is stored in serialized text form as the current item's type; without a type
    // annotation no type is set.
    final JSTypeDeclaration type = propertySignature.getType();
    if (type != null) {
      JSType actualType = TypeScriptTypeParser.buildTypeFromTypeScript(type);
      setCurrentItemType(actualType.getTypeText(JSType.TypeTextFormat.SERIALIZED), true);
    }

    // Members whose container is not an interface, such as members of an object type literal, are
    // indexed as static.
    if (!isInInterface(propertySignature)) {
      myCurrentItemStatic = true;
    }
    mySymbolVisitor.processImplicitProperty(myNamespace, propertySignature.getName(), propertySignature);
    super.visitTypeScriptPropertySignature(propertySignature);
  }

  @Override
  public void visitTypeScriptFunctionSignature(TypeScriptFunctionSignature functionSignature) {
    if (!isInInterface(functionSignature)) {
      myCurrentItemStatic = true;
    }
    // Unlike property signatures, super is not called here, so nothing beneath a function
    // signature is visited.
    mySymbolVisitor.processFunction(myNamespace, functionSignature.getName(), functionSignature);
  }

  /**
   * Looks two levels up, so a member counts as an interface member only when its immediate
   * container sits directly under a TypeScriptInterface.
   */
  private static boolean isInInterface(TypeScriptTypeMember typeMember) {
    return typeMember.getParent().getParent() instanceof TypeScriptInterface;
  }

  @Override
  public void visitTypeScriptCallSignature(TypeScriptCallSignature callSignature) {
    // we do not index call signatures so far
    // TODO index them?
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule module) {
    // The namespace and ambient flag are saved so the finally block can restore them even if
    // visiting the body throws.
    final String name = TypeScriptUtil.unifyModuleName(module.getQualifiedName());
    final JSNamespace ns = myNamespace;
    final boolean wasWithinAmbientDeclarationBlock = myWithinAmbientDeclarationBlock;
    try {
      final JSAttributeList list = module.getAttributeList();
      if (list != null && list.findModifierElement(JSAttributeList.ModifierType.DECLARE) != null) {
        myWithinAmbientDeclarationBlock = true;
      }
      updateNsFromAttributeList(module);
      final JSAttributeList.AccessType accessType = myAccessType;
      // The name is resolved from the file namespace, not the current one, so a qualified module
      // name builds its full chain from the file root. A null name keeps the body in the file
      // namespace.
      myNamespace = name != null ? getNestedNsWithName(name, myFileNamespace) : myFileNamespace;
      JSNamespace child = myNamespace;
      JSNamespace parent = myNamespace.getParent();
      // Walks up from the module's namespace and registers each level as an implicit namespace
      // inside its parent. For a chain root→A→B this registers B in A and then A in root. The
      // access type is reset before each call so every level gets the module's access.
      while (parent != null) {
        myAccessType = accessType;
        mySymbolVisitor.processImplicitNamespace(parent, child.getName(), module, true);
        child = parent;
        parent = parent.getParent();
      }
      super.visitTypeScriptModule(module);
    }
    finally {
      myNamespace = ns;
      myWithinAmbientDeclarationBlock = wasWithinAmbientDeclarationBlock;
    }
  }

  private JSAttributeList.AccessType getAccessType(final JSAttributeList attributeList) {
    // Inside ambient code the written access modifiers are ignored.
    return myWithinAmbientDeclarationBlock ? JSAttributeList.AccessType.PUBLIC : attributeList.getAccessType();
  }

  @Override
  public void visitTypeScriptExportAssignment(TypeScriptExportAssignment jsExportAssignment) {
    // An `export =` outside any module makes the whole file a CommonJS module. The exported name
    // is then resolved relative to the current namespace and recorded as that namespace's export.
    if (PsiTreeUtil.getParentOfType(jsExportAssignment, TypeScriptModule.class) == null) {
      mySymbolVisitor.setIsCommonJSModule();
    }
    final JSReferenceExpression referenceExpression = jsExportAssignment.getReferenceExpression();
    if (referenceExpression != null) {
      JSNamespace exportedNs = getNestedNsWithName(referenceExpression.getText(), myNamespace);
      mySymbolVisitor.addExportedNamespace(myNamespace, exportedNs);
    }
  }

  @Override
  public void visitTypeScriptImportStatement(TypeScriptImportStatement importStatement) {
    final JSExpression expression = importStatement.findReferenceExpression();
    if (expression != null) {
      // Maps the import alias's qualified name to the text of the referenced expression. Without a
      // reference expression nothing is recorded, but children are still visited.
      mySymbolVisitor.addImportReference(JSPsiImplUtils.getQName(importStatement), expression.getText());
    }
    super.visitTypeScriptImportStatement(importStatement);
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    PsiElement typeElement = node.getTypeElement();
    final String name = node.getName();
    // When a named variable has a TypeScript type annotation, the type is visited under a
    // namespace named after the variable. Signatures found inside the type are then registered
    // there. For example, `var x: { a: number }` puts property a under x.
    if (typeElement instanceof TypeScriptType && name != null) {
      final JSNamespace savedNamespace = myNamespace;
      try {
        myNamespace = getNestedNsWithName(name, myNamespace);
        typeElement.accept(this);
      }
      finally {
        myNamespace = savedNamespace;
      }
    }
    // The variable itself is processed with the original namespace restored.
    super.visitJSVariable(node);
  }
}
