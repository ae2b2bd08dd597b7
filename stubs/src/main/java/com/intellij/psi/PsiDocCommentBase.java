// Stand-in for the host: a documentation comment.
package com.intellij.psi;

public interface PsiDocCommentBase extends PsiComment {
}
