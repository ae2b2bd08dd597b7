package com.intellij.lang.javascript.documentation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor.MetaDocType;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finding and reading the documentation comments (JSDoc) of JavaScript elements.
 */
public final class JSDocumentationUtils {
  /** Keyword tokens that name a primitive type in a type annotation. */
  public static final TokenSet ourPrimitiveTypeFilter = TokenSet.create(
    JSTokenTypes.ANY_KEYWORD, JSTokenTypes.STRING_KEYWORD, JSTokenTypes.NUMBER_KEYWORD, JSTokenTypes.BOOLEAN_KEYWORD,
    JSTokenTypes.VOID_KEYWORD, JSTokenTypes.SYMBOL_KEYWORD, JSTokenTypes.BIGINT_KEYWORD, JSTokenTypes.NEVER_KEYWORD,
    JSTokenTypes.UNKNOWN_KEYWORD, JSTokenTypes.UNDEFINED_KEYWORD, JSTokenTypes.NULL_KEYWORD, JSTokenTypes.INT_KEYWORD,
    JSTokenTypes.UINT_KEYWORD);

  private static final Map<String, MetaDocType> TAGS = new HashMap<>();
  private static final Set<MetaDocType> NAME_VALUED = Set.of(MetaDocType.MEMBER_OF, MetaDocType.NAME, MetaDocType.ALIAS);
  private static final Set<String> CAPITALIZED_IN_COMMENTS = Set.of("object", "array", "function", "date", "regexp");

  static {
    TAGS.put("constructor", MetaDocType.CONSTRUCTOR);
    TAGS.put("class", MetaDocType.CLASS);
    TAGS.put("interface", MetaDocType.INTERFACE);
    TAGS.put("memberOf", MetaDocType.MEMBER_OF);
    TAGS.put("name", MetaDocType.NAME);
    TAGS.put("this", MetaDocType.THIS);
    TAGS.put("throws", MetaDocType.THROWS);
    TAGS.put("exception", MetaDocType.THROWS);
    TAGS.put("param", MetaDocType.PARAMETER);
    TAGS.put("type", MetaDocType.TYPE);
    TAGS.put("return", MetaDocType.RETURN);
    TAGS.put("returns", MetaDocType.RETURN);
    TAGS.put("implements", MetaDocType.IMPLEMENTS);
    TAGS.put("alias", MetaDocType.ALIAS);
  }

  private JSDocumentationUtils() {
  }

  /** The documentation comment ({@code /** ... *}{@code /}) right before the element or before the statement it starts. */
  /** Whether the element is a JavaScript declaration marked deprecated. */
  public static boolean isDeprecated(@Nullable PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSPsiElementBase && ((com.intellij.lang.javascript.psi.JSPsiElementBase)element).isDeprecated();
  }

  /** Moves the doc comment to stand right before the target; nothing happens without a comment. */
  public static void moveJSDoc(@Nullable PsiComment docComment, @NotNull PsiElement target) {
    if (docComment == null || target.getParent() == null) return;
    target.getParent().addBefore(docComment, target);
    docComment.delete();
  }

  public static @Nullable PsiComment findDocComment(@Nullable PsiElement element) {
    PsiElement anchor = element;
    while (anchor != null && !(anchor instanceof PsiFile)) {
      PsiElement prev = anchor.getPrevSibling();
      while (prev instanceof PsiWhiteSpace) prev = prev.getPrevSibling();
      if (prev instanceof PsiComment) {
        String text = prev.getText();
        return text != null && text.startsWith("/**") ? (PsiComment)prev : null;
      }
      if (prev != null) return null;
      anchor = anchor.getParent();
    }
    return null;
  }

  /** The documentation comment of a function: before it, or before the statement or property it is the value of. */
  public static @Nullable PsiComment findFunctionComment(@NotNull com.intellij.lang.javascript.psi.JSFunction function) {
    PsiElement first = function.getFirstChild();
    if (first instanceof PsiComment && first.getText() != null && first.getText().startsWith("/**")) return (PsiComment)first;
    PsiComment direct = findDocComment(function);
    if (direct != null) return direct;
    PsiElement anchor = function;
    PsiElement parent = anchor.getParent();
    while (parent instanceof JSVariable || parent instanceof JSVarStatement || parent instanceof JSAssignmentExpression ||
           parent instanceof JSExpressionStatement || parent instanceof JSProperty) {
      anchor = parent;
      parent = parent.getParent();
    }
    return anchor == function ? null : findDocComment(anchor);
  }

