/*
 * Turns PSI elements that TypeScript resolution produces into JSType values, by overriding the
 * hooks of the ES6 type evaluator. The resolved elements it handles are property and call
 * signatures, namespaces, import statements, classes, interfaces, export assignments, casts,
 * indexed access and XML literals; any other case falls through to the superclass. Every path ends
 * in addType or in feeding declarations to the type processor. State is shared through myContext:
 * the stack of pending "elements to apply" (such as a call being evaluated), the processed
 * reference expression and a set of items in progress. Several paths use
 * TypeScriptImportHandler.resolveName to gather other declarations that share a qualified name, so
 * that merged namespaces, interfaces and functions all contribute.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGlobalTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeEvaluator extends ES6TypeEvaluator {

  public TypeScriptTypeEvaluator(JSEvaluateContext context,
                                 JSTypeProcessor processor,
                                 boolean ecma) {
    super(context, processor, ecma);
  }

  /**
   * Returns true whenever the element is one of the TypeScript kinds below, even if no type was
   * added, so the superclass never sees these elements.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      JSTypeDeclaration propertyType = ((TypeScriptPropertySignature)resolveResult).getType();
      // A property declared with a function type is evaluated like a function declaration instead
      // of being parsed as a type.
      if (propertyType instanceof JSFunction) {
        processFunction((JSFunction)propertyType);
      } else if (propertyType != null) {
        JSType jsType = TypeScriptTypeParser.buildTypeFromTypeScript(propertyType);
        JSElement poppedjsElementToApply = null;
        // If a call is pending and the property's type yields a return type for that call, the
        // call is popped while addType runs, since the return type has already taken it into
        // account. It is pushed back afterwards so that outer evaluation finds the stack
        // unchanged.
        JSElement jsElementToApply = myContext.peekJSElementToApply();
        if (jsElementToApply instanceof JSCallExpression) {
          JSType tryGetReturnTypeToSet = JSTypeUtils.tryGetReturnType(jsType, (JSCallExpression)jsElementToApply);
          if (tryGetReturnTypeToSet != null) {
            poppedjsElementToApply = myContext.popJSElementToApply();
            jsType = tryGetReturnTypeToSet;
          }
        }
        addType(jsType, resolveResult);
        if (poppedjsElementToApply != null) {
          myContext.pushJSElementToApply(poppedjsElementToApply);
        }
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
      // A call signature only gives a type when the pending element is a call. Its return type is
      // added with that call popped and then restored, the same way as the property case above;
      // otherwise nothing is added.
      JSElement jsElementToApply = myContext.peekJSElementToApply();
      if (jsElementToApply instanceof JSCallExpression) {
        myContext.popJSElementToApply();
        addType(((TypeScriptCallSignature)resolveResult).getReturnType(), resolveResult);
        myContext.pushJSElementToApply(jsElementToApply);
      }

      return true;
    }
    else {
      return super.addTypeFromDialectSpecificElements(resolveResult);
    }
  }

  /**
   * Resolves the namespace's name at the processed expression to find other declarations with the
   * same name, skipping the namespace itself. Variables and functions among them are added
   * directly; any other kind only sets hasType. With no processed expression nothing is added.
   */
  private void addTypeFromModule(TypeScriptModule resolveResult) {
    JSReferenceExpression expression = myContext.getProcessedExpression();

    if (expression == null) {
      return;
    }

    boolean hasType = false;

    String name = resolveResult.getName();

    if (name != null && myTypeProcessor instanceof PsiScopeProcessor) {

      Collection<? extends PsiElement> elements = TypeScriptImportHandler.getInstance().resolveName(name, expression).getElements();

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

    // The namespace's own static named type is left out only when a scope processor is in use in
    // TypeScript code, no other declaration with inner members was found, and a prototype/new
    // access or a call is pending. Example: for ns() where ns also names a function, hasType stays
    // false and a call is on the stack, so only the function's type is used.
    if (!(myTypeProcessor instanceof PsiScopeProcessor) ||
        isJavaScriptContext ||
        hasType ||
        (!isPrototypeOrNewExpression() && !(myContext.peekJSElementToApply() instanceof JSCallExpression))) {
      addTypeFromLocalModule(resolveResult, isJavaScriptContext);
    }
  }

  /**
   * A null or empty qualified name adds nothing. In JavaScript code the type's context is UNKNOWN
   * rather than STATIC, and the type source is created from the element's parent.
   */
  private void addTypeFromLocalModule(@NotNull final JSQualifiedNamedElement resolveResult, final boolean isJavaScriptContext) {
    String name = resolveResult.getQualifiedName();
    if (!StringUtil.isEmpty(name)) {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveResult.getParent(), true);

      JSType jsType = JSNamedType.createType(name, source, isJavaScriptContext ? JSContext.UNKNOWN : JSContext.STATIC);
      addType(jsType, resolveResult);
    }
  }

  private void addTypeFromImportStatement(TypeScriptImportStatement resolveResult) {
    // The processing-item guard stops re-entry when resolving the import leads back to this same
    // statement. The item is removed at the end so later evaluations can use the import again.
    if (myContext.isAlreadyProcessingItem(resolveResult)) {
      return;
    }

    myContext.addProcessingItem(resolveResult);

    TypeScriptEntityName internalModuleReference = resolveResult.getInternalModuleReference();
    TypeScriptExternalModuleReference externalModuleReference = resolveResult.getExternalModuleReference();

    // An internal entity-name reference takes priority; the external module reference is consulted
    // only when there is none.
    if (internalModuleReference != null) {
      ResolveResult[] results = internalModuleReference.multiResolve(false);
      for (ResolveResult r : results) {
        PsiElement element = r.getElement();
        if (element != null) {
          addTypeFromResolveResult(element, false);
        }
      }
    }
    else if (externalModuleReference != null) {
      ResolveResult[] resolveResults = externalModuleReference.multiResolve();
      for (ResolveResult externalModuleResolveResult : resolveResults) {
        PsiElement element = externalModuleResolveResult.getElement();
        if (element != null) {
          addTypeFromExternalModuleReferenceResolveResult(element);
        }
      }
    }
    myContext.removeProcessingItem(resolveResult);
  }

  /**
   * Qualifiers that are null or not TypeScript count as explicit. So do TypeScript namespaces and
   * namespace imports, reached through imports. Any other qualifier needs a non-null, non-any
   * expression type whose source is explicitly declared.
   */
  @Override
  protected boolean qualifierTypeIsExplicitlyDeclared(@Nullable JSExpression qualifier) {
    if (qualifier != null && DialectDetector.isTypeScript(qualifier)) {
      if (qualifier instanceof JSReferenceExpression ) {
        PsiElement resolve = TypeScriptPsiUtil.resolveViaImports((JSReferenceExpression)qualifier);
        if(resolve instanceof TypeScriptModule) {
          return true;
        }
        if(resolve instanceof ES6ImportedBinding && ((ES6ImportedBinding)resolve).isNamespaceImport()) {
          return true;
        }
      }
      final JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
      return qualifierType != null &&
             !(qualifierType instanceof JSAnyType) &&
        qualifierType.getSource().isExplicitlyDeclared();
    }
    else {
      return true;
    }
  }

  /**
   * For a TypeScript file with no export assignment, a global type marked as explicit is added
   * after the file is passed to the processor. A namespace without one is resolved normally. When
   * an export assignment exists, the entity it names decides the type. Targets that are not
   * TypeScript go to the superclass.
   */
  @Override
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement resolve) {
    if (resolve != null && DialectDetector.isTypeScript(resolve)) {
      PsiFile file = resolve.getContainingFile();
      // An element with no containing file adds nothing.
      if (file == null) return;

      TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(resolve);
      if (resolve instanceof JSFile) {
        myTypeProcessor.processResolvedElement(resolve, myContext);
        if (exportAssignment == null) {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolve, true);
          addType(new JSGlobalTypeImpl(typeSource), JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT);
        }
      }
      else if (resolve instanceof TypeScriptModule) {
        if (exportAssignment == null) {
          addTypeFromResolveResult(resolve, true);
        }
      }

      if (exportAssignment != null) {
        evaluateExportAssignment(exportAssignment);
      }
    } else {
      super.addTypeFromExternalModuleReferenceResolveResult(resolve);
    }
  }

  /**
   * Resolves the exported name locally next to the assignment and adds its type. With a scope
   * processor, other declarations of the same qualified name are also collected when the target
   * sits in another file than the processed expression, or is a variable or function. An
   * unresolved name falls back to the superclass.
   */
  @Override
  protected void evaluateExportAssignment(JSExportAssignment assignment) {
    if (assignment instanceof TypeScriptExportAssignment) {
      String reference = assignment.getInitializerReference();
      if (reference != null) {
        PsiElement element = JSStubBasedPsiTreeUtil.resolveLocally(reference, assignment);
        if (element != null) {
          JSReferenceExpression expression = myContext.getProcessedExpression();
          addTypeFromResolveResult(element, false);

          if (myTypeProcessor instanceof PsiScopeProcessor && element instanceof JSQualifiedNamedElement && expression != null &&
              (element.getContainingFile() != expression.getContainingFile() || !hasInnerDeclarations(element))) {
            addIdenticalNameElements(assignment, element, ((JSQualifiedNamedElement)element).getQualifiedName());
          }

          return;
        }
      }
    }
    super.evaluateExportAssignment(assignment);
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    // A cast's written type replaces the type of its operand; a cast with no type node is left to
    // the superclass.
    if (rawqualifier instanceof TypeScriptCastExpression) {
      TypeScriptType typeScriptType = ((TypeScriptCastExpression)rawqualifier).getType();
      if (typeScriptType != null) {
        JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(typeScriptType);
        addType(type, rawqualifier);
        return true;
      }
    }
    return super.evaluateDialectSpecificTypes(rawqualifier);
  }

  @Override
  protected void addTypeFromClassExpression(@NotNull JSClass aClass) {
    addTypeFromClass(aClass);
  }

  /**
   * Interfaces seen from a reference contribute their members and same-named declarations to the
   * processor rather than a single type.
   */
  @Override
  protected  void addTypeFromClass(final PsiElement resolveResult) {
    JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    if (resolveResult instanceof TypeScriptInterface && processedExpression != null) {
      processAllIdenticallyNamedElements(processedExpression, resolveResult);
      return;
    }

    if (resolveResult instanceof JSClass) {
      JSType type;
      String qName = ((JSClass)resolveResult).getQualifiedName();
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, true);

      // Classes without a qualified name get a structural type. Named classes get a named type:
      // INSTANCE for prototype or new access, otherwise STATIC; for example, new Foo() gives
      // instance Foo and Foo.bar gives static Foo.
      if (qName == null) {
        type = TypeScriptTypeParser.buildTypeFromClass((JSClass)resolveResult, true);
      }
      else {
        JSContext staticOrInstance = isPrototypeOrNewExpression() ? JSContext.INSTANCE : JSContext.STATIC;
        type = JSNamedType.createType(qName, typeSource, staticOrInstance);
      }

      PsiElement source = getSourceForTypeContext(resolveResult, processedExpression);
      addType(type, source);
    } else if (resolveResult instanceof JSFunction) {
      JSType returnType;
      // An interface method with a declared return type gives that type. Any other function, such
      // as a class constructor, recurses with its parent, so the enclosing class decides the type.
      if (resolveResult.getParent() instanceof TypeScriptInterface && (returnType = ((JSFunction)resolveResult).getReturnType()) != null) {
        addType(returnType, resolveResult);
      } else {
        addTypeFromClass(resolveResult.getParent());
      }
    }
  }

  /**
   * For classes declared in the target file, the type is attributed to the processed expression
   * instead of the declaration.
   */
  private PsiElement getSourceForTypeContext(PsiElement resolveResult, JSReferenceExpression processedExpression) {
    return processedExpression != null && resolveResult.getContainingFile().isEquivalentTo(
      myContext.targetFile) ? processedExpression : resolveResult;
  }

  private void processAllIdenticallyNamedElements(@NotNull PsiElement expression,
                                                  @NotNull PsiElement resolveResult) {
    // interfaces can produce more than one context at once

    if (!(myTypeProcessor instanceof PsiScopeProcessor)) {
      return;
    }

    // The resolve processor is told that the prefix resolved before members are fed into it.
    if (myTypeProcessor instanceof ResolveProcessor) {
      ((ResolveProcessor)myTypeProcessor).prefixResolved();
    }

    boolean result = true;

    // Members are skipped for a namespace when a call or other non-new element is pending.
    // Same-named declarations are merged only if processing was not stopped and the element shares
    // a file with the expression.
    if (!skipCallContextIfModule(resolveResult) && hasInnerDeclarations(resolveResult)) {
      result = JSResolveUtil.processDeclarationsInScope((JSQualifiedNamedElement)resolveResult, (PsiScopeProcessor)myTypeProcessor,
                                                        ResolveState.initial(), resolveResult, expression);
    }

    if (result && resolveResult.getContainingFile() == expression.getContainingFile()) {
      String name = ((JSQualifiedNamedElement)resolveResult).getQualifiedName();
      if (name == null) return;
      addIdenticalNameElements(expression, resolveResult, name);
    }
  }

  /**
   * Walks every qualified-named declaration with the given name except resolveResult. Variables
   * and functions become types; anything else has its declarations fed to the scope processor. The
   * loop stops as soon as the processor returns false.
   */
  private void addIdenticalNameElements(@NotNull PsiElement expression,
                                        @Nullable PsiElement resolveResult,
                                        String name) {
    Collection<? extends PsiElement> elements = TypeScriptImportHandler.getInstance().resolveName(name, expression).getElements();
    for (PsiElement element : elements) {
      if (!(element instanceof JSQualifiedNamedElement) || element.equals(resolveResult)) {
        continue;
      }

      if (skipCallContextIfModule(element)) continue;

      if (!hasInnerDeclarations(element)) {
        addTypeFromResolveResult(element, false);
      }
      else if (myTypeProcessor instanceof PsiScopeProcessor &&
               !element.processDeclarations((PsiScopeProcessor)myTypeProcessor, ResolveState.initial(), element, expression)) {
        break;
      }
    }
  }

  /**
   * Everything except variables and functions counts as a container whose members should be
   * processed, for example classes, interfaces and namespaces.
   */
  private static boolean hasInnerDeclarations(PsiElement element) {
    return !(element instanceof JSVariable) && !(element instanceof JSFunction);
  }

  /**
   * True for a namespace when some element is pending and it is not a new expression; a pending
   * call on a namespace name must be served by a merged function, not by namespace members.
   */
  private boolean skipCallContextIfModule(final PsiElement resolveResult) {
    return resolveResult instanceof TypeScriptModule &&
           (!myContext.isJSElementsToApplyEmpty()) &&
           !(myContext.peekJSElementToApply() instanceof JSNewExpression);
  }

  @Override
  protected void addTypeFromES6ImportBindingReference(PsiElement referencedElement) {
    // A namespace imported through an ES6 binding gives its static named type, in TypeScript
    // context.
    if (referencedElement instanceof TypeScriptModule) {
      addTypeFromLocalModule((TypeScriptModule)referencedElement, false);
      return;
    }

    // For a default-exported TypeScript class, the containing file is reported to the processor
    // before the class's own type is added.
    if (referencedElement instanceof ES6ExportDefaultAssignment &&
             ((ES6ExportDefaultAssignment)referencedElement).getExpression() instanceof TypeScriptClass) {
      TypeScriptClass tsClass = (TypeScriptClass)((ES6ExportDefaultAssignment)referencedElement).getExpression();
      if (tsClass != null) {
        myTypeProcessor.processResolvedElement(tsClass.getContainingFile(), myContext);
        addTypeFromResolveResult(tsClass, false);
      }

      return;
    }

    super.addTypeFromES6ImportBindingReference(referencedElement);

  }

  /**
   * Handles obj[key] on non-array record types by matching index signatures. Example: for {[k:
   * string]: number} with a string key, the first signature whose parameter type accepts the key
   * type yields number.
   */
  @Override
  @Nullable
  protected JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    // Null types, arrays, access that is not indexed, and records with no members all defer to the
    // superclass.
    if (type instanceof JSArrayType || type == null) return super.addComponentTypeFromProcessor(rawqualifier, type);

    if (!(rawqualifier instanceof JSIndexedPropertyAccessExpression)) return super.addComponentTypeFromProcessor(rawqualifier, type);

    JSRecordType recordType = type.asRecordType();

    if (recordType.getTypeMembers().isEmpty()) return super.addComponentTypeFromProcessor(rawqualifier, type);
    List<JSRecordTypeImpl.IndexSignature> indexSignatures = ContainerUtil.newArrayList();

    for (JSRecordType.TypeMember member: recordType.getTypeMembers()) {
      if (member instanceof JSRecordTypeImpl.IndexSignature) indexSignatures.add((JSRecordTypeImpl.IndexSignature) member);
    }

    JSType result = null;

    if (indexSignatures.size() > 0) {
      JSExpression expression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
      JSTypeEvaluationResult expressionTypeResult = JSTypeEvaluator.getExpressionType(expression);
      if (expressionTypeResult != null) {
        JSType expressionTypeType = expressionTypeResult.getType();
        if (expressionTypeType != null) {
          for (JSRecordTypeImpl.IndexSignature signature : indexSignatures) {
            if (JSResolveUtil.isAssignableJSType(signature.getParameterType(), expressionTypeType)) {
              result = signature.getType();
              break;
            }
          }
        }
      }
    }

    // When there are members but no index signature matches, or the key type cannot be evaluated,
    // the result is any. It is still added and returned.
    if (result == null) result = JSAnyType.get(rawqualifier, false);

    addType(result, rawqualifier);

    return result;
  }

  @Override
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    // XML/JSX literals in TypeScript code are typed as any; every other literal is handled by the
    // superclass.
    if (DialectDetector.isTypeScript(rawqualifier) && rawqualifier instanceof JSXmlLiteralExpressionImpl) {
      addType(JSAnyType.get(rawqualifier, true), rawqualifier);
    } else {
      super.addTypeFromLiteralExpression(rawqualifier);
    }
  }
}
