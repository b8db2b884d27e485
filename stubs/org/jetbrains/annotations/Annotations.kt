// Stand-in for the annotations library of the IDE's maker: markers only, no behaviour.
package org.jetbrains.annotations

/**
 * Marker annotations kept only in source; none reach compiled classes or reflection.
 */
@Retention(AnnotationRetention.SOURCE) annotation class VisibleForTesting
@Retention(AnnotationRetention.SOURCE) annotation class TestOnly
@Retention(AnnotationRetention.SOURCE) annotation class NonNls
@Retention(AnnotationRetention.SOURCE) annotation class Nls(val capitalization: Capitalization = Capitalization.NotSpecified) {
  enum class Capitalization { NotSpecified, Title, Sentence }
}
@Retention(AnnotationRetention.SOURCE) annotation class PropertyKey(val resourceBundle: String)

object ApiStatus {
  @Retention(AnnotationRetention.SOURCE) annotation class Internal
  @Retention(AnnotationRetention.SOURCE) annotation class Experimental
  @Retention(AnnotationRetention.SOURCE) annotation class Obsolete
}
