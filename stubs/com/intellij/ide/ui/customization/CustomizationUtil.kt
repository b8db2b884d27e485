// Stand-in for the host platform's toolbar customisation keys.
package com.intellij.ide.ui.customization

object CustomizationUtil {
  @JvmField val DISABLE_CUSTOMIZE_POPUP_KEY: Any = "DISABLE_CUSTOMIZE_POPUP_KEY"
}
