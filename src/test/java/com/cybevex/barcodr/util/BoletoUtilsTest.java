/*
 * Checks BoletoUtils.calculaLinha on 44-digit barcodes: it gives a 47-digit line for the code
 * starting 001, and a 48-digit line for codes starting with 8. It gives null for the same 001 code
 * with its fifth digit changed, and null for a 19-digit code.
 */
package com.cybevex.barcodr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BoletoUtilsTest {

    @Test
    public void calculaLinhaGivesTheLineOfEachKindOrNull() {
        assertEquals("00191234546789012345767890123457710000000012345",
                BoletoUtils.calculaLinha("00197100000000123451234567890123456789012345"));
        assertNull(BoletoUtils.calculaLinha("00198100000000123451234567890123456789012345"));
        // Between 826 and 828 only the third digit differs, yet every block's closing digit in the
        // line changes (2, 1, 5, 6 against 7, 5, 1, 7).
        assertEquals("826100000122345678901231456789012345567890123456",
                BoletoUtils.calculaLinha("82610000012345678901234567890123456789012345"));
        assertEquals("828100000127345678901235456789012341567890123457",
                BoletoUtils.calculaLinha("82810000012345678901234567890123456789012345"));
        assertNull(BoletoUtils.calculaLinha("8261000001234567890"));
    }
}
