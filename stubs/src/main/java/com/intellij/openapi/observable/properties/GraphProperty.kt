// Stand-in for the host: a property of a property graph; its value is made on first read and listeners hear each set.
package com.intellij.openapi.observable.properties

interface GraphProperty<T> : ObservableMutableProperty<T> {
  fun afterChange(listener: (T) -> Unit)
}
