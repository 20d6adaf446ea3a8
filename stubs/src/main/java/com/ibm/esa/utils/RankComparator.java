/*
 * Stand-in for the agent's utils bundle (com.ibm.esa.utils): orders service
 * references by service.ranking.
 */
package com.ibm.esa.utils;

import java.util.Comparator;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class RankComparator implements Comparator {

    /**
     * Lowest service.ranking first; a missing or non-Integer ranking counts as 0.
     */
    public static final RankComparator ASCENDING = new RankComparator();

    public int compare(Object o1, Object o2) {
        return Integer.compare(rank((ServiceReference) o1), rank((ServiceReference) o2));
    }

    private static int rank(ServiceReference ref) {
        Object r = ref.getProperty(Constants.SERVICE_RANKING);
        return r instanceof Integer ? ((Integer) r).intValue() : 0;
    }
}
