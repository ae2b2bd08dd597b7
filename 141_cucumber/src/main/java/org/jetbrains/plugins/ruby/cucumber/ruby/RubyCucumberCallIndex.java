/*
 * Declares a string-keyed stub index of Ruby call elements that has a single key, plus a lookup
 * that returns every call stored under the step key in a project and scope. RubyCucumberCallType
 * writes the entries while stubs are indexed, and findAll reads them back.
 */
package org.jetbrains.plugins.ruby.cucumber.ruby;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public class RubyCucumberCallIndex extends StringStubIndexExtension<RCall> {

  public static final StubIndexKey<String, RCall> KEY = StubIndexKey.createIndexKey("Ruby.cucumber.step");

  @NotNull
  @Override
  public StubIndexKey<String, RCall> getKey() {
    return KEY;
  }

  public static Collection<RCall> findAll(Project project, GlobalSearchScope scope) {
    // The lookup runs inside a read action, so callers need not already hold read access. Every
    // entry shares the one STEP key, so this returns all step calls in scope and does not match on
    // the step text.
    return ReadAction.compute(() -> StubIndex.getElements(KEY, RubyCucumberCallTypeProvider.STEP, project, scope, RCall.class));
  }
}
