/*
 * Changes a JavaScript, TypeScript or ActionScript function's signature across its declarations,
 * overriding members, paired accessor, backing field and call sites. findUsages walks the
 * inheritance hierarchy and collects declaration usages (FunctionDeclarationUsageInfo,
 * FieldDeclarationUsageInfo) plus reference usages built by MyProcessor as OtherUsageInfo.
 * preprocessUsages turns those usages into a conflict map for the user. performRefactoring
 * rewrites every declaration first and every call or pipe usage second. A RequiredImportProcessor
 * chosen from the method's dialect gathers needed imports along the way, and its finish step runs
 * once at the end. The two filters must be set before findUsages and performRefactoring run,
 * because both read them.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.flex.ECMAScriptImportOptimizer;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPipeExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.JSE4XNamespaceReference;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.JSDefaultRenameProcessor;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.ValidateTypesUtil;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementDescriptionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.intellij.refactoring.util.RefactoringDescriptionLocation;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every value that drives the edit is fixed in the constructor, including the original parameter
 * count. Later steps compare hierarchy members against that snapshot, not against the live PSI.
 */
public class JSChangeSignatureProcessor extends BaseRefactoringProcessor {
  public static final Logger LOG = Logger.getInstance(JSChangeSignatureProcessor.class.getName());

  /**
   * Member returned by getMemberFromFunction for myMethod. It can be an element other than the
   * function, and processMember handles that case separately. Visibility changes are applied to
   * this element, not to the function.
   */
  @NotNull
  protected final JSPsiElementBase myNamedElement;
  @NotNull protected final JSFunction myMethod;
  @Nullable
  private final AccessType myVisibility;
  /**
   * When null or empty, refactorMethodDeclaration leaves every name unchanged.
   */
  @Nullable private final String myMethodName;
  private final String myReturnType;
  /**
   * New parameter list in its final order. An old index of -1 marks a parameter that did not exist
   * before; any other old index points into the function's old parameters and into the old call
   * arguments.
   */
  protected final JSParameterInfo[] myParameters;
  /**
   * Functions whose own signatures gain the newly added parameters that carry defaults. Calls made
   * inside them pass the parameter through instead of a default value.
   */
  private final Set<? extends JSFunction> myMethodsToPropagateParameters;
  /**
   * Candidates the user accepted for imports. The ES6 import processor uses them to choose when a
   * name matches more than one element.
   */
  private final Set<? extends JSElement> myImportedElements;
  private final boolean myForceSharpPrivate;
  /**
   * Computed once from the dialect, the requested visibility and the current #private state. It
   * gates modifier edits, namespace-qualifier removal and the visibility conflict checks.
   */
  private final boolean myChangeVisibility;

  /**
   * Consulted only for members found below the refactored member in the hierarchy; the member
   * itself is always processed. The default accepts everything.
   */
  @NotNull private Condition<JSPsiElementBase> myDeclarationsFilter = Conditions.alwaysTrue();
  /**
   * Checked in refactorCall. A rejected call keeps its argument list untouched. The default
   * accepts every call.
   */
  @NotNull private Condition<JSCallExpression> myCallFilter = Conditions.alwaysTrue();

  /**
   * Parameter count of myMethod before any edit. A same-kind member whose count differs is
   * reported as a conflict and later left unchanged.
   */
  private final int myMethodParamsNumber;



  public JSChangeSignatureProcessor(@NotNull JSFunction method, @Nullable AccessType visibility,
                                    @Nullable String methodName, String returnType, JSParameterInfo[] parameters,
                                    Set<? extends JSFunction> propagateParametersMethods, final Set<? extends JSElement> importedElements) {
    this(method, visibility, methodName, returnType, parameters, propagateParametersMethods, importedElements, false);
  }

  public JSChangeSignatureProcessor(@NotNull JSFunction method, @Nullable AccessType visibility,
                                    @Nullable String methodName, String returnType, JSParameterInfo[] parameters,
                                    Set<? extends JSFunction> propagateParametersMethods, final Set<? extends JSElement> importedElements,
                                    boolean forceSharpPrivate) {
    super(method.getProject());
    myMethod = method;
    myNamedElement = JSChangeSignatureUtil.getMemberFromFunction(method);
    // Taken here because performRefactoring rewrites myMethod's own parameters too. A count read
    // later would already reflect the new list.
    myMethodParamsNumber = getNumberOfParams(method);
    myVisibility = visibility;
    myMethodName = methodName;
    myReturnType = returnType;
    myParameters = parameters;
    myMethodsToPropagateParameters = propagateParametersMethods;
    myImportedElements = importedElements;
    myForceSharpPrivate = forceSharpPrivate;

    final JSAttributeList attributeList = myNamedElement instanceof JSAttributeListOwner ? ((JSAttributeListOwner)myNamedElement).getAttributeList() : null;
    // && binds tighter than ||, so three cases switch the flag on. The first is a dialect with
    // visibility modifiers where a visibility was requested and it differs from the current
    // attribute list. The second is a non-#private method with forceSharpPrivate set. The third is
    // a #private method being made PUBLIC.
    myChangeVisibility = supportsVisibilityModifiers(getLangForProcessing())
                         && myVisibility != null &&
                         attributeList != null && myVisibility != attributeList.getAccessType() ||
                         !JSUtils.isPrivateSharpItem(method) && forceSharpPrivate ||
                         JSUtils.isPrivateSharpItem(method) && visibility == AccessType.PUBLIC;
  }

  /**
   * Call before findUsages, since processMemberWithHierarchy reads the filter while collecting
   * inheritors.
   */
  public void setDeclarationsFilter(@NotNull Condition<JSPsiElementBase> declarationsFilter) {
    myDeclarationsFilter = declarationsFilter;
  }

  /**
   * Call before performRefactoring, since the filter is read only when calls are rewritten.
   */
  public void setCallFilter(@NotNull Condition<JSCallExpression> callFilter) {
    myCallFilter = callFilter;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    return new ChangeSignatureUsageViewDescriptor(usages);
  }

