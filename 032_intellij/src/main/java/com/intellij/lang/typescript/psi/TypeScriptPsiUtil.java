/*
 * Static helpers that answer questions about TypeScript declarations in the PSI tree: the declared
 * type of an element, whether a declaration is ambient, which elements name types or type
 * containers, where a module's export assignment is, and whether an element sits directly in a
 * file or module. Several helpers read the stub tree when one is present and otherwise fall back
 * to the parsed tree, so the same question can be answered both ways. The signature helpers at the
 * end work together: a variable's declared type is resolved to interfaces or an object type
 * literal, their call or construct signatures are gathered, and a function is returned only when
 * exactly one signature matches.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPsiUtil {
  /**
   * Shared predicate that accepts any TypeScriptModule, for use with filtering utilities that take
   * a Condition.
   */
  public static final Condition<PsiElement> IS_TS_MODULE = Conditions.instanceOf(TypeScriptModule.class);

  @Nullable
  public static JSType getTypeFromDeclaration(JSStubElementImpl element) {
    // Only the first TypeScript type child is used; a declaration with no type annotation yields
    // null rather than an inferred type.
    TypeScriptType resultType = getStubOrPsiTypeElement(element);
    return resultType == null ? null : TypeScriptTypeParser.buildTypeFromTypeScript(resultType);
  }

  @Nullable
  public static JSClass getParentClass(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiElement parent = element.getParent();
    // A member declared directly in a class body has the class as parent.
    if (parent instanceof JSClass) return (JSClass)parent;
    // A member inside a TypeScriptObjectType is accepted only when that object type is itself a
    // direct child of a class; any deeper nesting returns null.
    if (parent instanceof TypeScriptObjectType) {
      PsiElement secondParent = parent.getParent();
      if (secondParent instanceof JSClass) return (JSClass)secondParent;
    }
    return null;
  }

  public static boolean isAmbientDeclaration(@Nullable PsiElement element) {
    // Elements that cannot carry an attribute list are never ambient, even inside a definition
    // file.
    if (element instanceof JSAttributeListOwner) {
      // Each pass checks the current element for a declare modifier, then jumps to the nearest
      // enclosing class, module or file, so a declare on any enclosing class or module makes the
      // element ambient.
      while (element != null && !(element instanceof JSFile)) {
        if (hasAmbientAttribute((JSAttributeListOwner)element)) return true;

        element = PsiTreeUtil.getParentOfType(element, JSClass.class, TypeScriptModule.class, JSFile.class);
      }

      // The loop stops at a file or at null; a file reached this way makes everything in it
      // ambient when it is a TypeScript definition file.
      if (element != null && DialectDetector.isTypeScriptDefinitionFile((JSFile)element)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasAmbientAttribute(@NotNull final JSAttributeListOwner element) {
    final JSAttributeList list = element.getAttributeList();
    // A missing attribute list counts as no declare modifier.
    final boolean result = list != null && list.hasModifier(JSAttributeList.ModifierType.DECLARE);
    if (result) return true;
    return false;
  }

  public static boolean isNamedTypeDefinition(PsiElement element) {
    // True for classes, type parameters, import statements and the ES6 import and export
    // specifier, binding and alias elements.
    return element instanceof JSClass || element instanceof TypeScriptTypeParameter || element instanceof ES6ImportExportSpecifier ||
           element instanceof ES6ImportedBinding || element instanceof ES6ImportSpecifierAlias || element instanceof TypeScriptImportStatement;
  }

  public static boolean isNamedTypeContainerDefinition(PsiElement element) {
    // Accepts the same elements as isNamedTypeDefinition plus TypeScriptModule.
    return element instanceof JSClass || element instanceof TypeScriptTypeParameter || element instanceof ES6ImportExportSpecifier ||
           element instanceof ES6ImportedBinding || element instanceof ES6ImportSpecifierAlias || element instanceof TypeScriptModule ||
           element instanceof TypeScriptImportStatement;
  }

  @Nullable
  public static TypeScriptExportAssignment findExportAssignment(@NotNull final PsiElement module) {
    // Non-TypeScript elements return null without searching.
    if (!DialectDetector.isTypeScript(module)) return null;
    TypeScriptExportAssignment exportAssignment = null;
    if (module instanceof PsiFileImpl) {
      // With a stub, only direct child stubs are searched and the PSI is obtained from the
      // matching stub; without one, the parsed tree's direct children are searched.
      final StubElement stub = ((PsiFileImpl)module).getStub();
      if (stub != null) {
        StubElement exportAssignmentStub = stub.findChildStubByType(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
        if (exportAssignmentStub != null) {
          //noinspection unchecked
          exportAssignment = (TypeScriptExportAssignment)exportAssignmentStub.getPsi();
        }
      } else {
        exportAssignment = ((PsiFileImpl)module).findChildByClass(TypeScriptExportAssignment.class);
      }
    }
    else if (module instanceof TypeScriptModuleImpl) {
      // A module body uses whichever of stub or parsed tree is available; any element that is
      // neither a file nor a module yields null.
      exportAssignment = (TypeScriptExportAssignment)((TypeScriptModuleImpl)module).getStubOrPsiChild(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
    }

    return exportAssignment;
  }

  public static boolean isClassMember(JSParameter parameter) {
    final JSAttributeList attributeList = parameter.getAttributeList();
    if (attributeList != null) {
      final JSAttributeList.AccessType accessType = attributeList.getExplicitAccessType();
      // A constructor parameter counts as a class member only when it has an explicit access
      // modifier from the TypeScript access list; no attribute list or no explicit modifier gives
      // false.
      if (JSAttributeList.TYPESCRIPT_ACCESS_TYPE_LIST.contains(accessType)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public static String getNameFromIdentifier(@Nullable ASTNode identifier) {
    if (identifier == null) return null;
    // A reference expression is unwrapped to its first child so its token can be read.
    if (identifier.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
      identifier = identifier.getFirstChildNode();
    }
    // A reference expression with no child yields null.
    if (identifier == null) return null;
    // String literal names are unquoted, so a module named 'fs' gives fs; other tokens return
    // their text as is.
    return JSTokenTypes.STRING_LITERALS.contains(identifier.getElementType()) ? StringUtil.unquoteString(identifier.getText()) : identifier.getText();
  }

  @Nullable
  public static TypeScriptType getStubOrPsiTypeElement(@NotNull final JSStubElementImpl element) {
    // Returns null when the element has no type children.
    return ArrayUtil.getFirstElement(getStubOrPsiTypeElements(element));
  }

  @Nullable
  public static TypeScriptType[] getStubOrPsiTypeElements(@NotNull final JSStubElementImpl element) {
    // Collects children whose element type is in TYPESCRIPT_TYPES, from the stub when present or
    // from the parsed tree otherwise.
    return element.getStubOrPsiChildren(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY);
  }

  public static boolean isTopLevelContainer(@Nullable final PsiElement element) {
    return element instanceof JSFile || element instanceof TypeScriptModule;
  }

  public static boolean isTopLevelContainerMember(@NotNull final PsiElement element) {
    // Only qualified named elements can be top-level members.
    if (!(element instanceof JSQualifiedNamedElement)) return false;
    // Climbs over an export default wrapper, then a var statement, then another export default
    // wrapper; for example, a variable in var x inside a module goes variable, var statement,
    // module and returns true.
    PsiElement parent = getParentOverDefaultAssignable(element);
    if (parent instanceof JSVarStatement) parent = parent.getParent();
    if (parent instanceof ES6ExportDefaultAssignment) parent = parent.getParent();
    return isTopLevelContainer(parent);
  }

  public static boolean isTopLevelContainerMember(@NotNull final JSQualifiedObjectStubBase<?> stubElement) {
    StubElement parentStub = stubElement.getParentStub();
    // Mirrors the PSI version but skips export default before the var statement, not after.
    if (parentStub != null && parentStub.getStubType() == ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT) parentStub = parentStub.getParentStub();
    if (parentStub != null && parentStub.getStubType() == JSStubElementTypes.VAR_STATEMENT) parentStub = parentStub.getParentStub();
    IStubElementType type = parentStub != null ? parentStub.getStubType() : null;
    // Top level means the remaining parent stub is a TypeScript module, or there is no parent stub
    // or stub type left.
    return type == JSStubElementTypes.TYPESCRIPT_MODULE || type == null;
  }

  public static PsiElement getParentOverDefaultAssignable(@NotNull final PsiElement element) {
    PsiElement parent = element.getParent();
    // Only one export default wrapper is skipped.
    if (parent instanceof ES6ExportDefaultAssignment) parent = parent.getParent();
    return parent;
  }

  @Nullable
  public static PsiElement getTopLevelContainer(@NotNull final PsiElement element) {
    // The element itself is not considered; null when no module or file encloses it.
    return PsiTreeUtil.getParentOfType(element, TypeScriptModule.class, JSFile.class);
  }

  public static boolean isAbstractElement(@NotNull final JSAttributeListOwner element) {
    JSAttributeList list = element.getAttributeList();
    // No attribute list means no abstract modifier.
    if (list == null) return false;
    return list.hasModifier(JSAttributeList.ModifierType.ABSTRACT);
  }

  public static boolean referencesNamedTypeContainer(@NotNull final ES6ImportExportSpecifier specifier) {
    // Targets are resolved through any alias chain; an empty result gives false, and one matching
    // target is enough to return true.
    final ResolveResult[] results = (specifier).resolveOverAliases();
    if (results.length > 0) {
      for (ResolveResult result : results) {
        final PsiElement element = result.getElement();
        if (isNamedTypeContainerDefinition(element)) {
          return true;
        }
      }
    }
    return false;
  }

  public static JSFunctionItem calculatePossibleFunctionForVariableDefinition(@NotNull final JSVariable element, @Nullable final PsiElement methodExpression) {
    // A call expression argument is used as is, any other element is replaced by its parent, and
    // null stays null.
    final PsiElement parent = methodExpression instanceof JSCallExpression ? methodExpression : methodExpression == null ? null : methodExpression.getParent();
    // When that element is a new expression, only construct signatures are considered; otherwise
    // only call signatures are.
    boolean hasNew = parent instanceof JSNewExpression;
    PsiElement typeElement = element.getTypeElement();
    // A named type reference is resolved, and signatures are pooled across every resolved
    // interface; resolved elements that are not interfaces contribute nothing.
    if (typeElement instanceof TypeScriptSingleType) {
      final TypeScriptSingleType singleType = (TypeScriptSingleType) typeElement;
      final String qualifiedTypeName = singleType.getQualifiedTypeName();
      if (qualifiedTypeName == null) {
        return null;
      }
      final JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(qualifiedTypeName, typeElement);
      if (!result.hasElements()) {
        return null;
      }
      final Collection<JSFunction> allSignatures = ContainerUtil.newArrayList();
      for (PsiElement currentElement : result.getElements()) {
        if (currentElement instanceof TypeScriptInterface) {
          allSignatures.addAll(getCallSignatures((TypeScriptInterface)currentElement, hasNew));
        }
      }
      // Exactly one signature is required; an interface with two call signatures, one taking a
      // string and one taking a number, yields 2 and therefore null, as does 0.
      return allSignatures.size() == 1 ? ContainerUtil.getFirstItem(allSignatures) : null;
    }
    else if (typeElement instanceof JSFunction) {
      // A function type annotation is itself the function and is returned without checking hasNew.
      return (JSFunctionItem)typeElement;
    }
    else if (typeElement instanceof TypeScriptObjectType) {
      // An inline object type literal follows the same single-signature rule but has no parents to
      // search.
      final Collection<JSFunction> result = getCallSignatures((TypeScriptObjectType) typeElement, hasNew);
      return result.size() == 1 ? ContainerUtil.getFirstItem(result) : null;
    }
    return null;
  }

  public static Collection<JSFunction> getCallSignatures(TypeScriptInterface interfaceToProcess, boolean isNew) {
    final ArrayList<JSFunction> result = ContainerUtil.newArrayList();
    // Members of each type returned by getNonStrictParents are scanned, so the count can include
    // signatures gathered from more than one type.
    for (JSClass interfaceType : TypeScriptUtil.getNonStrictParents((JSClass)interfaceToProcess, true)) {
      addCallSignatures(result, interfaceType.getMembers(), isNew);
    }
    return result;
  }

  private static Collection<JSFunction> getCallSignatures(@NotNull TypeScriptObjectType type, boolean isNew) {
    final ArrayList<JSFunction> results = ContainerUtil.newArrayList();
    // Only the literal's own type members are scanned.
    addCallSignatures(results, Arrays.asList(type.getTypeMembers()), isNew);
    return results;
  }

  private static void addCallSignatures(@NotNull final List<JSFunction> result, @NotNull final Iterable<? extends JSElement> members, final boolean isNew) {
    for (JSElement element : members) {
      // Properties, methods and other members that are not call signatures are skipped.
      if (!(element instanceof TypeScriptCallSignature)) continue;
      final TypeScriptCallSignature callSignature = (TypeScriptCallSignature)element;
      // A construct signature matches only when isNew is true, and a plain call signature only
      // when it is false.
      if (callSignature.isConstructor() == isNew) {
        result.add(callSignature);
      }
    }
  }
}
