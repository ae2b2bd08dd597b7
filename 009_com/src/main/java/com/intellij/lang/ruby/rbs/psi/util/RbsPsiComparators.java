/*
 * Defines the order of statements in an RBS class or module body, which insertion uses to find
 * where a new statement belongs. Statements are compared first by a numeric group derived from
 * their kind, declaration type, name and visibility. Ties are then broken by a name-like key in
 * natural string order, with null keys placed after all others in the same group.
 */
package com.intellij.lang.ruby.rbs.psi.util;

import com.intellij.lang.ruby.rbs.psi.RbsAliasDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsClassDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsClassStatement;
import com.intellij.lang.ruby.rbs.psi.RbsConstantDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsExtendCall;
import com.intellij.lang.ruby.rbs.psi.RbsIncludeCall;
import com.intellij.lang.ruby.rbs.psi.RbsMethodDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsModuleDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsModuleInclusionCall;
import com.intellij.lang.ruby.rbs.psi.RbsPrependCall;
import com.intellij.lang.ruby.rbs.psi.RbsPrivateMember;
import com.intellij.lang.ruby.rbs.psi.RbsQualifiedNameDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsVariableDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.util.Fqn;

import java.util.Comparator;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RbsPsiComparators {

  /**
   * Statements with equal group and key compare as equal, so this comparator gives no further
   * order between them.
   */
  static final Comparator<RbsClassStatement> STATEMENT_COMPARATOR =
    Comparator.comparingInt(RbsPsiComparators::getStatementGroup)
      .thenComparing(RbsPsiComparators::getStatementKey, Comparator.nullsLast(Comparator.naturalOrder()));

  private RbsPsiComparators() {}

  /**
   * Lower ranks come first, and the instanceof checks run in a fixed order, so a statement
   * matching several tests takes the first matching rank. Gaps between the numbers let methods and
   * aliases fall between attributes: singleton attribute 50, singleton new 52, public singleton
   * method 54, other singleton method 56, then instance attribute 60.
   */
  private static int getStatementGroup(@NotNull RbsClassStatement statement) {
    if (statement instanceof RbsTypeDeclaration) {
      return -30;
    }

    if (statement instanceof RbsConstantDeclaration) {
      return -20;
    }

    if (statement instanceof RbsClassDeclaration
        || statement instanceof RbsModuleDeclaration) {
      return -10;
    }

    if (statement instanceof RbsIncludeCall) {
      return 0;
    }

    if (statement instanceof RbsPrependCall) {
      return 2;
    }

    if (statement instanceof RbsExtendCall) {
      return 4;
    }

    if (statement instanceof RbsVariableDeclaration) {
      final RbsVariableDeclaration variableDeclaration = (RbsVariableDeclaration)statement;

      return switch (variableDeclaration.getVariableType()) {
        case CLASS_VARIABLE -> 10;
        case INSTANCE_VARIABLE -> switch (variableDeclaration.getDeclarationType()) {
          case SINGLETON_DECLARATION -> 20;
          case INSTANCE_DECLARATION -> 30;
        };
      };
    }

    if (statement instanceof RbsAttributeDeclaration) {
      final RbsAttributeDeclaration attributeDeclaration = (RbsAttributeDeclaration)statement;

      return switch (attributeDeclaration.getDeclarationType()) {
        case SINGLETON_DECLARATION -> 50;
        case INSTANCE_DECLARATION -> 60;
      };
    }

    if (statement instanceof RbsMethodDeclaration) {
      final RbsMethodDeclaration methodDeclaration = (RbsMethodDeclaration)statement;
      // A method declared with every declaration type at once gets 40, ahead of all attributes and
      // of the other methods.
      if (EnumSet.allOf(RbsDeclarationType.class).equals(methodDeclaration.getDeclarationTypes())) {
        return 40;
      }
      if (methodDeclaration.getDeclarationTypes().contains(RbsDeclarationType.SINGLETON_DECLARATION)) {
        if ("new".equals(methodDeclaration.getName())) {
          return 52;
        }

        return methodDeclaration.getVisibility() == RbsVisibility.PUBLIC_VISIBILITY ? 54 : 56;
      }
      if ("initialize".equals(methodDeclaration.getName())) {
        return 62;
      }

      return methodDeclaration.getVisibility() == RbsVisibility.PUBLIC_VISIBILITY ? 64 : 66;
    }

    if (statement instanceof RbsAliasDeclaration) {
      final RbsAliasDeclaration aliasDeclaration = (RbsAliasDeclaration)statement;
      return switch (aliasDeclaration.getDeclarationType()) {
        // Aliases share the rank of public methods with the same declaration type, so they mix
        // with those methods by name.
        case SINGLETON_DECLARATION -> 54;
        case INSTANCE_DECLARATION -> 64;
      };
    }

    if (statement instanceof RbsPrivateMember) {
      // At 65 the private marker sits between public instance methods (64) and non-public ones
      // (66), so non-public instance methods sort below it.
      return 65;
    }

    // Unrecognized statements share rank 0 with include calls and are ordered among them by key.
    return 0;
  }

  /**
   * Gives the tie-breaker within a group, which is a simple name, an alias name or the included
   * module text, and null makes the statement sort last in its group.
   */
  private static @Nullable String getStatementKey(@NotNull RbsClassStatement statement) {
    if (statement instanceof RbsQualifiedNameDeclaration) {
      final Fqn fqn = ((RbsQualifiedNameDeclaration)statement).getFqn();
      // An invalid Fqn gives no name, so such declarations sort after named ones in the same
      // group.
      return (fqn != Fqn.INVALID) ? fqn.getName() : null;
    }

    if (statement instanceof RbsModuleInclusionCall) {
      return ((RbsModuleInclusionCall)statement).getIncludedModuleText();
    }

    if (statement instanceof RbsVariableDeclaration) {
      return ((RbsVariableDeclaration)statement).getName();
    }

    if (statement instanceof RbsAttributeDeclaration) {
      return ((RbsAttributeDeclaration)statement).getName();
    }

    if (statement instanceof RbsMethodDeclaration) {
      return ((RbsMethodDeclaration)statement).getName();
    }

    if (statement instanceof RbsAliasDeclaration) {
      return ((RbsAliasDeclaration)statement).getAliasMethodName();
    }

    return null;
  }
}