  /** The type a {@code @this} tag gives the element; reading types from comment text is the doc type parser's work, none here. */
  public static @Nullable JSType findContextType(@Nullable PsiElement element) {
    return null;
  }

  /** The text of the context type a doc comment gives the element, or null. */
  public static @Nullable String findContextTypeName(@Nullable PsiElement element) {
    JSType type = findContextType(element);
    return type != null ? type.getTypeText(JSType.TypeTextFormat.CODE) : null;
  }

  /** The type an inline comment gives an expression; none without the doc type parser. */
  public static @Nullable JSType findTypeFromInlineComment(@Nullable PsiElement element) {
    return null;
  }

  /** The namespace a doc comment gives the element; none without the doc type parser. */
  public static @Nullable JSNamespace getNamespaceFromJSDoc(@Nullable PsiElement element) {
    return null;
  }

  /** What the element's doc comment makes it: a class (@constructor, @class), an interface (@interface), or neither. */
  public static @NotNull com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface isClassOrInterface(@Nullable PsiElement element) {
    if (hasJSDocTag(element, MetaDocType.INTERFACE)) return com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface.INTERFACE;
    if (hasJSDocTag(element, MetaDocType.CONSTRUCTOR, MetaDocType.CLASS)) return com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface.CLASS;
    return com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface.NONE;
  }

  public static boolean hasJSDocTag(@Nullable PsiElement element, MetaDocType @NotNull ... types) {
    PsiComment comment = element == null ? null : findDocComment(element);
    if (comment == null) return false;
    boolean[] found = {false};
    processDocumentationTextFromComment(comment.getNode(), new JSDocumentationProcessor() {
      @Override
      public boolean needsPlainCommentData() {
        return false;
      }

      @Override
      public boolean onCommentLine(@NotNull String line) {
        return true;
      }

      @Override
      public boolean onPatternMatch(@NotNull MetaDocType type, @Nullable String name, @Nullable String matchValue,
                                    @Nullable String remainingLineContent, @NotNull String line, @NotNull String patternMatched) {
        found[0] = Arrays.asList(types).contains(type);
        return !found[0];
      }

      @Override
      public void postProcess() {
      }
    });
    return found[0];
  }

  /** The base key of the external library documentation whose base URL starts the URL; null for none. */
  public static @Nullable String getBaseKey(@NotNull String url) {
    return JSExternalLibraryDocBundle.getBaseURLKey(url);
  }

  public static boolean calculateDeprecated(@NotNull PsiElement element) {
    PsiComment comment = findDocComment(element);
    String text = comment == null ? null : comment.getText();
    return text != null && text.contains("@deprecated");
  }

  /** Whether a doc comment found near the element may describe it (a comment of another element is a doc comment too). */
  public static boolean mayRelateTo(@NotNull PsiElement comment, @NotNull PsiElement element) {
    return comment != element;
  }

  /** Lower-case names of built-in object types in comments ({@code object}, {@code array}, ...) as their constructors are named. */
  public static @NotNull String doCapitalizeCommentTypeIfNeeded(@NotNull String type) {
    return CAPITALIZED_IN_COMMENTS.contains(type) ? Character.toUpperCase(type.charAt(0)) + type.substring(1) : type;
  }

  /** The index of the next namepath separator ({@code .}, {@code #}, {@code ~}) from {@code from}, skipping quoted parts; -1 if none. */
  public static int findNextNamepathSeparator(@NotNull String namepath, int from) {
    boolean quoted = false;
    for (int i = from; i < namepath.length(); i++) {
      char c = namepath.charAt(i);
      if (c == '"') quoted = !quoted;
      else if (!quoted && (c == '.' || c == '#' || c == '~')) return i;
    }
    return -1;
  }

