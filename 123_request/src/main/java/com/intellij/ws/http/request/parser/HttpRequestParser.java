/*
 * Builds the PSI tree of an HTTP request file from the lexer's tokens by recursive descent over a
 * PsiBuilder. parse loops to end of file, stepping over request separators and handing every other
 * token to parseRequest. parseRequest opens one REQUEST node and tries each part in a fixed order,
 * entering a part only when the current token can start it. The helpers single, sequence,
 * signAndPath and parseVariable wrap one token, a run of tokens, a sign with its path, or a
 * braces-delimited variable into nodes. Each method closes or drops every marker it opens before
 * it returns, so the nodes nest properly.
 */
package com.intellij.ws.http.request.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.ws.http.request.psi.HttpRequestTokenTypeSets;

import static com.intellij.ws.http.request.psi.HttpRequestElementTypes.*;

/**
 * Parses the tokens of HttpRequestFileLexer into requests: method, target, headers, body (messages
 * or a multipart message), response handler and the files of earlier responses.
 */
public class HttpRequestParser implements PsiParser {
  /**
   * Any part of a target can open it, so a target without scheme or host is still parsed as one.
   */
  private static final TokenSet TARGET_START = TokenSet.create(HTTP, HTTPS, SCHEME_SEPARATOR, HOST_VALUE, LBRACES, SEPARATOR);

  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    while (!builder.eof()) {
      // Separators stay outside every REQUEST node. parseRequest always consumes at least one
      // token here, because its closing error step takes whatever no rule matched, so this loop
      // cannot stall.
      if (builder.getTokenType() == REQUEST_SEPARATOR) builder.advanceLexer();
      else parseRequest(builder);
    }
    file.done(root);
    return builder.getTreeBuilt();
  }

  private static void parseRequest(PsiBuilder builder) {
    PsiBuilder.Marker request = builder.mark();
    // Method, target and protocol are each optional, so a line holding only a URL or only a method
    // still yields a REQUEST node.
    if (HttpRequestTokenTypeSets.METHODS.contains(builder.getTokenType())) single(builder, METHOD);
    if (TARGET_START.contains(builder.getTokenType())) parseTarget(builder);
    // The protocol token is consumed as a plain leaf of REQUEST, with no node of its own.
    if (builder.getTokenType() == PROTOCOL) builder.advanceLexer();
    while (builder.getTokenType() == FIELD_NAME) parseHeaderField(builder);
    // A boundary token right after the headers makes the body multipart; otherwise
    // parseMessagesGroup runs, and it adds nothing when no body token follows.
    if (builder.getTokenType() == MESSAGE_BOUNDARY) parseMultipartMessage(builder);
    else parseMessagesGroup(builder);
    if (builder.getTokenType() == OUTPUT_SIGN) parseResponseHandler(builder);
    while (builder.getTokenType() == DIFFERENCE_SIGN) signAndPath(builder, DIFFERENCE_FILE, DIFFERENCE_FILE_PATH);
    // What the rules above do not take stays in the request, up to the next separator, as an error.
    if (!builder.eof() && builder.getTokenType() != REQUEST_SEPARATOR) {
      PsiBuilder.Marker rest = builder.mark();
      while (!builder.eof() && builder.getTokenType() != REQUEST_SEPARATOR) builder.advanceLexer();
      rest.error("Unexpected text");
    }
    request.done(REQUEST);
  }

  /**
   * Each sequence call drops its marker when its run is empty, so a missing part leaves no empty
   * node. For example, HTTP, SCHEME_SEPARATOR, HOST_VALUE, COLON, PORT_SEGMENT give SCHEME, HOST
   * and PORT nodes, while the separator and colon stay leaves of REQUEST_TARGET.
   */
  private static void parseTarget(PsiBuilder builder) {
    PsiBuilder.Marker target = builder.mark();
    if (builder.getTokenType() == HTTP || builder.getTokenType() == HTTPS) single(builder, SCHEME);
    if (builder.getTokenType() == SCHEME_SEPARATOR) builder.advanceLexer();
    sequence(builder, HOST, TokenSet.create(HOST_VALUE));
    if (builder.getTokenType() == COLON) {
      builder.advanceLexer();
      // A colon with no port segment after it is consumed but yields no PORT node.
      sequence(builder, PORT, TokenSet.create(PORT_SEGMENT));
    }
    sequence(builder, PATH_ABSOLUTE, TokenSet.create(SEPARATOR, SEGMENT));
    if (builder.getTokenType() == QUESTION) {
      PsiBuilder.Marker query = builder.mark();
      // The do-while consumes the QUESTION on its first pass and each AND after it, so a=1&b gives
      // two QUERY_PARAMETER nodes, the second with a key only. A trailing AND still yields a
      // QUERY_PARAMETER with no children.
      do {
        builder.advanceLexer();
        PsiBuilder.Marker parameter = builder.mark();
        sequence(builder, QUERY_PARAMETER_KEY, TokenSet.create(QUERY_NAME));
        if (builder.getTokenType() == EQUALS) {
          builder.advanceLexer();
          sequence(builder, QUERY_PARAMETER_VALUE, TokenSet.create(QUERY_VALUE));
        }
        parameter.done(QUERY_PARAMETER);
      }
      while (builder.getTokenType() == AND);
      query.done(QUERY);
    }
    // A fragment is the HASH plus at most one SEGMENT.
    if (builder.getTokenType() == HASH) {
      PsiBuilder.Marker fragment = builder.mark();
      builder.advanceLexer();
      if (builder.getTokenType() == SEGMENT) builder.advanceLexer();
      fragment.done(FRAGMENT);
    }
    target.done(REQUEST_TARGET);
  }

  private static void parseHeaderField(PsiBuilder builder) {
    PsiBuilder.Marker field = builder.mark();
    single(builder, HEADER_FIELD_NAME);
    // Without a colon, a following run of FIELD_NAME tokens becomes one error element inside this
    // field; with any other token an empty error marks the spot. The value is parsed in both
    // cases.
    if (builder.getTokenType() == COLON) builder.advanceLexer();
    else if (builder.getTokenType() == FIELD_NAME) {
      // The rest of a line without its colon (the lexer ends the headers at that line) is no header of its own.
      PsiBuilder.Marker rest = builder.mark();
      while (builder.getTokenType() == FIELD_NAME) builder.advanceLexer();
      rest.error("':' expected");
    }
    else builder.error("':' expected");
    // The value is any mix of FIELD_VALUE, SEMICOLON and variables, and it gets no node when
    // empty.
    sequence(builder, HEADER_FIELD_VALUE, TokenSet.create(FIELD_VALUE, SEMICOLON));
    field.done(HEADER_FIELD);
  }

  private static void parseMessagesGroup(PsiBuilder builder) {
    // Returning before marking keeps a request without a body free of an empty group; the loop
    // then alternates body texts and input files until some other token comes.
    if (builder.getTokenType() != MESSAGE_TEXT && builder.getTokenType() != INPUT_SIGN) return;
    PsiBuilder.Marker group = builder.mark();
    while (true) {
      if (builder.getTokenType() == MESSAGE_TEXT) single(builder, MESSAGE_BODY);
      else if (builder.getTokenType() == INPUT_SIGN) signAndPath(builder, INPUT_FILE, INPUT_FILE_PATH);
      else break;
    }
    group.done(REQUEST_MESSAGES_GROUP);
  }

  private static void parseMultipartMessage(PsiBuilder builder) {
    PsiBuilder.Marker message = builder.mark();
    // Each boundary opens one MULTIPART_FIELD holding its own headers and body group. The field
    // ends at the next boundary or at the first token that is neither a header nor a body.
    while (builder.getTokenType() == MESSAGE_BOUNDARY) {
      PsiBuilder.Marker field = builder.mark();
      builder.advanceLexer();
      while (builder.getTokenType() == FIELD_NAME) parseHeaderField(builder);
      parseMessagesGroup(builder);
      field.done(MULTIPART_FIELD);
    }
    message.done(MULTIPART_MESSAGE);
  }

  private static void parseResponseHandler(PsiBuilder builder) {
    PsiBuilder.Marker handler = builder.mark();
    // Consumes the OUTPUT_SIGN the caller checked. Either a handler file path or a braced script
    // follows, and with neither the handler holds only the sign.
    builder.advanceLexer();
    if (builder.getTokenType() == HANDLER_FILE_PATH) single(builder, FILE_PATH);
    else if (builder.getTokenType() == START_SCRIPT_BRACE) {
      PsiBuilder.Marker script = builder.mark();
      builder.advanceLexer();
      if (builder.getTokenType() == HANDLER_SCRIPT) single(builder, SCRIPT_BODY);
      // The closing brace is optional, so an unfinished script still closes its RESPONSE_SCRIPT
      // node.
      if (builder.getTokenType() == END_SCRIPT_BRACE) builder.advanceLexer();
      script.done(RESPONSE_SCRIPT);
    }
    handler.done(RESPONSE_HANDLER);
  }

  /** A sign ({@code <} or {@code <>}) and the path after it. */
  private static void signAndPath(PsiBuilder builder, IElementType type, IElementType pathToken) {
    PsiBuilder.Marker marker = builder.mark();
    // The sign is consumed without a check, which relies on the caller; a path of any other token
    // type is left for the caller, and the node keeps just the sign.
    builder.advanceLexer();
    if (builder.getTokenType() == pathToken) single(builder, FILE_PATH);
    marker.done(type);
  }

  /** The current token as a node of the type. */
  private static void single(PsiBuilder builder, IElementType type) {
    // The token is consumed whatever its type, so callers check it first.
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    marker.done(type);
  }

  /** The run of tokens of the set and variables as a node of the type; nothing when the run is empty. */
  private static void sequence(PsiBuilder builder, IElementType type, TokenSet tokens) {
    PsiBuilder.Marker marker = builder.mark();
    boolean empty = true;
    // For example, HOST_VALUE, LBRACES, IDENTIFIER, RBRACES, HOST_VALUE form one HOST node with a
    // VARIABLE child.
    while (tokens.contains(builder.getTokenType()) || builder.getTokenType() == LBRACES) {
      if (builder.getTokenType() == LBRACES) parseVariable(builder);
      else builder.advanceLexer();
      empty = false;
    }
    if (empty) marker.drop();
    else marker.done(type);
  }

  private static void parseVariable(PsiBuilder builder) {
    PsiBuilder.Marker variable = builder.mark();
    // The name and the closing braces are each optional, so an unclosed variable still ends as a
    // VARIABLE node and takes no further tokens.
    builder.advanceLexer();
    if (builder.getTokenType() == IDENTIFIER) builder.advanceLexer();
    if (builder.getTokenType() == RBRACES) builder.advanceLexer();
    variable.done(VARIABLE);
  }
}
