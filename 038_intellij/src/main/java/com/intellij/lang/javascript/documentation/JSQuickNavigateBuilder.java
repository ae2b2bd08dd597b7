/*
 * Builds the one-line HTML summary shown when quick navigation info is requested for a JavaScript
 * or TypeScript symbol. getQuickNavigateInfo unwraps offset-based implicit elements, returns
 * nothing while the project is in dumb mode, and passes the navigation element to a dispatcher
 * that picks a builder for functions, classes, field variables, properties or XML tokens. Each
 * builder writes a code-like string with a "$$Name$$" placeholder where the name goes.
 * getQuickNavigateHtmlHighlighting turns that string into highlighted or escaped HTML and swaps
 * the placeholder for the qualified name. buildResult then puts a kind prefix in front and adds
 * the file name when the symbol lives in a different file. Several protected hooks (type
 * substitutor, narrowed or inferred type, implicit Object superclass) return neutral defaults
 * here.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.javascript.JSParameterInfoHandler;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTagContextBuilder;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlToken;
import com.intellij.ui.ColorUtil;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.xml.util.XmlTagUtilBase;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state apart from a constant. The final methods fix the overall flow, and the non-final
 * protected methods shape individual pieces of the text.
 */
public class JSQuickNavigateBuilder {
  /**
   * Initializers longer than this are cut to their first 50 characters and followed by " ...". A
   * 60-character initializer therefore prints as 50 characters plus the marker.
   */
  private static final int INITIALIZER_MAX_LENGTH = 50;

  /**
   * buildResult puts the prefix of the chosen kind at the very start of the summary.
   * SIMPLE_DECLARATION has an empty prefix because its text already begins with a keyword such as
   * "class", "function" or "const".
   */
  public enum ObjectKind {
    SIMPLE_DECLARATION {
      @Override
      @NotNull
      public String toPrefix() {
        return "";
      }
    },
    PROPERTY {
      @Override
      @NotNull
      public String toPrefix() {
        return "(property) ";
      }
    },
    PARAMETER {
      @Override
      @NotNull
      public String toPrefix() {
        return "(parameter) ";
      }
    },
    FUNCTION {
      @Override
      @NotNull
      public String toPrefix() {
        return "(function) ";
      }
    },
    METHOD {
      @Override
      @NotNull
      public String toPrefix() {
        return "(method) ";
      }
    },
    IMPORT_SPECIFIER {
      @Override
      @NotNull
      public String toPrefix() {
        return "(named import) ";
      }
    },
    IMPORT_DEFAULT {
      @Override
      @NotNull
      public String toPrefix() {
        return "(default import) ";
      }
    },
    IMPORT_ALL {
      @Override
      @NotNull
      public String toPrefix() {
        return "(namespace import) ";
      }
    },
    EXPORT {
      @Override
      @NotNull
      public String toPrefix() {
        return "(export element) ";
      }
    };

    @NotNull
    public abstract String toPrefix();
  }

  /**
   * Before dispatching, an identifier leaf in originalElement is replaced by its parent, so later
   * equality and file checks compare declaration-level nodes. Element types not handled below
   * yield null.
   */
  @Nullable
  protected String getQuickNavigateInfoForNavigationElement(@NotNull final PsiElement element, @NotNull PsiElement originalElement) {
    originalElement = getOriginalElementOrParentIfLeaf(originalElement);
    if (element instanceof JSFunction) {
      return createQuickNavigateForFunction((JSFunction)element, originalElement);
    }
    else if (element instanceof JSClass) {
      return createQuickNavigateForJSClass((JSClass)element, originalElement);
    }
    else if (element instanceof JSFieldVariable) {
      return createQuickNavigateForVariableOrField((JSFieldVariable)element, originalElement);
    }
    else if (element instanceof JSProperty) {
      return createQuickNavigateForProperty((JSProperty)element, originalElement);
    }
    else if (element instanceof XmlToken) {
      // If the token belongs to an XML attribute, the summary is "name value". Otherwise it is the
      // unquoted token text plus ":" and the type name that JSTagContextBuilder finds for the
      // enclosing "XmlTag" context.
      final String xmlAttributeDoc = checkAndGetXmlAttributeQuickNavigate(element);

      if (xmlAttributeDoc != null) return xmlAttributeDoc;
      JSTagContextBuilder builder = new JSTagContextBuilder(element, "XmlTag");
      return StringUtil.unquoteString(element.getText()) + ":" + builder.typeName;
    }
    return null;
  }