  /** Feeds the lines of a doc comment and its known tags to the processor. */
  public static void processDocumentationTextFromComment(@Nullable ASTNode comment, @NotNull JSDocumentationProcessor processor) {
    String text = comment == null ? null : comment.getText();
    if (text == null) return;
    if (text.startsWith("/**")) text = text.substring(3);
    if (text.endsWith("*/")) text = text.substring(0, text.length() - 2);
    for (String raw : text.split("\n")) {
      String line = raw.trim();
      if (line.startsWith("*")) line = line.substring(1).trim();
      if (processor.needsPlainCommentData() && !processor.onCommentLine(line)) break;
      if (!line.startsWith("@")) continue;
      int end = 1;
      while (end < line.length() && Character.isJavaIdentifierPart(line.charAt(end))) end++;
      MetaDocType type = TAGS.get(line.substring(1, end));
      if (type == null) continue;
      String rest = line.substring(end).trim();
      String value = null;
      if (rest.startsWith("{")) {
        int close = rest.indexOf('}');
        if (close > 0) {
          value = rest.substring(1, close).trim();
          rest = rest.substring(close + 1).trim();
        }
      }
      String name = null;
      if (!rest.isEmpty() && (value != null || NAME_VALUED.contains(type) || type == MetaDocType.PARAMETER)) {
        int space = rest.indexOf(' ');
        name = space < 0 ? rest : rest.substring(0, space);
        rest = space < 0 ? "" : rest.substring(space + 1).trim();
        if (value == null && NAME_VALUED.contains(type)) value = name;
      }
      if (!processor.onPatternMatch(type, name, value, rest.isEmpty() ? null : rest, line, line.substring(0, end))) break;
    }
    processor.postProcess();
  }

  /** A known tag of a doc comment: its kind and the name it is matched by (a parameter's name, else the type in braces). */
  public static final class DocTag {
    public final @NotNull MetaDocType type;
    public final @Nullable String matchName;

    DocTag(@NotNull MetaDocType type, @Nullable String matchName) {
      this.type = type;
      this.matchName = matchName;
    }
  }

  /** The known tag a tag's text starts with ("@param {T} name", "@implements {Foo}", ...), or null. */
  public static @Nullable DocTag getDocTag(@NotNull String text) {
    String line = text.trim();
    if (!line.startsWith("@")) return null;
    int end = 1;
    while (end < line.length() && Character.isJavaIdentifierPart(line.charAt(end))) end++;
    MetaDocType type = TAGS.get(line.substring(1, end));
    if (type == null) return null;
    String rest = line.substring(end).trim();
    String value = null;
    if (rest.startsWith("{")) {
      int close = rest.indexOf('}');
      if (close > 0) {
        value = rest.substring(1, close).trim();
        rest = rest.substring(close + 1).trim();
      }
    }
    String name = rest.isEmpty() ? null : rest.split("\\s+", 2)[0];
    return new DocTag(type, type == MetaDocType.PARAMETER || value == null ? name : value);
  }

  /**
   * The function a doc comment documents: the function it starts or that follows it, or the function that the declaration,
   * assignment or property following it holds; null for none.
   */
  public static @Nullable JSFunction findFunctionAppliedTo(@NotNull JSDocComment comment) {
    if (comment.getParent() instanceof JSFunction && comment.getParent().getFirstChild() == comment) return (JSFunction)comment.getParent();
    PsiElement next = comment.getNextSibling();
    while (next instanceof PsiWhiteSpace) next = next.getNextSibling();
    while (next != null && !(next instanceof JSFunction)) {
      if (next instanceof JSVarStatement) {
        JSVariable[] variables = ((JSVarStatement)next).getVariables();
        next = variables.length > 0 ? variables[0].getInitializer() : null;
      }
      else if (next instanceof JSExpressionStatement) next = ((JSExpressionStatement)next).getExpression();
      else if (next instanceof JSAssignmentExpression) next = ((JSAssignmentExpression)next).getROperand();
      else if (next instanceof JSProperty) next = ((JSProperty)next).getValue();
      else next = null;
    }
    return (JSFunction)next;
  }

