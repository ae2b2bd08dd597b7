/*
 * A JavaScript or TypeScript type held as the type name as written, resolved on demand against the
 * element it came from. resolveClass and getResolvedTypeText turn that name into a class or a
 * qualified name, using the source element when there is one and otherwise the scope file.
 * isDirectlyAssignableType builds on both. It caches the qualified name and the resolved class in
 * a per-instance map kept in the ProcessingContext, and it shares expanded typedefs through a map
 * under ourTypedefsExpandedKey, so that nested checks in one context reuse earlier work.
 * Equivalence compares resolved names, and inheritsFunction looks only at a JS source element.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandlingUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeImpl extends JSNamedType implements JSType{
  /**
   * Unresolved name as it appeared in the source; resolution never overwrites it, so each call
   * re-resolves or reads a cache.
   */
  @NotNull private final String type;

  JSTypeImpl(@NotNull final String type, @Nullable final JSTypeSource source, @NotNull final StaticOrInstance staticOrInstance) {
    super(source, staticOrInstance);
    this.type = new String(type);
  }

  @Nullable
  public JSClass resolveClass() {
    // Only TypeScript and ECMA types can name a class; any other dialect yields null here.
    if (!isTypeScript() && !isEcma()) return null;
    GlobalSearchScope resolveScope = null;
    String qName = type;
    final JSTypeSource typeSource = getSource();
    final JSClassResolver classResolver = JSDialectSpecificHandlersFactory.forElement(getScope()).getClassResolver();
    // With a source element, the name is resolved relative to it, giving both the qualified name
    // and the search scope; without one, the raw name is looked up in the scope file's resolve
    // scope.
    if (typeSource != null) {
      final PsiElement sourceElement = typeSource.getSourceElement();
      if (sourceElement != null) {
        final JSTypeResolveResult typeResolveResult = classResolver.resolveTypeName(type, sourceElement);
        qName = typeResolveResult.getQualifiedName();
        resolveScope = typeResolveResult.getSearchScope();
      }
    }
    if (resolveScope == null) {
      resolveScope = JSResolveUtil.getResolveScope(getScope());
    }
    // ECMA looks the name up through findType on the scope file, while TypeScript searches by
    // qualified name in the scope and unwraps an index proxy; a result that is not a JSClass
    // becomes null.
    final PsiElement jsClassCandidate =
      isEcma() ? JSResolveUtil.findType(qName, getScope(), true) : JSResolveUtil.unwrapProxy(classResolver.findClassByQName(qName, resolveScope));

    if (jsClassCandidate instanceof JSClass) {
      return (JSClass)jsClassCandidate;
    }
    else {
      return null;
    }
  }

  @NotNull
  public String getResolvedTypeText() {
    final JSTypeSource typeSource = getSource();
    // Falls back to the raw name when there is no source, or when the source element is gone or
    // invalid, so stale PSI is never resolved against.
    if (typeSource == null) return type;

    final PsiElement sourceElement = typeSource.getSourceElement();
    if (sourceElement == null || !sourceElement.isValid()) return type;

    return JSImportHandlingUtil.resolveTypeName(type, sourceElement);
  }

  @Nullable
  public static JSType fromElement(final PsiElement element, final PsiElement context) {
     JSType type = null;
     if(element instanceof JSVariable) {
       type = ((JSVariable)element).getType();
     } else if (element instanceof JSFunction) {
       type = JSFunctionImpl.getReturnTypeInContext((JSFunction)element, JSTypeUtils.getScopeInOriginalTree(context));
     }

     return type;
   }

  @NotNull
  public String getTypeText() {
    return type;
  }

  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // RESOLVED and CODE share the resolved text; SERIALIZED keeps the raw name for non-TypeScript
    // types, and any other format also gives the raw name.
    if (format == TypeTextFormat.RESOLVED || format == TypeTextFormat.CODE) {
      return getResolvedTypeText();
    }
    else if (format == TypeTextFormat.SERIALIZED) {
      String res = type;
      if (isTypeScript()) {
        final JSTypeSource typeSource = getSource();
        final PsiElement sourceElement = typeSource != null? typeSource.getSourceElement():null;
        if (sourceElement != null) {
          // For TypeScript, the name is first qualified through enclosing modules, then its module
          // name is unified and each double quote becomes '^'.
          res = TypeScriptImportHandlingUtil.resolveClassNameInParentModules(res, sourceElement);
        }
        res = TypeScriptUtil.unifyModuleName(res).replace('\"', '^');
      }
      return res;
    } else return getTypeText();
  }

  private static Key<String> ourQualifiedTypeNameKey = Key.create("qualified.type.name");
  private static Key<PsiElement> ourResolvedTypeKey = Key.create("resolved.type");
  final static Key<Map<String, JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");

  public boolean isDirectlyAssignableType(JSType elementType, @Nullable ProcessingContext _context) {
    // The context maps this instance to its own cache map; when the context is null, no map is
    // created and results are not kept between calls.
    final Map<Key, Object> processingContext = _context != null ? (Map)_context.get(this):null;
    Map<Key, Object> cachesMap = processingContext;

    if(processingContext == null) {
      if (_context != null) {
        cachesMap = new THashMap<Key, Object>();
        _context.put(this, cachesMap);
      }
    }

    String qName = ourQualifiedTypeNameKey.get(cachesMap);
    if (qName == null) {
      qName = getResolvedTypeText();
      ourQualifiedTypeNameKey.set(cachesMap, qName);
    }
    PsiFile scope = getScope();

    // For an explicitly declared non-ECMA type, the qualified name is expanded as a typedef, and
    // the check delegates to the expansion when there is one.
    if(isExplicitlyDeclared() && !isEcma()) {
      if (_context == null) _context = new ProcessingContext();
      Map<String, JSType> evaluatedTypedefs = _context.get(ourTypedefsExpandedKey);
      if (evaluatedTypedefs == null) {
        evaluatedTypedefs = new THashMap<String, JSType>();
        _context.put(ourTypedefsExpandedKey, evaluatedTypedefs);
      }
      // The expansion is stored even when it is null, so later checks in the same context skip
      // expandTypedefs for that name.
      JSType typeExpanded = evaluatedTypedefs.containsKey(qName) ? evaluatedTypedefs.get(qName):JSTypeEvaluateManager.expandTypedefs(scope, qName);
      evaluatedTypedefs.put(qName, typeExpanded);
      if(typeExpanded != null) {
        // Returns true when JSTypeCastUtil reports the pair of names as already compared in this
        // context.
        if (JSTypeCastUtil.checkClassesAlreadyCompared(qName, typeExpanded.getResolvedTypeText(), _context)) {
          return true;
        }
        return typeExpanded.isDirectlyAssignableType(elementType, _context);
      }
    }

    // A strict answer from the shared checks is final; only a non-strict one falls through to
    // class-based checks.
    final JSTypeCastUtil.AssignableResult parentSaysAssignable = JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, elementType, _context);
    if (parentSaysAssignable.isStrict()) return parentSaysAssignable.isAssignable();

    // NULL_PSI_ELEMENT marks a cached failed resolve
    PsiElement type = ourResolvedTypeKey.get(cachesMap);
    JSClass classFromType = null;
    // A failed resolve is cached as NULL_PSI_ELEMENT, so null in the map means "not tried yet";
    // the sentinel is turned back into null before use.
    if (type == null) {
      type = resolveClass();
      ourResolvedTypeKey.set(cachesMap, type != null ? type : PsiUtilCore.NULL_PSI_ELEMENT);
    } else if (type == PsiUtilCore.NULL_PSI_ELEMENT) {
      type = null;
    }
    if (type instanceof JSClass) classFromType = (JSClass)type;

    final JSClass jsClass = elementType.resolveClass();

    // A TypeScript interface or class target is checked structurally. It uses a type built from
    // its declaration against a record source, or against the source class's declared type, with
    // the name hierarchy as a fallback.
    if (classFromType instanceof TypeScriptInterface || classFromType instanceof TypeScriptClass) {
      if (elementType instanceof JSRecordTypeImpl) {
        final JSType interfaceDeclType = TypeScriptTypeParser.buildTypeFromClass(classFromType);
        return interfaceDeclType.isDirectlyAssignableType(elementType, _context);
      }
      else if (jsClass != null) {
        if (_context == null) _context = new ProcessingContext();
        final String elementQName = jsClass.getQualifiedName();
        // The already-compared check runs before the declared types are built, so a repeated pair
        // in one context returns true at once.
        if (JSTypeCastUtil.checkClassesAlreadyCompared(qName, elementQName, _context)) return true;
        final JSType interfaceDeclType = TypeScriptTypeParser.buildTypeFromClass(classFromType);
        final JSType classDeclType = TypeScriptTypeParser.buildTypeFromClass(jsClass);
        return interfaceDeclType.isDirectlyAssignableType(classDeclType, _context) ||
               JSTypeCastUtil.isParentInTypeHierarchy(qName, elementQName, scope);
      }
    } else if (classFromType instanceof TypeScriptEnum && elementType instanceof JSNumberType) {
      return true;
    }

    // && binds tighter than ||, so this branch is taken either for a JSTypeImpl source whose class
    // is missing or is a TypeScript interface, or for any JSSpecialNamedTypeImpl; both are
    // compared by name in the type hierarchy.
    if ((jsClass == null || jsClass instanceof TypeScriptInterface) && elementType instanceof JSTypeImpl ||
        elementType instanceof JSSpecialNamedTypeImpl) {
      return JSTypeCastUtil.isParentInTypeHierarchy(qName, elementType.getResolvedTypeText(), scope);
    } else if (jsClass != null && classFromType != null) {
      // With both classes resolved, the source class must inherit from this type's class.
      return JSInheritanceUtil.isParentClass(jsClass, classFromType, false, jsClass);
    }
    // Reached when, for example, the source resolves to no class and is not a named type; then
    // only whether this type resolved to a class decides.
    return classFromType != null;
  }

  public boolean isEquivalentTo(final JSType type, ProcessingContext processingContext) {
    if (JSTypeCastUtil.isEquivalentCommon(this, type, processingContext)) return true;
    if (!(type instanceof JSTypeImpl)) return false;
    // Beyond the common checks, two JSTypeImpl instances are equal when their resolved names
    // match, even if the names as written differ.
    return getResolvedTypeText().equals(type.getResolvedTypeText());
  }

  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeImpl(this);
  }

  public boolean inheritsFunction() {
    JSTypeSource source = getSource();
    // Only a JS-language source counts: a function element, or an index proxy whose symbol type is
    // a function symbol.
    if (source != null && source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
      PsiElement sourceElement = source.getSourceElement();
      if (sourceElement instanceof JSFunction ||
          sourceElement instanceof JSNamedElementProxy && BaseJSSymbolProcessor.isFunctionSymbol(((JSNamedElementProxy)sourceElement).getType())) {
        return true;
      }
    }
    return false;
  }
}