  @Override
  @NotNull
  protected UsageInfo[] findUsages() {
    // Both are sets, so a usage reached by several searches is kept once, as far as UsageInfo
    // equality treats it as the same. The synchronized wrappers guard additions made from search
    // callbacks.
    final Collection<UsageInfo> declarations = Collections.synchronizedCollection(new HashSet<UsageInfo>());
    final Collection<OtherUsageInfo> usages = Collections.synchronizedCollection(new HashSet<OtherUsageInfo>());

    // Each searched element gets its own MyProcessor. References found through it are rebound to
    // that element and given myParameters, and their allowed argument counts come from the
    // element's function.
    Function<JSPsiElementBase, Consumer<PsiReference>> referenceConsumer = rebindTo -> {
      final JSFunction member = JSChangeSignatureUtil.getFunctionFromMember(rebindTo);
      return new MyProcessor(usages, rebindTo, member, myParameters);
    };
    // A null override marks a declaration that gets the full rename, visibility, type and
    // parameter treatment.
    final Consumer<JSPsiElementBase> declarationConsumer = e -> declarations.add(new FunctionDeclarationUsageInfo(e, null));

    JSField field = null;

    // A function expression is processed only through its member's hierarchy. When it is also the
    // default export, references to the expression itself are searched and it is recorded as a
    // declaration in its own right.
    if (myMethod instanceof JSFunctionExpression) {
      processMemberWithHierarchy(myNamedElement, myMethod, declarationConsumer, referenceConsumer);
      PsiElement parent = myMethod.getParent();
      if (parent instanceof ES6ExportDefaultAssignment) {
        ReferencesSearch.search(myMethod, myMethod.getUseScope()).forEach(new MyProcessor(usages, myMethod, myMethod, myParameters));
        declarations.add(new FunctionDeclarationUsageInfo(myMethod, null));
      }
    }
    else {
      JSFunction complementary = null;

      // For an accessor, the opposite accessor with the same name and the field whose name comes
      // from the accessor name are both looked up. Their types must follow the new signature.
      if (myMethod.isGetProperty()) {
        final JSClass clazz = JSUtils.getMemberContainingClass(myMethod);
        complementary = clazz.findFunctionByNameAndKind(myMethod.getName(), JSFunction.FunctionKind.SETTER);
        field = clazz.findFieldByName(JSRefactoringUtil.transformAccessorNameToPropertyName(myMethod.getName(), myMethod));
      }
      else if (myMethod.isSetProperty()) {
        final JSClass clazz = JSUtils.getMemberContainingClass(myMethod);
        complementary = clazz.findFunctionByNameAndKind(myMethod.getName(), JSFunction.FunctionKind.GETTER);
        field = clazz.findFieldByName(JSRefactoringUtil.transformAccessorNameToPropertyName(myMethod.getName(), myMethod));
      }

      processMemberWithHierarchy(myNamedElement, myMethod, declarationConsumer, referenceConsumer);


      if (complementary != null) {
        // Processes the paired accessor and its overrides. Its kind differs from myMethod, so
        // refactorMethodDeclaration adjusts only its type or single parameter.
        processMemberWithHierarchy(complementary, complementary, declarationConsumer, referenceConsumer);
      }
    }

    // Adds the propagation targets after the main hierarchy. Their declarations carry a parameter
    // override, so they receive only the new parameter list.
    findPropagationUsages(declarations, usages);

    if (field != null) {
      declarations.add(new FieldDeclarationUsageInfo(field));
      // References to the backing field are rebound to the field. The empty parameter array and
      // the null function give min and max counts of 0.
      ReferencesSearch.search(field, field.getUseScope()).forEach(new MyProcessor(usages, field, null, JSParameterInfo.EMPTY_ARRAY));
    }
    // Runs once every declaration is known and before any edit. It records references to each
    // current parameter, which setParameters later uses to update parameter uses when names or
    // positions change.
    for (UsageInfo usageInfo : declarations) {
      if (usageInfo instanceof FunctionDeclarationUsageInfo) {
        FunctionDeclarationUsageInfo functionUsageInfo = (FunctionDeclarationUsageInfo)usageInfo;
        functionUsageInfo.searchForParametersUsages();
      }
    }


    // Declarations come first in the result. performRefactoring defers every OtherUsageInfo
    // anyway.
    Collection<UsageInfo> result = new ArrayList<>(declarations);
    result.addAll(usages);

    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  /**
   * Records declarations and searches references for one member and its function; a null function
   * adds nothing. When the member is the function, only the function is recorded. When they differ
   * and the function has a name identifier, the member is recorded and its own references are
   * searched, rebinding to the member. An unnamed function is recorded instead of the member.
   * References to the function are searched in every case where the function is not null.
   */
  private static void processMember(@NotNull JSPsiElementBase namedElement,
                                    @Nullable JSFunction function,
                                    @NotNull Consumer<JSPsiElementBase> declarationConsumer,
                                    @NotNull Function<JSPsiElementBase,Consumer<PsiReference>> getReferenceConsumer) {
    if (function == null) {
      return;
    }
    if (namedElement != function) {
      if (function.getNameIdentifier() == null) {
        declarationConsumer.accept(function);
      }
      else {
        declarationConsumer.accept(namedElement);
        ReferencesSearch.search(namedElement, namedElement.getUseScope())
          .forEach(getReferenceConsumer.apply(namedElement));
      }
    }
    else {
      declarationConsumer.accept(function);
    }

    ReferencesSearch.search(function, function.getUseScope()).forEach(getReferenceConsumer.apply(function));
  }

  /**
   * Collects every member below the given one that passes myDeclarationsFilter; the callback
   * returns true so iteration runs to the end. Each inheritor is processed, then the member
   * itself, which the filter does not check.
   */
  private void processMemberWithHierarchy(@NotNull JSPsiElementBase member,
                                          @Nullable JSFunction function,
                                          @NotNull Consumer<JSPsiElementBase> declarationConsumer, @NotNull Function<JSPsiElementBase,Consumer<PsiReference>> getReferenceConsumer) {
    final Collection<JSPsiElementBase> inheritors = Collections.synchronizedSet(new THashSet<JSPsiElementBase>());
    JSInheritanceUtil.iterateMembersDown(member, (JSPsiElementBase hierarchyMember) -> {
      if (myDeclarationsFilter.value(hierarchyMember)) {
        inheritors.add(hierarchyMember);
      }
      return true;
    });

    for (JSPsiElementBase inheritor : inheritors) {
      final JSFunction inheritorFunction = JSChangeSignatureUtil.getFunctionFromMember(inheritor);
      processMember(inheritor, inheritorFunction, declarationConsumer, getReferenceConsumer);
    }
    processMember(member, function, declarationConsumer, getReferenceConsumer);
  }

  /**
   * Only added parameters with a non-empty default are propagated. For example, with myParameters
   * [a(old 0), b(new, default "0"), c(new, no default)], only b is appended to each target's
   * existing parameters. The target's whole hierarchy, starting from its top members, is processed
   * with that override. References to it are not rebound, and their argument limits come from the
   * target function.
   */
  protected void findPropagationUsages(final Collection<UsageInfo> declarations, final Collection<OtherUsageInfo> usages) {
    JSParameterInfo[] paramsToPropagate =
      Arrays.stream(myParameters)
        .filter((info) -> info.getOldIndex() == -1 && StringUtil.isNotEmpty(info.getDefaultValue()))
        .toArray((int length) -> new JSParameterInfo[length]);

    for (JSFunction toPropagate : myMethodsToPropagateParameters) {

      final JSParameterInfo[] newDeclarationParams =
        ContainerUtil.append(JSMethodDescriptor.getParameters(toPropagate), paramsToPropagate).toArray(JSParameterInfo.EMPTY_ARRAY);
      final Consumer<JSPsiElementBase> declarationConsumer =
        e -> declarations.add(new FunctionDeclarationUsageInfo(e, newDeclarationParams));
      final Function<JSPsiElementBase, Consumer<PsiReference>> getReferenceConsumer =
        element -> new MyProcessor(usages, null, toPropagate, newDeclarationParams);

      for (JSPsiElementBase topMember : JSInheritanceUtil.findTopMembers(JSChangeSignatureUtil.getMemberFromFunction(toPropagate))) {
        processMemberWithHierarchy(topMember, JSChangeSignatureUtil.getFunctionFromMember(topMember), declarationConsumer,
                                   getReferenceConsumer);
      }
    }
  }

  /**
   * Declarations are rewritten before any usage. Rebinding a reference then sees its target's new
   * name, and call rewriting sees the final parameter lists. finish runs last so deferred imports
   * are inserted once all edits exist.
   */
  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usageInfos) {
    RequiredImportProcessor importProcessor = createImportProcessor(getLangForProcessing(), myImportedElements);

    Collection<OtherUsageInfo> secondStepUsages = new ArrayList<>();

    for (UsageInfo usage : usageInfos) {
      if (usage instanceof FunctionDeclarationUsageInfo) {
        refactorFunctionDeclaration((FunctionDeclarationUsageInfo)usage, importProcessor);
      }
      else if (usage instanceof FieldDeclarationUsageInfo) {
        refactorFieldDeclaration((FieldDeclarationUsageInfo)usage, importProcessor);
      }
      else if (usage instanceof OtherUsageInfo) {
        secondStepUsages.add((OtherUsageInfo)usage);
      }
    }

    for (OtherUsageInfo usage : secondStepUsages) {
      refactorUsage(usage, importProcessor);
    }

    importProcessor.finish();
  }

  /**
   * ECMA4 is tested first, so an ActionScript dialect gets the ActionScript processor even if
   * other flags are set. TypeScript and ES6 get immediate ES6 imports; any other dialect gets the
   * no-op EMPTY processor.
   */
  @NotNull
  private static RequiredImportProcessor createImportProcessor(final JSLanguageDialect language, final Set<? extends JSElement> importedElements) {
    DialectOptionHolder optionHolder = language.getOptionHolder();
    if (optionHolder.isECMA4) {
      return new ActionScriptImportProcessor();
    }
    if (optionHolder.isTypeScript || optionHolder.isECMA6) {
      return new ES6CompatibleImportProcessor(importedElements);
    }
    return RequiredImportProcessor.EMPTY;
  }

