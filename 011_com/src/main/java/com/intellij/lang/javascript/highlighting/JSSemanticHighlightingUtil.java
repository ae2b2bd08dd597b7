/*
 * Picks editor colors for JavaScript, TypeScript and ActionScript identifiers by classifying the
 * PSI elements they declare or resolve to. The public highlight overloads each take one kind of
 * node, compute a JSHighlightDescriptor (or a fixed attributes key), and hand it to lineMarker,
 * which finds the identifier token to color and adds an information-level annotation. For
 * references, every resolve result is classified and the descriptor seen most often wins; results
 * from TypeScript definition files take precedence over all others once one appears.
 * Classification runs through buildHighlightForElement, which either returns a descriptor directly
 * for specific element kinds or sets flags on a small builder that maps them to a descriptor in a
 * fixed priority order. In unit test mode each annotation also carries the descriptor's debug name
 * as its message.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSModuleStatusOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.JSQualifiedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatementWithLabelReference;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.JSFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.IntRef;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSemanticHighlightingUtil {

  private static final Set<String> PREDEFINED_LOCAL_VARS = ContainerUtil.newHashSet(
    "exports",
    "require",
    "module",
    "__filename",
    "__dirname"
  );

  /**
   * Read once when the class loads; when true, annotations get the debug name as a visible message
   * and justLineMarker adds it as a tooltip, so tests can check which descriptor was chosen.
   */
  private static final boolean debug = ApplicationManager.getApplication().isUnitTestMode();

  protected JSSemanticHighlightingUtil() {
  }

  /**
   * True when the element's context is a JSClass, or is a JSFile that itself has a context; a null
   * element or any other context gives false.
   */
  private static boolean isClassContext(PsiElement element) {
    if (element == null) return false;
    PsiElement context = element.getContext();
    if (context instanceof JSClass) {
      return true;
    }
    else if (context instanceof JSFile) {
      if (context.getContext() != null) return true;
    }
    return false;
  }

  /**
   * An object type literal counts here only when its own context passes isClassContext.
   */
  private static boolean isTypeScriptInterfaceReference(PsiElement element) {
    return element instanceof TypeScriptObjectType && isClassContext(element);
  }

  /**
   * Order matters: unacceptable references are dropped, then the reference is resolved; with no
   * results nothing is colored. Too-many-candidates results, an unqualified undefined, and a
   * single ActionScript class each take a shortcut before the general vote over all results.
   */
  public static void highlight(JSPsiReferenceElement node, JSHighlighter highlighter, AnnotationHolder holder) {
    if (!isAcceptableReferenceForHighlighting(node)) {
      return;
    }
    ResolveResult[] results = node.multiResolve(false);
    if (results.length == 0) {
      return;
    }
    // Only reference expressions take this shortcut; other reference kinds with too many
    // candidates continue to the later checks and the vote.
    if (JSResolveResult.isTooManyCandidatesResult(results) && node instanceof JSReferenceExpression) {
      final JSHighlightDescriptor descriptor = guessHighlightingForReference((JSReferenceExpression)node);
      lineMarker(node, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
      return;
    }
    else if (isGlobalUndefined(node)) {
      // No explicit range is given, so the annotation covers the element the holder is currently
      // annotating rather than going through lineMarker's identifier search.
      holder.newSilentAnnotation(HighlightInfoType.SYMBOL_TYPE_SEVERITY)
        .textAttributes(highlighter.getMappedKey(JSHighlighter.JS_KEYWORD))
        .create();
      return;
    }
    else if (isActionScriptClass(highlighter, results)) {
      JSHighlightDescriptor info = buildHighlightForResolveResult(Objects.requireNonNull(results[0].getElement()), node);
      if (info != null) {
        // With a generic signature child only the reference name element is colored, so the type
        // argument keeps its own colors; without one the whole node is the range. If the
        // descriptor or name element is null, control falls through to the vote below.
        final ASTNode genericSignature = node.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
        PsiElement element = genericSignature == null ? node : node.getReferenceNameElement();
        if (element != null) {
          createBuilderForHighlight(holder, info.getDebugName())
            .range(element)
            .textAttributes(info.getAttributesKey(highlighter)).create();
          return;
        }
      }
    }
    // Counts how many resolve results map to each descriptor; results with a null element or no
    // descriptor add nothing.
    Object2IntMap<JSHighlightDescriptor> countByTypes = new Object2IntOpenHashMap<>();
    boolean tsdOccurred = false;
    for (ResolveResult r : results) {
      PsiElement resolve = r.getElement();
      if (resolve == null) {
        continue;
      }
      PsiFile file = resolve.getContainingFile();
      boolean isFromTsd = file != null && TypeScriptUtil.isDefinitionFile(file);
      // The first result from a TypeScript definition file discards all counts gathered so far,
      // and later non-definition results are skipped. For results [var in a.js, function in
      // lib.d.ts, var in b.js] only the function is counted.
      if (isFromTsd && !tsdOccurred) {
        tsdOccurred = true;
        countByTypes = new Object2IntOpenHashMap<>();
      }
      if (tsdOccurred && !isFromTsd) {
        continue;
      }
      JSHighlightDescriptor descriptor = buildHighlightForResolveResult(resolve, node);
      if (descriptor != null) {
        countByTypes.put(descriptor, countByTypes.getInt(descriptor) + 1);
      }
    }

    // Picks the descriptor with the highest count; on a tie the one whose debug name sorts first
    // lexicographically wins, so the outcome does not depend on hash map iteration order.
    IntRef maxCount = new IntRef(0);
    JSHighlightDescriptor descriptor = null;
    for (Object2IntMap.Entry<JSHighlightDescriptor> entry : countByTypes.object2IntEntrySet()) {
      JSHighlightDescriptor key = entry.getKey();
      int count = entry.getIntValue();
      if (count > maxCount.get()) {
        maxCount.set(count);
        descriptor = key;
      }
      else if (count == maxCount.get() && descriptor != null && descriptor.getDebugName().compareTo(key.getDebugName()) > 0) {
        descriptor = key;
      }
    }

    // When no result could be classified, the reference is left uncolored.
    if (descriptor != null) {
      lineMarker(node, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
    }
  }

  /**
   * Non-expression references are always accepted. A reference that is a decorator's expression,
   * or the callee of a call inside a decorator, is rejected. Qualified references are accepted; an
   * unqualified one is rejected only when it has a child matching the primitive type filter and
   * sits in a type context.
   */
  private static boolean isAcceptableReferenceForHighlighting(JSPsiReferenceElement node) {
    if (!(node instanceof JSReferenceExpression)) return true;
    PsiElement parent = node.getParent();
    if (parent instanceof ES6Decorator || parent instanceof JSCallExpression && parent.getParent() instanceof ES6Decorator) {
      return false;
    }

    JSReferenceExpression referenceExpression = (JSReferenceExpression)node;
    if (referenceExpression.getQualifier() != null) {
      return true;
    }
    return node.getNode().findChildByType(JSDocumentationUtils.ourPrimitiveTypeFilter) == null ||
           !JSResolveUtil.isExprInTypeContext(referenceExpression);
  }

  /**
   * Matches only the bare name undefined with no qualifier; a.undefined is not matched.
   */
  private static boolean isGlobalUndefined(@NotNull JSPsiReferenceElement node) {
    return "undefined".equals(node.getReferenceName()) && (node instanceof JSQualifiedExpression) &&
           ((JSQualifiedExpression)node).getQualifier() == null;
  }

  /**
   * Requires exactly one result, the ECMA_4 dialect options, and a JSClass as that result's
   * element.
   */
  private static boolean isActionScriptClass(@NotNull JSHighlighter highlighter, ResolveResult @NotNull [] results) {
    return results.length == 1 &&
           highlighter.getDialectOptionsHolder() == DialectOptionHolder.ECMA_4 &&
           results[0].getElement() instanceof JSClass;
  }

  /**
   * Chooses a color from syntax alone: the callee of a call gets a function descriptor, anything
   * else a variable one, and a missing qualifier means global. For example a.b() gives
   * INSTANCE_MEMBER_FUNCTION for b, while a plain x gives GLOBAL_VARIABLE.
   */
  private static @NotNull JSHighlightDescriptor guessHighlightingForReference(@NotNull JSReferenceExpression referenceExpression) {
    final PsiElement parent = referenceExpression.getParent();
    boolean isMethod = parent instanceof JSCallExpression && ((JSCallExpression)parent).getMethodExpression() == referenceExpression;
    boolean isGlobal = referenceExpression.getQualifier() == null;

    if (isMethod) {
      return isGlobal
             ? JavaScriptHighlightDescriptor.GLOBAL_FUNCTION
             : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_FUNCTION;
    }
    return isGlobal ? JavaScriptHighlightDescriptor.GLOBAL_VARIABLE : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE;
  }

  /**
   * Colors place as if it resolved to the given element, skipping the multi-resolve vote.
   */
  public static void highlight(@NotNull PsiElement place,
                               @NotNull PsiElement resolve,
                               JSHighlighter highlighter,
                               AnnotationHolder holder) {
    JSHighlightDescriptor descriptor = buildHighlightForResolveResult(resolve, place);
    if (descriptor != null) {
      lineMarker(place, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
    }
  }

  /**
   * Classifies the element that calculateMeaningfulElementForHighlighting maps the target to
   * first; when that gives null, the original resolve target is classified instead.
   */
  public static @Nullable JSHighlightDescriptor buildHighlightForResolveResult(@NotNull PsiElement resolve, @NotNull PsiElement place) {
    PsiElement targetElement = calculateMeaningfulElementForHighlighting(resolve);
    final JSHighlightDescriptor targetElementInfo = buildHighlightForElement(targetElement, place);
    return targetElementInfo != null ? targetElementInfo : buildHighlightForElement(resolve, place);
  }

  /**
   * Specific element kinds return a descriptor directly; the rest set flags on a builder, which
   * are refined by several checks below and converted by toDescriptor, which may return null.
   */
  private static JSHighlightDescriptor buildHighlightForElement(@NotNull PsiElement resolve, @NotNull PsiElement place) {
    JSSemanticHighlightingBuilder builder = new JSSemanticHighlightingBuilder();

    if (resolve instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolve;
      // A local implicit element without an explicit kind is colored like the element that
      // provides it, but only when that parent is not itself implicit; otherwise it is classified
      // by its own type below.
      if (implicitElement instanceof JSLocalImplicitElementImpl) {
        JSImplicitElement.Type kind = ((JSLocalImplicitElementImpl)implicitElement).getExplicitKind();
        if (kind == null) {
          PsiElement provider = implicitElement.getParent();
          if (provider != null && !(provider instanceof JSImplicitElement)) {
            return buildHighlightForElement(provider, place);
          }
        }
      }
      JSImplicitElement.Type type = implicitElement.getType();
      // Type values not listed here leave all flags unset, so such elements rely on the later
      // checks and toDescriptor.
      switch (type) {
        case Tag:
        case Property:
          builder.isProperty = true;
          builder.isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Method:
          builder.isFunction = true;
          builder.isProperty = true;
          builder.isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Class:
          return buildHighlightForClass(resolve, false);
        case Interface:
          return buildHighlightForClass(resolve, true);
        case Namespace:
          return JavaScriptHighlightDescriptor.GLOBAL_VARIABLE;
        case Function:
          builder.isFunction = true;
          // An implicit function counts as a member only when it has a namespace.
          builder.isProperty = implicitElement.getNamespace() != null;
          builder.isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Variable:
          // An implicit variable with no namespace whose namespace is explicitly declared is
          // colored as a global variable at once.
          if (implicitElement.getNamespace() == null && implicitElement.isNamespaceExplicitlyDeclared()) {
            return JavaScriptHighlightDescriptor.GLOBAL_VARIABLE;
          }
          builder.isProperty = true;
          builder.isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
      }
    }
    else if (resolve instanceof JSClass) {
      // Type aliases and enums are JSClass instances too, so they must be tested before the
      // generic class path.
      if (resolve instanceof TypeScriptTypeAlias) {
        return JavaScriptHighlightDescriptor.TYPE_ALIAS;
      }
      if (resolve instanceof TypeScriptEnum) {
        return TypeScriptHighlightDescriptor.ENUM;
      }

      return buildHighlightForClass(resolve, ((JSClass)resolve).isInterface());
    }
    else if (resolve instanceof TypeScriptModule) {
      return TypeScriptHighlightDescriptor.MODULE_NAME;
    }
    else if (resolve instanceof JSParameter && !TypeScriptPsiUtil.isFieldParameter((JSParameter)resolve) ||
             isArgumentsVariable(resolve)) {
      return JavaScriptHighlightDescriptor.PARAMETER;
    }
    else if (resolve instanceof TypeScriptEnumField) {
      return TypeScriptHighlightDescriptor.ENUM_MEMBER;
    }
    else if (resolve instanceof JSFieldVariable) {
      buildHighlightForVariable(place, resolve, builder);
    }
    else if (resolve instanceof TypeScriptGenericOrMappedTypeParameter) {
      return TypeScriptHighlightDescriptor.TYPE_PARAMETER;
    }

    else if (resolve instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)resolve).getAttributeList();

      if (attributeList != null) {
        builder.isStatic = attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
      }

      DialectOptionHolder dialect = DialectDetector.dialectOfElement(resolve);

      builder.isFunction = (resolve instanceof JSFunction) && (!((JSFunction)resolve).isConstructor() || (dialect != null && dialect.isJavaScript()));
      if (builder.isFunction) {
        builder.isProperty = isClassContext(resolve) || isTypeScriptInterfaceReference(resolve.getContext());
      }

      // A constructor declaration named constructor, highlighted at itself, gets keyword colors;
      // any other use of a constructor function gets the class colors of its enclosing class, or
      // of the constructor itself when its context is not a class.
      if (JSResolveUtil.isConstructorFunction(resolve)) {
        if ((place == resolve) && "constructor".equals(((JSAttributeListOwner)resolve).getName())) {
          return JavaScriptHighlightDescriptor.KEYWORD;
        }

        PsiElement context = resolve.getContext();
        return buildHighlightForClass(context instanceof JSClass ? context : resolve, false);
      }
    }

    // A property node as the place always yields a member color unless an earlier flag takes
    // priority in toDescriptor.
    if (place instanceof JSProperty) builder.isProperty = true;

    // Fallback member detection: properties, definition expressions, fields, and anything with a
    // qualified namespace name.
    if (!builder.isProperty && resolve instanceof JSElementBase) {
      builder.isProperty =
        resolve instanceof JSProperty || resolve instanceof JSDefinitionExpression || resolve instanceof JSField ||
        ((JSElementBase)resolve).getJSNamespace().hasQualifiedName();
    }

    // An initializer can mark the element as a class or as a function.
    if (resolve instanceof JSInitializerOwner) {
      buildHighlightForInitializerOwner((JSInitializerOwner)resolve, place, builder);
    }

    // Exported has the highest priority in toDescriptor, overriding the local and global flags set
    // earlier.
    builder.isExported = isExported(resolve);

    // A value whose declared type is a function type is colored as a function even without a
    // function initializer.
    if (!builder.isFunction && resolve instanceof JSTypeOwner) {
      JSType type = ((JSTypeOwner)resolve).getJSType();
      if (type instanceof JSFunctionType) {
        builder.isFunction = true;
      }
    }

    return builder.toDescriptor(resolve);
  }

  /**
   * Flags gathered by buildHighlightForElement; isClass only changes the result when isExported is
   * also set.
   */
  private static class JSSemanticHighlightingBuilder {
    boolean isStatic = false;
    boolean isFunction = false;
    boolean isExported = false;
    boolean isLocal = false;
    boolean isGlobal = false;

    boolean isClass = false;
    boolean isProperty = false;

    @Nullable
    public JSHighlightDescriptor toDescriptor(@NotNull PsiElement resolve) {
      if (isExported) {
        return isFunction
               ? JavaScriptHighlightDescriptor.EXPORTED_FUNCTION
               : isClass
                 ? JavaScriptHighlightDescriptor.EXPORTED_CLASS
                 : JavaScriptHighlightDescriptor.EXPORTED_VARIABLE;
      }
      if (isLocal) return isFunction
                          ? JavaScriptHighlightDescriptor.LOCAL_FUNCTION
                          : JavaScriptHighlightDescriptor.LOCAL_VARIABLE;
      if (isGlobal) return isFunction
                           ? JavaScriptHighlightDescriptor.GLOBAL_FUNCTION
                           : JavaScriptHighlightDescriptor.GLOBAL_VARIABLE;

      if (isProperty) {
        if (isFunction) {
          return isStatic ? JavaScriptHighlightDescriptor.STATIC_MEMBER_FUNCTION : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_FUNCTION;
        }
        return isStatic ? JavaScriptHighlightDescriptor.STATIC_MEMBER_VARIABLE : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE;
      }

      // A function with no scope flags is exported if isExported says so, local if its use scope
      // is a LocalSearchScope or it is inside an embedded module, and global otherwise.
      if (isFunction) {
        return isExported(resolve)
               ? JavaScriptHighlightDescriptor.EXPORTED_FUNCTION
               : resolve.getUseScope() instanceof LocalSearchScope || isFromEmbeddedModule(resolve)
                 ? JavaScriptHighlightDescriptor.LOCAL_FUNCTION
                 : JavaScriptHighlightDescriptor.GLOBAL_FUNCTION;
      }
      return null;
    }
  }

  /**
   * Four ordered cases: a possible function that can only be called becomes a function (and a
   * member, possibly static, when it is a field or property); a function item as the rightmost
   * initializer becomes a function; class context, a namespace or a field parameter makes a member
   * with static taken from the JS context; anything else is local or global by isLocalVariable.
   */
  private static void buildHighlightForVariable(@NotNull PsiElement place,
                                                @NotNull PsiElement resolve,
                                                @NotNull JSSemanticHighlightingBuilder builder) {
    JSFunctionItem item = JSPsiImplUtils.calculatePossibleFunction(resolve, place, true);

    if (item != null && isFunctionOnly(item)) {
      builder.isFunction = true;

      if (item instanceof JSField || item instanceof JSProperty || item.getContext() instanceof JSProperty) {
        builder.isProperty = true;

        if (item instanceof JSAttributeListOwner && JSPsiImplUtils.hasModifier((JSAttributeListOwner)item, JSAttributeList.ModifierType.STATIC)) {
          builder.isStatic = true;
        }
      }
    }
    else if (JSPsiImplUtils.getRightmostInitializer((JSFieldVariable)resolve) instanceof JSFunctionItem) {
      builder.isFunction = true;
    }
    else if (isClassContext(resolve.getContext()) || ((JSFieldVariable)resolve).getNamespace() != null ||
             ((resolve instanceof JSParameter) && TypeScriptPsiUtil.isFieldParameter((JSParameter)resolve))) {
      builder.isProperty = true;
      builder.isStatic = ((JSFieldVariable)resolve).getJSContext() == JSContext.STATIC;
    }
    else {
      if (isLocalVariable((JSFieldVariable)resolve, place)) {
        builder.isLocal = true;
      }
      else {
        builder.isGlobal = true;
      }
    }
  }

  private static @NotNull JSHighlightDescriptor buildHighlightForClass(@NotNull PsiElement resolve, boolean isInterface) {
    if (!isInterface && isExported(resolve)) {
      return JavaScriptHighlightDescriptor.EXPORTED_CLASS;
    }
    return isInterface ? JavaScriptHighlightDescriptor.INTERFACE : JavaScriptHighlightDescriptor.CLASS;
  }

  /**
   * Any JSExpression function item qualifies. A TypeScript call signature without new qualifies
   * when it is not inside an object type literal, or when every member of that literal is a call
   * signature without new; a literal with a call signature plus a property member fails.
   * Everything else is false.
   */
  private static boolean isFunctionOnly(JSFunctionItem item) {
    if (item instanceof JSExpression) {
      return true;
    }
    else {
      final TypeScriptCallSignature signature = ObjectUtils.tryCast(item, TypeScriptCallSignature.class);
      if (signature != null && !signature.hasNew()) {
        final PsiElement context = item.getContext();
        return !(context instanceof TypeScriptObjectType) || ContainerUtil.and(((TypeScriptObjectType)context).getTypeMembers(),
                                                                               member -> member instanceof TypeScriptCallSignature &&
                                                                                         !((TypeScriptCallSignature)member).hasNew());
      }
    }
    return false;
  }

  /**
   * Recognizes the implicit arguments variable by its named type IArguments.
   */
  public static boolean isArgumentsVariable(@NotNull PsiElement element) {
    if (element instanceof ImplicitJSVariableImpl) {
      final JSType type = ((ImplicitJSVariableImpl)element).getJSType();
      if (JSNamedType.isNamedTypeWithName(type, "IArguments")) return true;
    }

    return false;
  }

  /**
   * Local when the variable has a use-scope element that is not a file, or is a file outside
   * ActionScript; also local for the Node predefined names and for anything inside an embedded
   * module.
   */
  public static boolean isLocalVariable(final @NotNull JSFieldVariable element, @NotNull PsiElement place) {
    PsiElement node = JSUseScopeProvider.getUseScopeElement(element);

    return node != null && (!(node instanceof JSFile) || !DialectDetector.isActionScript(node)) ||
           isPredefinedLocalVariable(element, place) ||
           isFromEmbeddedModule(element);
  }

  /**
   * Tests the nearest lexical scope (or the file) of the element for being an embedded module.
   */
  private static boolean isFromEmbeddedModule(@NotNull PsiElement element) {
    final PsiElement node = JSUseScopeProvider.getLexicalScopeOrFile(element);
    return ES6PsiUtil.isEmbeddedModule(node);
  }

  /**
   * Applies only when the place is a reference expression using one of the predefined names; the
   * decision then rests solely on the path suffix of the resolved element's file, which uses
   * forward slashes as virtual file paths do.
   */
  private static boolean isPredefinedLocalVariable(@NotNull PsiElement resolvedElement, @NotNull PsiElement place) {
    JSReferenceExpression ref = ObjectUtils.tryCast(place, JSReferenceExpression.class);
    if (ref != null && PREDEFINED_LOCAL_VARS.contains(ref.getReferenceName())) {
      VirtualFile file = resolvedElement.getContainingFile().getViewProvider().getVirtualFile();
      final String path = file.getPath();
      return path.endsWith("/@types/node/index.d.ts") || path.endsWith("/@types/node/globals.d.ts");
    }
    else {
      return false;
    }
  }

  /**
   * A labeled statement colors only its label identifier; a statement without one is skipped.
   */
  public static void highlight(JSLabeledStatement labeledStatement, JSHighlighter highlighter, AnnotationHolder holder) {
    PsiElement labelIdentifier = labeledStatement.getLabelIdentifier();
    if (labelIdentifier != null) {
      lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", holder);
    }
  }

  /**
   * Same label coloring for statements such as break or continue that refer to a label.
   */
  public static void highlight(JSStatementWithLabelReference labeledStatement, JSHighlighter highlighter, AnnotationHolder holder) {
    PsiElement labelIdentifier = labeledStatement.getLabelIdentifier();
    if (labelIdentifier != null) {
      lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", holder);
    }
  }

  /**
   * A null key means the highlighter has no color for this kind, so nothing is added. The search
   * starts at the last child (or the element itself when it has no children) and steps back
   * through siblings; if no identifier or computed name is found, the first sibling reached is
   * marked anyway.
   */
  protected static void lineMarker(@NotNull PsiElement element,
                                   TextAttributesKey attrKey,
                                   @NotNull String debugName,
                                   AnnotationHolder holder) {
    if (attrKey == null) return;
    PsiElement markedNode = element.getLastChild();
    if (markedNode == null) markedNode = element;

    // Walk back from the last child to the identifier or computed name
    while (markedNode.getNode().getElementType() != JSTokenTypes.IDENTIFIER &&
           markedNode.getNode().getElementType() != JSTokenTypes.PRIVATE_IDENTIFIER &&
           !(markedNode instanceof ES6ComputedName) &&
           markedNode.getPrevSibling() != null) {
      markedNode = markedNode.getPrevSibling();
    }

    // These overrides replace the sibling search: an attribute is marked whole, a named element
    // uses its name identifier, and an ES6 property without a name identifier is not marked at
    // all.
    if (element instanceof JSAttribute) {
      markedNode = element;
    }
    else if (element instanceof JSNamedElement) {
      final PsiElement _node = ((JSNamedElement)element).getNameIdentifier();

      if (_node != null) {
        markedNode = _node;
      }
      else if (element instanceof ES6Property) {
        markedNode = null;
      }
    }

    if (markedNode == null) return;

    final AnnotationBuilder builder = createBuilderForHighlight(holder, debugName);
    builder.range(markedNode).textAttributes(attrKey).create();
  }

  /**
   * In debug mode the annotation carries the debug name as its message; otherwise it is silent.
   */
  private static @NotNull AnnotationBuilder createBuilderForHighlight(@NotNull AnnotationHolder holder, @NotNull String debugName) {
    return debug ? holder.newAnnotation(HighlightSeverity.INFORMATION, debugName) : holder.newSilentAnnotation(HighlightSeverity.INFORMATION);
  }

  /**
   * Builds a HighlightInfo directly for callers that do not use an AnnotationHolder; the tooltip
   * is added only in debug mode with a non-null name.
   */
  public static HighlightInfo justLineMarker(PsiElement markedNode, TextAttributesKey attrKey, @Nullable String debugName) {
    HighlightInfo.Builder builder = HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION).range(markedNode).textAttributes(attrKey);
    if (debug && debugName != null) {
      builder.descriptionAndTooltip(debugName);
    }
    return builder.create();
  }

  /**
   * Shorthand properties and functions are skipped. The classification is used only to decide
   * function or variable and static or instance, so the result is always a member color:
   * LOCAL_FUNCTION becomes INSTANCE_MEMBER_FUNCTION, and a null descriptor becomes
   * INSTANCE_MEMBER_VARIABLE.
   */
  public static void highlight(JSProperty node, JSHighlighter highlighter, AnnotationHolder holder) {
    if (node instanceof ES6Property && ((ES6Property)node).isShorthanded()) return;
    if (node instanceof JSFunction) return;


    JSHighlightDescriptor resolveResultDescriptor = buildHighlightForResolveResult(node, node);
    boolean isFunction = resolveResultDescriptor != null && isFunctionDescriptor(resolveResultDescriptor);
    boolean isStatic = resolveResultDescriptor == JavaScriptHighlightDescriptor.STATIC_MEMBER_FUNCTION ||
                       resolveResultDescriptor == JavaScriptHighlightDescriptor.STATIC_MEMBER_VARIABLE;
    JSHighlightDescriptor descriptor;
    if (isStatic) {
      descriptor = isFunction ? JavaScriptHighlightDescriptor.STATIC_MEMBER_FUNCTION : JavaScriptHighlightDescriptor.STATIC_MEMBER_VARIABLE;
    }
    else {
      descriptor = isFunction ? JavaScriptHighlightDescriptor.INSTANCE_MEMBER_FUNCTION : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE;
    }
    lineMarker(node, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
  }

  /**
   * True only for the five function kinds of JavaScriptHighlightDescriptor; any other descriptor
   * type, including the TypeScript ones, gives false.
   */
  private static boolean isFunctionDescriptor(@NotNull JSHighlightDescriptor descriptor) {
    if (descriptor instanceof JavaScriptHighlightDescriptor) {
      boolean result;
      switch ((JavaScriptHighlightDescriptor)descriptor) {
        case GLOBAL_FUNCTION:
        case EXPORTED_FUNCTION:
        case LOCAL_FUNCTION:
        case INSTANCE_MEMBER_FUNCTION:
        case STATIC_MEMBER_FUNCTION:
          result = true;
          break;
        default:
          result = false;
          break;
      }
      return result;
    }
    else {
      return false;
    }
  }

  /**
   * Shorthand and rest destructuring properties are skipped; every other one is colored as an
   * instance member variable without any classification.
   */
  public static void highlight(JSDestructuringProperty node, JSHighlighter highlighter, AnnotationHolder holder) {
    if (node instanceof JSDestructuringShorthandedProperty || node.isRest()) return;

    JSHighlightDescriptor descriptor = JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE;
    lineMarker(node, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
  }

  /**
   * A class initializer marks the owner as a class; otherwise a possible function for the owner at
   * this place marks it as a function. Both are checked on the initializer or its stub.
   */
  private static void buildHighlightForInitializerOwner(@NotNull JSInitializerOwner _node,
                                                        @Nullable PsiElement place,
                                                        @NotNull JSSemanticHighlightingBuilder builder) {
    JSExpression initializer = _node.getInitializerOrStub();
    if (initializer instanceof JSClass) {
      builder.isClass = true;
    }
    else if (JSPsiImplUtils.calculatePossibleFunction(_node, place, true) != null) {
      builder.isFunction = true;
    }
  }

  /**
   * Parameters are always classified; other variables are skipped when they have no name
   * identifier or when that identifier is a reference expression.
   */
  public static void highlight(JSVariable node, JSHighlighter highlighter, AnnotationHolder holder) {
    if (!(node instanceof JSParameter)) {
      final PsiElement nameIdentifier = node.getNameIdentifier();
      if (nameIdentifier == null || nameIdentifier instanceof JSReferenceExpression) return;
    }
    final JSHighlightDescriptor descriptor = buildHighlightForResolveResult(node, node);
    if (descriptor != null) {
      lineMarker(node, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
    }
  }

  /**
   * Property signatures always get the instance member variable color.
   */
  public static void highlight(TypeScriptPropertySignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
    lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "TypeScript property signature", holder);
  }

  /**
   * TypeScript function signatures always get the instance member function color.
   */
  public static void highlight(TypeScriptFunctionSignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
    lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION), "TypeScript function signature", holder);
  }

  /**
   * Generic function signatures get the same instance member function color.
   */
  public static void highlight(JSFunctionSignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
    lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION), "function signature", holder);
  }

  /**
   * Type parameters always get the TypeScript type parameter descriptor without classification.
   */
  public static void highlight(TypeScriptGenericOrMappedTypeParameter parameter, JSHighlighter highlighter, AnnotationHolder holder) {
    final TypeScriptHighlightDescriptor descriptor = TypeScriptHighlightDescriptor.TYPE_PARAMETER;
    lineMarker(parameter, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
  }

  /**
   * Only the index parameter's name is colored, and only when it exists.
   */
  public static void highlight(TypeScriptIndexSignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
    PsiElement element = signature.getParameterNameElement();
    if (element != null) {
      lineMarker(element, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "TypeScript function signature", holder);
    }
  }

  /**
   * The module name key is chosen by the module's own dialect: the TypeScript key for TypeScript,
   * the JavaScript key otherwise.
   */
  public static void highlight(@NotNull TypeScriptModule module, JSHighlighter highlighter, AnnotationHolder holder) {
    if (DialectDetector.isTypeScript(module)) {
      lineMarker(module, highlighter.getMappedKey(TypeScriptHighlighter.TS_MODULE_NAME), "moduleName", holder);
    }
    else {
      lineMarker(module, highlighter.getMappedKey(JSHighlighter.JS_MODULE_NAME), "moduleName", holder);
    }
  }

  /**
   * Only the meta property's name identifier is colored, as an instance member variable.
   */
  public static void highlight(@NotNull final Es6MetaProperty property, final JSHighlighter highlighter, final AnnotationHolder holder) {
    final PsiElement nameIdentifier = property.getNameIdentifier();
    if (nameIdentifier != null) {
      lineMarker(nameIdentifier, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "meta property", holder);
    }
  }

  /**
   * Class declarations are classified directly, skipping the meaningful-element mapping used for
   * resolve results.
   */
  public static void highlight(@NotNull JSClass jsClass, JSHighlighter highlighter, AnnotationHolder holder) {
    JSHighlightDescriptor descriptor = buildHighlightForElement(jsClass, jsClass);
    if (descriptor != null) {
      lineMarker(jsClass, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
    }
  }

  /**
   * Returns the element unchanged when it has no containing file, the file has no virtual file, or
   * the file is neither project content nor library source; only then is the tree utility asked
   * for a better target.
   */
  private static @NotNull PsiElement calculateMeaningfulElementForHighlighting(@NotNull PsiElement element) {
    final PsiFile psiFile = element.getContainingFile();

    if (psiFile == null) {
      return element;
    }

    final VirtualFile file = psiFile.getVirtualFile();
    final ProjectFileIndex index = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();
    return file != null && (index.isInContent(file) || index.isInLibrarySource(file))
           ? JSStubBasedPsiTreeUtil.calculateTargetElementForHighlighting(element)
           : element;
  }

  /**
   * Checks ES6 exports first, then CommonJS export namespaces and module.exports assignment
   * targets. Finally, an element with no qualified namespace name and a source-strict namespace,
   * in a CommonJS or maybe-CommonJS file, counts as exported only when that file exports exactly
   * one element and that element maps to this very element; with zero or two exports it is false.
   */
  private static boolean isExported(@NotNull PsiElement element) {
    if (ES6ImportHandler.isExportedWithNameOrDefaultOrAssignment(element)) {
      return true;
    }
    if (!(element instanceof JSElementBase)) return false;
    final JSElementBase namedElement = (JSElementBase)element;
    if (CommonJSUtil.isExportNamespace(namedElement.getNamespace()) ||
        CommonJSUtil.isModuleExportsAssigmentTarget(namedElement)) {
      return true;
    }
    if (namedElement.getJSNamespace().getQualifiedName() == null && namedElement.getJSNamespace().isSourceStrict()) {
      final PsiFile file = element.getContainingFile();

      if (file instanceof JSFile && (((JSFile)file).getModuleStatus() == JSModuleStatusOwner.ModuleStatus.COMMONJS ||
                                     ((JSFile)file).getModuleStatus() == JSModuleStatusOwner.ModuleStatus.MAYBE_COMMONJS)) {
        final Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements((JSFile)file);
        if (exportedElements.size() == 1) {
          final PsiElement exportedElement = ContainerUtil.getFirstItem(exportedElements);
          return calculateMeaningfulElementForHighlighting(exportedElement) == element;
        }
      }
    }
    return false;
  }
}
