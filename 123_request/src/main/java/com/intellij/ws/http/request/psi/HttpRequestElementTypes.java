/*
 * Declares the composite node types and token types of the HTTP request language, and builds the
 * PSI element for each composite node. HttpRequestFileLexer merges or rewrites several of these
 * tokens. Factory.createElement turns a tree node into its Impl class by comparing the node's type
 * with the composite constants. Each constant is created once, when the interface is initialized,
 * so types are compared by identity everywhere.
 */
package com.intellij.ws.http.request.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.ws.http.request.psi.impl.HttpDifferenceFileImpl;
import com.intellij.ws.http.request.psi.impl.HttpFilePathImpl;
import com.intellij.ws.http.request.psi.impl.HttpFragmentImpl;
import com.intellij.ws.http.request.psi.impl.HttpHeaderFieldImpl;
import com.intellij.ws.http.request.psi.impl.HttpHeaderFieldNameImpl;
import com.intellij.ws.http.request.psi.impl.HttpHeaderFieldValueImpl;
import com.intellij.ws.http.request.psi.impl.HttpHostImpl;
import com.intellij.ws.http.request.psi.impl.HttpInputFileImpl;
import com.intellij.ws.http.request.psi.impl.HttpMessageBodyImpl;
import com.intellij.ws.http.request.psi.impl.HttpMethodImpl;
import com.intellij.ws.http.request.psi.impl.HttpMultipartFieldImpl;
import com.intellij.ws.http.request.psi.impl.HttpMultipartMessageImpl;
import com.intellij.ws.http.request.psi.impl.HttpPathAbsoluteImpl;
import com.intellij.ws.http.request.psi.impl.HttpPortImpl;
import com.intellij.ws.http.request.psi.impl.HttpQueryImpl;
import com.intellij.ws.http.request.psi.impl.HttpQueryParameterImpl;
import com.intellij.ws.http.request.psi.impl.HttpQueryParameterKeyImpl;
import com.intellij.ws.http.request.psi.impl.HttpQueryParameterValueImpl;
import com.intellij.ws.http.request.psi.impl.HttpRequestImpl;
import com.intellij.ws.http.request.psi.impl.HttpRequestMessagesGroupImpl;
import com.intellij.ws.http.request.psi.impl.HttpRequestTargetImpl;
import com.intellij.ws.http.request.psi.impl.HttpResponseHandlerImpl;
import com.intellij.ws.http.request.psi.impl.HttpResponseScriptImpl;
import com.intellij.ws.http.request.psi.impl.HttpSchemeImpl;
import com.intellij.ws.http.request.psi.impl.HttpScriptBodyImpl;
import com.intellij.ws.http.request.psi.impl.HttpVariableImpl;

public interface HttpRequestElementTypes {
  /**
   * Composite node types, one per grammar construct. Every one except REQUEST_BODY and
   * REQUEST_MESSAGE has a matching branch in Factory.createElement.
   */
  IElementType DIFFERENCE_FILE = new HttpRequestElementType("DIFFERENCE_FILE");
  IElementType FILE_PATH = new HttpRequestElementType("FILE_PATH");
  IElementType FRAGMENT = new HttpRequestElementType("FRAGMENT");
  IElementType HEADER_FIELD = new HttpRequestElementType("HEADER_FIELD");
  IElementType HEADER_FIELD_NAME = new HttpRequestElementType("HEADER_FIELD_NAME");
  IElementType HEADER_FIELD_VALUE = new HttpRequestElementType("HEADER_FIELD_VALUE");
  IElementType HOST = new HttpRequestElementType("HOST");
  IElementType INPUT_FILE = new HttpRequestElementType("INPUT_FILE");
  IElementType MESSAGE_BODY = new HttpRequestElementType("MESSAGE_BODY");
  IElementType METHOD = new HttpRequestElementType("METHOD");
  IElementType MULTIPART_FIELD = new HttpRequestElementType("MULTIPART_FIELD");
  IElementType MULTIPART_MESSAGE = new HttpRequestElementType("MULTIPART_MESSAGE");
  IElementType PATH_ABSOLUTE = new HttpRequestElementType("PATH_ABSOLUTE");
  IElementType PORT = new HttpRequestElementType("PORT");
  IElementType QUERY = new HttpRequestElementType("QUERY");
  IElementType QUERY_PARAMETER = new HttpRequestElementType("QUERY_PARAMETER");
  IElementType QUERY_PARAMETER_KEY = new HttpRequestElementType("QUERY_PARAMETER_KEY");
  IElementType QUERY_PARAMETER_VALUE = new HttpRequestElementType("QUERY_PARAMETER_VALUE");
  IElementType REQUEST = new HttpRequestElementType("REQUEST");
  IElementType REQUEST_BODY = new HttpRequestElementType("REQUEST_BODY");
  IElementType REQUEST_MESSAGE = new HttpRequestElementType("REQUEST_MESSAGE");
  IElementType REQUEST_MESSAGES_GROUP = new HttpRequestElementType("REQUEST_MESSAGES_GROUP");
  IElementType REQUEST_TARGET = new HttpRequestElementType("REQUEST_TARGET");
  IElementType RESPONSE_HANDLER = new HttpRequestElementType("RESPONSE_HANDLER");
  /**
   * HttpRequestHandlerScriptInjector only inspects HttpResponseScript elements and injects into
   * their script body. Factory builds that body from a SCRIPT_BODY node as an HttpScriptBodyImpl.
   */
  IElementType RESPONSE_SCRIPT = new HttpRequestElementType("RESPONSE_SCRIPT");
  IElementType SCHEME = new HttpRequestElementType("SCHEME");
  IElementType SCRIPT_BODY = new HttpRequestElementType("SCRIPT_BODY");
  IElementType VARIABLE = new HttpRequestElementType("VARIABLE");

