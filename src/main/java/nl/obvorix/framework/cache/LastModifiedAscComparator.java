package nl.obvorix.framework.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files from the least to the most recently modified.
 */
public class LastModifiedAscComparator implements Comparator<File> {

    @Override
    public int compare(File lhs, File rhs) {
        // Long.compare avoids the overflow that subtracting two timestamps and casting to int
        // could give.
        return Long.compare(lhs.lastModified(), rhs.lastModified());
    }
}
