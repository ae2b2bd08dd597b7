/*
 * Builds the source text of a declaration's attribute list, covering bracketed attributes, a
 * conditional-compile reference, an access keyword or namespace, and modifier keywords, then
 * writes that list onto a target element. The wrapper holds an optional original list plus
 * overrides that the public setters record without touching the tree. computeText reads the
 * overrides and falls back to the original list for anything left unset. applyTo parses the text
 * as the attribute list of a dummy function and moves that list into the target in place of its
 * own.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAttributeListWrapper {
  /**
   * The order of this array is the order in which modifier keywords are written. OVERRIDE is
   * skipped in that loop because computeText emits it before the access keyword.
   */
  public static final JSAttributeList.ModifierType[] MODIFIERS = {JSAttributeList.ModifierType.DECLARE, JSAttributeList.ModifierType.OVERRIDE, JSAttributeList.ModifierType.VIRTUAL, JSAttributeList.ModifierType.STATIC, JSAttributeList.ModifierType.ABSTRACT, JSAttributeList.ModifierType.FINAL,
    JSAttributeList.ModifierType.NATIVE, JSAttributeList.ModifierType.DYNAMIC, JSAttributeList.ModifierType.ASYNC};
  private static final Function<JSAttributeNameValuePair, Pair<String, String>> VALUE_MAPPER =
    (pair) -> Pair.create(pair.getName(), pair.getSimpleValue());

  /**
   * Holds explicit modifier overrides. A missing key falls back to the original list, while a
   * stored false hides a modifier the original has.
   */
  private final Map<JSAttributeList.ModifierType, Boolean> myModifiers = new HashMap<JSAttributeList.ModifierType, Boolean>();
  private boolean myRemoveOriginalAttributes;
  /**
   * Set by removeAccessModifier, this makes both getAccessType and getNamespace return null until
   * a later access or namespace override clears it.
   */
  private boolean myNullAccessModifier;
  private static final Function<JSAttribute, Attribute> ATTRIBUTE_MAPPER =
    (jsAttribute) -> new Attribute(jsAttribute.getName(), ContainerUtil.map(jsAttribute.getValues(), VALUE_MAPPER));

  private final List<Attribute> myAdditionalAttributes = new ArrayList<Attribute>();
  private final JSAttributeList myAttributeList;
  private JSAttributeList.AccessType myAccessTypeOverride;
  private String myNamespace;

  @Nullable
  public String getConditionalCompileVariableReference() {
    if (myAttributeList == null) { return null; }
    JSConditionalCompileVariableReference ref = myAttributeList.getConditionalCompileVariableReference();
    return ref != null ? ref.getText() : null;
  }

  public JSAttributeListWrapper(@Nullable JSAttributeList attributeList) {
    myAttributeList = attributeList;
  }

  /**
   * An access type and a namespace exclude each other, so setting one clears the other and cancels
   * an earlier removeAccessModifier.
   */
  public void overrideAccessType(@NotNull JSAttributeList.AccessType accessTypeOverride) {
    myAccessTypeOverride = accessTypeOverride;
    myNamespace = null;
    myNullAccessModifier = false;
  }

  public void overrideNamespace(@NotNull String namespace) {
    myNamespace = namespace;
    myAccessTypeOverride = null;
    myNullAccessModifier = false;
  }

  public void removeAccessModifier() {
    myNullAccessModifier = true;
  }

  /**
   * Priority runs as removal, then the access override, then a namespace override (which hides the
   * original access type), then the original list's explicit access type.
   */
  private JSAttributeList.AccessType getAccessType() {
    if (myNullAccessModifier) return null;
    if (myAccessTypeOverride != null) { return myAccessTypeOverride; }
    if (myNamespace != null) { return null; }
    return myAttributeList != null ? myAttributeList.getExplicitAccessType() : null;
  }

  @Nullable
  private String getNamespace() {
    if (myNullAccessModifier) return null;
    if (myNamespace != null) { return myNamespace; }
    if (myAccessTypeOverride != null) { return null; }
    return myAttributeList != null ? myAttributeList.getNamespace_2() : null;
  }

  private boolean hasModifier(JSAttributeList.ModifierType modifierType) {
    final Boolean flag = myModifiers.get(modifierType);
    if (flag != null) {
      return flag.booleanValue();
    }

    if (myAttributeList == null) return false;
    // A stub-backed list answers from the stub; otherwise only explicit modifiers in the tree
    // count.
    JSAttributeListStub stub = (JSAttributeListStub)myAttributeList.getStub();
    return stub != null ? stub.hasModifier(modifierType) : myAttributeList.hasExplicitModifier(modifierType);
  }

  public void overrideModifier(JSAttributeList.ModifierType modifierType, boolean exists) {
    myModifiers.put(modifierType, exists);
  }

  /**
   * With a null valueName the attribute renders as [name("value")] via getSimpleValue; otherwise
   * it renders as [name(valueName="value")].
   */
  public void addAttribute(String name, final String valueName, final String value) {
    myAdditionalAttributes.add(new Attribute(name, Collections.singletonList(Pair.create(valueName, value))));
  }

  private List<Attribute> getAttributes() {
    final List<Attribute> result = new ArrayList<Attribute>();
    // Original attributes come first unless removeOriginalAttributes was called, followed by added
    // ones in insertion order.
    if (myAttributeList != null && !myRemoveOriginalAttributes) {
      result.addAll(ContainerUtil.map(myAttributeList.getAttributes(), ATTRIBUTE_MAPPER));
    }
    result.addAll(myAdditionalAttributes);
    return result;
  }

  /**
   * Tokens are joined by single spaces in this order: attributes, conditional-compile reference,
   * override, access keyword or namespace, then the remaining modifiers. For example, [Bindable]
   * with PRIVATE and STATIC plus OVERRIDE set and a null holder yields "[Bindable]", the override
   * keyword, the private keyword, then "static".
   */
  public String computeText(@Nullable DialectOptionHolder dialectOptionHolder) {
    StringBuilder result = new StringBuilder();

    for (JSAttributeListWrapper.Attribute attribute : getAttributes()) {
      appendWithSpace(result, "[");
      result.append(attribute.name);

      // A single unnamed pair renders as ("v"), named pairs render as a comma-separated list of
      // name="value", and no pairs leaves a bare [name].
      if (attribute.getSimpleValue() != null) {
        result.append("(\"").append(attribute.getSimpleValue()).append("\")");
      }
      else if (!attribute.nameValuePairs.isEmpty()) {
        result.append("(");
        for (int i = 0; i < attribute.nameValuePairs.size(); i++) {
          if (i > 0) {
            result.append(",");
          }
          Pair<String, String> pair = attribute.nameValuePairs.get(i);
          result.append(pair.getFirst()).append("=\"").append(pair.getSecond()).append("\"");
        }
        result.append(")");
      }

      result.append("]");
    }

    String compileVariableReference = getConditionalCompileVariableReference();
    if (compileVariableReference != null) {
      appendWithSpace(result, compileVariableReference);
    }

    if (hasModifier(JSAttributeList.ModifierType.OVERRIDE)) appendWithSpace(result, JSAttributeList.ModifierType.OVERRIDE.keyword);
    final JSAttributeList.AccessType accessType = getAccessType();
    if (accessType != null) {
      String keyword = JSVisibilityUtil.getVisibilityKeyword(accessType);
      if (isNeedAccessKeyword(accessType, dialectOptionHolder)) appendWithSpace(result, keyword);
    }
    else {
      String namespace = getNamespace();
      if (namespace != null) appendWithSpace(result, namespace);
    }
    for(JSAttributeList.ModifierType modifier:MODIFIERS) {
      if (modifier != JSAttributeList.ModifierType.OVERRIDE && hasModifier(modifier)) appendWithSpace(result, modifier.keyword);
    }
    return result.toString();
  }

  /**
   * ECMA6 dialects never get an access keyword. PUBLIC outside ECMA4, including a null holder, is
   * written only when the original list said public explicitly or the TypeScript code style asks
   * for the public modifier. Every other case, including having no original list, writes the
   * keyword.
   */
  private boolean isNeedAccessKeyword(JSAttributeList.AccessType accessType, @Nullable DialectOptionHolder dialectOptionHolder) {
    if (dialectOptionHolder != null && dialectOptionHolder.isECMA6) return false;
    if (myAttributeList != null && accessType == JSAttributeList.AccessType.PUBLIC && (dialectOptionHolder == null || !dialectOptionHolder.isECMA4)) {
      return myAttributeList.getExplicitAccessType() == JSAttributeList.AccessType.PUBLIC ||
             TypeScriptCodeStyleSettings.getTypeScriptSettings(myAttributeList.getProject()).USE_PUBLIC_MODIFIER;
    }
    return true;
  }

  public void removeOriginalAttributes() {
    myRemoveOriginalAttributes = true;
  }

  /**
   * The separator is added only between tokens, so the result has no leading space.
   */
  private static void appendWithSpace(final StringBuilder s, final String text) {
    if (s.length() > 0) s.append(" ");
    s.append(text);
  }

  public void applyTo(@NotNull final JSAttributeListOwner targetElement) {
    JSAttributeList attributeList = targetElement.getAttributeList();

    final JSLanguageDialect languageDialect = DialectDetector.languageDialectOfElement(targetElement);
    String text = computeText(languageDialect != null ? languageDialect.getOptionHolder() : null);
    PsiElement el = targetElement;

    // For a variable, every deletion and insertion below is done through its parent element
    // instead of the variable itself.
    if (el instanceof JSVariable) {
      el = el.getParent();
    }

    if (text.length() > 0) {
      // In ECMA4 the dummy member needs the function keyword to parse. Elsewhere, for example,
      // text "static" becomes "static dummy(){ }".
      final String functionStr = languageDialect != null && languageDialect.getOptionHolder().isECMA4 ? " function " : " ";
      JSFunction dummyFunctionPsi =
        (JSFunction)ObjectUtils.assertNotNull(JSChangeUtil.createClassMemberFromText(targetElement.getProject(), text + functionStr + "dummy(){ }", languageDialect)).getPsi();

      final JSAttributeList newAttributeList = ObjectUtils.assertNotNull(dummyFunctionPsi.getAttributeList());
      final PsiElement insertBefore;

      // With no list, insertion goes after a doc comment if present, else before the first child.
      // An empty list is deleted and its next sibling becomes the anchor. A non-empty list is
      // deleted together with its next sibling, and the element after that becomes the anchor.
      if (attributeList == null) {
        final JSDocComment docComment = PsiTreeUtil.getChildOfType(targetElement, JSDocComment.class);
        insertBefore = docComment != null ? docComment.getNextSibling() : targetElement.getFirstChild();
      } else if (attributeList.getFirstChild() == null) {
        insertBefore = attributeList.getNextSibling();
        attributeList.delete();
      } else {
        insertBefore = attributeList.getNextSibling().getNextSibling();
        el.deleteChildRange(attributeList, attributeList.getNextSibling());
      }

      // Copies the parsed list together with the sibling that follows it in the dummy function.
      el.addRangeBefore(newAttributeList, newAttributeList.getNextSibling(), insertBefore);
    } else if (attributeList != null && attributeList.getFirstChild() != null) {
      el.deleteChildRange(attributeList, attributeList.getNextSibling());
    }
  }

  /**
   * Immutable snapshot of an attribute's name and its name/value pairs, taken from the tree or
   * added by the caller.
   */
  private static class Attribute {
    public final String name;
    public final List<Pair<String, String>> nameValuePairs;

    @Nullable
    public String getSimpleValue() {
      // A simple value exists only when there is exactly one pair and that pair has a null name.
      return nameValuePairs.size() == 1 && nameValuePairs.get(0).first == null ? nameValuePairs.get(0).second : null;
    }

    public Attribute(final String name, final List<Pair<String, String>> nameValuePairs) {
      this.name = name;
      this.nameValuePairs = Collections.unmodifiableList(nameValuePairs);
    }
  }
}
