/*
 * Visitor for the HTTP request PSI tree in which each typed visit method forwards to the visit
 * method of a broader element kind, so a subclass can override one level and still receive every
 * narrower kind that falls through to it. Most chains end at visitRequestCompositeElement and then
 * the platform's visitElement, while script bodies go through visitPsiLanguageInjectionHost
 * instead. Elements reach these methods through their own accept, which routes here when the
 * visitor is an HttpVisitor.
 */
package com.intellij.ws.http.request.psi;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;

import org.jetbrains.annotations.NotNull;

public class HttpVisitor extends PsiElementVisitor {
  public void visitMethod(@NotNull HttpMethod o) {
    visitRequestCompositeElement(o);
  }

  public void visitDifferenceFile(@NotNull HttpDifferenceFile o) {
    visitRequestCompositeElement(o);
  }

  public void visitFilePath(@NotNull HttpFilePath o) {
    visitRequestCompositeElement(o);
  }

  public void visitFragment(@NotNull HttpFragment o) {
    visitRequestCompositeElement(o);
  }

  public void visitHeaderField(@NotNull HttpHeaderField o) {
    visitRequestCompositeElement(o);
  }

  public void visitHeaderFieldName(@NotNull HttpHeaderFieldName o) {
    visitRequestCompositeElement(o);
  }

  public void visitHeaderFieldValue(@NotNull HttpHeaderFieldValue o) {
    visitRequestCompositeElement(o);
  }

  public void visitHost(@NotNull HttpHost o) {
    visitRequestCompositeElement(o);
  }

  /**
   * Input files and message bodies are both treated as request messages, so one override of
   * visitRequestMessage covers both.
   */
  public void visitInputFile(@NotNull HttpInputFile o) {
    visitRequestMessage(o);
  }

  public void visitMessageBody(@NotNull HttpMessageBody o) {
    visitRequestMessage(o);
  }

  public void visitMultipartField(@NotNull HttpMultipartField o) {
    visitRequestContentDescriptor(o);
  }

  /**
   * Multipart messages and request message groups both fall through visitRequestBody, so one
   * override there handles both body shapes.
   */
  public void visitMultipartMessage(@NotNull HttpMultipartMessage o) {
    visitRequestBody(o);
  }

  public void visitPathAbsolute(@NotNull HttpPathAbsolute o) {
    visitRequestCompositeElement(o);
  }

  public void visitPort(@NotNull HttpPort o) {
    visitRequestCompositeElement(o);
  }

  public void visitQuery(@NotNull HttpQuery o) {
    visitRequestCompositeElement(o);
  }

  public void visitQueryParameter(@NotNull HttpQueryParameter o) {
    visitRequestCompositeElement(o);
  }

  public void visitQueryParameterKey(@NotNull HttpQueryParameterKey o) {
    visitRequestCompositeElement(o);
  }

  public void visitQueryParameterValue(@NotNull HttpQueryParameterValue o) {
    visitRequestCompositeElement(o);
  }

  /**
   * A request takes the same content-descriptor step as a multipart field before reaching
   * visitRequestCompositeElement.
   */
  public void visitRequest(@NotNull HttpRequest o) {
    visitRequestContentDescriptor(o);
  }

  public void visitRequestBody(@NotNull HttpRequestBody o) {
    visitRequestCompositeElement(o);
  }

  public void visitRequestMessage(@NotNull HttpRequestMessage o) {
    visitRequestCompositeElement(o);
  }

  public void visitRequestMessagesGroup(@NotNull HttpRequestMessagesGroup o) {
    visitRequestBody(o);
  }

  public void visitRequestTarget(@NotNull HttpRequestTarget o) {
    visitRequestCompositeElement(o);
  }

  public void visitResponseHandler(@NotNull HttpResponseHandler o) {
    visitRequestCompositeElement(o);
  }

  public void visitResponseScript(@NotNull HttpResponseScript o) {
    visitRequestCompositeElement(o);
  }

  public void visitScheme(@NotNull HttpScheme o) {
    visitRequestCompositeElement(o);
  }

  /**
   * Script bodies skip visitRequestCompositeElement in the default chain, so an override of that
   * method does not see them, even though HttpScriptBodyImpl extends the composite element class.
   */
  public void visitScriptBody(@NotNull HttpScriptBody o) {
    visitPsiLanguageInjectionHost(o);
  }

  /**
   * Variables pass through visitVariableBase, where handling shared by variable kinds can go.
   */
  public void visitVariable(@NotNull HttpVariable o) {
    visitVariableBase(o);
  }

  public void visitRequestContentDescriptor(@NotNull HttpRequestContentDescriptor o) {
    visitRequestCompositeElement(o);
  }

  public void visitVariableBase(@NotNull HttpVariableBase o) {
    visitRequestCompositeElement(o);
  }

  public void visitPsiLanguageInjectionHost(@NotNull PsiLanguageInjectionHost o) {
    visitElement(o);
  }

  /**
   * End point of most chains; the default passes the element on to PsiElementVisitor.visitElement.
   */
  public void visitRequestCompositeElement(@NotNull HttpRequestCompositeElement o) {
    visitElement(o);
  }
}
