/*
 * Turns a type-annotation string into a JSType tree using a hand-written recursive-descent parser
 * that moves one shared cursor, myCurrentOffset, through myTypeString. parse enters at parseUnion,
 * which splits options on '|', '/' and, where allowed, ','. parseType picks a form by its first
 * character: record, group, bracket array, function, string literal, typeof, generic parameter or
 * named type. It then loops over postfix '[]', '!', ', optional', '<...>' and '.'. Each helper
 * starts where the previous one stopped and leaves the cursor just past what it consumed, so the
 * order of calls follows the grammar; most malformed input yields null, and an optional visitor is
 * given the offsets of names and record properties.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeParser {

  private static final Logger LOG = Logger.getInstance("com.intellij.lang.javascript.psi.types.JSTypeParser");


  /**
   * A generic parameter is written between two of these, e.g. "%T%"; parseType reads identifier
   * characters, '.' and '#' between them and returns null if the closing one is missing.
   */
  public static final char GENERIC_PARAMETER_DELIMITER = '%';
  /**
   * After this prefix come one separator character, a decimal start, one separator, a decimal end
   * and one closing character; for "#typeof(3,10)" parseTypeofType builds the range 3..10.
   */
  public static final String TYPEOF_IDENTIFIER = "#typeof";
  // stands in for a double quote inside named types; replaced back when the name is read
  public static final char TYPE_QUOTE_REPLACER = '^';
  @NotNull
  private final String myTypeString;
  /**
   * Receives callbacks with offsets as single type names and record properties are read; null when
   * built with the first constructor.
   */
  private final JSTypeVisitor myVisitor;
  /**
   * The cursor shared by every parse method; each reads from it and advances it past what it
   * consumed.
   */
  private int myCurrentOffset;
  private JSTypeSource mySource;
  /**
   * Set once a function signature has been entered; only then does a rest type written as "...[T]"
   * accept the brackets.
   */
  private boolean myParsingFunction;

  public JSTypeParser(@NotNull String typeString, @Nullable JSTypeSource source) {
    myTypeString = typeString;
    mySource = source;
    myVisitor = null;
    myCurrentOffset = 0;
  }

  /**
   * mySource is not assigned here and stays null, so types are created without a source and error
   * messages carry no file name.
   */
  public JSTypeParser(@NotNull String typeString, JSTypeVisitor visitor) {
    myTypeString = typeString;
    myVisitor = visitor;
  }
  
  @Nullable
  public JSType parse() {
    // Strict mode: any text left after the type makes the result null.
    return parse(false);
  }

  /**
   *
   * @param allowCommentAfterType if true - allow text not related to type after type. Must be used only
   *                              in context of comment parsing
   *                              
   * @return type
   */
  @Nullable
  public JSType parse(boolean allowCommentAfterType) {
    try {
      JSType type = parseUnion(true);
      // E.g. for "string foo" the union stops with the cursor on 'f', offset 7 of 10, so strict
      // mode returns null while comment mode returns the named type.
      if (!allowCommentAfterType && myCurrentOffset != myTypeString.length()) {
        return null;
      }
      return type;
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      final PsiElement scope = mySource != null ? mySource.getScope() : null;
      final PsiFile file = scope != null ? scope.getContainingFile() : null;
      String fileName = file != null ? " in " + file.getName() : "";
      LOG.error("Error during JSDoc type parsing: {" + StringUtil.escapeStringCharacters(myTypeString) + '}' + fileName, e);
    }

    return null;
  }

  /**
   * Valid after parse: the number of characters consumed, including whitespace skipped after the
   * type, which lets comment parsing find where the trailing text starts.
   */
  public int getTypeStringLength() {
    return myCurrentOffset;
  }

  @Nullable
  private JSType parseUnion(boolean allowComma) {
    advanceSpaces();
    if (myCurrentOffset >= myTypeString.length()) {
      return null;
    }
    JSType type = parseType();
    advanceSpaces();

    List<JSType> addedUnionOptions = null;
    // '|' and '/' always separate options; ',' does so only when allowComma is true, which is
    // false for generic arguments, record property types and function parameters so there the
    // comma ends the item. At top level "a|b,c" becomes one composite of three types.
    while (myCurrentOffset < myTypeString.length() &&
           ("|/".indexOf(myTypeString.charAt(myCurrentOffset)) != -1 || allowComma && ',' == myTypeString.charAt(myCurrentOffset))) {
      myCurrentOffset++;
      if (addedUnionOptions == null) {
        addedUnionOptions = new ArrayList<JSType>();
      }
      final JSType unionOption = parseType();
      // Options that parse to null are dropped; if only the first type is null, the composite is
      // built from the remaining options.
      if (unionOption != null) {
        addedUnionOptions.add(unionOption);
      }
    }

    // A single type is returned unwrapped; a composite is made only when at least one extra option
    // was parsed.
    if (addedUnionOptions != null && !addedUnionOptions.isEmpty()) {
      if (type != null) {
        addedUnionOptions.add(0, type);
      }
      type = new JSCompositeTypeImpl(mySource, addedUnionOptions);
    }

    advanceSpaces();

    // A trailing '?' or '=' marks the whole union optional, e.g. "number=" becomes number
    // decorated OPTIONAL; in "string= name" the word after it is also consumed by the loop below.
    if (myTypeString.startsWith("?", myCurrentOffset) || myTypeString.startsWith("=", myCurrentOffset)) {
      type = addTypeDecoration(type, JSDecoratedTypeImpl.TypeDecoration.OPTIONAL);
      myCurrentOffset ++;
      advanceSpaces();

      // just ignoring type 
      while (
        myCurrentOffset < myTypeString.length() &&
        (
          myTypeString.charAt(myCurrentOffset) == '\"' ||
          StringUtil.isJavaIdentifierPart(myTypeString.charAt(myCurrentOffset))
        )
      ) {
        myCurrentOffset++;
      }
    }

    return type;
  }

  @Nullable
  private JSType parseType() {
    advanceSpaces();

    if (myCurrentOffset >= myTypeString.length()) {
      return null;
    }

    char c = myTypeString.charAt(myCurrentOffset);
    JSType type;
    if (c == '{') {
      type = parseRecordType();
      // A malformed record makes the whole type null.
      if (type == null) {
        return null;
      }
    }
    else if (c == '(') {
      myCurrentOffset++;
      type = parseUnion(true);
      advanceSpaces();
      if (!myTypeString.startsWith(")", myCurrentOffset)) {
        return null;
      }
      myCurrentOffset++;
    }
    else if (c == '[') {
      myCurrentOffset++;
      type = parseUnion(true);
      advanceSpaces();
      if (!myTypeString.startsWith("]", myCurrentOffset)) {
        return null;
      }
      myCurrentOffset++;
      type = new JSArrayTypeImpl(type, mySource);
    }
    else if (c == 'f' && myTypeString.startsWith("function", myCurrentOffset)) {
      int funcStartOffset = myCurrentOffset;
      myCurrentOffset += 8;
      advanceSpaces();
      if (myTypeString.startsWith(":", myCurrentOffset) || myTypeString.startsWith("(", myCurrentOffset)) {
        type = parseFunctionAfterKeyword();
      }
      else {
        myCurrentOffset = funcStartOffset;
        type = parseSingleType();
      }
    }
    else if (c == '"' || c == '\'') {
      type = parseLiteralType();
    }
    else if (myTypeString.startsWith(TYPEOF_IDENTIFIER, myCurrentOffset)) {
      type = parseTypeofType();
    }
    else if (c == GENERIC_PARAMETER_DELIMITER) {
      int genericParamStartOffset = ++myCurrentOffset;
      while (myCurrentOffset < myTypeString.length() &&
             (c = myTypeString.charAt(myCurrentOffset)) != 0 &&
             (StringUtil.isJavaIdentifierPart(c) || c == '.' || c == '#')) {
        myCurrentOffset++;
      }
      type = new JSGenericParameterImpl(myTypeString.substring(genericParamStartOffset, myCurrentOffset), mySource);
      if (!myTypeString.startsWith(String.valueOf(GENERIC_PARAMETER_DELIMITER), myCurrentOffset)) {
        return null;
      }
      myCurrentOffset++;
    }
    else {
      type = parseSingleType();
    }

    // Postfixes are applied left to right until none matches; "Array<string>[]!" gives a generic
    // Array of string, wrapped in an array, then decorated NOTNULL.
    while (true) {
      advanceSpaces();
      boolean decorationsAdded = true;
      if (myTypeString.startsWith("[]", myCurrentOffset)) {
        type = new JSArrayTypeImpl(type, mySource);
        myCurrentOffset += 2;
      }
      else if (myTypeString.startsWith(",", myCurrentOffset)) {
        int beforeCommaOffset = myCurrentOffset++;
        advanceSpaces();
        if (myTypeString.startsWith("optional", myCurrentOffset)) {
          myCurrentOffset += 8;
          type = addTypeDecoration(type, JSDecoratedTypeImpl.TypeDecoration.OPTIONAL);
        }
        else {
          myCurrentOffset = beforeCommaOffset;
          decorationsAdded = false;
        }
      }
      else if (myTypeString.startsWith("!", myCurrentOffset)) {
        type = addTypeDecoration(type, JSDecoratedTypeImpl.TypeDecoration.NOTNULL);
        myCurrentOffset++;
      }
      else if (myTypeString.startsWith("<", myCurrentOffset)) {
        myCurrentOffset++;
        while (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) != '>') {
          final int typeStart = myCurrentOffset;
          type = addGenericArgument(type, parseUnion(false));
          advanceSpaces();
          if (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) == ',') {
            myCurrentOffset++;
            advanceSpaces();
          }
          if (typeStart == myCurrentOffset) {
            return null;
          }
        }
        if (myCurrentOffset >= myTypeString.length() || myTypeString.charAt(myCurrentOffset) != '>') {
          return null;
        }
        myCurrentOffset++;
      }
      else if (myTypeString.startsWith(".", myCurrentOffset)) {
        myCurrentOffset++;
      }
      else {
        decorationsAdded = false;
      }
      if (!decorationsAdded) {
        break;
      }
    }
    return type;
  }

  private JSTypeofTypeImpl parseTypeofType() {
    assert myTypeString.startsWith(TYPEOF_IDENTIFIER, myCurrentOffset);
    myCurrentOffset += TYPEOF_IDENTIFIER.length();
    // The separator characters are skipped without being checked.
    myCurrentOffset++; // skip delimiter
    char c;
    int startOffset = 0;
    while (myCurrentOffset < myTypeString.length()) {
      c = myTypeString.charAt(myCurrentOffset);
      if (!Character.isDigit(c)) {
        break;
      }
      // Accumulates decimal digits; if none are present the value stays 0.
      startOffset = startOffset * 10 + c - '0';
      myCurrentOffset++;
    }
    myCurrentOffset++; // skip delimiter
    int endOffset = 0;
    while (myCurrentOffset < myTypeString.length()) {
      c = myTypeString.charAt(myCurrentOffset);
      if (!Character.isDigit(c)) {
        break;
      }
      endOffset = endOffset * 10 + c - '0';
      myCurrentOffset++;
    }
    // Returns null if the string ends before the closing character.
    if (myCurrentOffset >= myTypeString.length()) {
      return null;
    }
    myCurrentOffset++; // skip delimiter
    return new JSTypeofTypeImpl(new TextRange(startOffset, endOffset), mySource);
  }
  
  /**
   * Parses forms such as "{a: number, b?: string, (x): y, new (): T}" into property and call
   * signatures; the cursor must be on '{' when called.
   */
  private JSRecordTypeImpl parseRecordType() {
    final ArrayList<JSRecordTypeImpl.TypeMember> typeMembers = new ArrayList<JSRecordTypeImpl.TypeMember>();
    myCurrentOffset++; // skip {
    advanceSpaces();
    while (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) != '}') {
      int labelStart = myCurrentOffset;

      // A member starting with '(' is a call signature.
      if (myTypeString.startsWith("(", myCurrentOffset)) {
        final JSFunctionTypeImpl callSignature = parseFunctionAfterKeyword();
        if (callSignature != null) {
          typeMembers.add(new JSRecordTypeImpl.CallSignature(false, callSignature));
        }
      } else {      
        boolean optional = false;
  
        // "[label]" marks the property optional.
        if (myTypeString.startsWith("[", myCurrentOffset)) {
          optional = true;
          myCurrentOffset++;
          advanceSpaces();
        }
  
        labelStart = myCurrentOffset;
        while (myCurrentOffset < myTypeString.length() && StringUtil.isJavaIdentifierPart(myTypeString.charAt(myCurrentOffset))) {
          myCurrentOffset++;
        }
        String recordLabel = myTypeString.substring(labelStart, myCurrentOffset);
        advanceSpaces();
  
        if (optional && myTypeString.startsWith("]", myCurrentOffset)) {
          myCurrentOffset++;
          advanceSpaces();
        }
        // "new" followed by '(' is a construct signature rather than a property called new.
        if (!optional && "new".equals(recordLabel) && myTypeString.startsWith("(", myCurrentOffset)) {
          final JSFunctionTypeImpl callSignature = parseFunctionAfterKeyword();
          if (callSignature != null) {
            typeMembers.add(new JSRecordTypeImpl.CallSignature(true, callSignature));
          }
        } else {
        
          JSType recordPropertyType = null;
          if (myTypeString.startsWith("?", myCurrentOffset)) {
            optional = true;
            myCurrentOffset++;
            advanceSpaces();
          }
  
          if (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) == ':') {
            myCurrentOffset++;
            advanceSpaces();
            recordPropertyType = parseUnion(false);
            advanceSpaces();
          }
  
          // An OPTIONAL decoration from a trailing '=' on the property type, as in "{a: number=}",
          // is removed from the decorated node and moved into the optional flag; if no decorations
          // remain, the inner type is used directly.
          if (recordPropertyType instanceof JSDecoratedTypeImpl) {
            final JSDecoratedTypeImpl decoratedType = (JSDecoratedTypeImpl)recordPropertyType;
            optional |= decoratedType.getDecorations().remove(JSDecoratedTypeImpl.TypeDecoration.OPTIONAL);
            if (decoratedType.getDecorations().isEmpty()) {
              recordPropertyType = decoratedType.getType();
            }
          }
  
          typeMembers.add(new JSRecordTypeImpl.PropertySignature(recordLabel, recordPropertyType, optional));
  
          if (myVisitor != null) {
            myVisitor.visitRecordProperty(labelStart, recordLabel, recordPropertyType != null ? recordPropertyType.getTypeText() : null);
          }
        }
      }

      if (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) == ',') {
        myCurrentOffset++;
        advanceSpaces();
      }

      // If a member consumed nothing the loop stops; the closing-brace check below then decides
      // whether the record is valid.
      if (labelStart == myCurrentOffset) {
        break; // no progress
      }
    }

    // A record without its closing '}' is rejected as a whole.
    if (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) == '}') {
      myCurrentOffset++;
      return new JSRecordTypeImpl(mySource, typeMembers);
    }
    else {
      return null; // invalid type
    }
  }

  @Nullable
  private JSStringLiteralTypeImpl parseLiteralType() {
    char quote = myTypeString.charAt(myCurrentOffset);
    myCurrentOffset++;
    int literalStart = myCurrentOffset;
    // A backslash toggles this flag, so in "\\" the second backslash cancels the first and a quote
    // after it closes the literal.
    boolean screened = false;

    while (myCurrentOffset < myTypeString.length()) {
      char c = myTypeString.charAt(myCurrentOffset);
      
      if (c == '\\') {
        screened = !screened;
      } else if (!screened && c == quote) {
        myCurrentOffset ++;
        // The stored text is the raw content between the quotes, escapes included; e.g. 'a\'b'
        // yields a\'b, and an unterminated literal returns null.
        return new JSStringLiteralTypeImpl(myTypeString.substring(literalStart, myCurrentOffset - 1), mySource);
      } else {
        screened = false;
      }
      
      myCurrentOffset ++;
    }

    return null;
  }

  @Nullable
  private JSType addTypeDecoration(@Nullable final JSType type, final JSDecoratedTypeImpl.TypeDecoration decoration) {
    if (type == null) return null;

    JSDecoratedTypeImpl decoratedType;
    // An existing decorated node is reused and the new decoration is added to its set, so "!T"
    // followed by "=" gives one node holding NOTNULL and OPTIONAL.
    if (type instanceof JSDecoratedTypeImpl) {
      decoratedType = ((JSDecoratedTypeImpl)type);
      decoratedType.getDecorations().add(decoration);
    }
    else {
      decoratedType = new JSDecoratedTypeImpl(mySource);
      decoratedType.getDecorations().add(decoration);
      decoratedType.setType(type);
    }

    return decoratedType;
  }

  @Nullable
  private JSType addGenericArgument(final JSType type, final JSType genericArgument) {
    // A null base or argument yields null, which discards the type being built; parseType then
    // continues its postfix loop with null.
    if (type == null || genericArgument == null) {
      return null;
    }

    // The first argument wraps the base type in a generic node; later arguments are appended to
    // that same node.
    JSGenericTypeImpl genericType = type instanceof JSGenericTypeImpl? (JSGenericTypeImpl)type : new JSGenericTypeImpl(mySource, type);
    genericType.addGenericArgument(genericArgument);
    return genericType;
  }

  @Nullable
  private JSFunctionTypeImpl parseFunctionAfterKeyword() {
    JSFunctionTypeImpl type = new JSFunctionTypeImpl(mySource);

    myParsingFunction = true;

    if (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) == '(') {
      myCurrentOffset++;
      advanceSpaces();

      // Each parameter may start with "label:"; "this:" and "new:" set the this and new types,
      // other labels are dropped, and without a colon the cursor is rewound so the identifier is
      // parsed as the type. "function(this:Foo, string): number" gives this type Foo, one
      // parameter and return type number.
      while (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) != ')') {
        int paramStart = myCurrentOffset;

        while (myCurrentOffset < myTypeString.length() && StringUtil.isJavaIdentifierPart(myTypeString.charAt(myCurrentOffset))) {
          myCurrentOffset++;
        }

        int identifierEnd = myCurrentOffset;
        advanceSpaces();

        String recordLabel = null;
        if (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) == ':') {
          myCurrentOffset++;
          recordLabel = myTypeString.substring(paramStart, identifierEnd);
        }
        else {
          myCurrentOffset = paramStart;
        }

        JSType paramType = parseUnion(false);
        if ("this".equals(recordLabel)) {
          type.setThisType(paramType);
        }
        else if ("new".equals(recordLabel)) {
          type.setNewType(paramType);
        }
        else {
          type.addParameter(paramType);
        }
        advanceSpaces();

        if (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) == ',') {
          myCurrentOffset++;
          advanceSpaces();
        }

        // A parameter that consumed nothing makes the function null and stops the loop.
        if (myCurrentOffset == paramStart) {
          return null;
        }
      }

      if (myCurrentOffset >= myTypeString.length() || myTypeString.charAt(myCurrentOffset) != ')') {
        return null;
      }
      myCurrentOffset++;
    }

    advanceSpaces();
    if (myCurrentOffset < myTypeString.length() && myTypeString.charAt(myCurrentOffset) == ':') {
      myCurrentOffset++;
      // The return type is read with parseType, not parseUnion, so in "function(): a|b" the return
      // type is a and the caller's union adds b beside the function type.
      type.setReturnType(parseType());
    }

    return type;
  }

  @Nullable
  private JSType parseSingleType() {
    JSType type;
    advanceSpaces();
    char c = myCurrentOffset < myTypeString.length() ? myTypeString.charAt(myCurrentOffset) : 0;
    if (c == '?') {
      myCurrentOffset++;
      advanceSpaces();
      int afterQuestOffset = myCurrentOffset;
      type = parseType();
      // A '?' with nothing after it, e.g. "?" or "?)", is the any type; otherwise the following
      // type is decorated NULLABLE, so "?string" is nullable string.
      type = type == null && afterQuestOffset == myCurrentOffset ?JSType.ANY : addTypeDecoration(type, JSDecoratedTypeImpl.TypeDecoration.NULLABLE);
    }
    else if (c == '!') {
      myCurrentOffset++;
      type = parseType();
      type = addTypeDecoration(type, JSDecoratedTypeImpl.TypeDecoration.NOTNULL);
    }
    else if (c == '*') {
      myCurrentOffset++;
      type = JSType.ANY;
    }
    else if (myTypeString.startsWith("...", myCurrentOffset)) {
      myCurrentOffset += 3;
      advanceSpaces();
      char afterDotsChar;
      // "...", when followed by ',', ')', '}' or the end of the string, is a rest of the any type;
      // "...number" is a rest of number.
      if (myCurrentOffset < myTypeString.length() && (afterDotsChar = myTypeString.charAt(myCurrentOffset)) != ',' && afterDotsChar != ')' && afterDotsChar != '}') {
        // inside a function, the rest type may be wrapped in brackets
        boolean parseBrackets = myParsingFunction && myTypeString.startsWith("[", myCurrentOffset);
        if (parseBrackets) {
          myCurrentOffset++;
        }
        type = parseType();
        if (parseBrackets) {
          if (!myTypeString.startsWith("]", myCurrentOffset)) {
            return null;
          }
          myCurrentOffset++;
        }
      }
      else {
        type = JSType.ANY;
      }
      type = new JSRestTypeImpl(type, mySource);
    }
    else {
      int identifierStartOffset = myCurrentOffset;
      // Names may contain identifier characters, '.', '#' and the quote replacer; a name of zero
      // characters returns null.
      while (myCurrentOffset < myTypeString.length() &&
             (c = myTypeString.charAt(myCurrentOffset)) != 0 &&
             (StringUtil.isJavaIdentifierPart(c) || c == '.' || c == '#' || c == TYPE_QUOTE_REPLACER)) {
        myCurrentOffset++;
      }
      if (myCurrentOffset <= identifierStartOffset) {
        return null;
      }

      // A dot just before '<' is left out of the name, so "Array.<string>" is named Array and its
      // generic argument is then read by parseType.
      int identifierEndOffset =
        myTypeString.startsWith("<", myCurrentOffset) && myTypeString.charAt(myCurrentOffset - 1) == '.' ? myCurrentOffset-1 : myCurrentOffset;

      String name = myTypeString.substring(identifierStartOffset, identifierEndOffset).replace(TYPE_QUOTE_REPLACER, '"');

      if (myVisitor != null) {
        myVisitor.visitSingleType(identifierStartOffset, name);
      }

      // For TypeScript sources the name any becomes the any type; every other name becomes a named
      // instance type.
      type = (mySource != null && mySource.getLanguage() == JSTypeSource.SourceLanguage.TS
              && "any".equals(name)) ? JSType.ANY : JSNamedType.createType(name, mySource, JSNamedType.StaticOrInstance.INSTANCE);
    }
    return type;
  }

  /**
   * Called before almost every check so that whitespace is allowed between any two tokens.
   */
  private void advanceSpaces() {
    while (myCurrentOffset < myTypeString.length() && StringUtil.isWhiteSpace(myTypeString.charAt(myCurrentOffset))) {
      myCurrentOffset++;
    }
  }

}
