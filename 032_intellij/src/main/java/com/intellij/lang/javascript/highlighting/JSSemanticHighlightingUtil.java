/*
 * Adds semantic colouring to JavaScript, TypeScript and ECMAScript 4 code by attaching info
 * annotations to identifiers. The public highlight overloads are the entry points, one per kind of
 * PSI element. References are resolved and sorted into kinds such as class, method, field,
 * parameter or variable, each giving a TextAttributeKeyInfo that pairs a colour key with a short
 * label. lineMarker then picks the token to mark, and justLineMarker creates the annotation.
 * Colour keys pass through the JSHighlighter's mapping, and some come from a
 * JSTextAttributeKeysProvider chosen by the language of the place being coloured.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless holder of static helpers; the private constructor prevents instantiation.
 */
public class JSSemanticHighlightingUtil {
  private JSSemanticHighlightingUtil() {
  }

  /**
   * Labels shared by the method and field branches of buildHighlightForResolveResult and
   * buildHighlightForProperty.
   */
  @NonNls public static final String INSTANCE_FIELD = "instance field";
  @NonNls public static final String INSTANCE_METHOD = "instance method";
  @NonNls public static final String PARAMETER_MESSAGE = "parameter";

  /**
   * Result of classification: a colour key plus the label that is shown as the annotation message
   * in unit-test mode. The enclosing class writes the private fields directly, and a null type
   * means no colour was chosen, which every caller checks before marking.
   */
  public static final class TextAttributeKeyInfo {
    private TextAttributesKey type;
    private String text;

    public TextAttributeKeyInfo(@NotNull final TextAttributesKey type, @NotNull final String text) {
      this.type = type;
      this.text = text;
    }

    /**
     * Leaves both fields null so buildHighlightForResolveResult can fill them branch by branch and
     * fall back when nothing set the type.
     */
    public TextAttributeKeyInfo() {
    }

    @Nullable
    public TextAttributesKey getType() {
      return type;
    }

    @Nullable
    public String getText() {
      return text;
    }
  }

  /**
   * Besides real classes, a JSFile that has a non-null context also counts as a class container,
   * so members declared directly in such a file are treated as class members.
   */
  private static boolean isClass(final PsiElement element) {
    if (element instanceof JSClass) {
      return true;
    }
    if (element instanceof JSFile && element.getContext() != null) {
      return true;
    }
    return false;
  }

  /**
   * True only for a TypeScript object type nested directly in something isClass accepts, letting
   * functions declared there count as methods.
   */
  private static boolean isTypeScriptInterfaceReference(final PsiElement element) {
    return element instanceof TypeScriptObjectType && isClass(element.getParent());
  }

  /**
   * Returns the provider registered for the element's language, or the default provider when the
   * element is null or no provider is registered for that language.
   */
  private static JSTextAttributeKeysProvider getTextAttributeKeysProvider(final PsiElement element) {
    JSTextAttributeKeysProvider result = DefaultJSTextAttributeKeysProvider.getInstance();

    if (element != null) {
      final Language lang = DialectDetector.languageOfElement(element);
      final JSTextAttributeKeysProvider attributeKeysProvider = JSTextAttributeKeysProvider.INSTANCE.forLanguage(lang);
      if (attributeKeysProvider != null) {
        result = attributeKeysProvider;
      }
    }
    return result;
  }