  /**
   * The element a doc comment documents: the function it starts, else the element following it, taking the first variable of a
   * var statement and the expression of an expression statement; null for none.
   */
  public static @Nullable PsiElement findAttachedElementFromComment(@NotNull PsiComment comment) {
    if (comment.getParent() instanceof JSFunction && comment.getParent().getFirstChild() == comment) return comment.getParent();
    PsiElement next = comment.getNextSibling();
    while (next instanceof PsiWhiteSpace) next = next.getNextSibling();
    if (next instanceof JSVarStatement) {
      JSVariable[] variables = ((JSVarStatement)next).getVariables();
      return variables.length > 0 ? variables[0] : null;
    }
    return next instanceof JSExpressionStatement ? ((JSExpressionStatement)next).getExpression() : next;
  }

  /**
   * Puts a copy of the doc comment at the start of the target, so that it moves with the target and {@link #findDocComment} finds
   * it for the target's first child; nothing for no comment.
   */
  public static void copyJSDocComment(@Nullable PsiComment docComment, @NotNull PsiElement target) {
    if (docComment != null) target.addBefore(docComment.copy(), target.getFirstChild());
  }

  /**
   * The qualified name of the class a doc comment declares ({@code @class}, {@code @constructor}, {@code @interface}): the
   * function it documents, else the name the comment gives; null when the comment declares no class.
   */
  public static @Nullable String findNameOfClassAppliedTo(@NotNull JSDocComment comment) {
    if (!comment.isClassExplicitly() && !comment.hasInterfaceTag()) return null;
    JSFunction function = findFunctionAppliedTo(comment);
    return function != null ? function.getQualifiedName() : comment.getExplicitName();
  }

  /**
   * Compares the param tags of the comment with the parameters of the function: null when they match; otherwise first maps the
   * name of each parameter no tag names to its index among the parameters, and second maps the index (among the comment's tags)
   * of each param tag that names no parameter to the name it gives (null for a tag without a name). A tag names a parameter by
   * its name, also when written optional ({@code [x]}, {@code [x=1]}) or for a property of it ({@code x.y}).
   */
  public static @Nullable Pair<TObjectIntHashMap<String>, TIntObjectHashMap<String>> checkDocCommentMatchesFunctionSignature(
    @NotNull JSDocComment comment, @NotNull JSFunction function) {
    JSParameter[] parameters = function.getParameterVariables();
    Set<String> names = new HashSet<>();
    for (JSParameter parameter : parameters) names.add(parameter.getName());
    Set<String> documented = new HashSet<>();
    TIntObjectHashMap<String> stale = new TIntObjectHashMap<>();
    JSDocTag[] tags = comment.getTags();
    for (int i = 0; i < tags.length; i++) {
      DocTag tag = getDocTag(tags[i].getText());
      if (tag == null || tag.type != MetaDocType.PARAMETER) continue;
      String name = tag.matchName == null ? null : tag.matchName.replaceAll("^\\[|[=\\]].*$", "").split("\\.", 2)[0];
      if (name != null && names.contains(name)) documented.add(name);
      else stale.put(i, tag.matchName);
    }
    TObjectIntHashMap<String> missing = new TObjectIntHashMap<>();
    for (int i = 0; i < parameters.length; i++) {
      String name = parameters[i].getName();
      if (name != null && !documented.contains(name)) missing.put(name, i);
    }
    return missing.isEmpty() && stale.isEmpty() ? null : Pair.create(missing, stale);
  }

