package com.intellij.lang.javascript.psi.resolve;

public class JSTypeEvaluator {
}
