// Stand-in for the generated protocol model of a backend debugger session.
package com.jetbrains.codeWithMe.model

class CodeWithMeSessionModel(val executionId: Long?)
