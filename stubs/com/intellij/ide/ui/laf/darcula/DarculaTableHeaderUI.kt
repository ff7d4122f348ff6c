// Stand-in for the IntelliJ Platform: the Darcula look and feel's table header UI (a basic one here)
package com.intellij.ide.ui.laf.darcula

import javax.swing.plaf.basic.BasicTableHeaderUI

/**
 * Swing's basic header painting here; the platform's class paints the Darcula look.
 */
open class DarculaTableHeaderUI : BasicTableHeaderUI()
