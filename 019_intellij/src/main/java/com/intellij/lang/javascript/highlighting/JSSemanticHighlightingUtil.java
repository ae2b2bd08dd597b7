/*
 * Works out which editor colour and debug label each JavaScript-family PSI element should get, and
 * records the choice as an info annotation. The public highlight overloads are the entry points,
 * one per element kind. References are resolved with multiResolve, and each target is classified
 * by buildHighlightForResolveResult, which calls buildHighlightForElement and, from there, the
 * class, variable and property builders. Anything still unclassified falls back to the language's
 * JSTextAttributeKeysProvider. Each classification is a TextAttributeKeyInfo pair of key and
 * label, and lineMarker then finds the identifier token inside the element that justLineMarker
 * annotates.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatementWithLabelReference;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;

import gnu.trove.TObjectIntHashMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper: the private constructor blocks instances, and the only mutable-looking state
 * is the debug flag fixed at class load.
 */
public class JSSemanticHighlightingUtil {
    /**
     * Labels shared by the field, method and parameter factories; they become the annotation
     * message only in debug mode.
     */
    @NonNls public static final String INSTANCE_FIELD = "instance field";
    @NonNls public static final String INSTANCE_METHOD = "instance method";
    @NonNls public static final String PARAMETER_MESSAGE = "parameter";
    /**
     * Read once when the class loads, so an application instance must already exist; in unit test
     * mode each annotation carries its label as message text.
     */
    private static boolean debug = ApplicationManager.getApplication().isUnitTestMode();

    private JSSemanticHighlightingUtil() {
    }

    /**
     * True when the element's direct context is a JSClass, or is a JSFile that itself sits inside
     * another context; a null element or context gives false.
     */
    private static boolean isClassContext(final PsiElement element) {
        if (element == null) {
            return false;
        }
        final PsiElement context = element.getContext();

        if (context instanceof JSClass) {
            return true;
        }
        if (context instanceof JSFile && context.getContext() != null) {
            return true;
        }
        return false;
    }

    /**
     * Used to keep functions declared inside a TypeScript object type, whose context is
     * class-like, classified as methods instead of global functions.
     */
    private static boolean isTypeScriptInterfaceReference(final PsiElement element) {
        return (element instanceof TypeScriptObjectType && isClassContext(element));
    }

    /**
     * Starts from the default provider and swaps in the one registered for the element's dialect
     * language when there is one; a null element keeps the default.
     */
    private static JSTextAttributeKeysProvider getTextAttributeKeysProvider(PsiElement element) {
        JSTextAttributeKeysProvider result = DefaultJSTextAttributeKeysProvider.getInstance();
        if (element != null) {
            Language lang = DialectDetector.languageOfElement(element);
            JSTextAttributeKeysProvider attributeKeysProvider = JSTextAttributeKeysProvider.INSTANCE.forLanguage(lang);
            if (attributeKeysProvider != null) result = attributeKeysProvider;
        }
        return result;
    }

