package com.intellij.javascript.testFramework.qunit;

import com.intellij.javascript.testFramework.AbstractTestFileStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The modules of a QUnit test file, in file order, each with the tests declared in it. */
public class QUnitFileStructure extends AbstractTestFileStructure {
  private final List<Module> myModules = new ArrayList<>();

  public QUnitFileStructure(@NotNull JSFile jsFile) {
    super(jsFile);
  }

  @NotNull Module addModule(@Nullable String name, @Nullable JSCallExpression call) {
    Module module = new Module(name, call);
    myModules.add(module);
    return module;
  }

  @Override
  public boolean isEmpty() {
    for (Module module : myModules) {
      if (module.myCall != null || !module.myTests.isEmpty()) return false;
    }
    return true;
  }

  /**
   * The call declaring the test {@code testMethodName} of the module {@code testCaseName}, or the module's own call when
   * {@code testMethodName} is null; null when the file has no such module or test.
   */
  public @Nullable PsiElement findPsiElement(@NotNull String testCaseName, @Nullable String testMethodName) {
    for (Module module : myModules) {
      if (!testCaseName.equals(module.myName)) continue;
      if (testMethodName == null) {
        if (module.myCall != null) return module.myCall;
        continue;
      }
      JSCallExpression test = module.myTests.get(testMethodName);
      if (test != null) return test;
    }
    return null;
  }

  /** A module ({@code module('name')} or {@code QUnit.module('name')}); the tests before any module sit in one with no name and call. */
  static final class Module {
    private final String myName;
    private final JSCallExpression myCall;
    private final Map<String, JSCallExpression> myTests = new LinkedHashMap<>();

    private Module(@Nullable String name, @Nullable JSCallExpression call) {
      myName = name;
      myCall = call;
    }

    /** The first test of a name is kept. */
    void addTest(@NotNull String name, @NotNull JSCallExpression call) {
      myTests.putIfAbsent(name, call);
    }
  }
}
