package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/** An enum declaration. */
public interface TypeScriptEnum extends JSClass {

  TypeScriptEnumField @NotNull [] getFields();
}
