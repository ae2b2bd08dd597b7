/*
 * Double-dispatch base for walking RBS PSI. Its handlers form a fallback chain: a concrete node
 * method forwards to a shared declaration-element or type method where one exists, otherwise
 * straight to visitPsiElement, which ends at visitElement inherited from PsiElementVisitor. A
 * subclass overrides the most general method that covers every node it cares about, and more
 * specific overrides run instead of it.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Visitor over the RBS PSI: each element kind has its own method, which by default hands over to
 * the method of the more general kind and finally to {@link #visitElement}.
 */
public class RbsPsiVisitorGenerated extends PsiElementVisitor {
  /**
   * Alias members have no shared intermediate step and go straight to visitPsiElement.
   */
  public void visitAliasMember(@NotNull RbsAliasMember o) {
    visitPsiElement(o);
  }

  public void visitAttributeMember(@NotNull RbsAttributeMember o) {
    visitPsiElement(o);
  }

  public void visitClassAlias(@NotNull RbsClassAlias o) {
    visitPsiElement(o);
  }

  /**
   * Because this forwards to visitClassDeclarationElement, an override of that method also
   * receives class declarations.
   */
  public void visitClassDecl(@NotNull RbsClassDecl o) {
    visitClassDeclarationElement(o);
  }

  public void visitConstDecl(@NotNull RbsConstDecl o) {
    visitConstantDeclarationElement(o);
  }

  public void visitExtendMember(@NotNull RbsExtendMember o) {
    visitPsiElement(o);
  }

  public void visitGenericsBound(@NotNull RbsGenericsBound o) {
    visitPsiElement(o);
  }

  public void visitGlobalDecl(@NotNull RbsGlobalDecl o) {
    visitGlobalDeclarationElement(o);
  }

  public void visitIncludeMember(@NotNull RbsIncludeMember o) {
    visitPsiElement(o);
  }

  public void visitInterfaceDecl(@NotNull RbsInterfaceDecl o) {
    visitInterfaceDeclarationElement(o);
  }

  /**
   * Method members and method types go straight to visitPsiElement, with no shared declaration
   * step.
   */
  public void visitMethodMember(@NotNull RbsMethodMember o) {
    visitPsiElement(o);
  }

  public void visitMethodType(@NotNull RbsMethodType o) {
    visitPsiElement(o);
  }

  public void visitModuleAlias(@NotNull RbsModuleAlias o) {
    visitPsiElement(o);
  }

  public void visitModuleDecl(@NotNull RbsModuleDecl o) {
    visitModuleDeclarationElement(o);
  }

  public void visitModuleSelfType(@NotNull RbsModuleSelfType o) {
    visitPsiElement(o);
  }

  public void visitPrependMember(@NotNull RbsPrependMember o) {
    visitPsiElement(o);
  }

  public void visitPrivateMember(@NotNull RbsPrivateMember o) {
    visitPsiElement(o);
  }

  /**
   * Chain for a simple type: visitSimpleType, then visitType, visitPsiElement and visitElement, so
   * an override of visitType sees simple types too.
   */
  public void visitSimpleType(@NotNull RbsSimpleType o) {
    visitType(o);
  }

  public void visitType(@NotNull RbsType o) {
    visitPsiElement(o);
  }

  public void visitTypeDecl(@NotNull RbsTypeDecl o) {
    visitTypeDeclarationElement(o);
  }

  public void visitUseClause(@NotNull RbsUseClause o) {
    visitPsiElement(o);
  }

  public void visitUseDirective(@NotNull RbsUseDirective o) {
    visitPsiElement(o);
  }

  public void visitVarTypeMember(@NotNull RbsVarTypeMember o) {
    visitPsiElement(o);
  }

  public void visitVisibilityModifier(@NotNull RbsVisibilityModifier o) {
    visitPsiElement(o);
  }

  /**
   * Shared step for class declarations, reached from visitClassDecl; it ends at visitPsiElement.
   */
  public void visitClassDeclarationElement(@NotNull RbsClassDeclarationElement o) {
    visitPsiElement(o);
  }

  public void visitConstantDeclarationElement(@NotNull RbsConstantDeclarationElement o) {
    visitPsiElement(o);
  }

  public void visitGlobalDeclarationElement(@NotNull RbsGlobalDeclarationElement o) {
    visitPsiElement(o);
  }

  public void visitInterfaceDeclarationElement(@NotNull RbsInterfaceDeclarationElement o) {
    visitPsiElement(o);
  }

  public void visitModuleDeclarationElement(@NotNull RbsModuleDeclarationElement o) {
    visitPsiElement(o);
  }

  public void visitTypeDeclarationElement(@NotNull RbsTypeDeclarationElement o) {
    visitPsiElement(o);
  }

  /**
   * Single funnel into visitElement; overriding it intercepts every node whose default chain
   * reaches it.
   */
  public void visitPsiElement(@NotNull PsiElement o) {
    visitElement(o);
  }
}
