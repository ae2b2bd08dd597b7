/*
 * An enum declared as a JSClass with its own stub type, exposing its members as enum fields.
 */
package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/** An enum declaration. */
public interface TypeScriptEnum extends JSClass<com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub> {

  TypeScriptEnumField @NotNull [] getFields();
}
