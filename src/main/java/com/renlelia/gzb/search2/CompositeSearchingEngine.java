package com.renlelia.gzb.search2;

import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs several engines on one keyword, in the order given, all adding to the same result store.
 */
public class CompositeSearchingEngine implements SearchingEngine {

    private final List<SearchingEngine> engines;

    public CompositeSearchingEngine(List<SearchingEngine> engines) {
        this.engines = engines == null ? new ArrayList<SearchingEngine>() : new ArrayList<>(engines);
    }

    @Override
    public SearchResultStore search(CharSequence keywords, SearchResultStore results) {
        SearchResultStore store = results == null ? new SearchResultStore() : results;
        for (SearchingEngine engine : engines) {
            if (engine != null) {
                engine.search(keywords, store);
            }
        }
        return store;
    }
}