  /**
   * Edits the doc comment of the function through the document: the tags at the indexes to remove go with their lines, the tags
   * at the indexes to update keep their name and get the new value, and each tag text to add ("param x", "return {T}") becomes a
   * line "@text" before the comment's end. A function without a doc comment gets one with the tags to add, on the lines before
   * its line and indented as that line.
   */
  public static void createOrUpdateTagsInDocComment(@NotNull PsiElement function, @NotNull Document document, @NotNull List<String> tagsToAdd,
                                                    @Nullable TIntObjectHashMap<String> tagsToUpdate, @Nullable TIntHashSet tagsToRemove) {
    PsiElement found = function.getFirstChild() instanceof JSDocComment ? function.getFirstChild() : findDocComment(function);
    String text = document.getText();
    if (!(found instanceof JSDocComment comment)) {
      if (tagsToAdd.isEmpty()) return;
      int lineStart = text.lastIndexOf('\n', function.getTextRange().getStartOffset() - 1) + 1;
      String indent = indentAt(text, lineStart);
      StringBuilder created = new StringBuilder(indent).append("/**\n");
      for (String tag : tagsToAdd) created.append(indent).append(" * @").append(tag).append('\n');
      document.insertString(lineStart, created.append(indent).append(" */\n").toString());
      return;
    }
    // edits as (start, end, replacement), made from the end of the text backwards so earlier offsets stay valid
    List<Pair<TextRange, String>> edits = new ArrayList<>();
    TextRange range = comment.getTextRange();
    if (!tagsToAdd.isEmpty()) {
      int end = range.getEndOffset() - 2;
      int endLineStart = text.lastIndexOf('\n', end - 1) + 1;
      String indent = indentAt(text, text.lastIndexOf('\n', range.getStartOffset() - 1) + 1);
      StringBuilder added = new StringBuilder();
      boolean endOnOwnLine = endLineStart > range.getStartOffset() && text.substring(endLineStart, end).isBlank();
      for (String tag : tagsToAdd) added.append(endOnOwnLine ? "" : "\n").append(indent).append(" * @").append(tag).append(endOnOwnLine ? "\n" : "");
      edits.add(Pair.create(endOnOwnLine ? new TextRange(endLineStart, endLineStart) : new TextRange(end, end),
                            endOnOwnLine ? added.toString() : added.append('\n').append(indent).append(' ').toString()));
    }
    JSDocTag[] tags = comment.getTags();
    for (int i = 0; i < tags.length; i++) {
      TextRange tagRange = tags[i].getTextRange();
      if (tagsToRemove != null && tagsToRemove.contains(i)) {
        int lineStart = text.lastIndexOf('\n', tagRange.getStartOffset() - 1) + 1;
        int lineEnd = text.indexOf('\n', tagRange.getEndOffset());
        boolean ownLines = lineStart > range.getStartOffset() && text.substring(lineStart, tagRange.getStartOffset()).matches("[\\s*]*") &&
                           lineEnd >= 0 && lineEnd < range.getEndOffset() && text.substring(tagRange.getEndOffset(), lineEnd).isBlank();
        edits.add(Pair.create(ownLines ? new TextRange(lineStart, lineEnd + 1) : tagRange, ""));
      }
      else if (tagsToUpdate != null && tagsToUpdate.containsKey(i)) {
        String tagText = tags[i].getText().trim();
        int nameEnd = 1;
        while (nameEnd < tagText.length() && Character.isJavaIdentifierPart(tagText.charAt(nameEnd))) nameEnd++;
        edits.add(Pair.create(tagRange, tagText.substring(0, nameEnd) + " " + tagsToUpdate.get(i)));
      }
    }
    edits.sort((a, b) -> b.first.getStartOffset() - a.first.getStartOffset());
    for (Pair<TextRange, String> edit : edits) document.replaceString(edit.first.getStartOffset(), edit.first.getEndOffset(), edit.second);
  }

  private static @NotNull String indentAt(@NotNull String text, int lineStart) {
    int end = lineStart;
    while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
    return text.substring(lineStart, end);
  }

  /** The property an accessor-like name stands for: "getFoo", "setFoo" and "isFoo" give "foo"; null for other names. */
  public static @Nullable String getPropertyName(@NotNull String name) {
    String prefix = name.startsWith("get") || name.startsWith("set") ? name.substring(0, 3) : name.startsWith("is") ? "is" : null;
    if (prefix == null || name.length() == prefix.length() || !Character.isUpperCase(name.charAt(prefix.length()))) return null;
    return com.intellij.openapi.util.text.StringUtil.decapitalize(name.substring(prefix.length()));
  }
}
