package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for a JSDoc comment ({@code /** ... *}{@code /}). What it tells is read from its block tags ({@code @name value});
 * over a stub, the tags the stub keeps (interface, constructs, namespace, class, abstract, context, browser, generic
 * parameters) come from the stub.
 */
public class JSDocCommentImpl extends JSStubElementImpl<JSDocCommentStub> implements JSDocComment {
  public JSDocCommentImpl(final ASTNode node) {
    super(node);
  }

  public JSDocCommentImpl(final JSDocCommentStub stub, final IElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSDocComment(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public JSDocTag[] getTags() {
    JSDocTag[] tags = PsiTreeUtil.getChildrenOfType(this, JSDocTag.class);
    return tags != null ? tags : new JSDocTag[0];
  }

  @Nullable
  @Override
  public JSElementIndexingData getIndexingData() {
    JSDocCommentStub stub = getGreenStub();
    return stub != null ? stub.getIndexingData() : null;
  }

  @Override
  public boolean hasNamespaceTag() {
    JSDocCommentStub stub = getGreenStub();
    return stub != null ? stub.hasNamespaceTag() : findTag("namespace") != null;
  }

  /** The type in braces of {@code @typedef {Type} Name}. */
  @Nullable
  @Override
  public String getTypedefType() {
    String value = findTag("typedef");
    return value != null ? typeInBraces(value) : null;
  }

  /** The name after the type of {@code @typedef {Type} Name}. */
  @Nullable
  @Override
  public String getTypedefName() {
    String value = findTag("typedef");
    return value != null ? firstWord(afterBraces(value)) : null;
  }

  /** The names of {@code @template T, U} tags, in order. */
  @NotNull
  @Override
  public List<String> getGenericParameters() {
    JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.getGenericParameters();
    List<String> result = new ArrayList<>();
    for (String[] tag : getBlockTags()) {
      if (!"template".equals(tag[0])) continue;
      for (String name : afterBraces(tag[1]).split("[,\\s]+")) {
        if (!name.isEmpty() && Character.isJavaIdentifierStart(name.charAt(0))) result.add(name);
      }
    }
    return result.isEmpty() ? Collections.emptyList() : result;
  }

  /** {@code @private}, {@code @protected}, {@code @public}, {@code @package} or {@code @access level}; null for none. */
  @Nullable
  @Override
  public JSAttributeList.AccessType getAccessType() {
    for (String[] tag : getBlockTags()) {
      String level = "access".equals(tag[0]) ? firstWord(tag[1]) : tag[0];
      if (level == null) continue;
      switch (level) {
        case "private": return JSAttributeList.AccessType.PRIVATE;
        case "protected": return JSAttributeList.AccessType.PROTECTED;
        case "public": return JSAttributeList.AccessType.PUBLIC;
        case "package": return JSAttributeList.AccessType.PACKAGE_LOCAL;
        default:
      }
    }
    return null;
  }

  @Nullable
  @Override
  public String getExplicitName() {
    String value = findTag("name");
    return value != null ? firstWord(value) : null;
  }

  @Nullable
  @Override
  public String getAlias() {
    String value = findTag("alias");
    return value != null ? firstWord(value) : null;
  }

  /** The namespace {@code @memberOf} names, or null. */
  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    String value = findMemberOf();
    return value != null ? JSQualifiedNameImpl.fromQualifiedName(value) : null;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return findMemberOf() != null;
  }

  /** The type in braces of {@code @type {Type}}. */
  @Nullable
  @Override
  public String getType() {
    String value = findTag("type");
    return value != null ? typeInBraces(value) : null;
  }

  /** The names of {@code @property {Type} name} tags with their types; null when there are none. */
  @Nullable
  @Override
  public Map<JSQualifiedName, String> getProperties() {
    Map<JSQualifiedName, String> result = new LinkedHashMap<>();
    for (String[] tag : getBlockTags()) {
      if (!"property".equals(tag[0]) && !"prop".equals(tag[0])) continue;
      String name = firstWord(afterBraces(tag[1]));
      if (name != null) result.put(JSQualifiedNameImpl.fromQualifiedName(name), typeInBraces(tag[1]));
    }
    return result.isEmpty() ? null : result;
  }

  /** Documented as a class: {@code @class} or {@code @constructor}. */
  @Override
  public boolean isClassExplicitly() {
    JSDocCommentStub stub = getGreenStub();
    return stub != null ? stub.isClassExplicitly() : findTag("class") != null || findTag("constructor") != null;
  }

  /** {@code @interface} or {@code @record}. */
  @Override
  public boolean hasInterfaceTag() {
    JSDocCommentStub stub = getGreenStub();
    return stub != null ? stub.hasInterfaceTag() : findTag("interface") != null || findTag("record") != null;
  }

  @Override
  public boolean hasDeprecatedTag() {
    return findTag("deprecated") != null;
  }

  @Override
  public boolean hasConstructsTag() {
    JSDocCommentStub stub = getGreenStub();
    return stub != null ? stub.hasConstructsTag() : findTag("constructs") != null;
  }

  /** {@code @abstract} or {@code @virtual}. */
  @Override
  public boolean hasAbstractTag() {
    JSDocCommentStub stub = getGreenStub();
    return stub != null ? stub.hasAbstractTag() : findTag("abstract") != null || findTag("virtual") != null;
  }

  /** {@code @static} makes the documented member static and {@code @instance} an instance member; unknown otherwise. */
  @NotNull
  @Override
  public JSContext getJSContext() {
    JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.getJSContext();
    if (findTag("static") != null) return JSContext.STATIC;
    if (findTag("instance") != null) return JSContext.INSTANCE;
    return JSContext.UNKNOWN;
  }

  /** The browser a {@code @browser} tag limits the element to; any browser without one. */
  @NotNull
  @Override
  public BrowserFamily getBrowserFamily() {
    JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.getBrowserFamily();
    String value = findTag("browser");
    String browser = value != null ? firstWord(value) : null;
    if (browser == null) return BrowserFamily.ANY;
    switch (browser.toLowerCase(Locale.ROOT)) {
      case "ie": return BrowserFamily.IE;
      case "opera": return BrowserFamily.OPERA;
      case "gecko":
      case "firefox": return BrowserFamily.GECKO;
      default: return BrowserFamily.ANY;
    }
  }

  @Nullable
  private String findMemberOf() {
    String value = findTag("memberOf");
    if (value == null) value = findTag("memberof");
    return value != null ? firstWord(value) : null;
  }

  /** The text after the first tag of the name (empty for a tag with no value), or null where the comment has none. */
  @Nullable
  private String findTag(@NotNull String name) {
    for (String[] tag : getBlockTags()) {
      if (name.equals(tag[0])) return tag[1];
    }
    return null;
  }

  /** The block tags of the comment text, each as its name and the rest of its line. */
  @NotNull
  private List<String[]> getBlockTags() {
    return parseBlockTags(getText());
  }

  /** The block tags of a comment's text: each line (its leading stars dropped) that starts with {@code @name}. */
  @NotNull
  static List<String[]> parseBlockTags(@Nullable String text) {
    List<String[]> tags = new ArrayList<>();
    if (text == null) return tags;
    if (text.startsWith("/**")) text = text.substring(3);
    if (text.endsWith("*/")) text = text.substring(0, text.length() - 2);
    for (String line : text.split("\n")) {
      String trimmed = line.trim();
      while (trimmed.startsWith("*")) trimmed = trimmed.substring(1).trim();
      if (!trimmed.startsWith("@")) continue;
      int end = 1;
      while (end < trimmed.length() && Character.isJavaIdentifierPart(trimmed.charAt(end))) end++;
      if (end == 1) continue;
      tags.add(new String[]{trimmed.substring(1, end), trimmed.substring(end).trim()});
    }
    return tags;
  }

  @Nullable
  private static String typeInBraces(@NotNull String value) {
    int close = closingBrace(value);
    return close > 0 ? value.substring(1, close).trim() : null;
  }

  @NotNull
  private static String afterBraces(@NotNull String value) {
    if (!value.startsWith("{")) return value;
    int close = closingBrace(value);
    return close > 0 ? value.substring(close + 1).trim() : "";
  }

  /** The index of the brace closing the one the value starts with (types nest braces), or -1. */
  private static int closingBrace(@NotNull String value) {
    if (!value.startsWith("{")) return -1;
    int depth = 0;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '{') depth++;
      else if (c == '}' && --depth == 0) return i;
    }
    return -1;
  }

  @Nullable
  private static String firstWord(@NotNull String value) {
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed.split("\\s+", 2)[0];
  }
}