    /**
     * Resolves the reference and colours it by the most frequent classification among its targets;
     * returns without annotating when nothing resolves or nothing classifies.
     */
    public static void highlight(final JSPsiReferenceElement node, JSHighlighter highlighter, AnnotationHolder holder) {
        // An unqualified name holding a primitive type token in a type position is left alone.
        if (node instanceof JSReferenceExpression &&
                ((JSReferenceExpression)node).getQualifier() == null &&
                node.getNode().findChildByType(JSDocumentationUtils.ourPrimitiveTypeFilter) != null &&
                JSResolveUtil.isExprInTypeContext((JSReferenceExpression)node)
        ) {
            return; // "String", etc. keywords in global type expression context
        }

        final ResolveResult[] results = node.multiResolve(false);

        if (results.length == 0) {
            return;
        }
        // Identity test against the shared sentinel array: with too many candidates the targets
        // are not inspected, and the colour is guessed from syntax alone.
        // Non-JSReferenceExpression nodes carrying the sentinel go on to the counting loop
        // instead.
        if (results == JSResolveResult.TOO_MANY_CANDIDATES && node instanceof JSReferenceExpression) {
            TextAttributeKeyInfo info = guessHighlightingForReference((JSReferenceExpression)node, highlighter);
            lineMarker(node, info.type, info.text, holder);
            return;
        }
        else if (results.length == 1 && highlighter.getDialectOptionsHolder() == DialectOptionHolder.ECMA_4 && results[0].getElement() instanceof JSClass) {
            final TextAttributeKeyInfo info = buildHighlightForResolveResult(results[0].getElement(), node, highlighter);

            if (info != null) {
                final ASTNode genericSignature = node.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
                justLineMarker(genericSignature == null ? node : node.getReferenceNameElement(), info.getType(), info.getText(), holder);
                return;
            }
            // continue in case of failed resolve
        }

        // Votes per distinct info, which compares by key and label. Trove's get returns 0 for an
        // absent key, so the first vote stores 1.
        TObjectIntHashMap<TextAttributeKeyInfo> countByTypes = new TObjectIntHashMap<>();
        boolean tsdOccurred = false;

        for (ResolveResult r : results) {
            PsiElement resolve = r.getElement();
            if (resolve != null) {
                PsiFile file = resolve.getContainingFile();
                boolean isFromTsd = file != null && DialectDetector.isTypeScriptDefinitionFile(resolve.getContainingFile());

                // The first target from a TypeScript definition file wipes earlier votes, and
                // later non-definition targets are skipped. Example: [a.js variable, lib.d.ts
                // function, b.js variable] leaves a single vote, for the d.ts function.
                if (isFromTsd && !tsdOccurred) {
                    // skip implementations from non-tsd files if we have tsd
                    tsdOccurred = true;
                    countByTypes.clear();
                }
                if (tsdOccurred && !isFromTsd) {
                    continue;
                }

                TextAttributeKeyInfo info = buildHighlightForResolveResult(resolve, node, highlighter);
                if (info != null) {
                    countByTypes.put(info, countByTypes.get(info) + 1);
                }
            }
        }


        // Ref holders let the lambda below update the running maximum, since locals it captures
        // must be effectively final.
        final Ref<Integer> maxCount = Ref.create(0);
        final Ref<TextAttributeKeyInfo> info = Ref.create(null);

        countByTypes.forEachEntry(
            (entryKey, entryCount) -> {
                final TextAttributeKeyInfo key = entryKey;
                final int count = entryCount;

                // Highest count wins. On a tie, the lexicographically smaller label wins:
                // {"instance field": 2, "global variable": 2} picks "global variable". Counts are
                // at least 1, so the first entry always sets info before any tie test reads it.
                if (count > maxCount.get()) {
                    maxCount.set(count);
                    info.set(key);
                } else if (count == maxCount.get() && info.get().text.compareTo(key.text) > 0) {
                    info.set(key);
                }

                return true;
            }
        );

        // Stays null when no target produced a classification, for example when every builder
        // returned null.
        if (info.get() != null) {
            lineMarker(node, info.get().type, info.get().text, holder);
        }
    }

    @NotNull
    private static TextAttributeKeyInfo guessHighlightingForReference(@NotNull JSReferenceExpression referenceExpression, JSHighlighter highlighter) {
        PsiElement parent = referenceExpression.getParent();
        boolean isMethod = parent instanceof JSCallExpression && ((JSCallExpression)parent).getMethodExpression() == referenceExpression;
        boolean isGlobal = referenceExpression.getQualifier() == null;

        if (isMethod) {
            final TextAttributeKeyInfo info = isGlobal ? TextAttributeKeyInfo.globalFunction(highlighter) : TextAttributeKeyInfo.instanceMethod(highlighter, referenceExpression);

            return info;
        }
        else {
            final TextAttributeKeyInfo info = isGlobal ?
                    TextAttributeKeyInfo.globalVariable(highlighter, getTextAttributeKeysProvider(referenceExpression))  :
                    TextAttributeKeyInfo.instanceMemberVariable(highlighter);

            return info;
        }
    }

