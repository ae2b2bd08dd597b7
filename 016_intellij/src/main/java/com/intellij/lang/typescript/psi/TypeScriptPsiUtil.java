/*
 * Static PSI helpers for TypeScript code: reading a declaration's type, locating enclosing classes
 * and top-level containers, detecting ambient (`declare`) declarations, finding `export =`
 * assignments, extracting names and following import aliases to their targets. Most methods are
 * one-step checks on the parent chain or on an attribute list. findExportAssignment and the
 * type-element getters read stub children where the element provides them, so they can answer from
 * the stub tree. findExportAssignment is what the auto-import code uses to choose the `require`
 * form.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPsiUtil {
  @Nullable
  public static JSType getTypeFromDeclaration(JSNamedElement element) {
    final ASTNode typeExpr = JSPsiImplUtils.getTypeExpressionFromDeclaration(element);
    if (typeExpr != null) {
      final PsiElement typeExprPsi = typeExpr.getPsi();
      return typeExprPsi instanceof TypeScriptType ?
             TypeScriptTypeParser.buildTypeFromTypeScript((TypeScriptType)typeExprPsi) :
             JSAnyType.get(typeExprPsi, true);

    }
    return null;
  }

  @Nullable
  public static JSClass getParentClass(@Nullable final PsiElement element) {
    if (element == null) return null;

    final PsiElement parent = element.getParent();
    if (parent instanceof JSClass) return (JSClass)parent;

    if (parent instanceof TypeScriptObjectType) {
      final PsiElement secondParent = parent.getParent();

      if (secondParent instanceof JSClass) return (JSClass)secondParent;
    }

    return null;
  }

  public static boolean isAmbientDeclaration(@Nullable PsiElement element) {
    // Only attribute list owners are walked. The walk moves outward through the nearest enclosing
    // class or module and gives true at the first one marked `declare`. For example, a method
    // without `declare` inside `declare class C` gives true once the walk reaches C, while
    // reaching the file or the root gives false.
    if (element instanceof JSAttributeListOwner) {
      while (element != null && !(element instanceof JSFile)) {
        if (hasAmbientAttribute((JSAttributeListOwner)element)) return true;
        element = PsiTreeUtil.getParentOfType(element, JSClass.class, TypeScriptModule.class, JSFile.class);
      }
    }
    return false;
  }

  public static boolean hasAmbientAttribute(@NotNull final JSAttributeListOwner element) {
    final JSAttributeList list = element.getAttributeList();
    final boolean result = list != null && list.hasModifier(JSAttributeList.ModifierType.DECLARE);

    if (result) return true;

    return false;
  }

  public static boolean isNamedTypeDefinition(final PsiElement parent) {
    return parent instanceof JSClass ||
           parent instanceof TypeScriptTypeParameter ||
           parent instanceof ES6ImportExportSpecifier ||
           parent instanceof ES6ImportedBinding ||
           parent instanceof ES6ImportSpecifierAlias ||
           parent instanceof TypeScriptImportStatement;
  }

  /**
   * Differs from isNamedTypeDefinition only by also accepting TypeScriptModule, since a module can
   * contain named types without being one.
   */
  public static boolean isNamedTypeContainerDefinition(final PsiElement parent) {
    return parent instanceof JSClass ||
           parent instanceof TypeScriptTypeParameter ||
           parent instanceof ES6ImportExportSpecifier ||
           parent instanceof ES6ImportedBinding ||
           parent instanceof ES6ImportSpecifierAlias ||
           parent instanceof TypeScriptModule ||
           parent instanceof TypeScriptImportStatement;
  }

  @Nullable
  public static TypeScriptExportAssignment findExportAssignment(@NotNull final PsiElement module) {
    TypeScriptExportAssignment exportAssignment = null;

    if (module instanceof PsiFileImpl) {
      final StubElement<?> stub = ((PsiFileImpl)module).getStub();

      if (stub != null) {
        final StubElement exportAssignmentStub = stub.findChildStubByType(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
        if (exportAssignmentStub != null) exportAssignment = (TypeScriptExportAssignment)exportAssignmentStub.getPsi();
      } else {
        exportAssignment = (TypeScriptExportAssignment) ((PsiFileImpl)module).findChildByClass(TypeScriptExportAssignment.class);
      }
    } else if (module instanceof TypeScriptModuleImpl) {
      exportAssignment = (TypeScriptExportAssignment) ((TypeScriptModuleImpl) module).getStubOrPsiChild(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
    }

    return exportAssignment;
  }

  public static boolean isClassMember(final JSParameter parameter) {
    final JSAttributeList attributeList = parameter.getAttributeList();
    if (attributeList != null) {
      // Only an explicitly written access type counts, so a parameter with no modifier is never
      // treated as a class member.
      final JSAttributeList.AccessType accessType = attributeList.getExplicitAccessType();
      if (JSAttributeList.TYPESCRIPT_ACCESS_TYPE_LIST.contains(accessType)) return true;
    }
    return false;
  }

  @Nullable
  public static String getNameFromIdentifier(@Nullable ASTNode identifier) {
    if (identifier == null) {
      return null;
    }
    // A reference expression is unwrapped to its first token. A string literal name such as 'foo'
    // is unquoted to foo, and any other token returns its raw text.
    if (identifier.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
      identifier = identifier.getFirstChildNode();
    }
    if (identifier == null) {
      return null;
    }
    if (JSTokenTypes.STRING_LITERALS.contains(identifier.getElementType())) {
      return StringUtil.unquoteString(identifier.getText());
    }
    return identifier.getText();
  }

  @Nullable
  public static PsiElement resolveViaImports(@NotNull final JSReferenceExpression referenceExpression) {
    PsiElement resolve = referenceExpression.resolve();

    // An import alias is followed only when it refers to exactly one element. With zero or several
    // targets, the import statement itself is returned.
    if (resolve instanceof TypeScriptImportStatement) {
      final Collection<? extends PsiElement> elements = ((TypeScriptImportStatement)resolve).findReferencedElements();
      if (elements.size() == 1) resolve = elements.iterator().next();
    }

    return resolve;
  }

  @Nullable
  public static TypeScriptType getStubOrPsiTypeElement(@NotNull final JSStubElementImpl element) {
    // Gives the first type child, or null when there are none.
    return ArrayUtil.getFirstElement(getStubOrPsiTypeElements(element));
  }

  @Nullable
  public static TypeScriptType[] getStubOrPsiTypeElements(@NotNull final JSStubElementImpl element) {
    return (TypeScriptType[])element.getStubOrPsiChildren(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY);
  }

  public static boolean isTopLevelContainer(@NotNull final PsiElement element) {
    return element instanceof JSFile || element instanceof TypeScriptModule;
  }

  public static PsiElement getParentOverDefaultAssignable(@NotNull final PsiElement element) {
    // Skips a single export default wrapper, so `export default class C` yields the container that
    // holds the export rather than the export itself.
    PsiElement parent = element.getParent();
    if (parent instanceof ES6ExportDefaultAssignment) {
      parent = parent.getParent();
    }

    return parent;
  }

  public static PsiElement getTopLevelContainer(@NotNull final PsiElement element) {
    // Returns the nearest enclosing module or file, the same two kinds that isTopLevelContainer
    // accepts.
    return PsiTreeUtil.getParentOfType(element, TypeScriptModule.class, JSFile.class);
  }

  public static boolean isAbstractElement(@NotNull final JSAttributeListOwner element) {
    final JSAttributeList list = element.getAttributeList();
    // An element without an attribute list cannot be abstract.
    if (list == null) return false;
    return list.hasModifier(JSAttributeList.ModifierType.ABSTRACT);
  }
}