  /**
   * Colours a reference by what it resolves to, choosing among several resolve results by
   * preference rather than marking all of them.
   */
  public static void highlight(JSPsiReferenceElement node, JSHighlighter highlighter, AnnotationHolder holder) {
    if (node instanceof JSReferenceExpression &&
        ((JSReferenceExpression)node).getQualifier() == null &&
        node.getNode().findChildByType(JSDocumentationUtils.ourPrimitiveTypeFilter) != null &&
        JSResolveUtil.isExprInTypeContext((JSReferenceExpression)node)) {
      // primitive type names used in a type context are not highlighted
      return;
    }


    // With no resolve results there is nothing to classify, so no annotation is made.
    ResolveResult[] results = node.multiResolve(false);

    if (results.length == 0) return;

    PsiElement selectedVariant             = null;
    TextAttributeKeyInfo selectedHighlighting = null;
    // First pass looks only at declarations in TypeScript definition files. For example, if a name
    // resolves to both a .js declaration and a .d.ts one, the .d.ts declaration sets the colour
    // whenever it yields a non-null key.
    for (ResolveResult r : results) {
      PsiElement resolve = r.getElement();

      if (resolve != null && resolve.getContainingFile() != null && DialectDetector.isTypeScriptDefinitionFile(resolve.getContainingFile())) {
        final TextAttributeKeyInfo info = buildHighlightForResolveResult(resolve, node, highlighter); // check first only typescript d.ts files
        if (info != null && info.type != null) {
          selectedHighlighting = info;
          selectedVariant = resolve;
          break;
        }
      }
    }

    if (selectedHighlighting == null) {
      for (ResolveResult r : results) {
        PsiElement resolve = r.getElement();

        // Second pass covers every other result, including elements with no containing file. Null
        // elements are skipped in both passes, and the first result giving a key wins.
        if (resolve != null && (resolve.getContainingFile() == null || !DialectDetector.isTypeScriptDefinitionFile(resolve.getContainingFile()))) {
          final TextAttributeKeyInfo info = buildHighlightForResolveResult(resolve, node, highlighter);

          if (info != null && info.type != null) {
            selectedHighlighting = info;
            selectedVariant = resolve;
            break;
          }
        }
      }
    }



    if (selectedHighlighting == null || selectedVariant == null) return;

    // For ECMAScript 4 class references the identifier search in lineMarker is bypassed. The whole
    // reference is marked when it has no generic signature, and otherwise only its name element
    // is, so type arguments stay uncoloured.
    if (highlighter.getDialectOptionsHolder() == DialectOptionHolder.ECMA_4 && selectedVariant instanceof JSClass) {
      ASTNode genericSignature = node.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
      justLineMarker(genericSignature == null ? node : node.getReferenceNameElement(), selectedHighlighting.getType(), selectedHighlighting.getText(), holder);
    }
    else {
      lineMarker(node, selectedHighlighting.type, selectedHighlighting.text, holder);
    }
 }

  /**
   * Colours a place against an already known target, skipping multiResolve and the primitive-type
   * check of the reference overload.
   */
  public static void highlight(@NotNull PsiElement place, @NotNull PsiElement resolve, JSHighlighter highlighter, AnnotationHolder holder) {
    TextAttributeKeyInfo info = buildHighlightForResolveResult(resolve, place, highlighter);
    if (info != null && info.type != null) {
      lineMarker(place, info.type, info.text, holder);
    }
  }

