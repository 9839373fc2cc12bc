package com.jalsalix.nikerf;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Filter capable of evaluating whether another object fulfills a condition (based on a type parameter).
 *
 * @param <T>
 *            the type that this class will test objects against
 */
public abstract class Criteria<T> {
    private Class<?>    clazz;
    protected String    mClassName;
    protected Class<?>  mClassType;
    private boolean     mMatchInvalidType = false;

    /**
     * Create a Criteria for the type parameter T. Candidates that are not of type T match only if
     * matchInvalidType is set.
     */
    @SuppressWarnings("unchecked")
    public Criteria(boolean matchInvalidType) {
        // T is read from the subclass's generic superclass when it names a concrete type, such as
        // new Criteria<Foo>(){}. A raw subclass tests any object, and its doTest's cast decides.
        Type superclass = getClass().getGenericSuperclass();
        clazz = superclass instanceof ParameterizedType
                ? (Class<T>) ((ParameterizedType) superclass).getActualTypeArguments()[0] : Object.class;
        mMatchInvalidType = matchInvalidType;
    }

    public Criteria(Class<?> classType) {
        this(false);
        setClassType(classType);
    }

    public Criteria() {
        this(false);
    }

    public Criteria(String className) {
        this(false);
        setClassName(className);
    }

        /**
             * Whether or not this {@link Criteria} can test a candidate object.
             *
             * @param candidate
                 *            a candidate object
             * @return <code>true</code> if this {@link Criteria} can test candidate and <code>false</code> otherwise
                 */

    public boolean canTest(Object candidate) {
        // This checks T alone and ignores the name and type filters.
        return clazz.isInstance(candidate);
    }

    public void setClassName(String className) {
        mClassName = className;
    }

    public void setClassType(Class<?> classType) {
        mClassType = classType;
    }

    /**
     * Attempts to cast the candidate object to the type parameter T.
     *
     * If the candidate passes the class name and class type criteria and is of the correct type, the actual test is
     * delegated to the subclass.
     * @param candidate
     *            a candidate object
     */
    @SuppressWarnings("unchecked")
    public final boolean test(Object candidate) {
        // The simple name drops the package, so same-named classes from different packages all
        // pass. A null candidate throws NullPointerException when either filter is set.
        if(mClassName != null) {
            String className = candidate.getClass().getSimpleName();
            if(!className.equals(mClassName)) { return false; }
        }
        if(mClassType != null) {
            if(!mClassType.isInstance(candidate)) { return false; }
        }
        if (canTest(candidate)) {
            boolean result = false;
            // The cast is erased and unchecked, so a mismatch only surfaces inside doTest. Any
            // ClassCastException thrown there counts as a failed test.
            try {
                result = doTest((T) candidate);
            }
            catch(ClassCastException e) {
                // if the object cannot be cast to the type it is not considered to pass the test
            }
            return result;
        }
        else {
            // Reached only after the name and type filters passed, for candidates that are not T,
            // including null.
            return mMatchInvalidType;
        }
    }

    /**
     * Evaluates the candidate object to determine whether it passes the test. This function should only ever be called
     * with objects of the correct type T. Subclasses must override this function and implement their own testing
     * logic when implementing custom Filters.
     *
     * @param candidate
     *            a candidate object
     * @return <code>true</code> if the candidate fulfills the criteria represented by this class and <code>false</code>
     *         otherwise
     */
    public abstract boolean doTest(T candidate);
}
