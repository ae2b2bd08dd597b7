/*
 * Offers smart step into for script source run under Nashorn by collecting the call expressions on
 * the current line as step targets. findSmartStepTargets maps the position to its document line.
 * It climbs from the first non-blank element to the outermost one starting on that line, and walks
 * it and its same-line siblings with a visitor that records each call. createMethodFilter turns a
 * chosen target into a NashornMethodFilter for its resolved function and line range. If the line,
 * file, document or element cannot be resolved, the target list is empty.
 */
package com.intellij.javascript.debugger.nashorn.smartstep;

import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.actions.JvmSmartStepIntoHandler;
import com.intellij.debugger.actions.SmartStepTarget;
import com.intellij.debugger.engine.MethodFilter;
import com.intellij.javascript.debugger.nashorn.NashornPositionManagerFactory;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.Range;
import com.intellij.util.containers.OrderedSet;
import com.intellij.util.containers.Stack;
import com.intellij.util.text.CharArrayUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NashornSmartStepIntoHandler extends JvmSmartStepIntoHandler {
  public boolean isAvailable(SourcePosition position) {
    // Availability is decided entirely by NashornPositionManagerFactory for this position.
    return NashornPositionManagerFactory.Companion_2.isNashornApplicable(position);
  }

  @NotNull
  public List<SmartStepTarget> findSmartStepTargets(SourcePosition position) {
    // A negative line, or one at or past the document's line count, yields no targets.
    int line = position.getLine();
    if (line < 0) {
      List<SmartStepTarget> result = Collections.emptyList();
      if (result == null) {
        $$$reportNull$$$0(0);
      }

      return result;
    } else {
      PsiFile file = position.getFile();
      VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile == null) {
        List<SmartStepTarget> result = Collections.emptyList();
        if (result == null) {
          $$$reportNull$$$0(1);
        }

        return result;
      } else {
        Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
        if (document == null) {
          List<SmartStepTarget> result = Collections.emptyList();
          if (result == null) {
            $$$reportNull$$$0(2);
          }

          return result;
        } else if (line >= document.getLineCount()) {
          List<SmartStepTarget> result = Collections.emptyList();
          if (result == null) {
            $$$reportNull$$$0(3);
          }

          return result;
        } else {
          int startOffset = document.getLineStartOffset(line);
          final TextRange lineRange = new TextRange(startOffset, document.getLineEndOffset(line));
          // Skips leading spaces and tabs so findElementAt lands on the first token; a line
          // starting at offset 100 with text "    foo()" gives offset 104.
          int offset = CharArrayUtil.shiftForward(document.getCharsSequence(), startOffset, " \t");
          PsiElement element = file.findElementAt(offset);
          // A null element or a compiled element has no script to scan, so no targets are offered.
          if (element != null && !(element instanceof PsiCompiledElement)) {
            // Climb to the outermost element that still starts on this line
            while (true) {
              PsiElement parent = element.getParent();
              // Climbing stops at the root or at a parent starting before the line. With the line
              // at offset 40, a parent at offset 40 is climbed to but one at 35 is not.
              if (parent == null || parent.getTextOffset() < lineRange.getStartOffset()) {
                // OrderedSet keeps targets in visiting order and drops duplicates.
                final List<SmartStepTarget> targets = new OrderedSet();
                final Range<Integer> lines = new Range(document.getLineNumber(element.getTextOffset()), document.getLineNumber(element.getTextOffset() + element.getTextLength()));
                PsiElementVisitor methodCollector = new JSRecursiveElementVisitor() {
                  final Stack<PsiElement> myContextStack = new Stack();
                  final Stack<String> myParamNameStack = new Stack();
                  private int myNextLambdaExpressionOrdinal = 0;

                  @Nullable
                  private String getCurrentParamName() {
                    // Top of the parameter-name stack, or null when it is empty.
                    return this.myParamNameStack.isEmpty() ? null : (String)this.myParamNameStack.peek();
                  }

                  @Override
                  public void visitJSStatement(JSStatement node) {
                    // Statements that do not touch the current line are not descended, so calls in
                    // nested blocks on other lines are ignored.
                    if (lineRange.intersects(node.getTextRange())) {
                      super.visitJSStatement(node);
                    }
                  }

                  @Override
                  public void visitJSCallExpression(JSCallExpression node) {
                    this.myContextStack.push(node);
                    // The method expression's text is the label, the call node is the anchor, and
                    // JSHierarchyUtils supplies the called function, which may be null.
                    targets.add(new JSSmartStepTarget(node.getMethodExpression().getText(), node, JSHierarchyUtils.getJSFunction(node), false, lines));

                    try {
                      // The push and the pop in finally keep the context stack balanced even when
                      // visiting the call's children throws.
                      super.visitJSCallExpression(node);
                    } finally {
                      this.myContextStack.pop();
                    }

                  }
                };
                element.accept(methodCollector);
                // Siblings are visited while their ranges still intersect the line, so several
                // statements written on one line all contribute calls.
                for(PsiElement sibling = element.getNextSibling(); sibling != null && lineRange.intersects(sibling.getTextRange()); sibling = sibling.getNextSibling()) {
                  sibling.accept(methodCollector);
                }

                if (targets == null) {
                  $$$reportNull$$$0(4);
                }

                return targets;
              }

              element = parent;
            }
          } else {
            List<SmartStepTarget> result = Collections.emptyList();
            if (result == null) {
              $$$reportNull$$$0(5);
            }

            return result;
          }
        }
      }
    }
  }

  @Nullable
  protected MethodFilter createMethodFilter(SmartStepTarget stepTarget) {
    if (!(stepTarget instanceof JSSmartStepTarget)) {
      return null;
    } else {
      JSFunction function = ((JSSmartStepTarget)stepTarget).getFunction();
      return function != null ? new NashornMethodFilter(function, stepTarget.getCallingExpressionLines()) : null;
    }
  }

  /**
   * The index is ignored; every call reports a null result from findSmartStepTargets as
   * IllegalStateException.
   */
  private static void $$$reportNull$$$0(int index) {
    String message = String.format("@NotNull method %s.%s must not return null", "com/intellij/javascript/debugger/nashorn/smartstep/NashornSmartStepIntoHandler", "findSmartStepTargets");
    throw new IllegalStateException(message);
  }
}