  /**
   * Classifies the resolved element into flags (static, method, function, field), or returns early
   * for classes, properties and variables. It then maps the flags to a key, and if nothing
   * produced a key it asks the place's language provider to decide from the resolved element. The
   * result may still be null or carry a null type.
   */
  @Nullable
  private static TextAttributeKeyInfo buildHighlightForResolveResult(@NotNull final PsiElement resolve, @NotNull PsiElement place, JSHighlighter highlighter) {
    boolean isStatic = false;
    boolean isMethod = false;
    boolean isFunction = false;
    boolean isField = false;
    final TextAttributeKeyInfo info = new TextAttributeKeyInfo();

    if (resolve instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement) resolve;
      JSImplicitElement.Type type = implicitElement.getType();

      switch (type) {
        case Class:
          return buildHighlightForClass(place, false, highlighter);
        case Interface:
          return buildHighlightForClass(place, true, highlighter);
        case Function:
          // An implicit function without a namespace is a global function, and one with a
          // namespace is a method; static-ness comes from its JS context.
          if (implicitElement.getNamespace() == null) isFunction = true;
          else isMethod = true;
          isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Namespace:
          info.type = highlighter.getMappedKey(JSHighlighter.JS_GLOBAL_VARIABLE);
          info.text = "global variable";
          break;
        case Variable:
          // An implicit variable is a global variable only when it has no namespace and its
          // namespace is explicitly declared; every other implicit variable is treated as a field.
          if (implicitElement.getNamespace() == null && implicitElement.isNamespaceExplicitlyDeclared()) {
            info.type = highlighter.getMappedKey(JSHighlighter.JS_GLOBAL_VARIABLE);
            info.text = "global variable";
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
        // Any other implicit type sets nothing here, so the provider fallback at the end decides.
        default:
          break;
      }
    } else if (resolve instanceof JSProperty) {
      return buildHighlightForProperty(((JSProperty) resolve), place, highlighter);
    } else if (resolve instanceof JSAttributeListOwner) {
      if (resolve instanceof JSVariable) {
        return buildHighlightForVariable(resolve, place, highlighter);
      } else if (resolve instanceof JSClass) {
        return buildHighlightForClass(place, ((JSClass)resolve).isInterface(), highlighter);
      } else {
        JSAttributeList attributeList = ((JSAttributeListOwner)resolve).getAttributeList();
        if (attributeList != null) {
          isStatic = attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
        }
        DialectOptionHolder dialect = DialectDetector.dialectOfFile(resolve.getContainingFile());
        // Constructors count as methods only when the file's dialect is JavaScript; a null dialect
        // counts as not JavaScript.
        isMethod = resolve instanceof JSFunction &&
                   (!((JSFunction)resolve).isConstructor() || (dialect == null ? false : dialect.isJavaScript()));

        // A function that would be a method but sits outside a class or TypeScript interface body
        // is coloured as a global function instead.
        if (isMethod && !isClass(resolve.getParent()) && !isTypeScriptInterfaceReference(resolve.getParent())) {
          isMethod = false;
          isFunction = true;
        }

        // A constructor seen from a use site, or one not literally named "constructor", gets class
        // colouring. At its own "constructor" declaration it gets the keyword key, but in a
        // JavaScript dialect isMethod is also set, so the method branch below replaces that key.
        if (resolve instanceof JSFunction && ((JSFunction)resolve).isConstructor()) {
          if (place != resolve || !"constructor".equals(((JSFunction)resolve).getName())) {
            return buildHighlightForClass(place, false, highlighter);
          } else {
            info.type = highlighter.getMappedKey(JSHighlighter.JS_KEYWORD);
            info.text = "constructor";
          }
        }
      }
    } else if (resolve instanceof JSDefinitionExpression) {
      // A definition expression from which a function can be calculated is coloured as a method,
      // and any other one as a field.
      if (JSPsiImplUtils.calculatePossibleFunction(resolve) != null) {
        isMethod = true;
      } else {
        isField = true;
      }
    }

    // The provider follows the language of the place being coloured, not that of the declaration.
    final JSTextAttributeKeysProvider attributesKeyProvider = getTextAttributeKeysProvider(place);
    if (isMethod) {
      if (isStatic) {
        info.type = highlighter.getMappedKey(JSHighlighter.JS_STATIC_MEMBER_FUNCTION);
        info.text = "static method";
      } else {
        info.type = highlighter.getMappedKey(getTextAttributeKeysProvider(place).getTextAttributesKeyForInstanceMethod());
        info.text = INSTANCE_METHOD;
      }
    }
    else if (isFunction) {
      info.type = highlighter.getMappedKey(JSHighlighter.JS_GLOBAL_FUNCTION);
      info.text = "global function";
    }
    else if (isField) {
        info.type = highlighter.getMappedKey(attributesKeyProvider.getTextAttributesKeyForInstanceField());
        info.text = INSTANCE_FIELD;
    }

    // Reached when no branch set a key; the provider may also return null, which callers treat as
    // no colouring.
    if (info.type == null) {
      return attributesKeyProvider.getTextAttributeKeyInfoForResolveResult(resolve, highlighter);
    }
    return info;
  }

  /**
   * Interfaces always use the fixed interface key, while the class key comes from the place's
   * language provider.
   */
  private static TextAttributeKeyInfo buildHighlightForClass(@NotNull PsiElement place, boolean isInterface, JSHighlighter highlighter) {
    final TextAttributesKey type = isInterface ? highlighter.getMappedKey(JSHighlighter.JS_INTERFACE) : highlighter.getMappedKey(getTextAttributeKeysProvider(place).getTextAttributesKeyForClass());
    return new TextAttributeKeyInfo(type, isInterface ? "interface" : "class");
  }

