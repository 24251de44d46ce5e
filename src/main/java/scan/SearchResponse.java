/*
 * Scan callbacks; scanAndOperator uses onDeviceFound to pick its lock and onSearchStopped to
 * report that the lock is missing.
 */
package scan;

import com.zenromex.smart.bluetooth.search.SearchResult;

/**
 * Events of one scan: started, each device found, stopped when its duration has passed, or
 * canceled by stopSearch.
 */
public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFound(SearchResult result);

    void onSearchStopped();

    void onSearchCanceled();
}
