package edu.mitetix.compbio.expression.ds;

/**
 * Interface for classes that can supply annotation regarding single measurements, that is a
 * probe under a condition.
 */
public interface MeasurementAnnotationSupplier {

    /**
     * Return the annotation relevant for the given probe under the given condition.
     *
     * @param probe Id of probe in question.
     * @param condition Title of the condition in question.
     * @return String with annotation, or null if none is available.
     */
    public String getMeasurementAnnotation(String probe, String condition);
}
