/*
 * Builds the short HTML line shown in quick navigation for JavaScript functions, classes, fields
 * and variables, object-literal properties and XML tokens. getQuickNavigateInfo unwraps
 * offset-based implicit elements, takes the navigation element and dispatches on its PSI type to a
 * per-kind builder. The function, class, variable and property builders each fill a fresh
 * StringBuilder in a fixed order (attributes, parent qualifier, name, parameters, type after a
 * separator, initializer) and hand it to buildResult. buildResult wraps the text in a centered div
 * with a kind prefix and optional "inferred" and file-name spans. Protected hooks such as the type
 * substitutor, inferred type and parent info return neutral defaults here, so subclasses can
 * change the output without touching the assembly order.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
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
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTagContextBuilder;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlToken;
import com.intellij.ui.ColorUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSQuickNavigateBuilder {
  /**
   * Kind of the described object; buildResult puts its prefix before the object text, and
   * SIMPLE_DECLARATION adds nothing.
   */
  protected enum ObjectKind {
    SIMPLE_DECLARATION {
      @NotNull
      @Override
      public String toPrefix() {
        return "";
      }
    },
    PROPERTY {
      @NotNull
      @Override
      public String toPrefix() {
        return "(property) ";
      }
    },
    PARAMETER {
      @NotNull
      @Override
      public String toPrefix() {
        return "(parameter) ";
      }
    },
    FUNCTION {
      @NotNull
      @Override
      public String toPrefix() {
        return "(function) ";
      }
    };

    @NotNull
    public abstract String toPrefix();
  }

  @Nullable
  protected String getQuickNavigateInfoForNavigationElement(PsiElement element, PsiElement originalElement) {
    // A null originalElement yields null at once, because buildResult compares the element's file
    // with the original's file.
    if (originalElement == null) return null;
    if (element instanceof JSFunction) return createQuickNavigateForFunction((JSFunction)element, originalElement);
    if (element instanceof JSClass) return createQuickNavigateForJSClass((JSClass)element, originalElement);
    if (element instanceof JSFieldVariable) {
      return createQuickNavigateForVariableOrField((JSFieldVariable )element, originalElement);
    }
    if (element instanceof JSProperty) {
      return createQuickNavigateForProperty((JSProperty)element, originalElement);
    }
    // For an XML token, the attribute form "name value" wins; otherwise the token's unquoted text
    // is joined with the enclosing tag context's type name, so a token "\"foo\"" gives "foo:"
    // followed by that type name.
    if (element instanceof XmlToken) {
      String xmlAttributeDoc = checkAndGetXmlAttributeQuickNavigate(element);
      if (xmlAttributeDoc != null) {
        return xmlAttributeDoc;
      }

      JSTagContextBuilder builder = new JSTagContextBuilder(element, "XmlTag");
      return StringUtil.unquoteString(element.getText()) + ":" + builder.typeName;
    }
    // Unhandled element types yield null.
    return null;
  }

  @Nullable
  public final String getQuickNavigateInfo(PsiElement element, final PsiElement originalElement) {
    // An offset-based implicit element is replaced by the element at its offset; if that is null,
    // the result is null.
    if (element instanceof JSOffsetBasedImplicitElement) {
      element = ((JSOffsetBasedImplicitElement)element).getElementAtOffset();
    }
    return element == null ? null : getQuickNavigateInfoForNavigationElement(element.getNavigationElement(), originalElement);
  }

  @Nullable
  protected final String createQuickNavigateForProperty(@NotNull JSProperty element, @NotNull PsiElement originalElement) {
    // With no name, including no computed name, nothing is shown; this is the only null exit of
    // this method.
    final String name = JSPsiImplUtils.getNameOrComputedPropertyName(element, true);
    if (name == null) return null;

    final JSQualifiedNamedElement parent = getPropertyParent(element);
    final StringBuilder text = new StringBuilder();
    // The qualifier appears only when getPropertyParent finds a variable, so for "var a = {b: 1}"
    // the text starts "a.b".
    if (parent != null) {
      text.append(parent.getQualifiedName()).append(".");
    }
    text.append(name);


    final JSTypeSubstitutor substitutor = getTypeSubstitutor(element, originalElement);
    final String typeText = getTypeTextForQuickNavigate(getPropertyTypeText(element), substitutor);
    appendEscapedType(element, typeText, text);

    final JSExpression value = element.getValue();
    // A property whose value is a function expression is labelled as a function; any other value,
    // or none, is labelled as a property.
    final ObjectKind kind = value instanceof JSFunctionExpression ? ObjectKind.FUNCTION : ObjectKind.PROPERTY;
    return buildResult(kind, text.toString(), false, element, originalElement);
  }

  @Nullable
  protected JSType getPropertyTypeText(@NotNull JSProperty element) {
    // Passes the property's type through JSTypeUtils.widenLiteralTypes before display; subclasses
    // can override this to pick another type.
    return JSTypeUtils.widenLiteralTypes(element.getJSType());
  }

  @Nullable
  private static JSQualifiedNamedElement getPropertyParent(@NotNull JSProperty property) {
    // Only an object literal that is the direct child of a variable counts; a literal nested in
    // another literal or passed as an argument gives null, so its properties get no qualifier.
    final PsiElement parent = property.getParent();

    if (parent instanceof JSObjectLiteralExpression) {
      final PsiElement literalContainer = parent.getParent();
      if (literalContainer instanceof JSVariable) {
        return (JSVariable)literalContainer;
      }
    }
    return null;
  }

  protected static boolean isFileNameRequired(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    final VirtualFile elementFile = PsiUtilCore.getVirtualFile(element);
    final VirtualFile originalFile = PsiUtilCore.getVirtualFile(originalElement);
    // True only when the element has a file and the original element's file differs from it or is
    // missing; this decides whether buildResult adds the "(name)" suffix.
    return elementFile != null && !elementFile.equals(originalFile);
  }

  @Nullable
  protected String createQuickNavigateForFunction(@NotNull final JSFunction function, PsiElement originalElement) {
    // Text is assembled as attributes, optional "function" keyword, parent qualifier, name,
    // parameter list and type. Getters and setters skip the parameter list and get the
    // "(property)" prefix.
    final PsiElement parent = JSResolveUtil.findParent(function);

    final StringBuilder result = new StringBuilder();
    JSTypeSubstitutor substitutor = getTypeSubstitutor(function, originalElement);
    appendFunctionAttributesAndName(function, parent, result, substitutor);
    final boolean get = function.isGetProperty();
    final boolean set = function.isSetProperty();
    final boolean isGetterOrSetter = get || set;
    if (!isGetterOrSetter) {
      appendParameterList(function, result, substitutor);
    }
    // For a pure setter this is the first parameter's type rather than the return type.
    final String varType = getReturnTypeTextForQuickNavigate(function, get, set, substitutor);
    appendEscapedType(function, varType, result);
    final ObjectKind kind = isGetterOrSetter ? ObjectKind.PROPERTY : ObjectKind.SIMPLE_DECLARATION;
    return buildResult(kind, result.toString(), false, function, originalElement);
  }

  private void appendParameterList(@NotNull JSFunction function, @NotNull StringBuilder result, @NotNull JSTypeSubstitutor substitutor) {
    // Parentheses are always written, so a function with no parameter list still shows "()".
    result.append('(');

    JSParameterList jsParameterList = function.getParameterList();
    if (jsParameterList != null) {
      // start marks the buffer length just after "(", so only the first parameter goes without the
      // ", " separator.
      int start = result.length();
      for (JSParameterListElement p : jsParameterList.getParameters()) {
        if (start != result.length()) {
          result.append(", ");
        }
        result.append(p.getName());
        // An optional parameter shows "?" directly after its name, before the type separator, e.g.
        // "(a?, b)" when neither has a type.
        if (p.isOptional()) {
          result.append("?");
        }

        String typeText = getTypeTextForQuickNavigate(p.getType(), substitutor);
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
    // When the type is not inferred and no file name is needed, the plain centered div is returned
    // without the extra spans.
    final boolean needFileName = isFileNameRequired(element, originalElement);

    if (!isInferred && !needFileName) {
      return "<div align=\"center\">" + kind.toPrefix() + objectText + "</div>";
    }

    final VirtualFile file = PsiUtilCore.getVirtualFile(element);
    // isFileNameRequired returns true only with a non-null element file, so file is set whenever
    // it is dereferenced below.
    assert !needFileName || file != null;

    String inferredText = isInferred? "inferred" : "";
    String fileNameText = needFileName? "(" + file.getName() + ")" : "";
    final String kindText = kind.toPrefix();
    // Empty marker texts become empty strings in buildAdditionalInformationText, so both spans can
    // be appended unconditionally.
    return "<div align=\"center\">" + kindText + objectText + buildAdditionalInformationText(inferredText, true) + buildAdditionalInformationText(fileNameText, false) + "</div>";
  }

  protected final String createQuickNavigateForVariableOrField(@NotNull JSFieldVariable variableOrField,
                                                              PsiElement originalElement) {
    // Order of output: attributes, var keyword, parent qualifier, name, type, initializer.
    final PsiElement parent = JSResolveUtil.findParent(variableOrField);

    final StringBuilder result = new StringBuilder();
    final JSTypeSubstitutor substitutor = getTypeSubstitutor(variableOrField, originalElement);
    appendAttrList(variableOrField, result);
    if (variableOrField instanceof JSVariable) {
      result.append(getVarPrefix((JSVariable) variableOrField));
    }
    final String parentInfo = getParentInfo(parent, variableOrField, substitutor);
    if (!StringUtil.isEmpty(parentInfo)) {
      result.append(parentInfo).append(".");
    }
    result.append(variableOrField.getName());

    final String variableOrFieldTypeText = getTypeTextForQuickNavigate(getVariableOrFieldType(variableOrField), substitutor);
    // The inferred type from the hook replaces the declared type text, but only when a declared
    // type text exists.
    final String inferredType = getVariableOrFieldInferredTypeText(variableOrField, originalElement, substitutor);
    if (variableOrFieldTypeText != null) {
      appendEscapedType(variableOrField, inferredType != null ? inferredType : variableOrFieldTypeText, result);
    }
    if (variableOrField instanceof JSVariable && ((JSVariable)variableOrField).hasInitializer()) {
      appendVariableInitializer((JSVariable)variableOrField, result);
    }

    // The "inferred" marker is set only when an inferred type exists and differs from the declared
    // type text.
    final boolean isInferredType = inferredType != null && !inferredType.equals(variableOrFieldTypeText);
    // Parameters get the "(parameter)" prefix; every other variable or field gets no prefix.
    final ObjectKind kind = variableOrField instanceof JSParameter ? ObjectKind.PARAMETER : ObjectKind.SIMPLE_DECLARATION;
    return buildResult(kind, result.toString(), isInferredType, variableOrField, originalElement);
  }

  private static String buildAdditionalInformationText(@NotNull String text, boolean italic) {
    // Empty text yields "", which lets buildResult append this unconditionally.
    if (StringUtil.isEmpty(text)) return "";

    // Uses the default foreground of the unused-element attributes as the marker color.
    Color color = CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES.getDefaultAttributes().getForegroundColor();

    StringBuilder result = new StringBuilder();
    result.append(" <span");
    result.append(" style=\"");
    Font font = UIUtil.getLabelFont();

    // In unit test mode font size and color are left out, so the style holds at most the italic
    // rule there and does not depend on UI settings.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      if (font != null) {
        result.append("font-size:").append(font.getSize()).append("pt").append(";");
      }
      if (color != null) {
        result.append("color:").append(ColorUtil.toHex(color)).append(";");
      }
    }

    if (italic) {
      result.append("font-style:italic");
    }

    result.append("\">");
    result.append(text);
    result.append("</span>");

    return result.toString();
  }

  @Nullable
  protected String createQuickNavigateForJSClass(@NotNull JSClass jsClass, PsiElement originalElement) {
    // Classes without a qualified name produce no info.
    String qName = jsClass.getQualifiedName();
    if (qName == null) return null;
    StringBuilder result = new StringBuilder();
    // The package, if any, goes on its own line, so "a.b.C" gives "a.b" then a newline, then e.g.
    // "class C".
    String packageName = StringUtil.getPackageName(qName);
    if (packageName.length() > 0) {
      result.append(packageName).append("\n");
    }

    appendClassAttributesAndName(jsClass, originalElement, result);

    // The package name is passed on so that supertypes in the same package are shown by simple
    // name.
    appendClassExtendsAndImplements(jsClass, packageName, result);

    return buildResult(ObjectKind.SIMPLE_DECLARATION, result.toString(), false, jsClass, originalElement);
  }

  @Nullable
  protected String getParentInfo(@Nullable PsiElement parent, @NotNull PsiNamedElement element, @NotNull JSTypeSubstitutor substitutor) {
    // A class parent yields its qualified name, or "default" when it has none; any other parent
    // yields "", which callers treat as no qualifier.
    if (parent instanceof JSClass) {
      return StringUtil.notNullize(((JSClass)parent).getQualifiedName(), "default");
    }
    return "";
  }

  @Nullable
  private static String checkAndGetXmlAttributeQuickNavigate(PsiElement element) {
    String xmlAttributeDoc = null;
    // The token may sit directly in an attribute or inside its value; the latter needs two
    // getParent steps to reach the attribute.
    PsiElement xmlAttribute = element.getParent() instanceof XmlAttribute ?
                              element.getParent() :
                              element.getParent() instanceof XmlAttributeValue && element.getParent().getParent() instanceof XmlAttribute ?
                              element.getParent().getParent() :
                              null;
    if (xmlAttribute != null) {
      // A missing attribute value is shown as an empty string, and quotes around the value are
      // removed.
      String value = StringUtil.unquoteString(StringUtil.notNullize(((XmlAttribute)xmlAttribute).getValue()));
      xmlAttributeDoc = ((XmlAttribute)xmlAttribute).getName() + " " + value;
    }
    return xmlAttributeDoc;
  }

  @Nullable
  protected String getReturnTypeTextForQuickNavigate(@NotNull JSFunction function, boolean get, boolean set, @NotNull JSTypeSubstitutor substitutor) {
    // Only a setter that is not also a getter takes its type from the first parameter; with no
    // parameters it shows no type.
    if (!get && set) {
      final JSParameterList jsParameterList = function.getParameterList();
      if (jsParameterList != null) {
        final JSParameterListElement[] jsParameters = jsParameterList.getParameters();
        if (jsParameters.length > 0) {
          return getTypeTextForQuickNavigate(jsParameters[0].getType(), substitutor);
        }
      }
      return null;
    }

    final JSType type = function.getReturnType();
    // Return types that are not presentable are suppressed, so no type is appended for them.
    if (!JSSymbolPresentationUtils.isPossiblyPresentableType(type, function, true)) return null;
    return getTypeTextForQuickNavigate(type, substitutor);
  }

  @Nullable
  protected String getTypeTextForQuickNavigate(@Nullable JSType rawType, @NotNull JSTypeSubstitutor substitutor) {
    // Generic arguments from the substitutor are applied before formatting; a null type gives null
    // text, which callers treat as no type.
    final JSType type = JSTypeUtils.applyGenericArguments(rawType, substitutor);
    return type != null ? type.getTypeText(JSType.TypeTextFormat.PRESENTABLE) : null;
  }

  protected void appendFunctionAttributesAndName(@NotNull JSFunction function,
                                                 @Nullable PsiElement parent,
                                                 @NotNull StringBuilder result,
                                                 @NotNull JSTypeSubstitutor substitutor) {
    appendAttrList(function, result);
    if (shouldAppendFunctionKeyword(function, parent)) {
      result.append("function ");
    }
    final String parentInfo = getParentInfo(parent, function, substitutor);
    if (!StringUtil.isEmpty(parentInfo)) {
      result.append(parentInfo).append(".");
    }
    result.append(StringUtil.notNullize(function.getName(), "<unknown>"));
  }

  protected boolean shouldAppendFunctionKeyword(@NotNull JSFunction function, @Nullable PsiElement parent) {
    // The "function" keyword is left out for getters, setters and functions whose parent is a
    // class.
    return !JSPsiImplUtils.isGetterOrSetter(function) && !(parent instanceof JSClass);
  }

  protected void appendAttrList(JSAttributeListOwner owner, StringBuilder result) {
    // Modifiers are written in a fixed order: override, namespace or access modifier, static,
    // final, dynamic, native, each followed by a space.
    final JSAttributeList attributeList = owner.getAttributeList();
    if (attributeList != null) {
      appendModifier(result, attributeList, JSAttributeList.ModifierType.OVERRIDE);

      String ns = JSResolveUtil.getNamespaceValue(attributeList);
      // An explicit namespace value takes priority; the presentable access modifier is used only
      // when there is none.
      if (ns == null) {
        final JSVisibilityUtil.PresentableAccessModifier modifier = JSVisibilityUtil.getPresentableAccessModifier(owner);
        if (modifier != null) {
          ns = modifier.getText();
        }
      }
      if (ns != null) {
        result.append(ns);
        result.append(" ");
      }

      appendModifier(result, attributeList, JSAttributeList.ModifierType.STATIC);
      appendModifier(result, attributeList, JSAttributeList.ModifierType.FINAL);
      appendModifier(result, attributeList, JSAttributeList.ModifierType.DYNAMIC);
      appendModifier(result, attributeList, JSAttributeList.ModifierType.NATIVE);
    }
  }

  @Nullable
  protected String getVariableOrFieldInferredTypeText(@NotNull JSElement resolved,
                                                      @NotNull PsiElement originalElement,
                                                      @NotNull JSTypeSubstitutor substitutor) {
    // Hook with no inferred type by default, so variables never get the "inferred" marker unless a
    // subclass overrides it.
    return null;
  }

  protected JSType getVariableOrFieldType(@NotNull JSTypeDeclarationOwner variable) {
    return variable.getJSType();
  }

  @NotNull
  protected JSTypeSubstitutor getTypeSubstitutor(@NotNull JSElement el, @NotNull PsiElement originalElement) {
    // Default substitutor is EMPTY, so generic types are shown without substitution unless a
    // subclass supplies arguments.
    return JSTypeSubstitutor.EMPTY;
  }

  protected void appendEscapedType(@NotNull PsiElement context, @Nullable String varType, @NotNull StringBuilder builder) {
    // Null or empty types append nothing; the text is XML-escaped because the result is HTML, e.g.
    // "Array<string>" becomes "Array&lt;string&gt;".
    if (!StringUtil.isEmpty(varType)) {
      builder.append(JSSymbolPresentationProvider.getDefaultTypeSeparator(context)).
             append(StringUtil.escapeXml(varType));
    }
  }

  protected void appendClassAttributesAndName(@NotNull JSClass jsClass, PsiElement originalElement, StringBuilder result) {
    appendAttrList(jsClass, result);

    if (jsClass.isInterface()) {
      result.append("interface");
    } else {
      result.append("class");
    }

    // Written after the attribute list, which ends with a space, and after "class" or "interface".
    result.append(" ").append(jsClass.getName());
  }

  protected void appendClassExtendsAndImplements(@NotNull JSClass jsClass, @NotNull String packageNameOrEmptyString, @NotNull StringBuilder result) {
    String extendsList = generateReferenceTargetList(jsClass.getExtendsList(), packageNameOrEmptyString);
    // "Object" is supplied as the supertype only when this hook allows it, the class declares no
    // extends list and the class is not named Object itself.
    if (extendsList == null && isIncludeObjectInExtendsList() && !"Object".equals(jsClass.getName())) {
      extendsList = "Object";
    }
    if (extendsList != null) {
      result.append(" extends ").append(extendsList);
    }

    String implementsList = generateReferenceTargetList(jsClass.getImplementsList(), packageNameOrEmptyString);
    if (implementsList != null) {
      // Implemented types start on a new line after the class header.
      result.append("\nimplements ").append(implementsList);
    }
  }

  protected boolean isIncludeObjectInExtendsList() {
    // Hook returning false by default, so classes without an extends clause show none.
    return false;
  }

  @Nullable
  private static String generateReferenceTargetList(@Nullable final JSReferenceList implementsList, @NotNull String packageName) {
    // Null for a missing list and also for an empty one, since result then stays null.
    if (implementsList == null) return null;
    StringBuilder result = null;
    for (String refExprText : implementsList.getReferenceTexts()) {
      // Each reference is first resolved through imports to its full type name.
      refExprText = JSImportHandlingUtil.resolveTypeName(refExprText, implementsList);

      if (result == null) {
        result = new StringBuilder();
      }
      else {
        result.append(",");
      }
      String referencedPackageName = StringUtil.getPackageName(refExprText);
      // Names in the class's own package are cut to the simple name: with package "a.b",
      // "a.b.Base" shows "Base" and "c.D" stays "c.D"; entries are joined by "," with no space.
      result.append(referencedPackageName.equals(packageName) ? refExprText.substring(refExprText.lastIndexOf('.') + 1) : refExprText);
    }
    return result == null ? null : result.toString();
  }

  @NotNull
  protected String getVarPrefix(@NotNull final JSVariable variable) {
    JSVarStatement statement = variable.getStatement();
    // Yields the declaring keyword plus a space, e.g. "let ", or "" when there is no statement or
    // keyword.
    JSVarStatement.VarKeyword keyword = statement != null ? statement.getVarKeyword() : null;
    final String s = keyword != null ? keyword.getText() + " " : "";
    return s;
  }

  protected void appendVariableInitializer(@NotNull final JSVariable variable, @NotNull StringBuilder result) {
    // The literal or reference text is preferred, with the initializer's full source as the
    // fallback.
    String initializerText = variable.getLiteralOrReferenceInitializerText();
    if (initializerText == null) {
      final JSExpression initializer = variable.getInitializer();
      if (initializer != null) {
        initializerText = initializer.getText();
      }
    }
    if (initializerText != null) {
      // Longer texts are cut to 50 characters plus "...", so a 60-character initializer shows as
      // 53 characters before escaping.
      final int maxInitStringLengthToShow = 50;
      if (initializerText.length() > maxInitStringLengthToShow) {
        initializerText = initializerText.substring(0, maxInitStringLengthToShow) + "...";
      }
      result.append(" = ").append(StringUtil.escapeXml(initializerText));
    }
  }

  protected static void appendModifier(@NotNull StringBuilder result, @NotNull JSAttributeList attributeList, @NotNull JSAttributeList.ModifierType modifier) {
    // Each present modifier is written as its keyword followed by one space, so the next part
    // needs no separator.
    if (attributeList.hasModifier(modifier)) {
      result.append(modifier.keyword).append(" ");
    }
  }
}
