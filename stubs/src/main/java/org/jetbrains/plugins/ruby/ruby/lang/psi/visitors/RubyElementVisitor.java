// Stand-in for the host: the visitor of Ruby PSI elements.
package org.jetbrains.plugins.ruby.ruby.lang.psi.visitors;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;

/**
 * Each visit method falls back to visitElement, except visitRSingletonMethod, which goes through
 * visitRMethod, so overriding visitRMethod also catches singleton methods unless
 * visitRSingletonMethod is overridden too.
 */
public class RubyElementVisitor extends PsiElementVisitor {
  public void visitRSymbol(@NotNull RSymbol symbol) {
    visitElement(symbol);
  }

  public void visitRGlobalVariable(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RGlobalVariable variable) {
    visitElement(variable);
  }

  public void visitRClassVariable(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields.RClassVariable variable) {
    visitElement(variable);
  }

  public void visitRInstanceVariable(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields.RInstanceVariable variable) {
    visitElement(variable);
  }

  public void visitRConstant(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RConstant constant) {
    visitElement(constant);
  }

  public void visitRClass(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass clazz) {
    visitElement(clazz);
  }

  public void visitRModule(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules.RModule module) {
    visitElement(module);
  }

  public void visitRMethod(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod method) {
    visitElement(method);
  }

  public void visitRSingletonMethod(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RSingletonMethod method) {
    visitRMethod(method);
  }

  public void visitRAliasStatement(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.RAliasStatement statement) {
    visitElement(statement);
  }

  /** A call of attr_reader; the attr_* visits are the calls of those call types. */
  public void visitAttrReaderCall(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall call) {
    visitElement(call);
  }

  public void visitAttrWriterCall(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall call) {
    visitElement(call);
  }

  public void visitAttrAccessorCall(@NotNull org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall call) {
    visitElement(call);
  }
}
