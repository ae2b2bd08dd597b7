// Stand-in for the host: the stub index of LESS mixins by name; nothing is indexed here.
package org.jetbrains.plugins.less.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.less.psi.LESSMixin;

public final class LessMixinIndex {
  public static final StubIndexKey<String, LESSMixin> KEY = StubIndexKey.createIndexKey("less.mixin");

  private LessMixinIndex() {
  }

  public static boolean process(@NotNull String name, @NotNull Project project, @NotNull GlobalSearchScope scope,
                                @NotNull Processor<? super LESSMixin> processor) {
    return true;
  }
}
