/*
 * Declares a yes-or-no test that an implementation applies to one annotation.
 */
package app.annotation;

public interface AnnotationFilter {

    public boolean matches(BaseAnnotation annotation);
}