    /**
     * Colours a place whose target is already known, skipping the multi-result voting and the
     * definition-file preference.
     */
    public static void highlight(@NotNull final PsiElement place, @NotNull final PsiElement resolve, JSHighlighter highlighter, AnnotationHolder holder) {
        final TextAttributeKeyInfo info = buildHighlightForResolveResult(resolve, place, highlighter);

        if (info != null) {
            lineMarker(place, info.type, info.text, holder);
        }
    }

    @Nullable
    private static TextAttributeKeyInfo buildHighlightForResolveResult(@NotNull final PsiElement resolve, @NotNull final PsiElement place, JSHighlighter highlighter) {
        PsiElement targetElement = calculateMeaningfulElementForHighlighting(resolve);
        final TextAttributeKeyInfo targetElementInfo = buildHighlightForElement(targetElement, place, highlighter);

        return targetElementInfo != null ? targetElementInfo : buildHighlightForElement(resolve, place, highlighter);
    }

    /**
     * Sets kind flags by the target's type, then maps them with priority method, then function,
     * then field. Classes, properties and variables return early from their own builders. The
     * provider comes from place rather than from the target, so the language at the use site picks
     * the keys.
     */
    private static TextAttributeKeyInfo buildHighlightForElement(@NotNull final PsiElement resolve, @NotNull final PsiElement place, JSHighlighter highlighter) {
        boolean isStatic = false;
        boolean isMethod = false;
        boolean isFunction = false;
        boolean isField = false;
        TextAttributeKeyInfo info = null;
        JSTextAttributeKeysProvider attributesKeyProvider = getTextAttributeKeysProvider(place);

        if (resolve instanceof JSImplicitElement) {
            JSImplicitElement implicitElement = (JSImplicitElement)resolve;
            JSImplicitElement.Type type = implicitElement.getType();

            // Implicit element types not listed leave every flag false and info null, so the
            // provider's handler decides.
            switch (type) {
                case Class:
                    return buildHighlightForClass(place, false, highlighter);
                case Interface:
                    return buildHighlightForClass(place, true, highlighter);
                case Function:
                    // An implicit function with no namespace is global, otherwise a method; static
                    // context makes the method static.
                    if (implicitElement.getNamespace() == null) {
                        isFunction = true;
                    } else {
                        isMethod = true;
                    }
                    isStatic = implicitElement.getJSContext() == JSContext.STATIC;
                    break;
                case Namespace:
                    info = TextAttributeKeyInfo.globalVariable(highlighter, attributesKeyProvider);
                    break;
                case Variable:
                    // A namespace-less variable whose namespace is explicitly declared is a global
                    // variable; every other case falls through to field handling, with static
                    // taken from the JS context.
                    if (implicitElement.getNamespace() == null) {
                        // only members of namespaces are decorated as field - others are decorated as global vars
                        if (implicitElement.isNamespaceExplicitlyDeclared()) {
                            info = TextAttributeKeyInfo.globalVariable(highlighter, attributesKeyProvider);
                            break;
                        }
                    }
                    // fall through
                case Property:
                case Tag:
                    isField = true;
                    isStatic = implicitElement.getJSContext() == JSContext.STATIC;
                    break;
            }
        }
        else if (resolve instanceof JSProperty) {
            return buildHighlightForProperty((JSProperty)resolve, place, highlighter);
        }
        else if (resolve instanceof JSAttributeListOwner) {
            if (resolve instanceof JSVariable) {
                return buildHighlightForVariable((JSVariable)resolve, place, highlighter);
            }
            else if (resolve instanceof JSClass) {
                return buildHighlightForClass(place, ((JSClass)resolve).isInterface(), highlighter);
            } else {
                // A missing attribute list means non-static.
                JSAttributeList attributeList = ((JSAttributeListOwner)resolve).getAttributeList();
                if (attributeList != null) {
                    isStatic = attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
                }

                final DialectOptionHolder dialect = DialectDetector.dialectOfFile(resolve.getContainingFile());
                // Functions count as methods unless they are constructors; constructors count too
                // when the file's dialect reports JavaScript. A null dialect keeps constructors
                // out.
                isMethod = resolve instanceof JSFunction &&
                           (!((JSFunction)resolve).isConstructor() || (dialect != null && dialect.isJavaScript()));

                // Outside a class context and outside a class-context TypeScript object type, a
                // method becomes a global function.
                if (isMethod && !isClassContext(resolve) && !isTypeScriptInterfaceReference(resolve.getContext())) {
                    isMethod = false;
                    isFunction = true;
                }

                // Any use site of a constructor function, or a declaration not named
                // "constructor", is coloured as a class.
                if (JSResolveUtil.isConstructorFunction(resolve)) {
                    if (place != resolve || !"constructor".equals(((JSAttributeListOwner)resolve).getName())) {
                        return buildHighlightForClass(place, false, highlighter);
                    }
                    // Reached only when place is the declaration itself and its name is
                    // "constructor".
                    info = TextAttributeKeyInfo.constructor(highlighter);
                }
            }
        } else if (resolve instanceof JSDefinitionExpression) {
            // An assignment target is a method when a function can be computed for it at this
            // place, otherwise a field.
            if (JSPsiImplUtils.calculatePossibleFunction(resolve, place) != null) {
                isMethod = true;
            } else {
                isField = true;
            }
        }

        if (isMethod) {
            if (isStatic) {
                info = TextAttributeKeyInfo.staticMethod(highlighter);
            } else {
                info = TextAttributeKeyInfo.instanceMethod(highlighter, place);
            }
        } else if (isFunction) {
            info = TextAttributeKeyInfo.globalFunction(highlighter);
        } else if (isField) {
            info = TextAttributeKeyInfo.field(highlighter, attributesKeyProvider);
        }

        // runs custom handlers for element
        if (info == null) {
            // Also reached for targets matching none of the branches above.
            info = attributesKeyProvider.getTextAttributeKeyInfoForResolveResult(resolve, highlighter);
        }

        return info;
    }

