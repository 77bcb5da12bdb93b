package com.renlelia.gzb.search2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Global search shows each hit once: results with the same key collapse to the first. */
public class ResultDeduplicatorTest {

    private static SearchItem<String, String> item(String key, String name) {
        return new SearchItem<String, String>(key, name, name, SearchCategory.NAME, name);
    }

    @Test
    public void keepsFirstOfEachKeyAndDropsNulls() {
        List<SearchItem> data = new ArrayList<SearchItem>(Arrays.<SearchItem>asList(
                item("u1", "Alice"), null, item("u2", "Bob"), item("u1", "Alice (pinyin)")));
        List<SearchItem> out = ResultDeduplicator.create().removeDuplicates(data);
        assertEquals(2, out.size());
        assertEquals("Alice", out.get(0).getSource());
        assertEquals("Bob", out.get(1).getSource());
    }

    @Test
    public void noDataGivesEmptyList() {
        assertTrue(ResultDeduplicator.create().removeDuplicates(null).isEmpty());
    }
}
