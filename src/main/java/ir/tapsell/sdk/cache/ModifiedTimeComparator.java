/*
 * Sorts files oldest first using times captured in the map, so that values cannot change mid-sort.
 */
package ir.tapsell.sdk.cache;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders files oldest first, by the modification times it is given.
 */
class ModifiedTimeComparator implements Comparator<File> {

    private final Map<File, Long> modificationTimes;

    ModifiedTimeComparator(Map<File, Long> modificationTimes) {
        this.modificationTimes = modificationTimes;
    }

    @Override
    public int compare(File first, File second) {
        // Every compared file must be a key in the map.
        return Long.compare(modificationTimes.get(first), modificationTimes.get(second));
    }
}