  /**
   * Checks run in a fixed order: parameter, then variable holding a function expression, then
   * class member, then local or global variable. Reordering would change colours; for instance, a
   * parameter in a class method must be caught before the class-member test.
   */
  private static TextAttributeKeyInfo buildHighlightForVariable(@NotNull PsiElement element, @NotNull PsiElement place, JSHighlighter highlighter) {
    final JSTextAttributeKeysProvider attributesKeyProvider = getTextAttributeKeysProvider(place);

    TextAttributesKey type;
    @NonNls String text;
    if (element instanceof JSParameter) {
      type = highlighter.getMappedKey(attributesKeyProvider.getAttributesKeyForParameter());
      text = PARAMETER_MESSAGE;
    }
    else if (element instanceof JSVariable && ((JSVariable)element).tryGetFunctionExpressionInitializer() != null) {
      type = highlighter.getMappedKey(JSHighlighter.JS_GLOBAL_FUNCTION);
      text = "global function";
    }
    else if (isClass(element.getParent().getParent())) {
      JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
      final boolean isStatic = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
      type = isStatic ? highlighter.getMappedKey(JSHighlighter.JS_STATIC_MEMBER_VARIABLE) : highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE);
      // Gives either "static field" or "field" as the label.
      text = (isStatic ? "static " : "") + "field";
    }
    else {
      boolean localVariable = false;
      if (element instanceof JSVariable && ((JSVariable)element).isLocal()) localVariable = true;
      else if (element instanceof ImplicitJSVariableImpl) {
        ImplicitJSVariableImpl implicitVariable = (ImplicitJSVariableImpl)element;
        // An implicit variable whose type string is "Arguments" is coloured as a local variable;
        // any other implicit variable falls to the global branch.
        if ("Arguments".equals(implicitVariable.getTypeString())) localVariable = true;
      }
      
      if (localVariable) {
        type = highlighter.getMappedKey(attributesKeyProvider.getAttributesKeyForLocalVariable());
        text = "local variable";
      }
      else {
        type = highlighter.getMappedKey(attributesKeyProvider.getAttributesKeyForGlobalVariable());
        text = "global variable";
      }
    }

