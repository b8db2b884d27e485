// Stand-in for the host platform's marker of constructors the service container must not use.
package com.intellij.serviceContainer

@Target(AnnotationTarget.CONSTRUCTOR) annotation class NonInjectable
