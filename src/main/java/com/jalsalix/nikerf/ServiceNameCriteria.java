package com.jalsalix.nikerf;

import com.jalsalix.nikerf.services.NikeService;

/**
 * Criteria for searching by NikeService name.
 *
 */
public class ServiceNameCriteria extends Criteria {

    /**
     * A non-NikeService argument fails the cast with ClassCastException instead of returning
     * false.
     */
    @Override
    public boolean doTest(Object obj) {
        // A null argument passes only when no class name is set; otherwise matchesService
        // dereferences it and throws.
        return matchesService((NikeService) obj);
    }

    /**
     * Constructs a ServiceNameCriteria without a class name criteria.
     */
    public ServiceNameCriteria() {
    }

    /**
     * Constructs a ServiceNameCriteria set to match based on a NikeService name.
     *
     * @param klass Class used to specify a value for the criteria.
     */
    public ServiceNameCriteria(Class klass) {
        super(klass);
    }

    /**
     * Constructs a ServiceNameCriteria set to match based on a NikeService name.
     *
     * @param className Name of the class used to build the criteria.
     */
    public ServiceNameCriteria(String className) {
        super(className);
    }

    /**
     * Determines if a NikeService matches the criteria set with this instance.
     *
     * @param service NikeService to test.
     *
     * @return true if the class name matches, false otherwise.
     */
    public boolean matchesService(NikeService service) {
        // A null mClassName matches everything, including a null service. The runtime class's
        // simple name is compared exactly and case-sensitively, so the package is ignored and a
        // subclass is matched by its own name.
        return mClassName == null || service.getClass().getSimpleName().equals(mClassName);
    }
}
