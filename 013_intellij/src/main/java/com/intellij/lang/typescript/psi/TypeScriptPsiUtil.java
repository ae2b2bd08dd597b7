/*
 * Static helpers over the TypeScript PSI tree: they classify elements (ambient, namespace, named
 * type, top-level, augmentation), read type children and names from stubs or the AST, and walk
 * overload chains. One path resolves the call or construct signatures behind a variable's declared
 * type. It starts at calculatePossibleFunctionForVariable, dispatches on the kind of type element,
 * follows type aliases and typeof queries recursively with a shared visited set, and gathers
 * signatures from interfaces and object type literals, each paired with a type substitutor. The
 * overload helpers build on getLastOverload, and the resolve-result helpers choose one overload or
 * merge duplicate library results. The class holds no mutable state and cannot be instantiated.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSCoreLibraryElementsCollector;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.lang.javascript.psi.types.JSCompositeFunctionPropertySignatureImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOfJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPsiUtil {
  /**
   * Matches any TypeScriptModule instance, subclasses included, so it can be passed to tree
   * walkers that take a Condition.
   */
  public static final Condition<PsiElement> IS_TS_MODULE = Conditions.instanceOf(TypeScriptModule.class);
  /**
   * Compared against a parameter's name in isThisParameter; a parameter with this name declares
   * the function's this type and is not a real argument.
   */
  private static final String THIS_NAME = "this";

  /**
   * Private so the class serves only as a holder of static helpers.
   */
  private TypeScriptPsiUtil() {
  }

  @Nullable
  /** Whether the function is a signature in a type, a function type or a method signature, which has no body. */
  public static boolean isTypeSignature(@Nullable JSFunction function) {
    return function instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType ||
           function instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
  }

  /**
   * Takes the first type child (from the stub when one is loaded) and parses it into a JSType;
   * gives null when the element has no type child.
   */
  public static JSType getTypeFromDeclaration(StubBasedPsiElementBase element) {
    TypeScriptType resultType = getStubOrPsiTypeElement(element);
    return resultType == null ? null : TypeScriptTypeParser.buildTypeFromTypeScript(resultType);
  }

  @Nullable
  public static JSTypeDeclaration unparenthesizeType(@Nullable JSTypeDeclaration type) {
    // Strips any number of nested parentheses: for ((A)) the loop runs twice and returns A, while
    // null or a non-parenthesized type comes back unchanged.
    while(type instanceof TypeScriptParenthesizedType) {
      type = ((TypeScriptParenthesizedType)type).getInnerType();
    }
    return type;
  }

  @Nullable
  public static PsiElement getParentSkipTypeParentheses(@NotNull JSTypeDeclaration type) {
    // Returns the first ancestor that is not a parenthesized type; for A inside (A) | B this is
    // the union, not the parentheses.
    return PsiTreeUtil.skipParentsOfType(type, TypeScriptParenthesizedType.class);
  }

  @Nullable
  public static JSClass getParentClass(@Nullable PsiElement element) {
    if (element == null) return null;

    // Only two levels are checked: the direct parent, or a class whose body is an object type;
    // members nested any deeper give null.
    PsiElement parent = element.getParent();

    if (parent instanceof JSClass) return (JSClass)parent;
    if (parent instanceof TypeScriptObjectType) {
      final PsiElement secondParent = parent.getParent();
      if (secondParent instanceof JSClass) return (JSClass)secondParent;
    }

    return null;
  }

  /** Whether the declarations inside the element are exported without an export modifier: it is an ambient module. */
  public static boolean hasImplicitExportForDeclarations(@Nullable PsiElement element) {
    return element instanceof TypeScriptModule && isAmbientDeclaration(element);
  }

  /**
   * Walks outward through enclosing classes and modules until it reaches the file. Any of them
   * carrying the ambient marker makes the element ambient; failing that, the element is ambient
   * only when its file is a definition file. Elements that are not attribute list owners are never
   * ambient here.
   */
  public static boolean isAmbientDeclaration(@Nullable PsiElement element) {
    if (element instanceof JSAttributeListOwner) {
      while((element != null) && !(element instanceof JSFile)) {
        if (hasAmbientAttribute((JSAttributeListOwner)element)) return true;
        // Jumps straight to the nearest enclosing class, module or file and skips blocks and
        // statements in between; the loop therefore ends either on the JSFile or on null when
        // there is no file ancestor.
        element = PsiTreeUtil.getParentOfType(element, JSClass.class, TypeScriptModule.class, JSFile.class);
      }

      // The null check covers a walk that ran off the tree; only a non-null result can be the
      // JSFile that ended the loop.
      if (element != null && TypeScriptUtil.isDefinitionFile((JSFile)element)) return true;
    }

    return false;
  }

  public static boolean hasAmbientAttribute(@NotNull JSAttributeListOwner element) {
    if (element instanceof JSProperty || element instanceof JSRecordType.CallSignature ||
        element instanceof JSRecordType.IndexSignature
      ) {
      return false; // type members are never ambient
    }

    // A global scope augmentation counts as ambient even without a declare modifier, so it is
    // checked before the attribute list.
    if (element instanceof TypeScriptModule && ((TypeScriptModule) element).isGlobalScopeAugmentation()) return true;

    final JSAttributeList list = element.getAttributeList();

    // Otherwise the declare modifier decides; an element with no attribute list is not ambient.
    return list != null && list.hasModifier(JSAttributeList.ModifierType.DECLARE);
  }

  public static boolean isNamedTypeDefinition(PsiElement element) {
    // A pure class check with no resolving: classes and interfaces, generic or mapped type
    // parameters, every import/export binding form, import statements and enum fields all count.
    return element instanceof JSClass ||
           element instanceof TypeScriptGenericOrMappedTypeParameter ||
           element instanceof ES6ImportExportSpecifier ||
           element instanceof ES6ImportedBinding ||
           element instanceof ES6ImportExportSpecifierAlias ||
           element instanceof TypeScriptImportStatement ||
           element instanceof TypeScriptEnumField;
  }

  public static boolean isNamedTypeContainerDefinition(PsiElement element) {
    // The union of class-like type definitions and namespace definitions, so an element qualifies
    // when it can hold named types.
    return element instanceof JSClass || element instanceof TypeScriptGenericOrMappedTypeParameter || isNamespaceDefinition(element);
  }

  public static boolean isNamespaceDefinition(@Nullable PsiElement element) {
    // Counts whole files and every import/export binding or alias by class alone; what an alias
    // actually points to is not resolved here.
    return element instanceof TypeScriptModule ||
           element instanceof ES6ImportedBinding ||
           element instanceof TypeScriptImportStatement ||
           element instanceof ES6ImportExportSpecifierAlias ||
           element instanceof ES6ExportDefaultAssignment ||
           element instanceof JSFile ||
           element instanceof ES6ImportExportSpecifier ||
           element instanceof TypeScriptGlobalModuleExportDeclaration;
  }

  @Nullable
  public static TypeScriptExportAssignment findExportAssignment(@NotNull PsiElement module) {
    // Non-TypeScript elements give null right away; other element kinds fall through and also give
    // null.
    if (!DialectDetector.isTypeScript(module)) return null;
    TypeScriptExportAssignment exportAssignment = null;

    // For a file the stub is preferred when it is loaded, so the AST is not touched; without a
    // stub the direct PSI children are scanned. Either way only a direct child is found, and only
    // the first one.
    if (module instanceof PsiFileImpl) {
      StubElement<?> stub = ((PsiFileImpl)module).getStub();
      if (stub != null) {
         StubElement exportAssignmentStub = stub.findChildStubByType(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
         if (exportAssignmentStub != null) exportAssignment = (TypeScriptExportAssignment) exportAssignmentStub.getPsi();
      }
      else {
        exportAssignment = (TypeScriptExportAssignment)((PsiFileImpl)module).findChildByClass(TypeScriptExportAssignment.class);
      }
    }
    else if (module instanceof TypeScriptModuleImpl) {
      // For a module the same lookup goes through stub-or-PSI child access by element type.
      exportAssignment = (TypeScriptExportAssignment)((TypeScriptModuleImpl) module).getStubOrPsiChild(
          TypeScriptElementTypes.EXPORT_ASSIGNMENT
      );
    }

    return exportAssignment;
  }

  public static boolean isClassMember(JSParameter parameter) {
    // A parameter counts as a class member exactly when it declares a field, as decided by
    // isFieldParameter.
    return isFieldParameter(parameter);
  }

  @Nullable
  public static String getNameFromIdentifierOwner(@NotNull JSNamedElement identifierOwner) {
    // A computed property name is tried first; when it yields no valid name the plain name
    // identifier is used instead.
    if (identifierOwner instanceof JSComputedPropertyNameOwner) {
      final String nameFromComputed = JSPsiImplUtils.getValidNameFromComputedName(((JSComputedPropertyNameOwner)identifierOwner).getComputedPropertyName());
      if (nameFromComputed != null) return nameFromComputed;
    }

    return getNameFromIdentifier(identifierOwner.findNameIdentifier());
  }

  @Nullable
  public static String getNameFromIdentifier(@Nullable ASTNode identifier) {
    if (identifier == null) return null;
    // A name given as a reference expression is unwrapped to its first child token before its text
    // is read.
    if (identifier.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
      identifier = identifier.getFirstChildNode();
    }
    // Repeated because the unwrap above gives null for a reference expression with no children.
    if (identifier == null) return null;
    // String literal names are unquoted and unescaped, so a token 'fs' yields fs; any other
    // token's text is returned as written.
    return JSTokenTypes.STRING_LITERALS.contains(identifier.getElementType()) ? JSStringUtil.unquoteAndUnescapeString(identifier.getText()) : identifier.getText();
  }

  @Nullable
  public static TypeScriptType getStubOrPsiTypeElement(@NotNull StubBasedPsiElementBase element) {
    // The first type child or null when there are none; which children count is decided by
    // getStubOrPsiTypeElements.
    return ArrayUtil.getFirstElement(getStubOrPsiTypeElements(element));
  }

  /** The type child at the given index among the element's type children; null if there are fewer. */
  @Nullable
  public static TypeScriptType getStubOrPsiTypeElement(@NotNull StubBasedPsiElementBase element, int index) {
    TypeScriptType[] types = getStubOrPsiTypeElements(element);
    // With one type child, index 0 returns it and index 1 returns null.
    return index < types.length ? types[index] : null;
  }

  @NotNull
  public static TypeScriptType[] getStubOrPsiTypeElements(@NotNull StubBasedPsiElementBase element) {
    // Collects every child whose element type is in TYPESCRIPT_TYPES, read from the stub when
    // available and from the AST otherwise; the result may be empty but is not null.
    TypeScriptType[] stubOrPsiChildren =
      (TypeScriptType[])element.getStubOrPsiChildren(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY);

    return stubOrPsiChildren;
  }

  @Nullable
  public static TypeScriptType getPsiTypeElement(@NotNull JSElementImpl element) {
    // The AST-only counterpart of getStubOrPsiTypeElement: it always reads PSI children, even when
    // a stub exists.
    return ArrayUtil.getFirstElement(element.getChildrenAsPsiElements(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY));
  }

  public static boolean isTopLevelContainer(@Nullable PsiElement element) {
    // Files and TypeScript modules always qualify; embedded JS content qualifies only when it sits
    // in a file that is not itself a JS file.
    return element instanceof JSFile ||
           element instanceof TypeScriptModule ||
           (element instanceof JSEmbeddedContent && !(element.getContainingFile() instanceof JSFile));
  }

  public static boolean isTopLevelContainerMember(@NotNull PsiElement element) {
    // Only qualified named elements can be top-level members; anything else is rejected first.
    if (!(element instanceof JSQualifiedNamedElement)) return false;

    // Steps over one export default, then over a var statement, then over a second export default;
    // this lets a declared variable or a default export in a file or module count. For example,
    // var x directly in a file goes from the var statement to the file and gives true.
    PsiElement parent = getParentOverDefaultAssignable(element);

    if (parent instanceof JSVarStatement) parent = parent.getParent();
    if (parent instanceof ES6ExportDefaultAssignment) parent = parent.getParent();

    return isTopLevelContainer(parent);
  }

  public static boolean isTopLevelContainerMember(@NotNull JSQualifiedObjectStubBase<?> stubElement) {
    StubElement parentStub = stubElement.getParentStub();
    // The stub form checks export default before var statements, which is the reverse of the PSI
    // form above.
    if (parentStub != null && parentStub.getStubType() == ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT) parentStub = parentStub.getParentStub();

    if (parentStub != null && JSElementTypes.VAR_STATEMENTS.contains(parentStub.getStubType())) {
      parentStub = parentStub.getParentStub();
    }

    com.intellij.psi.tree.IElementType type = parentStub != null ? parentStub.getStubType() : null;

    // A module parent counts, and so does a null type, which includes having no parent stub at
    // all; every other parent type gives false.
    return type == JSStubElementTypes.TYPESCRIPT_MODULE || type == null;
  }

  @Nullable
  public static PsiElement getTopLevelContainer(@NotNull PsiElement element) {
    // The nearest enclosing module or file, excluding the element itself; null when neither
    // exists.
    return PsiTreeUtil.getParentOfType(element, TypeScriptModule.class, JSFile.class);
  }

  public static PsiElement getParentOverDefaultAssignable(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    // Only one level of export default is skipped; every other parent is returned as is.
    if (parent instanceof ES6ExportDefaultAssignment) return parent.getParent();

    return parent;
  }

  public static boolean isAmbientModule(@NotNull TypeScriptModule module) {
    // Global scope augmentations always count; other modules count only when they are not
    // internal.
    return (module.isGlobalScopeAugmentation()) || !module.isInternal();
  }

  public static boolean isModule(PsiElement element, boolean includeInternal) {
    // A file counts only when it is a CommonJS module; a TypeScript module counts when it is
    // external, or also when internal if includeInternal is true.
    return element instanceof JSFile && ((JSFile)element).isCommonJSModule() ||
           element instanceof TypeScriptModule && (includeInternal || !((TypeScriptModule) element).isInternal());
  }

  public static boolean isAugmentationModule(@Nullable PsiElement element) {
    return element instanceof TypeScriptModule && ((TypeScriptModule)element).isAugmentation();
  }

  public static boolean isFromAugmentationModule(@NotNull final PsiElement element) {
    // Tests the nearest external module that holds the element; when there is none the check gives
    // false.
    return isAugmentationModule(ES6PsiUtil.findExternalModule(element));
  }

  public static boolean isAbstractElement(@NotNull JSAttributeListOwner element) {
    final JSAttributeList list = element.getAttributeList();
    // No attribute list means no abstract modifier.
    if (list == null) return false;

    return list.hasModifier(JSAttributeList.ModifierType.ABSTRACT);
  }

  public static boolean referencesNamedTypeContainer(@NotNull ES6ImportExportSpecifier specifier) {
    ResolveResult[] results = specifier.resolveOverAliases();
    // A specifier that resolves to nothing is treated as possibly naming a container, so the
    // result is true.
    if (results.length == 0) {
      return true;
    }

    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      // One matching target among several results is enough.
      if (isNamedTypeContainerDefinition(element)) return true;
    }

    return false;
  }

  @NotNull
  public static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctionForVariable(@NotNull JSFieldVariable element,
                                                                                          @Nullable PsiElement methodExpression,
                                                                                          @Nullable Set<PsiElement> visited) {
    // The search is driven by the variable's declared type element; methodExpression is used only
    // to tell a plain call from a new expression.
    Collection<JSFunctionWithSubstitutor> collection = calculatePossibleFunctionForTypeElement(element.getTypeElement(), methodExpression, visited);
    return collection;
  }

  @NotNull
  private static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctionForTypeElement(@Nullable PsiElement typeElement,
                                                                                               @Nullable PsiElement methodExpression,
                                                                                               @Nullable Set<PsiElement> visited) {
    // The visited set breaks cycles through aliases and typeof queries: a type element already on
    // it yields nothing. A null set means no element has been recorded yet.
    if (visited != null && visited.contains(typeElement)) return ContainerUtil.emptyList();

    // methodExpression can be the call itself or its callee. For new Foo() with methodExpression
    // Foo, the parent is the new expression, so hasNew is true and only construct signatures are
    // gathered.
    PsiElement callExpressionCandidate = methodExpression instanceof JSCallExpression ? methodExpression : (methodExpression == null) ? null : methodExpression.getParent();
    boolean hasNew = callExpressionCandidate instanceof JSNewExpression;

    if (typeElement instanceof TypeScriptSingleType) {
      return getSignaturesForSingleType((TypeScriptSingleType) typeElement, hasNew, methodExpression, visited);
    }
    else if (typeElement instanceof JSFunction) {
      // A function type is its own single signature and needs no substitution.
      return ContainerUtil.newArrayList(new JSFunctionWithSubstitutor((JSFunctionItem)typeElement, JSTypeSubstitutor.EMPTY));
    }
    else if (typeElement instanceof TypeScriptObjectType) {
      // An object type literal contributes its own call or construct signatures only; it has no
      // hierarchy to walk.
      return getCallSignatures((TypeScriptObjectType) typeElement, hasNew);
    }
    else if (typeElement instanceof TypeScriptTypeofType) {
      String refExpression = ((TypeScriptTypeofType)typeElement).getReferenceText();
      // A typeof with no reference text has nothing to resolve.
      if (StringUtil.isEmpty(refExpression)) {
        return ContainerUtil.emptyList();
      }

      Collection<? extends PsiElement> elements = TypeScriptTypeOfJSTypeImpl.getTypeOfResultElements(typeElement, refExpression);
      // Create visited on first use and record this typeof in it, so resolving its targets cannot
      // lead back into it.
      if (visited == null) {
        visited = ContainerUtil.newTroveSet();
      }
      visited.add(typeElement);
      Set<PsiElement> finalVisited = visited;

      // Each element the typeof resolves to is expanded through calculatePossibleFunctions with
      // the shared visited set, and the results are concatenated in the order the elements came.
      Collection<JSFunctionWithSubstitutor> collection = elements.stream()
        .flatMap(
          el -> JSPsiImplUtils.calculatePossibleFunctions(el, methodExpression, finalVisited).stream()
        ).collect(Collectors.toList());

      return collection;
    }

    // Any other type kind, such as a union or a missing type element, yields no signatures.
    return ContainerUtil.emptyList();
  }

  @NotNull
  private static Collection<JSFunctionWithSubstitutor> getSignaturesForSingleType(@NotNull TypeScriptSingleType singleType,
                                                                                           boolean isNewExpression,
                                                                                           @Nullable PsiElement methodExpression,
                                                                                           @Nullable Set<PsiElement> visited) {
    TypeScriptTypeArgumentList typeArgumentsList = singleType.getTypeArguments();
    // The type arguments are evaluated once, before the name is resolved, and are shared by every
    // element the name resolves to.
    JSTypeDeclaration[] typeArguments = typeArgumentsList == null
                   ? JSTypeDeclaration.EMPTY_ARRAY
                   : typeArgumentsList.getTypeArguments();
    List<JSType> genericArguments = TypeScriptGenericTypesEvaluator.getTypeArgumentsForDeclarations(typeArguments, null);
    final String qualifiedTypeName = singleType.getQualifiedTypeName();
    // A type with no qualified name cannot be resolved, so it yields nothing.
    if (qualifiedTypeName == null) return ContainerUtil.emptyList();
    final JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(qualifiedTypeName, singleType);
    if (!result.hasElements()) return ContainerUtil.emptyList();
    Collection<JSFunctionWithSubstitutor> allSignatures = ContainerUtil.newArrayList();
    for (PsiElement currentElement: result.getElements()) {
      Collection<JSFunctionWithSubstitutor> signatures = ContainerUtil.emptyList();
      // An alias is expanded by recursing into the aliased type. The referencing single type is
      // recorded first, so an alias chain that leads back to the same reference stops at the check
      // at the top of calculatePossibleFunctionForTypeElement.
      if (currentElement instanceof TypeScriptTypeAlias) {
        JSTypeDeclaration aliasedType = ((TypeScriptTypeAlias)currentElement).getTypeDeclaration();
        if (aliasedType != null) {
          if (visited == null) {
            visited = ContainerUtil.newTroveSet();
          }
          visited.add(singleType);
          signatures = calculatePossibleFunctionForTypeElement(aliasedType, methodExpression, visited);
        } else {
          signatures = ContainerUtil.emptyList();
        }
      }
      else if (currentElement instanceof TypeScriptInterface) {
        // An interface contributes the call or construct signatures declared anywhere in its
        // hierarchy; other resolved kinds contribute nothing.
        signatures = getCallSignatures((TypeScriptInterface)currentElement, isNewExpression);
      }
      // Without type arguments, or when the resolved element cannot declare type parameters, the
      // signatures keep only the substitutors they already carry.
      if (genericArguments.isEmpty() || !(currentElement instanceof TypeScriptTypeParameterListOwner)) {
        allSignatures.addAll(signatures);
        continue;
      }
      // Maps the owner's type parameters to the evaluated arguments; for Fn<string> against
      // interface Fn<T>, T maps to string. This substitutor is then combined with the substitutor
      // each signature got from the hierarchy walk.
      JSTypeSubstitutor argumentsSubstitutor = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(
        (TypeScriptTypeParameterListOwner)currentElement,
        genericArguments
      );
      for (JSFunctionWithSubstitutor signature: signatures) {
        final JSTypeSubstitutor substitutor = JSTypeSubstitutor.combine(signature.myTypeSubstitutor, argumentsSubstitutor);
        allSignatures.add(new JSFunctionWithSubstitutor(signature.myFunctionItem, substitutor));
      }
    }
    return allSignatures;
  }

  @NotNull
  public static Collection<JSFunctionWithSubstitutor> getCallSignatures(@NotNull TypeScriptInterface interfaceToProcess,
                                                                        boolean isNew) {
    final ArrayList<JSFunctionWithSubstitutor> result = ContainerUtil.newArrayList();

    // Each class the hierarchy walk visits adds its matching call signatures, paired with the
    // substitutor the walk supplies for that class; returning true keeps the walk going.
    JSClassUtils.processClassesInHierarchy(interfaceToProcess, true, new TypeScriptUtil.JSClassHierarchyProcessor() {
      @Override
      public boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements) {
        List<JSFunctionItem> interfaceSignatures = getCallSignatures(aClass.getMembers(), isNew);
        result.addAll(
          ContainerUtil.map(
            interfaceSignatures,
            function -> new JSFunctionWithSubstitutor(function, typeSubstitutor)
          )
        );
        return true;
      }
    });

    return result;
  }

  @NotNull
  private static List<JSFunctionWithSubstitutor> getCallSignatures(@NotNull TypeScriptObjectType type, boolean isNew) {
    // Each matching member of the type literal is wrapped through TO_FUNCTION_WITH_SUBSTITUTOR.
    final List<JSFunctionWithSubstitutor> list = getCallSignatures(Arrays.asList(type.getTypeMembers()), isNew).stream().map(JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR).collect(
      Collectors.toList());
    return list;
  }

  @NotNull
  private static List<JSFunctionItem> getCallSignatures(@NotNull Iterable<? extends JSElement> members, boolean isNew) {
    List<JSFunctionItem> result = ContainerUtil.newSmartList();
    for (JSElement element : members) {
      // Only call signature members count; properties and methods are skipped even when their type
      // is a function.
      if (!(element instanceof TypeScriptCallSignature)) continue;
      TypeScriptCallSignature callSignature = (TypeScriptCallSignature)element;
      // The constructor flag must equal isNew: a signature like new (): T is taken only for new
      // expressions, and (): T only for plain calls.
      if (callSignature.isConstructor() != isNew) continue;
      result.add(callSignature);
    }

    return result;
  }

  public static boolean isFieldParameter(@NotNull JSParameter parameter) {
    final JSAttributeList list = parameter.getAttributeList();
    // A parameter declares a field when it has an explicit access modifier or readonly, as in
    // constructor(private x) or constructor(readonly y).
    return list != null && (list.getExplicitAccessType() != null || list.hasModifier(JSAttributeList.ModifierType.READONLY));
  }

  public static boolean isThisParameter(@NotNull JSParameterItem parameter) {
    return THIS_NAME.equals(parameter.getName());
  }

  @Nullable
  public static JSType getThisParameterType(@NotNull JSFunction function) {
    final JSParameterList list = function.getParameterList();
    // Only a TypeScript parameter list is inspected, and only its first raw parameter; any other
    // list, or one with no parameters, gives null.
    if (list instanceof TypeScriptParameterListImpl) {
      final JSParameter[] parameters = ((TypeScriptParameterListImpl)list).getRawParameters();

      if (parameters.length > 0) {
        final JSParameter parameter = parameters[0];
        if (isThisParameter(parameter)) {
          return parameter.getType();
        }
      }
    }

    return null;
  }

  @NotNull
  public static TypeScriptFunction getLastOverload(@NotNull TypeScriptFunction function) {
    TypeScriptFunction currentFunction = function, prev = null;
    // A function that is not an overload declaration is returned as it is, so an implementation
    // passed in returns itself.
    if (!function.isOverloadDeclaration()) {
      return function;
    }

    // Follows the chain to its end. For overloads f1, f2 followed by implementation f3, starting
    // at f1 the walk visits f2, then f3, then null, and returns f3.
    while (currentFunction != null) {
      prev = currentFunction;
      currentFunction = currentFunction.getNextOverloadOrImplementation();
    }

    return prev;
  }

  @NotNull
  public static Collection<? extends JSFunctionItem> getAllOverloadSignatures(@NotNull TypeScriptFunction functionItem) {
    // A linked set keeps declaration order and drops duplicates. For the chain f1, f2, impl,
    // starting at f1 it gathers f1, then impl and f2, then removes impl, leaving {f1, f2}.
    Collection<JSFunctionItem> result = ContainerUtil.newLinkedHashSet();

    boolean isOverloadImpl = functionItem.isOverloadImplementation();
    if (!isOverloadImpl) result.add(functionItem);
    result.addAll(getAllOverloadsWithImplementation(functionItem));
    TypeScriptFunction implementation = isOverloadImpl ? functionItem : getOverloadImplementation(functionItem);

    if (implementation != null) {
      result.remove(implementation);
    }

    return result;
  }

  @Nullable
  public static TypeScriptFunction getOverloadImplementation(@NotNull TypeScriptFunction function) {
    final TypeScriptFunction overload = getLastOverload(function);

    // The last element of the chain counts only when it differs from the start and is marked as an
    // implementation; a chain ending in a declaration gives null.
    return overload != function && overload.isOverloadImplementation() ? overload : null;
  }

  public static Collection<TypeScriptFunction> getAllOverloadsWithImplementation(@NotNull TypeScriptFunction function) {
    final JSClass containingClass = JSUtils.getMemberContainingClass(function);
    final String name = function.getName();

    // Inside an interface-like class, overloads are found among members with the same name and
    // kind (constructor versus plain function) and the same static modifier. This set is
    // unordered, and the function itself is removed.
    if (name != null && containingClass instanceof TypeScriptInterfaceClass) {
      JSFunction.FunctionKind kind = "constructor".equals(name) ? JSFunction.FunctionKind.CONSTRUCTOR : JSFunction.FunctionKind.SIMPLE;
      TypeScriptFunction[] functions =  ((TypeScriptInterfaceClass)containingClass).findFunctionsByNameAndKind(name, kind);

      boolean isStatic = JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.STATIC);

      Set<TypeScriptFunction> result = Arrays.stream(functions)
        .filter(f -> JSPsiImplUtils.hasModifier(f, JSAttributeList.ModifierType.STATIC) == isStatic)
        .collect(Collectors.toSet());
      result.remove(function);
      return result;
    }

    // Elsewhere the chain end is the anchor: it comes first in the set, followed by its overload
    // declarations, and the function itself is then removed.
    final TypeScriptFunction overload = getLastOverload(function);
    Set<TypeScriptFunction> result = overload == function ? ContainerUtil.newLinkedHashSet() : ContainerUtil.newLinkedHashSet(overload);

    result.addAll(overload.getOverloadDeclarations());

    result.remove(function);

    return result;
  }

  public static ResolveResult[] chooseOverload(@NotNull ResolveResult[] resolveResults) {
    // Sorts the caller's array in place, so the caller sees the new order afterwards.
    Arrays.sort(resolveResults, TypeScriptSignatureChooser.FUNCTIONS_FIRST_RESOLVE_RESULT);

    ResolveResult resultWithLiteralArguments = null;

    // The first valid result that is a TypeScript function with any parameter typed by a string
    // literal type wins; the labeled break stops at that first match.
    outer:
    for (ResolveResult result : resolveResults) {
      if (result.isValidResult()) {
        final PsiElement element = result.getElement();

        if (element instanceof TypeScriptFunction) {
          final JSParameterListElement[] parameterListElements = ((TypeScriptFunction)element).getParameters();

          for (final JSParameterListElement listElement : parameterListElements) {
            if (listElement.getTypeElement() instanceof TypeScriptStringLiteralType) {
              resultWithLiteralArguments = result;
              break outer;
            }
          }
        }
      }
    }

    // Always a one-element array: the chosen result, or else the first result after sorting.
    return new ResolveResult[] { resultWithLiteralArguments != null ? resultWithLiteralArguments : ArrayUtil.getFirstElement(resolveResults) };
  }

  public static ResolveResult[] removeDuplicates(@NotNull final ResolveResult[] resolveResults, @Nullable PsiElement place) {
    // Above 20 results nothing is merged and the input is returned as is.
    if (resolveResults.length > 20) return resolveResults;

    // Merging applies only at places outside TypeScript; TypeScript places and a null place keep
    // all results.
    if (place != null && !DialectDetector.isTypeScript(place)) {
      if (resolveResults.length <= 1) return resolveResults;
      if (!elementsCanBeMerged(resolveResults)) {
        return resolveResults;
      }

      // Library elements go into the collector, and every other result is kept in input order.
      final JSCoreLibraryElementsCollector<ResolveResult> collector = new JSCoreLibraryElementsCollector<>();

      final ArrayList<ResolveResult> newResult = ContainerUtil.newArrayList();

      for (ResolveResult result:resolveResults) {
        final PsiElement element = result.getElement();
        if (collector.isLibraryElement(element)) {
          collector.addElement(element, result);
        }
        else {
          newResult.add(result);
        }
      }

      final Collection<ResolveResult> values = collector.getValues();

      // Library results the collector retains are then appended, in their original input order,
      // after the non-library results.
      for (ResolveResult currentResult: resolveResults) {
        if (values.contains(currentResult)) {
          newResult.add(currentResult);
        }
      }

      return newResult.toArray(ResolveResult.EMPTY_ARRAY);
    }

    return resolveResults;
  }

  public static boolean elementsCanBeMerged(@NotNull final ResolveResult[] resolveResults) {
    // Every result must be valid and must be a TypeScript function, variable or field; an empty
    // array gives true.
    for(ResolveResult result: resolveResults) {
      if (!result.isValidResult()) {
        return false;
      }
      final PsiElement element = result.getElement();
      if (!(element instanceof TypeScriptFunction || element instanceof TypeScriptVariable || element instanceof TypeScriptField)) {
        return false;
      }
    }

    return true;
  }

  public static boolean isImplementationAndOverloadFunction(PsiElement element, PsiElement resolvedElement) {
    if (
      element instanceof TypeScriptFunction && resolvedElement instanceof TypeScriptFunction
    ) {
      TypeScriptFunction function = (TypeScriptFunction) element;
      TypeScriptFunction resolvedFunction = (TypeScriptFunction) resolvedElement;

      // True only when the element is an implementation and the resolved function is one of its
      // own overload declarations.
      if (resolvedFunction.isOverloadDeclaration() && function.isOverloadImplementation()) {
        if (function.getOverloadDeclarations().contains(resolvedFunction)) {
          return true;
        }
      }
    }

    return false;
  }

  @NotNull
  public static String getMemberName(@NotNull JSComputedPropertyNameOwner function) {
    String name = function.getName();
    // Falls back to the computed name without brackets when there is no plain name.
    if (name == null) name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(function);

    // Never null: the name is unquoted and unescaped, and when neither kind of name exists the
    // result is an empty string.
    String s = name == null ? "" : JSStringUtil.unquoteAndUnescapeString(name);
    return s;
  }

  public static boolean isLiteralModuleAugmentationName(@Nullable PsiElement element) {
    if (element instanceof JSLiteralExpression) {
      PsiElement parent = element.getParent();
      // True only for a literal that is its parent module's own name identifier, as in a module
      // declared with a quoted name.
      if (parent instanceof TypeScriptModule && element.isEquivalentTo(((TypeScriptModule)parent).getNameIdentifier())) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public static TypeScriptTypeParameter[] getTypeParametersForOwner(@Nullable PsiElement sourceElement) {
    // Elements that cannot own type parameters, and owners with no parameter list, both give an
    // empty array.
    if (!(sourceElement instanceof TypeScriptTypeParameterListOwner)) {
      TypeScriptTypeParameter[] parameters = TypeScriptTypeParameter.EMPTY_ARRAY;
      return parameters;
    }

    final TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)sourceElement).getTypeParameterList();
    TypeScriptTypeParameter[] parameters = list == null ? TypeScriptTypeParameter.EMPTY_ARRAY : list.getTypeParameters();
    return parameters;
  }

  @NotNull
  public static JSTypeDeclaration[] getNewExpressionTypeArguments(@NotNull PsiElement expression) {
    // Only TypeScript new expressions carry explicit type arguments here; anything else gives an
    // empty array.
    if (expression instanceof TypeScriptNewExpression) {
      TypeScriptNewExpression newExpression = (TypeScriptNewExpression)expression;
      final JSTypeDeclaration[] declarations = newExpression.getTypeArguments();
      return declarations;
    }
    JSTypeDeclaration[] declarations = JSTypeDeclaration.EMPTY_ARRAY;
    return declarations;
  }

  @NotNull
  public static JSTypeDeclaration[] getNestedTypeArguments(@Nullable PsiElement parentExpression) {
    if (parentExpression instanceof TypeScriptNewExpression) {
      JSTypeDeclaration[] newExpressionTypeArguments = getNewExpressionTypeArguments(parentExpression);
      return newExpressionTypeArguments;
    }

    // Outside a new expression, only a type argument list that is a direct child is read.
    TypeScriptTypeArgumentList list = PsiTreeUtil.getChildOfType(parentExpression, TypeScriptTypeArgumentList.class);
    if (list != null) {
      JSTypeDeclaration[] typeArguments = list.getTypeArguments();
      return typeArguments;
    }
    JSTypeDeclaration[] declarations = JSTypeDeclaration.EMPTY_ARRAY;
    return declarations;
  }

  public static boolean isTsIndexerType(@Nullable PsiElement element) {
    if (element == null) {
      return false;
    }

    PsiElement parent = element.getParent();
    if (!(parent instanceof TypeScriptType)) {
      return false;
    }
    PsiElement pp = parent.getParent();
    // True when the element sits directly inside the type used as an index signature's parameter
    // type, such as the string keyword in [key: string]: T.
    if (pp instanceof TypeScriptIndexSignature && ((TypeScriptIndexSignature)pp).getParameterType() == parent) {
      return true;
    }
    return false;
  }

  public static boolean isObjectBuiltInTypeProperty(JSRecordType.TypeMember member) {
    JSRecordType.MemberSource source = member.getMemberSource();
    // A member with no source is a built-in Object property only when it is a composite whose
    // every part is one; a composite with no parts gives true.
    if (source.isEmpty()) {
      if (member instanceof JSCompositeFunctionPropertySignatureImpl) {
        for (JSRecordType.TypeMember mem : ((JSCompositeFunctionPropertySignatureImpl)member).getMembers()) {
          if (!isObjectBuiltInTypeProperty(mem)) return false;
        }

        return true;
      }
      return false;
    }
    PsiElement parent = JSUtils.getMemberContainingClass(source.getSingleElement());
    // Otherwise the single source element must belong to an interface whose qualified name is
    // Object.
    return parent instanceof TypeScriptInterface && "Object".equals(((TypeScriptInterface)parent).getQualifiedName());
  }

  @Contract("null, _ -> null; !null, _ -> !null")
  @Nullable
  public static TypeScriptType getParentTypeViaUnionsAndIntersections(@Nullable TypeScriptType type, boolean includeIntersections) {
    if (type == null) return null;
    PsiElement parent = getParentSkipTypeParentheses(type);
    // Climbs through enclosing unions, and through intersections when the flag is set, skipping
    // parentheses, and returns the outermost type reached. For A in (A | B) & C, false returns the
    // union A | B and true returns the intersection.
    if (parent instanceof TypeScriptUnionOrIntersectionType && (includeIntersections || ((TypeScriptUnionOrIntersectionType)parent).isUnionType())) {
      return getParentTypeViaUnionsAndIntersections((TypeScriptType)parent, includeIntersections);
    }
    return type;
  }

  public static boolean returnTypeAnnotationForbidden(@NotNull JSElement node) {
    JSFunction function = node instanceof JSFunction ? (JSFunction) node : null;
    // True only for setters and constructors; non-functions and other function kinds give false.
    return function != null && (function.getKind() == JSFunction.FunctionKind.SETTER || function.isConstructor());
  }

  @Nullable
  public static PsiElement getPsiElementByRange(@NotNull PsiFile psiFile, TextRange range) {
    int rangeStartOffset = range.getStartOffset();
    // Starts at the leaf at the range start; with no leaf there, for example when the offset lies
    // past the file's end, the result is null.
    PsiElement startElement = psiFile.findElementAt(rangeStartOffset);
    if (startElement == null) {
      return null;
    }

    PsiElement lastCandidate = startElement;

    int rangeEndOffset = range.getEndOffset();

    // Climbs while each ancestor still starts at the range start and does not extend past its end,
    // stopping before the file itself.
    for (PsiElement currentElement = startElement;
         currentElement != null &&
         !(currentElement instanceof PsiFile) &&
         currentElement.getTextRange().getStartOffset() == rangeStartOffset &&
         currentElement.getTextRange().getEndOffset() <= rangeEndOffset;

         currentElement = currentElement.getParent()) {
      // The first ancestor whose end matches the range exactly is returned. For a range over a.b
      // in a.b(), the leaf a ends too early, and its ancestor a.b matches.
      if (currentElement.getTextRange().getEndOffset() == rangeEndOffset) {
        return currentElement;
      }
      lastCandidate = currentElement;
    }

    // When no exact match is found, the largest ancestor that still fits inside the range is
    // returned.
    return lastCandidate;
  }
}