    @NotNull
    private static TextAttributeKeyInfo buildHighlightForClass(@NotNull PsiElement place, final boolean isInterface, final JSHighlighter highlighter) {
        TextAttributesKey type =
            highlighter.getMappedKey(isInterface
                                       ? JSHighlighter.JS_INTERFACE
                                       : getTextAttributeKeysProvider(place).getTextAttributesKeyForClass());
        final TextAttributeKeyInfo info = new TextAttributeKeyInfo(type, isInterface ? "interface" : "class");
        return info;
    }

    @Nullable
    private static TextAttributeKeyInfo buildHighlightForVariable(@NotNull JSVariable element, @NotNull PsiElement place, JSHighlighter highlighter) {
        JSTextAttributeKeysProvider attributesKeyProvider = getTextAttributeKeysProvider(place);
        if (element instanceof JSParameter) {
            return TextAttributeKeyInfo.parameter(highlighter, attributesKeyProvider);
        }

        if (element.tryGetFunctionExpressionInitializer() != null) {
            return TextAttributeKeyInfo.globalFunction(highlighter);
        }

        if (isClassContext(element.getContext()) || element.getNamespace() != null) {
            boolean isStatic = element.getJSContext() == JSContext.STATIC;
            return (isStatic ? TextAttributeKeyInfo.staticMemberVariable(highlighter) : TextAttributeKeyInfo.instanceMemberVariable(highlighter));
        }

        boolean isLocal = false;

        // For implicit variables only the type text decides: "Arguments" makes it local, and any
        // other or null type leaves it global.
        if (element instanceof ImplicitJSVariableImpl) {
            JSType type = element.getType();
            if (type != null && ("Arguments".equals(type.getTypeText()))) {
                isLocal = true;
            }
        }
        else {
            // The nearest scope node decides: a function, or a file that is a CommonJS module,
            // makes the variable local.
            JSElement node = JSPsiImplUtils.getScopeNode(element);
            isLocal = node instanceof JSFunction || node instanceof JSFile && ((JSFile)node).isCommonJSModule();
        }

        if (isLocal) {
            return TextAttributeKeyInfo.localVariable(highlighter, attributesKeyProvider);
        }

        return TextAttributeKeyInfo.globalVariable(highlighter, attributesKeyProvider);

    }

