// Stand-in for the host platform's suspending and optional service getters.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

suspend inline fun <reified T : Any> Project.serviceAsync(): T = getService(T::class.java)

/** The service if it was made already (the host container makes it on first use, so this makes it too). */
inline fun <reified T : Any> Project.serviceIfCreated(): T? = getService(T::class.java)
