// Stand-in for the host: which completion items a ranking model marks as its picks (marked nowhere here).
package com.intellij.internal.ml.completion

interface DecoratingItemsPolicy {
  /** Items scoring at least the threshold. */
  class ByAbsoluteThreshold(val threshold: Double) : DecoratingItemsPolicy

  /** Items scoring the threshold times more than the next one. */
  class ByRelativeThreshold(val threshold: Double) : DecoratingItemsPolicy

  /** Items that every one of the policies marks. */
  class Composite(vararg val policies: DecoratingItemsPolicy) : DecoratingItemsPolicy
}
