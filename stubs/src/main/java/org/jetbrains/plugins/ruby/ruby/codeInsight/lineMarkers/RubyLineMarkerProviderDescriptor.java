// Stand-in for the host: the base of the Ruby plug-in's gutter-mark providers.
package org.jetbrains.plugins.ruby.ruby.codeInsight.lineMarkers;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Collection;
import java.util.List;

/**
 * Slow marker collection adds nothing here, and name and icon are null.
 */
public abstract class RubyLineMarkerProviderDescriptor {
  public abstract @Nullable LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element);

  public void collectSlowLineMarkers(@NotNull List<PsiElement> elements, @NotNull Collection<LineMarkerInfo> result) {
  }

  public @Nullable String getName() {
    return null;
  }

  public @Nullable Icon getIcon() {
    return null;
  }
}
