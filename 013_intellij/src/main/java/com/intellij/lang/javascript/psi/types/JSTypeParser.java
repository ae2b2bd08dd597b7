/*
 * Turns a serialized or JSDoc type string into JSType objects with a recursive-descent parser that
 * moves one cursor, myCurrentOffset, through the string. The union level of parseComposite reads
 * each operand through its own intersection level, and that level calls parseType. parseType picks
 * a branch by the leading character or a '#' marker, then applies postfix suffixes. The public
 * entry points start at different grammar levels and return null unless the whole string was
 * consumed. The cursor is set to 0 only in the constructor, so a second parse on the same instance
 * continues from where the first stopped.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeParser {
  /**
   * Encloses generic parameter names: parseType reads "%T%" as a JSGenericParameterImpl named "T"
   * and returns null when the closing '%' is missing.
   */
  public static final char GENERIC_PARAMETER_DELIMITER = '%';
  /**
   * parseType recognises this and the other '#' markers below only when the string is not from
   * JSDoc, and only at the start of an operand.
   */
  public static final String TYPEOF_IDENTIFIER = "#typeof";
  public static final String UNIQSYM_IDENTIFIER = "#uniqsym";
  public static final String TS_TYPEOF_IDENTIFIER = "#tstypeof";
  public static final String DESTRUCTURING_IDENTIFIER = "#destr";
  public static final String THIS_TYPE_IDENTIFIER = "#this";
  public static final String COMPONENT_OF_ITERABLE_IDENTIFIER = "#compof";
  public static final String APPLY_CALL_PREFIX = "#call(";
  public static final String REQUIRE_CALL_EXPRESSION_PREFIX = "#req";

  public static final String TYPE_PREDICATE_PREFIX = "#guard";
  public static final String TYPE_KEY_OF_PREFIX = "#keyof";
  public static final String TYPE_LITERAL_KEY_PREFIX = "#literalkey";
  public static final String TAGGED_LITERAL_KEY_PREFIX = "#taggedliteralkey";
  public static final String TYPE_MAPPED_PREFIX = "#mapped";
  public static final String TYPE_INDEXED_PREFIX = "#indt";
  public static final String INDEX_SIGNATURE_PREFIX = "#idx(";
  public static final String REFERENCE_TYPE_PREFIX = "#ref";

  /**
   * Inside single type names this character is an ordinary name character, and "^q" opens a quoted
   * part that runs to the next "^q". It also ends the payload of a "#req" type.
   */
  public static final char SINGLE_TYPE_SPECIAL_CHAR = '^';
  public static final String SOME_INVALID_TYPE_PART = SINGLE_TYPE_SPECIAL_CHAR + "" + SINGLE_TYPE_SPECIAL_CHAR;
  /**
   * In the postfix loop of parseType, "A+B" becomes a JSMixinTypeImpl. Inside "#mapped" the same
   * character separates the parameter name from its constraint instead.
   */
  public static final String MIXIN_DELIMITER = "+";
  /**
   * Skipped inside a single type name, together with "event:" and "external:", so the ':' does not
   * end the scan. "module:" also lets '/' into the rest of the name.
   */
  public static final String MODULE_PREFIX = "module:";
  public static final String EVENT_PREFIX = "event:";
  public static final String TUPLE_PREFIX = "#tuple";

  private static final String TRUE = "true";
  private static final String FALSE = "false";
  /**
   * Marks a rest parameter in parseInnerParameterType; it is tested before the type itself is
   * parsed.
   */
  private static final String REST_PARAM_PREFIX = "...";

  /**
   * Names for the delimiter characters the parser compares against.
   */
  private static class Chars {
    private static final char LPAREN = '(';
    private static final char RPAREN = ')';
    private static final char LBRACE = '{';
    private static final char RBRACE = '}';
    private static final char LBRACKET = '[';
    private static final char RBRACKET = ']';
    private static final char COMMA = ',';
    private static final char QUESTION = '?';
    private static final char EQ = '=';
    private static final char LT = '<';
    private static final char GT = '>';
    private static final char DOT = '.';
    private static final char EXCLAMATION = '!';
    private static final char MINUS = '-';
    private static final char PLUS = '+';
    private static final char COLON = ':';
  }

  /**
   * The whole input string. Every helper reads from it at myCurrentOffset.
   */
  @NotNull private final String myTypeString;

  /**
   * Optional callback that receives offsets and names of single types and record properties as
   * they are parsed. Null means no notifications are sent.
   */
  private final JSTypeVisitor myVisitor;
  /**
   * When true, literal types and every '#' marker form are switched off, so such text is read as
   * names.
   */
  private final boolean myIsFromJSDoc;
  /**
   * The only parse position. All methods share it: each parse step advances it, and some rewind it
   * to retry a different reading.
   */
  private int myCurrentOffset;
  /**
   * Passed to every type that is built, and consulted for the scope, the strictness and the source
   * language.
   */
  @NotNull private final JSTypeSource mySource;
  /**
   * True only while a function parameter list is being parsed. It lets a rest parameter be written
   * as "...[T]" without the brackets turning T into an array.
   */
  private boolean myParsingFunction;

  public JSTypeParser(@NotNull String typeString, @NotNull JSTypeSource source) {
    this(typeString, source, false);
  }

  public JSTypeParser(@NotNull String typeString, @NotNull JSTypeSource source, boolean fromJSDoc) {
    this(typeString, source, null, fromJSDoc);
  }

  /**
   * Used when only visitor callbacks matter: the source is JSTypeSource.EMPTY and JSDoc mode is
   * off.
   */
  public JSTypeParser(@NotNull String typeString, JSTypeVisitor visitor) {
    this(typeString, JSTypeSource.EMPTY, visitor, false);
  }

  private JSTypeParser(@NotNull String typeString, @NotNull JSTypeSource typeSource, @Nullable JSTypeVisitor visitor, boolean fromJSDoc) {
    myTypeString = typeString;
    myIsFromJSDoc = fromJSDoc;
    mySource = typeSource;
    myVisitor = visitor;
    myCurrentOffset = 0;
  }

  /**
   * A null string gives null without parsing. Otherwise the whole string must be one complete
   * type.
   */
  public static @Nullable JSType createType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return typeString == null ? null : new JSTypeParser(typeString, source).parse();
  }

  @Nullable
  public JSType parse() {
    return parse(false);
  }

  @Nullable
  public JSType parse(boolean allowCommentAfterType) {
    // Starts at the union level with comma allowed as a delimiter, so "string, number" becomes a
    // union of two options, just like "string|number" or "string/number".
    return handleParseResult(parseComposite(true), allowCommentAfterType);
  }

  @Nullable
  public JSParameterTypeDecorator parseParameterType() {
    return parseParameterType(false);
  }

  @Nullable
  public JSParameterTypeDecorator parseParameterType(boolean allowCommentAfterType) {
    // Parses a single parameter type with its rest and optional markers. With
    // allowCommentAfterType true, text after the type is tolerated, and getTypeStringLength
    // reports where the type ended.
    return handleParseResult(parseInnerParameterType(true), allowCommentAfterType);
  }

  @Nullable
  public JSType parseNamepath() {
    // Reads one name in module mode, so '/' is a name character. No union, generic or array suffix
    // is accepted, because those would leave text unconsumed and the result would be null.
    return handleParseResult(parseSingleType(true),false);
  }

  /**
   * This is the only place that rejects trailing text. Inner parsers may stop early, and their
   * result counts only when the cursor reached the end of the string or the caller allowed a
   * trailing comment.
   */
  private <T> T handleParseResult(T result, boolean allowCommentAfterType) {
    if (!allowCommentAfterType && myCurrentOffset != myTypeString.length()) {
      return null;
    }
    return result;
  }

  /**
   * After a successful parse this is the offset where parsing stopped. That is the end of the type
   * when trailing text was allowed.
   */
  public int getTypeStringLength() {
    return myCurrentOffset;
  }

  @Nullable
  private JSParameterTypeDecorator parseInnerParameterType(boolean allowComma) {
    advanceSpaces();
    boolean rest = false;
    JSType type;
    if (startsWith(REST_PARAM_PREFIX)) {
      rest = true;
      advanceBy(REST_PARAM_PREFIX.length());

      advanceSpaces();
      char afterDotsChar;
      // A rest marker at the end of the text, or before ',', ')' or '}', has no type of its own,
      // so the any type stands in for it.
      if (!hasSymbol() ||
          ((afterDotsChar = getSymbol()) == Chars.COMMA || afterDotsChar == Chars.RPAREN || afterDotsChar == Chars.RBRACE)
      ) {
        // rest marker without a type
        type = JSAnyType.get(mySource.getScope(), mySource.isStrict());
      } else {
        // In a function parameter list, "...[string]" yields a rest parameter of type string.
        // Without consuming the brackets here, parseType would read "[string]" as an array type.
        boolean parseBrackets = myParsingFunction && checkCurrentSymbol(Chars.LBRACKET);
        if (parseBrackets) {
          advance();
        }

        // Comma is not a union delimiter here, so a following parameter is left for the caller.
        type = parseComposite(false);

        if (parseBrackets) {
          // An opened bracket without its ']' makes the whole parameter fail.
          if (!checkCurrentSymbol(Chars.RBRACKET)) return null;
          advance();
        }
      }
    }
    else {
      type = parseComposite(allowComma);
    }

    advanceSpaces();
    boolean optional = false;
    if (hasSymbol()) {
      char symbol = getSymbol();
      if (symbol == Chars.QUESTION || symbol == Chars.EQ) {
        optional = true;
        advance();

        advanceSpaces();
        // After '?' or '=', the parser skips a run of identifier characters and double quotes. For
        // example, "string=foo" consumes "foo" and still yields optional string.
        while (hasSymbol() && (getSymbol() == '\"' || StringUtil.isJavaIdentifierPart(getSymbol()))) {
          advance();
        }
      }
      else if (symbol == Chars.COMMA) {
        // This looks past the comma for the word "optional". If the word is absent, the cursor
        // rewinds to the comma so the caller still sees the separator.
        int beforeCommaOffset = myCurrentOffset;
        advance();
        advanceSpaces();

        if (startsWith("optional")) {
          advanceBy("optional".length());
          optional = true;
        }
        else {
          myCurrentOffset = beforeCommaOffset;
        }
      }
    }

    advanceSpaces();

    // The result is null only when nothing was recognised. A lone optional or rest marker still
    // produces a decorator, whose type may be null.
    return type == null && !optional && !rest ? null : new JSParameterTypeDecoratorImpl(type, optional, rest, mySource.isStrict());
  }

  private JSType parseComposite(boolean allowComma) {
    // At the top level '|' and '/' both separate union options.
    return parseComposite(allowComma, "|/", true);
  }

  @Nullable
  private JSType parseComposite(final boolean allowComma, @NotNull String delimiters, final boolean isUnion) {
    advanceSpaces();
    if (!hasSymbol()) {
      return null;
    }

    JSType type = parseTypeFromComposite(isUnion);
      
    advanceSpaces();
    List<JSType> addedUnionOptions = null;

    // A comma counts as a delimiter only when allowComma is set. Inside generic arguments,
    // parameters and tuples, the comma separates items instead.
    while (hasSymbol() && (delimiters.indexOf(getSymbol()) != -1 || allowComma && Chars.COMMA == getSymbol())) {

      // The comma's position is remembered so the "string, optional" case can be undone. It is -1
      // when the delimiter was not a comma.
      int commaOffset = Chars.COMMA != getSymbol() ? -1 : myCurrentOffset;
      advance();

      // The list is created on the first delimiter, even when no operand follows. With "A|" the
      // list stays empty and plain A is returned.
      if (addedUnionOptions == null) addedUnionOptions = new ArrayList<>();

      final JSType unionOption = parseTypeFromComposite(isUnion);
      // An operand that failed is dropped, but its delimiter has already been consumed.
      if (unionOption == null) continue;

      advanceSpaces();
      // In ", optional" the word is a parameter marker, not a type name. The cursor rewinds to the
      // comma and the loop stops so that parseInnerParameterType can read the marker.
      if (commaOffset >= 0 && unionOption instanceof JSTypeImpl && "optional".equals(unionOption.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
        // "string, optional" case
        myCurrentOffset = commaOffset;
        break;
      }
      else {
        addedUnionOptions.add(unionOption);
      }
    }

    if (addedUnionOptions != null && !addedUnionOptions.isEmpty()) {
      // The first operand is put in front. "A|B|C" becomes one composite with options [A, B, C],
      // and a failed first operand is simply left out.
      if (type != null) addedUnionOptions.add(0, type);
      type = isUnion ? new JSCompositeTypeImpl(mySource, addedUnionOptions) : new JSIntersectionTypeImpl(mySource, addedUnionOptions);
    }
    return type;
  }

  private JSType parseTypeFromComposite(boolean isUnion) {
    return isUnion ? parseComposite(false, "&", false) : parseType();
  }

  private boolean isBooleanLiteralAhead() {
    // "true" or "false" counts only as a whole word: "trueType" is left to be parsed as a name.
    // JSDoc text never yields boolean literals.
    if (myIsFromJSDoc) {
      return false;
    }
    if (startsWith(TRUE)) {
      final int offset = myCurrentOffset + TRUE.length();
      return myTypeString.length() == offset || !Character.isJavaIdentifierPart(myTypeString.charAt(offset));
    }
    if (startsWith(FALSE)) {
      final int offset = myCurrentOffset + FALSE.length();
      return myTypeString.length() == offset || !Character.isJavaIdentifierPart(myTypeString.charAt(offset));
    }
    return false;
  }

  @Nullable
  private JSType parseType() {
    advanceSpaces();
    if (!hasSymbol()) {
      return null;
    }

    JSType type;
    char c = getSymbol();
    if (c == '{') { // Record type
      type = parseRecordType();
      if (type == null) return null;
    }
    else if (c == '(') { // Parenthesized Union type
      // The parentheses group a full union, with comma allowed. A missing ')' fails the whole
      // operand.
      advance();
      type = parseComposite(true);
      advanceSpaces();

      if (!hasSymbol() || getSymbol() != ')') return null;
      advance();
    }
    else if (c == '[') { // tuple/array type
      // The contents are parsed as a union with commas allowed, then wrapped as an array. "[A,B]"
      // therefore becomes an array of A|B.
      advance();
      type = parseComposite(true);
      advanceSpaces();

      if (!hasSymbol() || getSymbol() != ']') return null;
      advance();

      type = new JSArrayTypeImpl(type, mySource);
    }
    else if (c == 'f' && startsWith("function")) {
      final int funcStartOffset = myCurrentOffset;
      advanceBy("function".length());
      advanceSpaces();

      if (hasSymbol() && (getSymbol() == ':' || getSymbol() == '(')) {
        type = parseFunctionAfterKeyword();
      }
      else {
        // reinit
        myCurrentOffset = funcStartOffset;
        type = parseSingleType(false);
      }
    }
    else if (isQuote(c)) {
      type = parseStringLiteralType();
    }
    else if (!myIsFromJSDoc && JSStringUtil.isNumericValueStart(myTypeString, false, myCurrentOffset)) {
      type = parseNumericLiteralType();
    }
    else if (isBooleanLiteralAhead()) {
      type = parseBooleanLiteralType();
    }
    else if (!myIsFromJSDoc && startsWith(TYPEOF_IDENTIFIER)) {
      type = parseTypeofType();
    }
    else if (!myIsFromJSDoc && startsWith(UNIQSYM_IDENTIFIER)) {
      type = parseUniqueSymbolType();
    } else if (!myIsFromJSDoc && startsWith(TS_TYPEOF_IDENTIFIER)) {
      type = parseTypeScriptTypeOf();
    }
    else if (!myIsFromJSDoc && startsWith(DESTRUCTURING_IDENTIFIER)) {
      type = parseDestructuring();
    }
    else if (!myIsFromJSDoc && startsWith(TUPLE_PREFIX)) {
      type = parseTupleType();
    }
    else if (!myIsFromJSDoc && startsWith(COMPONENT_OF_ITERABLE_IDENTIFIER)) {
      type = parseIterableComponentType();
    }
    else if (!myIsFromJSDoc && startsWith(REQUIRE_CALL_EXPRESSION_PREFIX)) {
      type = parseRequireCallExpressionType();
    }
    else if (!myIsFromJSDoc && startsWith(APPLY_CALL_PREFIX)) {
      type = parseApplyCallType();
    }
    else if (!myIsFromJSDoc && startsWith(THIS_TYPE_IDENTIFIER)) {
      type = parseThisExpressionType();
    }
    else if (!myIsFromJSDoc && startsWith(TYPE_PREDICATE_PREFIX)) {
      type = parseTypePredicate();
    }
    else if (!myIsFromJSDoc && startsWith(TYPE_KEY_OF_PREFIX)) {
      type = parseKeyOf();
    }
    else if (!myIsFromJSDoc && startsWith(TYPE_LITERAL_KEY_PREFIX)) {
      type = parseSpecialLiteralType(TYPE_LITERAL_KEY_PREFIX, (literal, t) -> new JSTypeKeyTypeImpl(literal, t, mySource));
    }
    else if (!myIsFromJSDoc && startsWith(TAGGED_LITERAL_KEY_PREFIX)) {
      type = parseSpecialLiteralType(TAGGED_LITERAL_KEY_PREFIX, (literal, t) -> new JSTaggedLiteralKeyTypeImpl(literal, t, mySource));
    }
    else if (!myIsFromJSDoc && startsWith(TYPE_INDEXED_PREFIX)) {
      type = parseIndexedType();
    }
    else if (!myIsFromJSDoc && startsWith(TYPE_MAPPED_PREFIX)) {
      type = parseMappedType();
    }
    else if (!myIsFromJSDoc && startsWith(REFERENCE_TYPE_PREFIX)) {
      type = parseReferenceType();
    }
    else if (c == GENERIC_PARAMETER_DELIMITER) {
      // The pre-increment skips the opening '%'. The name may contain identifier characters, '.'
      // and '#', and a missing closing '%' makes the operand null.
      final int genericParamStartOffset = ++myCurrentOffset;
      while (hasSymbol() && (c = getSymbol()) != '\0' && (StringUtil.isJavaIdentifierPart(c) || c == Chars.DOT || c == '#')) {
        advance();
      }
      type = new JSGenericParameterImpl(myTypeString.substring(genericParamStartOffset, myCurrentOffset), mySource);
      if (!startsWith(String.valueOf(GENERIC_PARAMETER_DELIMITER))) return null;
      advance();
    }
    else {
      type = parseSingleType(false);
    }

    // The loop repeats until no suffix matches. "[]" wraps the type as an array, '!' adds
    // not-null, "<...>" adds generic arguments, a stray '.' is skipped, and '+' builds a mixin.
    // For example, "T[]!" becomes not-null of array of T.
    for (boolean b = true; b;) {
      advanceSpaces();
      b = true;
      if (startsWith("[]")) {
        type = new JSArrayTypeImpl(type, mySource);
        advanceBy("[]".length());
      }
      else if (checkCurrentSymbol(Chars.EXCLAMATION)) {
        type = addTypeDecoration(type, JSDecoratedTypeImpl.TypeDecoration.NOTNULL);
        advance();
      }
      else if (checkCurrentSymbol(Chars.LT)) {
        // Generic type arguments
        advance();
        // Each argument is a union without comma, and commas separate the arguments, so "Map<K,
        // V>" becomes one generic with arguments [K, V]. addGenericArgument returns null when
        // either side is null, and that null then carries through the remaining arguments.
        while (hasSymbol() && getSymbol() != Chars.GT) {
          final int typeStart = myCurrentOffset;
          type = addGenericArgument(type, parseComposite(false));

          advanceSpaces();
          if (checkCurrentSymbol(Chars.COMMA)) {
            advance();
            advanceSpaces();
          }

          // If an argument consumed nothing, the loop would never end, so the whole operand is
          // rejected instead.
          if (typeStart == myCurrentOffset) return null; // no progress
        }
        // Generic arguments that are never closed with '>' reject the operand.
        if (!hasSymbol() || getSymbol() != Chars.GT) return null;
        advance();
      }
      else if (checkCurrentSymbol(Chars.DOT)) { // . module ref
        advance();
      }
      else if (startsWith(MIXIN_DELIMITER)) { // Mixin syntax spec
        advance();
        // The right side goes through parseType with its own postfix loop, so "A+B+C" nests as
        // Mixin(A, Mixin(B, C)). If either side is null, the left type is kept unchanged.
        JSType mixed = parseType();
        if (type != null && mixed != null) type = new JSMixinTypeImpl(type, mixed, mySource);
      }
      else b = false;
    }

    return type;
  }

  /**
   * After "#tuple" and an optional '!' strict flag, one character is skipped without a check.
   * Comma-separated elements follow, and the closing character is also skipped unchecked.
   * "#tuple[A,B]" yields elements [A, B]. When ']' comes first, the tuple has no elements.
   */
  private JSType parseTupleType() {
    assert startsWith(TUPLE_PREFIX);
    advanceBy(TUPLE_PREFIX.length());
    final boolean strict = parseStrictModeFlag();
    advance();

    if (!hasSymbol()) return null;

    ArrayList<JSType> types = ContainerUtil.newArrayList();

    if (getSymbol() != Chars.RBRACKET) {
      while (true) {
        // After the first element, the loop continues only while a comma follows, and that comma
        // is consumed here.
        if (getSymbol() == Chars.COMMA) advance();

        int startOffset = myCurrentOffset;
        final JSType type = parseComposite(false);
        if (type != null) types.add(type);

        // If an element consumed nothing, one character is skipped so the loop always makes
        // progress.
        if (startOffset == myCurrentOffset) advance();

        if (!hasSymbol() || getSymbol() != Chars.COMMA) break;
      }

      // Elements that run to the end of the string without a closing character make the tuple
      // fail.
      if (!hasSymbol()) return null;
    }

    advance();

    return new JSTupleTypeImpl(mySource, types, strict);
  }

  @Nullable
  private JSType parseDestructuring() {
    final TextRange range = parseSegmentBasedType(DESTRUCTURING_IDENTIFIER);
    if (range == null) return null;
    return new JSDestructuringTypeImpl(range, mySource);
  }

  /**
   * After "#this", one character is skipped unchecked. An optional qualifying type follows, then
   * an optional ')'. An empty qualifier gives a type with a null class type.
   */
  private JSType parseThisExpressionType() {
    assert startsWith(THIS_TYPE_IDENTIFIER);
    advanceBy(THIS_TYPE_IDENTIFIER.length());
    advance();
    JSType classQualifiedType = null;

    if (hasSymbol()) {
      classQualifiedType = parseComposite(false);
    }

    if (hasSymbol() && getSymbol() == Chars.RPAREN) advance();
    return new TypeScriptGenericThisTypeImpl(mySource, classQualifiedType);
  }

  /**
   * The segments after the marker give a TextRange, and a following '!' prohibits widening, which
   * is why the constructor receives the negated flag. The result is null when the source has no
   * scope file.
   */
  private JSTypeofTypeImpl parseTypeofType() {
    final TextRange range = parseSegmentBasedType(TYPEOF_IDENTIFIER);
    if (range == null) return null;

    boolean prohibitWidening = parseStrictModeFlag();

    PsiFile file = mySource.getScope();

    return file != null ? new JSTypeofTypeImpl(range, mySource, !prohibitWidening) : null;
  }

  /**
   * Uses the same segment syntax as "#typeof". Here the '!' flag is passed through unchanged, and
   * the result is again null when the source has no scope file.
   */
  private JSUniqueSymbolTypeImpl parseUniqueSymbolType() {
    final TextRange range = parseSegmentBasedType(UNIQSYM_IDENTIFIER);
    if (range == null) return null;

    boolean prohibitWidening = parseStrictModeFlag();

    PsiFile file = mySource.getScope();

    return file != null ? new JSUniqueSymbolTypeImpl(mySource, JSTypeContext.INSTANCE, prohibitWidening) : null;
  }

  /**
   * Three single characters are skipped without checks: before each number and after the second
   * one. For the text "#typeof(12,30)" the characters '(', ',' and ')' are skipped, giving
   * TextRange(12, 30). The result is null when the string ends before the closing character.
   */
  private TextRange parseSegmentBasedType(final String identifier) {
    assert startsWith(identifier);
    advanceBy(identifier.length());

    final int startOffset = parseSegmentBasedTypePart();
    final int endOffset = parseSegmentBasedTypePart();

    if (!hasSymbol()) return null;

    advance(); // skip the closing delimiter

    return new TextRange(startOffset, endOffset);
  }

  /**
   * Digits build the number one place at a time: "30" gives 0*10+3 = 3, then 3*10+0 = 30. A part
   * with no digits yields 0.
   */
  private int parseSegmentBasedTypePart() {
    int startOffset = 0;
    advance(); // skip the delimiter before the number

    while (hasSymbol()) {
      final char c = getSymbol();
      if (Character.isDigit(c)) {
        startOffset = startOffset * 10 + c - '0';
        advance();
      }
      else break;
    }
    return startOffset;
  }

  /**
   * After "#compof", one character is skipped unchecked and the inner type is read up to an
   * optional ')'. A missing inner type becomes the any type, so this method never returns null.
   */
  private JSIterableComponentTypeImpl parseIterableComponentType() {
    assert startsWith(COMPONENT_OF_ITERABLE_IDENTIFIER);
    advanceBy(COMPONENT_OF_ITERABLE_IDENTIFIER.length());
    advance();

    JSType type = parseComposite(false);
    if (hasSymbol() && getSymbol() == Chars.RPAREN) advance();
    if (type == null) type = createAnyType();
    return new JSIterableComponentTypeImpl(type, mySource);
  }

  /**
   * Everything up to ')' is kept as raw text without parsing: "#tstypeof(a.b)" gives the
   * identifier "a.b". A missing ')' gives null.
   */
  private TypeScriptTypeOfJSTypeImpl parseTypeScriptTypeOf() {
    assert startsWith(TS_TYPEOF_IDENTIFIER);
    advanceBy(TS_TYPEOF_IDENTIFIER.length());
    advance();

    final int start = myCurrentOffset;
    while (hasSymbol() && getSymbol() != Chars.RPAREN)  advance();

    final int end = myCurrentOffset;
    if (hasSymbol() && getSymbol() == Chars.RPAREN) advance();
    else return null;

    final String identifier = myTypeString.substring(start, end);
    return new TypeScriptTypeOfJSTypeImpl(identifier, mySource);
  }

  /**
   * The payload runs from the marker to the next '^', and the '^' is consumed but not included:
   * "#reqfoo^" gives "foo". The result is null when the marker ends the string.
   */
  private JSType parseRequireCallExpressionType() {
    assert startsWith(REQUIRE_CALL_EXPRESSION_PREFIX);
    advanceBy(REQUIRE_CALL_EXPRESSION_PREFIX.length());

    final int start = myCurrentOffset;
    while (hasSymbol()) {
      final char c = getSymbol();
      advance();
      if (c == SINGLE_TYPE_SPECIAL_CHAR) break;
    }

    if (myCurrentOffset - 1 < start) return null;

    return new JSRequireCallExpressionType(myTypeString.substring(start, myCurrentOffset - 1), mySource);
  }

  /**
   * The prefix already contains '(', so the inner type follows directly. The ')' is optional, and
   * a missing inner type becomes the any type.
   */
  private JSApplyCallType parseApplyCallType() {
    assert startsWith(APPLY_CALL_PREFIX);
    advanceBy(APPLY_CALL_PREFIX.length());
    JSType type = parseComposite(false);
    if (hasSymbol() && getSymbol() == Chars.RPAREN) {
      advance();
    }
    return new JSApplyCallType(type != null ? type : createAnyType(), mySource);
  }


  @NotNull
  private String readIdentifier() {
    assert hasSymbol();
    final int start = myCurrentOffset;
    while (hasSymbol() && Character.isJavaIdentifierPart(getSymbol())) {
      advance();
    }

    return myTypeString.substring(start, myCurrentOffset);
  }

  /**
   * The result is -1 when no digits are present or the digits overflow int. Otherwise it is the
   * parsed value, so "12x" gives 12 and leaves the cursor at 'x'.
   */
  private int readPositiveNumber() {
    final int start = myCurrentOffset;
    while (hasSymbol() && Character.isDigit(getSymbol())) {
      advance();
    }
    try {
      return myCurrentOffset <= start ? -1 : Integer.parseInt(myTypeString.substring(start, myCurrentOffset));
    }
    catch (NumberFormatException ex) {
      return -1;
    }
  }

  @NotNull
  private JSType parseTypePredicate() {
    assert startsWith(TYPE_PREDICATE_PREFIX);
    advanceBy(TYPE_PREDICATE_PREFIX.length());
    advanceSpaces();

    String parameterName = null;
    if (getSymbol() != Chars.QUESTION) {
      parameterName = readIdentifier();
    }
    else {
      advance();
    }
    advanceSpaces();
    boolean isNegative = false;
    if (hasSymbol() && getSymbol() == Chars.MINUS) {
      isNegative = true;
      advance();
    }
    final int parameterIndex = readPositiveNumber();
    final JSType type = parseType();
    final JSType predicateType
      = new TypeScriptTypePredicateTypeImpl(type, mySource, parameterName, isNegative ? -1 : parameterIndex);
    return predicateType;
  }

  /**
   * After the prefix, one character is skipped. The inner type is read up to ')', and a missing
   * type becomes any. An optional "(literal)" follows, whose first character acts as the quote for
   * parseStringLiteral. For example, "#literalkey(T)('a')" passes literal a and type T to
   * createType. A missing literal is passed as an empty string.
   */
  private JSType parseSpecialLiteralType(final String prefix, BiFunction<String, JSType, JSType> createType) {
    assert startsWith(prefix);
    advanceBy(prefix.length());
    if (hasSymbol()) {
      advance();
    }

    JSType type = null;
    if (hasSymbol() && getSymbol() != Chars.RPAREN){
      type = parseComposite(false);
    }

    if (hasSymbol() && getSymbol() == Chars.RPAREN) advance();
    if (type == null) {
      type = createAnyType();
    }

    String literal = null;
    if(hasSymbol() && getSymbol() == Chars.LPAREN) {
      advance();

      literal = parseStringLiteral();

      if (hasSymbol() && getSymbol() == Chars.RPAREN) advance();
    }
    if (literal == null) {
      literal = "";
    }
    return createType.apply(literal, type);
  }

  @NotNull
  private JSType parseKeyOf() {
    assert startsWith(TYPE_KEY_OF_PREFIX);
    advanceBy(TYPE_KEY_OF_PREFIX.length());
    if (hasSymbol()) {
      advance();
    }
    JSType type = null;
    if (hasSymbol() && getSymbol() != Chars.RPAREN) {
      type = parseComposite(false);
    }
    if (hasSymbol() && getSymbol() == Chars.RPAREN) advance();
    if (type == null) {
      type = createAnyType();
    }

    final TypeScriptTypeOperatorJSTypeImpl keyOfType = new TypeScriptTypeOperatorJSTypeImpl(type, mySource);

    return keyOfType;
  }

  /**
   * Expects "#indt(Owner,Key)". The owner is read by parseType, so it is not a union, while the
   * key may be one. Any deviation yields the any type instead of null, and the cursor stays where
   * parsing stopped.
   */
  private JSType parseIndexedType() {
    assert startsWith(TYPE_INDEXED_PREFIX);
    advanceBy(TYPE_INDEXED_PREFIX.length());
    if (hasSymbol() && getSymbol() == Chars.LPAREN) {
      advance();
      JSType ownerType = parseType();
      if (ownerType != null && hasSymbol() && getSymbol() == Chars.COMMA) {
        advance();
        JSType parameterType = parseComposite(false);
        if (parameterType != null && hasSymbol() && getSymbol() == Chars.RPAREN) {
          advance();
          return new TypeScriptIndexedAccessJSTypeImpl(ownerType, parameterType, mySource);
        }
        else {
          return createAnyType();
        }
      }
      else {
        return createAnyType();
      }
    }
    else {
      return createAnyType();
    }
  }

  /**
   * Expects the marker, one skipped character, an optional 'r' for readonly, an optional '[', a
   * name, '+', a constraint type, ']', an optional '?', ':', the result type and '}'. For example,
   * "#mapped{[K+T]:V}" gives parameter K with constraint T and result V. Every failure returns the
   * any type rather than null.
   */
  private JSType parseMappedType() {
    assert startsWith(TYPE_MAPPED_PREFIX);
    advanceBy(TYPE_MAPPED_PREFIX.length());
    if (hasSymbol()) {
      advance();
    }

    if (!hasSymbol()) {
      return createAnyType();
    }

    char candidate = getSymbol();

    boolean isReadonly = false;
    // A leading 'r' is always taken as the readonly flag and is never part of the name.
    if (candidate == 'r') {
      isReadonly = true;
      advance();
      if (!hasSymbol()) {
        return createAnyType();
      }
      candidate = getSymbol();
    }

    if (candidate == '[') {
      advance();
    }

    String parameterName = readIdentifier();

    if (!hasSymbol()) {
      return createAnyType();
    }

    char separator = getSymbol();

    if (separator != '+') {
      return createAnyType();
    }

    advance();

    if (!hasSymbol()) {
      return createAnyType();
    }

    JSType type = parseType();

    if (type == null || !hasSymbol() || getSymbol() != Chars.RBRACKET) {
      return createAnyType();
    }

    advance();

    if (!hasSymbol()) {
      return createAnyType();
    }

    boolean isOptional = false;

    candidate = getSymbol();
    if (candidate == Chars.QUESTION) {
      isOptional = true;
      advance();
      if (!hasSymbol()) {
        return createAnyType();
      }
      candidate = getSymbol();
    }

    if (candidate != ':') {
      return createAnyType();
    }
    advance();

    if (!hasSymbol()) {
      return createAnyType();
    }

    JSType resultType = parseType();

    if (resultType == null || !hasSymbol() || getSymbol() != Chars.RBRACE) {
      return createAnyType();
    }
    advance();

    return new TypeScriptMappedJSTypeImpl(
                                     mySource,
                                     isReadonly,
                                     isOptional,
                                     parameterName,
                                     type,
                                     resultType
    );
  }

  @NotNull
  private JSReferenceType parseReferenceType() {
    assert startsWith(REFERENCE_TYPE_PREFIX);
    advanceBy(REFERENCE_TYPE_PREFIX.length());

    int identifierStart = myCurrentOffset;

    while (hasSymbol() && StringUtil.isJavaIdentifierPart(getSymbol())) {
      advance();
    }

    final JSReferenceType result = new JSReferenceType(myTypeString.substring(identifierStart, myCurrentOffset), mySource);
    return result;
  }

  @NotNull
  private JSAnyType createAnyType() {
    final JSAnyType result = JSAnyType.get(mySource.getSourceElement(), true);
    return result;
  }

  /**
   * Members are read until '}', each optionally followed by a comma. A '(' starts a call
   * signature, "#idx(" starts an index signature, and anything else is a property or a "new("
   * signature. An unclosed record gives null, which makes parseType fail.
   */
  private JSRecordType parseRecordType() {
    final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    advance();

    for (advanceSpaces(); hasSymbol() && getSymbol() != Chars.RBRACE; ) {
      int labelStart = myCurrentOffset;
      String recordLabel;

      if (checkCurrentSymbol(Chars.LPAREN)) { // call signature
        JSFunctionTypeImpl callSignature = parseFunctionAfterKeyword();
        if (callSignature != null) {
          typeMembers.add(new JSRecordTypeImpl.CallSignatureImpl(false, callSignature));
        }
      }
      else if (startsWith(INDEX_SIGNATURE_PREFIX)) {
        JSRecordType.IndexSignature indexSignature = parseIndexSignature();
        if (indexSignature != null) typeMembers.add(indexSignature);
      }
      else {
        // regular property
        boolean optional = false;
        char startSymbol = getSymbol();
        // A computed "[Symbol.x]" label keeps its brackets in the label text: "[Symbol.iterator]"
        // is stored with both brackets.
        boolean isSymbol = startSymbol == Chars.LBRACKET && startsWith("[Symbol.");
        boolean isQuoted = isQuote(startSymbol);
        // Any other bracketed label is the JSDoc optional form, so "[name]" marks name as
        // optional. The brackets are not part of the label.
        if (!isSymbol && !isQuoted && startSymbol == Chars.LBRACKET) {
          optional = true;
          advance();

          advanceSpaces();
        }

        labelStart = myCurrentOffset;
        // The opening quote or '[' is part of the label text and is skipped here so the scan loop
        // does not stop on it.
        if (isSymbol || isQuoted) advance();

        // The label may contain identifier characters and dots. For a quoted label, every
        // character up to the matching quote is also accepted.
        while (hasSymbol() && (StringUtil.isJavaIdentifierPart(getSymbol()) || Chars.DOT == getSymbol() ||
                               isQuoted && getSymbol() != startSymbol)) {
          advance();
        }

        if (isSymbol && checkCurrentSymbol(Chars.RBRACKET)) advance();
        if (isQuoted && checkCurrentSymbol(startSymbol)) advance();

        recordLabel = myTypeString.substring(labelStart, myCurrentOffset);
        // The quotes come off and escapes are resolved, so a label written as 'a-b' becomes a-b.
        if (isQuoted) recordLabel = JSStringUtil.unquoteAndUnescapeString(recordLabel);

        advanceSpaces();
        if (optional) {
          if (checkCurrentSymbol(Chars.RBRACKET)) {
            advance();
            advanceSpaces();
          }
        }

        // "new" followed directly by '(' is a construct signature, but only when the label is
        // neither bracketed nor quoted. A quoted "new" stays an ordinary property.
        if (!optional && !isQuoted && "new".equals(recordLabel) && checkCurrentSymbol(Chars.LPAREN)) {
          // new signature
          final JSFunctionTypeImpl callSignature = parseFunctionAfterKeyword();
          if (callSignature != null) {
            typeMembers.add(new JSRecordTypeImpl.CallSignatureImpl(true, callSignature));
          }
        }
        else {
          JSParameterTypeDecorator recordPropertyType = null;
          if (checkCurrentSymbol(Chars.QUESTION)) {
            optional = true;
            advance();
            advanceSpaces();
          }

          if (checkCurrentSymbol(Chars.COLON)) {
            advance();
            advanceSpaces();
            recordPropertyType = parseInnerParameterType(false);
            advanceSpaces();
          }

          // Optionality can also come from the type part, as in "{a: string=}". A property without
          // ':' gets a null type.
          optional |= recordPropertyType != null && recordPropertyType.isOptional();
          final JSType type = recordPropertyType != null ? recordPropertyType.getType() : null;

          typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(recordLabel, type, optional));

          // The reported offset is where the label begins. For quoted or "[Symbol." labels, that
          // is the quote or bracket character.
          if (myVisitor != null) myVisitor.visitRecordProperty(
            labelStart,
            recordLabel,
            type != null ? type.getTypeText() : null
          );
        }
      }

      if (hasSymbol() && getSymbol() == Chars.COMMA) {
        advance();
        advanceSpaces();
      }

      // If a whole member step consumed nothing, the loop stops. The check at the end of the
      // record then returns null unless '}' is next.
      if (labelStart == myCurrentOffset) // We did not step further
        break;
    }

    if (!hasSymbol() || getSymbol() != Chars.RBRACE) {
      return null;
    }
    advance();

    return new JSRecordTypeImpl(mySource, typeMembers);
  }

  @NotNull
  private JSBooleanLiteralTypeImpl parseBooleanLiteralType() {
    final JSBooleanLiteralTypeImpl result;

    if (startsWith(TRUE)) {
      advanceBy(TRUE.length());
      result = new JSBooleanLiteralTypeImpl(true, parseStrictModeFlag(), mySource);
      return result;
    } else { // startsWith(FALSE)
      advanceBy(FALSE.length());
      result = new JSBooleanLiteralTypeImpl(false, parseStrictModeFlag(), mySource);
      return result;
    }
  }

  @Nullable
  private JSNumberLiteralTypeImpl parseNumericLiteralType() {
    JSStringUtil.NumberParseResult result = JSNumberParser.tryParseNumericValue(myTypeString, myCurrentOffset);

    if (result == null) return null;

    myCurrentOffset = result.getNewOffset();

    return new JSNumberLiteralTypeImpl(result.getValue(), parseStrictModeFlag(), mySource, result.getStringValue());
  }

  @Nullable
  private JSStringLiteralTypeImpl parseStringLiteralType() {
    final String literalValue = parseStringLiteral();

    return literalValue == null ? null : new JSStringLiteralTypeImpl(literalValue, parseStrictModeFlag(), mySource);
  }

  @Nullable
  private String parseStringLiteral() {
    char quote = getSymbol();
    advance();
    int literalStart = myCurrentOffset;
    boolean screened = false;

    while (hasSymbol()) {
      final char c = getSymbol();
      if (c == '\\') {
        screened = !screened;
      }
      else if (!screened && c == quote) {
        advance();
        return myTypeString.substring(literalStart, myCurrentOffset - 1);
      }
      else {
        screened = false;
      }
      advance();
    }
    return null;
  }

  /**
   * Consumes an optional '!' right after a literal or marker and reports whether it was present.
   */
  private boolean parseStrictModeFlag() {
    boolean isStrict = false;
    if (hasSymbol() && getSymbol() == Chars.EXCLAMATION) {
      advance();
      isStrict = true;
    }
    return isStrict;
  }

  /**
   * Expects "#idx([K]:V)" and returns null on any missing delimiter. The record then leaves that
   * member out.
   */
  private JSRecordType.IndexSignature parseIndexSignature() {
    assert startsWith(INDEX_SIGNATURE_PREFIX);
    advanceBy(INDEX_SIGNATURE_PREFIX.length());

    if (!checkCurrentSymbol(Chars.LBRACKET)) return null;
    advance();
    JSType typeParameter = parseComposite(false);
    advanceSpaces();
    if (!checkCurrentSymbol(Chars.RBRACKET)) return null;
    advance();

    if (!checkCurrentSymbol(Chars.COLON)) return null;
    advance();

    advanceSpaces();
    JSType typeReturn = parseComposite(false);

    advanceSpaces();
    if (!checkCurrentSymbol(Chars.RPAREN)) return null;
    advance();

    return new JSRecordTypeImpl.IndexSignatureImpl(typeParameter, typeReturn, JSRecordMemberSourceFactory.createEmptySource());
  }

  @Nullable
  private JSType addTypeDecoration(@Nullable JSType type, final JSDecoratedTypeImpl.TypeDecoration decoration) {
    if (type == null) return null;

    final JSDecoratedTypeImpl decoratedType;
    if (type instanceof JSDecoratedTypeImpl) {
      EnumSet<JSDecoratedTypeImpl.TypeDecoration> decorations = EnumSet.copyOf(((JSDecoratedTypeImpl)type).getDecorations());
      decorations.add(decoration);
      decoratedType = new JSDecoratedTypeImpl(mySource, ((JSDecoratedTypeImpl)type).getType(), decorations);
    }
    else {
      decoratedType = new JSDecoratedTypeImpl(mySource, type, EnumSet.of(decoration));
    }
    return decoratedType;
  }

  @Nullable
  private JSType addGenericArgument(final JSType type, final JSType genericArgument) {
    if (type == null || genericArgument == null) return null;

    // An existing generic type is extended, so "Foo<A><B>" gives one generic with arguments A and B.
    if (type instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      return new JSGenericTypeImpl(mySource, genericType.getType(), ContainerUtil.append(genericType.getArguments(), genericArgument));
    }
    else {
      return new JSGenericTypeImpl(mySource, type, genericArgument);
    }
  }

  @Nullable
  private JSFunctionTypeImpl parseFunctionAfterKeyword() {
    final List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();
    JSType newType = null, thisType = null;
    JSType returnType = null;

    // function parameters
    final boolean wasParsingFunction = myParsingFunction;
    myParsingFunction = true;
    if (checkCurrentSymbol(Chars.LPAREN)) {
      advance();
      advanceSpaces();
      while (hasSymbol() && getSymbol() != Chars.RPAREN) {
        final int paramStart = myCurrentOffset;
        // An identifier followed by ':' is a label. Otherwise the cursor rewinds so that the
        // identifier is parsed as the type: in "(x: number, string)" the first parameter is number
        // and the second is string.
        while (hasSymbol() && StringUtil.isJavaIdentifierPart(getSymbol())) {
          advance();
        }
        final int identifierEnd = myCurrentOffset;
        advanceSpaces();

        String recordLabel = null;
        if (checkCurrentSymbol(Chars.COLON)) {
          // labeled parameter
          advance();
          recordLabel = myTypeString.substring(paramStart, identifierEnd);
        }
        else {
          myCurrentOffset = paramStart;
        }

        final JSParameterTypeDecorator paramTypeDecorator = parseInnerParameterType(false);
        final JSType paramType = paramTypeDecorator != null ? paramTypeDecorator.getType() : null;

        if ("this".equals(recordLabel)) {
          // a special parameter type (this: someType, new: someType)
          thisType = paramType;
        }
        else if ("new".equals(recordLabel)) {
          newType = paramType;
        }
        else {
          final boolean optional = paramTypeDecorator != null && paramTypeDecorator.isOptional();
          final boolean rest = paramTypeDecorator != null && paramTypeDecorator.isRest();
          JSParameterTypeDecoratorImpl decorator = new JSParameterTypeDecoratorImpl(paramType, optional, rest, true);
          parameterTypes.add(decorator);
        }

        advanceSpaces();
        if (checkCurrentSymbol(Chars.COMMA)) {
          advance();
          advanceSpaces();
        }

        // A parameter that consumed nothing makes the whole function type null instead of looping
        // forever.
        if (myCurrentOffset == paramStart) { // no progress
          myParsingFunction = wasParsingFunction;
          return null;
        }
      }
      if (!hasSymbol() || getSymbol() != Chars.RPAREN) {
        myParsingFunction = wasParsingFunction;
        return null;
      }
      advance();
    }
    myParsingFunction = wasParsingFunction;

    // return type
    advanceSpaces();

    if (checkCurrentSymbol(Chars.COLON)) {
      advance();
      // expecting return type next
      returnType = parseType();
    }

    return new JSFunctionTypeImpl(mySource, parameterTypes, returnType, thisType, newType);
  }

  @Nullable
  private JSType parseSingleType(boolean module) {
    advanceSpaces();
    JSType type;
    char c = hasSymbol() ? getSymbol() : '\0';

    if (c == Chars.QUESTION) {
      advance();
      advanceSpaces();
      final int afterQuestOffset = myCurrentOffset;
      type = parseType();
      // A bare '?', with nothing parseable and nothing consumed after it, gives the unknown type.
      // If something was consumed but no type came out, the result is null.
      type = type == null && afterQuestOffset == myCurrentOffset
             ? JSUnknownType.INSTANCE
             : addTypeDecoration(type, JSDecoratedTypeImpl.TypeDecoration.NULLABLE);
    }
    else if (c == Chars.EXCLAMATION) {
      advance();
      type = parseType();
      type = addTypeDecoration(type, JSDecoratedTypeImpl.TypeDecoration.NOTNULL);
    }
    else if (c == '*') {
      advance();
      type = JSAnyType.get(mySource.getScope(), mySource.isStrict());
    }
    else {
      int identifierStartOffset = myCurrentOffset;
      JSContext jsContext = JSContext.INSTANCE;

      // The space is required, so "typeofFoo" is read as a name. If no identifier follows "typeof
      // ", the cursor rewinds and "typeof" itself becomes the name.
      if (c == 't' && startsWith("typeof "))  {
        // only static typeof is supported
        advanceBy("typeof".length());
        advanceSpaces();
        if (hasSymbol() && StringUtil.isJavaIdentifierPart(getSymbol())) {
          jsContext = JSContext.STATIC;
          identifierStartOffset = myCurrentOffset;
        }
        else {
          myCurrentOffset = identifierStartOffset;
        }
      }

      int identifierEndOffset = identifierStartOffset;
      while (hasSymbol() && (c = getSymbol()) != '\0' &&
             (StringUtil.isJavaIdentifierPart(c) || c == Chars.DOT || c == '#' || c == '~' || module && c == '/' || c == SINGLE_TYPE_SPECIAL_CHAR)) {
        // The prefix text stays in the name, because the start offset is not moved. Skipping it
        // only carries the scan past the ':' that would otherwise end the name. "module:foo/bar"
        // is read whole, since '/' is allowed from this point on.
        if (c == 'm' && startsWith(MODULE_PREFIX)) {
          advanceBy(MODULE_PREFIX.length());
          module = true;
          continue;
        }
        if (c == 'e' && startsWith(EVENT_PREFIX)) {
          advanceBy(EVENT_PREFIX.length());
          continue;
        }
        if (c == 'e' && startsWith("external:")) {
          advanceBy("external:".length());
          continue;
        }
        advance();
        // Separators do not extend the end offset, so "a.b." yields the name "a.b".
        if (c != Chars.DOT && c != '#' && c != '~') {
          identifierEndOffset = myCurrentOffset;
        }

        // Everything up to the next "^q" is skipped, whatever characters it contains. If the
        // string ends before that closing pair, the whole name fails.
        if (c == SINGLE_TYPE_SPECIAL_CHAR && checkCurrentSymbol('q')) { // ^q...^q quoted part
          advance(); // skip q
          while (true) {
            if (!canLookahead()) return null;
            if (getSymbol() == SINGLE_TYPE_SPECIAL_CHAR && lookaheadSymbol() == 'q') {
              advanceBy(2); // skip ^q
              break;
            }
            advance();
          }
        }
      }

      // A name made only of separators or prefixes is rejected.
      if (identifierEndOffset <= identifierStartOffset) return null; // empty type

      final String name = myTypeString.substring(identifierStartOffset, identifierEndOffset);
      // Here c holds the character that stopped the scan, or the last scanned character if the
      // string ran out. A name ending in a '.' at the very end of the string, such as "Foo.",
      // therefore gets static context.
      if (c == Chars.DOT) jsContext = JSContext.STATIC;

      type = mySource.getLanguage() == JSTypeSource.SourceLanguage.TS && "any".equals(name) ?
             JSAnyType.get(mySource.getScope(), mySource.isStrict()) :
             JSNamedType.createType(name, mySource, JSTypeContext.fromJSContext(jsContext), false, myIsFromJSDoc);

      if (myVisitor != null) myVisitor.visitSingleType(identifierStartOffset, name);
    }
    return type;
  }

  private static boolean isQuote(char c) {
    return c == '"' || c == '\'';
  }

  /**
   * The caller must check hasSymbol first, since charAt throws at the end of the string.
   */
  private char getSymbol() {
    return myTypeString.charAt(myCurrentOffset);
  }

  private boolean checkCurrentSymbol(char ch) {
    return hasSymbol() && getSymbol() == ch;
  }

  private void advance() {
    myCurrentOffset++;
  }

  private void advanceBy(int count) {
    myCurrentOffset += count;
  }

  private boolean hasSymbol() {
    return myCurrentOffset < myTypeString.length();
  }

  /**
   * The caller must check canLookahead first, since this reads one character past the cursor.
   */
  private char lookaheadSymbol() {
    return myTypeString.charAt(myCurrentOffset + 1);
  }

  private boolean canLookahead() {
    return myCurrentOffset + 1 < myTypeString.length();
  }

  /**
   * Returns false when the cursor is at or past the end of the string, so the many prefix tests
   * need no bounds check of their own.
   */
  private boolean startsWith(String prefix) {
    return myTypeString.startsWith(prefix, myCurrentOffset);
  }

  private void advanceSpaces() {
    while (myCurrentOffset < myTypeString.length() && StringUtil.isWhiteSpace(getSymbol())) {
      advance();
    }
  }
}