    return new TextAttributeKeyInfo(type, text);
  }

  public static void highlight(JSAttribute attribute, AnnotationHolder holder) {
    // Attributes use the fixed ECMAScript 4 metadata key without highlighter mapping, and
    // lineMarker marks the whole attribute rather than an identifier.
    lineMarker(attribute, ECMAL4Highlighter.ECMAL4_METADATA, "attribute", holder);
  }

  public static void highlight(JSLabeledStatement labeledStatement, JSHighlighter highlighter, AnnotationHolder holder) {
    final PsiElement labelIdentifier = labeledStatement.getLabelIdentifier();
    // A statement without a label identifier gets no annotation.
    if (labelIdentifier != null) {
      lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", holder);
    }
  }

  public static void highlight(JSBreakStatement labeledStatement, JSHighlighter highlighter, AnnotationHolder holder) {
    final PsiElement labelIdentifier = labeledStatement.getLabelIdentifier();
    // A plain break with no label has no label identifier and is left alone.
    if (labelIdentifier != null) {
      lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", holder);
    }
  }

  public static void highlight(JSContinueStatement continueStatement, JSHighlighter highlighter, AnnotationHolder holder) {
    final PsiElement labelIdentifier = continueStatement.getLabelIdentifier();
    // As with break, only a labelled continue is coloured.
    if (labelIdentifier != null) {
      lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", holder);
    }
  }

  public static void highlightKeyword(ASTNode keyword, AnnotationHolder holder) {
    // The keyword node gets an info annotation with no message and the unmapped keyword key.
    final Annotation anno = holder.createInfoAnnotation(keyword, null);
    anno.setTextAttributes(JSHighlighter.JS_KEYWORD);
  }

  /**
   * Chooses which element to annotate. A null key means no colouring, so nothing is created.
   */
  private static void lineMarker(@NotNull PsiElement element, final TextAttributesKey attrKey, String debugName, AnnotationHolder holder) {
    if (attrKey == null) {
      return;
    }
    PsiElement markedNode = element.getLastChild();
    // A childless element is searched from itself.
    if (markedNode == null) markedNode = element;
    // walk back from the last child to the nearest identifier token
    while (markedNode.getNode().getElementType() != JSTokenTypes.IDENTIFIER && markedNode.getPrevSibling() != null) {
      markedNode = markedNode.getPrevSibling();
    }

    // These overrides replace the token found above: attributes are marked whole, and named
    // elements use their name identifier.
    if (element instanceof JSAttribute) {
      markedNode = element;
    } else if (element instanceof JSNamedElement) {
      PsiElement nameElement = ((JSNamedElement)element).getNameIdentifier();
      if (nameElement != null) {
        markedNode = nameElement;
      } else if (element instanceof ES6Property) {
        // An ES6 property with no name identifier gets no annotation at all.
        markedNode = null;
      }
    }

    if (markedNode == null) return;
    justLineMarker(markedNode, attrKey, debugName, holder);
  }

  /**
   * Read once when the class initialises; in unit-test mode the label becomes the annotation
   * message so tests can check it, otherwise the message is null.
   */
  private static boolean debug = ApplicationManager.getApplication().isUnitTestMode();

  /**
   * Performs no null check on the key, so callers must pass a non-null key, as the reference
   * overload does after its selection check.
   */
  private static void justLineMarker(PsiElement markedNode, final TextAttributesKey attrKey, String debugName, AnnotationHolder holder) {
    holder.createInfoAnnotation(markedNode, debug ? debugName : null).setTextAttributes(attrKey);
  }

  public static void highlight(JSProperty node, JSHighlighter highlighter, AnnotationHolder holder) {
    // Shorthand ES6 properties such as {a} are skipped because their name also acts as a
    // reference.
    if (node instanceof ES6Property && ((ES6Property)node).isShorthanded()) {
      return;
    }
    // The property is both the resolved element and the place, so the provider follows the
    // property's own language.
    TextAttributeKeyInfo info = buildHighlightForProperty(node, node, highlighter);
    lineMarker(node, info.getType(), info.getText(), holder);
  }

  /**
   * Properties from which a function can be calculated are coloured as instance methods, and all
   * others as instance fields.
   */
  private static TextAttributeKeyInfo buildHighlightForProperty(JSProperty node, PsiElement place, JSHighlighter highlighter) {
    TextAttributesKey type;
    @NonNls String text;
    if (JSPsiImplUtils.calculatePossibleFunction(node) != null) {
      type = highlighter.getMappedKey(getTextAttributeKeysProvider(place).getTextAttributesKeyForInstanceMethod());
      text = INSTANCE_METHOD;
    }
    else {
      type = highlighter.getMappedKey(getTextAttributeKeysProvider(place).getTextAttributesKeyForInstanceField());
      text = INSTANCE_FIELD;
    }
    return new TextAttributeKeyInfo(type, text);
  }

  public static void highlight(JSVariable node, JSHighlighter highlighter, AnnotationHolder holder) {
    // Parameters are always coloured. Other variables are skipped when they have no name
    // identifier or when the name is itself a reference expression.
    if (!(node instanceof JSParameter)) {  // skip variables whose name is itself a reference
      ASTNode nameIdentifier = node.findNameIdentifier();
      if (nameIdentifier == null || nameIdentifier.getPsi() instanceof JSReferenceExpression) return;
    }

    TextAttributeKeyInfo info = buildHighlightForVariable(node, node, highlighter);
    lineMarker(node, info.getType(), info.getText(), holder);
  }

  public static void highlight(TypeScriptPropertySignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
    // TypeScript property signatures always get the instance member variable key.
    lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "TypeScript property signature", holder);
  }

  public static void highlight(TypeScriptFunctionSignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
    // TypeScript function signatures always get the instance member function key.
    lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION), "TypeScript function signature", holder);
  }

  public static void highlight(TypeScriptTypeParameter parameter, JSHighlighter highlighter, AnnotationHolder holder) {
    // TypeScript type parameters use the TypeScript-specific type parameter key, mapped through
    // the highlighter.
    lineMarker(parameter, highlighter.getMappedKey(TypeScriptHighlighter.TS_TYPE_PARAMETER), "TypeScript type parameter", holder);
  }

  public static void highlight(TypeScriptIndexSignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
    // Only the parameter name inside an index signature is marked, for example key in [key:
    // string]: T, and nothing is marked when there is none.
    final PsiElement element = signature.getParameterNameElement();
    if (element != null) {
      lineMarker(element, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "TypeScript function signature", holder);
    }
  }
}