  @Nullable
  public final String getQuickNavigateInfo(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    // Without an original element, neither the file comparison nor the leaf normalisation below
    // can run, so there is no summary.
    if (originalElement == null) return null;

    // An offset-based implicit element is swapped for the real element at its offset before
    // navigation; if that element is null the method returns null.
    if (element instanceof JSOffsetBasedImplicitElement) {
      element = ((JSOffsetBasedImplicitElement)element).getElementAtOffset();
    }

    // Returns null while indexing is in progress (dumb mode), because the builders below resolve
    // types and qualified names.
    return element != null && !DumbService.isDumb(element.getProject())
           ? getQuickNavigateInfoForNavigationElement(element.getNavigationElement(), originalElement)
           : null;
  }

  @Nullable
  protected final String createQuickNavigateForProperty(@NotNull JSProperty element, @NotNull PsiElement originalElement) {
    // The second argument also allows computed property names. A property whose name cannot be
    // computed gets no summary.
    String name = JSPsiImplUtils.getNameOrComputedPropertyName(element, true);

    if (name == null) return null;

    // When hovering the property's own declaration, the name stays unqualified. Otherwise a
    // property of an object literal assigned to a variable is qualified with that variable's name,
    // so `var a = {b: 1}` gives "a.b".
    JSQualifiedNamedElement parent = (element == getOriginalElementOrParentIfLeaf(originalElement)) ? null : getPropertyParent(element);
    final String qName = parent != null ? parent.getQualifiedName() + "." + name : name;

    final JSTypeSubstitutor substitutor = getTypeSubstitutor(element, originalElement);
    // Literal types are widened before printing, and generic arguments are applied through the
    // substitutor hook.
    final String typeText = getTypeTextForQuickNavigate(getPropertyTypeText(element), substitutor);

    final StringBuilder typePart = new StringBuilder();
    appendType(element, typeText, typePart);
    final JSExpression value = element.getValue();

    String result;
    final ObjectKind kind;
    // Only the shape of the value decides the kind: `{f: function() {}}` is labelled "(function)
    // ", while anything else, arrow functions included, is "(property) ". In either case the text
    // holds only the name and the type, never the value.
    if (value instanceof JSFunctionExpression) {
      kind = ObjectKind.FUNCTION;
    }
    else {
      kind = ObjectKind.PROPERTY;
    }

    result = buildHtmlForProperty(element, qName, typePart);
    return buildResult(kind, result, element, originalElement);
  }

  /**
   * Properties use the field layout without a var keyword, so the highlighter sees the text
   * wrapped in "class { ".
   */
  private static String buildHtmlForProperty(@NotNull JSProperty element, final String qName, final CharSequence typePart) {
    return buildHtmlForVariableOrField(element, "", qName, false, typePart);
  }

  @Nullable
  protected JSType getPropertyTypeText(@NotNull JSProperty element) {
    return JSTypeUtils.widenLiteralTypes(element.getJSType());
  }

  /**
   * Returns a qualifier only when the property sits directly in an object literal whose parent is
   * a variable. Nested literals, and literals used as arguments or return values, give null.
   */
  @Nullable
  private static JSQualifiedNamedElement getPropertyParent(@NotNull JSProperty property) {
    PsiElement parent = property.getParent();
    if (parent instanceof JSObjectLiteralExpression) {
      final PsiElement literalContainer = parent.getParent();
      if (literalContainer instanceof JSVariable) {
        return (JSVariable)literalContainer;
      }
    }
    return null;
  }

  /**
   * True when the element has no virtual file or sits in a different file from the original
   * element. If the original has no file but the element does, equals fails and the file name is
   * shown.
   */
  protected static boolean isFileNameRequired(@NotNull final PsiElement element, @NotNull final PsiElement originalElement) {
    VirtualFile elementFile = PsiUtilCore.getVirtualFile(element);
    VirtualFile originalFile = PsiUtilCore.getVirtualFile(originalElement);
    return elementFile == null || !elementFile.equals(originalFile);
  }

