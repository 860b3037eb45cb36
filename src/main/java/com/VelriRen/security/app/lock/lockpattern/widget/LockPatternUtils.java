/*
 * Turns a drawn pattern into a digit string.
 */
package com.VelriRen.security.app.lock.lockpattern.widget;

import java.util.List;

public class LockPatternUtils {

    /**
     * Cells to digits 1-9, numbered row by row.
     */
    public static String patternToString_1_9(List<LockPatternView.Cell> pattern) {
        StringBuilder digits = new StringBuilder();
        for (LockPatternView.Cell cell : pattern)
            digits.append(cell.row * 3 + cell.column + 1);
        return digits.toString();
    }
}
