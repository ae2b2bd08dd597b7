/*
 * Four layout shapes a block can take, with simple tests.
 */
package com.intellij.sql.formatter.model

enum class Shape {
  NONE,
  COLLAPSE,
  AUTO,
  EXPAND;

  val exists get() = this !== Shape.NONE
  val collapsing get() = this === COLLAPSE
  val expanding get() = this === EXPAND
}