  /**
   * Builds text such as "static foo(a: number): string". Parameters are written only for ordinary
   * functions. For accessors the "type" is the getter's return type, or the setter's first
   * parameter type. Class members are qualified with the class name through getParentInfo, and a
   * function without a name is shown as "[unknown]".
   */
  @Nullable
  protected String createQuickNavigateForFunction(@NotNull final JSFunction function, @NotNull final PsiElement originalElement) {
    final PsiElement parent = JSResolveUtil.findParent(function);
    final StringBuilder attributes = new StringBuilder();

    final JSTypeSubstitutor substitutor = getTypeSubstitutor(function, originalElement);

    boolean shouldAppendFunctionKeyword = shouldAppendFunctionKeyword(function, parent);

    appendFunctionAttributes(function, attributes, shouldAppendFunctionKeyword);

    String parentInfo = getParentInfo(parent, function, substitutor);

    final String simpleName = StringUtil.notNullize(function.getName(), "[unknown]");
    final String qName = !StringUtil.isEmpty(parentInfo) ? (parentInfo + "." + simpleName) : simpleName;

    StringBuilder parametersWithReturnType = new StringBuilder();

    boolean get = function.isGetProperty();
    boolean set = function.isSetProperty();

    boolean isGetterOrSetter = get || set;
    if (!isGetterOrSetter) {
      appendParameterList(function, parametersWithReturnType, substitutor);
    }


    // The narrowed type is used only for getters, and only when the hook returns something. In
    // every other case, including the default null hook, the return type computed below is used.
    String varType = getNarrowedTypeText(originalElement, substitutor);
    varType = (get && varType != null) ? varType : getReturnTypeTextForQuickNavigate(function, get, set, substitutor);
    appendType(function, varType, parametersWithReturnType);

    ObjectKind kind = getFunctionKind(function, isGetterOrSetter, shouldAppendFunctionKeyword);

    String result = buildHtmlForFunction(function, attributes, qName, shouldAppendFunctionKeyword, parametersWithReturnType);
    return buildResult(kind, result, function, originalElement);
  }

  /**
   * Hook for a flow-narrowed type at the usage site. The default null makes getters fall back to
   * their declared return type.
   */
  @Nullable
  protected String getNarrowedTypeText(@NotNull PsiElement originalElement, @NotNull JSTypeSubstitutor substitutor) {
    return null;
  }

  @NotNull
  protected static String buildHtmlForFunction(@NotNull PsiElement context,
                                               @NotNull CharSequence modifiers,
                                               @NotNull CharSequence qName,
                                               boolean hasFunctionKeyword,
                                               @NotNull CharSequence parametersWithReturnType) {
    // Members without the "function" keyword are not valid alone, so they are wrapped in "class
    // Foo { " for the highlighter, and that prefix is later dropped. With modifiers "static " (7
    // chars) and the 12-char prefix, the placeholder range is 19 to 27.
    final String prefix = hasFunctionKeyword ? "" : "class Foo { ";
    String finalText = prefix + modifiers + "$$Name$$" + parametersWithReturnType;
    int beforeNameLength = prefix.length() + modifiers.length();
    TextRange toHighlight = new TextRange(beforeNameLength, beforeNameLength + "$$Name$$".length());
    return getQuickNavigateHtmlHighlighting(context, qName, prefix, finalText, toHighlight);
  }

  @NotNull
  protected ObjectKind getFunctionKind(@NotNull JSFunction function, boolean isGetterOrSetter, boolean appendFunctionKeyword) {
    ObjectKind kind;
    if (isGetterOrSetter) {
      kind = ObjectKind.PROPERTY;
    }
    else if (function.isConstructor()) {
      kind = ObjectKind.SIMPLE_DECLARATION;
    }
    else {
      kind = appendFunctionKeyword ? ObjectKind.SIMPLE_DECLARATION : ObjectKind.FUNCTION;
    }
    return kind;
  }

  /**
   * Writes "(" plus the parameter signatures joined by ", " plus ")". A function without a
   * parameter list still gets "()". Each parameter's type is rendered through
   * getTypeTextForQuickNavigate, so overrides of that method apply here too.
   */
  protected void appendParameterList(@NotNull JSFunction function, @NotNull StringBuilder result, @NotNull JSTypeSubstitutor substitutor) {
    result.append('(');

    JSParameterList jsParameterList = function.getParameterList();
    if (jsParameterList != null) {
      JSParameterListElement[] parameters = jsParameterList.getParameters();
      for (int i = 0; i < parameters.length; i++) {
        JSParameterListElement p = parameters[i];
        if (i != 0) result.append(", ");
        result.append(JSParameterInfoHandler.getSignatureForParameter(p, substitutor, t -> getTypeTextForQuickNavigate(t, substitutor)));
      }
    }
    result.append(')');
  }

  /**
   * Gives either prefix + text, or prefix + text + a styled span holding "(fileName)". For
   * example, a property from another file renders as "(property) a.b: number <span
   * ...>(lib.js)</span>".
   */
  protected static String buildResult(@NotNull ObjectKind kind,
                                      @NotNull String objectText,
                                      @NotNull PsiElement element,
                                      @NotNull PsiElement originalElement) {
    final boolean needFileName = isFileNameRequired(element, originalElement);

    if (!needFileName) {
      return kind.toPrefix() + objectText;
    }

    PsiFile psiFile = element.getContainingFile();
    String fileNameText = "(" + psiFile.getName() + ")";
    String kindText = kind.toPrefix();
    return kindText + objectText + buildAdditionalInformationText(fileNameText);
  }