  /**
   * Token types. The string is either the literal token text (punctuation such as &, =, ?, {{ and
   * ://, the method names, http, https) or an upper-case descriptive name.
   */
  IElementType AND = new HttpRequestTokenType("&");
  IElementType COLON = new HttpRequestTokenType(":");
  /**
   * Each request method is its own token type. METHOD above is the composite node that holds one
   * of these tokens.
   */
  IElementType CONNECT = new HttpRequestTokenType("CONNECT");
  IElementType DELETE = new HttpRequestTokenType("DELETE");
  IElementType DIFFERENCE_FILE_PATH = new HttpRequestTokenType("DIFFERENCE_FILE_PATH");
  IElementType DIFFERENCE_SIGN = new HttpRequestTokenType("DIFFERENCE_SIGN");
  IElementType END_SCRIPT_BRACE = new HttpRequestTokenType("END_SCRIPT_BRACE");
  IElementType EQUALS = new HttpRequestTokenType("=");
  IElementType FIELD_NAME = new HttpRequestTokenType("FIELD_NAME");
  IElementType FIELD_VALUE = new HttpRequestTokenType("FIELD_VALUE");
  IElementType GET = new HttpRequestTokenType("GET");
  IElementType HANDLER_FILE_PATH = new HttpRequestTokenType("HANDLER_FILE_PATH");
  /**
   * This is one of the five token types HttpRequestFileLexer merges. Script fragments that touch
   * or are split only by intermediate whitespace reach the parser as one token.
   */
  IElementType HANDLER_SCRIPT = new HttpRequestTokenType("HANDLER_SCRIPT");
  IElementType HASH = new HttpRequestTokenType("#");
  IElementType HEAD = new HttpRequestTokenType("HEAD");
  IElementType HOST_VALUE = new HttpRequestTokenType("HOST_VALUE");
  /**
   * The scheme tokens use lower-case text, while PROTOCOL below uses the upper-case text HTTP, so
   * field names and strings do not line up for these three.
   */
  IElementType HTTP = new HttpRequestTokenType("http");
  IElementType HTTPS = new HttpRequestTokenType("https");
  IElementType IDENTIFIER = new HttpRequestTokenType("IDENTIFIER");
  IElementType INPUT_FILE_PATH = new HttpRequestTokenType("INPUT_FILE_PATH");
  IElementType INPUT_SIGN = new HttpRequestTokenType("INPUT_SIGN");
  /**
   * HttpRequestFileLexer never emits this type itself. It either turns it into
   * TokenType.WHITE_SPACE or folds it into a neighbouring merged token.
   */
  IElementType INTERMEDIATE_WHITESPACE = new HttpRequestTokenType("INTERMEDIATE_WHITESPACE");
  IElementType LBRACES = new HttpRequestTokenType("{{");
  IElementType MESSAGE_BOUNDARY = new HttpRequestTokenType("MESSAGE_BOUNDARY");
  /**
   * Merged across both ordinary and intermediate whitespace, so message text broken by spaces
   * becomes a single token.
   */
  IElementType MESSAGE_TEXT = new HttpRequestTokenType("MESSAGE_TEXT");
  IElementType OPTIONS = new HttpRequestTokenType("OPTIONS");
  IElementType OUTPUT_SIGN = new HttpRequestTokenType("OUTPUT_SIGN");
  IElementType PATCH = new HttpRequestTokenType("PATCH");
  IElementType PORT_SEGMENT = new HttpRequestTokenType("PORT_SEGMENT");
  IElementType POST = new HttpRequestTokenType("POST");
  IElementType PROTOCOL = new HttpRequestTokenType("HTTP");
  IElementType PUT = new HttpRequestTokenType("PUT");
  /**
   * Query names and values, like SEGMENT, are merged when split only by intermediate whitespace,
   * so a parameter name or value stays one token.
   */
  IElementType QUERY_NAME = new HttpRequestTokenType("QUERY_NAME");
  IElementType QUERY_VALUE = new HttpRequestTokenType("QUERY_VALUE");
  IElementType QUESTION = new HttpRequestTokenType("?");
  IElementType RBRACES = new HttpRequestTokenType("}}");
  IElementType REQUEST_SEPARATOR = new HttpRequestTokenType("REQUEST_SEPARATOR");
  IElementType SCHEME_SEPARATOR = new HttpRequestTokenType("://");
  IElementType SEGMENT = new HttpRequestTokenType("SEGMENT");
  IElementType SEMICOLON = new HttpRequestTokenType(";");
  IElementType SEPARATOR = new HttpRequestTokenType("/");
  IElementType START_SCRIPT_BRACE = new HttpRequestTokenType("START_SCRIPT_BRACE");
  IElementType TRACE = new HttpRequestTokenType("TRACE");

