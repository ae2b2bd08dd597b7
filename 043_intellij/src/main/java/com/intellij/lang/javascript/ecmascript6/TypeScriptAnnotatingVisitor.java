/*
 * Adds TypeScript-specific checks to the typed JavaScript annotating visitor. It reports interface
 * members that a class does not satisfy, incompatible overrides, return types on class
 * constructors, type references to things that are not types, and argument mismatches for callees
 * the base visitor does not handle itself. Most methods are hooks that the base visitor calls
 * while it walks the tree. Each finding goes to the inherited annotation holder `myHolder` or to
 * the `reportingClient` passed in. Generic parameter types are specialised against the call site
 * before argument assignability is checked.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.inspections.JSCheckFunctionSignaturesInspection;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.TypedJSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.ValidateTypesUtil;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMethodsFix;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.ElementDescriptionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.usageView.UsageViewTypeLocation;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class TypeScriptAnnotatingVisitor extends TypedJSAnnotatingVisitor {
  @Override
  public JSAnnotatingVisitor newInstance() {
    // Returns a new visitor instead of `this`, so each caller gets its own instance with its own
    // inherited holder and highlighter fields.
    return new TypeScriptAnnotatingVisitor();
  }

  @Override
  protected void checkImplementedMethods(JSClass jsClass, ErrorReportingClient reportingClient) {
    // Splits the direct supers into two groups. Interfaces other than the `Object` interface
    // contribute every interface among their ancestors to the set that must be implemented. All
    // other supers contribute their ancestors to the hierarchy whose members count toward the
    // class type.
    final JSClass[] supers = jsClass.getSupers();
    final Collection<JSClass> classesInHierarchy = new ArrayList<>();
    classesInHierarchy.add(jsClass);

    final Collection<TypeScriptInterface> implementedInterfaces = new ArrayList<>();

    for (JSClass aSuper : supers) {
      if (aSuper instanceof TypeScriptInterface && !TypeScriptClassResolver.isObjectInterface(aSuper)) {
        // The same interface can be reached through several supers and added more than once. A
        // repeat only re-tests members that were already satisfied, and members already reported
        // are skipped by the equivalence scan below.
        for (JSClass interfaceSuper : TypeScriptUtil.getAncestors(aSuper, true)) {
          if (interfaceSuper instanceof TypeScriptInterface) {
            implementedInterfaces.add((TypeScriptInterface)interfaceSuper);
          }
        }
      }
      else {
        classesInHierarchy.addAll(TypeScriptUtil.getAncestors(aSuper, false));
      }
    }

    // Builds a single record type from the class plus the members of its non-interface ancestors.
    // Each interface member is tested against this type.
    JSRecordTypeImpl classType = TypeScriptTypeParser.buildTypeFromClass(jsClass, classesInHierarchy);
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(jsClass);

    // A scratch list that is cleared and refilled for every interface member, so each
    // `toImplement` record holds exactly one member.
    List<JSRecordTypeImpl.TypeMember> typeMembers = new ArrayList<>();
    // Insertion order keeps errors in the order the interfaces and members were visited. Each
    // value is the interface name used in the message.
    Map<JSRecordTypeImpl.TypeMember, String> membersToImplement = new LinkedHashMap<>();
    // Filled only for members that are `TypeScriptFunction`s. It gives the fix the parameter names
    // to use in generated stubs.
    Map<JSRecordTypeImpl.TypeMember, List<String>> parameterNames = new THashMap<>();
    for (TypeScriptInterface implementedInterface : implementedInterfaces) {
      TypeScriptObjectType body = implementedInterface.getBody();
      if (body == null) continue;

      for (TypeScriptTypeMember typeMember : body.getTypeMembers()) {
        JSRecordTypeImpl.TypeMember interfaceTypeMember = TypeScriptTypeParser.buildTypeMember(typeMember, source);
        boolean memberIsAlreadyAdded = false;
        // Linear scan over the members already reported. A member declared equivalently in two
        // interfaces is reported once, under the first interface that lacked it.
        for (JSRecordTypeImpl.TypeMember member : membersToImplement.keySet()) {
          if (member == null) continue;
          if (member.isEquivalentTo(interfaceTypeMember)) {
            memberIsAlreadyAdded = true;
            break;
          }
        }
        if (memberIsAlreadyAdded) continue;

        typeMembers.clear();
        typeMembers.add(interfaceTypeMember);
        JSRecordTypeImpl toImplement = new JSRecordTypeImpl(source, typeMembers);
        // The class satisfies the member only if its type is directly assignable to a record
        // holding just that member. For example, `{ x: number }` against a class that declares `x:
        // string` fails the test and is recorded.
        if (!toImplement.isDirectlyAssignableType(classType, null)) {
          membersToImplement.put(interfaceTypeMember, implementedInterface.getName());
          if (typeMember instanceof TypeScriptFunction) {
            ArrayList<String> typeMemberParameterNames = new ArrayList<>();
            for (JSParameter parameter : ((TypeScriptFunction)typeMember).getParameters()) {
              typeMemberParameterNames.add(parameter.getName());
            }
            parameterNames.put(interfaceTypeMember, typeMemberParameterNames);
          }
        }
      }
    }

    if (!membersToImplement.isEmpty()) {
      // One fix instance covers every missing member and is attached to each error it reports.
      TypeScriptImplementMethodsFix fix = new TypeScriptImplementMethodsFix(jsClass, membersToImplement.keySet(), parameterNames);
      for (Map.Entry<JSRecordTypeImpl.TypeMember, String> entry : membersToImplement.entrySet()) {
        String interfaceName = entry.getValue();
        JSRecordTypeImpl.TypeMember memberToImplement = entry.getKey();
        String message = null;
        // Property signatures whose type is a function type are reported as methods, other
        // property signatures as properties. Call and index signatures have no name, so their
        // messages name only the interface.
        if (memberToImplement instanceof JSRecordTypeImpl.PropertySignature) {
          String messageId = ((JSRecordTypeImpl.PropertySignature)memberToImplement).type instanceof JSFunctionTypeImpl
                             ? "javascript.validation.message.interface.method.not.implemented"
                             : "javascript.validation.message.interface.property.not.implemented";
          message = JSBundle.message(messageId, ((JSRecordTypeImpl.PropertySignature)memberToImplement).name, interfaceName);
        }
        else if (memberToImplement instanceof JSRecordTypeImpl.CallSignature) {
          message = JSBundle.message("javascript.validation.message.interface.call.signature.not.implemented", interfaceName);
        }
        else if (memberToImplement instanceof JSRecordTypeImpl.IndexSignature) {
          message = JSBundle.message("javascript.validation.message.interface.index.signature.not.implemented", interfaceName);
        }
        // Every error is anchored on the class name identifier, not on the interface clause.
        reportingClient.reportError(jsClass.findNameIdentifier(), message, ErrorReportingClient.ProblemKind.ERROR, fix);
      }
    }
  }

  @Override
  public void visitJSReferenceExpression(final JSReferenceExpression node) {
    // After the base checks, flags a declared return type when this reference is the name of a
    // constructor that sits directly in a class and the file is TypeScript.
    super.visitJSReferenceExpression(node);

    PsiElement parent = node.getParent();
    if (parent instanceof JSNamedElement) {
      JSNamedElement namedElement = (JSNamedElement)parent;
      ASTNode nameIdentifier = namedElement.findNameIdentifier();
      // Comparing against the name identifier's PSI makes sure the reference is the function's own
      // name, not some other reference nested inside it.
      if (nameIdentifier != null && nameIdentifier.getPsi() == node
          && parent instanceof JSFunction
          && ((JSFunction)parent).isConstructor()
          && parent.getParent() instanceof JSClass) {
        PsiElement returnTypeElement = ((JSFunction)parent).getReturnTypeElement();
        if (returnTypeElement != null && DialectDetector.isTypeScript(node)) {
          myHolder.createErrorAnnotation(returnTypeElement, JSBundle.message("js.constructor.cant.have.return.type"));
        }
      }
    }
  }

  @Override
  public void visitTypeScriptPropertySignature(TypeScriptPropertySignature propertySignature) {
    // Property signatures only get semantic highlighting here; no validation is done on them.
    JSSemanticHighlightingUtil.highlight(propertySignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptFunctionSignature(final TypeScriptFunctionSignature functionSignature) {
    JSSemanticHighlightingUtil.highlight(functionSignature, myHighlighter, myHolder);
  }

  @Override
  protected void checkFunction(JSCallExpression node, PsiElement element) {
    // `element` is the resolved callee. For a class, the constructor overload that matches the
    // arguments replaces it, so the base check uses that overload's parameters. If no function is
    // found, the class itself is passed on.
    if (element instanceof JSClass) {
      final ResolveResult resolveResult = TypeScriptUtil.resolveConstructorMatchingArguments((JSClass)element, node.getMethodExpression());
      final PsiElement resolveResultElement = resolveResult.getElement();
      if (resolveResultElement instanceof JSFunction) {
        element = resolveResultElement;
      }
    } else if (element instanceof TypeScriptPropertySignature) {
      final TypeScriptType type = ((TypeScriptPropertySignature)element).getType();
      // A property signature whose type is not a function node has its arguments checked directly
      // against the signature. Here the last flag says whether the call is a `new` expression, and
      // `problem` is a bundle key or null.
      if (!(type instanceof JSFunction)) {
        JSArgumentList argumentList = node.getArgumentList();
        List<JSType> argumentTypes = ValidateTypesUtil.getArgumentTypes(argumentList);
        final String problem = TypeScriptResolveProcessor.checkParameterTypes(
          Ref.<PsiElement>create(element), argumentTypes, null, node instanceof JSNewExpression);

        if (problem != null) {
          registerProblem(
            ValidateTypesUtil.getPlaceForSignatureProblem(node, argumentList),
            JSBundle.message(problem),
            ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node),
            myHolder,
            JSCheckFunctionSignaturesInspection.SHORT_NAME
          );
        }
        // Returning here skips both the base check and the variable check below for this callee.
        return;
      }
      // A function-typed property signature is checked through its type node by the base logic.
      element = type;
    }
    super.checkFunction(node, element);

    // Variables whose type is not a plain function type are not covered by the base signature
    // check. They are tested instead with `canBeCalledWithArguments` against the argument types.
    if (element instanceof JSVariable) {
      final JSType type = ((JSVariable)element).getType();
      if (!(type instanceof JSFunctionTypeImpl)) {
        boolean constructor = node instanceof JSNewExpression;
        boolean typeMatchedToArguments = JSTypeUtils.canBeCalledWithArguments(type, ValidateTypesUtil.getArgumentTypes(node.getArgumentList()), constructor);
        if (!typeMatchedToArguments) {
          registerProblem(
            ValidateTypesUtil.getPlaceForSignatureProblem(node, node.getArgumentList()),
            JSBundle.message("javascript.argument.types.mismatch"),
            ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node),
            myHolder,
            JSCheckFunctionSignaturesInspection.SHORT_NAME
          );
        }
      }
    }
  }

  @Override
  protected boolean suggestCreateVarFromUsage(JSReferenceExpression node) {
    // Unresolved references in TypeScript never offer a fix that creates a variable from the
    // usage.
    return false;
  }

  @Override
  protected void checkMissedSuperCall(JSReferenceExpression node, JSFunction constructor, JSClass jsClass) {
    // Constructors that are overload declarations are not checked for a missing super call; only
    // the other constructors reach the base check.
    if (constructor instanceof TypeScriptFunction && ((TypeScriptFunction)constructor).isOverloadDeclaration()) {
      return;
    }
    super.checkMissedSuperCall(node, constructor, jsClass);
  }

  @Override
  protected void checkCallArgumentType(JSParameter parameter, JSExpression expression, JSCallExpression node, JSFunction resolveResult) {
    // The parameter type is first specialised with generic arguments taken from the call. The
    // parameter itself is passed so the check can offer a fix on it.
    JSType type = addGenericTypesFromCall(parameter.getType(), node, resolveResult);
    ValidateTypesUtil.checkExpressionIsAssignableToType(expression, type, myHolder, node.getContainingFile(),
                                                        "javascript.argument.type.mismatch", parameter);
  }

  @Override
  protected void checkExpressionIsAssignableToVariable(
    JSVariable variable,
    JSExpression expr,
    PsiFile containingFile,
    @PropertyKey(resourceBundle = "com.intellij.lang.javascript.JavaScriptBundle") final String problemKey,
    boolean allowChangeVariableTypeFix
  ) {
    // The variable is passed only when a fix that changes its type is allowed; otherwise null
    // suppresses that fix.
    ValidateTypesUtil.checkExpressionIsAssignableToType(expr, variable.getType(), myHolder, containingFile, problemKey,
                                                        allowChangeVariableTypeFix ? variable : null);
  }

  @Override
  protected JSType addGenericTypesFromCall(JSType type, JSCallExpression callExpression, final PsiElement resolveResult) {
    // Types without generic parameters are returned unchanged. Otherwise generics are first
    // evaluated against the method expression, and then arguments taken from the call are applied.
    // When the call supplies none, the evaluated type is returned as is.
    if (JSTypeUtils.hasGenericParameter(type)) {
      type = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(type, callExpression.getMethodExpression(), null);
      final Map<String, JSType> genericArguments =
        TypeScriptResolveProcessor.addGenericArgumentsFromCall(resolveResult, callExpression, null);

      if (genericArguments != null && !genericArguments.isEmpty()) {
        return JSTypeUtils.applyGenericArguments(type, genericArguments);
      }
    }
    return type;
  }

  @Override
  protected void checkOverriddenMethods(final JSClass aClass) {
    // Maps member names to the class's own members, constructors excluded. A later member with the
    // same name, such as another overload, replaces an earlier one.
    Map<String, JSNamedElement> namedElements = new THashMap<>();
    for (JSNamedElement element : TypeScriptUtil.getClassMembers(aClass)) {
      if (element instanceof JSFunction && ((JSFunction)element).isConstructor()) {
        continue;
      }
      String name = element.getName();
      if (name == null) continue;
      namedElements.put(name, element);
    }

    // Interfaces and classes ask `getAncestors` for different ancestor sets through the boolean
    // flag. The class itself is skipped if it appears.
    for (JSClass parentClass : TypeScriptUtil.getAncestors(aClass, aClass instanceof TypeScriptInterface)) {
      if (parentClass == aClass) continue;

      for (final JSNamedElement element : TypeScriptUtil.getClassMembers(parentClass)) {
        String name = element.getName();
        if (name == null) continue;
        JSNamedElement aClassElement = namedElements.get(name);
        if (aClassElement == null) continue;

        boolean aClassElementStatic = false;
        if (aClassElement instanceof JSAttributeListOwner) {
          JSAttributeList aClassAttributeList = ((JSAttributeListOwner)aClassElement).getAttributeList();
          aClassElementStatic = aClassAttributeList != null && aClassAttributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
        }
        boolean elementStatic = false;
        if (element instanceof JSAttributeListOwner) {
          JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
          elementStatic = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
        }
        // A static and an instance member with the same name do not override each other. The name
        // stays in the map, so a later ancestor member with matching static-ness can still be
        // compared.
        if (aClassElementStatic != elementStatic) continue;

        JSType overriddenElementType = TypeScriptTypeParser.buildTypeFromClassMember(element, JSTypeSourceFactory.createTypeSource(element));
        JSType aClassElementType = TypeScriptTypeParser.buildTypeFromClassMember(aClassElement, JSTypeSourceFactory.createTypeSource(aClassElement));
        // The subclass member's type must be assignable to the ancestor member's type. Otherwise
        // the error names the ancestor and is placed on the subclass member's name.
        if (!overriddenElementType.isDirectlyAssignableType(aClassElementType, new ProcessingContext())) {
          ASTNode nameIdentifier = aClassElement.findNameIdentifier();
          if (nameIdentifier != null) {
            createErrorAnnotation(nameIdentifier.getPsi(), JSBundle.message("javascript.validation.message.incompatible.override", parentClass.getName()), ProblemHighlightType.GENERIC_ERROR, myHolder);
          }
        }
        // Removing the name means each own member is compared with only the first matching
        // ancestor member it meets, and is reported at most once.
        namedElements.remove(name);
      }
    }
  }

  @Override
  protected boolean needsInitializer(final JSParameter parameter) {
    // Rest and optional parameters never need an initializer; all other parameters do.
    return !parameter.isRest() && !parameter.isOptional();
  }

  @Override
  public ProblemHighlightType getUnresolvedReferenceHighlightType(@NotNull JSReferenceExpression node) {
    JSExpression qualifier = node.getQualifier();
    // A member that cannot be resolved on `this` or `super` is always a hard error.
    if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
      return ProblemHighlightType.ERROR;
    }

    if (qualifier != null) {
      JSType jsType = JSResolveUtil.getExpressionJSType(qualifier, node.getContainingFile());
      JSTypeSource source = jsType.getSource();

      // For other qualifiers, the miss is an error only when the qualifier has a real, explicitly
      // declared type that is not `any`. Inferred, untyped or `any` qualifiers fall back to the
      // base highlight type.
      if (jsType != JSType.NO_TYPE && !JSTypeUtils.hasAnyType(jsType) && source != null && source.isExplicitlyDeclared()) {
        return ProblemHighlightType.ERROR;
      }
    }
    return super.getUnresolvedReferenceHighlightType(node);
  }

  @Override
  public void visitTypeScriptSingleType(TypeScriptSingleType singleType) {
    final JSReferenceExpression refExpr = singleType.getReferenceExpression();
    if(refExpr != null) {
      final PsiElement resolve = refExpr.resolve();

      // Type references may resolve to classes, type parameters, import statements or indexed
      // class proxies. Unresolved references are not reported here.
      if(resolve == null ||
         resolve instanceof JSClass ||
         resolve instanceof TypeScriptTypeParameter ||
         resolve instanceof TypeScriptImportStatement ||
         (resolve instanceof JSNamedElementProxy &&
          ((JSNamedElementProxy)resolve).getType() == JSNamedElementIndexItemBase.NamedItemType.Clazz)) {
        // OK, this is an accepted type-reference
      } else {
        // Any other target, such as a variable used as a type, is reported with the target's
        // usage-view kind in the message.
        final String elementType = ElementDescriptionUtil.getElementDescription(resolve, UsageViewTypeLocation.INSTANCE);
        final String message = JSBundle.message("typescript.validation.message.invalid.type.reference", elementType);
        createErrorAnnotation(singleType, message, ProblemHighlightType.GENERIC_ERROR, myHolder);
      }
    }

    super.visitTypeScriptSingleType(singleType);
  }
}
