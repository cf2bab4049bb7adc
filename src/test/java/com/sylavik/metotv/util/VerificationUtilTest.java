/*
 * Draws 200 verification codes and checks that each one is four digits.
 */
package com.sylavik.metotv.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VerificationUtilTest {
    @Test
    public void codesAreFourDigitsThatMayRepeat() {
        boolean repeated = false;
        for (int i = 0; i < 200; i++) {
            String code = VerificationUtil.getRandomCode();
            assertTrue(code, code.matches("[0-9]{4}"));
            // A code has a repeat when it has fewer than four distinct characters; for example,
            // 1121 has two.
            repeated |= code.chars().distinct().count() < 4;
        }
        assertTrue("200 codes, none with a repeated digit", repeated);
    }
}
