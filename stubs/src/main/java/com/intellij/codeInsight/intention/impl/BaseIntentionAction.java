// Stand-in for the host: the usual base of an intention; it runs inside a write action.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;

public abstract class BaseIntentionAction implements IntentionAction {
  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
