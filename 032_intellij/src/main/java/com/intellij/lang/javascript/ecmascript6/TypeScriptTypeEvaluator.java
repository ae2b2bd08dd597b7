/*
 * Extends the ES6 type evaluator for TypeScript. When a reference resolves to a property
 * signature, module, import-equals statement, call signature, class, interface, cast or index
 * access, the evaluator turns that element into a JSType and passes it to addType; for other
 * elements and dialects it defers to the superclass. Many decisions read shared state in
 * myContext: the stack of elements to apply (peeked, popped and pushed) tells whether a call or
 * new expression is pending, and the processed expression is the place from which same-named
 * declarations are re-resolved. When the type processor is a PsiScopeProcessor, modules and
 * interfaces with inner declarations are fed to it as scopes instead of becoming types.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6TypeEvaluator;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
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
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeEvaluator extends ES6TypeEvaluator {
  /**
   * Wraps hasInnerDeclarations as a Condition so that ContainerUtil.filter can count the
   * declaration-bearing elements in addTypeFromInternalModules.
   */
  private static final Condition<PsiElement> HAS_DECLARATIONS = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return hasInnerDeclarations(element);
    }
  };

  public TypeScriptTypeEvaluator(JSEvaluateContext context, JSTypeProcessor processor, boolean ecma) {
    super(context, processor, ecma);
  }

  /**
   * Returns true once one of the four TypeScript kinds is recognised, even if no type was added (a
   * property signature without a type, or a call signature with no pending call), so the caller
   * does not try other handlers for it.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(final PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      final JSTypeDeclaration propertyType = ((TypeScriptPropertySignature)resolveResult).getTypeDeclaration();

      // A function-typed property goes through processFunction rather than being parsed as a plain
      // type declaration.
      if (propertyType instanceof JSFunction) {
        processFunction((JSFunction)propertyType);
      }
      else if (propertyType != null) {
        final JSType jsType = TypeScriptTypeParser.buildTypeFromTypeScript(propertyType);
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
    else if (resolveResult instanceof TypeScriptCallSignature) {
      // The pending call is popped while the signature's return type is added, so addType does not
      // treat that call as still waiting to be applied. It is then pushed back, leaving the stack
      // as the caller had it.
      JSElement peek = myContext.peekJSElementToApply();
      if (peek instanceof JSCallExpression) {
        myContext.popJSElementToApply();
        addType(((TypeScriptCallSignature)resolveResult).getReturnType(),
                resolveResult);
        myContext.pushJSElementToApply(peek);
      }
      return true;
    }
    else {
      return super.addTypeFromDialectSpecificElements(resolveResult);
    }
  }

  /**
   * Looks up every declaration that shares the module's name from the processed expression.
   * Variables and functions add their own types. Declaration-bearing elements only set hasType,
   * which then lets the module's named type through shouldAddLocalModule. The module itself is
   * skipped so that it is not counted twice.
   */
  private void addTypeFromModule(TypeScriptModule resolveResult) {
    final JSReferenceExpression expression = myContext.getProcessedExpression();

    if (expression == null) {
      return;
    }

    boolean hasType = false;

    final String name = resolveResult.getName();

    if (name != null && myTypeProcessor instanceof PsiScopeProcessor) {
      final Collection<? extends PsiElement> elements =
        TypeScriptImportHandler.getInstance().resolveName(name, expression).getElements();

      for (PsiElement element : elements) {
        if (element.isEquivalentTo(resolveResult)) continue;

        if (hasInnerDeclarations(element)) {
          hasType = true;
        }
        else {
          addTypeFromResolveResult(element, false);
        }
      }
    }

    boolean isJavaScriptContext = DialectDetector.isJavaScript(expression);
    if (shouldAddLocalModule(hasType, isJavaScriptContext)) {
      addTypeFromLocalModule(resolveResult, isJavaScriptContext);
    }
  }

  /**
   * Because && binds tighter than ||, the last two tests form one alternative. With a
   * PsiScopeProcessor in TypeScript, hasType false and a pending call on the stack, the result is
   * false, so only the types of same-named functions or variables remain.
   */
  private boolean shouldAddLocalModule(boolean hasType, boolean isJavaScriptContext) {
    return !(myTypeProcessor instanceof PsiScopeProcessor) ||
           isJavaScriptContext ||
           hasType ||
           !isPrototypeOrNewExpression() &&
           !(myContext.peekJSElementToApply() instanceof JSCallExpression);
  }

  /**
   * A null or empty qualified name adds nothing. The type's source is the module's parent, and its
   * context is UNKNOWN in JavaScript and STATIC in TypeScript.
   */
  private void addTypeFromLocalModule(@NotNull final JSQualifiedNamedElement resolveResult, final boolean isJavaScriptContext) {
    final String name = resolveResult.getQualifiedName();

    if (!StringUtil.isEmpty(name)) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveResult.getParent(), true);
      final JSType jsType = JSNamedType.createType(name, source, isJavaScriptContext ? JSContext.UNKNOWN : JSContext.STATIC);

      addType(jsType, resolveResult);
    }
  }

  /**
   * The processing-item guard stops endless recursion when import aliases refer to each other in a
   * cycle. Removing the item at the end lets the same statement be evaluated again along another
   * path. An internal module reference is preferred over an external one.
   */
  private void addTypeFromImportStatement(final TypeScriptImportStatement resolveResult) {
    if (myContext.isAlreadyProcessingItem(resolveResult)) return;
    myContext.addProcessingItem(resolveResult);

    final TypeScriptEntityName internalModuleReference = resolveResult.getInternalModuleReference();
    final TypeScriptExternalModuleReference externalModuleReference = resolveResult.getExternalModuleReference();

    if (internalModuleReference != null) {
      final Collection<PsiElement> elements =
        JSResolveResult.toElements(internalModuleReference.multiResolve(false));

      addTypeFromInternalModules(elements);
    }
    else if (externalModuleReference != null) {
      final Collection<PsiElement> elements = externalModuleReference.multiResolve();

      for (PsiElement element : elements) {
        addTypeFromExternalModuleReferenceResolveResult(element);
      }
    }

    myContext.removeProcessingItem(resolveResult);
  }

  /**
   * Zero results add nothing, and a single result is evaluated directly. With several results, the
   * first module contributes its named type (if shouldAddLocalModule allows) and every non-module
   * adds its own type. For example, two modules and one function yield one module type plus the
   * function's type, and the second module adds nothing.
   */
  private void addTypeFromInternalModules(final Collection<PsiElement> elements) {
    if (elements.size() == 0) {
      return;
    }
    else if (elements.size() == 1) {
      final PsiElement item = ContainerUtil.getFirstItem(elements);
      assert item != null;
      addTypeFromResolveResult(item, false);
      return;
    }

    // Without a processed expression the dialect cannot be checked, so nothing is added, not even
    // for the non-module elements.
    JSReferenceExpression expression = myContext.getProcessedExpression();
    if (expression == null) return;
    final List<PsiElement> modules = ContainerUtil.filter(elements, TypeScriptPsiUtil.IS_TS_MODULE);
    
    if (modules.size() > 0) {
      final boolean hasType = ContainerUtil.filter(elements, HAS_DECLARATIONS).size() > 0;
      final boolean isJavaScriptContext = DialectDetector.isJavaScript(expression);

      if (shouldAddLocalModule(hasType, isJavaScriptContext)) {
        final JSQualifiedNamedElement module = (JSQualifiedNamedElement)ContainerUtil.getFirstItem(modules);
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
  
  /**
   * Only TypeScript qualifiers are checked through TypeScriptUtil; a null qualifier or one in
   * another dialect counts as explicitly declared.
   */
  @Override
  protected boolean qualifierTypeIsExplicitlyDeclared(@Nullable final JSExpression qualifier) {
    if (qualifier != null && DialectDetector.isTypeScript(qualifier)) {
      return TypeScriptUtil.qualifierTypeIsExplicitlyDeclared(qualifier);
    }
    return true; 
  }

  /**
   * For a TypeScript target, a file without an export assignment is handed to the processor whole,
   * and a module without one is evaluated with the flag set to true. Whenever an export assignment
   * exists, it supplies the type instead. Non-TypeScript targets go to the superclass.
   */
  @Override
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable final PsiElement resolve) {
    if (resolve != null && DialectDetector.isTypeScript(resolve)) {
      final PsiFile file = resolve.getContainingFile();

      if (file == null) {
        return;
      }
      
      // The export assignment is looked up before checking the element's kind, so elements that
      // are neither files nor modules still have their export assignment evaluated.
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

  /**
   * For a TypeScript `export =` naming a local symbol, every merged declaration of that name adds
   * its type. The superclass runs only when the assignment is not TypeScript, has no reference, or
   * the name resolves to nothing.
   */
  @Override
  protected void evaluateExportAssignment(final JSExportAssignment assignment) {
    if (assignment instanceof TypeScriptExportAssignment) {
      final String reference = assignment.getInitializerReference();

      if (reference != null) {
        final List<PsiElement> elements = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference, assignment);

        for (PsiElement element : elements) {
          addTypeFromResolveResult(element, false);
        }

        if (!elements.isEmpty()) return;
      }
    }

    super.evaluateExportAssignment(assignment);
  }

  /**
   * A cast's type comes from its declared target type without evaluating the operand. A cast with
   * no type node falls through to the superclass.
   */
  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    if (rawqualifier instanceof TypeScriptCastExpression) {
      final TypeScriptType typeScriptType = ((TypeScriptCastExpression)rawqualifier).getType();

      if (typeScriptType != null) {
        final JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(typeScriptType);
        addType(type, rawqualifier);
        return true;
      }
    }

    return super.evaluateDialectSpecificTypes(rawqualifier);
  }

  @Override
  protected void addTypeFromClassExpression(@NotNull final JSClass aClass) {
    if (DialectDetector.isTypeScript(aClass)) {
      addTypeFromClass(aClass, null);
    }
    else {
      super.addTypeFromClassExpression(aClass);
    }
  }

  /**
   * Non-TypeScript elements go to the superclass. An interface with a processed expression is
   * handled through its merged declarations instead of becoming a type. A named class becomes a
   * named type, an anonymous one a structural type built from its members, and a function either
   * gives its interface-declared return type or is treated as the constructor of its parent.
   */
  @Override
  protected void addTypeFromClass(@NotNull final PsiElement resolveResult, @Nullable final PsiElement constructor) {
    if (!DialectDetector.isTypeScript(resolveResult)) {
      super.addTypeFromClass(resolveResult, constructor);
      return;
    }
    final JSReferenceExpression processedExpression = myContext.getProcessedExpression();

    if (resolveResult instanceof TypeScriptInterface && processedExpression != null) {
      processAllIdenticallyNamedElements(processedExpression, resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      JSClass jsClass = (JSClass)resolveResult;
      String qName = jsClass.getQualifiedName();
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, true);

      JSType type;

      if (qName == null) {
        type = TypeScriptTypeParser.buildTypeFromClass(jsClass, true);
      }
      else {
        // When isPrototypeOrNewExpression is true, the named type gets INSTANCE context; otherwise
        // it gets STATIC.
        boolean staticContext = !isPrototypeOrNewExpression();
        type = JSNamedType.createType(qName, typeSource, staticContext ? JSContext.STATIC : JSContext.INSTANCE);
      }

      // The source is chosen before generics are applied, and the generic wrapper keeps the class
      // type's own source.
      PsiElement source = getSourceForTypeContext(resolveResult, processedExpression);

      type = applyGenericsFromConstructorCall(jsClass, type, constructor);
      addType(type, source);
    }
    else if (resolveResult instanceof JSFunction) {
      JSType returnType;

      if (resolveResult.getParent() instanceof TypeScriptInterface && (returnType = ((JSFunction)resolveResult).getReturnType()) != null) {
        addType(returnType, resolveResult);
      }
      else {
        // The function is passed on as the constructor so that applyGenericsFromConstructorCall
        // can infer type arguments from the pending call.
        addTypeFromClass(resolveResult.getParent(), resolveResult);
      }
    }
  }

  /**
   * Acts only when a constructor is given, the owner declares type parameters, and the pending
   * element is a TypeScript new expression without explicit type arguments. It then wraps the type
   * in a generic type with one parameter per named type parameter, bounded by its constraint, and
   * lets TypeScriptGenericTypesEvaluator infer them. For example, `new Box(1)` on `class Box<T>`
   * is wrapped and evaluated, while `new Box<number>(1)` returns the type unchanged.
   */
  protected JSType applyGenericsFromConstructorCall(@NotNull final PsiElement typeOwner,
                                                    @NotNull JSType type,
                                                    @Nullable PsiElement callFunction) {
    if (callFunction != null && (typeOwner instanceof TypeScriptTypeParameterListOwner)) {
      TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)typeOwner).getTypeParameterList();
      if (list != null) {
        final TypeScriptTypeParameter[] items = list.getTypeParameters();

        if (items.length > 0 && !myContext.isJSElementsToApplyEmpty()) {
          final JSElement peek = myContext.peekJSElementToApply();
          if (peek instanceof TypeScriptNewExpression && !JSTypeUtils.hasTypeArguments((TypeScriptNewExpression)peek)) {
            List<JSType> generics = ContainerUtil.newArrayList();
            for (TypeScriptTypeParameter item : items) {
              final TypeScriptType constraint = item.getTypeConstraint();

              JSType constraintType = null;
              if (constraint != null) {
                constraintType = TypeScriptTypeParser.buildTypeFromTypeScript(constraint);
              }

              final String name = item.getName();
              // A type parameter without a name is dropped, so the generic list can be shorter
              // than items.
              if (name != null) {
                generics.add(new JSGenericParameterImpl(name, JSTypeSourceFactory.createTypeSource(item, true), constraintType));
              }

            }
            type = new JSGenericTypeImpl(type.getSource(), type, generics);

            type = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(type, myContext.getProcessedExpression(),
                                                                                  callFunction);
          }
        }
      }
    }
    return type;
  }

  /**
   * The processed expression is used as the type's source only when the resolved element lies in
   * the target file; otherwise the element itself is used.
   */
  private PsiElement getSourceForTypeContext(final PsiElement resolveResult, final JSReferenceExpression processedExpression) {
    return processedExpression != null && resolveResult.getContainingFile().isEquivalentTo(myContext.targetFile)
           ? processedExpression
           : resolveResult;
  }

  /**
   * Runs only for scope processors. It first feeds the element's own declarations (unless it is a
   * module under a non-new call), then, if the processor did not stop and both elements share a
   * file, the declarations of same-named elements. The casts assume the element is a
   * JSQualifiedNamedElement.
   */
  private void processAllIdenticallyNamedElements(@NotNull final PsiElement expression, @NotNull final PsiElement resolveResult) {
    if (!(myTypeProcessor instanceof PsiScopeProcessor)) {
      return;
    }

    if (myTypeProcessor instanceof ResolveProcessor) {
      ((ResolveProcessor)myTypeProcessor).prefixResolved();
    }

    boolean result = true;
    if (!skipCallContextIfModule(resolveResult) && hasInnerDeclarations(resolveResult)) {
      result = JSResolveUtil.processDeclarationsInScope(
        (JSQualifiedNamedElement)resolveResult, (PsiScopeProcessor)myTypeProcessor, ResolveState.initial(), resolveResult, expression
      );
    }

    // The files are compared by identity, so declarations are merged only from the expression's
    // own file.
    if (result && resolveResult.getContainingFile() == expression.getContainingFile()) {
      final String name;

      if ((name = ((JSQualifiedNamedElement)resolveResult).getQualifiedName()) == null) return;

      addIdenticalNameElements(expression, resolveResult, name);
    }
  }

  /**
   * Skips anything that is not qualified-named and the starting element itself. Variables and
   * functions add types, other elements feed their declarations to the processor, and the loop
   * stops as soon as processDeclarations returns false.
   */
  private void addIdenticalNameElements(@NotNull final PsiElement expression, @Nullable final PsiElement resolveResult, final String name) {
    final Collection<? extends PsiElement> elements = TypeScriptImportHandler.getInstance().resolveName(name, expression).getElements();

    for (PsiElement element : elements) {
      if (!(element instanceof JSQualifiedNamedElement) || element.equals(resolveResult)) {
        continue;
      }

      if (!skipCallContextIfModule(element)) {
        if (!hasInnerDeclarations(element)) {
          addTypeFromResolveResult(element, false);
        }
        else if (myTypeProcessor instanceof PsiScopeProcessor &&
                 !element.processDeclarations((PsiScopeProcessor)myTypeProcessor, ResolveState.initial(), element, expression)) {
          break;
        }
      }
    }
  }

  /**
   * Anything but a variable or function counts as declaration-bearing, including a null element,
   * since instanceof is false for null.
   */
  private static boolean hasInnerDeclarations(final PsiElement element) {
    return !(element instanceof JSVariable) && !(element instanceof JSFunction);
  }

  /**
   * True for a module while the top pending element is something other than a new expression, such
   * as a call. For an empty stack or `new M()` it is false, so the module's declarations are still
   * used.
   */
  private boolean skipCallContextIfModule(final PsiElement resolveResult) {
    return resolveResult instanceof TypeScriptModule && !myContext.isJSElementsToApplyEmpty() &&
           !(myContext.peekJSElementToApply() instanceof JSNewExpression);
  }

  /**
   * An imported module gives its named type in STATIC context. A default export that is a
   * TypeScript class first has its file passed to the processor and then adds the class type. All
   * other bindings go to the superclass.
   */
  @Override
  protected void addTypeFromES6ImportBindingReference(PsiElement referencedElement) {
    if (referencedElement instanceof TypeScriptModule) {
      addTypeFromLocalModule((TypeScriptModule)referencedElement, false);
    }
    else if (referencedElement instanceof ES6ExportDefaultAssignment) {
      if (((ES6ExportDefaultAssignment)referencedElement).getStubSafeExpression() instanceof TypeScriptClass) {
        final TypeScriptClass tsClass = (TypeScriptClass)((ES6ExportDefaultAssignment)referencedElement).getStubSafeExpression();

        if (tsClass != null) {
          myTypeProcessor.processResolvedElement(tsClass.getContainingFile(), myContext);
          addTypeFromResolveResult(tsClass, false);
        }
      }
      else {
        super.addTypeFromES6ImportBindingReference(referencedElement);
      }
    }
    else {
      super.addTypeFromES6ImportBindingReference(referencedElement);
    }
  }

  /**
   * For an index access such as `a[k]` on a non-array type that has members, the result is the
   * type of the first index signature whose parameter type isAssignableJSType accepts k's type. If
   * none matches or k has no type, the result is any. The result is both added and returned.
   */
  @Nullable
  @Override
  protected JSType addComponentTypeFromProcessor(@Nullable final JSExpression rawqualifier, @Nullable JSType type) {
    // After normalisation, null and array types go straight to the superclass.
    type = JSTypeUtils.getValuableType(type);

    if (!(type instanceof JSArrayType) && type != null) {
      if (!(rawqualifier instanceof JSIndexedPropertyAccessExpression)) {
        return super.addComponentTypeFromProcessor(rawqualifier, type);
      }

      final JSRecordType recordType = type.asRecordType();

      // A type with no members gives nothing to match, so the superclass handles it; a type with
      // members but no index signature ends up as any.
      if (recordType.getTypeMembers().isEmpty()) {
        return super.addComponentTypeFromProcessor(rawqualifier, type);
      }

      List<JSRecordType.IndexSignature> indexSignatures = ContainerUtil.newArrayList();
      for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
        if (member instanceof JSRecordType.IndexSignature) {
          indexSignatures.add((JSRecordType.IndexSignature)member);
        }
      }

      JSType result = null;
      if (indexSignatures.size() > 0) {
        final JSExpression expression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
        final JSTypeEvaluationResult expressionTypeResult = expression != null ? JSTypeEvaluator.getExpressionType(expression) : null;

        if (expressionTypeResult != null) {
          final JSType expressionTypeType = expressionTypeResult.getType();
          if (expressionTypeType != null) {
            for (JSRecordType.IndexSignature signature : indexSignatures) {
              if (JSResolveUtil.isAssignableJSType(signature.getParameterType(), expressionTypeType)) {
                result = signature.getType();
                break;
              }
            }
          }
        }
      }

      if (result == null) {
        result = JSAnyType.get(rawqualifier, false);
      }
      addType(result, rawqualifier);
      return result;
    }

    return super.addComponentTypeFromProcessor(rawqualifier, type);
  }

  @Override
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    if (DialectDetector.isTypeScript(rawqualifier) && rawqualifier instanceof JSXmlLiteralExpressionImpl) {
      addType(JSAnyType.get(rawqualifier, true), rawqualifier);
    }
    else {
      super.addTypeFromLiteralExpression(rawqualifier);
    }
  }

  /**
   * Removes repeated modules with the same qualified name, keeping the first and preserving order;
   * all non-module results are kept. For example, [namespace A.B, namespace A.B, class C] becomes
   * [A.B, C]. A null name is also a set key, so modules without names collapse to one.
   */
  @Override
  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    ResolveResult[] resolveResult = super.getResolveResultsFromQualifier(qualifier);

    boolean hasModules = false;
    for (ResolveResult result : resolveResult) {
      if (result.getElement() instanceof TypeScriptModule) {
        hasModules = true;
        break;
      }
    }

    if (!hasModules) return resolveResult;

    List<ResolveResult> newResults = ContainerUtil.newArrayListWithCapacity(resolveResult.length);
    Set<String> visitedQualifiers = ContainerUtil.newHashSet();
    for (ResolveResult result : resolveResult) {
      PsiElement element = result.getElement();

      if (!(element instanceof TypeScriptModule)) {
        newResults.add(result);
        continue;
      }

      TypeScriptModule module = (TypeScriptModule)element;
      if( visitedQualifiers.add(module.getQualifiedName()) ) {
        newResults.add(result);
      }
    }

    // When nothing was removed, the original array is returned rather than a copy.
    return (newResults.size() == resolveResult.length)
           ? resolveResult
           : ContainerUtil.toArray(newResults, new ResolveResult[newResults.size()]);

  }

  /**
   * TypeScript parameters never take their type from an AMD module reference; the superclass is
   * not even consulted for them.
   */
  @Override
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    return !DialectDetector.isTypeScript(parameter) && super.addTypeFromAmdModuleReference(parameter);
  }

  @Override
  protected void addModuleFromRequire(PsiElement module, JSCallExpression callExpression) {
    // A require call in TypeScript only accepts TypeScript modules. Requiring a JavaScript module
    // from TypeScript adds nothing, while calls in other dialects always reach the superclass.
    if (!DialectDetector.isTypeScript(callExpression) || DialectDetector.isTypeScript(module)) {
      super.addModuleFromRequire(module, callExpression);
    }
  }

  /**
   * If the type contains a polymorphic this, each TypeScriptGenericThisTypeImpl is rebound to the
   * enclosing class: its source becomes that class (keeping the explicitly-declared flag) and its
   * type becomes the class's named INSTANCE type. Without an enclosing class or qualified name,
   * the type is returned unchanged.
   */
  @Override
  protected JSType substituteThisType(JSType type, final JSVariable jsVariable) {
    if (!JSTypeUtils.hasThisGenericType(type)) return type;

    final JSClass context = JSResolveUtil.getClassOfContext(jsVariable);
    final JSTypeSource source = type.getSource();
    if (context == null) return type;

    final String name = context.getQualifiedName();
    final JSType parentType = name == null ? null : JSNamedType.createType(name, source, JSContext.INSTANCE);
    
    if (parentType == null) return type;

    return type.transformTypeHierarchy(new Function<JSType, JSType>() {
      @Override
      public JSType fun(JSType jsType) {
        if (!(jsType instanceof TypeScriptGenericThisTypeImpl)) return jsType;

        final JSTypeSource currentSource = jsType.getSource();

        // A this-type whose source is already this class is kept as it is, so repeated
        // substitution changes nothing.
        if (currentSource.getSourceElement() == context) {
          return jsType;
        }

        final JSTypeSource newSource = JSTypeSourceFactory.createTypeSource(context, currentSource.isExplicitlyDeclared());

        return new TypeScriptGenericThisTypeImpl(newSource, parentType);
      }
    }, null);
  }
}
