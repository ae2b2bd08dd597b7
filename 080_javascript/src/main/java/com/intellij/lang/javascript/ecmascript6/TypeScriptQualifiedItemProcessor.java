/*
 * Resolves a name as a member of a TypeScript type. `process` unwraps decorations, picks static or
 * instance processing, and feeds members from object-type or object-literal record sources. For
 * explicitly declared types it then walks either the exports of a global type's file or the
 * declarations that the type name resolves to, binding generic arguments for the first class
 * found. It finally delegates to `super.process` and clears `myGenericArguments`, so that map is
 * filled only while a single `process` call runs.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGlobalTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;

import gnu.trove.THashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TypeScriptQualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {
  /**
   * Maps the type parameter names of the resolved class to the type arguments of the processed
   * type, for example class `Foo<T>` seen as `Foo<string>` gives T → string. It is null outside
   * `process`.
   */
  protected Map<String, JSType> myGenericArguments;

  public TypeScriptQualifiedItemProcessor(T sink, PsiFile containingFile) {
    super(sink, containingFile);

  }

  /**
   * Feeds the declarations of one namespace member into the processor and returns false only when
   * that processing stopped. TypeScript variables are processed only when statics are being
   * processed, imports are skipped, and any other element processes its own declarations.
   */
  public static boolean processNamespaceChildren(final ResolveProcessor processor,
                                               final ResolveState state,
                                               final PsiElement lastParent,
                                               final PsiElement place,
                                               JSQualifiedNamedElement element) {
    if (element instanceof TypeScriptVariable) {
      if (processor.getAccessibilityProcessingHandler().isProcessStatics() &&
          !JSResolveUtil.processDeclarationsInScope(element, processor, state, lastParent, place)) {
        return false;
      }
    } else if (element instanceof TypeScriptImportStatement) {
      return true; // imports are skipped
    } else if (!element.processDeclarations(processor, state, lastParent, place)) {
      return false;
    }
    return true;
  }

  @Override
  public void process(@NotNull final JSType _type, @NotNull BaseJSSymbolProcessor.EvaluateContext evaluateContext, PsiElement source) {
    JSType type = JSTypeUtils.unwrapDecorations(_type);

    if (type instanceof JSNamedType) {
      // A named type decides the mode: STATIC processes statics, and any other value switches them
      // off.
      setProcessStatics(((JSNamedType)type).isStaticOrInstance() == JSNamedType.StaticOrInstance.STATIC);
    }

    if (type instanceof JSRecordTypeImpl) {
      final PsiElement sourceElement = type.getSource().getSourceElement();

      // For an object type literal, all of its members are fed with statics on. The `isValid`
      // checks keep invalidated PSI from being walked.
      if (sourceElement instanceof TypeScriptObjectType && sourceElement.isValid()) {
        setProcessStatics(true);
        sourceElement.processDeclarations(this, ResolveState.initial(), null, place);
      } else if (sourceElement instanceof JSObjectLiteralExpression && sourceElement.isValid()) {
        // For an object literal, only the property carrying the looked-up name is passed to
        // `execute`.
        final JSProperty property = ((JSObjectLiteralExpression)sourceElement).findProperty(getName());
        if (property != null) execute(property, ResolveState.initial());
      }

    }
    String name = JSTypeUtils.getQualifiedNameMatchingType(type, false);

    PsiElement sourceElement = type.getSource().getSourceElement();

    // The global-type branch marks the lookup Resolved as soon as the scope is a JSFile, whether
    // or not any export matched.
    if (type instanceof JSGlobalTypeImpl &&
        type.getSource().isExplicitlyDeclared()) {
      // process the elements exported from the file of the global type
      PsiFile scope = type.getSource().getScope();
      if (scope instanceof JSFile) {
        TypeScriptResolveUtil.processExportedElements((JSFile)scope, this, null, place);
        resolved = TypeResolveState.Resolved;
      }
    } else if (name != null && sourceElement != null && type.getSource().isExplicitlyDeclared()) {
      Collection<JSQualifiedNamedElement> elements;

      // When the source element itself has the type's qualified name, it is used directly and the
      // name lookup is skipped.
      if (source instanceof JSQualifiedNamedElement && name.equals(((JSQualifiedNamedElement)source).getQualifiedName())) {
        elements = Collections.singleton(((JSQualifiedNamedElement)source));
      } else {
        final JSTypeResolveResult resolveResult =
          TypeScriptTypeNameResolver.resolveTypeName(name, sourceElement);

        if ( resolveResult != null ) {
          elements = TypeScriptClassResolver.getInstance().findElementsByQName(
            resolveResult.getQualifiedName(),
            resolveResult.getSearchScope());
        } else {
          elements = Collections.emptyList();
        }
      }

      if (!elements.isEmpty()) {
        // A generic type supplies its argument list, and an array type supplies its element type
        // as a one-element list. For any other type there are no arguments to bind.
        List<JSType> arguments =
          type instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)type).getArguments() :
          type instanceof JSArrayTypeImpl ? Arrays.asList(((JSArrayTypeImpl)type).getType()) :
          null;

        if (arguments != null) {
          JSClass aClass = null;

          // Only the first JSClass among the found elements supplies type parameters.
          for(JSQualifiedNamedElement element:elements) {
            if (element instanceof JSClass) {
              aClass = (JSClass)element;
              break;
            }
          }

          if ( aClass instanceof TypeScriptTypeParameterListOwner) {
            TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)aClass).getTypeParameterList();
            if (typeParameterList != null) {
              myGenericArguments = new THashMap<String,JSType>();
              TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
              // Pairs are made up to the shorter length. Class `Map<K, V>` seen with one argument
              // binds only K, and surplus arguments are ignored.
              for(int i = 0; i < Math.min(typeParameters.length, arguments.size()); ++i ) {
                myGenericArguments.put(typeParameters[i].getName(), arguments.get(i));
              }
            }
          }
        }
        for(JSQualifiedNamedElement element:elements) {
          processNamespaceChildren(this, ResolveState.initial(), element, place, element);
        }
        // Resolved is set only when at least one element was found. With none, the state is left
        // as it was for `super.process` and the caller.
        resolved = TypeResolveState.Resolved;
      }
    }

    // `super.process` always receives the original, still-decorated type.
    super.process(_type, evaluateContext, source);

    myGenericArguments = null; // do not memory leak
  }
}