  /**
   * Elements lost since findUsages are logged and skipped. A propagation target only gets its
   * override parameters. Otherwise the full edit runs for the paired accessor, whose kind differs,
   * or for a member with the original parameter count. A same-kind member with another count is
   * left alone; preprocessUsages has already reported it.
   */
  private void refactorFunctionDeclaration(final FunctionDeclarationUsageInfo usage, RequiredImportProcessor requiredImportProcessor) {
    JSPsiElementBase namedElement = usage.getElement();
    final JSFunction function = usage.getFunction();
    if (function == null || namedElement == null) {
      logCouldNotRestoreElement(usage);
      return;
    }

    JSParameterInfo[] paramsOverride = usage.getParamsOverride();
    MultiMap<JSParameter, UsageInfo> paramsUsages = usage.getParamsUsages();
    if (paramsOverride != null) {
      JSChangeSignatureUtil.setParameters(function, paramsUsages, requiredImportProcessor, getLangForProcessing(), paramsOverride);
    }
    else if (function.getKind() != myMethod.getKind() || myMethodParamsNumber == getNumberOfParams(function)) {
      refactorMethodDeclaration(function, namedElement, requiredImportProcessor, paramsUsages);
    }
  }

  /**
   * Rebinding comes before argument rewriting because both work on the same reference element. A
   * call through super is treated like propagation. The overriding method that contains the call
   * gains the same parameters, so the argument is built from the parameter's declaration text
   * rather than its default.
   */
  private void refactorUsage(final OtherUsageInfo u, RequiredImportProcessor importProcessor) {
    final PsiElement el = u.getElement();
    if (el == null) {
      logCouldNotRestoreElement(u);
      return;
    }
    final JSElement target = u.getRebindTo();
    PsiReference reference = el.getReference();

    if (target != null && reference != null) {
      rebindTarget(reference, target);
    }

    if (el.getParent() instanceof JSCallExpression) {
      final JSCallExpression callExpression = (JSCallExpression)el.getParent();
      final JSExpression methodExpression = callExpression.getMethodExpression();
      final boolean superCall = methodExpression instanceof JSReferenceExpression &&
                          ((JSReferenceExpression)methodExpression).getQualifier() instanceof JSSuperExpression;
      refactorCall(callExpression, u.getParameters(), u.isPropagate() || superCall, u.myMinParams, u.myMaxParams, importProcessor);
      // When visibility changes, an E4X namespace reference inside the callee is deleted, so the
      // call no longer names the old namespace.
      if (myChangeVisibility) {
        final JSE4XNamespaceReference namespaceRef = PsiTreeUtil.findChildOfType(methodExpression, JSE4XNamespaceReference.class);
        if (namespaceRef != null) {
          namespaceRef.delete();
        }
      }
    }
    if (el.getParent() instanceof JSPipeExpression) {
      final JSPipeExpression pipeExpression = (JSPipeExpression)el.getParent();
      refactorPipe(pipeExpression, u.getParameters(), u.isPropagate(), importProcessor);
    }
  }

  /**
   * A reference that resolves, inside its own ES6 module, to an imported binding or import alias
   * is left as written, so the local import name stays in place. Any other reference is bound to
   * the target.
   */
  private static void rebindTarget(@NotNull PsiReference el, @NotNull JSElement target) {
    if (el instanceof JSReferenceExpression) {
      PsiElement localResolveResult = resolveInModule((JSReferenceExpression)el);
      if (localResolveResult instanceof ES6ImportedBinding ||
          localResolveResult instanceof ES6ImportSpecifierAlias) {
        return;
      }
    }
    el.bindToElement(target);
  }

  /**
   * Resolves only within the enclosing ES6 external module. Returns null outside a module or for a
   * reference without a name.
   */
  @Nullable
  private static PsiElement resolveInModule(@NotNull JSReferenceExpression referenceExpression) {
    final PsiElement es6Module = ES6PsiUtil.findExternalModule(referenceExpression);
    return es6Module != null && referenceExpression.getReferenceName() != null
           ? JSStubBasedPsiTreeUtil.resolveLocally(referenceExpression.getReferenceName(), es6Module)
           : null;
  }

  /**
   * A spread argument hides how many values reach each parameter. Such calls are skipped during
   * rewriting and reported as conflicts beforehand.
   */
  private static boolean hasSpreadElement(@Nullable JSCallExpression callExpression) {
    return callExpression != null && callExpression.getArgumentList() != null && callExpression.getArgumentList().hasSpreadElement();
  }

  /**
   * Rewrites a pipe's callee into an arrow that calls it with the new arguments. A unique name
   * based on "_" fills the first slot, and element 0 of the built list is not used. For example,
   * if the built list is [x, 1] and "_" is free, callee f becomes (_ => f(_, 1)). The caller's
   * array is copied before it is used.
   */
  private void refactorPipe(@NotNull final JSPipeExpression pipeExpression,
                            @NotNull final JSParameterInfo[] originalParameters,
                            final boolean propagate,
                            @NotNull final RequiredImportProcessor importProcessor) {
    JSParameterInfo[] params = ArrayUtil.copyOf(originalParameters);

    List<JSExpression> newArguments = buildCallArgumentsList(pipeExpression, params, propagate, importProcessor);

    JSCallExpression dummyCallExpression = JSPsiElementFactory.createJSExpression("dummy()", pipeExpression, JSCallExpression.class);
    JSArgumentList newArgList = ObjectUtils.assertNotNull(dummyCallExpression.getArgumentList());

    // The dummy list is empty here, so no comma is inserted before the arrow parameter's name.
    addCommaIfNeeded(newArgList);
    String name = JSNameSuggestionsUtil.ensureUniqueVariableName("_", pipeExpression, new HashSet<>(), false);
    newArgList.addBefore(JSPsiElementFactory.createJSExpression(name, pipeExpression), newArgList.getLastChild());

    for (int i = 1; i < newArguments.size(); ++i) {
      JSExpression argument = newArguments.get(i);
      addCommaIfNeeded(newArgList);
      newArgList.addBefore(argument, newArgList.getLastChild());
    }

    final JSExpression methodExpression = pipeExpression.getMethodExpression();
    final JSExpression newExpression = JSPsiElementFactory.createJSExpression("(" + name + " => " + methodExpression.getText() + newArgList.getText() + ")", pipeExpression);
    methodExpression.replace(newExpression);
    CodeStyleManager.getInstance(myProject).reformat(pipeExpression);
  }

  /**
   * In ECMA4 dialects, a call whose argument count is outside the target's [minParams, maxParams]
   * is left untouched; with min 1 and max 2, a three-argument call is skipped. Calls with a spread
   * argument and calls rejected by myCallFilter are skipped as well.
   */
  private void refactorCall(@NotNull final JSCallExpression callExpression,
                            @NotNull final JSParameterInfo[] parameters,
                            final boolean propagate,
                            final int minParams,
                            final int maxParams,
                            @NotNull final RequiredImportProcessor importProcessor) {

    JSExpression[] oldArguments = callExpression.getArguments();
    if (getLangForProcessing().getOptionHolder().isECMA4 && (oldArguments.length < minParams || oldArguments.length > maxParams) ||
        hasSpreadElement(callExpression) ||
        !myCallFilter.value(callExpression)) {
      return;
    }

    // With a one-parameter signature, a call that is the body of a function expression lying
    // inside a pipe's callee is collapsed. The whole function expression inside the callee is
    // replaced by the call's callee, so (_ => f(_)) becomes f.
    if (parameters.length == 1) {
      final PsiElement callParent = callExpression.getParent();
      if (callParent instanceof JSFunctionExpression) {
        final PsiElement parent = JSUtils.getParentSkipParentheses(callParent);
        if (parent instanceof JSPipeExpression) {
          final JSExpression methodExpression = ((JSPipeExpression)parent).getMethodExpression();
          if (PsiTreeUtil.isAncestor(methodExpression, callParent, false)) {
            methodExpression.replace(callExpression.getMethodExpression());
            return;
          }
        }
      }
    }
    List<JSExpression> newArguments = buildCallArgumentsList(callExpression, parameters, propagate, importProcessor);

    // Arguments are assembled in a throwaway call's list, then replace the existing list. When the
    // call has no list, the new one is inserted right after the callee.
    JSCallExpression dummyCallExpression = JSPsiElementFactory.createJSExpression("dummy()", callExpression, JSCallExpression.class);
    JSArgumentList newArgList = ObjectUtils.assertNotNull(dummyCallExpression.getArgumentList());

    for (JSExpression argument : newArguments) {
      addCommaIfNeeded(newArgList);
      newArgList.addBefore(argument, newArgList.getLastChild());
    }
    final JSArgumentList list = callExpression.getArgumentList();
    newArgList = list != null?(JSArgumentList)list.replace(newArgList):
                 (JSArgumentList)callExpression.addAfter(newArgList, callExpression.getMethodExpression());

    CodeStyleManager.getInstance(myProject).reformat(newArgList);
  }

