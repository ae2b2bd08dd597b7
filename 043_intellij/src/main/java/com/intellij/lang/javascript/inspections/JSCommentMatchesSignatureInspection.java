/*
 * Reports mismatches between a JSDoc comment's @param tags and the parameters of the function it
 * documents, and offers one fix that rewrites those tags. The visitor asks JSDocumentationUtils to
 * compare the comment with the signature. It gets back parameters the comment lacks, keyed by
 * parameter index, and extra tags, keyed by tag index. It registers one problem per item, all
 * sharing a single UpdateFunctionCommentQuickFix. When applied, that fix passes the names to add
 * and the tag indices to remove back to JSDocumentationUtils.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSCommentMatchesSignatureInspection extends JSInspection {

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.comment.matches.signature.inspection.name");
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WARNING;
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSDocComment(final JSDocComment docComment) {
        // A comment that documents no function is skipped without any check.
        JSFunction function = JSDocumentationUtils.findFunctionAppliedTo(docComment);
        if (function != null) {
          // A null result reports nothing. Otherwise, first maps each parameter name missing from
          // the comment to its index in the parameter list, and second maps each extra tag's index
          // in getTags() to its name, which may be null.
          Pair<TObjectIntHashMap<String>,TIntObjectHashMap<String>> pair =
            JSDocumentationUtils.checkDocCommentMatchesFunctionSignature(docComment, function);
          if (pair != null) {
            final TObjectIntHashMap<String> paramsToAdd = pair.first;
            final List<Pair<Integer, String>> paramsToAddWithIndices = new ArrayList<Pair<Integer, String>>();
            paramsToAdd.forEachEntry(new TObjectIntProcedure<String>() {
              @Override
              public boolean execute(String name, int index) {
                paramsToAddWithIndices.add(Pair.create(index, name));
                return true;
              }
            });
            // Sorts by descending parameter index, so indices {0, 2} yield the name at 2 first and
            // the name at 0 second.
            Collections.sort(paramsToAddWithIndices, new Comparator<Pair<Integer, String>>() {
              @Override
              public int compare(Pair<Integer, String> o1, Pair<Integer, String> o2) {
                return o2.first.compareTo(o1.first);
              }
            });

            final List<String> paramsToAddList = new ArrayList<String>(paramsToAddWithIndices.size());
            for (Pair<Integer, String> paramToAddPair : paramsToAddWithIndices) {
              paramsToAddList.add(paramToAddPair.second);
            }

            final TIntObjectHashMap<String> paramsToRemove = pair.second;
            // Starts empty and is filled by the loop below, after the fix is built. Because the
            // fix holds this same set, every problem's fix removes all the extra tags, not just
            // its own.
            final TIntHashSet paramsIndicesToRemove = new TIntHashSet(paramsToRemove.size());

            // One fix instance serves every problem on this comment, so applying it from any one
            // of them repairs the whole comment.
            final UpdateFunctionCommentQuickFix fix = new UpdateFunctionCommentQuickFix(paramsIndicesToRemove, paramsToAddList);
            // Tags are fetched only when something must be removed. A null array is never indexed,
            // because forEachEntry runs no callbacks on an empty map.
            final JSDocTag[] tags = paramsToRemove.isEmpty() ? null : docComment.getTags();

            paramsToRemove.forEachEntry(new TIntObjectProcedure<String>() {
                @Override
                public boolean execute(int index, String name) {
                  paramsIndicesToRemove.add(index);

                  JSDocTag tag = tags[index];
                  // Highlights the tag's DOC_COMMENT_DATA child when it has one, falling back to
                  // the whole tag.
                  ASTNode type = tag.getNode().findChildByType(JSDocTokenTypes.DOC_COMMENT_DATA);
                  PsiElement elementToHighlight = type != null ? type.getPsi() : tag;
                  // Fills in a readable name for the message when the tag names no parameter.
                  if (name == null) name = "without name";

                  holder.registerProblem(
                    elementToHighlight,
                    JSBundle.message("js.comment.matches.signature.inspection.problem2", name),
                    fix
                  );
                  return true;
                }
            });

            // Null when nothing is missing, under the same empty-map reasoning as the tags array
            // above.
            final JSParameter[] parameters = paramsToAdd.isEmpty() ? null : function.getParameterVariables();

            paramsToAdd.forEachEntry(new TObjectIntProcedure<String>() {
                  @Override
                  public boolean execute(String name, int index) {
                    // Each missing parameter is highlighted on its own declaration in the
                    // signature.
                    holder.registerProblem(
                      parameters [index],
                      JSBundle.message("js.comment.matches.signature.inspection.problem1", name),
                      fix
                    );
                    return true;
                  }
            });
          }
        }
      }
    };
  }

  /**
   * Carries the names to add and the tag indices to remove as computed by the visitor. It
   * recomputes neither list at apply time.
   */
  private static class UpdateFunctionCommentQuickFix implements LocalQuickFix {
    private final TIntHashSet myParamsToRemove;
    private final List<String> myParamsToAdd;

    UpdateFunctionCommentQuickFix(TIntHashSet paramsToRemove, List<String> paramsToAdd) {
      myParamsToRemove = paramsToRemove;
      myParamsToAdd = paramsToAdd;
    }

    @Override
    @NotNull
    public String getName() {
      return JSBundle.message("js.comment.matches.signature.inspection.quickfix");
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      // Stops if the file holding the problem element cannot be made writable.
      if (!FileModificationService.getInstance().preparePsiElementForWrite(element)) return;

      final Document document = PsiDocumentManager.getInstance(project).getDocument(element.getContainingFile());
      if (document == null) return;

      JSFunction function;
      // Parameter problems sit on a JSParameter, whose function is two parents up. Tag problems
      // sit inside the doc comment, so the function is found through that comment instead.
      if (element instanceof JSParameter) {
        function = (JSFunction)element.getParent().getParent();
      } else {
        JSDocComment docComment = PsiTreeUtil.getParentOfType(element, JSDocComment.class);
        function = docComment != null ? JSDocumentationUtils.findFunctionAppliedTo(docComment) : null;
      }

      if (function == null) return;

      List<String> tagsToAdd = new ArrayList<String>(myParamsToAdd.size());
      for(String s:myParamsToAdd) {
        // Turns each bare name into tag text, for example "x" into "param x".
        tagsToAdd.add("param " + s);
      }
      JSDocumentationUtils.createOrUpdateTagsInDocComment(function, document, tagsToAdd, null, myParamsToRemove);
    }
  }
}
