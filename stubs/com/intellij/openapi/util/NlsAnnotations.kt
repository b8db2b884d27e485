// Stand-in for the host platform's localisation markers: annotations only.
package com.intellij.openapi.util

@Retention(AnnotationRetention.SOURCE) annotation class NlsSafe

/**
 * Unlike the platform's, these carry no Nls meta-annotation or capitalization rule.
 */
object NlsContexts {
  @Retention(AnnotationRetention.SOURCE) annotation class NotificationContent
  @Retention(AnnotationRetention.SOURCE) annotation class NotificationTitle
  @Retention(AnnotationRetention.SOURCE) annotation class DialogTitle
  @Retention(AnnotationRetention.SOURCE) annotation class Label
  @Retention(AnnotationRetention.SOURCE) annotation class ProgressTitle
  @Retention(AnnotationRetention.SOURCE) annotation class Tooltip
  @Retention(AnnotationRetention.SOURCE) annotation class TabTitle
  @Retention(AnnotationRetention.SOURCE) annotation class Checkbox
  @Retention(AnnotationRetention.SOURCE) annotation class Button
}
