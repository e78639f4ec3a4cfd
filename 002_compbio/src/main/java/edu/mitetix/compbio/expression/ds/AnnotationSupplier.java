package edu.mitetix.compbio.expression.ds;

/**
 * Interface for classes that can supply additional data or annotation regarding probes.
 */
public interface AnnotationSupplier {

    /**
     * Return the annotation relevant for the given probe.
     *
     * @param id Id of probe in question.
     * @return String with annotation. Split to several lines if necessary.
     */
    public String getAnnotation(String id);
}
