package com.caldefen.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RandomTest {

    @Test
    public void drawsStayInTheirRangeAndVary() {
        Set<Integer> faces = new HashSet<>();
        Set<Double> doubles = new HashSet<>();
        for (int i = 0; i < 600; i++) {
            int face = Random.randomInt(1, 6);
            assertTrue("randomInt(1, 6) gave " + face, face >= 1 && face <= 6);
            faces.add(face);
            double d = Random.randomDouble(-2.0, 3.0);
            assertTrue("randomDouble(-2, 3) gave " + d, d >= -2.0 && d <= 3.0);
            doubles.add(d);
        }
        assertEquals(6, faces.size());
        assertTrue(doubles.size() > 590);
    }
}
