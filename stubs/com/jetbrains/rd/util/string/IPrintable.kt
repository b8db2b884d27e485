// Stand-in for the protocol framework's printable values (model states print as their fields).
package com.jetbrains.rd.util.string

interface IPrintable
