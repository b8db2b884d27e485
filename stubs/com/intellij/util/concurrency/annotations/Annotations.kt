// Stand-in for the host platform's threading markers: annotations only.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.SOURCE) annotation class RequiresEdt
@Retention(AnnotationRetention.SOURCE) annotation class RequiresBackgroundThread
@Retention(AnnotationRetention.SOURCE) annotation class RequiresReadLock
@Retention(AnnotationRetention.SOURCE) annotation class RequiresWriteLock
