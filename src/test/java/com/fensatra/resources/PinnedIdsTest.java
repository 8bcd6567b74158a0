/*
 * Pins one R.id value and checks, by reflection, that every constant in Resources2.Id equals the
 * R.id field of the same name.
 */
package com.fensatra.resources;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PinnedIdsTest {
    @Test
    public void everyResources2IdIsTheLinkedRId() throws Exception {
        assertEquals(2131689896, R.id.BondState);
        for (Field f : Resources2.Id.class.getFields()) {
            assertEquals(f.getName(), f.getInt(null), R.id.class.getField(f.getName()).getInt(null));
        }
    }
}