  /**
   * Maps composite node types to PSI element classes. Token types never come through here, because
   * only composite nodes get their own element.
   */
  class Factory {
    /**
     * Tests the node's type against each composite constant in turn and wraps the node in the
     * matching Impl class. For example, a node of type QUERY becomes an HttpQueryImpl. The
     * constants are distinct, so the order of the checks does not change the result.
     */
    public static PsiElement createElement(ASTNode node) {
      final IElementType type = node.getElementType();
      if (type == DIFFERENCE_FILE) {
        return new HttpDifferenceFileImpl(node);
      }
      else if (type == FILE_PATH) {
        return new HttpFilePathImpl(node);
      }
      else if (type == FRAGMENT) {
        return new HttpFragmentImpl(node);
      }
      else if (type == HEADER_FIELD) {
        return new HttpHeaderFieldImpl(node);
      }
      else if (type == HEADER_FIELD_NAME) {
        return new HttpHeaderFieldNameImpl(node);
      }
      else if (type == HEADER_FIELD_VALUE) {
        return new HttpHeaderFieldValueImpl(node);
      }
      else if (type == HOST) {
        return new HttpHostImpl(node);
      }
      else if (type == INPUT_FILE) {
        return new HttpInputFileImpl(node);
      }
      else if (type == MESSAGE_BODY) {
        return new HttpMessageBodyImpl(node);
      }
      else if (type == METHOD) {
        return new HttpMethodImpl(node);
      }
      else if (type == MULTIPART_FIELD) {
        return new HttpMultipartFieldImpl(node);
      }
      else if (type == MULTIPART_MESSAGE) {
        return new HttpMultipartMessageImpl(node);
      }
      else if (type == PATH_ABSOLUTE) {
        return new HttpPathAbsoluteImpl(node);
      }
      else if (type == PORT) {
        return new HttpPortImpl(node);
      }
      else if (type == QUERY) {
        return new HttpQueryImpl(node);
      }
      else if (type == QUERY_PARAMETER) {
        return new HttpQueryParameterImpl(node);
      }
      else if (type == QUERY_PARAMETER_KEY) {
        return new HttpQueryParameterKeyImpl(node);
      }
      else if (type == QUERY_PARAMETER_VALUE) {
        return new HttpQueryParameterValueImpl(node);
      }
      else if (type == REQUEST) {
        return new HttpRequestImpl(node);
      }
      else if (type == REQUEST_MESSAGES_GROUP) {
        return new HttpRequestMessagesGroupImpl(node);
      }
      else if (type == REQUEST_TARGET) {
        return new HttpRequestTargetImpl(node);
      }
      else if (type == RESPONSE_HANDLER) {
        return new HttpResponseHandlerImpl(node);
      }
      else if (type == RESPONSE_SCRIPT) {
        // The element built here is what HttpRequestHandlerScriptInjector receives as its context.
        return new HttpResponseScriptImpl(node);
      }
      else if (type == SCHEME) {
        return new HttpSchemeImpl(node);
      }
      else if (type == SCRIPT_BODY) {
        // Script bodies are the injection hosts that the JavaScript injector fills.
        return new HttpScriptBodyImpl(node);
      }
      else if (type == VARIABLE) {
        return new HttpVariableImpl(node);
      }

      // Any type without a branch above, including REQUEST_BODY and REQUEST_MESSAGE, reaches this
      // error. A new composite type that needs an element must get its own branch.
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
