/*
 * Pins down JSONUtils behaviour: dotted paths that read and write nested objects, array indexes
 * and empty keys, with defaults on misses, and helpers that group, sort, filter, copy, merge and
 * join JSON arrays and objects.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlatro.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

    private static JSONObject json(String text) {
        return JSONUtils.strToJSON(text);
    }

    @Test
    public void pathsReadAndWriteNestedValuesArraysAndEmptyKeys() {
        // The empty key under name is the fallback for languages not present, and a holds an
        // object under an empty key.
        JSONObject lamp = json("{\"name\":{\"en\":\"Desk\",\"\":\"Default\"},\"colors\":[{\"rgb\":255},{\"rgb\":\"12\"}],"
                + "\"a\":{\"\":{\"b\":1}},\"on\":\"TRUE\"}");
        assertEquals("Desk", JSONUtils.exGetStringOfLang(lamp, "name", "en"));
        assertEquals("Default", JSONUtils.exGetStringOfLang(lamp, "name", "fr"));
        // The default "none" is unused because the empty-key fallback exists.
        assertEquals("Default", JSONUtils.exGetStringOfLang(lamp, "name", "fr", "none"));
        // An empty segment reads the empty key: "name." and "a..b" both step through it.
        assertEquals("Default", JSONUtils.exGetString(lamp, "name."));
        assertEquals(1, JSONUtils.exGetInt(lamp, "a..b"));
        // A numeric segment indexes an array, and the string "12" reads as the int 12.
        assertEquals(12, JSONUtils.exGetInt(lamp, "colors.1.rgb"));
        // An index past the end gives the default, here 7.
        assertEquals(7, JSONUtils.exGetInt(lamp, "colors.9.rgb", 7));
        assertNull(JSONUtils.exGet(lamp, "colors.x"));
        assertTrue(JSONUtils.exGetBoolean(lamp, "on"));
        assertEquals(2, JSONUtils.exGetArrayLength(lamp, "colors"));
        assertEquals(255.0, JSONUtils.exGetDouble(lamp, "colors.0.rgb"), 0);

        JSONUtils.exPut(lamp, "name.de", "Tisch");
        assertEquals("Tisch", JSONUtils.exGetStringOfLang(lamp, "name", "de"));
        // A missing parent is not created, so nothing is written.
        JSONUtils.exPut(lamp, "missing.de", "x");
        assertFalse(JSONUtils.hasValue(lamp, "missing"));
        // Malformed text gives null instead of throwing.
        assertNull(JSONUtils.parseJSON("{not json"));
    }

    @Test
    public void convertsGroupsSortsFiltersAndJoins() throws Exception {
        JSONArray lamps = JSONUtils.createArray(JSONUtils.createJSON("id", 1, "room", "bed"),
                JSONUtils.createJSON("id", 2, "room", "desk"), JSONUtils.createJSON("id", 3, "room", "bed"));

        // Groups keep first-seen order: bed with ids 1 and 3 under list, then desk.
        List<JSONObject> groups = JSONUtils.groupJsonArray(lamps, "room");
        assertEquals(2, groups.size());
        assertEquals("bed", groups.get(0).getString("room"));
        assertEquals(2, groups.get(0).getJSONArray("list").length());

        // Listed ids come first in listed order and the rest follow: 3, 1, then 2.
        List<JSONObject> sorted = JSONUtils.sortJsonArray(lamps, "id", JSONUtils.createArray(3, 1));
        assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(sorted.get(0).getInt("id"),
                sorted.get(1).getInt("id"), sorted.get(2).getInt("id")));

        JSONArray beds = JSONUtils.filterArray(lamps, j -> "bed".equals(j.optString("room")));
        assertEquals(2, beds.length());
        assertEquals(2, JSONUtils.findFromArray(lamps, "room", "desk").getInt("id"));
        // The map keeps the last object per key, so id 3 replaces id 1 for bed.
        assertEquals(3, JSONUtils.jsonArrayToMap(lamps, "room").get("bed").getInt("id"));

        JSONObject copy = JSONUtils.cloneJSON(lamps.getJSONObject(0));
        // Only listed keys present in the source are copied: room is overwritten with desk and
        // color is not added.
        JSONUtils.copyProps(lamps.getJSONObject(1), copy, new String[]{"room", "color"});
        assertEquals("{\"id\":1,\"room\":\"desk\"}", copy.toString());

        assertEquals("1,2,3", JSONUtils.join(JSONUtils.mergeArray(JSONUtils.createArray(1, 2),
                JSONUtils.createArray(3)), ","));
        assertEquals("", JSONUtils.join(new JSONArray(), ","));
        assertTrue(JSONUtils.isEmptyArray(null));
        assertEquals(Arrays.asList("id", "room"), JSONUtils.jsonKeys(copy));
    }
}
