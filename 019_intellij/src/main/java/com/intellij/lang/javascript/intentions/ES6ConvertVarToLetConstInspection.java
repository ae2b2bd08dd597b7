/*
 * Flags the `var` keyword of each variable statement in ES6-compatible code and attaches quick
 * fixes that rewrite it to let or const. Batch runs register one fix that carries the conservative
 * option; on-the-fly runs offer two variants, or one when the profile shows the inspection at
 * information level and the statement cannot be const. The package-private static helpers do scope
 * analysis. getScopeInformation walks up the parents to find the enclosing function and block
 * owners. findDuplicates collects same-named declarations in a scope and decides whether let/const
 * ones clash by block with var ones, using getBlockScope to find each declaration's nearest
 * block-like ancestor.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ConvertVarToLetConstInspection extends JSInspection implements ES6CoolRefactoring {

  public static final String ES6_CONVERT_VAR_TO_LET_CONST = "ES6ConvertVarToLetConst";

  @SuppressWarnings("WeakerAccess")
  public boolean myConservativeOption = !ApplicationManager.getApplication().isUnitTestMode();

  @SuppressWarnings("WeakerAccess")
  public boolean myEmulateBatch = false;

  @SuppressWarnings("WeakerAccess")
  public boolean myEmulateDoNotShow = false;


  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      @Override
      public void visitJSVarStatement(final JSVarStatement node) {
        if (!ES6CoolRefactoring.isEs6Compatible(node)) {
          return;
        }
        // The problem is anchored on the var keyword token; a statement without that token gets no
        // problem.
        ASTNode varNode = node.getNode().findChildByType(JSTokenTypes.VAR_KEYWORD);
        if (varNode == null) {
          return;
        }
        // `&&` binds tighter than `||`, so this is batch when not on-the-fly, or when emulation is
        // on in test mode.
        boolean isBatch = !holder.isOnTheFly()
                          ||
                          myEmulateBatch && ApplicationManager.getApplication().isUnitTestMode();
        if (isBatch) {
          ES6ConvertVarToLetConstQuickFix fix = new ES6ConvertVarToLetConstQuickFix(node)
                                                  .setInBatch(true).setConservative(myConservativeOption);
          holder.registerProblem(
            varNode.getPsi(),
            JSBundle.message("js.convert.var.to.let.or.const.inspection.text"),
            fix
          );
        } else {
          // True when the inspection sits at information level for this element, so the fixes are
          // forced to apply.
          boolean asIntention = checkHighlightLevel(node, holder);
          final LocalQuickFix[] fixes;
          // At information level, when the statement cannot be const, only the forceVariant(false)
          // fix is offered; otherwise both variants, true first, with setForceFix following
          // asIntention.
          if (asIntention && !ES6ConvertVarToLetConstQuickFix.canBeConst(node, true, false)) {
            fixes = new LocalQuickFix[] {new ES6ConvertVarToLetConstQuickFix(node).forceVariant(false).setForceFix(true)};
          } else {
            fixes = new LocalQuickFix[] {
              new ES6ConvertVarToLetConstQuickFix(node).forceVariant(true).setForceFix(asIntention),
              new ES6ConvertVarToLetConstQuickFix(node).forceVariant(false).setForceFix(asIntention)
            };
          }
          holder.registerProblem(
            varNode.getPsi(),
            JSBundle.message("js.convert.var.to.let.or.const.inspection.text"),
            fixes
          );
        }
      }
    };
  }

  /**
   * In test emulation this short-circuits to true; otherwise the profile's level for this
   * inspection at the node decides.
   */
  private boolean checkHighlightLevel(@NotNull JSVarStatement node, @NotNull ProblemsHolder holder) {
    if (myEmulateDoNotShow && ApplicationManager.getApplication().isUnitTestMode()) {
      return true;
    }
    return InspectionProjectProfileManager.isInformationLevel(getShortName(), node);
  }

  @Pattern("[a-zA-Z_0-9.-]+")
  @NotNull
  @Override
  public String getID() {
    return ES6_CONVERT_VAR_TO_LET_CONST;
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    // The same message serves as both checkbox label and hint.
    return createSingleCheckboxOptionsPanelWithHint(
      JSBundle.message("js.convert.var.to.let.or.const.inspection.conservative.option"),
      JSBundle.message("js.convert.var.to.let.or.const.inspection.conservative.option"),
      "myConservativeOption"
    );
  }

  @NotNull
  @Override
  public String getShortName() {
    return ES6_CONVERT_VAR_TO_LET_CONST;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.convert.var.to.let.or.const.inspection.text");
  }

  /**
   * The element must be a JSStatement and an instance of one of the registered types; the check is
   * a linear scan of the set.
   */
  private static boolean isBlockLike(@NotNull PsiElement element) {
    Class<? extends PsiElement> clazz = element.getClass();
    if (!JSStatement.class.isAssignableFrom(clazz)) {
      return false;
    }
    for (Class type : ourBlockLikeTypes) {
      //noinspection unchecked
      if (type.isAssignableFrom(clazz)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Filled once by the static initializer below and never changed afterwards.
   */
  private final static Set<Class> ourBlockLikeTypes = new HashSet<>();

  static {
    Collections.<Class>addAll( ourBlockLikeTypes,
      JSBlockStatement.class, JSIfStatement.class, JSForInStatement.class, JSLoopStatement.class, JSSwitchStatement.class);
  }

  static class ScopeInfo {
    boolean topLevel = false;
    PsiElement blockParent = null;
    PsiElement wrappingBlockParent = null;
    JSNamedElement functionParent = null;
    boolean isEmbedded;
  }

  static ScopeInfo getScopeInformation(PsiElement element) {
    final ES6ConvertVarToLetConstInspection.ScopeInfo info = new ES6ConvertVarToLetConstInspection.ScopeInfo();
    PsiElement p = element.getParent();
    // The walk stops once both a function and a block parent are found, at a file or embedded
    // content, or at the root.
    while (p != null && (info.functionParent == null || info.blockParent == null)) {
      if (JSUtils.isScopeOwner(p)) {
        info.functionParent = (JSNamedElement)p;
      } else if (info.blockParent == null && isBlockLike(p)) {

        if (info.wrappingBlockParent == null) {
          // in Java, for (int i = 0; ..) creates a single scope/block for the entire loop construct. Treat for statements the
          // same way here: for(var i = 0; ...) is a single block that contains both loop statements and declarations in the
          // init part (decls with same names in the loop statements part are illegal)
          PsiElement decl = null;
          // Example: for `i` in `for (var i = 0; ...) {}` the declaration contains the variable,
          // so the loop becomes wrappingBlockParent and the walk skips past it; blockParent is
          // then looked for further out. A var in the loop body instead meets the body block first
          // and takes it as blockParent.
          if (p instanceof JSForInStatement && (decl = ((JSForInStatement)p).getDeclarationStatement()) != null ||
              p instanceof JSForStatement && (decl = ((JSForStatement)p).getVarDeclaration()) != null) {
            info.wrappingBlockParent = p;
            if (PsiTreeUtil.isAncestor(decl, element, false)) {
              p = p.getParent();
              continue;
            }
          }
        }
        info.blockParent = p;
      }
      // The assignment sits in the condition, so isEmbedded is written only when p is not a
      // PsiFile, because of short-circuiting.
      if (p instanceof PsiFile || (info.isEmbedded = p instanceof JSEmbeddedContent)) {
        info.topLevel = true;
        break;
      }
      p = p.getParent();
    }
    // Without a for-loop declaration, the wrapping block is simply the block parent, which may
    // also be null.
    if (info.wrappingBlockParent == null) {
      info.wrappingBlockParent = info.blockParent;
    }
    return info;
  }

  static Pair<List<JSVariable>, Boolean> findDuplicates(
    @NotNull final JSVariable variable, @NotNull final PsiElement variableScopeElement, @Nullable PsiElement variableBlockScope
  ) {
    // Returns the var-declared duplicates and a flag that is false when a let/const duplicate
    // conflicts by block.
    final List<JSVariable> varDuplicates = new ArrayList<>();
    final List<JSVariable> letConstDuplicates = new ArrayList<>();
    final Ref<Boolean> success = new Ref<>(true);
    JSStubBasedPsiTreeUtil.processDeclarationsInScope(
      variableScopeElement,
      new JSResolveProcessorBase((String)null) {

        @Override
        public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
          // Declarations reported from outside the scope element are ignored.
          if (!PsiTreeUtil.isAncestor(variableScopeElement, element, false)) {
            return true;
          }
          if (element instanceof JSVariable && element != variable && variable.getName().equals(((JSVariable)element).getName())) {
            // A duplicate whose parent has no var keyword counts as let/const; one with a null
            // parent goes to the var list.
            if (element.getParent() != null && element.getParent().getNode().findChildByType(JSTokenTypes.VAR_KEYWORD) == null) {
              letConstDuplicates.add((JSVariable)element);
            } else {
              varDuplicates.add((JSVariable)element);
            }
          }
          return true;
        }
      },
      false);
    // With no let/const duplicates the flag stays true.
    if (!letConstDuplicates.isEmpty()) {
      boolean conflicting = false;
      Set<PsiElement> varDuplicatesBlocks = new HashSet<>();
      // Seeds the set with the converted variable's own block, or the whole scope when no block is
      // given.
      if (variableBlockScope == null) {
        varDuplicatesBlocks.add(variableScopeElement);
      } else {
        varDuplicatesBlocks.add(variableBlockScope);
      }
      for (JSVariable duplicate : varDuplicates) {
        varDuplicatesBlocks.add(getBlockScope(duplicate, variableScopeElement));
      }
      for (JSVariable duplicate : letConstDuplicates) {
        PsiElement blockDecl = getBlockScope(duplicate, variableScopeElement);
        // Example: converting `var x` inside an if block B while `let x` sits directly in function
        // F. getBlockScope yields F for the let, and F is an ancestor of B, so this conflicts. A
        // `let x` in a sibling block C that does not contain B would not.
        if (varDuplicatesBlocks.contains(blockDecl)) {
          conflicting = true;
          break;
        }
        for (PsiElement blockVar : varDuplicatesBlocks) {
          if (PsiTreeUtil.isAncestor(blockDecl, blockVar, false)) {
            conflicting = true;
            break;
          }
        }
      }
      success.set(!conflicting);
    }
    return Pair.create(varDuplicates, success.get());
  }

  /**
   * Starts at the declaration's parent and returns the nearest block-like ancestor, or the scope
   * element if that is reached first; returns null if neither is found.
   */
  static PsiElement getBlockScope(PsiElement decl, PsiElement variableScopeElement) {
    PsiElement r = decl.getParent();
    while (r != null && !isBlockLike(r) && r != variableScopeElement) {
      r = r.getParent();
    }
    return r;
  }
}
