// Stand-in for the host: one member of a class shown in a pull-up/push-down/extract list (its check box and options).
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MemberInfoBase<T extends PsiElement> {
  protected final T member;
  protected boolean isStatic;
  protected String displayName;
  /** TRUE when the member overrides one of the target, FALSE when it implements one, null when neither. */
  protected Boolean overrides;
  private boolean isChecked;
  private boolean toAbstract;

  public MemberInfoBase(T member) {
    this.member = member;
  }

  public @NotNull T getMember() {
    return member;
  }

  public boolean isStatic() {
    return isStatic;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isChecked() {
    return isChecked;
  }

  public void setChecked(boolean checked) {
    isChecked = checked;
  }

  public boolean isToAbstract() {
    return toAbstract;
  }

  public @Nullable Boolean getOverrides() {
    return overrides;
  }

  /** Which members a list offers. */
  public interface Filter<T extends PsiElement> {
    boolean includeMember(T member);
  }

  /** Offers every member. */
  public static class EmptyFilter<T extends PsiElement> implements Filter<T> {
    @Override
    public boolean includeMember(T member) {
      return true;
    }
  }
}
