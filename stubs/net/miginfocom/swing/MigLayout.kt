// Stand-in for the MigLayout layout manager: lays the components out in a row.
package net.miginfocom.swing

import java.awt.FlowLayout

class MigLayout(val layoutConstraints: String = "") : FlowLayout(LEFT, 2, 0)
