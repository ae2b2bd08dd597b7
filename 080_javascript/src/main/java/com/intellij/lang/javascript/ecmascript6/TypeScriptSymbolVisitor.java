/*
 * Walks TypeScript PSI for the symbol index, extending the JavaScript symbol visitor: modules
 * become nested namespaces, property and function signatures become properties and functions,
 * comments carrying a reference path add referenced files, imports add import references, and
 * top-level exports mark the file as a CommonJS module. The processing state set in
 * updateNsFromAttributeList (access type and static or instance flag) is read by the processor
 * callbacks that follow it. myWithinAmbientDeclarationBlock forces public access inside ambient
 * code; it starts true for definition files and is saved and restored around each module, as
 * myNamespace is around modules and typed variables.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

public class TypeScriptSymbolVisitor extends JSSymbolVisitor {
  public static final JSNamedElementIndexItemBase.NamedItemType MODULE_ITEM_TYPE = JSNamedElementIndexItemBase.NamedItemType.Namespace;

  /**
   * True while visiting ambient code; getAccessType then reports PUBLIC for every attribute list.
   */
  private boolean myWithinAmbientDeclarationBlock;

  public TypeScriptSymbolVisitor(JSNamespace namespace, JSSymbolUtil.JavaScriptSymbolProcessorEx symbolVisitor, PsiFile file) {
    super(namespace, symbolVisitor, file);
    // A definition file is treated as ambient as a whole.
    if (DialectDetector.isTypeScriptDefinitionFile(file)) {
      myWithinAmbientDeclarationBlock = true;
    }
  }

  @Override
  protected boolean updateNsFromAttributeList(JSAttributeListOwner node) {
    final JSAttributeList attributeList = node.getAttributeList();

    if (attributeList != null) {
      // An export keyword on a declaration in the root namespace (no parent) marks the whole file
      // as a CommonJS module.
      if (myNamespace.getParent() == null && attributeList.getNode().findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) {
        mySymbolVisitor.setIsCommonJSModule();
      }
      myProcessingState.myAccessType = getAccessType(attributeList);

      if (node.getParent() instanceof JSClass || node instanceof JSParameter && myProcessingState.myAccessType == JSAttributeList.AccessType.PUBLIC) {
        if (attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
          myProcessingState.myCurrentItemStatic = true;
        } else {
          myProcessingState.myCurrentItemInstance = true;
        }
      }
    }
    return true;
  }

  @Override
  public void visitComment(final PsiComment comment) {
    // A comment that yields a reference path is recorded as a referenced file and is not passed to
    // the default comment handling.
    String referencePath = TypeScriptReferenceContributor.findReferencePath(comment);

    if (referencePath != null) {
      mySymbolVisitor.addReferencedFile(referencePath);
    } else {
      super.visitComment(comment);
    }
  }

  @Override
  public void visitTypeScriptPropertySignature(final TypeScriptPropertySignature propertySignature) {
    // Signatures outside an interface are indexed as static; interface members keep the flags
    // already set.
    if (!isInInterface(propertySignature)) {
      myProcessingState.myCurrentItemStatic = true;
    }
    final TypeScriptType type = propertySignature.getType();

    if (type != null) {
      // The type is recorded in its serialized text form as the current item's type.
      setCurrentItemType(TypeScriptTypeParser.buildTypeFromTypeScript(type).getTypeText(JSType.TypeTextFormat.SERIALIZED), true);
    }
    if (!isInInterface(propertySignature)) {
      myProcessingState.myCurrentItemStatic = true;
    }

    String name = propertySignature.getName();

    mySymbolVisitor.processImplicitProperty(myNamespace, name, propertySignature);
    // The property's type is visited under a child namespace named after the property, so for a: {
    // b: string } the member b is indexed under a.
    if (type != null) visitWithNamespace(myNamespace.getChildNamespace(name), type, false);
  }

  @Override
  public void visitTypeScriptFunctionSignature(final TypeScriptFunctionSignature functionSignature) {
    if (!isInInterface(functionSignature)) {
      myProcessingState.myCurrentItemStatic = true;
    }
    mySymbolVisitor.processFunction(myNamespace, functionSignature.getName(), functionSignature);
  }

  private static boolean isInInterface(TypeScriptTypeMember typeMember) {
    // A member sits in a body whose parent is the interface, hence the grandparent check.
    return typeMember.getParent().getParent() instanceof TypeScriptInterface;
  }

  @Override
  public void visitTypeScriptCallSignature(final TypeScriptCallSignature callSignature) {
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule module) {
    final JSNamespace ns = myNamespace;
    // Both the namespace and the ambient flag are saved and restored in finally, so a module's
    // settings never leak to its siblings, even when visiting throws.
    final boolean _myWithinAmbientDeclarationBlock = myWithinAmbientDeclarationBlock;

    try {
      if (TypeScriptPsiUtil.isAmbientDeclaration(module)) {
        myWithinAmbientDeclarationBlock = true;
      }
      updateNsFromAttributeList(module);
      final JSAttributeList.AccessType accessType = myProcessingState.myAccessType;
      final String qName = module.getQualifiedName();

      // Modules without a qualified name add their members to the file namespace.
      myNamespace = qName != null ? getNestedNsWithName(qName, myFileNamespace) : myFileNamespace;
      JSNamespace currentNs = myNamespace;
      // Each level from the module's namespace up to the root is reported as a namespace of its
      // parent, e.g. a chain file → A → B reports B in A, then A in the file namespace. The access
      // type is reset before each call so every level carries the module's own access.
      for(JSNamespace parentNs = myNamespace.getParent();parentNs != null; parentNs = parentNs.getParent()) {
        myProcessingState.myAccessType = accessType;
        mySymbolVisitor.processNamespace(parentNs, currentNs.getName(), module);
        currentNs = parentNs;
      }

      super.visitTypeScriptModule(module);
    } finally{
      myNamespace = ns;
      myWithinAmbientDeclarationBlock = _myWithinAmbientDeclarationBlock;
    }
  }

  private JSAttributeList.AccessType getAccessType(final JSAttributeList attributeList) {
    // Ambient declarations are public whatever modifiers they carry.
    return myWithinAmbientDeclarationBlock ? JSAttributeList.AccessType.PUBLIC:attributeList.getAccessType();
  }

  @Override
  public void visitTypeScriptExportAssignment(TypeScriptExportAssignment exportAssignment) {
    // Only an export assignment outside every module marks the file as CommonJS.
    if (PsiTreeUtil.getParentOfType(exportAssignment, TypeScriptModule.class) == null) {
      mySymbolVisitor.setIsCommonJSModule();
    }
  }

  @Override
  public void visitTypeScriptImportStatement(final TypeScriptImportStatement importStatement) {
    // The alias is mapped to the referenced expression's text; a public import is also indexed as
    // an implicit variable whose type text is its own name.
    final JSExpression expression = importStatement.findReferenceExpression();

    if (expression != null) {
      final String qName = importStatement.getQualifiedName();
      if (qName != null) mySymbolVisitor.addImportReference(qName, expression.getText());
    }
    updateNsFromAttributeList(importStatement);
    if (myProcessingState.myAccessType == JSAttributeList.AccessType.PUBLIC) {
      setCurrentItemType(importStatement.getName(), true);
      mySymbolVisitor.processImplicitVariable(myNamespace, importStatement.getName(), importStatement);
    }
  }

  @Override
  public void visitJSVariable(final JSVariable node) {
    // A variable with a TypeScript type annotation has that type visited under a child namespace
    // named after the variable, so members declared in the type nest under it; the namespace is
    // restored before normal variable processing runs.
    final PsiElement typeElement = node.getTypeElement();
    final String name = node.getName();

    if (typeElement instanceof TypeScriptType && name != null) {
      final JSNamespace _namespace = myNamespace;
      try {
        myNamespace = getNestedNsWithName(name, myNamespace);
        typeElement.accept(this);
      } finally {
        myNamespace = _namespace;
      }
    }
    super.visitJSVariable(node);
  }
}