    /**
     * Uses the metadata key as is, without getMappedKey; lineMarker marks the whole attribute.
     */
    public static void highlight(JSAttribute attribute, AnnotationHolder holder) {
        lineMarker(attribute, ECMAL4Highlighter.ECMAL4_METADATA, "attribute", holder);
    }

    /**
     * Colours the label where it is declared; a statement without a label identifier is skipped.
     */
    public static void highlight(final JSLabeledStatement labeledStatement, JSHighlighter highlighter, AnnotationHolder holder) {
        final PsiElement labelIdentifier = labeledStatement.getLabelIdentifier();
        if (labelIdentifier != null) {
            lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", holder);
        }
    }

    /**
     * Same key as the declaration, so label uses and definitions match; a reference statement with
     * no label is skipped.
     */
    public static void highlight(JSStatementWithLabelReference labeledStatement, JSHighlighter highlighter, AnnotationHolder holder) {
        PsiElement labelIdentifier = labeledStatement.getLabelIdentifier();
        if (labelIdentifier != null) {
            lineMarker(labelIdentifier, highlighter.getMappedKey(JSHighlighter.JS_LABEL), "label", holder);
        }
    }

    /**
     * A null key means no annotation. The target starts at the last child and walks back to the
     * nearest IDENTIFIER token; failing that, it stops at the first sibling. Example: for a.b the
     * last child b is the identifier and gets marked.
     */
    private static void lineMarker(@NotNull final PsiElement element, final TextAttributesKey attrKey, final String debugName, AnnotationHolder holder) {
        if (attrKey == null) return;

        PsiElement markedNode = element.getLastChild();
        if (markedNode == null) markedNode = element;

        while (markedNode.getNode().getElementType() != JSTokenTypes.IDENTIFIER && markedNode.getPrevSibling() != null) {
            markedNode = markedNode.getPrevSibling();
        }

        // Overrides of the search: an attribute is marked whole, and a named element is marked at
        // its name identifier. An ES6 property without a name identifier gets no annotation at
        // all.
        if (element instanceof JSAttribute) {
            markedNode = element;
        }
        else if (element instanceof JSNamedElement) {
            final ASTNode nameNode = ((JSNamedElement)element).findNameIdentifier();
            final PsiElement nameElement = nameNode != null ? nameNode.getPsi() : null;
            if (nameElement != null) {
                markedNode = nameElement;
            }
            else if (element instanceof ES6Property) {
                markedNode = null;
            }
        }

        if (markedNode == null) return;
        justLineMarker(markedNode, attrKey, debugName, holder);
    }

    private static void justLineMarker(final PsiElement markedNode, final TextAttributesKey attrKey, final String debugName, AnnotationHolder holder) {
        // The label becomes the annotation message only in debug mode; otherwise the message is
        // null and only the colour applies.
        holder.createInfoAnnotation(markedNode, debug ? debugName : null).setTextAttributes(attrKey);
    }