  /**
   * Builds text such as "static Foo.count: number = 0" or "const x: string = "a"". Modifiers come
   * first, then the var keyword, then the qualified name, the type and a truncated initializer.
   */
  protected final String createQuickNavigateForVariableOrField(@NotNull final JSFieldVariable variableOrField,
                                                               final PsiElement originalElement) {
    final PsiElement parent = JSResolveUtil.findParent(variableOrField);
    final StringBuilder modifiers = new StringBuilder();

    final JSTypeSubstitutor substitutor = getTypeSubstitutor(variableOrField, originalElement);
    appendAttrList(variableOrField, modifiers);

    boolean hasVarPrefix = false;

    if (variableOrField instanceof JSVariable) {
      String prefix = getVarPrefix((JSVariable)variableOrField);
      if (!prefix.isEmpty()) {
        hasVarPrefix = true;
        modifiers.append(prefix);
      }
    }

    // Only class members get a qualifier from the default getParentInfo; other variables keep
    // their bare name.
    String parentInfo = getParentInfo(parent, variableOrField, substitutor);

    String name = JSDocumentationBuilder.getNameForDocumentation(variableOrField);
    String qName = "";
    // Names that start with '[' (computed member names) are appended with no dot, so "Foo" and
    // "[Symbol.iterator]" become "Foo[Symbol.iterator]".
    if (!StringUtil.isEmpty(parentInfo)) qName = parentInfo + (StringUtil.startsWithChar(name, '[') ? "" : ".");
    qName += name;

    StringBuilder typeAndInitializer = new StringBuilder();
    String variableOrFieldTypeText = getVariableOrFieldTypeText(variableOrField, substitutor);
    String inferredType = getVariableOrFieldInferredTypeText(variableOrField, originalElement, substitutor);

    // The inferred type replaces the declared type text only when the declared text is non-null.
    // An inferred type alone is never shown.
    if (variableOrFieldTypeText != null) {
      appendType(
        variableOrField, inferredType !=null ?inferredType : variableOrFieldTypeText, typeAndInitializer
      );
    }
    // Only JSVariable instances can print an initializer. Other JSFieldVariable kinds show just
    // their name and type.
    if (variableOrField instanceof JSVariable) {
      JSVariable variable = (JSVariable)variableOrField;
      if (variableOrField.hasInitializer()) {
        appendVariableInitializer(variable, typeAndInitializer);
      }
    }

    final ObjectKind kind = getFieldOrVariableKind(variableOrField);


    String textWithHighlighting = buildHtmlForVariableOrField(
      variableOrField, modifiers.toString(), qName, hasVarPrefix, typeAndInitializer
    );
    return buildResult(kind, textWithHighlighting, variableOrField, originalElement);
  }

  @NotNull
  protected static String buildHtmlForVariableOrField(@NotNull PsiElement owner,
                                                      @NotNull CharSequence modifiers,
                                                      @NotNull CharSequence qName,
                                                      boolean hasVarPrefix,
                                                      @NotNull CharSequence typeAndInitializer) {
    // A declaration that starts with a var keyword can be parsed on its own. A parameter is
    // wrapped in "function f( " and a field or property in "class { " so the highlighter sees
    // valid syntax. With modifiers "const " and no prefix, the placeholder range is 6 to 14.
    final String prefix = hasVarPrefix ? "" : (owner instanceof JSParameter ? "function f( " : "class { ");
    String finalText = prefix + modifiers + "$$Name$$" + typeAndInitializer;
    final int modifiersWithPrefixLength = modifiers.length() + prefix.length();
    final TextRange toHighlight = new TextRange(modifiersWithPrefixLength, modifiersWithPrefixLength + "$$Name$$".length());
    return getQuickNavigateHtmlHighlighting(owner, qName, prefix, finalText, toHighlight);
  }

  @NotNull
  protected static String getQuickNavigateHtmlHighlighting(@NotNull PsiElement owner,
                                                           @NotNull CharSequence qName,
                                                           @NotNull String prefixToExclude,
                                                           @NotNull String finalText,
                                                           @Nullable TextRange toHighlight) {
    // Unit-test mode skips editor highlighting so results are plain, predictable text. The prefix
    // length and the full text length are passed as the range to render, so the wrapper is left
    // out.
    CharSequence result = ApplicationManager.getApplication().isUnitTestMode()
                          ? null
                          : JSHtmlHighlightingUtil.tryGetHtmlHighlighting(owner, finalText, toHighlight, prefixToExclude.length(), finalText.length());
    if (result == null) {
      // Fallback when highlighting is skipped or returns null: the text after the wrapper prefix
      // is HTML-escaped.
      result = XmlTagUtilBase.escapeString(finalText.substring(prefixToExclude.length()), false);
    }
    else {
      // Filter out italic style from the highlighted html
      result = result.toString().replace("font-style:italic;", "");
    }

    // The name stays a fixed placeholder through highlighting and is substituted only at the end,
    // so the dotted qualified name never goes through the highlighter or the escaping step.
    return result.toString().replace("$$Name$$", qName);
  }

