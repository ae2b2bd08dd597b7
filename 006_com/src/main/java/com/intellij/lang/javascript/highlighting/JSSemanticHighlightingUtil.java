/*
 * Picks an editor color (a text attributes key plus a short label) for names in JavaScript,
 * TypeScript and ActionScript code, and reports it as an information-level annotation. The
 * reference entry point resolves the reference and classifies each target through
 * buildHighlightForResolveResult. That method first maps the target to a more meaningful element
 * for project and library files, asks the language's JSTextAttributeKeysProvider, and then falls
 * back to kind-based rules for implicit elements, properties, attribute-list owners and definition
 * expressions. When a reference has several targets, each target votes for its
 * TextAttributeKeyInfo; TypeScript definition-file targets outrank all others, and the most
 * frequent choice wins. The remaining highlight overloads color declarations directly with fixed
 * keys. Every path ends in lineMarker, which narrows the range to the identifier and attaches the
 * label as a message only in unit test mode.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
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
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatementWithLabelReference;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.JSFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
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
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TObjectIntHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSemanticHighlightingUtil {

  /**
   * Label used by the field() factory; it is part of TextAttributeKeyInfo equality, so it also
   * separates vote buckets in highlight.
   */
  @NonNls public static final String INSTANCE_FIELD = "instance field";

  @NonNls public static final String INSTANCE_METHOD = "instance method";

  /**
   * Label used by the parameter() factory for real parameters and for the implicit arguments
   * variable.
   */
  @NonNls public static final String PARAMETER_MESSAGE = "parameter";
  /**
   * Node-style names that isPredefinedLocalVariable treats as locals when their declaration comes
   * from the Node type declaration files.
   */
  private static final Set<String> PREDEFINED_LOCAL_VARS = ContainerUtil.newHashSet("exports", "require", "module", "__filename", "__dirname");

  /**
   * Read once when the class loads. In unit test mode annotations carry their label as a message,
   * so tests can see which category was chosen; otherwise they are silent.
   */
  private static final boolean debug = ApplicationManager.getApplication().isUnitTestMode();

  private JSSemanticHighlightingUtil() {}

  /**
   * True when the direct context is a JSClass, or a JSFile that itself has a context. A null
   * element gives false, so callers can pass a getContext() result directly.
   */
  private static boolean isClassContext(final PsiElement element) {
    if (element == null) return false;
    PsiElement context = element.getContext();
    if (context instanceof JSClass) return true;
    if (context instanceof JSFile && context.getContext() != null) return true;
    return false;
  }

  /**
   * A TypeScript object type counts as an interface body only when it sits in a class context as
   * defined above.
   */
  private static boolean isTypeScriptInterfaceReference(final PsiElement element) {
    return element instanceof TypeScriptObjectType && isClassContext(element);
  }

  /**
   * Starts from the default provider and replaces it with the provider registered for the
   * element's language, if there is one. A null element or an unregistered language keeps the
   * default.
   */
  private static JSTextAttributeKeysProvider getTextAttributeKeysProvider(final PsiElement element) {
    JSTextAttributeKeysProvider result = DefaultJSTextAttributeKeysProvider.getInstance();

    if (element != null) {
      final Language lang = DialectDetector.languageOfElement(element);
      final JSTextAttributeKeysProvider attributeKeysProvider = JSTextAttributeKeysProvider.INSTANCE.forLanguage(lang);
      if (attributeKeysProvider != null) result = attributeKeysProvider;
    }

    return result;
  }

  /**
   * Runs from filtering to resolution to classification to a vote among targets, and emits at most
   * one annotation per reference.
   */
  public static void highlight(JSPsiReferenceElement node,
                               JSHighlighter highlighter,
                               AnnotationHolder annotationHolder) {
    // Drops decorator names and primitive type names in type positions before any resolve work is
    // done.
    if (!isAcceptableReferenceForHighlighting(node)) {
      return;
    }

    ResolveResult[] results = node.multiResolve(false);

    // Unresolved references get no color at all.
    if (results.length == 0) return;

    // When resolve stops with too many candidates, the kind is guessed from the reference's shape
    // alone: call or not, qualified or not.
    if (JSResolveResult.isTooManyCandidatesResult(results) && node instanceof JSReferenceExpression) {
      TextAttributeKeyInfo info = guessHighlightingForReference((JSReferenceExpression)node, highlighter);
      JSSemanticHighlightingUtil.lineMarker(node, info.type, info.text, annotationHolder);
      return;
    }

    // An unqualified undefined that resolves only to itself is colored as a keyword. It is silent
    // even in test mode.
    if (isGlobalUndefined(node, results)) {
      annotationHolder.newSilentAnnotation(HighlightInfoType.SYMBOL_TYPE_SEVERITY)
                      .textAttributes(highlighter.getMappedKey(JSHighlighter.JS_KEYWORD)).create();
      return;
    }

    // For a single ActionScript class target, the annotation always carries its label as a
    // message. When a generic signature child exists, only the reference name is marked, so the
    // type arguments stay unmarked. A null info falls through to the general vote below.
    if (isActionScriptClass(highlighter, results)) {
      final TextAttributeKeyInfo info = buildHighlightForResolveResult(Objects.requireNonNull(results[0].getElement()), node, highlighter);
      if (info != null) {
        final ASTNode genericSignature = node.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);

        final PsiElement element = genericSignature == null ? node : node.getReferenceNameElement();
        annotationHolder.newAnnotation(HighlightSeverity.INFORMATION, info.getText()).range(element).textAttributes(info.getType()).create();
        return;
      }
    }

    // Counts per TextAttributeKeyInfo, which compares by key and label. get returns 0 for a
    // missing key, so the first put stores 1.
    TObjectIntHashMap<TextAttributeKeyInfo> countByTypes = new TObjectIntHashMap<>();
    boolean tsdOccurred = false;
    for (ResolveResult r : results) {
      final PsiElement resolve = r.getElement();
      if (resolve == null) {
        continue;
      }

      final PsiFile file = resolve.getContainingFile();
      // Once any target comes from a TypeScript definition file, the earlier counts are dropped
      // and later non-definition targets are skipped, so only definition targets vote. Example: js
      // field, d.ts method, js field gives the counts {method: 1}.
      final boolean isFromTsd = file != null && TypeScriptUtil.isDefinitionFile(file);
      if (isFromTsd && !tsdOccurred) {
        tsdOccurred = true;
        countByTypes = new TObjectIntHashMap<>(); // forget previous results
      }

      if (tsdOccurred && !isFromTsd) {
        continue;
      }

      TextAttributeKeyInfo info = buildHighlightForResolveResult(resolve, node, highlighter);
      if (info != null) {
        countByTypes.put(info, countByTypes.get(info) + 1);
      }
    }
    
    final Ref<Integer> maxCount = Ref.create(0);
    final Ref<TextAttributeKeyInfo> info = Ref.create(null);

    // The highest count wins. Counts are at least 1 and maxCount starts at 0, so the first entry
    // always takes the first branch, and info is non-null by the time a tie is compared. Ties go
    // to the label that sorts first, which makes the result independent of hash order. Example:
    // "instance field" 2 versus "instance method" 2 picks "instance field" because f sorts before
    // m.
    countByTypes.forEachEntry((key, count) -> {
      if (count > maxCount.get()) {
        maxCount.set(count);
        info.set(key);
      } else if (count == maxCount.get()) {
        if (info.get().text.compareTo(key.text) > 0) {
          info.set(key);
        }
      }

      return true;
    });

    // Stays null when no target was non-null and classifiable; then nothing is marked.
    TextAttributeKeyInfo bestInfo = info.get();
    if (bestInfo != null) {
      lineMarker(node, bestInfo.type, bestInfo.text, annotationHolder);
    }
  }

  /**
   * Anything other than a reference expression is accepted. A decorator name, whether bare or the
   * callee of a decorator call, is rejected. Qualified references are accepted. An unqualified
   * reference is rejected only when it holds a primitive-type token and sits in a type context.
   */
  public static boolean isAcceptableReferenceForHighlighting(JSPsiReferenceElement node) {
    if (!(node instanceof JSReferenceExpression)) {
      return true;
    }

    final JSReferenceExpression referenceExpression = (JSReferenceExpression)node;

    final PsiElement parent = node.getParent();
    if ((parent instanceof ES6Decorator || (parent instanceof JSCallExpression &&
                                            parent.getParent() instanceof ES6Decorator))) {
      return false;
    }

    if (referenceExpression.getQualifier() != null) {
      return true;
    }

    return node.getNode().findChildByType(JSDocumentationUtils.ourPrimitiveTypeFilter) == null ||
           !JSResolveUtil.isExprInTypeContext(referenceExpression);
  }

  /**
   * Self-resolution of the single result is the signal that undefined was not bound to any
   * declaration.
   */
  private static boolean isGlobalUndefined(@NotNull JSPsiReferenceElement node, ResolveResult @NotNull [] results) {
    return results.length == 1 &&
           results[0].getElement() == node &&
           "undefined".equals(node.getReferenceName());
  }

  /**
   * Applies only in the ECMA_4 dialect, and only when exactly one result exists and it is a class.
   */
  private static boolean isActionScriptClass(@NotNull JSHighlighter highlighter, ResolveResult @NotNull [] results) {
    return results.length == 1 &&
           highlighter.getDialectOptionsHolder() == DialectOptionHolder.ECMA_4 &&
           results[0].getElement() instanceof JSClass;
  }

  /**
   * Fallback used when no target is available. Example: foo() gives a global function, a.foo()
   * gives an instance method, foo gives a global variable, and a.foo gives an instance member
   * variable.
   */
  private static @NotNull TextAttributeKeyInfo guessHighlightingForReference(@NotNull JSReferenceExpression referenceExpression, JSHighlighter highlighter) {
    final PsiElement parent = referenceExpression.getParent();
    boolean isMethod = (parent instanceof JSCallExpression) &&
      ((JSCallExpression)parent).getMethodExpression() == referenceExpression;

    boolean isGlobal = referenceExpression.getQualifier() == null;

    if (isMethod) {
      final TextAttributeKeyInfo info = isGlobal? TextAttributeKeyInfo.globalFunction(highlighter) :
                                        TextAttributeKeyInfo.instanceMethod(highlighter, referenceExpression);
      return info;
    }

    TextAttributeKeyInfo info = isGlobal? TextAttributeKeyInfo.globalVariable(highlighter, getTextAttributeKeysProvider(referenceExpression)):
                           TextAttributeKeyInfo.instanceMemberVariable(highlighter);
    return info;
  }

  /**
   * Used when the caller already knows the target. It skips the filtering and voting of the
   * reference overload.
   */
  public static void highlight(@NotNull final PsiElement place,
                               @NotNull final PsiElement resolve,
                               final JSHighlighter highlighter,
                               final AnnotationHolder annotationHolder) {
    TextAttributeKeyInfo info = buildHighlightForResolveResult(resolve, place, highlighter);
    if (info != null) {
      lineMarker(place, info.type, info.text, annotationHolder);
    }
  }

  /**
   * Classifies the meaningful element first, and reclassifies the raw target only when that yields
   * null. When both are the same element, the same work simply runs twice.
   */
  public static @Nullable TextAttributeKeyInfo buildHighlightForResolveResult(@NotNull final PsiElement resolve,
                                                                              @NotNull final PsiElement place,
                                                                              final JSHighlighter highlighter) {

    final PsiElement targetElement = calculateMeaningfulElementForHighlighting(resolve);
    final TextAttributeKeyInfo targetElementInfo = buildHighlightForElement(targetElement, place, highlighter);
    return targetElementInfo != null ? targetElementInfo : buildHighlightForElement(resolve, place, highlighter);
  }

  /**
   * Checks the dialect provider first; its answer wins outright. Later branches either return
   * directly or set flags, and the flags are mapped at the end with the precedence method, then
   * function, then field. Kinds matched by no branch return null.
   */
  private static TextAttributeKeyInfo buildHighlightForElement(@NotNull final PsiElement resolve,
                                                               @NotNull final PsiElement place,
                                                               final JSHighlighter highlighter) {
    boolean isStatic = false;
    boolean isMethod = false;
    boolean isFunction = false;
    boolean isField = false;
    TextAttributeKeyInfo info = null;
    final JSTextAttributeKeysProvider attributesKeyProvider = getTextAttributeKeysProvider(place);
    final TextAttributeKeyInfo dialectSpecificInfo =
      attributesKeyProvider.getTextAttributeKeyInfoForResolveResult(resolve, highlighter);
    if (dialectSpecificInfo != null) {
      return dialectSpecificInfo;
    }

    if (resolve instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement)resolve;
      // A local implicit element without an explicit kind takes its color from the parent that
      // provides it. If that parent is itself implicit, or absent, the element's own type decides
      // instead.
      if (implicitElement instanceof JSLocalImplicitElementImpl) {
        final JSImplicitElement.Type kind = ((JSLocalImplicitElementImpl)implicitElement).getExplicitKind();
        if (kind == null) {
          final PsiElement provider = implicitElement.getParent();
          if (provider != null && !(provider instanceof JSImplicitElement)) {
            return buildHighlightForElement(provider, place, highlighter);
          }
        }
      }

      // Types that are not listed here leave every flag unset and info null, so the method returns
      // null for them.
      JSImplicitElement.Type type = implicitElement.getType();
      switch(type) {
        case Class: return buildHighlightForClass(resolve, place, false, highlighter);
        case Interface: return buildHighlightForClass(resolve, place, true, highlighter);
        case Function:
          // A function with no namespace is a free function; one with a namespace is treated as a
          // method of it.
          if (implicitElement.getNamespace() == null) {
            isFunction = true;
          }
          else {
            isMethod = true;
          }
          isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Method:
          isMethod = true;
          isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Namespace:
          info = TextAttributeKeyInfo.globalVariable(highlighter, attributesKeyProvider);
          break;
        case Variable:
          // With no namespace but an explicitly declared namespace state, the variable is global;
          // every other variable is treated as a field.
          if (implicitElement.getNamespace() == null && implicitElement.isNamespaceExplicitlyDeclared()) {
            info = TextAttributeKeyInfo.globalVariable(highlighter, attributesKeyProvider);
          } else {
            isField = true;
            isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          }
          break;
        case Property:
        case Tag:
          isField = true;
          isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
      }
    } else if (resolve instanceof JSProperty) {
      return buildHighlightForProperty((JSProperty)resolve, place, highlighter);
    }
    else if (resolve instanceof JSAttributeListOwner) {
      if (resolve instanceof JSFieldVariable) {
        return buildHighlightForVariable((JSFieldVariable)resolve, place, highlighter);
      } else if (resolve instanceof JSClass) {
        // Type aliases are checked before the general class path because here they reach this
        // branch as JSClass instances.
        if (resolve instanceof TypeScriptTypeAlias) {
          return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_TYPE_ALIAS), "alias");
        }
        return buildHighlightForClass(resolve, place, ((JSClass)resolve).isInterface(), highlighter);
      } else if (resolve instanceof TypeScriptModule) {
        return TextAttributeKeyInfo.exportedVariable(highlighter);
      } else {
        final JSAttributeList attributeList = ((JSAttributeListOwner)resolve).getAttributeList();
        if (attributeList != null) {
          isStatic = attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
        }
        // A function is a method unless it is a constructor outside JavaScript dialects. It is
        // downgraded to a plain function when neither it nor an enclosing TypeScript object type
        // is in a class context.
        final DialectOptionHolder dialect = DialectDetector.dialectOfElement(resolve);
        isMethod = resolve instanceof JSFunction && (!((JSFunction)resolve).isConstructor() || (dialect != null && dialect.isJavaScript()));
        if (isMethod && !isClassContext(resolve) && !isTypeScriptInterfaceReference(resolve.getContext())) {
          isMethod = false;
          isFunction = true;
        }

        // References to a constructor function, or a constructor not named constructor, take the
        // class color of the enclosing class, or of the function itself when no class encloses it.
        // Otherwise info starts as the keyword-colored constructor, but the flag mapping below
        // still replaces it when a method or function flag was set.
        if (JSResolveUtil.isConstructorFunction(resolve)) {
          if (place != resolve || !"constructor".equals(((JSAttributeListOwner)resolve).getName())) {
            final PsiElement context = resolve.getContext();
            return buildHighlightForClass(context instanceof JSClass ? context : resolve, place, false, highlighter);
          } else {
            info = TextAttributeKeyInfo.constructor(highlighter);
          }
        }
      }
    } else if (resolve instanceof JSDefinitionExpression) {
      // An assignment target is judged by its initializer: a class takes the class style, a
      // function takes the exported-function or method style, and anything else takes the field
      // style.
      final JSExpression initializer = ((JSDefinitionExpression)resolve).getInitializerOrStub();
      if (initializer instanceof JSClass) {
        return buildHighlightForClass(initializer, place, false, highlighter);
      } else if (initializer instanceof JSFunction) {
        if (isExported(resolve)) return TextAttributeKeyInfo.exportedFunction(highlighter);
        isMethod = true;
      } else {
        isField = true;
      }
    }

    // A method is split only by the static flag. The instance key comes from the provider for the
    // place's dialect.
    if (isMethod) {
      if (isStatic) {
        info = TextAttributeKeyInfo.staticMethod(highlighter);
      } else {
        info = TextAttributeKeyInfo.instanceMethod(highlighter, place);
      }
    } else if (isFunction) {
      info = getFunctionHighlighter(resolve, highlighter);
    } else if (isField) {
      info = TextAttributeKeyInfo.field(highlighter, attributesKeyProvider);
    }

    return info;
  }

  /**
   * The checks run in order: exported first, then a local use scope, then global. Example: a
   * function visible only inside its enclosing function has a LocalSearchScope and gets the local
   * function style.
   */
  private static @NotNull TextAttributeKeyInfo getFunctionHighlighter(@NotNull PsiElement resolve, @NotNull JSHighlighter highlighter) {
    TextAttributeKeyInfo info = isExported(resolve)
                           ? TextAttributeKeyInfo.exportedFunction(highlighter)
                           : resolve.getUseScope() instanceof LocalSearchScope
                             ? TextAttributeKeyInfo.localFunction(highlighter)
                             : TextAttributeKeyInfo.globalFunction(highlighter);
    return info;
  }

  /**
   * Only non-interface classes can take the exported style. Interfaces always use JS_INTERFACE.
   * Classes otherwise use the provider's class key for the place's dialect, not for the
   * declaration's.
   */
  private static @NotNull TextAttributeKeyInfo buildHighlightForClass(@NotNull PsiElement resolve,
                                                                      @NotNull PsiElement place,
                                                                      boolean isInterface, JSHighlighter highlighter) {
    if (!isInterface && isExported(resolve)) {
      TextAttributeKeyInfo info = TextAttributeKeyInfo.exportedClass(highlighter);
      return info;
    }
    TextAttributesKey type = highlighter.getMappedKey(isInterface? JSHighlighter.JS_INTERFACE : getTextAttributeKeysProvider(place).getTextAttributesKeyForClass());

    return new TextAttributeKeyInfo(type, isInterface ? "interface" : "class");
  }

  /**
   * Cascade in order: plain parameter, variable known to hold a function, variable whose rightmost
   * initializer is a function item, exported variable, then scope-based local, global or member
   * style.
   */
  private static @NotNull TextAttributeKeyInfo buildHighlightForVariable(@NotNull JSFieldVariable element, @NotNull PsiElement place, JSHighlighter highlighter) {
    final JSTextAttributeKeysProvider attributesKeyProvider = getTextAttributeKeysProvider(place);

    // Field parameters skip this branch and are handled later as members.
    if (element instanceof JSParameter && !TypeScriptPsiUtil.isFieldParameter((JSParameter)element)) {
      TextAttributeKeyInfo info = TextAttributeKeyInfo.parameter(highlighter, attributesKeyProvider);
      return info;
    }
    else {
      // When the variable can hold only a function, member-like holders (a field, a property, or
      // an item inside a property) become static or instance methods by their STATIC modifier, and
      // anything else gets the function style of the variable itself.
      final JSFunctionItem item = JSPsiImplUtils.calculatePossibleFunction(element, place, true);
      if (item != null && isFunctionOnly(item)) {
        return item instanceof JSField || item instanceof JSProperty || item.getContext() instanceof JSProperty
               ? item instanceof JSAttributeListOwner && JSPsiImplUtils.hasModifier((JSAttributeListOwner)item, JSAttributeList.ModifierType.STATIC)
                 ? TextAttributeKeyInfo.staticMethod(highlighter)
                 : TextAttributeKeyInfo.instanceMethod(highlighter, place)
               : getFunctionHighlighter(element, highlighter);
      }
      else if (JSPsiImplUtils.getRightmostInitializer(element) instanceof JSFunctionItem) {
        return getFunctionHighlighter(element, highlighter);
      }
      else if (isExported(element)) {
        TextAttributeKeyInfo info = TextAttributeKeyInfo.exportedVariable(highlighter);
        return info;
      }
      else {
        // Covers only variables outside class context, with no namespace, that are not field
        // parameters. Inside, the implicit arguments variable counts as a parameter, a scoped or
        // Node-predefined variable counts as local, and the rest are global.
        final boolean inClassContext = isClassContext(element.getContext());
        if (!inClassContext && element.getNamespace() == null &&
            (!(element instanceof JSParameter) || !TypeScriptPsiUtil.isFieldParameter((JSParameter)element))
        ) {
          if (isArgumentsVariable(element)) {
            TextAttributeKeyInfo info = TextAttributeKeyInfo.parameter(highlighter, attributesKeyProvider); // parameters
            return info;
          }
          else if (isLocalVariable(element, place)) {
            TextAttributeKeyInfo info = TextAttributeKeyInfo.localVariable(highlighter, attributesKeyProvider);
            return info;
          }

          TextAttributeKeyInfo info = TextAttributeKeyInfo.globalVariable(highlighter, attributesKeyProvider);
          return info;
        }
        else {
          // Member variables are split by their static context.
          final boolean isStatic = element.getJSContext() == JSContext.STATIC;
          TextAttributeKeyInfo info = isStatic? TextAttributeKeyInfo.staticMemberVariable(highlighter) :
                             TextAttributeKeyInfo.instanceMemberVariable(highlighter);
          return info;
        }
      }
    }
  }

  /**
   * Function expressions always qualify. A TypeScript call signature without new qualifies when it
   * is not inside an object type, or when every member of that object type is also a call
   * signature without new. Example: { (x): void; y: string } fails because y is not a call
   * signature.
   */
  private static boolean isFunctionOnly(JSFunctionItem item) {
    if (item instanceof JSExpression) return true;
    TypeScriptCallSignature signature = ObjectUtils.tryCast(item, TypeScriptCallSignature.class);
    if (signature != null && !signature.hasNew()) {
      final PsiElement context = item.getContext();

      // all function members to function only
      return !(context instanceof TypeScriptObjectType) ||
             Arrays.stream(((TypeScriptObjectType)context).getTypeMembers()).allMatch(
               e -> e instanceof TypeScriptCallSignature && !((TypeScriptCallSignature)e).hasNew()
             );
    }
    return false;
  }

  /**
   * Recognizes the implicit variable typed IArguments, which is how the arguments object is
   * modeled.
   */
  public static boolean isArgumentsVariable(@NotNull PsiElement element) {
    if (element instanceof ImplicitJSVariableImpl) {
      JSType type = ((ImplicitJSVariableImpl)element).getJSType();
      return JSNamedType.isNamedTypeWithName(type, "IArguments");
    }
    return false;
  }

  /**
   * Because && binds tighter than ||, this is true when a use-scope element exists that is not an
   * ActionScript file, or when the Node predefined-name check passes.
   */
  public static boolean isLocalVariable(@NotNull JSFieldVariable element, @NotNull PsiElement place) {
    final PsiElement node = JSUseScopeProvider.getUseScopeElement(element);
    return node != null && (!(node instanceof JSFile) || !DialectDetector.isActionScript(node)) ||
           isPredefinedLocalVariable(element, place);
  }

  private static boolean isPredefinedLocalVariable(@NotNull PsiElement resolvedElement, @NotNull PsiElement place) {
    final JSReferenceExpression ref = ObjectUtils.tryCast(place, JSReferenceExpression.class);
    if (ref != null && PREDEFINED_LOCAL_VARS.contains(ref.getReferenceName())) {
      final VirtualFile file = resolvedElement.getContainingFile().getViewProvider().getVirtualFile();
      String path = file.getPath();
      return path.endsWith("/@types/node/index.d.ts") || path.endsWith("/@types/node/globals.d.ts");
    }
    return false;
  }

  /**
   * Marks the whole attribute, because lineMarker keeps JSAttribute ranges intact.
   */
  public static void highlight(JSAttribute attribute, AnnotationHolder annotationHolder) {
    lineMarker(attribute, ECMAL4Highlighter.ECMAL4_METADATA, "attribute", annotationHolder);
  }

  /**
   * Colors only the label name; a statement without a label identifier is left alone.
   */
  public static void highlight(JSLabeledStatement labeledStatement, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    final PsiElement labelIdentifier = labeledStatement.getLabelIdentifier();
    if (labelIdentifier != null) {
      lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", annotationHolder);
    }
  }

  /**
   * Same coloring for break and continue style statements that reference a label.
   */
  public static void highlight(JSStatementWithLabelReference labeledStatement, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    final PsiElement labelIdentifier = labeledStatement.getLabelIdentifier();
    if (labelIdentifier != null) {
      lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", annotationHolder);
    }
  }

  /**
   * A null key means there is nothing to color and no annotation is created.
   */
  private static void lineMarker(@NotNull PsiElement elementToBeMarked, final TextAttributesKey attrKey, final String debugName,
                                 final AnnotationHolder annotationHolder) {
    if (attrKey == null) {
      return;
    }

    // Walks backwards from the last child to the nearest identifier or computed name, stopping at
    // the first child if none is found. Example: for a.b the walk stops at b, so the qualifier
    // keeps its own color.
    PsiElement markedNode = elementToBeMarked.getLastChild();
    if (markedNode == null) markedNode = elementToBeMarked;

    while(markedNode.getNode().getElementType() != JSTokenTypes.IDENTIFIER &&
          !(markedNode instanceof ES6ComputedName) &&
          markedNode.getPrevSibling() != null) {
      markedNode = markedNode.getPrevSibling();
    }

    // Overrides the walk. Attributes mark their whole range, and named elements mark their name
    // identifier. An ES6 property without a name identifier is skipped entirely.
    if (elementToBeMarked instanceof JSAttribute) {
      markedNode = elementToBeMarked;
    } else if (elementToBeMarked instanceof JSNamedElement) {
      PsiElement nameElement = ((JSNamedElement)elementToBeMarked).getNameIdentifier();
      if (nameElement != null) {
        markedNode = nameElement;
      } else if (elementToBeMarked instanceof ES6Property) {
        markedNode = null;
      }
    }

    if (markedNode == null) return;

    // Only in unit test mode does the annotation carry the label as a visible message.
    AnnotationBuilder builder = debug? annotationHolder.newAnnotation(HighlightSeverity.INFORMATION, debugName): annotationHolder.newSilentAnnotation(HighlightSeverity.INFORMATION);
    builder = builder.range(markedNode).textAttributes(attrKey);
    builder.create();
  }

  /**
   * Builds a HighlightInfo over the whole element without searching for an identifier. The tooltip
   * is set only in unit test mode and only when a label is given.
   */
  public static HighlightInfo justLineMarker(PsiElement markedNode, final TextAttributesKey attrKey, final String debugName) {
    final HighlightInfo.Builder builder = HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION).range(markedNode).textAttributes(attrKey);
    if (debug && debugName != null) builder.descriptionAndTooltip(debugName);

    return builder.create();
  }

  public static void highlight(JSProperty node, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    // Shorthand properties and function-valued property declarations get no color from here.
    if (node instanceof ES6Property && ((ES6Property)node).isShorthanded()) return;

    if (node instanceof JSFunction) {
      return;
    }

    // The property is its own place, so the provider follows the property's dialect.
    TextAttributeKeyInfo info = buildHighlightForProperty(node, node, highlighter);
    JSSemanticHighlightingUtil.lineMarker(node, info.getType(), info.getText(), annotationHolder);
  }

  public static void highlight(final JSDestructuringProperty node, final JSHighlighter highlighter,
                               final AnnotationHolder annotationHolder) {
    // Shorthand and rest entries are skipped. All other destructuring keys always get the field
    // style.
    if (node instanceof JSDestructuringShorthandedProperty || node.isRest()) {
      return;
    }
    TextAttributeKeyInfo info = TextAttributeKeyInfo.field(highlighter, getTextAttributeKeysProvider(node));
    JSSemanticHighlightingUtil.lineMarker(node, info.getType(), info.getText(), annotationHolder);
  }

  /**
   * A property that may hold a function is colored as an instance method; every other property
   * gets the field style. Both use the place's provider.
   */
  private static TextAttributeKeyInfo buildHighlightForProperty(JSProperty node, PsiElement place, JSHighlighter highlighter) {
    if (JSPsiImplUtils.calculatePossibleFunction(node, place, true) != null) return TextAttributeKeyInfo.instanceMethod(highlighter, place);
    return TextAttributeKeyInfo.field(highlighter, getTextAttributeKeysProvider(place));
  }

  public static void highlight(JSVariable node, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    // Non-parameters need a plain name identifier; one that is missing or is a reference
    // expression means there is nothing to color.
    if (!(node instanceof JSParameter)) {
      final PsiElement nameIdentifier = node.getNameIdentifier();
      // skip variables without a plain name identifier
      if (nameIdentifier == null || nameIdentifier instanceof JSReferenceExpression) return;
    }

    // The variable is its own target and place, so it goes through the full resolve-result
    // classification.
    TextAttributeKeyInfo info = buildHighlightForResolveResult(node, node, highlighter);
    if (info != null) {
      JSSemanticHighlightingUtil.lineMarker(node, info.getType(), info.getText(), annotationHolder);
    }
  }

  public static void highlight(TypeScriptPropertySignature signature, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    // Property signatures always use the instance member variable key, with no further
    // classification.
    lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "TypeScript property signature", annotationHolder);
  }

  public static void highlight(TypeScriptFunctionSignature signature, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    // Function signatures in TypeScript and in general use the instance member function key.
    lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION), "TypeScript function signature", annotationHolder);
  }

  public static void highlight(JSFunctionSignature signature, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION), "function signature", annotationHolder);
  }

  public static void highlight(TypeScriptGenericOrMappedTypeParameter parameter, JSHighlighter highlighter, AnnotationHolder annotationHolder){
    // Type parameters use the TypeScript-specific key, whatever dialect the highlighter serves.
    lineMarker(parameter, highlighter.getMappedKey(TypeScriptHighlighter.TS_TYPE_PARAMETER), "TypeScript type parameter",
               annotationHolder);
  }

  public static void highlight(TypeScriptIndexSignature signature, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    // Only the index parameter's name is colored, with the member variable key; the label text is
    // shared with function signatures.
    final PsiElement element = signature.getParameterNameElement();
    if (element != null) {
      lineMarker(element, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "TypeScript function signature", annotationHolder);
    }
  }

  public static void highlight(@NotNull TypeScriptModule module, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    // The TypeScript key applies only to TypeScript dialects; every other dialect uses the
    // JavaScript module-name key.
    if (DialectDetector.isTypeScript(module)) {
      lineMarker(module, highlighter.getMappedKey(TypeScriptHighlighter.TS_MODULE_NAME), "moduleName", annotationHolder);
    } else {
      lineMarker(module, highlighter.getMappedKey(JSHighlighter.JS_MODULE_NAME), "moduleName", annotationHolder);
    }
  }

  public static void highlight(@NotNull Es6MetaProperty property, JSHighlighter highlighter, AnnotationHolder annotationHolder) {
    // Colors the meta property's name with the member variable key, and skips it when no name
    // identifier exists.
    final PsiElement nameIdentifier = property.getNameIdentifier();
    if (nameIdentifier != null) {
      lineMarker(nameIdentifier, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "meta property", annotationHolder);
    }
  }

  @NotNull
  private static PsiElement calculateMeaningfulElementForHighlighting(@NotNull PsiElement element) {
    // Elements without a containing file, without a virtual file, or outside content and library
    // sources are returned unchanged; only those sources are mapped to a highlighting target.
    final PsiFile psiFile = element.getContainingFile();
    if (psiFile == null) return element;

    // proceed calculation only for project files and libraries
    final VirtualFile file = psiFile.getVirtualFile();
    final ProjectFileIndex index = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();
    if (file == null || !(index.isInContent(file) || index.isInLibrarySource(file))) {
      return element;
    }

    return JSStubBasedPsiTreeUtil.calculateTargetElementForHighlighting(element);
  }

  /**
   * True for ES6 exports, for members of the CommonJS exports namespace, and for module.exports
   * elements. A non-JSElementBase that is not an ES6 export is never exported.
   */
  private static boolean isExported(@NotNull PsiElement element) {
    if (ES6ImportHandler.isExportedWithNameOrDefaultOrAssignment(element)) {
      return true;
    }

    if (!(element instanceof JSElementBase)) {
      return false;
    }

    final JSElementBase namedElement = (JSElementBase)element;
    if (CommonJSUtil.isExportNamespace(namedElement.getNamespace()) || CommonJSUtil.isModuleExportsElement(namedElement)) {
      return true;
    }
    else if (namedElement.getJSNamespace().getQualifiedName() == null && namedElement.getJSNamespace().isSourceStrict()) {
      final PsiFile file = element.getContainingFile();

      if (file instanceof JSFile &&
          (((JSFile)file).getModuleStatus() == JSFile.ModuleStatus.COMMONJS || ((JSFile)file).getModuleStatus() == JSFile.ModuleStatus.MAYBE_COMMONJS)) {

        final Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements((JSFile) file);
        if (exportedElements.size() == 1) {
          final PsiElement exportedElement = ContainerUtil.getFirstItem(exportedElements);
          return calculateMeaningfulElementForHighlighting(exportedElement) == element;
        }
      }
    }
    return false;
  }

  /**
   * Immutable pair of a color key and a label. Equality covers both fields so it can key the vote
   * map, and the label also serves as the tie-breaker and the test-mode message.
   */
  public final static class TextAttributeKeyInfo {
    private final TextAttributesKey type;
    private final String text;

    public TextAttributeKeyInfo(@NotNull final TextAttributesKey type, @NotNull final String text) {
      this.type = type;
      this.text = text;
    }

    public @NotNull TextAttributesKey getType() {
      return type;
    }

    public @NotNull String getText() {
      return text;
    }

    /**
     * The local-variable key comes from the provider, so each dialect can supply its own.
     */
    public static TextAttributeKeyInfo localVariable(JSHighlighter highlighter, JSTextAttributeKeysProvider provider) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(provider.getAttributesKeyForLocalVariable()), "local variable"); // local variables
    }

    public static TextAttributeKeyInfo staticMemberVariable(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_STATIC_MEMBER_VARIABLE), "static field");
    }

    public static TextAttributeKeyInfo parameter(JSHighlighter highlighter, JSTextAttributeKeysProvider provider) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(provider.getAttributesKeyForParameter()), PARAMETER_MESSAGE); // parameters
    }

    /**
     * Uses the provider's instance field key with the "instance field" label, which is distinct
     * from instanceMemberVariable's fixed key and "field" label, so the two never merge in a vote.
     */
    public static TextAttributeKeyInfo field(JSHighlighter highlighter, JSTextAttributeKeysProvider provider) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(provider.getTextAttributesKeyForInstanceField()), INSTANCE_FIELD);
    }

    public static TextAttributeKeyInfo instanceMemberVariable(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "field");
    }

    public static TextAttributeKeyInfo globalFunction(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_GLOBAL_FUNCTION), "global function");
    }

    public static TextAttributeKeyInfo localFunction(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_LOCAL_FUNCTION), "local function");
    }

    /**
     * Looks up the provider from the place at each call, so the key follows the reference's
     * dialect, not the declaration's.
     */
    public static TextAttributeKeyInfo instanceMethod(JSHighlighter highlighter, PsiElement place) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSSemanticHighlightingUtil.getTextAttributeKeysProvider(
        place).getTextAttributesKeyForInstanceMethod()), INSTANCE_METHOD);
    } // instance method

    public static TextAttributeKeyInfo staticMethod(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_STATIC_MEMBER_FUNCTION), "static method"); // static methods
    }

    /**
     * The constructor declaration reuses the keyword key, not a dedicated style.
     */
    public static TextAttributeKeyInfo constructor(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_KEYWORD), "constructor"); // constructor
    }

    /**
     * The global-variable key comes from the given provider; namespaces and unscoped variables use
     * it too.
     */
    public static TextAttributeKeyInfo globalVariable(JSHighlighter highlighter, JSTextAttributeKeysProvider provider) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(provider.getAttributesKeyForGlobalVariable()), "global variable"); // global variable
    }

    public static TextAttributeKeyInfo exportedVariable(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_EXPORTED_VARIABLE), "exported variable");
    }

    public static TextAttributeKeyInfo exportedFunction(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_EXPORTED_FUNCTION), "exported function");
    }

    public static TextAttributeKeyInfo exportedClass(JSHighlighter highlighter) {
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_EXPORTED_CLASS), "exported class");
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TextAttributeKeyInfo info = (TextAttributeKeyInfo)o;

      // Both the key and the label must match, which is consistent with hashCode below.
      if (!type.equals(info.type)) return false;
      if (!text.equals(info.text)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = type.hashCode();
      result = 31 * result + text.hashCode();
      return result;
    }
  }
}
