package com.intellij.lang.javascript.psi.ecma6;

/** A function type: (params) =&gt; R, or a constructor type written with 'new'. */
public interface TypeScriptFunctionType extends TypeScriptType, TypeScriptFunction {
}
