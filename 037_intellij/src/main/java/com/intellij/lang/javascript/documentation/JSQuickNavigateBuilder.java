/*
 * Builds the short HTML text shown for quick navigation over JavaScript and TypeScript elements:
 * functions, classes, field variables, object literal properties and XML tokens.
 * getQuickNavigateInfo unwraps an offset-based implicit element, takes its navigation element and
 * dispatches by PSI type to a builder for that kind. Each builder appends attributes, qualified
 * name, parameters, type text and initializer into a StringBuilder, then hands the text to
 * buildResult. buildResult prefixes an ObjectKind label and may add styled notes for an inferred
 * type or a different file. Protected hooks such as getTypeSubstitutor,
 * getVariableOrFieldInferredTypeText and isIncludeObjectInExtendsList return neutral defaults
 * here, so subclasses can refine the output.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSKeywordSets;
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
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.lang.javascript.ui.JSFormatUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlToken;
import com.intellij.ui.ColorUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSQuickNavigateBuilder {
  /**
   * Label placed before the presented text; each prefix is a parenthesized word plus a trailing
   * space, except SIMPLE_DECLARATION, whose empty prefix lets the declaration's own keywords such
   * as "class" or "function" stand alone.
   */
  protected enum ObjectKind {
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
   * Branch order matters: an element implementing several of these interfaces takes the first
   * match, so a JSFunction is never treated as a property or field. Any element kind not listed
   * yields null.
   */
  @Nullable
  protected String getQuickNavigateInfoForNavigationElement(@NotNull final PsiElement element,
                                                            @NotNull PsiElement originalElement) {
    if (element instanceof JSFunction) {
      return createQuickNavigateForFunction((JSFunction)element, originalElement);
    }
    else if (element instanceof JSClass) {
      return createQuickNavigateForJSClass((JSClass)element, originalElement);
    }
    else if (element instanceof JSFieldVariable) {
      return createQuickNavigateForVariableOrField((JSFieldVariable)element, originalElement);
    }

    if (element instanceof JSProperty) {
      return createQuickNavigateForProperty((JSProperty)element, originalElement);
    }
    else if (element instanceof XmlToken) {
      // A token inside an XML attribute is shown as the attribute name and its value; only other
      // tokens fall through to the tag-context form.
      String xmlAttributeDoc = checkAndGetXmlAttributeQuickNavigate(element);

      if (xmlAttributeDoc != null) return xmlAttributeDoc;

      JSTagContextBuilder builder = new JSTagContextBuilder(element, "XmlTag");
      // For a token with text "\"foo\"", the quotes are stripped, giving foo, a colon and the type
      // name that JSTagContextBuilder resolved for the "XmlTag" context.
      return StringUtil.unquoteString(element.getText()) + ":" + builder.typeName;
    }

    return null;
  }

  @Nullable
  public final String getQuickNavigateInfo(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    // A null originalElement yields null even when element is present, because every builder needs
    // it to compare files and hovered identifiers.
    if (originalElement == null) return null;
    // The implicit element is replaced by the element at its offset, which may be null and then
    // yields null below.
    if (element instanceof JSOffsetBasedImplicitElement) element = ((JSOffsetBasedImplicitElement)element).getElementAtOffset();

    // Dispatch uses the navigation element, so the per-kind builders see the element's navigation
    // target rather than the element passed in.
    return element == null ? null : getQuickNavigateInfoForNavigationElement(element.getNavigationElement(), originalElement);
  }

  @Nullable
  protected final String createQuickNavigateForProperty(@NotNull JSProperty element, @NotNull PsiElement originalElement) {
    // A property with neither a name nor a computable computed name produces no text at all.
    String name = JSPsiImplUtils.getNameOrComputedPropertyName(element, true);
    if (name == null) return null;

    // When the hovered element is the property itself, or its identifier leaf lifted to the
    // property, the qualifier is omitted; otherwise a property of a literal assigned to variable
    // config is shown as config.port.
    JSQualifiedNamedElement parent = element == getOriginalElementOrParentIfLeaf(originalElement) ? null : getPropertyParent(element);

    StringBuilder text = new StringBuilder();

    if (parent != null) {
      text.append(parent.getQualifiedName()).append(".");
    }
    text.append(name);
    JSTypeSubstitutor substitutor = getTypeSubstitutor(element, originalElement);
    String typeText = getTypeTextForQuickNavigate(getPropertyTypeText(element), substitutor);
    appendEscapedType(element, typeText, text);

    JSExpression value = element.getValue();
    // A property whose value is a function expression gets the "(function) " label; any other
    // value, or none, gets "(property) ".
    ObjectKind kind = value instanceof JSFunctionExpression ? ObjectKind.FUNCTION : ObjectKind.PROPERTY;

    return buildResult(kind, text.toString(), false, element, originalElement);
  }

  @Nullable
  protected JSType getPropertyTypeText(@NotNull JSProperty element) {
    // The property type passes through JSTypeUtils.widenLiteralTypes before formatting; subclasses
    // may override this to supply a different type.
    return JSTypeUtils.widenLiteralTypes(element.getType());
  }

  @Nullable
  private static JSQualifiedNamedElement getPropertyParent(@NotNull final JSProperty property) {
    PsiElement parent = property.getParent();
    if (parent instanceof JSObjectLiteralExpression) {
      PsiElement literalContainer = parent.getParent();

      if (literalContainer instanceof JSVariable) {
        return (JSVariable)literalContainer;
      }
    }
    return null;
  }

  /**
   * A file name is required when the element has a virtual file and it differs from the file of
   * the original element.
   */
  protected static boolean isFileNameRequired(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    final VirtualFile elementFile = PsiUtilCore.getVirtualFile(element);
    final VirtualFile originalFile = PsiUtilCore.getVirtualFile(originalElement);
    // A null element file gives false; a non-null element file with a null original file gives
    // true, because equals(null) is false.
    return elementFile != null && !elementFile.equals(originalFile);
  }

  @Nullable
  protected String createQuickNavigateForFunction(@NotNull final JSFunction function, final PsiElement originalElement) {
    // The parent is passed both to the keyword decision and to getParentInfo, which qualifies
    // class members with the class name.
    final PsiElement parent = JSResolveUtil.findParent(function);

    StringBuilder result = new StringBuilder();

    JSTypeSubstitutor substitutor = getTypeSubstitutor(function, originalElement);
    // Computed once, because it both adds the "function " keyword to the text and selects the
    // ObjectKind below; the two must agree.
    final boolean shouldAppendFunctionKeyword = shouldAppendFunctionKeyword(function, parent);

    appendFunctionAttributesAndName(function, parent, result, shouldAppendFunctionKeyword, substitutor);

    boolean get = function.isGetProperty();
    boolean set = function.isSetProperty();
    final boolean isGetterOrSetter = get || set;

    // Getters and setters get no parameter list, so they read like a property followed by a type.
    if (!isGetterOrSetter) {
      appendParameterList(function, result, substitutor);
    }
    // For a setter this is the type of its first parameter; for others it is the return type, or
    // null when not presentable.
    String varType = getReturnTypeTextForQuickNavigate(function, get, set, substitutor);
    appendEscapedType(function, varType, result);

    ObjectKind kind = getFunctionKind(function, isGetterOrSetter, shouldAppendFunctionKeyword);
    return buildResult(kind, result.toString(), false, function, originalElement);
  }

  /**
   * Getters and setters are labelled as properties and constructors get no label. Functions
   * printed with the "function " keyword also get no label, since the keyword already says what
   * they are; methods, function properties and signatures get "(function) ".
   */
  @NotNull
  protected ObjectKind getFunctionKind(@NotNull JSFunction function, boolean isGetterOrSetter, boolean shouldAppendKeyword) {
    if (isGetterOrSetter) {
      return ObjectKind.PROPERTY;
    }
    if (function.isConstructor()) {
      return ObjectKind.SIMPLE_DECLARATION;
    }
    return shouldAppendKeyword ? ObjectKind.SIMPLE_DECLARATION : ObjectKind.FUNCTION;
  }

  private void appendParameterList(@NotNull JSFunction function, @NotNull StringBuilder result, @NotNull JSTypeSubstitutor substitutor) {
    result.append('(');
    JSParameterList jsParameterList = function.getParameterList();

    if (jsParameterList != null) {
      // The position after '(' is recorded so ", " is inserted before every parameter except the
      // first; each parameter always appends at least its name, so the length grows each time.
      int start = result.length();

      for (JSParameterListElement p : jsParameterList.getParameters_2()) {
        if (start != result.length()) result.append(", ");

        result.append(p.getName());
        // Optional parameters are marked with "?" right after the name, before the separator and
        // type, as in "a?" followed by the type.
        if (p.isOptional()) result.append("?");

        String typeText = getTypeTextForQuickNavigate(p.getType(), substitutor);

        // A parameter whose type cannot be formatted is shown by name alone.
        if (typeText != null) {
          appendEscapedType(p, typeText, result);
        }
      }
    }
    result.append(')');
  }

  protected static String buildResult(@NotNull ObjectKind kind,
                                      @NotNull String objectText,
                                      boolean isInferred,
                                      @NotNull PsiElement element,
                                      @NotNull PsiElement originalElement) {
    // The plain prefix-plus-text form is used only when the type is not inferred and the element
    // lives in the same file as the hovered element.
    final boolean needFileName = isFileNameRequired(element, originalElement);

    if (!isInferred && !needFileName) {
      return kind.toPrefix() + objectText;
    }
    else {
      VirtualFile file = PsiUtilCore.getVirtualFile(element);
      // When needFileName is true this holds, because isFileNameRequired returns true only for an
      // element with a virtual file.
      assert file != null;
      String inferredText = isInferred ? "inferred" : "";
      String fileNameText = needFileName ? "(" + file.getName() + ")" : "";
      String kindText = kind.toPrefix();
      // Produces, for example, the object text, then " <span ...><i>inferred</i></span>" and then
      // " <span ...>(a.ts)</span>"; a part with empty text contributes nothing.
      return kindText + objectText + buildAdditionalInformationText(inferredText, true) + buildAdditionalInformationText(fileNameText, false);
    }
  }

  /**
   * Text is assembled in a fixed order: attributes, var keyword, class qualifier, name, type,
   * initializer. buildResult then adds the kind label and any notes.
   */
  protected final String createQuickNavigateForVariableOrField(@NotNull JSFieldVariable variableOrField, PsiElement originalElement) {
    PsiElement parent = JSResolveUtil.findParent(variableOrField);

    StringBuilder result = new StringBuilder();

    JSTypeSubstitutor substitutor = getTypeSubstitutor(variableOrField, originalElement);

    // Attributes come before the var keyword, so an exported constant reads "export const x"
    // rather than the reverse.
    appendAttrList(variableOrField, result);

    if (variableOrField instanceof JSVariable) {
      result.append(getVarPrefix((JSVariable)variableOrField));
    }

    String parentInfo = getParentInfo(parent, variableOrField, substitutor);
    String name = JSDocumentationBuilder.getNameForDocumentation(variableOrField);
    // With the default getParentInfo, only class members get a qualifier: the class's qualified
    // name, or "default" when it has none.
    if (!StringUtil.isEmpty(parentInfo)) {
      result.append(parentInfo);
      // No dot is placed before names starting with '[', so a computed member name reads Cls[...]
      // instead of Cls.[...].
      if (!StringUtil.startsWithChar(name, '[')) {
        result.append(".");
      }
    }
    result.append(name);

    String variableOrFieldTypeText = getTypeTextForQuickNavigate(getVariableOrFieldType(variableOrField), substitutor);
    String inferredType = getVariableOrFieldInferredTypeText(variableOrField, originalElement, substitutor);

    // The inferred type text replaces the declared one only when a declared type text exists;
    // without a declared type nothing is appended, even if an inferred text is present.
    if (variableOrFieldTypeText != null) {
      appendEscapedType(variableOrField, inferredType != null ? inferredType : variableOrFieldTypeText, result);
    }

    if (variableOrField instanceof JSVariable && ((JSVariable)variableOrField).hasInitializer()) {
      appendVariableInitializer((JSVariable)variableOrField, result);
    }

    // Evaluated after the text is built; it only decides whether buildResult adds the italic
    // "inferred" note.
    boolean isInferredType = isInferredVariableType(variableOrField, variableOrFieldTypeText, inferredType);
    ObjectKind kind = getFieldOrVariableKind(variableOrField);
    return buildResult(kind, result.toString(), isInferredType, variableOrField, originalElement);
  }

  @NotNull
  protected ObjectKind getFieldOrVariableKind(@NotNull JSFieldVariable variableOrField) {
    // Parameters are labelled "(parameter) "; all other variables and fields get the empty prefix.
    ObjectKind kind = variableOrField instanceof JSParameter ? ObjectKind.PARAMETER : ObjectKind.SIMPLE_DECLARATION;

    return kind;
  }

  protected boolean isInferredVariableType(@NotNull JSFieldVariable variableOrField,
                                           @Nullable String variableOrFieldTypeText,
                                           @Nullable String inferredType) {
    // The note is shown only when an inferred text exists and differs from the declared text; for
    // example, the declared "any" with inferred "number" counts as inferred.
    return inferredType != null && !inferredType.equals(variableOrFieldTypeText);
  }

  private static String buildAdditionalInformationText(@NotNull String text, boolean italic) {
    // Empty text returns "", which is how buildResult omits a missing inferred or file-name part.
    if (StringUtil.isEmpty(text)) return "";

    // The note takes the foreground color of unused-element highlighting, so it looks dimmed next
    // to the main text.
    Color color = CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES.getDefaultAttributes().getForegroundColor();

    StringBuilder result = new StringBuilder();
    result.append(" <span");

    result.append(" style=\"");

    Font font = UIUtil.getLabelFont();
    // In unit test mode the style attribute is left empty, so expected output does not depend on
    // the label font or the color scheme.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      if (font != null) {
        result.append("font-size:").append(font.getSize()).append("pt").append(";");
      }
      if (color != null) {
        result.append("color:").append(ColorUtil.toHex(color)).append(";");
      }
    }

    result.append("\">");

    if (italic) result.append("<i>");
    result.append(text);
    if (italic) result.append("</i>");
    result.append("</span>");

    return result.toString();
  }

  /**
   * A class without a qualified name yields null rather than partial text.
   */
  @Nullable
  protected String createQuickNavigateForJSClass(@NotNull final JSClass jsClass, PsiElement originalElement) {
    String qName = jsClass.getQualifiedName();
    if (qName == null) {
      return null;
    }

    StringBuilder result = new StringBuilder();

    // For qName "a.b.Foo" this is "a.b"; for a top-level "Foo" it is "". The same value prints the
    // class name and shortens supertypes from the same package.
    String packageName = StringUtil.getPackageName(qName);

    appendClassAttributesAndName(jsClass, originalElement, packageName, result);
    appendClassExtendsAndImplements(jsClass, packageName, result);
    return buildResult(ObjectKind.SIMPLE_DECLARATION, result.toString(), false, jsClass, originalElement);
  }

  @Nullable
  protected String getParentInfo(@Nullable PsiElement parent, @NotNull PsiNamedElement element, @NotNull final JSTypeSubstitutor substitutor) {
    if (parent instanceof JSClass) {
      return StringUtil.notNullize(((JSClass)parent).getQualifiedName(), "default");
    }
    return "";
  }

  @Nullable
  private static String checkAndGetXmlAttributeQuickNavigate(@NotNull PsiElement element) {
    String xmlAttributeDoc = null;

    // The token's attribute is found either as its direct parent or, for a token inside an
    // attribute value, as the value's parent; any other position gives null.
    PsiElement xmlAttribute = element.getParent() instanceof XmlAttribute
                              ? element.getParent()
                              : element.getParent() instanceof XmlAttributeValue &&
                                element.getParent().getParent() instanceof XmlAttribute
                                ? element.getParent().getParent()
                                : null;
    if (xmlAttribute != null) {
      // A missing value is treated as empty; the result is the attribute name, a space and the
      // unquoted value.
      String value = StringUtil.unquoteString(StringUtil.notNullize(((XmlAttribute)xmlAttribute).getValue()));
      xmlAttributeDoc = ((XmlAttribute)xmlAttribute).getName() + " " + value;
    }
    return xmlAttributeDoc;
  }

  @Nullable
  protected String getReturnTypeTextForQuickNavigate(@NotNull JSFunction function,
                                                     boolean get,
                                                     boolean set,
                                                     @NotNull JSTypeSubstitutor substitutor) {
    // Only a pure setter takes this path and shows the type of its first parameter; a setter
    // without parameters shows no type.
    if (!get && set) {
      JSParameterList jsParameterList = function.getParameterList();

      if (jsParameterList != null) {
        JSParameterListElement[] jsParameters = jsParameterList.getParameters_2();

        if (jsParameters.length > 0) {
          return getTypeTextForQuickNavigate(jsParameters[0].getType(), substitutor);
        }
      }
      return null;
    }

    final JSType type = JSFunctionImpl.getReturnTypeInContext(function, null);
    // Return types judged not presentable give null, so appendEscapedType adds nothing after the
    // parameter list.
    if (!JSSymbolPresentationUtils.isPossiblyPresentableType(type, function, true)) {
      return null;
    }

    return getTypeTextForQuickNavigate(type, substitutor);
  }

  @Nullable
  protected String getTypeTextForQuickNavigate(@Nullable JSType rawType, @NotNull JSTypeSubstitutor substitutor) {
    // Generic arguments are substituted first, so with a non-empty substitutor a parameter typed T
    // shows the bound type; a null result gives null.
    JSType type = JSTypeUtils.applyGenericArguments(rawType, substitutor);
    return type != null ? type.getTypeText(JSType.TypeTextFormat.PRESENTABLE) : null;
  }

  protected void appendFunctionAttributesAndName(@NotNull JSFunction function,
                                                 @Nullable PsiElement parent,
                                                 @NotNull StringBuilder result,
                                                 boolean shouldAppendKeyword,
                                                 @NotNull JSTypeSubstitutor substitutor) {
    // Parts are appended in order: attributes, optional "function ", class qualifier with a dot,
    // then the name or "<unknown>" when the function has none.
    appendAttrList(function, result);

    if (shouldAppendKeyword) {
      result.append("function ");
    }

    String parentInfo = getParentInfo(parent, function, substitutor);
    if (!StringUtil.isEmpty(parentInfo)) {
      result.append(parentInfo).append(".");
    }

    result.append(StringUtil.notNullize(function.getName(), "<unknown>"));
  }

  protected boolean shouldAppendFunctionKeyword(@NotNull final JSFunction function, @Nullable final PsiElement parent) {
    // No keyword is shown for getters and setters, function properties, TypeScript signatures and
    // function types, or class members, since these are not declared with the keyword.
    if (JSPsiImplUtils.isGetterOrSetter(function)) return false;
    return !(function instanceof JSFunctionProperty ||
             function instanceof TypeScriptFunctionSignature ||
             function instanceof TypeScriptFunctionType)
           && !(parent instanceof JSClass);
  }

  protected void appendAttrList(@NotNull JSAttributeListOwner owner, @NotNull StringBuilder result) {
    final JSAttributeList attributeList = owner.getAttributeList();
    // Without an attribute list nothing is appended, not even async, static or generator.
    if (attributeList == null) return;
    JSAttributeList.AccessType type = attributeList.getAccessType();

    String visibilityOrExportPart = null;

    // Class members show visibility as formatted by JSFormatUtil. Elements outside a class may
    // instead show an export keyword, but never both.
    PsiElement jsClass = JSUtils.getMemberContainingClass(owner);
    if (jsClass != null) {
      visibilityOrExportPart = JSFormatUtil.formatVisibility(type, owner);
    }
    else if (owner instanceof JSQualifiedNamedElement) {
      JSElement scope = ES6PsiUtil.getExportScope(owner);
      // Export keywords appear only for elements in a TypeScript module or an external module
      // scope.
      if (scope instanceof TypeScriptModule || ES6PsiUtil.isExternalModule(scope)) {
        // isExported is checked first, so an element that reports both shows plain "export".
        if (((JSQualifiedNamedElement)owner).isExported()) {
          visibilityOrExportPart = "export";
        }
        else if (((JSQualifiedNamedElement)owner).isExportedWithDefault()) {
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

  protected void appendPlainModifierList(@NotNull JSAttributeList attributeList, @NotNull StringBuilder result) {
    // Modifiers are always written in the order async, static, generator, each followed by a
    // space.
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.ASYNC);
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.STATIC);
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.GENERATOR);
  }

  @Nullable
  protected String getVariableOrFieldInferredTypeText(@NotNull JSElement resolved,
                                                      @NotNull PsiElement originalElement,
                                                      @NotNull JSTypeSubstitutor substitutor) {
    // The default reports no inferred type, so variables show only their declared type and never
    // the "inferred" note.
    return null;
  }

  protected JSType getVariableOrFieldType(@NotNull JSTypeDeclarationOwner variable) {
    return variable.getType();
  }

  @NotNull
  protected JSTypeSubstitutor getTypeSubstitutor(@NotNull JSElement el, @NotNull final PsiElement originalElement) {
    // The default returns the empty substitutor; subclasses can derive one from the hovered
    // element's context.
    return JSTypeSubstitutor.EMPTY;
  }

  protected void appendEscapedType(@NotNull PsiElement context, @Nullable String varType, @NotNull StringBuilder builder) {
    // Null or empty type text appends nothing. Otherwise the separator for the context and the
    // XML-escaped text follow, so Array<string> becomes Array&lt;string&gt; in the HTML.
    if (!StringUtil.isEmpty(varType)) {
      builder.append(JSSymbolPresentationProvider.getDefaultTypeSeparator(context)).append(StringUtil.escapeXml(varType));
    }
  }

  protected void appendClassAttributesAndName(@NotNull JSClass jsClass,
                                              @NotNull PsiElement originalElement,
                                              @Nullable String packageOrModule,
                                              @NotNull StringBuilder result) {
    appendAttrList(jsClass, result);
    // Interfaces are written with "interface ", everything else with "class ".
    result.append(jsClass.isInterface() ? "interface " : "class ");
    appendClassNameWithPackage(jsClass, packageOrModule, result);
  }

  protected void appendClassNameWithPackage(@NotNull JSClass jsClass, @Nullable String packageOrModule, @NotNull StringBuilder result) {
    // An empty or null package gives the bare class name with no leading dot.
    if (!StringUtil.isEmpty(packageOrModule)) result.append(packageOrModule).append(".");
    result.append(jsClass.getName());
  }

  protected void appendClassExtendsAndImplements(@NotNull JSClass jsClass,
                                                 @NotNull String packageNameOrEmptyString,
                                                 @NotNull StringBuilder result) {
    final String extendsList = generateReferenceTargetList(jsClass.getExtendsList(), packageNameOrEmptyString);
    // With no extends list, " extends Object" is added only when the hook allows it and the class
    // is not itself named Object, avoiding "Object extends Object".
    if (extendsList == null && isIncludeObjectInExtendsList() && !"Object".equals(jsClass.getName())) {
      result.append(" extends Object");
    }
    else if (extendsList != null) {
      result.append(" extends ").append(extendsList);
    }

    final String implementsList = generateReferenceTargetList(jsClass.getImplementsList(), packageNameOrEmptyString);
    // The implements part starts on a new line, after any extends part.
    if (implementsList != null) result.append("\nimplements ").append(implementsList);
  }

  protected boolean isIncludeObjectInExtendsList() {
    return false;
  }

  @Nullable
  private static String generateReferenceTargetList(@Nullable final JSReferenceList implementsList, @NotNull String packageName) {
    // A null list, or one with no reference texts, gives null, so callers append nothing.
    if (implementsList == null) return null;
    StringBuilder result = null;
    final String[] referenceExpressionTexts = implementsList.getReferenceTexts();
    for (String refExprText : referenceExpressionTexts) {
      // Each reference is resolved through imports first; a null resolution becomes "" before its
      // package is taken.
      refExprText = JSImportHandlingUtil.resolveTypeName(refExprText, implementsList);
      if (result == null) result = new StringBuilder();
      else result.append(",");
      refExprText = StringUtil.notNullize(refExprText);
      String referencedPackageName = StringUtil.getPackageName(refExprText);
      // Names from the class's own package are shortened: with package "a.b", "a.b.Base" becomes
      // "Base" while "c.Other" stays whole. For a top-level name, lastIndexOf returns -1 and the
      // whole text is kept. Entries are joined by "," without spaces.
      result.append(referencedPackageName.equals(packageName) ? refExprText.substring(refExprText.lastIndexOf('.') + 1) : refExprText);
    }

    return result == null ? null : result.toString();
  }

  @NotNull
  protected String getVarPrefix(@NotNull JSVariable variable) {
    JSVarStatement statement = variable.getStatement();
    final JSVarStatement.VarKeyword keyword = statement != null ? statement.getVarKeyword() : null;
    // Returns the declaring keyword and a space, such as "const ", or "" when the variable has no
    // statement or keyword.
    return keyword != null ? keyword.getText() + " " : "";
  }

  protected void appendVariableInitializer(@NotNull JSVariable variable, @NotNull StringBuilder result) {
    // The short literal-or-reference text is preferred; only without it is the full initializer
    // source used.
    String initializerText = variable.getLiteralOrReferenceInitializerText();
    if (initializerText == null) {
      JSExpression initializer = variable.getInitializer();
      if (initializer != null) initializerText = initializer.getText();
    }

    if (initializerText != null) {
      int maxInitStringLengthToShow = 50;
      // An initializer of 80 characters is cut to its first 50 plus "...". Escaping happens after
      // the cut, so the cut never splits an XML entity.
      if (initializerText.length() > maxInitStringLengthToShow) {
        initializerText = initializerText.substring(0, maxInitStringLengthToShow) + "...";
      }
      result.append(" = ").append(StringUtil.escapeXml(initializerText));
    }
  }

  protected static void appendModifierWithSpace(@NotNull StringBuilder result,
                                                @NotNull JSAttributeList attributeList,
                                                @NotNull JSAttributeList.ModifierType modifier) {
    // A modifier's keyword is written with a trailing space only when the attribute list has that
    // modifier.
    if (attributeList.hasModifier(modifier)) result.append(modifier.keyword).append(" ");
  }

  @Nullable
  protected String createQuickNavigateForJSElement(@NotNull JSElement element, @NotNull PsiElement originalElement, @NotNull final String declaration, @NotNull final ObjectKind kind) {
    // Qualified elements use their qualified name, so a namespaced element reads ns.Name; an empty
    // or null name yields null.
    String name = element instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)element).getQualifiedName() : element.getName();
    if (StringUtil.isEmpty(name)) return null;

    StringBuilder result = new StringBuilder();

    if (element instanceof JSAttributeListOwner) {
      appendAttrList((JSAttributeListOwner)element, result);
    }

    // The caller-supplied declaration keyword is written with a space only when non-empty; the
    // label comes from the caller's kind.
    if (!declaration.isEmpty()) {
      result.append(declaration);
      result.append(" ");
    }
    result.append(name);
    return buildResult(kind, result.toString(), false, element, originalElement);
  }

  @Contract("!null->!null")
  protected static PsiElement getOriginalElementOrParentIfLeaf(@Nullable PsiElement originalElement) {
    // An identifier-like leaf is replaced by its parent declaration, so it can be compared with
    // the navigated element; other elements, including null, are returned unchanged.
    if (originalElement instanceof LeafPsiElement &&
        JSKeywordSets.IDENTIFIER_NAMES.contains(originalElement.getNode().getElementType())) {
      originalElement = originalElement.getParent();
    }
    return originalElement;
  }
}