    /** Colours a keyword token (of, async, await, from) as a keyword, with no message. */
    public static void highlightKeyword(ASTNode keyword, AnnotationHolder holder) {
        // Applies JS_KEYWORD directly, without getMappedKey, so no dialect remapping happens here.
        holder.createInfoAnnotation(keyword, null).setTextAttributes(JSHighlighter.JS_KEYWORD);
    }

    /**
     * Colours a property declaration with the declaration itself as place. Shorthand properties
     * such as {a} are skipped; the builder never returns null, so no null check is needed.
     */
    public static void highlight(JSProperty node, JSHighlighter highlighter, AnnotationHolder holder) {
        if (node instanceof ES6Property && ((ES6Property)node).isShorthanded()) {
            return;
        }

        final TextAttributeKeyInfo info = buildHighlightForProperty(node, node, highlighter);
        lineMarker(node, info.getType(), info.getText(), holder);
    }
    /**
     * Instance method when a function can be computed for the property at place, otherwise an
     * instance field keyed by the provider.
     */
    private static TextAttributeKeyInfo buildHighlightForProperty(JSProperty node, PsiElement place, JSHighlighter highlighter) {
        if (JSPsiImplUtils.calculatePossibleFunction(node, place) != null) {
            return TextAttributeKeyInfo.instanceMethod(highlighter, place);
        }
        return TextAttributeKeyInfo.field(highlighter, getTextAttributeKeysProvider(place));
    }

    /**
     * Parameters always proceed. Other variables are skipped when they have no name identifier, or
     * when the name is a reference expression.
     */
    public static void highlight(JSVariable node, JSHighlighter highlighter, AnnotationHolder holder) {
        if (!(node instanceof JSParameter)) {
            final PsiElement nameIdentifier = node.getNameIdentifier();
            if (nameIdentifier == null || nameIdentifier instanceof JSReferenceExpression) {
                return;
            }
        }

        final TextAttributeKeyInfo info = buildHighlightForResolveResult(node, node, highlighter);
        if (info != null) {
            lineMarker(node, info.getType(), info.getText(), holder);
        }
    }