  /**
   * Maps the new parameters onto the call's old arguments in order. Example: for call f(a, b) and
   * parameters [old 1, new with default "0", old 0], the result is [b, 0, a]. An old parameter the
   * call never passed is omitted, as is an added parameter without a default. Later positions are
   * padded by ensureArgumentsCount.
   */
  @NotNull
  private List<JSExpression> buildCallArgumentsList(@NotNull final JSCallLikeExpression callExpression,
                                                    @NotNull final JSParameterInfo[] parameters,
                                                    final boolean propagate,
                                                    @NotNull final RequiredImportProcessor importProcessor) {
    final JSExpression[] oldArguments = callExpression.getArguments();
    List<JSExpression> newArguments = new ArrayList<>();

    for (int i = 0; i < parameters.length; i++) {
      final JSParameterInfo parameter = parameters[i];
      if (parameter.getOldIndex() == -1) {
        // An added parameter without a default contributes no argument. The assertion checks that
        // it and every parameter after it is optional or rest and has no default, so an omitted
        // trailing argument is valid.
        if (StringUtil.isEmpty(parameter.getDefaultValue())) {
          // Can only be parameters with initializer or rest
          for (int j = i; j < parameters.length; j++) {
            final JSParameterInfo p2 = parameters[j];
            LOG.assertTrue((StringUtil.isNotEmpty(p2.getInitializer()) || p2.isRest()) && StringUtil.isEmpty(p2.getDefaultValue()));
          }
        } else {
          String value;
          // In propagated calls the argument comes from the new parameter's declaration text
          // rather than its default value.
          if (propagate) {
            value = parameter.getDeclarationText();
          }
          else {
            String defaultValue = parameter.getDefaultValue();
            if (StringUtil.isEmpty(defaultValue)) {
              defaultValue = JSTypeUtils.defaultValueOfType(parameter.getTypeText());
            }
            else {
              // Imports for names used in the default expression are computed at the call site,
              // since that is where the text is inserted.
              importProcessor.computeImportsForExpression(defaultValue, callExpression);
            }
            value = getEscaped(defaultValue, callExpression);
          }
          ensureArgumentsCount(newArguments, i, callExpression);
          newArguments.add(JSPsiElementFactory.createJSExpression(value, callExpression));
        }
      }
      else {
        // A rest parameter takes every old argument from its old index to the end. Nothing after
        // it is processed, because a rest parameter is last.
        if (parameter.isRest() && parameter.getOldIndex() < oldArguments.length) {
          newArguments.addAll(
            Arrays.asList(oldArguments).subList(parameter.getOldIndex(), oldArguments.length)
          );
          return newArguments;
        }
        if (parameter.getOldIndex() < oldArguments.length) {
          ensureArgumentsCount(newArguments, i, callExpression);
          newArguments.add(oldArguments[parameter.getOldIndex()]);
        }
      }
    }
    return newArguments;
  }

  /**
   * Pads the list up to count entries, each with the initializer of myParameters at that position
   * or else "undefined". Example: for f() with parameters [old 0, new default "1"], position 0 is
   * skipped and then padded to give [undefined, 1]. Padding reads myParameters even when a
   * propagation override was passed in.
   */
  private void ensureArgumentsCount(@NotNull final List<JSExpression> result, final int count, @NotNull final JSElement context) {
    while (result.size() < count) {
      String defaultValue = result.size() < myParameters.length ? myParameters[result.size()].getInitializer() : null;
      String replacement = result.size() < myParameters.length && !StringUtil.isEmpty(defaultValue) ? defaultValue : "undefined";
      result.add(JSPsiElementFactory.createJSExpression(replacement, context));
    }
  }

  /**
   * Parses the text as an expression in context and keeps references that resolve to exactly one
   * element, either without a problem or with only the not-imported problem. A constructor is
   * replaced by its class. Classes, and package-level functions or variables, contribute their
   * qualified name when it contains a dot and its package differs from the context's. For example,
   * a.b.C used from package x is kept, while a top-level C is not.
   */
  private static List<String> computeRequiredActionScriptImports(final String text, final PsiElement context) {
    ArrayList<String> result = new ArrayList<>();

    final JSExpression expression = JSChangeUtil.createExpressionPsiWithContext(text, context, JSExpression.class);
    if (expression == null) {
      return ContainerUtil.emptyList();
    }


    processUnresolvedReferencesForElement(expression, context, (referenceExpression, resolveResults) -> {
      if (resolveResults.length != 1) return;
      final JSResolveResult resolveResult = ((JSResolveResult)resolveResults[0]);
      if (resolveResult.getElement() == null ||
          resolveResult.getResolveProblemKey() != null &&
          !"javascript.qualified.name.is.not.imported.message".equals(resolveResult.getResolveProblemKey())) {
        return;
      }

      PsiElement resolved = resolveResult.getElement();
      if (JSResolveUtil.isConstructorFunction(resolved)) resolved = resolved.getParent();
      if (resolved instanceof JSClass ||
          ((resolved instanceof JSFunction || resolved instanceof JSVariable) && resolved.getParent() instanceof JSPackageStatement)) {
        final String qName = ((JSQualifiedNamedElement)resolved).getQualifiedName();
        if (qName != null &&
            qName.contains(".") &&
            JSPsiImplUtils.differentPackageName(StringUtil.getPackageName(qName), JSResolveUtil.getPackageNameFromPlace(context))) {
          result.add(qName);
        }
      }
    });

    return result;
  }

  /**
   * Acts on references that resolve to nothing, or to one result flagged as needing an import. If
   * the import action finds exactly one candidate, it is imported. Otherwise the candidates are
   * narrowed to importedElements and imported only if exactly one remains, so ambiguous names get
   * no import.
   */
  public static void createRequiredES6ImportsForElement(@NotNull JSElement element, @NotNull PsiElement context, @NotNull Set<? extends JSElement> importedElements) {
    processUnresolvedReferencesForElement(element, context, (refExpression, resolveResults) -> {
      if (resolveResults.length == 0 ||
          (resolveResults.length == 1 &&
           StringUtil.equals(((JSResolveResult)resolveResults[0]).getResolveProblemKey(), "javascript.element.need.to.be.imported"))) {
        ES6ImportAction importAction =
          ES6CreateImportUtil.createImportAction(null, context, refExpression.getReferenceName(), null, ES6ImportAction.DEFAULT_FILTER);
        List<JSElement> acceptableCandidates = importAction.getDistinctCandidatesSync();
        if (acceptableCandidates.size() == 1) {
          importAction.executeFor(acceptableCandidates.get(0), null);
          return;
        }
        acceptableCandidates = ContainerUtil.filter(acceptableCandidates, importedElements::contains);
        if (acceptableCandidates.size() == 1) {
          importAction.executeFor(acceptableCandidates.get(0), null);
        }
      }
    });
  }

