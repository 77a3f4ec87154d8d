/*
 * Checks the three texts that processDataECGWrapper sets. With {9, 4, -3, 12, 7}, 3 and 1 they are
 * 3, -3 and 12. With {9, 4}, 3 and 5, whose start lies past the data, they are 0 and two empty
 * texts.
 */
package com.torlelia.jni;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallProcessDataLibraryTest {

    @Test
    public void processesTheBytesFromStartAndNothingPastTheData() {
        CallProcessDataLibrary library = new CallProcessDataLibrary();
        library.processDataECGWrapper(new byte[]{9, 4, -3, 12, 7}, 3, 1);
        assertEquals("3", library.firstText);
        assertEquals("-3", library.secondText);
        assertEquals("12", library.thirdText);
        library.processDataECGWrapper(new byte[]{9, 4}, 3, 5);
        assertEquals("0", library.firstText);
        assertEquals("", library.secondText);
        assertEquals("", library.thirdText);
    }
}
