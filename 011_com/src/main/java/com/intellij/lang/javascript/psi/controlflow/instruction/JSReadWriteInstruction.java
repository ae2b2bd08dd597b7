/*
 * A control-flow node that records how its element accesses a name: read, write or both. The name
 * may be null, as with calls; a subclass tells calls apart through isCall.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A read, write or read-write of a name. */
public class JSReadWriteInstruction extends InstructionImpl {
  @NotNull private final ReadWriteAccessDetector.Access myAccess;
  /**
   * Null when the access names nothing, as JSCallInstruction passes it.
   */
  @Nullable private final String myName;

  public JSReadWriteInstruction(@NotNull ControlFlowBuilder builder,
                                @NotNull PsiElement element,
                                @NotNull ReadWriteAccessDetector.Access access,
                                @Nullable String name) {
    super(builder, element);
    myAccess = access;
    myName = name;
  }

  @NotNull
  public ReadWriteAccessDetector.Access getAccess() {
    return myAccess;
  }

  /**
   * False for plain accesses; JSCallInstruction overrides it to true, so calls are not mistaken
   * for reads of a name.
   */
  public boolean isCall() {
    return false;
  }
}
