/*
 * Root PSI type that every request-file node interface here extends, which makes each node
 * navigatable.
 */
package com.intellij.ws.http.request.psi;

import com.intellij.psi.NavigatablePsiElement;

public interface HttpRequestCompositeElement extends NavigatablePsiElement {}