  @Nullable
  protected String getVariableOrFieldTypeText(@NotNull JSFieldVariable variableOrField, @NotNull JSTypeSubstitutor substitutor) {
    return getTypeTextForQuickNavigate(getVariableOrFieldType(variableOrField), substitutor);
  }

  /**
   * Parameters are labelled "(parameter) ". Every other variable or field has no prefix, because
   * its text already shows a keyword or a type.
   */
  @NotNull
  protected ObjectKind getFieldOrVariableKind(@NotNull JSFieldVariable variableOrField) {
    return variableOrField instanceof JSParameter ?  ObjectKind.PARAMETER : ObjectKind.SIMPLE_DECLARATION;
  }


  /**
   * Wraps the text in a span that uses the label font size and the foreground colour of unused
   * elements. In unit-test mode the style stays empty, giving ` <span style="">(a.js)</span>`. An
   * empty text gives an empty string.
   */
  private static String buildAdditionalInformationText(@NotNull String text) {
    if (StringUtil.isEmpty(text)) return "";
    final Color color = CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES.getDefaultAttributes().getForegroundColor();
    StringBuilder result = new StringBuilder();
    result.append(" <span");
    result.append(" style=\"");
    final Font font = StartupUiUtil.getLabelFont();

    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      if (font != null) {
        result.append("font-size:").append(font.getSize()).append("pt").append(";");
      }
      if (color != null) {
        result.append("color:").append(ColorUtil.toHex(color)).append(";");
      }
    }
    result.append("\">");
    result.append(text);
    result.append("</span>");
    return result.toString();
  }

  @Nullable
  protected String createQuickNavigateForJSClass(@NotNull final JSClass jsClass, final PsiElement originalElement) {
    // Anonymous classes, which have no qualified name, get no summary.
    String qName = jsClass.getQualifiedName();
    if (qName == null) return null;

    StringBuilder attributesAndKeyword = new StringBuilder();
    // The package is everything before the last dot, so "a.b.Foo" gives "a.b". It decides whether
    // the class name is qualified and which supertypes can be shortened.
    String packageName = StringUtil.getPackageName(qName);
    appendClassAttributes(jsClass, originalElement, packageName, attributesAndKeyword);

    // The name is rebuilt as package plus simple name instead of reusing the original qualified
    // name, so subclasses can override how it is formed.
    qName = getClassQualifiedName(jsClass, packageName);
    StringBuilder extendsImplements = new StringBuilder();
    appendClassExtendsAndImplements(jsClass, originalElement, packageName, extendsImplements);

    String htmlForClass = buildHtmlForClass(jsClass, attributesAndKeyword, qName, extendsImplements);

    return buildResult(ObjectKind.SIMPLE_DECLARATION, htmlForClass, jsClass, originalElement);
  }

  private static String buildHtmlForClass(@NotNull JSClass jsClass,
                                          final CharSequence attributesAndKeyword,
                                          final String qName,
                                          final CharSequence extendsImplements) {
    // "class $$Name$$ extends X" is already a valid declaration head, so no wrapper prefix is
    // needed and nothing is excluded.
    String finalText = attributesAndKeyword + "$$Name$$" + extendsImplements;
    TextRange range = new TextRange(attributesAndKeyword.length(), attributesAndKeyword.length() + "$$Name$$".length());
    return getQuickNavigateHtmlHighlighting(jsClass, qName, "", finalText, range);
  }

  /**
   * Only a JSClass parent gives a qualifier. A class without a qualified name is shown as
   * "default", and any other parent gives "", which leaves the name unqualified.
   */
  @Nullable
  protected String getParentInfo(@Nullable PsiElement parent,
                                 @NotNull PsiNamedElement element,
                                 @NotNull JSTypeSubstitutor substitutor) {
    String parentInfo = "";
    if (parent instanceof JSClass) {
      parentInfo = StringUtil.notNullize(((JSClass)parent).getQualifiedName(), "default");
    }
    return parentInfo;
  }

  @Nullable
  private static String checkAndGetXmlAttributeQuickNavigate(@NotNull final PsiElement element) {
    final String xmlAttributeDoc;
    // The token counts when it is the attribute itself (its name) or inside the attribute's value.
    // For `id="main"`, either case yields "id main".
    PsiElement xmlAttribute = element.getParent() instanceof XmlAttribute
                              ? element.getParent()
                              : element.getParent() instanceof XmlAttributeValue &&
                                element.getParent().getParent() instanceof XmlAttribute? element.getParent().getParent():null;

    if (xmlAttribute != null) {
      // A missing value becomes an empty string, which leaves a trailing space after the name.
      final String value = StringUtil.unquoteString(StringUtil.notNullize(((XmlAttribute)xmlAttribute).getValue()));
      xmlAttributeDoc = ((XmlAttribute)xmlAttribute).getName() + " " + value;
    }
    else {
      xmlAttributeDoc = null;
    }
    return xmlAttributeDoc;
  }

  @Nullable
  protected String getReturnTypeTextForQuickNavigate(@NotNull final JSFunction function, boolean get, boolean set, @NotNull JSTypeSubstitutor substitutor) {
    // A pure setter shows the type of its first parameter, or nothing when it has no parameters. A
    // getter, or a function that is both, uses the return type.
    if (!get && set) {
      final JSParameterList jsParameterList = function.getParameterList();

      if (jsParameterList != null) {
        final JSParameterListElement[] jsParameters = jsParameterList.getParameters();
        if (jsParameters.length > 0) {
          return getTypeTextForQuickNavigate(jsParameters[0].getJSType(), substitutor);
        }
      }
      return null;
    }

    JSType type = JSFunctionImpl.getReturnTypeInContext(function, null);

    // A wrapped return type is substituted first, so the real type is printed and not the wrapper.
    if (type instanceof JSFunctionReturnWrapperType) {
      type = type.substitute();
    }
    // Types that cannot be shown meaningfully give null, and appendType then adds no type part.
    if (!JSFormatUtil.isPossiblyPresentableType(type, function, true)) return null;

    return getTypeTextForQuickNavigate(type, substitutor);
  }

  @Nullable
  protected String getTypeTextForQuickNavigate(@Nullable JSType rawType, @NotNull JSTypeSubstitutor substitutor) {
    final JSType type = JSTypeUtils.applyGenericArguments(rawType, substitutor);
    return type != null ? type.getTypeText(JSType.TypeTextFormat.PRESENTABLE) : null;
  }

  protected void appendFunctionAttributes(@NotNull final JSFunction function,
                                          @NotNull final StringBuilder result,
                                          boolean appendFunctionKeyword) {
    // Modifiers always come first. The keyword is added only for standalone functions, with
    // decorators written as "decorator @" so the output reads "decorator @name".
    appendAttrList(function, result);

    if (appendFunctionKeyword) {
      result.append(function.getKind() == JSFunction.FunctionKind.DECORATOR ? "decorator @" : "function ");
    }
  }

  /**
   * The "function" keyword is left out for accessors, function properties, TypeScript signatures
   * and function types, and members of a class. buildHtmlForFunction then wraps those in a class
   * body for highlighting.
   */
  protected boolean shouldAppendFunctionKeyword(@NotNull JSFunction function, @Nullable PsiElement parent) {
    return !JSPsiImplUtils.isGetterOrSetter(function) &&
           !(function instanceof JSFunctionProperty) &&
           !(function instanceof TypeScriptFunctionSignature) &&
           !(function instanceof TypeScriptFunctionType) &&
           !(parent instanceof JSClass);
  }

  /**
   * A class member gets its visibility from the access type. A named element whose export scope is
   * a TypeScript module or an external module gets "export" or "export default". After that come
   * async, static and generator. Elements without an attribute list add nothing.
   */
  protected void appendAttrList(@NotNull final JSAttributeListOwner owner, @NotNull final StringBuilder result) {
    final JSAttributeList attributeList = owner.getAttributeList();

    if (attributeList == null) return;

    final JSAttributeList.AccessType type = attributeList.getAccessType();
    String visibilityOrExportPart = null;

    final JSClass jsClass = JSUtils.getMemberContainingClass(owner);
    if (jsClass != null) {
      visibilityOrExportPart = JSFormatUtil.formatVisibility(type, owner);
    }
    else if (owner instanceof JSQualifiedNamedElement) {
      final JSElement exportScope = ES6PsiUtil.getExportScope(owner);
      // Exports are shown only inside modules, so top-level declarations in scripts never get an
      // "export" prefix.
      if (exportScope instanceof TypeScriptModule || ES6PsiUtil.isExternalModule(exportScope)) {
        if (((JSQualifiedNamedElement)owner).isExported()) {
          visibilityOrExportPart = "export";
        }
        else if (ES6ImportHandler.isExportedWithDefault(owner)) {
          visibilityOrExportPart = "export default";
        }
      }
    }

    if (visibilityOrExportPart != null) {
      result.append(visibilityOrExportPart);
      result.append(" ");
    }
    appendPlainModifierList(attributeList, result);
  }

  protected void appendPlainModifierList(@NotNull final JSAttributeList attributeList, @NotNull final StringBuilder result) {
    // The order is fixed, so an async static method prints as "async static ". Each present
    // modifier adds its keyword followed by one space.
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.ASYNC);
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.STATIC);
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.GENERATOR);
  }

  /**
   * Hook for an inferred type at the usage site. The default null keeps the declared type.
   */
  @Nullable
  protected String getVariableOrFieldInferredTypeText(@NotNull JSFieldVariable resolved,
                                                      @NotNull final PsiElement originalElement,
                                                      @NotNull JSTypeSubstitutor substitutor) {
    return null;
  }

  protected JSType getVariableOrFieldType(@NotNull final JSTypeDeclarationOwner variable) {
    return JSShowTypeInfoAction.getTypeForDocumentation(variable);
  }

  @NotNull
  protected JSTypeSubstitutor getTypeSubstitutor(@NotNull JSElement el, @NotNull PsiElement originalElement) {
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * A null or empty type adds nothing. Otherwise the separator chosen for the context element
   * comes before the type, for example giving "x: number".
   */
  protected void appendType(@NotNull PsiElement context, @Nullable String varType, @NotNull StringBuilder builder) {
    //Human-readable Element type
    if (!StringUtil.isEmpty(varType)) {
      builder.append(JSSymbolPresentationProvider.getDefaultTypeSeparator(context)).append(varType);
    }
  }

  /**
   * Writes modifiers and then "interface " or "class ". The original element and the package are
   * not used here.
   */
  protected void appendClassAttributes(@NotNull JSClass jsClass,
                                       @NotNull PsiElement originalElement,
                                       @Nullable String packageOrModule, @NotNull final StringBuilder result) {
    appendAttrList(jsClass, result);
    result.append(jsClass.isInterface() ? "interface " : "class ");
  }

  /**
   * An empty or null package leaves the simple name, and package "a.b" with class Foo gives
   * "a.b.Foo".
   */
  protected String getClassQualifiedName(@NotNull JSClass jsClass, @Nullable String packageOrModule) {
    return !StringUtil.isEmpty(packageOrModule) ? packageOrModule + "." + jsClass.getName() : jsClass.getName();
  }

  protected void appendClassExtendsAndImplements(@NotNull JSClass jsClass,
                                                 PsiElement originalElement,
                                                 @NotNull String packageNameOrEmptyString,
                                                 @NotNull StringBuilder result) {
    String extendsList = generateReferenceTargetList(jsClass.getExtendsList(), packageNameOrEmptyString);

    // When the hook asks for it, a class with no extends list is shown as extending "Object",
    // unless the class is itself named "Object".
    if (extendsList == null && isIncludeObjectInExtendsList() && !"Object".equals(jsClass.getName())) {
      extendsList = "Object";
    }

    if (extendsList != null) {
      result.append(" extends ").append(extendsList);
    }

    String implementsList = generateReferenceTargetList(jsClass.getImplementsList(), packageNameOrEmptyString);
    if (implementsList != null) {
      // Implemented types go on a new line after the extends clause.
      result.append("\nimplements ").append(implementsList);
    }
  }

  protected boolean isIncludeObjectInExtendsList() {
    return false;
  }

  /**
   * Each reference text is resolved through imports to a full name. Names in the same package as
   * the class are cut to their last segment, and all names are joined with "," and no space. With
   * package "a.b", the references "a.b.Base" and "c.Other" give "Base,c.Other". A null or empty
   * list gives null, so no clause is written.
   */
  @Nullable
  private static String generateReferenceTargetList(@Nullable JSReferenceList implementsList, @NotNull String packageName) {
    if (implementsList == null) return null;
    StringBuilder result = null;
    final String[] referenceExpressionTexts = implementsList.getReferenceTexts();
    for (String refExprText : referenceExpressionTexts) {
      refExprText = JSImportHandlingUtil.resolveTypeName(refExprText, implementsList);
      if (result == null) {
        result = new StringBuilder();
      }
      else {
        result.append(",");
      }

      refExprText = StringUtil.notNullize(refExprText);
      final String referencedPackageName = StringUtil.getPackageName(refExprText);
      result.append(referencedPackageName.equals(packageName) ? refExprText.substring(refExprText.lastIndexOf('.') + 1) : refExprText);
    }
    return result == null ? null : result.toString();
  }

  @NotNull
  protected String getVarPrefix(@NotNull final JSVariable variable) {
    // Gives the statement keyword plus a space, such as "let ". A variable without a statement or
    // keyword, such as a parameter, gives "".
    final JSVarStatement varStatement = variable.getStatement();
    final JSVarStatement.VarKeyword varKeyword = varStatement != null ? varStatement.getVarKeyword() : null;
    return varKeyword != null ? varKeyword.getText() + " " : "";
  }

  protected void appendVariableInitializer(@NotNull final JSVariable variable, @NotNull final StringBuilder result) {
    // The literal-or-reference text is preferred. When it is null, the full initializer source is
    // used and truncated to INITIALIZER_MAX_LENGTH.
    String initializerText = variable.getLiteralOrReferenceInitializerText();

    if (initializerText == null) {
      JSExpression qualifiedInitializer = variable.getInitializer();
      if (qualifiedInitializer != null) {
        initializerText = qualifiedInitializer.getText();
      }
    }

    if (initializerText != null) {
      if (initializerText.length() > INITIALIZER_MAX_LENGTH) {
        initializerText = initializerText.substring(0, INITIALIZER_MAX_LENGTH) + " ...";
      }

      result.append(" = ").append(initializerText);
    }
  }

  protected static void appendModifierWithSpace(@NotNull final StringBuilder result,
                                                @NotNull final JSAttributeList attributeList,
                                                @NotNull final JSAttributeList.ModifierType modifier) {
    // The keyword text of the modifier is written followed by a single space, so several modifiers
    // can be chained.
    if (attributeList.hasModifier(modifier)) result.append(modifier.keyword).append(" ");
  }

  /**
   * Builds a summary for any other JS element from a caller-supplied declaration keyword. A
   * qualified name is preferred over the plain name, and an empty name gives null.
   */
  @Nullable
  protected String createQuickNavigateForJSElement(@NotNull JSElement element,
                                                   @NotNull PsiElement originalElement,
                                                   @NotNull String declaration,
                                                   @NotNull ObjectKind kind) {
    String qName = (element instanceof JSQualifiedNamedElement) ? ((JSQualifiedNamedElement)element).getQualifiedName() : element.getName();
    if (StringUtil.isEmpty(qName)) return null;

    StringBuilder attributesAndDeclaration = new StringBuilder();
    if (element instanceof JSAttributeListOwner) {
      appendAttrList((JSAttributeListOwner)element, attributesAndDeclaration);
    }
    attributesAndDeclaration.append(declaration);

    // With a declaration keyword, the whole "attributes + keyword + name" text is highlighted as
    // code. Without one, only the name is highlighted and the attributes are added as raw text.
    String result = buildHtmlForJSElement(element, attributesAndDeclaration, qName, !declaration.isEmpty());

    return buildResult(kind, result, element, originalElement);
  }

  private static String buildHtmlForJSElement(@NotNull final JSElement element,
                                              final CharSequence attributesAndDeclaration,
                                              String qName, final boolean declarationIsPresent) {
    if (declarationIsPresent) {
      String finalText = attributesAndDeclaration + "$$Name$$";
      TextRange range = new TextRange(attributesAndDeclaration.length(), attributesAndDeclaration.length() + "$$Name$$".length());
      return getQuickNavigateHtmlHighlighting(element, qName, "", finalText, range);
    }
    else {
      return attributesAndDeclaration + buildHtmlForName(element, qName);
    }
  }

  @NotNull
  private static String buildHtmlForName(@NotNull final JSElement element, @NotNull String name) {
    CharSequence result = ApplicationManager.getApplication().isUnitTestMode()
                          ? null
                          : JSHtmlHighlightingUtil.tryGetHtmlHighlightingForName(element, name);
    if (result == null) {
      result = XmlTagUtilBase.escapeString(name, false);
    }

    return result.toString();
  }

  /**
   * Non-null input always gives non-null output. A leaf token whose type is an identifier name is
   * replaced by its parent, so hovering the name token compares against the declaration or
   * reference node. Other leaves are returned unchanged.
   */
  @Contract("!null->!null")
  protected static PsiElement getOriginalElementOrParentIfLeaf(@Nullable final PsiElement originalElement) {
    if (originalElement instanceof LeafPsiElement && JSKeywordSets.IDENTIFIER_NAMES.contains(originalElement.getNode().getElementType())) {
      return originalElement.getParent();
    }
    return originalElement;
  }
}