  /**
   * Context is stored on the fragment's file under contextKey before visiting, so the resolve
   * calls below run against that key. A reference reaches the consumer only when it has zero
   * results or one result that is an invalid JSResolveResult. Multiple results, any valid result
   * or any other result type makes the visitor skip it.
   */
  private static void processUnresolvedReferencesForElement(@NotNull JSElement element,
                                                            @NotNull PsiElement context,
                                                            @NotNull PairConsumer<JSReferenceExpression, ResolveResult[]> candidateProcessor) {

    element.getContainingFile().putUserData(JSResolveUtil.contextKey, context);

    element.accept(new JSRecursiveElementVisitor() {
      @Override
      public void visitJSReferenceExpression(final JSReferenceExpression node) {
        ResolveResult[] resolveResults = node.multiResolve(false);

        // not single or link resolve
        if (resolveResults.length > 1 ||
            ContainerUtil.or(resolveResults, resolveResult -> resolveResult.isValidResult() || !(resolveResult instanceof JSResolveResult))) {
          return;
        }

        candidateProcessor.consume(node, resolveResults);
      }
    });
  }

  /**
   * Adjusts quotes to suit where the text lands. Example: 'abc' in plain script becomes "abc",
   * while "abc" in a context that needs apostrophes becomes 'abc'. Text that contains double
   * quotes never reaches the second branch.
   */
  private static String getEscaped(String defaultValue, PsiElement context) {
    if (defaultValue.contains("\"")) {
      if (needsApos(context)) {
        defaultValue = defaultValue.replace('"', '\'');
      }
    }
    else if (defaultValue.contains("'")) {
      if (!needsApos(context)) {
        defaultValue = defaultValue.replace('\'', '\"');
      }
    }
    return defaultValue;
  }

  /**
   * Apostrophes are needed when the fragment is injected into an XML attribute value, or when it
   * sits in embedded JS content whose parent is not an XML tag.
   */
  private static boolean needsApos(PsiElement context) {
    if (context.getContainingFile().getContext() instanceof XmlAttributeValue) return true;

    JSEmbeddedContent embeddedContent = PsiTreeUtil.getParentOfType(context, JSEmbeddedContent.class, true);
    if (embeddedContent != null && !(embeddedContent.getParent() instanceof XmlTag)) return true;

    return false;
  }

  /**
   * Inserts the comma before the list's last child, the closing parenthesis, and only when an
   * argument is already present. The first argument therefore gets no leading comma.
   */
  private static void addCommaIfNeeded(JSArgumentList newArgList) {
    if (newArgList.getArguments().length > 0) {
      newArgList.addBefore(JSChangeUtil.createCommaPsiElement(newArgList), newArgList.getLastChild());
    }
  }

  /**
   * Applies the rename, then visibility, then the kind-dependent type and parameter change. For a
   * function expression assigned as x = function(){}, the variable that x resolves to is renamed
   * too. A same-kind member gets the return type, when the dialect has types, and the full
   * parameter list. A setter paired with a refactored getter gets one parameter, keeping its old
   * first name or "value", typed with the new return type. A getter paired with a refactored
   * setter returns the new first parameter's type.
   */
  private void refactorMethodDeclaration(JSFunction function,
                                         JSPsiElementBase namedElement,
                                         RequiredImportProcessor requiredImportProcessor, final MultiMap<JSParameter, UsageInfo> paramsUsages) {
    if (StringUtil.isNotEmpty(myMethodName)) {
      if (function instanceof JSFunctionExpression) {
        final PsiElement parent = function.getParent();
        if (parent instanceof JSAssignmentExpression) {
          final JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();
          if (lOperand instanceof JSDefinitionExpression) {
            final JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
            if (expression instanceof JSReferenceExpression) {
              final PsiElement element = ((JSReferenceExpression)expression).resolve();
              if (element instanceof JSVariable) {
                ((JSVariable)element).setName(myMethodName);
              }
            }
          }
        }
      }

      function.setName(myMethodName);
    }

    if (myChangeVisibility && namedElement instanceof JSAttributeListOwner) {
      JSClass clazz = JSUtils.getMemberContainingClass(namedElement);
      JSAttributeListOwner attributeListOwner = (JSAttributeListOwner)namedElement;
      JSAttributeList attributeList = attributeListOwner.getAttributeList();

      // Interface members, and constructors made package-local, have their access modifier removed
      // rather than replaced.
      if (clazz != null && (myVisibility == AccessType.PACKAGE_LOCAL && function.isConstructor() ||
                            clazz.isInterface())
      ) {
        JSChangeVisibilityUtil.removeAccessModifier(function);
      }
      else if (attributeList != null && attributeList.getAccessType() != myVisibility && myVisibility != null) {
        // The wrapper can be null, in which case the modifiers stay as they are. With
        // forceSharpPrivate, private is written in the #private form.
        JSAttributeListWrapper wrapper =
          JSChangeVisibilityUtil.createVisibilityOverrideWrapper(attributeListOwner, myVisibility, null);
        if (wrapper != null) {
          if (myForceSharpPrivate) {
            wrapper.setForcePrivateSharp(true);
          }
          wrapper.applyTo(attributeListOwner, true);
        }
      }
    }

    if (myMethod.getKind() == function.getKind()) { // actual kind equals target kind
      if (getLangForProcessing().getOptionHolder().hasFeature(JSLanguageFeature.TYPES)) {
        JSRefactoringUtil.setType(function, myReturnType);
        requiredImportProcessor.computeImportsForType(myReturnType, function);
      }
      JSChangeSignatureUtil.setParameters(function, paramsUsages, requiredImportProcessor, getLangForProcessing(), myParameters);
    }
    else if (myMethod.isGetProperty() && function.isSetProperty()) {
      final JSParameterListElement[] params = function.getParameters();
      final String name = params.length > 0 ? params[0].getName() : "value";
      JSChangeSignatureUtil.setParameters(function, paramsUsages, requiredImportProcessor, getLangForProcessing(),
                                          new JSParameterInfo(name, myReturnType, "", "", -1));
    }
    else if (myMethod.isSetProperty() && function.isGetProperty()) {
      // Reads myParameters[0], so a refactored setter is expected to keep at least one parameter.
      requiredImportProcessor.computeImportsForType(myParameters[0].getTypeText(), function);
      JSRefactoringUtil.setType(function, myParameters[0].getTypeText());
    }
  }

  /**
   * The backing field follows the accessor. It is renamed to the property name of the new method
   * name and typed with the getter's return type, or with a setter's first parameter type.
   */
  private void refactorFieldDeclaration(@NotNull final FieldDeclarationUsageInfo usage, RequiredImportProcessor importProcessor) {
    final JSField field = usage.getElement();
    if (field == null) {
      logCouldNotRestoreElement(usage);
      return;
    }
    field.setName(JSRefactoringUtil.transformAccessorNameToPropertyName(myMethodName, field));
    String returnType = myMethod.isGetProperty() ? myReturnType : myParameters[0].getTypeText();
    JSRefactoringUtil.setType(field, returnType);

    importProcessor.computeImportsForType(returnType, field);
  }

  @Override
  @NotNull
  protected String getCommandName() {
    // The formatted signature of myMethod, with the flags passed as given, fills the command title
    // shown for this change.
    final String methodDescription = JSFormatUtil.formatMethod(myMethod,
                                                               4353,
                                                               0,
                                                               0, null);

    return RefactoringBundle.message("changing.signature.of.0", methodDescription);
  }

  /**
   * Builds a conflict map from the usages without editing anything. A paired accessor is only
   * checked for local collisions when a getter's setter gains a parameter. A same-kind member with
   * a different parameter count is reported, and its rename check is skipped. Other declarations
   * are checked for local collisions with their own or overridden parameters. Renames are tested
   * through a dummy class holding a member with the new name. Call usages with spread arguments
   * are reported, then visibility effects on the hierarchy and on each usage site. showConflicts
   * decides whether to go on.
   */
  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    final JSClass containingClass = JSUtils.getMemberContainingClass(myNamedElement);

