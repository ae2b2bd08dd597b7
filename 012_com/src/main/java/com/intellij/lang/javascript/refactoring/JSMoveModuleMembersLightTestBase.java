/*
 * Test base for moving named module members from one file into another through the move
 * refactoring. Each public entry point wraps a PerformAction and hands it to the inherited doTest.
 * The positive paths configure the source, set the target path and the visibility flag as project
 * user data under the handler's keys, then call MoveHandler, either on collected elements or from
 * the editor caret. The negative paths assert that canMove is false or that the move throws the
 * expected conflicts. Because those keys live on the shared project, each run overwrites the
 * values left by the last.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.ide.DataManager;
import com.intellij.lang.ecmascript6.refactoring.ES6ModuleMemberInfo;
import com.intellij.lang.ecmascript6.refactoring.ES6MoveModuleMembersHandler;
import com.intellij.lang.javascript.JSTestUtils;
import com.intellij.lang.javascript.LightPlatformMultiFileFixtureTestCase;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.move.MoveHandler;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public abstract class JSMoveModuleMembersLightTestBase extends LightPlatformMultiFileFixtureTestCase {
  @Override
  protected @NotNull String getTestDataPath() {
    return JSTestUtils.getTestDataPath();
  }

  /**
   * Defaults to not escalating visibility and no callback.
   */
  protected void doTest(final String fromFile, final String toFile, final String... toMoveNames) {
    doTest(fromFile, toFile, false, toMoveNames);
  }

  protected void doTest(final String fromFile, final String toFile, final boolean escalateVisibility, String... toMoveNames) {
    doTest(fromFile, toFile, escalateVisibility, null, toMoveNames);
  }

  protected void doTest(final String fromFile,
                        final String toFile,
                        final boolean escalateVisibility,
                        final @Nullable Function<? super VirtualFile, ? extends Disposable> callback,
                        String... toMoveNames) {
    doTest(new PerformAction() {
      @Override
      public void performAction(final VirtualFile rootDir, final VirtualFile rootAfter) {
        // The callback runs before the source file is configured. Its Disposable is disposed once
        // the move ends, whether it returns or throws.
        final Disposable disposable = callback != null ? callback.fun(rootDir) : null;

        final PsiFile psiFile = myFixture.configureByFile(fromFile);
        // For an XML file, the members are searched inside its script tag content; for any other
        // file, the file itself is the module.
        final PsiElement fromModule = psiFile instanceof XmlFile
                                      ? JSUtils.findScriptTagContent((XmlFile)psiFile)
                                      : psiFile;
        // The target is given as a path string built with "/", e.g. root "/src" and "b.js" give
        // "/src/b.js".
        final String toPath = rootDir.getPath() + "/" + toFile;

        // Guards the XML branch, where no script content may be found; this check runs only when
        // assertions are enabled.
        assert fromModule != null;

        List<JSQualifiedNamedElement> elementsToMove = getElementsFromNames(fromModule, toMoveNames);

        // Both values must be set before invoke, because the handler takes the target and
        // visibility from these keys rather than from a dialog.
        myFixture.getProject().putUserData(ES6MoveModuleMembersHandler.EXPLICIT_TARGET_MODULE_KEY, toPath);
        myFixture.getProject().putUserData(ES6MoveModuleMembersHandler.EXPLICIT_ESCALATE_VISIBILITY_KEY, escalateVisibility);

        // A project-only data context, so the move works on the collected elements instead of the
        // caret.
        DataContext dataContext = SimpleDataContext.getProjectContext(getProject());

        try {
          new MoveHandler().invoke(myFixture.getProject(), elementsToMove.toArray(PsiElement.EMPTY_ARRAY), dataContext);
        }
        finally {
          if (disposable != null) Disposer.dispose(disposable);
        }
      }
    }, true);
  }

  /**
   * Checks only that canMove rejects the named members; comparison with expected files is switched
   * off first.
   */
  protected void doTestNotAvailable(final String fromFile, String... toMoveNames) {
    myDoCompare = false;

    doTest(new PerformAction() {
      @Override
      public void performAction(final VirtualFile rootDir, final VirtualFile rootAfter) {
        final PsiFile fromModule = (PsiFile)JSTestUtils.getFile(myFixture.getPsiManager(), rootDir, fromFile);

        JSQualifiedNamedElement[] elements = ContainerUtil.toArray(getElementsFromNames(fromModule, toMoveNames),
                                                                   JSQualifiedNamedElement[]::new);

        Assert.assertFalse("Expected canMove to return false", new ES6MoveModuleMembersHandler().canMove(elements, null, null));
      }
    }, true);
  }

  /**
   * Like doTestNotAvailable, but the element is taken from the caret after configuring the file
   * from the temp project.
   */
  protected void doTestNotAvailableResolved(final @NotNull String fromFile) {
    myDoCompare = false;

    doTest(new PerformAction() {
      @Override
      public void performAction(final VirtualFile rootDir, final VirtualFile rootAfter) {
        JSTestUtils.getFile(myFixture.getPsiManager(), rootDir, fromFile);

        myFixture.configureFromTempProjectFile(fromFile);

        PsiElement element = myFixture.getElementAtCaret();
        Assert.assertFalse("Expected canMove to return false", new ES6MoveModuleMembersHandler().canMove(new PsiElement[]{element}, null, null));
      }
    }, true);
  }

  /**
   * Unlike doTest, this defaults escalateVisibility to true.
   */
  protected void doTestFromEditor(String fromFile, String toFile) {
    doTestFromEditor(fromFile, toFile, true);
  }

  private void doTestFromEditor(String fromFile, String toFile, final boolean escalateVisibility) {
    doTest(new PerformAction() {
      @Override
      public void performAction(final VirtualFile rootDir, final VirtualFile rootAfter) {
        final PsiFile fromModule = (PsiFile)JSTestUtils.getFile(myFixture.getPsiManager(), rootDir, fromFile);

        final String toPath = rootDir.getPath() + "/" + toFile;

        myFixture.configureFromExistingVirtualFile(fromModule.getVirtualFile());

        myFixture.getProject().putUserData(ES6MoveModuleMembersHandler.EXPLICIT_TARGET_MODULE_KEY, toPath);
        myFixture.getProject().putUserData(ES6MoveModuleMembersHandler.EXPLICIT_ESCALATE_VISIBILITY_KEY, escalateVisibility);

        // The data context comes from the editor component, so MoveHandler acts on the caret
        // position in the configured file.
        DataContext dataContext = DataManager.getInstance().getDataContext(myFixture.getEditor().getComponent());

        new MoveHandler().invoke(myFixture.getProject(), myFixture.getEditor(), myFixture.getFile(), dataContext);
      }
    }, true);
  }

  /**
   * Collects the direct children of the module that ES6ModuleMemberInfo maps to a member whose
   * name is in toMoveNames, in child order.
   */
  public static @NotNull List<JSQualifiedNamedElement> getElementsFromNames(@NotNull PsiElement fromModule, String[] toMoveNames) {
    List<JSQualifiedNamedElement> elementsToMove = new ArrayList<>();

    for (PsiElement child : fromModule.getChildren()) {
      JSQualifiedNamedElement member = ES6ModuleMemberInfo.getMember(child);
      if (member != null && ArrayUtil.contains(member.getName(), toMoveNames)) {
        elementsToMove.add(member);
      }
    }

    // The name comparison runs only when nothing matched; then an empty list is compared with the
    // names, so it fails unless no names were given.
    if (elementsToMove.isEmpty()) {
      assertSameElements("Found less elements than provided names to move. Are you sure test is valid as written?",
                         ContainerUtil.map(elementsToMove, element -> element.getName()),
                         Arrays.asList(toMoveNames));
    }

    return elementsToMove;
  }

  /**
   * Runs r and expects a ConflictsInTestsException whose messages match expectedConflicts in any
   * order; if r returns normally, fail throws an AssertionError, which this catch does not
   * intercept.
   */
  protected void assertConflicts(Runnable r, String... expectedConflicts) {
    myDoCompare = false;

    try {
      r.run();
      fail("Expected conflicts: " + StringUtil.join(expectedConflicts, ","));
    }
    catch (BaseRefactoringProcessor.ConflictsInTestsException e) {
      assertSameElements(e.getMessages(), expectedConflicts);
    }
  }
}
