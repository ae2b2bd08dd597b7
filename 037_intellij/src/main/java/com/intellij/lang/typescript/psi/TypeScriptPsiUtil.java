/*
 * Static helpers that answer questions about TypeScript PSI: whether a declaration is ambient,
 * where its type annotation lives (stub or AST), how modules and top-level members are classified,
 * how overload chains link up, and how resolve results are narrowed. The largest path collects
 * callable signatures for a variable: calculatePossibleFunctionForVariable hands the declared type
 * to calculatePossibleFunctionForTypeElement, which dispatches on the type's kind. Named types are
 * resolved and their aliases expanded recursively, and typeof queries go back through
 * JSPsiImplUtils.calculatePossibleFunctions. One mutable set of already-expanded type elements
 * travels through all these calls so that cyclic aliases and typeof chains end. The class holds no
 * mutable state of its own, only constants.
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
   * Matches any PSI element that is a TypeScriptModule, so it can be passed to tree-walking
   * helpers that take a Condition.
   */
  public static final Condition<PsiElement> IS_TS_MODULE = Conditions.instanceOf(TypeScriptModule.class);

  /**
   * Never instantiated; every member is static.
   */
  private TypeScriptPsiUtil() {
  }

  @Nullable
  public static JSType getTypeFromDeclaration(StubBasedPsiElementBase element) {
    // Only the first type child is parsed; an element without a type annotation child yields null
    // rather than a default type.
    TypeScriptType resultType = getStubOrPsiTypeElement(element);
    return resultType == null ? null : TypeScriptTypeParser.buildTypeFromTypeScript(resultType);
  }

  @Nullable
  public static JSTypeDeclaration unparenthesizeType(@Nullable JSTypeDeclaration type) {
    // Strips any number of nested parentheses, so ((A)) gives A; a null input skips the loop and
    // comes back as null.
    while (type instanceof TypeScriptParenthesizedType) {
      type = ((TypeScriptParenthesizedType)type).getInnerType();
    }
    return type;
  }

  @Nullable
  public static PsiElement getParentSkipTypeParentheses(@NotNull JSTypeDeclaration type) {
    // Returns the first ancestor that is not a parenthesized type; for A inside ((A)) | B this is
    // the union.
    return PsiTreeUtil.skipParentsOfType(type, TypeScriptParenthesizedType.class);
  }

  @Nullable
  public static JSClass getParentClass(@Nullable PsiElement element) {
    // Looks at most two levels up: a class that directly contains the element, or a class whose
    // body is the object type that contains it.
    if (element == null) return null;
    final PsiElement parent = element.getParent();
    if (parent instanceof JSClass) {
      return (JSClass)parent;
    }
    if (parent instanceof TypeScriptObjectType) {
      PsiElement grandParent = parent.getParent();
      if (grandParent instanceof JSClass) {
        return (JSClass)grandParent;
      }
    }
    return null;
  }

  /**
   * Only attribute-list owners can be ambient. Starting at the element, each step checks for an
   * ambient marker and then jumps to the nearest enclosing class, module or file, so an outer
   * declare module makes every nested member ambient.
   */
  public static boolean isAmbientDeclaration(@Nullable PsiElement element) {
    if (element instanceof JSAttributeListOwner) {
      while (element != null && !(element instanceof JSFile)) {
        if (hasAmbientAttribute((JSAttributeListOwner)element)) {
          return true;
        }

        element = PsiTreeUtil.getParentOfType(element, JSClass.class, TypeScriptModule.class, JSFile.class);
      }
      // After the loop the element is either null or the containing JSFile, so the cast holds;
      // being inside a definition file makes every declaration ambient.
      if (element != null && TypeScriptUtil.isDefinitionFile((JSFile)element)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasAmbientAttribute(@NotNull JSAttributeListOwner element) {
    // Members such as properties and signatures are excluded first, so the checks below apply only
    // to declarations that can carry declare themselves.
    if (element instanceof JSProperty ||
        element instanceof JSRecordType.CallSignature ||
        element instanceof JSRecordType.IndexSignature) {
      // Properties cannot have ambient attributes from their containing classes/interfaces
      return false;
    }

    // A global scope augmentation counts as ambient even with no declare modifier in its attribute
    // list.
    if (element instanceof TypeScriptModule && ((TypeScriptModule)element).isGlobalScopeAugmentation()) {
      return true;
    }

    final JSAttributeList list = element.getAttributeList();
    // A missing attribute list means no modifiers at all, so the result is false.
    return list != null && list.hasModifier(JSAttributeList.ModifierType.DECLARE);
  }

  public static boolean isNamedTypeDefinition(PsiElement element) {
    // Besides classes and enum fields, import and export forms are included because each can bind
    // a name that a type reference may resolve to.
    return element instanceof JSClass ||
           element instanceof TypeScriptGenericOrMappedTypeParameter ||
           element instanceof ES6ImportExportSpecifier ||
           element instanceof ES6ImportedBinding ||
           element instanceof ES6ImportExportSpecifierAlias ||
           element instanceof TypeScriptImportStatement ||
           element instanceof TypeScriptEnumField;
  }

  public static boolean isNamedTypeContainerDefinition(PsiElement element) {
    // True for elements that can hold named types reachable by qualified names: classes, type
    // parameters, and anything isNamespaceDefinition accepts.
    return element instanceof JSClass || element instanceof TypeScriptGenericOrMappedTypeParameter || isNamespaceDefinition(element);
  }

  public static boolean isNamespaceDefinition(@Nullable PsiElement element) {
    // Covers declarations that can act as a namespace qualifier: modules, files, and the import,
    // export and default-export forms that may alias one.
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
    // Non-TypeScript elements are rejected first; an element that is neither a file nor a module
    // implementation falls through and also yields null.
    if (!DialectDetector.isTypeScript(module)) return null;

    TypeScriptExportAssignment exportAssignment = null;
    if (module instanceof PsiFileImpl) {
      // When the file has a stub, the export assignment is found in the stub tree instead of the
      // AST; only direct child stubs are searched.
      StubElement stub = ((PsiFileImpl)module).getStub();
      if (stub != null) {
        StubElement childStub = stub.findChildStubByType(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
        if (childStub != null) {
          exportAssignment = (TypeScriptExportAssignment)childStub.getPsi();
        }
      }
      else {
        // Without a stub the AST is searched, again only among the file's direct children.
        exportAssignment = ((PsiFileImpl)module).findChildByClass(TypeScriptExportAssignment.class);
      }
    }
    else if (module instanceof TypeScriptModuleImpl) {
      // For a module the same choice between stub and AST is made inside getStubOrPsiChild.
      exportAssignment = (TypeScriptExportAssignment)((TypeScriptModuleImpl)module).getStubOrPsiChild(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
    }

    return exportAssignment;
  }

  public static boolean isClassMember(JSParameter parameter) {
    // A parameter counts as a class member exactly when it is a field parameter, such as
    // constructor(private x) or constructor(readonly x).
    return isFieldParameter(parameter);
  }

  @Nullable
  public static String getNameFromIdentifierOwner(@NotNull JSNamedElement identifierOwner) {
    // A computed name takes precedence when it yields a valid name; otherwise the name comes from
    // the identifier node.
    if (identifierOwner instanceof JSComputedPropertyNameOwner) {
      String nameFromComputed = JSPsiImplUtils.getValidNameFromComputedName(((JSComputedPropertyNameOwner)identifierOwner).getComputedPropertyName());
      if (nameFromComputed != null) {
        return nameFromComputed;
      }
    }

    return getNameFromIdentifier(identifierOwner.findNameIdentifier());
  }

  @Nullable
  public static String getNameFromIdentifier(@Nullable ASTNode identifier) {
    // A reference expression is unwrapped to its first child token, which is then treated like a
    // plain identifier.
    if (identifier != null && identifier.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
      identifier = identifier.getFirstChildNode();
    }
    if (identifier == null) return null;

    // String literal names are unquoted and unescaped, so the token 'a-b' gives a-b; any other
    // token is returned as its raw text.
    if (JSTokenTypes.STRING_LITERALS.contains(identifier.getElementType())) {
      return JSStringUtil.unquoteAndUnescapeStringLiteralValue(identifier.getText());
    }
    return identifier.getText();
  }


  @Nullable
  public static TypeScriptType getStubOrPsiTypeElement(@NotNull StubBasedPsiElementBase element) {
    // Returns the first type child or null when there is none, for example on a declaration
    // without an annotation.
    return (TypeScriptType)ArrayUtil.getFirstElement(getStubOrPsiTypeElements(element));
  }

  @NotNull
  public static TypeScriptType[] getStubOrPsiTypeElements(@NotNull StubBasedPsiElementBase element) {
    // Reads from the stub when one is present and from the AST otherwise, returning every child
    // whose element type is in TYPESCRIPT_TYPES, in source order.
    TypeScriptType[] stubOrPsiChildren =
      (TypeScriptType[])element.getStubOrPsiChildren(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY);

    return stubOrPsiChildren;
  }

  @Nullable
  public static TypeScriptType getStubOrPsiTypeElement(@NotNull StubBasedPsiElementBase element, final int index) {
    final TypeScriptType[] elements = getStubOrPsiTypeElements(element);
    // An index past the end yields null, e.g. index 2 on an element with two type children; the
    // index is expected to be non-negative.
    return elements.length > index ? elements[index] : null;
  }

  @Nullable
  public static TypeScriptType getPsiTypeElement(@NotNull JSElementImpl element) {
    // Unlike getStubOrPsiTypeElement, this reads the AST children directly and never consults a
    // stub.
    return ArrayUtil.getFirstElement(
      element.getChildrenAsPsiElements(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY));
  }

  public static boolean isTopLevelContainer(@Nullable PsiElement element) {
    // Embedded content counts only when its containing file is not a JSFile; content inside a
    // JSFile is covered by the file itself.
    return element instanceof JSFile
           || element instanceof TypeScriptModule
           || (element instanceof JSEmbeddedContent && !(element.getContainingFile() instanceof JSFile));
  }

  public static boolean isTopLevelContainerMember(@NotNull PsiElement element) {
    // Only qualified named elements can be top-level members.
    if (!(element instanceof JSQualifiedNamedElement)) return false;

    // Wrappers are peeled in order: an export default directly around the element, then a var
    // statement, then an export default around that var statement. Only the remaining parent is
    // tested.
    PsiElement parent = getParentOverDefaultAssignable(element);
    if (parent instanceof JSVarStatement) {
      parent = parent.getParent();
    }
    if (parent instanceof ES6ExportDefaultAssignment) {
      parent = parent.getParent();
    }
    return isTopLevelContainer(parent);
  }

  /**
   * Stub-based counterpart of the PSI check, so it can run without loading the AST.
   */
  public static boolean isTopLevelContainerMember(@NotNull JSQualifiedObjectStubBase<?> stubElement) {
    StubElement parentStub = stubElement.getParentStub();
    // An export default wrapper is skipped first and a var statement second, the reverse of the
    // PSI version's order.
    if (parentStub != null && parentStub.getStubType() == ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT) {
      parentStub = parentStub.getParentStub();
    }
    if (parentStub != null && JSElementTypes.VAR_STATEMENTS.contains(parentStub.getStubType())) {
      parentStub = parentStub.getParentStub();
    }

    IStubElementType parentType = parentStub != null ? parentStub.getStubType() : null;
    // A member is top-level when its remaining parent stub is a TypeScript module or when no
    // parent stub remains.
    return parentType == JSStubElementTypes.TYPESCRIPT_MODULE || parentType == null;
  }

  public static PsiElement getParentOverDefaultAssignable(@NotNull PsiElement element) {
    // Skips a single export default wrapper so the declaration's real container is returned.
    PsiElement parent = element.getParent();
    if (parent instanceof ES6ExportDefaultAssignment) {
      parent = parent.getParent();
    }
    return parent;
  }

  public static boolean isAmbientModule(@NotNull TypeScriptModule module) {
    // A module is ambient when it augments the global scope or when it is external rather than
    // internal.
    return module.isGlobalScopeAugmentation() || !module.isInternal();
  }

  public static boolean isModule(PsiElement element, boolean includeInternal) {
    // A file counts as a module only when it is a CommonJS module; internal TypeScript modules
    // count only when includeInternal is set.
    if (element instanceof JSFile) {
      return ((JSFile)element).isCommonJSModule();
    }
    if (element instanceof TypeScriptModule) {
      return includeInternal || !((TypeScriptModule)element).isInternal();
    }
    return false;
  }

  public static boolean isAugmentationModule(@Nullable PsiElement element) {
    return element instanceof TypeScriptModule && ((TypeScriptModule)element).isAugmentation();
  }

  public static boolean isFromAugmentationModule(@NotNull PsiElement element) {
    // Checks only the nearest enclosing external module found by ES6PsiUtil, not outer ones.
    PsiElement externalModule = ES6PsiUtil.findExternalModule(element);
    return isAugmentationModule(externalModule);
  }

  public static boolean isAbstractElement(@NotNull JSAttributeListOwner element) {
    JSAttributeList list = element.getAttributeList();
    if (list == null) return false;

    return list.hasModifier(JSAttributeList.ModifierType.ABSTRACT);
  }

  public static boolean referencesNamedTypeContainer(@NotNull ES6ImportExportSpecifier specifier) {
    // Resolution follows aliases, so re-exports are traced to their targets.
    ResolveResult[] results = specifier.resolveOverAliases();

    // A specifier that resolves to nothing yields true and is treated like a container; otherwise
    // one container target among the results is enough.
    if (results.length == 0) return true;

    for (ResolveResult result : results) {
      final PsiElement element = result.getElement();

      if (isNamedTypeContainerDefinition(element)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctionForVariable(@NotNull JSFieldVariable element,
                                                                                          @Nullable final PsiElement methodExpression,
                                                                                          @Nullable Set<PsiElement> processedElements) {
    // Signatures come only from the declared type element; a variable without one yields an empty
    // collection from the dispatcher.
    return calculatePossibleFunctionForTypeElement(element.getTypeElement(), methodExpression, processedElements);
  }

  @NotNull
  private static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctionForTypeElement(@Nullable PsiElement typeElement,
                                                                                               @Nullable final PsiElement methodExpression,
                                                                                               @Nullable Set<PsiElement> processedElements) {
    // A type element already in the processed set yields no signatures; this is what stops cyclic
    // aliases and typeof chains.
    if (processedElements != null && processedElements.contains(typeElement)) {
      return ContainerUtil.emptyList();
    }

    // The call site is the method expression itself when it is a call, otherwise its parent; a
    // null method expression gives no call site.
    PsiElement callExpressionCandidate =
      methodExpression instanceof JSCallExpression ? methodExpression :
      methodExpression == null ? null :
      methodExpression.getParent();


    // A new expression selects construct signatures; every other call site selects plain call
    // signatures.
    final boolean hasNew = callExpressionCandidate instanceof JSNewExpression;

    if (typeElement instanceof TypeScriptSingleType) {
      return getSignaturesForSingleType((TypeScriptSingleType)typeElement, hasNew, methodExpression, processedElements);
    }
    else if (typeElement instanceof JSFunction) {
      // A function type is itself the only signature, paired with an empty substitutor because no
      // type arguments apply.
      return ContainerUtil.newArrayList(new JSFunctionWithSubstitutor((JSFunctionItem)typeElement, JSTypeSubstitutor.EMPTY));
    }
    else if (typeElement instanceof TypeScriptObjectType) {
      return getCallSignatures((TypeScriptObjectType)typeElement, hasNew);
    }
    else if (typeElement instanceof TypeScriptTypeofType) {
      String refExpression = ((TypeScriptTypeofType)typeElement).getReferenceText();
      // A typeof with empty reference text cannot be resolved, so it contributes nothing.
      if (StringUtil.isEmpty(refExpression)) return ContainerUtil.emptyList();

      Collection<? extends PsiElement> elements = TypeScriptTypeOfJSTypeImpl.getTypeOfResultElements(typeElement, refExpression);
      // The set is created here on the first typeof and records each typeof, so the lambda below
      // shares it with every nested calculation.
      if (processedElements == null) {
        processedElements = ContainerUtil.newTroveSet();
      }
      processedElements.add(typeElement);

      Set<PsiElement> finalProcessedElements = processedElements;
      // Every element the typeof resolves to contributes its own signatures, and the results are
      // flattened into one list.
      return elements.stream()
                       .flatMap(el-> JSPsiImplUtils.calculatePossibleFunctions(el, methodExpression, finalProcessedElements).stream())
                       .collect(Collectors.toList());
    }
    // Any other type kind, or a null type element, contributes no signatures.
    return ContainerUtil.emptyList();
  }

  @NotNull
  private static Collection<JSFunctionWithSubstitutor> getSignaturesForSingleType(@NotNull TypeScriptSingleType singleType, boolean isNewExpression,
                                                                                  @Nullable PsiElement methodExpression,
                                                                                  @Nullable Set<PsiElement> processedElements) {
    // A missing type argument list is treated as zero arguments, so no substitution is applied
    // later.
    TypeScriptTypeArgumentList typeArgumentsList = singleType.getTypeArguments();
    JSTypeDeclaration[] typeArguments =
      typeArgumentsList == null ? JSTypeDeclaration.EMPTY_ARRAY : typeArgumentsList.getTypeArguments();

    List<JSType> genericArguments = TypeScriptGenericTypesEvaluator.getTypeArgumentsForDeclarations(typeArguments, null);
    String qualifiedTypeName = singleType.getQualifiedTypeName();
    // A type with no qualified name cannot be resolved and yields nothing.
    if (qualifiedTypeName == null) return ContainerUtil.emptyList();

    final JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(qualifiedTypeName, singleType);
    if (!result.hasElements()) {
      return ContainerUtil.emptyList();
    }

    Collection<JSFunctionWithSubstitutor> allSignatures = ContainerUtil.newArrayList();

    // One name can resolve to several declarations, such as merged interfaces; the signatures of
    // all of them are gathered together.
    for (PsiElement element : result.getElements()) {
      Collection<JSFunctionWithSubstitutor> signatures = ContainerUtil.emptyList();
      
      if (element instanceof TypeScriptTypeAlias) {
        JSTypeDeclaration typeDeclaration = ((TypeScriptTypeAlias)element).getTypeDeclaration();
        if (typeDeclaration != null) {
          if (processedElements == null) {
            // The set is created lazily and then reused by later loop iterations, because the
            // parameter itself is reassigned.
            processedElements = ContainerUtil.newTroveSet();
          }
          // The referencing type is recorded, not the alias, so a cyclic chain such as type F = G;
          // type G = F reaches a reference already in the set and stops at the check in
          // calculatePossibleFunctionForTypeElement.
          processedElements.add(singleType);

          signatures =
            calculatePossibleFunctionForTypeElement(typeDeclaration, methodExpression, processedElements);
        } else {
          signatures = ContainerUtil.emptyList();
        }
      } else if (element instanceof TypeScriptInterface) {
        // Resolved elements that are neither aliases nor interfaces keep the empty signature list.
        signatures = getCallSignatures((TypeScriptInterface)element, isNewExpression);
      }

      // With explicit type arguments on a generic declaration, each signature's substitutor is
      // combined with one mapping the declaration's parameters to those arguments; for F<string>
      // with F<T> this adds T to string.
      if (!genericArguments.isEmpty() && element instanceof TypeScriptTypeParameterListOwner) {
        final JSTypeSubstitutor argumentsSubstitutor =
          TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(((TypeScriptTypeParameterListOwner)element), genericArguments);

        for (JSFunctionWithSubstitutor signature : signatures) {
          JSTypeSubstitutor substitutor = JSTypeSubstitutor.combine(signature.myTypeSubstitutor, argumentsSubstitutor);
          allSignatures.add(new JSFunctionWithSubstitutor(signature.myFunctionItem, substitutor));
        }
      }
      else {
        // Without type arguments, or when the element has no type parameters, signatures are kept
        // as they are.
        allSignatures.addAll(signatures);
      }
    }

    return allSignatures;
  }

  @NotNull
  public static Collection<JSFunctionWithSubstitutor> getCallSignatures(@NotNull TypeScriptInterface interfaceToProcess, boolean isNew) {
    final ArrayList<JSFunctionWithSubstitutor> result = ContainerUtil.newArrayList();
    // Walks the interface and the classes in its hierarchy; each class's call signatures are
    // paired with the substitutor supplied for that class, so inherited generic signatures see the
    // right type arguments.
    JSClassUtils.processClassesInHierarchy(interfaceToProcess, true, new TypeScriptUtil.JSClassHierarchyProcessor() {
      @Override
      public boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements) {
        final List<JSFunctionItem> interfaceSignatures = TypeScriptPsiUtil.getCallSignatures(aClass.getMembers(), isNew);
        result.addAll(ContainerUtil.map(interfaceSignatures, signature -> new JSFunctionWithSubstitutor((JSFunctionItem)signature, typeSubstitutor)));
        return true;
      }
    });

    return result;
  }

  @NotNull
  private static List<JSFunctionWithSubstitutor> getCallSignatures(@NotNull TypeScriptObjectType type, boolean isNew) {
    // Object type literals have no hierarchy, so their members are filtered directly and wrapped
    // by TO_FUNCTION_WITH_SUBSTITUTOR.
    return getCallSignatures(Arrays.asList(type.getTypeMembers()), isNew).stream()
      .map(JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR).collect(Collectors.toList());
  }

  @NotNull
  private static List<JSFunctionItem> getCallSignatures(@NotNull Iterable<? extends JSElement> members, boolean isNew) {
    List<JSFunctionItem> result = ContainerUtil.newSmartList();
    for (JSElement element : members) {
      if (element instanceof TypeScriptCallSignature) {
        final TypeScriptCallSignature callSignature = (TypeScriptCallSignature)element;
        // A signature is kept only when its constructor flag equals isNew: new (x): T is kept for
        // new expressions and (x): T for plain calls.
        if (callSignature.isConstructor() == isNew) {
          result.add(callSignature);
        }
      }
    }

    return result;
  }

  public static boolean isFieldParameter(@NotNull JSParameter parameter) {
    JSAttributeList attributeList = parameter.getAttributeList();
    // A parameter becomes a field when it has an explicit access modifier or readonly; a plain
    // parameter has neither and yields false.
    return attributeList != null
           && (attributeList.getExplicitAccessType() != null || attributeList.hasModifier(JSAttributeList.ModifierType.READONLY));
  }

  private static final String THIS_NAME = "this";

  public static boolean isThisParameter(@NotNull JSParameterItem parameter) {
    // Compares only the name, so any parameter named this qualifies wherever it appears.
    return THIS_NAME.equals(parameter.getName());
  }

  @Nullable
  public static JSType getThisParameterType(@NotNull JSFunction function) {
    // Only TypeScript parameter lists are checked, and only the first raw parameter, where a this
    // parameter is written; f(this: Window, x) gives the type of Window.
    JSParameterList parameterList = function.getParameterList();
    if (parameterList instanceof TypeScriptParameterListImpl) {
      JSParameter[] parameters = ((TypeScriptParameterListImpl)parameterList).getRawParameters();
      if (parameters.length > 0) {
        JSParameter parameter = parameters[0];
        if (isThisParameter(parameter)) {
          return parameter.getType();
        }
      }
    }
    return null;
  }

  @NotNull
  public static TypeScriptFunction getLastOverload(@NotNull TypeScriptFunction function) {
    TypeScriptFunction tsFunction = function;
    TypeScriptFunction prev = null;

    // A non-overload function is its own last overload.
    if (!function.isOverloadDeclaration()) return function;

    // Follows the next-overload links to the end of the chain; the loop runs at least once, so
    // prev is never null, and the last link may be the implementation or the last declaration.
    while (tsFunction != null) {
      prev = tsFunction;
      tsFunction = tsFunction.getNextOverloadOrImplementation();
    }

    return prev;
  }

  @NotNull
  public static Collection<? extends JSFunctionItem> getAllOverloadSignatures(@NotNull TypeScriptFunction functionItem) {
    // A linked hash set keeps declaration order and drops the input function when it appears again
    // among its overloads.
    Collection<JSFunctionItem> result = ContainerUtil.newLinkedHashSet();
    final boolean isOverloadImpl = functionItem.isOverloadImplementation();

    // An implementation is not a signature, so it is added only when the input is a declaration.
    if (!isOverloadImpl) {
      result.add(functionItem);
    }

    result.addAll(getAllOverloadsWithImplementation(functionItem));
    // The implementation is removed at the end, so the result holds declarations only, e.g. two
    // declarations and one body give two signatures.
    TypeScriptFunction implementation = isOverloadImpl ? functionItem : getOverloadImplementation(functionItem);
    if (implementation != null) {
      result.remove(implementation);
    }

    return result;
  }

  @Nullable
  public static TypeScriptFunction getOverloadImplementation(@NotNull TypeScriptFunction function) {
    TypeScriptFunction overload = getLastOverload(function);
    // Yields the chain's last element only when it differs from the input and is an
    // implementation; a chain of bare declarations gives null.
    return overload != function && overload.isOverloadImplementation() ? overload : null;
  }

  public static Collection<TypeScriptFunction> getAllOverloadsWithImplementation(@NotNull TypeScriptFunction function) {
    final JSClass containingClass = JSUtils.getMemberContainingClass(function);
    final String name = function.getName();
    // Inside an interface-like class, overloads are found by name and kind, with the name
    // constructor selecting constructor functions, and only functions with the same static flag
    // count.
    if(name != null && containingClass instanceof TypeScriptInterfaceClass) {
      JSFunction.FunctionKind kind = "constructor".equals(name)? JSFunction.FunctionKind.CONSTRUCTOR : JSFunction.FunctionKind.SIMPLE;
      final TypeScriptFunction[] functions = ((TypeScriptInterfaceClass)containingClass).findFunctionsByNameAndKind(name, kind);
      final boolean isStatic = JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.STATIC);
      // Collecting into a set drops duplicates; the resulting order is unspecified.
      final Set<TypeScriptFunction> result = Arrays.stream(functions)
        .filter(f -> JSPsiImplUtils.hasModifier(f, JSAttributeList.ModifierType.STATIC) == isStatic)
        .collect(Collectors.toSet());

      result.remove(function);
      return result;
    }

    TypeScriptFunction overload = getLastOverload(function);
    // Outside such classes the chain is used: its last element, unless that is the input itself,
    // plus that element's overload declarations, with the input removed.
    Set<TypeScriptFunction> result = overload == function ? ContainerUtil.newLinkedHashSet() : ContainerUtil.newLinkedHashSet(overload);
    result.addAll(overload.getOverloadDeclarations());
    result.remove(function);
    return result;
  }

  public static ResolveResult[] chooseOverload(@NotNull ResolveResult[] resolveResults) {
    // Sorts the caller's array in place, putting functions before other results.
    Arrays.sort(resolveResults, TypeScriptSignatureChooser.FUNCTIONS_FIRST_RESOLVE_RESULT);

    ResolveResult resultWithLiteralArguments = null;

    search:
    for (ResolveResult result : resolveResults) {
      if (result.isValidResult()) {
        PsiElement element = result.getElement();
        if (element instanceof TypeScriptFunction) {
          for (JSParameterListElement listElement : ((TypeScriptFunction)element).getParameters()) {
            if (listElement.getTypeElement() instanceof TypeScriptStringLiteralType) {
              resultWithLiteralArguments = result;
              break search;
            }
          }
        }
      }
    }

    // When no literal overload is found, the first result after sorting is used; the answer always
    // has exactly one entry.
    ResolveResult result = resultWithLiteralArguments != null ? resultWithLiteralArguments : ArrayUtil.getFirstElement(resolveResults);
    return new ResolveResult[]{result};
  }

  public static ResolveResult[] removeDuplicates(@NotNull ResolveResult[] resolveResults, @Nullable PsiElement place) {
    // Results longer than twenty entries are returned unchanged without further inspection.
    if (resolveResults.length > 20) return resolveResults;

    // Only non-TypeScript places with at least two results are narrowed; TypeScript places keep
    // every result.
    if (place == null || DialectDetector.isTypeScript(place) || resolveResults.length <= 1) return resolveResults;
    if (!elementsCanBeMerged(resolveResults)) return resolveResults;

    JSCoreLibraryElementsCollector<ResolveResult> collector = new JSCoreLibraryElementsCollector<>();
    ArrayList<ResolveResult> newResult = ContainerUtil.newArrayList();

    // Results outside core libraries are kept in their original order; library results are handed
    // to the collector.
    for (ResolveResult result : resolveResults) {
      PsiElement element = result.getElement();

      if (collector.isLibraryElement(element)) {
        collector.addElement(element, result);
      }
      else {
        newResult.add(result);
      }
    }

    Collection<ResolveResult> values = collector.getValues();
    // Library results the collector keeps are appended after the others, still in their original
    // relative order; for [lib1, user, lib2] where the collector keeps lib1, the output is [user,
    // lib1].
    for (ResolveResult result : resolveResults) {
      if (values.contains(result)) {
        newResult.add(result);
      }
    }

    return newResult.toArray(ResolveResult.EMPTY_ARRAY);
  }

  /**
   * Returns true if we can merge all results in one list of results.
   */
  public static boolean elementsCanBeMerged(@NotNull ResolveResult[] resolveResults) {
    // Any invalid result, or any element other than a TypeScript function, variable or field,
    // blocks merging; an empty array gives true.
    for (ResolveResult result : resolveResults) {
      if (!result.isValidResult()) {
        return false;
      }

      PsiElement element = result.getElement();
      if (!(element instanceof TypeScriptFunction) && !(element instanceof TypeScriptVariable) && !(element instanceof TypeScriptField)) {
        return false;
      }
    }
    return true;
  }

  public static boolean isImplementationAndOverloadFunction(PsiElement _element, PsiElement resolvedElement) {
    // True when the first element is an overload implementation and the resolved element is one of
    // its overload declarations.
    if (_element instanceof TypeScriptFunction && resolvedElement instanceof TypeScriptFunction) {
      TypeScriptFunction function = ((TypeScriptFunction)_element);
      TypeScriptFunction resolvedFunction = ((TypeScriptFunction)resolvedElement);
      if (resolvedFunction.isOverloadDeclaration() &&
          function.isOverloadImplementation() &&
          function.getOverloadDeclarations().contains(resolvedFunction)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public static String getMemberName(@NotNull JSComputedPropertyNameOwner function) {
    // Falls back to the computed name without brackets, then unquotes it, so ["foo"] gives foo;
    // with neither name the result is the empty string.
    String name = function.getName();
    if (name == null) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(function);
    }
    return name == null ? "" : JSStringUtil.unquoteAndUnescapeString(name);
  }

  public static boolean isLiteralModuleAugmentationName(@Nullable PsiElement element) {
    // True for a string literal that is the name of its enclosing module, as in declare module
    // "x".
    if (element instanceof JSLiteralExpression) {
      PsiElement parent = element.getParent();
      if (parent instanceof TypeScriptModule && element.isEquivalentTo(((TypeScriptModule)parent).getNameIdentifier())) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public static TypeScriptTypeParameter[] getTypeParametersForOwner(@Nullable PsiElement sourceElement) {
    // Non-owners and owners without a type parameter list both give an empty array, never null.
    if (!(sourceElement instanceof TypeScriptTypeParameterListOwner)) {
      return TypeScriptTypeParameter.EMPTY_ARRAY;
    }
    TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)sourceElement).getTypeParameterList();
    TypeScriptTypeParameter[] parameters = list == null ? TypeScriptTypeParameter.EMPTY_ARRAY : list.getTypeParameters();
    return parameters;
  }

  @NotNull
  public static JSTypeDeclaration[] getNewExpressionTypeArguments(@NotNull PsiElement expression) {
    // Only TypeScript new expressions carry type arguments; a missing argument list gives an empty
    // array.
    if (expression instanceof TypeScriptNewExpression) {
      final TypeScriptNewExpression newExpression = (TypeScriptNewExpression)expression;

      TypeScriptTypeArgumentList arguments = newExpression.getTypeArguments();
      JSTypeDeclaration[] declarations = arguments == null ? JSTypeDeclaration.EMPTY_ARRAY : arguments.getTypeArguments();
      return declarations;
    }
    return JSTypeDeclaration.EMPTY_ARRAY;
  }

  @NotNull
  public static JSTypeDeclaration[] getNestedTypeArguments(@Nullable PsiElement parentExpression) {
    // New expressions are handled by getNewExpressionTypeArguments; other expressions use a type
    // argument list found among their direct children.
    if (parentExpression instanceof TypeScriptNewExpression) {
      return getNewExpressionTypeArguments(parentExpression);
    }

    final TypeScriptTypeArgumentList list = PsiTreeUtil.getChildOfType(parentExpression, TypeScriptTypeArgumentList.class);
    if (list != null) {
      return list.getTypeArguments();
    }
    return JSTypeDeclaration.EMPTY_ARRAY;
  }

  public static boolean isTsIndexerType(@Nullable PsiElement element) {
    // True only when the element's parent is the type used as the key type of an index signature,
    // as in [key: string]: T.
    if (element == null) { return false; }

    PsiElement parent = element.getParent();
    if (!(parent instanceof TypeScriptType)) { return false; }

    final PsiElement pp = parent.getParent();

    if (pp instanceof TypeScriptIndexSignature &&
        ((TypeScriptIndexSignature)pp).getParameterType() == parent) {
      return true;
    }

    return false;
  }

  public static boolean isObjectBuiltInTypeProperty(JSRecordType.TypeMember member) {
    JSRecordType.MemberSource source = member.getMemberSource();
    // A member with no source element is a built-in property only when it is a composite whose
    // every part is one; a composite with no parts therefore gives true.
    if (source.isEmpty()) {
      if (member instanceof JSCompositeFunctionPropertySignatureImpl) {
        for (JSRecordType.TypeMember mem : ((JSCompositeFunctionPropertySignatureImpl)member).getMembers()) {
          if (!isObjectBuiltInTypeProperty(mem)) {
            return false;
          }
        }
        return true;
      }
      return false;
    }

    // A member with a source counts only when that source sits in an interface whose qualified
    // name is Object.
    PsiElement parent = JSUtils.getMemberContainingClass(source.getSingleElement());
    return parent instanceof TypeScriptInterface && "Object".equals(((TypeScriptInterface)parent).getQualifiedName());
  }

  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static TypeScriptType getParentTypeViaUnionsAndIntersections(@Nullable TypeScriptType type, boolean allowIntersections) {
    // Climbs through parentheses and unions, and through intersections only when allowed; for A in
    // (A | B) & C without intersections it stops at A | B.
    if (type == null) return null;
    PsiElement parent = getParentSkipTypeParentheses(type);
    if (parent instanceof TypeScriptUnionOrIntersectionType &&
        (allowIntersections || ((TypeScriptUnionOrIntersectionType)parent).isUnionType())) {
      return getParentTypeViaUnionsAndIntersections((TypeScriptType)parent, allowIntersections);
    }
    return type;
  }

  public static boolean returnTypeAnnotationForbidden(@NotNull JSElement node) {
    // Setters and constructors may not declare a return type; any other node gives false.
    JSFunction function = node instanceof JSFunction ? (JSFunction)node : null;
    return function != null && (function.getKind() == JSFunction.FunctionKind.SETTER || function.isConstructor());
  }

  @Nullable
  public static PsiElement getPsiElementByRange(@NotNull PsiFile psiFile, TextRange range) {
    // Starts from the leaf at the range start and climbs while each ancestor starts at the same
    // offset and ends within the range.
    PsiElement element = psiFile.findElementAt(range.getStartOffset());
    if (element == null) return null;

    PsiElement result = element;
    while (element != null && !(element instanceof PsiFile) && element.getTextRange().getStartOffset() == range.getStartOffset() &&
        element.getTextRange().getEndOffset() <= range.getEndOffset()) {
      // An ancestor ending exactly at the range end is returned at once; otherwise the largest
      // ancestor that fits is kept, and the climb stops below the file.
      if (element.getTextRange().getEndOffset() == range.getEndOffset()) {
        return element;
      }
      result = element;
      element = element.getParent();
    }

    return result;
  }
}