    for (UsageInfo usageInfo : refUsages.get()) {
      if (usageInfo instanceof FunctionDeclarationUsageInfo) {
        final JSPsiElementBase namedElement = ((FunctionDeclarationUsageInfo)usageInfo).getElement();
        final JSFunction method = ((FunctionDeclarationUsageInfo)usageInfo).getFunction();
        if (method == null || namedElement == null) {
          logCouldNotRestoreElement(usageInfo);
        }
        else {

          boolean ignored = false;
          final JSParameterInfo[] paramsOverride = ((FunctionDeclarationUsageInfo)usageInfo).getParamsOverride();
          // Kind differs only for the paired accessor. A setter paired with a refactored getter is
          // checked as if it took the single typed parameter refactorMethodDeclaration gives it.
          if (paramsOverride == null && myMethod.getKind() != method.getKind()) {
            if (myMethod.isGetProperty() && method.isSetProperty()) {
              final JSParameterListElement[] params = method.getParameters();
              final String name = params.length > 0 ? params[0].getName() : "value";
              checkLocalCollisions(namedElement, method, new JSParameterInfo[]{new JSParameterInfo(name, myReturnType, "", "", -1)},
                                   conflicts);
            }
          }
          else if (paramsOverride == null && myMethodParamsNumber != getNumberOfParams(method)) { //check parameters count
            String methodDescription = RefactoringUIUtil.getDescription(method, true);
            conflicts.putValue(method, JSBundle.message(containingClass != null && containingClass.isInterface()
                    ? "change.signature.conflict.incompatible.implementation"
                    : "change.signature.conflict.incompatible.override",
                                                        methodDescription,
                                                        RefactoringUIUtil.getDescription(myMethod, true), StringUtil.capitalize(methodDescription)));

            ignored = true;
          }
          else {
            JSParameterInfo[] newParameters = paramsOverride != null ? paramsOverride : myParameters;
            checkLocalCollisions(namedElement, method, newParameters, conflicts);
          }

          if (!ignored && paramsOverride == null && !Comparing.equal(myMethodName, method.getName())) {
            final JSClass clazz = JSUtils.getMemberContainingClass(method);
            if (clazz != null) {
              // A dummy member with the new name is matched against the containing class to detect
              // an existing member of that name.
              final JSClass dummy = JSPsiElementFactory.createJSClass("class Dummy{function " + myMethodName + "(){}}", myMethod);
              final JSFunction pattern = dummy.findFunctionByName(myMethodName);
              if (pattern != null) {
                JSRefactoringConflictsUtil.checkMemberExist(pattern, clazz, conflicts);
              }
            }
          }
        }
      }
      else if (usageInfo instanceof FieldDeclarationUsageInfo) {
        JSAttributeListOwner field = ((FieldDeclarationUsageInfo)usageInfo).getElement();
        if (field == null) {
          logCouldNotRestoreElement(usageInfo);
          continue;
        }
        final JSClass clazz = JSUtils.getMemberContainingClass(field);
        // The field name is derived from the new method name the same way refactorFieldDeclaration
        // derives it.
        final String fieldName = JSRefactoringUtil.transformAccessorNameToPropertyName(myMethodName, myMethod);
        final JSClass dummy = JSPsiElementFactory.createJSClass("class Dummy{var " + fieldName + ";}", myMethod);
        final JSAttributeListOwner pattern = dummy.findFieldByName(fieldName);
        if (pattern != null) {
          JSRefactoringConflictsUtil.checkMemberExist(pattern, clazz, conflicts);
        }
      }
      else if (usageInfo instanceof OtherUsageInfo) {
        PsiElement element = usageInfo.getElement();
        if (element == null) {
          logCouldNotRestoreElement(usageInfo);
        }
        else if ((element.getParent() instanceof JSCallExpression) && hasSpreadElement(((JSCallExpression)element.getParent()))) {
          conflicts.putValue(element.getParent(), JSBundle.message("change.signature.call.expression.contains.spreads"));
        }
      }
    }

