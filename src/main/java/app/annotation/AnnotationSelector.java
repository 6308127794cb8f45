/*
 * Declares a boolean test over a single annotation, shaped like the filter.
 */
package app.annotation;

public interface AnnotationSelector {

    public boolean matches(BaseAnnotation annotation);
}
