/*
 * Extends the ES6 type evaluator with TypeScript rules for working out what type a resolved
 * reference or an expression contributes. Each override checks for a TypeScript construct and
 * either adds types through addType or addTypeFromResolveResult, or hands the element back to the
 * superclass. This construct may be a property, index or call signature, a module, an
 * import-equals statement, a cast or non-null expression, a class or interface, or an explicit
 * `this` type. Two pieces of inherited state steer every method: myContext holds the processed
 * reference and a stack of pending call/new apply elements, and the runtime kind of
 * myTypeProcessor decides whether same-named declarations are walked or only named types are
 * added. Modules, interfaces and merged declarations share one path that resolves every element of
 * the same name and then decides whether the module itself should also contribute a static named
 * type.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6TypeEvaluator;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecordType.PropertySignature;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNotNullExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeEvaluator extends ES6TypeEvaluator {
  /**
   * Wraps hasInnerDeclarations so it can be passed to ContainerUtil.filter in
   * addTypeFromInternalModules.
   */
  private final static Condition<PsiElement> HAS_DECLARATIONS = element -> hasInnerDeclarations(element);

  public TypeScriptTypeEvaluator(JSEvaluateContext context, JSTypeProcessor processor) {
    super(context, processor);
  }

  @Override
  protected boolean addTypeFromDialectSpecificElements(final PsiElement resolveResult) {
    // A property signature is always consumed here (returns true), even when it has no type
    // declaration and so adds nothing, so the superclass never sees it. A function-typed
    // declaration is processed as a function; any other declaration contributes the signature's
    // computed type.
    if (resolveResult instanceof TypeScriptPropertySignature) {
      final JSTypeDeclaration propertyType = ((TypeScriptPropertySignature)resolveResult).getTypeDeclaration();
      if (propertyType instanceof JSFunction) {
        processFunction((JSFunction)propertyType);
      }
      else if (propertyType != null) {
        final JSType jsType = ((TypeScriptPropertySignature)resolveResult).getType();
        addType(jsType, resolveResult);
      }
      return true;
    }
    else if (resolveResult instanceof TypeScriptModule) {
      addTypeFromModule((TypeScriptModule)resolveResult);
      return true;
    }
    else if (resolveResult instanceof TypeScriptImportStatement) {
      addTypeFromImportStatement((TypeScriptImportStatement)resolveResult);
      return true;
    }
    else if (resolveResult instanceof TypeScriptIndexSignature) {
      // An index signature only contributes while a reference expression is being processed;
      // without one the chain falls through to the superclass call at the end.
      final JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression != null) {
        final JSType type = ((TypeScriptIndexSignature)resolveResult).getMemberType();
        addType(type, resolveResult);
        return true;
      }
    }
    else if (resolveResult instanceof TypeScriptCallSignature) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      TypeScriptCallSignature callSignature = (TypeScriptCallSignature) resolveResult;
      // A construct signature (`new (...)`) counts only when the pending apply element is an
      // instance context created by a new expression; a plain call signature needs a pending call
      // element. Otherwise the signature adds nothing but is still reported as handled.
      boolean actuallyApply = callSignature.hasNew()
              ? peek instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement) peek).getNewExpression() != null
              : peek instanceof JSApplyCallElement;
      if (actuallyApply) {
        // The return type is added with the top apply element taken off the stack for the
        // duration, so the call this signature just matched is not applied again to its result.
        myContext.processWithoutTopJSElementToApply(() -> addType(((TypeScriptCallSignature) resolveResult).getReturnType(), resolveResult));
      }
      return true;
    }
    else if (resolveResult instanceof TypeScriptGlobalModuleExportDeclaration) {
      // Each module named by a global module export declaration is handled exactly like the target
      // of an external module reference.
      for (PsiElement element : ((TypeScriptGlobalModuleExportDeclaration)resolveResult).getModules()) {
        addTypeFromExternalModuleReferenceResolveResult(element);
      }
      return true;
    }
    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * Adds the type of a namespace/module reference, together with any declarations merged with it
   * under the same name. Nothing happens without a processed reference expression, and a shorthand
   * ambient module (one with no body) yields a plain any type.
   */
  private void addTypeFromModule(TypeScriptModule resolveResult) {
    final JSReferenceExpression expression = myContext.getProcessedExpression();
    if (expression == null) return;
    if (resolveResult.isShorthandAmbientModule()) {
      addType(JSAnyType.get(resolveResult, true), resolveResult);
      return;
    }
    boolean hasType = false;
    String name = resolveResult.getName();
    // Only a scope processor gets the merged elements: every element resolved under the module's
    // name except the module itself is visited. Variables and functions are added as types
    // directly, while anything else only records that a declaration container shares the name.
    if (name != null && myTypeProcessor instanceof PsiScopeProcessor) {
      final Collection<? extends PsiElement> elements = TypeScriptImportHandler.getInstance().resolveName(name, expression).getElements();
      for (PsiElement element : elements) {
        if (!element.isEquivalentTo(resolveResult)) {
          if (hasInnerDeclarations(element)) {
            hasType = true;
          }
          else {
            addTypeFromResolveResult(element, false);
          }
        }
      }
    }
    final boolean isJavaScriptContext = DialectDetector.isJavaScript(expression);
    if (shouldAddLocalModule(hasType, isJavaScriptContext)) {
      addTypeFromLocalModule(resolveResult, isJavaScriptContext);
    }
  }

  /**
   * Decides whether the module's own named type is added. Example: in a TypeScript file with a
   * scope processor, a namespace M merged only with a function M, evaluated as `M(...)`, has
   * hasType false and a non-empty apply stack, so this returns false and only the function's type
   * is used.
   */
  private boolean shouldAddLocalModule(boolean hasType, final boolean isJavaScriptContext) {
    return !(myTypeProcessor instanceof PsiScopeProcessor) || isJavaScriptContext || hasType ||
           myContext.isJSElementsToApplyEmpty();
  }

  /**
   * Adds a named type for the module's qualified name, skipping an empty or null name. The type
   * source is the module's parent element. The type's context is STATIC in TypeScript and UNKNOWN
   * in JavaScript.
   */
  private void addTypeFromLocalModule(@NotNull JSQualifiedNamedElement resolveResult, boolean isJavaScriptContext) {
    final String name = resolveResult.getQualifiedName();
    if (!StringUtil.isEmpty(name)) {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveResult.getParent(), true);
      JSType jsType = JSNamedType.createType(name, source, isJavaScriptContext ? JSContext.UNKNOWN : JSContext.STATIC);
      addType(jsType, resolveResult);
    }
  }

  /**
   * Handles `import x = ...` statements. An internal entity-name reference is multi-resolved and
   * passed to addTypeFromInternalModules. An external module reference has each of its resolved
   * targets treated as an external module.
   */
  private void addTypeFromImportStatement(TypeScriptImportStatement resolveResult) {
    processItem(resolveResult, JSEvaluateContext.JSEvaluationPlace.DEFAULT, importStatement -> {
      final TypeScriptEntityName internalModuleReference = importStatement.getInternalModuleReference();
      final TypeScriptExternalModuleReference externalModuleReference = importStatement.getExternalModuleReference();
      if (internalModuleReference != null) {
        final Collection<PsiElement> elements = JSResolveResult.toElements(internalModuleReference.multiResolve(false));
        addTypeFromInternalModules(elements);
      }
      else if (externalModuleReference != null) {
        final Collection<PsiElement> elements = externalModuleReference.multiResolve();
        for (PsiElement element : elements) {
          addTypeFromExternalModuleReferenceResolveResult(element);
        }
      }
    });
  }

  /**
   * Empty input adds nothing. A single element is added directly, even with no processed
   * expression. Several elements need a processed expression: at most one named module type is
   * added, from the first module in resolve order, and every non-module element is then added on
   * its own.
   */
  private void addTypeFromInternalModules(Collection<PsiElement> elements) {
    if (elements.size() == 0) return;
    if (elements.size() == 1) {
      final PsiElement item = ContainerUtil.getFirstItem(elements);
      assert item != null;
      addTypeFromResolveResult(item, false);
      return;
    }
    final JSReferenceExpression expression = myContext.getProcessedExpression();
    if (expression == null) return;

    List<PsiElement> modules = ContainerUtil.filter(elements, TypeScriptPsiUtil.IS_TS_MODULE);
    if (modules.size() > 0) {
      boolean hasType = ContainerUtil.filter(elements, HAS_DECLARATIONS).size() > 0;
      final boolean isJavaScriptContext = DialectDetector.isJavaScript(expression);
      if (shouldAddLocalModule(hasType, isJavaScriptContext)) {
        final JSQualifiedNamedElement module = (JSQualifiedNamedElement) ContainerUtil.getFirstItem(modules);
        assert module != null;
        addTypeFromLocalModule(module, isJavaScriptContext);
      }
    }
    for (PsiElement element : elements) {
      if (!(element instanceof TypeScriptModule)) {
        addTypeFromResolveResult(element, false);
      }
    }
  }

  @Override
  protected JSType modifyTypeForEnumType(@NotNull JSTypeImpl type, @NotNull final JSVariable jsVariable) {
    if (jsVariable instanceof TypeScriptField) {
      return ((JSTypeImpl)JSNamedType.createType(type.getTypeText() + "." + jsVariable.getName(), type.getSource(),
                                                 JSTypeContext.INSTANCE, false)).copyAsNonStrictEnumLiteral();
    }
    else {
      return type;
    }
  }

  @Override
  protected void addTypeFromVariableResolveResult(@NotNull JSVariable jsVariable) {
    // The superclass result is always added first; the initializer is then examined as a possible
    // require-style call only when shouldProcessVariableWithInitializer allows it.
    super.addTypeFromVariableResolveResult(jsVariable);
    if (shouldProcessVariableWithInitializer(jsVariable)) {
      processRequireCallInitializer(jsVariable);
    }
  }

  @Override
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier,
                                                @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    // Inside a generic class in instance context, `this` becomes the class's named instance type
    // applied to the class's own type parameters. Example: in class Box<T>, `this` becomes Box<T>.
    // Unnamed classes, classes without type parameters, and static contexts are left to the
    // superclass.
    final String name = jsClass.getQualifiedName();
    if (name != null) {
      final TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(jsClass);
      if (parameters.length > 0 && staticOrInstance == JSContext.INSTANCE) {
        // The outer generic type is sourced from the `this` expression, while the named class
        // inside it is sourced from the class declaration.
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        final JSTypeSource classNameSource = JSTypeSourceFactory.createTypeSource(jsClass, true);
        final List<JSType> types = TypeScriptGenericTypesEvaluator.buildGenericParameters(parameters);
        addType(new JSGenericTypeImpl(source, JSNamedType.createType(name, classNameSource, JSContext.INSTANCE), types), jsClass);
        return;
      }
    }
    super.processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
  }

  private void processRequireCallInitializer(@NotNull JSVariable jsVariable) {
    // Only an initializer that is a call whose callee is a reference, such as `require("x")`, is
    // passed on. processRequireMethodCall also receives whether the variable is written in
    // TypeScript.
    final JSExpression initializer = jsVariable.getInitializerOrStub();
    if (initializer instanceof JSCallExpression) {
      final JSExpression methodExpression = ((JSCallExpression)initializer).getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression) {
        processRequireMethodCall((JSCallExpression)initializer, (JSReferenceExpression)methodExpression, DialectDetector.isTypeScript(jsVariable));
      }
    }
  }

  private boolean shouldProcessVariableWithInitializer(@NotNull PsiElement context) {
    // Requires that the variable lies in the current file and that a qualified-item processor has
    // not yet reached the Resolved state; any other processor kind returns false.
    return isFromCurrentFile(context) &&
           myTypeProcessor instanceof QualifiedItemProcessor &&
           ((QualifiedItemProcessor)myTypeProcessor).resolved != QualifiedItemProcessor.TypeResolveState.Resolved;
  }

  @Override
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement resolve) {
    // For a TypeScript target, a file or module without an `export =` assignment is used as is:
    // the file goes straight to the type processor, the module through addTypeFromResolveResult.
    // When an export assignment exists, only its value is evaluated. Null or non-TypeScript
    // targets go to the superclass.
    if (resolve != null && DialectDetector.isTypeScript(resolve)) {
      PsiFile file = resolve.getContainingFile();
      if (file == null) {
        return;
      }
      final TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(resolve);
      if (resolve instanceof JSFile) {
        if (exportAssignment == null) {
          myTypeProcessor.processResolvedElement(resolve, myContext);
        }
      }
      else if (resolve instanceof TypeScriptModule && exportAssignment == null) {
        addTypeFromResolveResult(resolve, true);
      }
      if (exportAssignment != null) {
        evaluateExportAssignment(exportAssignment);
      }
    }
    else {
      super.addTypeFromExternalModuleReferenceResolveResult(resolve);
    }
  }

  @Override
  protected void evaluateExportAssignment(JSExportAssignment exportAssignment) {
    // For `export = name`, the name is resolved locally with merged results around the assignment,
    // and every result is added. The superclass is consulted only when there is no reference name
    // or nothing resolved.
    if (exportAssignment instanceof TypeScriptExportAssignment) {
      String reference = ((TypeScriptExportAssignment)exportAssignment).getInitializerReference();
      if (reference != null) {
        List<PsiElement> resolveResults = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference, exportAssignment);
        for (PsiElement resolved: resolveResults) {
          addTypeFromResolveResult(resolved, false);
        }
        if (!resolveResults.isEmpty()) return;
      }
    }
    super.evaluateExportAssignment(exportAssignment);
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawQualifier) {
    // A cast `<T>x` or `x as T` contributes the type built from its type node; a cast with no type
    // node falls through to the superclass.
    if (rawQualifier instanceof TypeScriptCastExpression) {
      final TypeScriptType typeScriptType = ((TypeScriptCastExpression)rawQualifier).getType();
      if (typeScriptType != null) {
        final JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(typeScriptType);
        addType(type, rawQualifier);
        return true;
      }
    }
    else if (rawQualifier instanceof TypeScriptNotNullExpression){
      // A non-null assertion `x!` contributes exactly the types of its inner expression; nothing
      // is removed here to reflect the assertion.
      evaluateTypes(((TypeScriptNotNullExpression)rawQualifier).getExpression());
      return true;
    }
    return super.evaluateDialectSpecificTypes(rawQualifier);
  }

  @Override
  protected void addTypeFromClassExpression(@NotNull JSClass aClass) {
    // A TypeScript class expression is treated like a class declaration with no known constructor.
    if (DialectDetector.isTypeScript(aClass)) {
      addTypeFromClass(aClass, null);
      return;
    }
    super.addTypeFromClassExpression(aClass);
  }

  @Override
  protected void addTypeFromClass(@NotNull final PsiElement resolveResult, @Nullable final PsiElement constructor) {
    // For TypeScript, an interface met while a reference is processed has all its same-named
    // declarations walked. A class becomes a named type, or a structural type when it has no
    // qualified name. A function either contributes its return type (for an interface member) or
    // is treated as the constructor of its parent class.
    if (!DialectDetector.isTypeScript(resolveResult)) {
      super.addTypeFromClass(resolveResult, constructor);
      return;
    }
    final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    if (resolveResult instanceof TypeScriptInterface && processedExpression != null) {
      processAllIdenticallyNamedElements(processedExpression, resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      final JSClass jsClass = (JSClass)resolveResult;
      final String qName = jsClass.getQualifiedName();
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, true);
      final JSType type;
      if (qName == null) {
        type = TypeScriptTypeParser.buildTypeFromClass(jsClass, true);
      }
      else {
        // Example: `new Foo()` or a prototype access yields an instance Foo, while a bare `Foo`
        // yields the static class-object type.
        final JSContext staticOrInstance = isPrototypeOrNewExpression() ? JSContext.INSTANCE : JSContext.STATIC;
        type = JSNamedType.createType(qName, typeSource, staticOrInstance);
      }
      final PsiElement source = getSourceForTypeContext(resolveResult, processedExpression);

      addType(type, source);
    }
    else if (resolveResult instanceof JSFunction) {
      final JSType returnType;
      // An interface member with a declared return type uses that type. Any other function, such
      // as a class constructor, recurses with its parent as the class and itself as the
      // constructor.
      if (resolveResult.getParent() instanceof TypeScriptInterface && (returnType = ((JSFunction)resolveResult).getReturnType()) != null) {
        addType(returnType, resolveResult);
      }
      else {
        addTypeFromClass(resolveResult.getParent(), resolveResult);
      }
    }
  }

  private PsiElement getSourceForTypeContext(PsiElement resolveResult, JSReferenceExpression processedExpression) {
    // When the class lives in the evaluation's target file and a reference is being processed, the
    // reference becomes the type's context element; otherwise the class itself is used.
    return (processedExpression != null && resolveResult.getContainingFile().isEquivalentTo(myContext.targetFile) ?
            processedExpression :
            resolveResult);
  }

  private void processAllIdenticallyNamedElements(@NotNull PsiElement expression, @NotNull PsiElement resolveResult) {
    // Only scope processors take part. A ResolveProcessor is first told the prefix resolved, so
    // that later same-named elements are accepted too.
    if (myTypeProcessor instanceof PsiScopeProcessor) {
      // add all identically named elements to addressedPrefixes
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).prefixResolved();
      }
      // The element's own declarations are walked unless it is a module met during a plain call.
      // Same-named elements are added only if that walk did not stop the processor and the element
      // is in the same file as the expression.
      boolean result = true;
      if (!skipCallContextIfModule(resolveResult) && hasInnerDeclarations(resolveResult)) {
        result = JSResolveUtil.processDeclarationsInScope((JSQualifiedNamedElement)resolveResult, (PsiScopeProcessor)myTypeProcessor,
                                                          ResolveState.initial(), resolveResult, expression);
      }
      if (result && resolveResult.getContainingFile() == expression.getContainingFile()) {
        final String name = ((JSQualifiedNamedElement)resolveResult).getQualifiedName();
        if (name == null) return;
        addIdenticalNameElements(expression, resolveResult, name);
      }
    }
  }

  /**
   * Visits every other qualified-named element under the given name, skipping the already handled
   * element and modules met during a plain call. Variables and functions are added as types;
   * containers feed their declarations to the scope processor, and the loop stops as soon as the
   * processor returns false.
   */
  private void addIdenticalNameElements(@NotNull final PsiElement expression, @Nullable final PsiElement resolveResult, final String name) {
    final Collection<? extends PsiElement> elements = TypeScriptImportHandler.getInstance().resolveName(name, expression).getElements();
    for (PsiElement element : elements) {
      if (element instanceof JSQualifiedNamedElement && !element.equals(resolveResult) && !skipCallContextIfModule(element)) {
        if (!hasInnerDeclarations(element)) {
          addTypeFromResolveResult(element, false);
        } else if (myTypeProcessor instanceof PsiScopeProcessor && !element.processDeclarations(
          (PsiScopeProcessor)myTypeProcessor, ResolveState.initial(), element, expression)) {
          break;
        }
      }
    }
  }

  /**
   * Anything that is neither a variable nor a function is treated as a container of declarations,
   * for example a class, interface or module.
   */
  private static boolean hasInnerDeclarations(PsiElement element) {
    return !(element instanceof JSVariable) && !(element instanceof JSFunction);
  }

  private boolean skipCallContextIfModule(PsiElement resolveResult) {
    // True for a module while a call that is not an instance/new context is pending, such as `M()`
    // where M is a namespace merged with a function, so the namespace's members are not offered
    // for the call.
    return resolveResult instanceof TypeScriptModule &&
           !myContext.isJSElementsToApplyEmpty() &&
           !(myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement);
 }

  @Override
  protected void addTypeFromResolvedImport(PsiElement referencedElement) {
    // An imported module becomes its named static type. A default-exported class first passes its
    // file to the processor and is then added as a class; any other default export or import is
    // left to the superclass.
    if (referencedElement instanceof TypeScriptModule) {
      addTypeFromLocalModule((TypeScriptModule)referencedElement, false);
    }
    else if (referencedElement instanceof ES6ExportDefaultAssignment) {
      final JSElement element = ((ES6ExportDefaultAssignment)referencedElement).getStubSafeElement();
      if (element instanceof JSClass) {
        myTypeProcessor.processResolvedElement(element.getContainingFile(), myContext);
        addTypeFromResolveResult(element, false);
      }
      else {
        super.addTypeFromResolvedImport(referencedElement);
      }
    }
    else {
      super.addTypeFromResolvedImport(referencedElement);
    }
  }

  @Override
  @NotNull
  public List<JSType> getComponentTypeFromProcessor(@Nullable final JSExpression rawqualifier, @Nullable JSType type) {
    // The type is first replaced by its typedef, if any, and then reduced to its valuable part.
    // Arrays, null types, non-indexed accesses and record types without members all use the
    // superclass.
    if (type instanceof JSTypeImpl) {
      JSType typedef = ((JSTypeImpl)type).getTypedef();
      type = typedef != null ? typedef : type;
    }
    type = JSTypeUtils.getValuableType(type);
    if (!(type instanceof JSArrayType) && type != null) {
      if (!(rawqualifier instanceof JSIndexedPropertyAccessExpression)) return super.getComponentTypeFromProcessor(rawqualifier, type);
      final JSRecordType recordType = type.asRecordType();
      if (recordType.getTypeMembers().isEmpty()) return super.getComponentTypeFromProcessor(rawqualifier, type);

      final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
      // The property name comes from a string literal index, as `o["a"]` giving "a", or from a
      // symbol reference written in brackets, as `o[Symbol.iterator]` giving "[Symbol.iterator]".
      // The symbol form overrides the literal one.
      String propertyName = null;
      if (indexExpression instanceof JSLiteralExpression) {
        Object value = ((JSLiteralExpression)indexExpression).getValue();
        if (value instanceof String) propertyName = (String)value;
      }
      if (JSPsiImplUtils.isSymbolRef(indexExpression)) {
        propertyName = '['+indexExpression.getText()+']';
      }
      final List<JSRecordType.IndexSignature> indexSignatures = ContainerUtil.newArrayList();
      final List<PropertySignature> memberCandidates = ContainerUtil.newArrayList();
      // One pass collects both the properties whose name equals the index and all index
      // signatures; with no property name only index signatures are collected.
      for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
        if (propertyName != null && member instanceof PropertySignature && propertyName.equals(((PropertySignature)member).getMemberName())) {
          memberCandidates.add((PropertySignature)member);
        }
        if (member instanceof JSRecordType.IndexSignature) {
          indexSignatures.add((JSRecordType.IndexSignature)member);
        }
      }
      JSType result = null;
      // In TypeScript a named property match wins and every matching member's type is returned. In
      // JavaScript, named matches are ignored and index signatures are used instead.
      if (DialectDetector.isTypeScript(indexExpression) && memberCandidates.size() > 0) {
        final List<JSType> candidateTypes = ContainerUtil.newArrayList();
        for (PropertySignature candidate : memberCandidates) candidateTypes.add(candidate.getType());
        return candidateTypes;
      }
      else if (indexSignatures.size() > 0) {
        // The index expression's type is evaluated once. The first index signature whose parameter
        // type accepts it supplies the result; for example `o[0]` takes a number index signature's
        // member type.
        JSTypeEvaluationResult expressionTypeResult = indexExpression != null ? JSTypeEvaluator.getExpressionType(indexExpression) : null;
        JSType expressionTypeType;
        if (expressionTypeResult != null && (expressionTypeType = expressionTypeResult.getType()) != null) {
          // One comparison cache keyed on the index expression is shared by all assignability
          // checks in the loop.
          ProcessingContext cache = JSTypeComparingCacheService.getProcessingContextWithCache(indexExpression);
          for (JSRecordType.IndexSignature indexSignature : indexSignatures) {
            if (JSResolveUtil
                  .isAssignableJSType(indexSignature.getMemberParameterType(), expressionTypeType, cache)) {
              result = indexSignature.getMemberType();
              break;
            }
          }
        }
      }
      // When nothing matched, the indexed access yields a single any type sourced from the whole
      // expression, not the superclass result.
      if (result == null) {
        result = JSAnyType.get(rawqualifier, false);
      }
      return Collections.singletonList(result);
    } else {
      return super.getComponentTypeFromProcessor(rawqualifier, type);
    }
  }

  @Override
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    // An XML/JSX literal in TypeScript is typed as any rather than going through the superclass
    // literal handling.
    if (DialectDetector.isTypeScript(rawqualifier) && rawqualifier instanceof JSXmlLiteralExpressionImpl) {
      addType(JSAnyType.get(rawqualifier, true), rawqualifier);
    }
    else {
      super.addTypeFromLiteralExpression(rawqualifier);
    }
  }

  @Override
  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull final JSReferenceExpression qualifier) {
    // When at least one module is among several results, augmentation modules are dropped and only
    // the first module per qualified name is kept; non-module results stay. Example: [namespace A,
    // namespace A, class B] becomes [A, B]. The original array is returned unchanged if nothing
    // was removed.
    ResolveResult[] resolveResult = super.getResolveResultsFromQualifier(qualifier);
    // filter out non-unique ambient modules
    boolean hasModules = false;
    find_ambient_modules:
    for (ResolveResult result : resolveResult) {
      if (result.getElement() instanceof TypeScriptModule) {
        hasModules = true;
        break find_ambient_modules;
      }
    }
    if (hasModules && resolveResult.length > 1) {
      List<ResolveResult> newResults = ContainerUtil.newArrayListWithCapacity(resolveResult.length);
      Set<String> visitedQualifiers = ContainerUtil.newHashSet();
      for (ResolveResult result : resolveResult) {
        PsiElement element = result.getElement();
        if (!(element instanceof TypeScriptModule)) {
          newResults.add(result);
        }
        else {
          TypeScriptModule module = ((TypeScriptModule)element);
          if (!module.isAugmentation() &&
              visitedQualifiers.add(module.getQualifiedName())) {
            newResults.add(result);
          }
        }
      }

      return newResults.size() == resolveResult.length ? resolveResult : ContainerUtil.toArray(newResults, new ResolveResult[newResults.size()]);
    }
    return resolveResult;
  }

  @Override
  @NotNull
  protected JSType getArrayTypeFromExpressions(JSExpression rawQualifier, final JSExpression[] expressions) {
    // An array literal becomes a tuple with one element type per expression, in order. An element
    // whose type cannot be determined gets the null type, so positions never shift; for example
    // `[x, "a"]` with unknown x gives a tuple of null and the type of "a".
    List<JSType> types = ContainerUtil.newArrayList();
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    for(JSExpression expression : expressions) {
      JSType expressionType = getExpressionTypeForArrayLiteral(rawQualifier, expression, holder);
      if (expressionType == null) {
        expressionType = createNullType(rawQualifier);
      }
      types.add(expressionType);
    }
    return new JSTupleTypeImpl(JSTypeSourceFactory.createTypeSource(rawQualifier, true), types, false);
  }

  /**
   * TypeScript parameters never follow AMD module references: false is returned without calling
   * the superclass.
   */
  @Override
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    // do not traverse module references in TypeScript
    return !DialectDetector.isTypeScript(parameter) && super.addTypeFromAmdModuleReference(parameter);
  }

  /**
   * A TypeScript require call ignores a module written in another dialect; other cases go to the
   * superclass.
   */
  @Override
  protected void addModuleFromRequire(PsiElement module, JSCallExpression callExpression) {
    if (DialectDetector.isTypeScript(callExpression) && !DialectDetector.isTypeScript(module)) return;
    super.addModuleFromRequire(module, callExpression);
  }

  @Override
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    // In a TypeScript function with an explicit `this` parameter type, that type is used for
    // `this`. For a function expression the governing function is found from the `this` expression
    // by the context resolver. Without an explicit type the superclass decides.
    if (thisScope instanceof TypeScriptFunction) {
      PsiElement context = thisScope;
      if (thisScope instanceof JSFunctionExpression) {
        context = JSContextResolver.findContextElement(thisQualifier);
      }
      if (context instanceof TypeScriptFunction) {
        JSType type = ((TypeScriptFunction)context).getExplicitThisType();
        if (type != null) {
          addType(type, thisQualifier);
          return;
        }
      }
    }
    super.processThisQualifierInExecutionScope(thisQualifier, thisScope);
  }

  @Nullable
  @Override
  protected JSFunction getClassConstructor(@NotNull JSClass resolveResult) {
    // Uses the ES6 constructor resolved from the class and the processed reference. The first
    // valid result with an element is chosen; if none is valid, the first result is used. A
    // non-function choice, no results, or no processed reference all defer to the superclass.
    JSReferenceExpression expression = myContext.getProcessedExpression();
    if (expression != null) {
      ResolveResult[] results = JSClassUtils.resolveES6Constructor(resolveResult, expression);
      if (results.length > 0) {
        for (ResolveResult result : results) {
          PsiElement element = result.getElement();
          if (result.isValidResult() && element != null) {
            return element instanceof JSFunction ? (JSFunction)element: super.getClassConstructor(resolveResult);
          }
        }
        PsiElement element = results[0].getElement();
        return element instanceof JSFunction ? (JSFunction)element: super.getClassConstructor(resolveResult);
      }
    }
    return super.getClassConstructor(resolveResult);
  }

  @Override
  protected JSType substituteThisType(JSType type, JSVariable jsVariable) {
    // Rewrites polymorphic `this` types whose source is not the class containing jsVariable so
    // that they point to that class's named instance type, with a source recreated from the class
    // that keeps the explicit-declaration flag. Types without `this`, variables outside a class,
    // and unnamed classes are returned unchanged.
    if (!JSTypeUtils.hasThisGenericType(type)) return type;
    JSClass context = JSResolveUtil.getClassOfContext(jsVariable);
    final JSTypeSource source = type.getSource();
    if (context == null) return type;
    String name = context.getQualifiedName();
    final JSType parentType = name == null ? null : JSNamedType.createType(name, source, JSContext.INSTANCE);
    if (parentType == null) return type;
    return type.transformTypeHierarchy(jsType -> {
      if (jsType instanceof TypeScriptGenericThisTypeImpl) {
        JSTypeSource contextSource = jsType.getSource();
        if (contextSource.getSourceElement() != context) {
          JSTypeSource newSource = JSTypeSourceFactory.createTypeSource(context, contextSource.isExplicitlyDeclared());
          return new TypeScriptGenericThisTypeImpl(newSource, parentType);
        }
      }
      return jsType;
    });
  }
}