    /**
     * TypeScript signatures get fixed keys: properties are coloured as instance member variables
     * and function signatures as instance member functions.
     */
    public static void highlight(TypeScriptPropertySignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
        lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "TypeScript property signature", holder);
    }

    public static void highlight(TypeScriptFunctionSignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
        lineMarker(signature, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION), "TypeScript function signature", holder);
    }

    /**
     * Type parameters use the TypeScript-specific type-parameter key.
     */
    public static void highlight(TypeScriptGenericOrMappedTypeParameter parameter, JSHighlighter highlighter, AnnotationHolder holder) {
        lineMarker(parameter, highlighter.getMappedKey(TypeScriptHighlighter.TS_TYPE_PARAMETER), "TypeScript type parameter", holder);
    }

    /**
     * Only the index parameter's name element is coloured, as an instance member variable; nothing
     * happens when it is absent.
     */
    public static void highlight(TypeScriptIndexSignature signature, JSHighlighter highlighter, AnnotationHolder holder) {
        PsiElement element = signature.getParameterNameElement();
        if (element != null) {
            lineMarker(element, highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "TypeScript function signature", holder);
        }
    }

    /**
     * Modules in the TypeScript dialect use the TypeScript module-name key; all others use the
     * JavaScript one.
     */
    public static void highlight(@NotNull TypeScriptModule<?> module, JSHighlighter highlighter, AnnotationHolder holder) {
        if (DialectDetector.isTypeScript(module)) {
            lineMarker(module, highlighter.getMappedKey(TypeScriptHighlighter.TS_MODULE_NAME), "moduleName", holder);
        }else {
            lineMarker(module, highlighter.getMappedKey(JSHighlighter.JS_MODULE_NAME), "moduleName", holder);
        }
    }

    @NotNull
    private static PsiElement calculateMeaningfulElementForHighlighting(@NotNull final PsiElement element) {
        PsiElement element1 = JSStubBasedPsiTreeUtil.calculateTargetElementForHighlighting(element);
        return element1;
    }

    /**
     * Immutable pair of colour key and label. Equality over both fields makes it a hash key for
     * vote counting, and the label doubles as tie-breaker and debug message.
     */
    public static final class TextAttributeKeyInfo {

        private final TextAttributesKey type;
        private final String text;

        public TextAttributeKeyInfo(@NotNull final TextAttributesKey type, @NotNull final String text) {
            this.type = type;
            this.text = text;
        }

        @NotNull
        public TextAttributesKey getType() {
            final TextAttributesKey type = this.type;
            return type;
        }

        @NotNull
        public String getText() {
            final String text = this.text;
            return text;
        }
        /**
         * Every factory passes its key through getMappedKey. Those given a provider or element
         * take language-specific keys; the rest use fixed JSHighlighter keys.
         */
        public static TextAttributeKeyInfo localVariable(JSHighlighter highlighter, JSTextAttributeKeysProvider attributesKeyProvider) {
            return new TextAttributeKeyInfo(highlighter.getMappedKey(attributesKeyProvider.getAttributesKeyForLocalVariable()), "local variable");
        }

        public static TextAttributeKeyInfo staticMemberVariable(JSHighlighter highlighter) {
            return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_STATIC_MEMBER_VARIABLE), "static field");
        }

        public static TextAttributeKeyInfo parameter(JSHighlighter highlighter, JSTextAttributeKeysProvider textAttributeKeysProvider) {
            return new TextAttributeKeyInfo(highlighter.getMappedKey(textAttributeKeysProvider.getAttributesKeyForParameter()), PARAMETER_MESSAGE);
        }

        /**
         * Differs from instanceMemberVariable in key source and label ("instance field" versus
         * "field"), so the two are counted as separate votes.
         */
        public static TextAttributeKeyInfo field(JSHighlighter highlighter, JSTextAttributeKeysProvider textAttributeKeysProvider) {
            return new TextAttributeKeyInfo(
              highlighter.getMappedKey(textAttributeKeysProvider.getTextAttributesKeyForInstanceField()),
              INSTANCE_FIELD);
        }

        public static TextAttributeKeyInfo instanceMemberVariable(JSHighlighter highlighter) {
            return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE), "field");
        }

        public static TextAttributeKeyInfo globalFunction(JSHighlighter highlighter) {
            return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_GLOBAL_FUNCTION), "global function");
        }

        public static TextAttributeKeyInfo instanceMethod(JSHighlighter highlighter, PsiElement element) {
            return new TextAttributeKeyInfo(highlighter.getMappedKey(getTextAttributeKeysProvider(element).getTextAttributesKeyForInstanceMethod()), INSTANCE_METHOD);
        }

        public static TextAttributeKeyInfo staticMethod(JSHighlighter highlighter) {
            return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_STATIC_MEMBER_FUNCTION), "static method");
        }

        /**
         * The constructor declaration is coloured with the keyword key.
         */
        public static TextAttributeKeyInfo constructor(JSHighlighter highlighter) {
            return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_KEYWORD), "constructor");
        }

        public static TextAttributeKeyInfo globalVariable(JSHighlighter highlighter, JSTextAttributeKeysProvider textAttributeKeysProvider) {
            return new TextAttributeKeyInfo(
              highlighter.getMappedKey(textAttributeKeysProvider.getAttributesKeyForGlobalVariable()),
              "global variable");
        }

        /**
         * Equal only when key and label both match, which keeps vote counting per distinct
         * classification.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final TextAttributeKeyInfo info = (TextAttributeKeyInfo)o;

            if (!type.equals(info.type)) {
                return false;
            }
            if (!text.equals(info.text)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination of the two field hashes, consistent with equals.
            int result = type.hashCode();
            result = 31 * result + text.hashCode();
            return result;
        }
    }
}
