/*
 * Adds TypeScript-specific semantic checks on top of the typed JavaScript annotating visitor. As
 * the PSI tree is walked, the overridden visit and check hooks report errors, info highlights and
 * quick fixes for TypeScript rules: modifier mixing, unimplemented or incompatible members,
 * overrides, accessor access types, index and rest parameter types, ambient declarations, type
 * predicates and parameter order. Problems go through myProblemReporter, which is built from a
 * checker provider cached in the annotation session under PROVIDER_KEY, so one provider serves
 * every element of a session. Many overrides add their checks and then call the superclass visit
 * so the base JavaScript checks still run; this visitor also issues semantic highlighting for
 * signatures, type parameters, entity names and import identifiers.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.highlighting.TypeScriptHighlighter;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.DuplicatesCheckUtil;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.javascript.validation.JSConstructorChecker;
import com.intellij.lang.javascript.validation.TypedJSAnnotatingVisitor;
import com.intellij.lang.typescript.inspections.TypeScriptSmartCastInspection;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAnnotatingVisitor extends TypedJSAnnotatingVisitor {
  /**
   * Session user-data key for the checker provider; createProblemReporter fills it on first use so
   * later reporters in the same annotation session reuse the same provider.
   */
  public static final Key<TypeScriptAnnotatorCheckerProvider> PROVIDER_KEY = Key.create("Annotator.Checker.Provider");

  public TypeScriptAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    super(psiElement, holder);
  }

  @NotNull
  @Override
  protected JSConstructorChecker createConstructorChecker() {
    // Supplies the TypeScript constructor checker, handing it this visitor's problem reporter so
    // its findings go to the same holder.
    return new TypescriptConstructorChecker(myProblemReporter);
  }

  @NotNull
  @Override
  protected JSAnnotatorProblemReporter createProblemReporter(PsiElement context) {
    // The provider is looked up in the current annotation session first; only when it is absent is
    // it computed from the context element and stored, so later elements in the session get the
    // first element's provider even if their own context would differ.
    final AnnotationSession annotationSession = myHolder.getCurrentAnnotationSession();
    TypeScriptAnnotatorCheckerProvider provider = annotationSession.getUserData(PROVIDER_KEY);
    if (provider == null) {
      provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(context);
      annotationSession.putUserData(PROVIDER_KEY, provider);
    }

    // The provider decides which reporter to use, bound to this visitor's holder.
    JSAnnotatorProblemReporter ret = provider.getProblemReporter(myHolder);
    return ret;
  }

  @Override
  public void visitJSClass(JSClass jsClass) {
    // Base class checks run first; the loop below then adds the check that accessibility keywords
    // are not mixed with members whose attribute list reports hasPrivateSharp.
    super.visitJSClass(jsClass);

    for (Object classMember : jsClass.getMembers()) {
      if (classMember instanceof JSAttributeListOwner) {
        JSAttributeList list = ((JSAttributeListOwner)classMember).getAttributeList();
        if (list != null && list.hasPrivateSharp()) {
          // Each private, protected or public keyword among the modifier children is flagged
          // separately, so a member carrying two such keywords gets two errors, one on each
          // keyword node.
          for (ASTNode child : list.getNode().getChildren(JSAttributeListImpl.ourModifiersTypeSet)) {
            IElementType elementType = child.getElementType();
            if (elementType == JSTokenTypes.PRIVATE_KEYWORD ||
                elementType == JSTokenTypes.PROTECTED_KEYWORD ||
                elementType == JSTokenTypes.PUBLIC_KEYWORD) {
              myHolder.createErrorAnnotation(child, JSBundle.message("typescript.private.field.modifiers.mix"));
            }
          }
        }
      }
    }
  }

  @Override
  public void visitComment(PsiComment comment) {
    super.visitComment(comment);
    final ASTNode node = comment.getNode();
    // Only end-of-line comments directly under the file whose text starts with three slashes are
    // treated as reference directives; the same comment shape nested inside a function or class is
    // ignored here.
    if (node.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT && comment.getParent() instanceof JSFile &&
        StringUtil.startsWith(node.getChars(), "///")) {
      // Unresolved references inside the directive are reported as errors first; the path
      // validator then checks the referenced paths, told through its last argument whether type
      // errors are not being skipped for this context.
      checkReferences(comment, ProblemHighlightType.ERROR);

      JSFixFactory.getInstance().typeScriptReferencePathValidator().checkReferences(comment, myHolder, !skipTypeChecking(comment));
    }
  }

  @Override
  protected boolean checkReferences(@NotNull PsiElement element) {
    // Literal names used for module augmentation and the argument of a dynamic import call are
    // excluded from reference checking by returning false, without delegating to the superclass.
    if (TypeScriptPsiUtil.isLiteralModuleAugmentationName(element) || element.getParent() instanceof ES6ImportCall) {
      return false;
    }

    return super.checkReferences(element);
  }

  @Override
  public void visitJSReferenceExpression(JSReferenceExpression node) {
    // When the smart-cast inspection is on, a reference whose type was narrowed by a type guard
    // gets an info annotation showing the narrowed type in presentable form, coloured with the
    // type-guard attribute; the normal reference checks still run afterwards.
    if (isSmartCastInspectionEnabled(node)) {
      JSType typeFromGuard = JSTypeGuardUtil.getTypeIfAffectedByTypeGuard(node);
      if (typeFromGuard != null)
        myHolder.createInfoAnnotation(node, "Narrowed to '" + typeFromGuard.getTypeText(JSType.TypeTextFormat.PRESENTABLE) + "'")
          .setTextAttributes(TypeScriptHighlighter.TS_TYPE_GUARD);
    }

    super.visitJSReferenceExpression(node);
  }

  /**
   * Public helper that checks the current project inspection profile for the smart-cast inspection
   * on the node's file. The display key is found by the inspection's short name; when none is
   * found, one is created with the short name as both id and display name before the profile is
   * asked.
   */
  public static boolean isSmartCastInspectionEnabled(JSReferenceExpression node) {
    final Project project = node.getProject();
    final InspectionProjectProfileManager profileManager = InspectionProjectProfileManager.getInstance(project);
    final InspectionProfile currentProfile = profileManager.getCurrentProfile();

    final String shortName = JSInspection.calcShortNameFromClass(TypeScriptSmartCastInspection.class);
    HighlightDisplayKey key = HighlightDisplayKey.find(shortName);
    if (key == null) key = new HighlightDisplayKey(shortName, shortName);

    return currentProfile.isToolEnabled(key, node.getContainingFile());
  }

  @Override
  protected void checkImplementedMethods(@NotNull JSClass jsClass, JSAnnotatingVisitor.ErrorReportingClient errorReportingClient) {
    // Each entry pairs member info with the class or interface it comes from; an empty map means
    // nothing to report, so the fixes below are never created.
    final Map<TypeScriptMemberInfo,JSClass> members = TypeScriptUtil.getMemberInfos(jsClass, false);
    if (members.isEmpty()) {
      return;
    }

    final boolean isAbstract = TypeScriptPsiUtil.isAbstractElement(jsClass);

    // The three fixes are created once per class and shared by every problem registered in the
    // loop.
    LocalQuickFix implementAllFix = JSFixFactory.getInstance().typeScriptImplementMembersFix(jsClass, false);
    LocalQuickFix implementRequiredOnlyFix = JSFixFactory.getInstance().typeScriptImplementMembersFix(jsClass, true);
    LocalQuickFix implementAbstractFix = JSFixFactory.getInstance().typeScriptImplementMembersAbstractFix(jsClass);

    final Set<String> processed = new HashSet<String>(members.size());
    // The required-only fix is offered only when the lookup with true returns a different number
    // of entries than the lookup with false, meaning the two variants of the implement fix would
    // differ.
    final boolean hasOptionalMembers = TypeScriptUtil.getMemberInfos(jsClass, true).size() != members.size();
    for (Map.Entry<TypeScriptMemberInfo, JSClass> entry : members.entrySet()) {
      final JSClass containerClass = entry.getValue();
      final TypeScriptMemberInfo memberInfo = entry.getKey();
      // An incompatible member is reported on the class's own member identifier when
      // reportMemberIncompatible can find it; if that fails, it falls through and is reported on
      // the class like a missing member.
      if (memberInfo.getKind() == TypeScriptMemberInfo.Kind.INCOMPATIBLE && reportMemberIncompatible(jsClass, memberInfo, containerClass)) {
        continue;
      }

      final String message = getErrorMessageForNotImplementedError(jsClass, containerClass, memberInfo);
      assert message != null;
      // Problems are deduplicated by message text, so two entries that produce the same wording,
      // for example the same member name from the same interface through two paths, yield one
      // error.
      if (!processed.add(message)) {
        continue;
      }

      // The report anchor falls back from the class name, to the class keyword for classes without
      // a name, to the first child, so some element is always available to register on.
      PsiElement reportElement = jsClass.getNameIdentifier();
      if (reportElement == null) {
        ASTNode classNode = jsClass.getNode().findChildByType(JSTokenTypes.CLASS_KEYWORD);
        if (classNode != null) {
          reportElement = classNode.getPsi();
        }
      }

      if (reportElement == null) {
        reportElement = jsClass.getFirstChild();
      }

      // Incompatible members get no fixes; otherwise implement-all is always offered, plus
      // required-only and make-abstract when applicable. Example: an abstract class with optional
      // interface members gets all three fixes.
      final boolean isIncompatibleOverload = memberInfo.getKind() == TypeScriptMemberInfo.Kind.INCOMPATIBLE;
      LocalQuickFix[] fixes = isIncompatibleOverload ? LocalQuickFix.EMPTY_ARRAY : new LocalQuickFix[]{implementAllFix};
      if (!isIncompatibleOverload) {
        if (hasOptionalMembers) fixes = ArrayUtil.append(fixes, implementRequiredOnlyFix);
        if (isAbstract) fixes = ArrayUtil.append(fixes, implementAbstractFix);
      }
      myProblemReporter.registerProblem(reportElement, message, ProblemHighlightType.GENERIC_ERROR, null, fixes);
    }
  }

  /**
   * Returns true only when exactly one member of the class carries the name and it has a name
   * identifier; with overloads or several same-named members it returns false so the caller
   * reports on the class instead.
   */
  private boolean reportMemberIncompatible(@NotNull JSClass jsClass, TypeScriptMemberInfo memberInfo, JSClass containerClass) {
    final JSElement element = memberInfo.getElement();
    final String name = element.getName();
    if (name == null) {
      return false;
    }

    final Collection<? extends JSElement> members = jsClass.findMembersByName(name);
    if (members.size() == 1) {
      final JSElement jsElement = ContainerUtil.getFirstItem(members);
      if (jsElement instanceof JSNamedElement) {
        final PsiElement identifier = ((JSNamedElement) jsElement).getNameIdentifier();
        if (identifier != null) {
          final String message = getErrorMessageForNotImplementedError(jsClass, containerClass, memberInfo);
          myProblemReporter.registerProblem(identifier, message, ProblemHighlightType.GENERIC_ERROR, null, LocalQuickFix.EMPTY_ARRAY);
          return true;
        }
      }
    }

    return false;
  }

  @Nullable
  private static String getErrorMessageForNotImplementedError(@NotNull JSClass jsClass, @NotNull JSClass containerClass, @NotNull TypeScriptMemberInfo info) {
    final String interfaceName = containerClass.getName();

    final JSElement memberToImplement = info.getElement();
    if (info.getKind() == TypeScriptMemberInfo.Kind.INCOMPATIBLE) {
      final String keyIncompatible =
        memberToImplement instanceof JSFunction ? "javascript.validation.message.class.method.incompatible" :
        "javascript.validation.message.class.property.incompatible";
      return JSBundle.message(keyIncompatible, memberToImplement.getName(), jsClass.getName(), interfaceName);
    }

    boolean isFunction = TypeScriptUtil.isTypeScriptMethod(memberToImplement);
    boolean isFunctionOrProperty = isFunction || TypeScriptUtil.isTypeScriptProperty(memberToImplement);

    // An implicit local element that is not a method falls into the property wording because
    // isFunction is false for it.
    if (isFunctionOrProperty || memberToImplement instanceof JSLocalImplicitElementImpl) {
      String key = getMessageIdForNotImplementedError(containerClass, isFunction);
      return JSBundle.message(key, memberToImplement.getName(), interfaceName);
    }
    else if (memberToImplement instanceof TypeScriptCallSignature) {
      return JSBundle.message("javascript.validation.message.interface.call.signature.not.implemented", interfaceName);
    }
    else if (memberToImplement instanceof TypeScriptIndexSignature) {
      return JSBundle.message("javascript.validation.message.interface.index.signature.not.implemented", interfaceName);
    }

    return null;
  }

  @NotNull
  private static String getMessageIdForNotImplementedError(@NotNull JSClass containerClass, boolean isFunction) {
    if (isFunction) {
      return containerClass instanceof TypeScriptClass
             ? "javascript.validation.message.class.method.not.implemented"
             : "javascript.validation.message.interface.method.not.implemented";
    }
    return containerClass instanceof TypeScriptClass
           ? "javascript.validation.message.class.property.not.implemented"
           : "javascript.validation.message.interface.property.not.implemented";
  }

  @Override
  protected void checkSetterReturnType(@NotNull JSFunction setFun) {
    // Any explicit return type annotation on a setter is an error, whatever the type written, and
    // the error sits on the type annotation.
    final PsiElement typeElement = setFun.getReturnTypeElement();
    if (typeElement != null) {
      myProblemReporter.registerGenericError(typeElement, JSBundle.message("javascript.validation.message.class.setter.cannot.have.return.type"));
    }
  }

  @Override
  protected void validateSetter(@NotNull JSFunction setFun, @NotNull JSFunction getFun, JSParameterListElement param, JSType paramType, JSType getType) {
    // Only access-type agreement with the getter is checked here; the parameter and the types
    // passed in are not used by this override.
    checkAccessorAccessTypeMatch(setFun, getFun, "typescript.validation.message.getter.and.setter.must.have.same.access.type");
  }

  @Override
  protected void validateGetter(@NotNull JSFunction getFun, @Nullable JSFunction setFun, JSType type) {
    // A getter without a matching setter has nothing to compare against, so no access-type check
    // is made.
    if (setFun != null) {
      checkAccessorAccessTypeMatch(getFun, setFun, "typescript.validation.message.getter.and.setter.must.have.same.access.type");
    }
  }

  @Override
  public void visitTypeScriptIndexSignature(TypeScriptIndexSignature signature) {
    JSSemanticHighlightingUtil.highlight(signature, myHighlighter, myHolder);

    // An index signature without a parameter name is not checked at all; with a name but no type,
    // the error goes on the name.
    final PsiElement paramName = signature.getParameterNameElement();
    final JSTypeDeclaration paramType = signature.getParameterType();
    if (paramName != null) {
      if (paramType == null) {
        myProblemReporter.registerGenericError(paramName, JSBundle.message("javascript.validation.message.index.no.type"));
      }
      else {
        JSSemanticHighlightingUtil.highlight(signature, myHighlighter, myHolder);
        JSType indexType = paramType.getJSType();

        // The declared index type is accepted when it relates to string, number or symbol;
        // otherwise the error is placed on the type annotation.
        if (!isValidIndexerType(indexType)) {
          myProblemReporter.registerGenericError(paramType, JSBundle.message("javascript.validation.message.index.wrong.type"));
        }
      }
    }
  }

  /**
   * Each candidate is tested with assignability in both directions, so narrower types such as a
   * string literal key type pass because they are assignable to string, and wider ones pass when
   * string, number or symbol is assignable to them.
   */
  private static boolean isValidIndexerType(final JSType indexType) {
    if (isAssignableInAnyDirection(indexType, new JSStringType(true, indexType.getSource(), JSTypeContext.INSTANCE)) ||
        isAssignableInAnyDirection(indexType, new JSNumberType(true, indexType.getSource(), JSTypeContext.INSTANCE))) {
      return true;
    }
    if (isAssignableInAnyDirection(indexType, new JSSymbolType(true, indexType.getSource(), JSTypeContext.INSTANCE))) return true;

    return false;
  }

  private static boolean isAssignableInAnyDirection(final JSType type, JSType type2) {
    // No processing context is passed, so both checks run without the cached comparison context
    // used elsewhere in this class.
    return type.isDirectlyAssignableType(type2, null) || type2.isDirectlyAssignableType(type, null);
  }

  @Override
  public void visitTypeScriptPropertySignature(TypeScriptPropertySignature signature) {
    // Duplicate member names are reported before the signature is given its semantic highlighting.
    DuplicatesCheckUtil.checkDuplicates(signature, myProblemReporter);
    JSSemanticHighlightingUtil.highlight(signature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptFunctionSignature(TypeScriptFunctionSignature signature) {
    DuplicatesCheckUtil.checkDuplicates(signature, myProblemReporter);
    JSSemanticHighlightingUtil.highlight(signature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptTypeParameterList(TypeScriptTypeParameterList typeParameterList) {
    // Only duplicate names within the list are checked; each parameter is highlighted by its own
    // visit below.
    DuplicatesCheckUtil.checkTypeParameterDuplicates(typeParameterList, myProblemReporter);
  }

  @Override
  public void visitTypeScriptTypeParameter(TypeScriptTypeParameter typeParameter) {
    JSSemanticHighlightingUtil.highlight(typeParameter, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptMappedTypeParameter(TypeScriptMappedTypeParameter typeParameter) {
    JSSemanticHighlightingUtil.highlight(typeParameter, myHighlighter, myHolder);
  }

  @Override
  protected void checkOverriddenMethods(@NotNull JSClass aClass) {
    // Two record types are built for the class, one for instance members and one for the static
    // side, so that each parent is compared side by side with matching members.
    JSRecordType aClassInstanceType = TypeScriptTypeParser.buildTypeFromClass(aClass, false, false);
    JSRecordType aClassConstructorType = TypeScriptTypeParser.buildTypeFromClass(aClass, true, false);

    // Separate bookkeeping per side ensures a static member and an instance member of the same
    // name do not suppress each other's checks.
    MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembersInstance = MultiMap.createSet();
    MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembersConstructor = MultiMap.createSet();

    for (JSClass parentClass: TypeScriptUtil.getNonStrictParents(aClass, aClass instanceof TypeScriptInterface)) {
      // The class itself may be among its non-strict parents, so it is skipped to avoid comparing
      // it with itself.
      if (parentClass == aClass) continue;

      checkOverride(aClass, aClassInstanceType, parentClass, false, checkedMembersInstance);
      checkOverride(aClass, aClassConstructorType, parentClass, true, checkedMembersConstructor);
    }
  }

  private void checkOverride(@NotNull JSClass aClass, @NotNull JSRecordType aClassType, @NotNull JSClass parentClass, boolean isStatic, @NotNull MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembers) {
    // The parent's record type is built for the same side as aClassType, and the comparison
    // context is cached per class so repeated assignability checks can reuse it.
    final JSRecordType parentType = TypeScriptTypeParser.buildTypeFromClass(parentClass, isStatic, false);
    final ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(aClass);

    for (final JSRecordType.PropertySignature parentProperty: parentType.getProperties()) {
      final String name = parentProperty.getMemberName();
      final JSRecordType.PropertySignature myProperty = aClassType.findPropertySignature(name);
      // Parent properties the class does not redeclare are skipped; inherited-only members cannot
      // be incompatible overrides.
      if (myProperty == null) continue;

      // If the same property was already checked against a class that
      // JSInheritanceUtil.isParentClass relates to this parent, the check is skipped so one
      // inheritance chain does not report the member twice. Only the first parent checked for a
      // property is recorded.
      final Collection<JSClass> classes = checkedMembers.get(myProperty);

      if (!classes.isEmpty()) {
        boolean wasCheckedForSameHierarchy = false;
        for (JSClass checkedClass : classes) {
          if (JSInheritanceUtil.isParentClass(checkedClass, parentClass)) {
            wasCheckedForSameHierarchy = true;
            break;
          }
        }
        if (wasCheckedForSameHierarchy) continue;
      }
      else {
        checkedMembers.putValue(myProperty, parentClass);
      }

      JSType propertyType = parentProperty.getJSType();
      if (propertyType != null) {
        // Parent property types that refer to the parent's own generic parameters are rewritten
        // with the type arguments the class supplies before comparing, so a parent member typed T
        // compares as string when the class extends the parent with string.
        propertyType = JSTypeUtils.hasForeignGenericParameter(propertyType) ? TypeScriptUtil.applyGenericsToType(propertyType, aClass, parentClass) : propertyType;
        // An override is compatible when the class's property type is assignable to the parent's
        // property type; no error is then reported.
        if (propertyType.isDirectlyAssignableType(myProperty.getJSType(), context)) continue;

        // Errors go on every same-named member of the class whose static modifier matches the side
        // being checked, so each overload of an incompatible method is flagged.
        for (JSNamedElement member : TypeScriptUtil.getNamedMembers(aClass)) {
          if (!name.equals(member.getName())) continue;

          boolean isMemberStatic = false;
          if (member instanceof JSAttributeListOwner) {
            final JSAttributeList attributeList = ((JSAttributeListOwner)member).getAttributeList();
            isMemberStatic = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
          }
          if (isMemberStatic != isStatic) continue;

          PsiElement identifier = member.getNameIdentifier();
          if (identifier != null) {
            myProblemReporter.registerGenericError(identifier, JSBundle.message("javascript.validation.message.incompatible.override", parentClass.getName()));
          }
        }
      }
    }
  }

  @Override
  protected ProblemHighlightType getHighlightTypeForTypeOrSignatureProblem(@NotNull PsiElement node) {
    // For a call, the method expression decides the severity. A reference for which
    // TypeScriptUtil.resolveIsStrict is false is shown like an unknown symbol; anything else is a
    // generic error.
    if (node instanceof JSCallExpression) node = ((JSCallExpression)node).getMethodExpression();

    return node instanceof JSReferenceExpression && !TypeScriptUtil.resolveIsStrict((JSReferenceExpression)node)
           ? ProblemHighlightType.LIKE_UNKNOWN_SYMBOL
           : ProblemHighlightType.GENERIC_ERROR;
  }

  @Override
  protected boolean checkExtendsRef(JSClass aClass, JSClass parent, JSExpression jsExpression) {
    // Returns true for every extends clause without checking anything here.
    return true;
  }

  @Override
  protected boolean checkImplementsRef(JSClass aClass, JSExpression jsExpression) {
    // Returns true for every implements clause without checking anything here.
    return true;
  }

  @Override
  public void visitTypeScriptImportStatement(TypeScriptImportStatement importStatement) {
    // For an import that uses an external module reference, the quoted path is unquoted and
    // checked. Example: "./util.ts" ends with .ts and is flagged on the path node, while "./util"
    // is not.
    final TypeScriptExternalModuleReference reference = importStatement.getExternalModuleReference();
    if (reference != null) {
      final ASTNode node = reference.findReferenceNode();
      String filePath = node != null ? StringUtil.unquoteString(node.getText()) : null;

      if (filePath != null && filePath.endsWith(".ts")) {
        myProblemReporter.registerGenericError(node, JSBundle.message("typescript.validation.module.reference.with.extension"));
      }
    }

    PsiElement identifier = importStatement.getNameIdentifier();
    if (identifier != null) {
      // The import's name identifier is highlighted according to the element the import stands
      // for, computed through the stub-based tree utility.
      final PsiElement meaningful = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(importStatement);
      JSSemanticHighlightingUtil.highlight(identifier, meaningful, myHighlighter, myHolder);
    }

    super.visitTypeScriptImportStatement(importStatement);
  }

  @Override
  protected void checkFunctionDeclaration(@NotNull JSFunction node) {
    // Methods inside a class are first validated as class members. Signature validation runs for
    // every function, with a null class outside classes, and then the base declaration checks run.
    final JSClass jsClass = TypeScriptPsiUtil.getParentClass(node);
    if (jsClass != null) {
      validateClassMember(node, jsClass);
    }
    validateSignatureFunction(node, jsClass);
    super.checkFunctionDeclaration(node);
  }

  @Nullable
  private static ASTNode getStarFromGenerator(@NotNull final JSFunction function) {
    if (!function.isGenerator()) {
      return null;
    }
    final JSAttributeList attributeList = function.getAttributeList();
    if (attributeList != null) {
      final ASTNode node = attributeList.getNode().findChildByType(JSTokenTypes.MULT);
      if (node != null) {
        return node;
      }
    }
    return function.getNode().findChildByType(JSTokenTypes.MULT);
  }

  private void validateSignatureFunction(final JSFunction node, JSClass jsClass) {
    // Only TypeScript function declarations and methods are checked here; function expressions
    // always have a body and are excluded.
    if (!(node instanceof TypeScriptFunction) || node instanceof JSFunctionExpression) {
      return;
    }
    final TypeScriptFunction function = (TypeScriptFunction)node;
    final boolean hasNoBody = function.getBlock() == null;
    final boolean isOverload = function.isOverloadDeclaration();
    final boolean isAbstract = TypeScriptPsiUtil.isAbstractElement(function);
    final boolean isOptional = function.isOptional();
    final boolean isAmbient = TypeScriptPsiUtil.isAmbientDeclaration(function);
    // A body-less function that is not an overload, optional, abstract or ambient lacks an
    // implementation. The error goes on its name with an optional make-abstract fix, and the
    // return skips the generator and overload checks.
    if (hasNoBody && !isOverload && !isOptional && !isAbstract && !isAmbient) {
      final Collection<IntentionAction> fixes = new SmartList<IntentionAction>();
      addMakeMethodAbstractIntention(jsClass, function, fixes);
      myProblemReporter.registerGenericError(function.getNameIdentifier(),
                                             JSBundle.message("typescript.validation.message.function.implementation.missing"),
                                             fixes.toArray(IntentionAction.EMPTY_ARRAY));
      return;
    }

    // Generators cannot be overload signatures or ambient declarations; the error goes on the
    // star, and the method returns even when no star node was found.
    if (function.isGenerator()) {
      if (isOverload) {
        final ASTNode mult = getStarFromGenerator(function);
        if (mult != null) {
          myProblemReporter.registerGenericError(mult, JSBundle.message("typescript.validation.generators.overload"));
        }
        return;
      } else if (isAmbient) {
        final ASTNode mult = getStarFromGenerator(function);
        if (mult != null) {
          myProblemReporter.registerGenericError(mult, JSBundle.message("typescript.validation.generators.ambient"));
        }
        return;
      }
    }

    // Overload signatures and ambient declarations are not checked against abstract overloads;
    // only the implementing function is.
    if (isOverload || isAmbient) {
      return;
    }

    final List<TypeScriptFunction> overloadFunctions = function.getOverloadDeclarations();
    // Functions outside a class, and implementations without overloads, are not checked.
    if (overloadFunctions.size() > 0 && jsClass != null) {
      final HashSet<TypeScriptFunction> abstractOverloads = new HashSet<TypeScriptFunction>();
      if (isAbstract) {
        abstractOverloads.add(function);
      }
      for (TypeScriptFunction f: overloadFunctions) {
        if (TypeScriptPsiUtil.isAbstractElement(f)) {
          abstractOverloads.add(f);
        }
      }

      // Either every declaration, the implementation plus its n overloads, is abstract or none may
      // be. Example: two overloads, one abstract, and a non-abstract implementation give a set of
      // size 1 against 3, so the abstract keyword of that overload is flagged.
      if (abstractOverloads.size() != overloadFunctions.size() + 1) {
        for (TypeScriptFunction f : abstractOverloads) {
          final JSAttributeList attrList = f.getAttributeList();
          final PsiElement modifier = attrList != null ? attrList.findModifierElement(JSAttributeList.ModifierType.ABSTRACT) : null;
          if (modifier != null) {
            myProblemReporter.registerGenericError(modifier, JSBundle.message("typescript.validation.message.abstract.overload"));
          }
        }
      }
    }
  }

  /**
   * The make-abstract fix is offered only for a method of an abstract TypeScriptClass that has an
   * attribute list and is not static; otherwise fixes stays unchanged.
   */
  private static void addMakeMethodAbstractIntention(final JSClass jsClass, final TypeScriptFunction function, final Collection<IntentionAction> fixes) {
    if (jsClass instanceof TypeScriptClass && jsClass.getAttributeList() != null) {
      final JSAttributeList classAttrList = jsClass.getAttributeList();
      if (classAttrList.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
        final JSAttributeList attrList = function.getAttributeList();
        if (attrList != null && !attrList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
          fixes.add(JSFixFactory.getInstance().insertModifier(function, JSAttributeList.ModifierType.ABSTRACT));
        }
      }
    }
  }

  private void validateClassMember(final JSFunction member, final JSClass jsClass) {
    // An ambient method must not have a body; the error goes on its name, and nothing is reported
    // if it has no name identifier.
    if (TypeScriptPsiUtil.isAmbientDeclaration(member) && member.getBlock() != null) {
      final PsiElement identifier = member.getNameIdentifier();
      if (identifier != null) {
        myProblemReporter.registerGenericError(identifier, JSBundle.message("javascript.ambient.declaration.should.have.no.body"));
      }
    }

    final JSAttributeList attrList = member.getAttributeList();
    if (attrList != null) {
      final PsiElement modifier = attrList.findModifierElement(JSAttributeList.ModifierType.ABSTRACT);
      if (modifier != null) {
        // Private is checked before static, so an abstract member that is both private and static
        // gets only the private error; the checks below still run regardless.
        if (attrList.getExplicitAccessType() == JSAttributeList.AccessType.PRIVATE) {
          myProblemReporter.registerGenericError(modifier, JSBundle.message("typescript.validation.message.abstract.cannot.be.used", "private"));
        } else if (attrList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
          myProblemReporter.registerGenericError(modifier, JSBundle.message("typescript.validation.message.abstract.cannot.be.used", "static"));
        }

        // A constructor cannot be abstract, and an abstract method cannot have a body; both errors
        // offer removing the abstract keyword.
        if (member.isConstructor()) {
          myProblemReporter.registerGenericError(modifier,
                                                 JSBundle.message("typescript.validation.message.constructor.cannot.be.abstract"),
                                                 createRemoveAbstractKeywordFix(modifier));
        } else if (member.getBlock() != null) {
          myProblemReporter.registerGenericError(member.getNameIdentifier(),
                                                 JSBundle.message("typescript.validation.message.abstract.cannot.have.body"),
                                                 createRemoveAbstractKeywordFix(modifier));
        } else {
          // An abstract body-less member in a class with no attribute list, or one without
          // abstract, is flagged on its modifier with a fix that adds abstract to the class.
          final JSAttributeList classAttrList = jsClass.getAttributeList();
          if (classAttrList == null || !classAttrList.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
            myProblemReporter.registerGenericError(modifier,
                                                   JSBundle.message("typescript.validation.message.abstract.class.should.be"),
                                                   JSFixFactory.getInstance().insertModifier(jsClass, JSAttributeList.ModifierType.ABSTRACT));
          }
        }
      }
    }
  }

  private static IntentionAction createRemoveAbstractKeywordFix(final PsiElement modifier) {
    // The fix deletes the given abstract keyword node and uses the named message key as its text.
    return JSFixFactory.getInstance().removeASTNodeFix("javascript.fix.remove.abstract.keyword", modifier);
  }

  @Override
  public void visitJSAttributeList(JSAttributeList attributeList) {
    final PsiElement parent = attributeList.getParent();
    // Whether modifiers appear in a top-level container is judged from the parent after stepping
    // over a default-export wrapper, so exported defaults are judged by where they sit.
    boolean topLevel = TypeScriptPsiUtil.isTopLevelContainer(TypeScriptPsiUtil.getParentOverDefaultAssignable(parent));

    ASTNode[] modifiers = attributeList.getNode().getChildren(JSTokenTypes.MODIFIERS);
    // With no modifier tokens there is nothing to validate; returning here also skips the
    // superclass visit for this attribute list.
    if (modifiers.length == 0) return;

    // Modifiers are validated in source order: accessModifierFound tells the utility whether an
    // accessibility modifier came earlier, and foundModifiers is passed along for the utility to
    // use across iterations.
    boolean accessModifierFound = false;
    HashSet<IElementType> foundModifiers = new HashSet<IElementType>();
    for (ASTNode modifier : modifiers) {
      IElementType elementType = modifier.getElementType();
      String error = TypeScriptModifiersUtil.validateModifiers(parent, topLevel, accessModifierFound, foundModifiers, modifier, elementType);
      if (error != null) {
        // Each invalid modifier is reported on its own node with a fix that removes just that
        // modifier.
        myProblemReporter.registerGenericError(modifier, error, JSFixFactory.getInstance().removeASTNodeFix("javascript.fix.remove.modifier", modifier.getPsi()));
      }
      if (TypeScriptModifiersUtil.isAccessibilityModifier(elementType)) {
        accessModifierFound = true;
      }
    }

    super.visitJSAttributeList(attributeList);
  }

  @Override
  protected void validateRestParameterType(JSParameterListElement parameter) {
    final PsiElement typeElement = parameter.getTypeElement();
    if (typeElement != null && parameter instanceof JSParameter) {
      // The type element is assumed to be a TypeScriptType; its type is substituted before
      // validation so aliases and similar references are judged by what they stand for.
      final JSType paramType = ((TypeScriptType)typeElement).getJSType().substitute();

      if (!isValidRestType(paramType)) {
        // The fix suggests the declared type wrapped as an array. Example: a rest parameter
        // declared as string gets an error with a fix that changes it to string[].
        final String correctType = new JSArrayTypeImpl(paramType, paramType.getSource()).getTypeText(JSType.TypeTextFormat.CODE);
        final IntentionAction fix = JSFixFactory.getInstance().changeTypeFix((JSParameter)parameter, correctType, "typescript.validation.message.unexpected.type.for.rest.parameter.fix");
        myProblemReporter.registerGenericError(typeElement, JSBundle.message("typescript.validation.message.unexpected.type.for.rest.parameter"), fix);
      }
    }
  }

  /**
   * A rest type is valid when it is indexable; when it is a generic parameter that is an infer
   * type or has a constraint with an indexable component type; or when it is an intersection whose
   * every part is valid by these same rules. Example: T extends any[] passes, while string[] &
   * number fails because number fails.
   */
  private static boolean isValidRestType(JSType paramType) {
    if (JSTypeUtils.isIndexableType(paramType)) {
      return true;
    }

    if (paramType instanceof JSGenericParameterImpl &&
        (isInferType(paramType) || JSTypeUtils.getIndexableComponentType(((JSGenericParameterImpl)paramType).getConstraintType()) != null)) {
      return true;
    }

    if (paramType instanceof JSIntersectionType) {
      // Recursion handles nested intersections; any part that fails makes the whole intersection
      // invalid.
      return ((JSIntersectionType)paramType).getTypes().stream().allMatch(TypeScriptAnnotatingVisitor::isValidRestType);
    }

    return false;
  }

  private static boolean isInferType(JSType paramType) {
    // Generic parameters introduced by infer inside conditional types are accepted as rest types
    // without checking a constraint.
    return paramType instanceof TypeScriptConditionalTypeGenericParameterImpl;
  }

  @Override
  public void visitJSVariable(@NotNull JSVariable var) {
    final JSClass jsClass = JSUtils.getMemberContainingClass(var);
    // Ambient variables are checked except members of an enum, whose initializers are allowed; any
    // error is placed on the initializer.
    if (TypeScriptPsiUtil.isAmbientDeclaration(var) && !(jsClass instanceof TypeScriptEnum)) {
      String message = getMessageForAmbientDeclaration(var);
      if (message != null) {
        myProblemReporter.registerGenericError(var.getInitializer(), message);
      }
    }
    super.visitJSVariable(var);
  }

  @Nullable
  private static String getMessageForAmbientDeclaration(@NotNull JSVariable var) {
    // Returns null when there is no initializer. A const without a type annotation may keep an
    // initializer that resolves to a primitive literal or enum literal type. Example: a declared
    // const initialized to 1 passes, one initialized to an object literal is flagged, and a
    // declared let initialized to 1 gets the no-initializer message.
    final JSExpression initializer = var.getInitializer();
    if (initializer == null) {
      return null;
    }

    final PsiElement typeElement = var.getTypeElement();
    if (typeElement == null && var.isConst()) {
      // The inferred type is expanded and optimised recursively first, so a literal hidden behind
      // an alias is still recognised.
      final JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(var.getJSType());
      if (type instanceof JSPrimitiveLiteralType) {
        return null;
      }
      if (type instanceof JSResolvableType && ((JSResolvableType)type).resolveType().isEnumLiteral()) {
        return null;
      }
      return JSBundle.message("javascript.ambient.declaration.const.should.be.primitive");
    }

    return JSBundle.message("javascript.ambient.declaration.should.have.no.initializer");
  }

  @Override
  public void visitTypeScriptExportAssignment(TypeScriptExportAssignment exportAssignment) {
    PsiElement parent = exportAssignment.getParent();
    // Export assignment is an error only when its direct parent is an internal module; the base
    // checks run afterwards in every case.
    if (parent instanceof TypeScriptModule && ((TypeScriptModule)parent).isInternal()) {
      myProblemReporter.registerGenericError(exportAssignment.getNode(), JSBundle.message("typescript.export.assignment.cannot.be.used.in.internal.modules"));
    }

    super.visitTypeScriptExportAssignment(exportAssignment);
  }

  @Override
  public void visitTypeScriptTypePredicate(@NotNull TypeScriptTypePredicate predicate) {
    final PsiElement parent = predicate.getParent();
    // If the placement check reported a problem, all later predicate checks are skipped but the
    // superclass visit still runs.
    if (!checkTypePredicateShouldBeReturnType(predicate, parent)) {
      // A this-based predicate has no parameter to match; returning here also skips the superclass
      // visit.
      if ("this".equals(predicate.getParameterName())) {
        return;
      }

      // The predicate's name must match one of the function's parameters; when none matches, the
      // error goes on the predicate name, or on the whole predicate if it has no name identifier.
      final JSParameter parameter = predicate.getParameterMatchName();
      if (parameter == null) {
        PsiElement failApply = predicate.getNameIdentifier();
        if (failApply == null) {
          failApply = predicate;
        }
        myProblemReporter.registerGenericError(failApply.getNode(),
                                           JSBundle.message("typescript.type.predicate.not.match.name", predicate.getParameterName()));
        return;
      }

      // Rest parameters and parameters bound inside destructuring patterns cannot be the subject
      // of a type predicate; each case is reported on the predicate name and stops further checks.
      if (parameter.isRest()) {
        myProblemReporter
          .registerGenericError(predicate.getNameIdentifier(), JSBundle.message("typescript.type.predicate.rest"));
        return;
      }

      final PsiElement deep = parameter.getParent();
      if (deep instanceof JSDestructuringContainer || deep instanceof JSDestructuringProperty || deep instanceof JSDestructuringArrayRestElement) {
        myProblemReporter.registerGenericError(predicate.getNameIdentifier(), JSBundle.message("typescript.type.predicate.destructuring"));
        return;
      }

      final JSType parameterType = parameter.getJSType();
      if (parameterType != null) {
        final JSType guardType = predicate.getGuardType();
        if (guardType != null) {
          // The guard type must be assignable to the parameter's type. Example: a parameter x
          // typed number with the predicate x is string is flagged, and the message shows number.
          if (!parameterType.isDirectlyAssignableType(guardType, JSTypeComparingContextService.getProcessingContextWithCache(predicate))) {
            myProblemReporter
              .registerGenericError(predicate, JSBundle.message("typescript.type.predicate.incompatible.types", parameterType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)));
          }
        }
      }
    }

    super.visitTypeScriptTypePredicate(predicate);
  }

  /**
   * Returns false when the predicate is the return type of a non-constructor TypeScriptFunction,
   * or when a this-based predicate is a field's type annotation; otherwise it reports the
   * misplacement and returns true.
   */
  private boolean checkTypePredicateShouldBeReturnType(@NotNull TypeScriptTypePredicate predicate, @NotNull PsiElement parent) {
    final boolean isCorrectParent = parent instanceof TypeScriptFunction &&
                                    !((TypeScriptFunction)parent).isConstructor() &&
                                    ((TypeScriptFunction)parent).getReturnTypeElement() == predicate;
    if (isCorrectParent) {
      return false;
    }

    if (predicate.isThisType()) {
      if (parent instanceof JSField && ((JSField)parent).getTypeElement() == predicate) {
        return false;
      }

      // Misplaced this-based predicates get their own message, distinct from ordinary parameter
      // predicates.
      myProblemReporter.registerGenericError(predicate.getNode(), JSBundle.message("typescript.type.this.predicate.not.return"));
      return true;
    }

    myProblemReporter.registerGenericError(predicate.getNode(), JSBundle.message("typescript.type.predicate.not.return"));
    return true;
  }

  @Override
  public void visitJSParameterList(JSParameterList node) {
    // Once any optional parameter has been seen, every later required, non-rest parameter is an
    // error. Example: (a?, b) flags b, while (a?, ...rest) is accepted.
    boolean metOptional = false;
    for (JSParameterListElement e : node.getParameters()) {
      if (metOptional && !e.isOptional() && !e.isRest()) {
        myProblemReporter.registerGenericError(e, JSBundle.message("javascript.validation.message.parameter.non.optional.after.optional"));
      }
      // A rest parameter cannot also be optional; this is checked independently of position.
      if (e.isRest() && e.isOptional()) {
        myProblemReporter.registerGenericError(e, JSBundle.message("javascript.validation.message.parameter.rest.optional"));
      }
      // The flag only turns on and stays on, so one optional parameter affects every parameter
      // after it.
      metOptional = metOptional || e.isOptional();
    }
    super.visitJSParameterList(node);
  }

  @Nullable
  @Override
  protected LocalQuickFix[] getQuickFixesForReferenceProblem(@NotNull PsiReference ref, @Nullable String message) {
    // For an import or export specifier, the first resolve result whose problem key says the
    // element must be included in the config yields the config fixes for that target; other
    // results, and null messages, fall back to the base quick fixes.
    if (ref instanceof ES6ImportExportSpecifier && message != null) {
      for (ResolveResult result : ((ES6ImportExportSpecifier)ref).multiResolve(false)) {
        if (result instanceof JSResolveResult && ((JSResolveResult)result).getResolveProblemKey() == "javascript.element.need.to.be.included.to.config") {
          return JSFixFactory.getInstance().typeScriptConfigFixes((JSElement)ref, result.getElement()).toArray(LocalQuickFix.EMPTY_ARRAY);
        }
      }
    }

    return super.getQuickFixesForReferenceProblem(ref, message);
  }

  private static boolean skipTypeChecking(@NotNull PsiElement context) {
    // Computes the provider afresh from the context instead of reading the one cached in the
    // session.
    return TypeScriptAnnotatorCheckerProvider.getCheckerProvider(context).skipErrors();
  }

  @Override
  public void visitTypeScriptEntityName(TypeScriptEntityName entityName) {
    // The entity name is highlighted before the base checks run.
    JSSemanticHighlightingUtil.highlight(entityName, myHighlighter, myHolder);
    super.visitTypeScriptEntityName(entityName);
  }
}
