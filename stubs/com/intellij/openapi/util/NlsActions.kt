// Stand-in for the host platform's action-text localisation markers: annotations only.
package com.intellij.openapi.util

object NlsActions {
  @Retention(AnnotationRetention.SOURCE) @Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER) annotation class ActionText
}
