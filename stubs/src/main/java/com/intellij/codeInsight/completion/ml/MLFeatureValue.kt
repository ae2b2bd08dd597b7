// Stand-in for the host: one feature value handed to the completion ranking model.
package com.intellij.codeInsight.completion.ml

class MLFeatureValue private constructor(val value: Any) {
  override fun toString(): String = value.toString()

  companion object {
    @JvmStatic
    fun float(value: Double): MLFeatureValue = MLFeatureValue(value)
  }
}