    if (myChangeVisibility && containingClass != null) {
      assert myVisibility != null;
      String topClassQName = containingClass.getQualifiedName();
      final Ref<Boolean> hasSubMethods = new Ref<>(Boolean.FALSE);
      // iterateMembersDown returns false once the callback returns false, which happens at the
      // first sub-member in another package. hasSubMethods records whether any sub-member was
      // visited. Example: making the method PRIVATE with any override is reported; PACKAGE_LOCAL
      // is reported only when an override lives in another package.
      boolean differentPackages = !JSInheritanceUtil.iterateMembersDown(myNamedElement, aClose -> {
        JSPsiElementBase jsFunction = (JSPsiElementBase)aClose;
        hasSubMethods.set(true);
        String qName = JSUtils.getMemberContainingClass(jsFunction).getQualifiedName();
        return !JSPsiImplUtils.differentPackageName(topClassQName, qName);
      });

      if (hasSubMethods.get() &&
          (myVisibility == AccessType.PRIVATE || differentPackages && myVisibility == AccessType.PACKAGE_LOCAL)) {
        String message = JSBundle.message("{0}.visibility.will.break.methods.hierarchy",
                                          ElementDescriptionUtil.getElementDescription(myNamedElement, RefactoringDescriptionLocation.WITH_PARENT),
                                          JSFormatUtil.formatVisibility(myVisibility));
        conflicts.putValue(myNamedElement, StringUtil.capitalize(message));
      }

      // Each reference is checked against the new visibility of the element it is rebound to, at
      // the reference's own position.
      for (UsageInfo usageInfo : refUsages.get()) {
        if (usageInfo instanceof OtherUsageInfo) {
          JSElement rebindTo = ((OtherUsageInfo)usageInfo).getRebindTo();
          if (rebindTo instanceof JSAttributeListOwner) {
            JSRefactoringConflictsUtil.checkAccessibility(
              (JSAttributeListOwner)rebindTo, null, myVisibility.name(), usageInfo.getElement(), conflicts, true,
              JSVisibilityUtil.DEFAULT_OPTIONS
              );
          }
        }
      }
    }
    return showConflicts(conflicts, refUsages.get());
  }

  /**
   * Every old parameter starts as deleted or renamed and is removed from that set when a new
   * parameter keeps its name. The filter counts every non-parameter local, but counts parameters
   * only in the declaring method and only those still kept. Example: old (a, b) becoming (a, c
   * renamed from b) puts b in the set, so a local c conflicts while b does not. TypeScript
   * constructor parameters are also checked against class members and for property access changes.
   */
  private static void checkLocalCollisions(final JSPsiElementBase namedElement,
                                           final JSFunction function,
                                           final JSParameterInfo[] newParameters,
                                           final MultiMap<PsiElement, String> conflicts) {
    final Set<JSParameter> deletedOrRenamedParameters = new HashSet<>();
    final JSParameter[] oldParameters = function.getParameterVariables();
    ContainerUtil.addAll(deletedOrRenamedParameters, oldParameters);


    for (ParameterInfo parameterInfo : newParameters) {
      if (parameterInfo.getOldIndex() != -1) {
        final JSParameter oldParameter = oldParameters[parameterInfo.getOldIndex()];
        if (parameterInfo.getName().equals(oldParameter.getName())) {
          deletedOrRenamedParameters.remove(oldParameter);
        }
      }
    }

    boolean isDeclaringMethod = !JSInheritanceUtil.hasSuperMembers(namedElement);

    Condition<PsiElement> filter = psiElement -> !(psiElement instanceof JSParameter) ||
                                                 isDeclaringMethod && !deletedOrRenamedParameters.contains(psiElement);
    final boolean isTsConstructor = function.isConstructor() && DialectDetector.isTypeScript(function);

    for (JSParameterInfo parameterInfo : newParameters) {
      // Destructuring parameters are skipped, so they are never checked for name collisions.
      if (parameterInfo.isDestructuringParameter()) {
        continue;
      }
      final int oldParameterIndex = parameterInfo.getOldIndex();
      boolean isNewParameter = oldParameterIndex == -1;
      if (!isNewParameter) {
        final JSParameter parameter = oldParameters[oldParameterIndex];
        if (!parameterInfo.getName().equals(parameter.getName())) {
          reportLocalCollisions(function, parameterInfo.getName(), false, conflicts, filter);
        }
      }
      else {
        reportLocalCollisions(function, parameterInfo.getName(), true, conflicts, filter);
      }
      String text = parameterInfo.getModifiersText();
      if (isTsConstructor) {
        if (!StringUtil.isEmpty(text)) {
          reportFieldCollisions(function, parameterInfo.getName(), conflicts, isNewParameter);
        }
        if (!isNewParameter) {
          final JSParameter parameter = oldParameters[oldParameterIndex];
          checkFieldParameterAccessibilityConflicts(parameter, parameterInfo, conflicts);
        }
      }
    }
  }

  /**
   * Returns early when the modifiers are unchanged, when there were none before, or when switching
   * between "readonly" and "public readonly", which mean the same. Without a new readonly flag,
   * widening needs no search: becoming public, going from private to protected, or keeping the
   * access. Otherwise every reference is checked. Dropping all modifiers breaks this.x uses,
   * narrower access breaks outside uses, and a newly readonly property breaks writes.
   */
  private static void checkFieldParameterAccessibilityConflicts(final JSParameter parameter,
                                                                final JSParameterInfo info,
                                                                final MultiMap<PsiElement, String> conflicts) {
    final String newModifiers = info.getModifiersText();
    final String oldModifiers = info.getOldModifiers();
    if (Objects.equals(newModifiers, oldModifiers) ||
        StringUtil.isEmpty(oldModifiers) ||
        oldModifiers.equals("readonly") && newModifiers != null &&
        newModifiers.equals("public readonly") ||

        oldModifiers.equals("public readonly") && newModifiers != null &&
        newModifiers.equals("readonly")) {
      return;
    }
    final boolean wasReadonly = oldModifiers.endsWith("readonly");
    final boolean isNowReadonly = !StringUtil.isEmpty(newModifiers) && newModifiers.endsWith("readonly");

    final AccessType oldAccessType = getAccessType(oldModifiers);
    assert oldAccessType != null : oldModifiers;
    final AccessType newAccessType = getAccessType(newModifiers);

    if (wasReadonly == isNowReadonly || wasReadonly) {
      if (newAccessType == AccessType.PUBLIC) return;
      if (newAccessType == AccessType.PROTECTED && oldAccessType == AccessType.PRIVATE) return;
      if (oldAccessType == newAccessType) return;
    }

    final Collection<PsiReference> allRefs = ReferencesSearch.search(parameter, parameter.getUseScope()).findAll();
    for (PsiReference reference : allRefs) {
      final PsiElement element = reference.getElement();
      if (newAccessType == null &&
          element instanceof JSReferenceExpression &&
          ((JSReferenceExpression)element).getQualifier() instanceof JSThisExpression) {
        conflicts.putValue(element, JSBundle.message("change.signature.conflict.eliminating.parameter.property.breaks.usages", RefactoringUIUtil.getDescription(parameter, true)));
      }
      JSRefactoringConflictsUtil.checkAccessibility(parameter,
                                                    null,
                                                    newAccessType == null ? AccessType.PUBLIC.name() : newAccessType.name(),
                                                    element,
                                                    conflicts,
                                                    true,
                                                    JSVisibilityUtil.DEFAULT_OPTIONS);
      if (!wasReadonly && isNowReadonly &&
          JSReadWriteAccessDetector.ourInstance.getExpressionAccess(element) != ReadWriteAccessDetector.Access.Read) {
        conflicts.putValue(element, JSBundle.message("change.signature.conflict.readonly.parameter.property.write.usage",
                                                     RefactoringUIUtil.getDescription(parameter, true)));
      }
    }
  }

  /**
   * Maps a modifier string by prefix: "readonly" alone and anything starting with "public" give
   * PUBLIC. For example, "protected readonly" gives PROTECTED, while "" or null give null.
   */
  @Nullable
  private static AccessType getAccessType(final String m) {
    if (m == null) return null;
    return m.equals("readonly") || m.startsWith("public") ? AccessType.PUBLIC :
                 m.startsWith("private") ? AccessType.PRIVATE :
                 m.startsWith("protected") ? AccessType.PROTECTED : null;
  }

  /**
   * Field parameters among the class members are skipped, so only members declared some other way
   * with the same name are reported.
   */
  private static void reportFieldCollisions(final JSPsiElementBase element,
                                            final String name,
                                            final MultiMap<PsiElement, String> conflicts,
                                            final boolean isNewParameter) {
    final JSClass jsClass = JSResolveUtil.getClassOfContext(element);
    if (jsClass == null) {
      return;
    }
    for (JSElement member : jsClass.getMembers()) {
      if (member instanceof JSParameter && TypeScriptPsiUtil.isFieldParameter((JSParameter)member)) {
        continue;
      }
      if (!name.equals(member.getName())) {
        continue;
      }
      reportThereIsAlreadySameNamedItem(conflicts, isNewParameter, member, jsClass);
    }
  }

  private static void reportThereIsAlreadySameNamedItem(final MultiMap<PsiElement, String> conflicts,
                                                        final boolean isNewParameter,
                                                        final PsiElement member,
                                                        final PsiElement container) {
    // The message wording depends on whether the colliding parameter is new or renamed. The member
    // gets the capitalized text.
    String message = RefactoringBundle.message(isNewParameter
                                               ? "there.is.already.a.0.in.1.it.will.conflict.with.the.new.parameter"
                                               : "there.is.already.a.0.in.the.1.it.will.conflict.with.the.renamed.parameter",
                                               RefactoringUIUtil.getDescription(member, false),
                                               RefactoringUIUtil.getDescription(container, true));
    conflicts.putValue(member, StringUtil.capitalize(message));
  }

  /**
   * Walks the declarations visible in the function, starting from its first child. It stops at the
   * first JSVariable with that name that the filter accepts and returns it, or null when none
   * exists.
   */
  @Nullable
  public static PsiElement getCollidingLocal(final JSFunction function, final String name, final Condition<? super PsiElement> filter) {
    final Ref<PsiElement> result = new Ref<>();
    final ResolveProcessor processor = new ResolveProcessor(name) {
      @Override
      public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
        if (element instanceof JSVariable && name.equals(((JSVariable)element).getName()) && filter.value(element)) {
          result.set(element);
          return false;
        }
        return true;
      }
    };
    function.processDeclarations(processor, ResolveState.initial(), function.getFirstChild(), function);
    return result.get();
  }

  private static void reportLocalCollisions(final JSFunction function,
                                            final String name,
                                            final boolean newParameter,
                                            final MultiMap<PsiElement, String> conflicts,
                                            final Condition<PsiElement> filter) {
    final PsiElement element = getCollidingLocal(function, name, filter);
    if (element != null) {
      reportThereIsAlreadySameNamedItem(conflicts, newParameter, element, function);
    }
  }

  /**
   * True when the nearest function enclosing the usage is a propagation target. Its calls then
   * pass the added parameters through instead of their defaults.
   */
  protected boolean shouldPropagate(final PsiElement element) {
    return myMethodsToPropagateParameters.contains(PsiTreeUtil.getParentOfType(element, JSFunction.class));
  }

  @NotNull
  private JSLanguageDialect getLangForProcessing() {
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(myMethod);
    // Falls back to ECMA_SCRIPT_L4 when no dialect can be detected for myMethod.
    return dialect != null ? dialect : JavaScriptSupportLoader.ECMA_SCRIPT_L4;
  }

  private static boolean supportsVisibilityModifiers(@NotNull final JSLanguageDialect dialect) {
    return dialect.getOptionHolder().hasFeature(JSLanguageFeature.VISIBILITY_MODIFIERS);
  }


  /**
   * Counts the declared parameter list elements.
   */
  private static int getNumberOfParams(@NotNull final JSFunction function) {
    return function.getParameters().length;
  }


  private static void logCouldNotRestoreElement(@NotNull final UsageInfo u) {
    // Used when a usage's element can no longer be restored; that usage is skipped after the error
    // is logged.
    LOG.error(String.format("Could not restore element from pointer [%s] in usageInfo [%s]", u.getSmartPointer(), u));
  }



  /**
   * Defers all work: qualified names are collected per context element while the change runs.
   * finish inserts the import statements for each context, then runs the import optimizer once per
   * distinct file and applies the collected formatting in one pass.
   */
  private static class ActionScriptImportProcessor implements RequiredImportProcessor {

    private final MultiMap<PsiElement, String> imports = new MultiMap<>();

    @Override
    public void computeImportsForExpression(@Nullable final String newlyAddedText, @NotNull final PsiElement context) {
      imports.putValues(context, computeRequiredActionScriptImports(newlyAddedText, context));
    }

    @Override
    public void computeImportsForType(@Nullable final String type, @NotNull final PsiElement context) {
      String currentPackage = JSResolveUtil.getPackageNameFromPlace(context);

      if (type != null &&
          type.contains(".") &&
          JSPsiImplUtils.differentPackageName(StringUtil.getPackageName(type), currentPackage)) {
        imports.putValue(context, type);
      }
    }

    @Override
    public void finish() {
      for (Map.Entry<PsiElement, Collection<String>> entry : imports.entrySet()) {
        if (!entry.getValue().isEmpty()) {
          final FormatFixer formatter = ImportUtils.insertImportStatements(entry.getKey(), entry.getValue());
          if (formatter != null) {
            formatter.fixFormat();
          }
        }
      }

      List<PsiFile> toOptimizeImports = imports.keySet().stream().map(element -> element.getContainingFile()).distinct().collect(Collectors.toList());
      List<FormatFixer> formatters = new ArrayList<>();
      for (PsiFile file : toOptimizeImports) {
        formatters.addAll(ECMAScriptImportOptimizer.executeNoFormat(file));
      }
      JSRefactoringUtil.format(formatters);
    }
  }

  /**
   * Two computation callbacks are called during edits; finish runs once after all edits. EMPTY
   * ignores both callbacks, and finish does nothing by default.
   */
  public interface RequiredImportProcessor {
    RequiredImportProcessor EMPTY = new RequiredImportProcessor() {
      @Override
      public void computeImportsForExpression(@Nullable String newlyAddedText, @NotNull PsiElement context) {
      }

      @Override
      public void computeImportsForType(@Nullable String newlyAddedType, @NotNull PsiElement context) {
      }
    };

    void computeImportsForExpression(@Nullable final String newlyAddedText, @NotNull final PsiElement context);

    void computeImportsForType(@Nullable final String newlyAddedType, @NotNull final PsiElement context);

    default void finish() {}
  }

  /**
   * Adds imports at once while edits run, so it has no finish work. Type text is parsed only in
   * dialects that support types.
   */
  private static class ES6CompatibleImportProcessor implements RequiredImportProcessor {
    @NotNull private final Set<? extends JSElement> myImportedElements;

    ES6CompatibleImportProcessor(@NotNull final Set<? extends JSElement> importedElements) {
      myImportedElements = importedElements;
    }

    @Override
    public void computeImportsForExpression(@Nullable String newlyAddedText, @NotNull PsiElement context) {
      if (StringUtil.isEmpty(newlyAddedText)) {
        return;
      }

      JSExpression expression = JSChangeUtil.createExpressionPsiWithContext(newlyAddedText, context, JSExpression.class);

      if (expression == null) return;

      createRequiredES6ImportsForElement(expression, context, myImportedElements);
    }

    @Override
    public void computeImportsForType(@Nullable String newlyAddedType, @NotNull PsiElement context) {
      if (StringUtil.isEmpty(newlyAddedType) || !DialectDetector.hasFeature(context, JSLanguageFeature.TYPES)) {
       return;
      }

      TypeScriptType type = JSPsiElementFactory.createTypeScriptType(newlyAddedType, context);

      createRequiredES6ImportsForElement(type, context, myImportedElements);
    }
  }

  /**
   * paramsOverride is non-null only for propagation targets. paramsUsages is empty until
   * searchForParametersUsages runs after collection.
   */
  static class FunctionDeclarationUsageInfo extends UsageInfo {
    private final JSParameterInfo[] myParamsOverride;
    private final MultiMap<JSParameter, UsageInfo> myParamsUsages = new MultiMap<>();

    FunctionDeclarationUsageInfo(@NotNull JSPsiElementBase element, @Nullable JSParameterInfo[] paramsOverride) {
      super(element);
      myParamsOverride = paramsOverride;
    }

    @Override
    @Nullable
    public JSPsiElementBase getElement() {
      // Returns null when the pointer can no longer be restored or the element is not a
      // JSPsiElementBase.
      return ObjectUtils.tryCast(super.getElement(), JSPsiElementBase.class);
    }

    @Nullable
    protected JSFunction getFunction() {
      JSPsiElementBase element = getElement();
      return element != null ? JSChangeSignatureUtil.getFunctionFromMember(element) : null;
    }

    public JSParameterInfo[] getParamsOverride() {
      return myParamsOverride;
    }

    public MultiMap<JSParameter, UsageInfo> getParamsUsages() {
      return myParamsUsages;
    }

    /**
     * Self references, the parameter's own declaration, are excluded, so only real uses are mapped
     * to their parameter.
     */
    public void searchForParametersUsages() {
      JSFunction function = getFunction();
      if (function == null) {
        return;
      }
      JSParameterList parameterList = function.getParameterList();
      if (parameterList == null) {
        return;
      }
      for (JSParameter parameter : parameterList.getParameterVariables()) {
        for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
          if (!JSResolveUtil.isSelfReference(parameter, reference.getElement())) {
            myParamsUsages.putValue(parameter, new UsageInfo(reference));
          }
        }
      }
    }
  }

  private static class FieldDeclarationUsageInfo extends UsageInfo {
    FieldDeclarationUsageInfo(JSField field) {
      super(field);
    }

    @Override
    public JSField getElement() {
      return (JSField)super.getElement();
    }
  }

  /**
   * Kept as an inner class so it can call shouldPropagate. The allowed argument range is computed
   * once per processor from the target function, and is (0, 0) without one.
   */
  class MyProcessor implements Consumer<PsiReference> {

    @NotNull private final Collection<OtherUsageInfo> myUsages;

    private final JSElement myRebindTo;
    private final JSParameterInfo[] myParameters;
    private final Trinity<Integer, Integer, Boolean> myMinMaxParameters;

    MyProcessor(@NotNull final Collection<OtherUsageInfo> usages, @Nullable JSElement rebindTo, @Nullable JSFunction function, @NotNull JSParameterInfo[] parameters) {
      myUsages = usages;
      myRebindTo = rebindTo;
      myParameters = parameters;
      myMinMaxParameters = function != null ? ValidateTypesUtil.getMinMaxParameters(function.getParameters()) : Trinity.create(0, 0, false);
    }

    @Override
    public void accept(PsiReference psiReference) {
      // References not strict enough for renaming, and self references, produce no usage.
      if (!JSDefaultRenameProcessor.isStrictEnoughReference(psiReference)) return;

      final PsiElement element = psiReference.getElement();
      if (JSResolveUtil.isSelfReference(element)) return;

      myUsages.add(
        new OtherUsageInfo(element, myRebindTo, myParameters, shouldPropagate(element), myMinMaxParameters.first, myMinMaxParameters.second)
      );
    }
  }

  /**
   * The rebind target is held through a smart pointer so it can still be found after earlier
   * edits. getRebindTo gives null once it is gone or when there was no target. refactorUsage reads
   * myMinParams and myMaxParams directly.
   */
  protected static class OtherUsageInfo extends UsageInfo {
    @Nullable private final SmartPsiElementPointer<JSElement> myRebindTo;
    private final JSParameterInfo[] myParameters;
    private final boolean myPropagate;
    private final int myMinParams;
    private final int myMaxParams;

    public OtherUsageInfo(final PsiElement element, @Nullable final JSElement rebindTo, final JSParameterInfo[] parameters,
                          final boolean propagate, int minParams, int maxParams) {
      super(element);
      myRebindTo = rebindTo == null ? null : SmartPointerManager.getInstance(getProject()).createSmartPsiElementPointer(rebindTo);
      myParameters = parameters;
      myPropagate = propagate;
      myMinParams = minParams;
      myMaxParams = maxParams;
    }

    @Nullable
    public JSElement getRebindTo() {
      return myRebindTo == null ? null : myRebindTo.getElement();
    }

    public JSParameterInfo[] getParameters() {
      return myParameters;
    }

    public boolean isPropagate() {
      return myPropagate;
    }
  }
}
