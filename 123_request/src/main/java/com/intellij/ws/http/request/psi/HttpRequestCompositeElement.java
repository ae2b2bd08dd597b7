package com.intellij.ws.http.request.psi;

import com.intellij.psi.PsiElement;

public interface HttpRequestCompositeElement extends PsiElement {}
