// Stand-in for the host: the identity sequence behind a column (its next value).
package com.intellij.database.model.properties;

@SuppressWarnings("unused")
public final class SequenceIdentity {
  private final long myNext;

  public SequenceIdentity(long next) {
    myNext = next;
  }

  public long getNext() {
    return myNext;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SequenceIdentity && ((SequenceIdentity)o).myNext == myNext;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(myNext);
  }
}
