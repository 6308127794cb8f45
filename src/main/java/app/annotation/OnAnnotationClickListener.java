package app.annotation;

/**
 * Receives a click on a map annotation, as the annotation manager hands it over.
 */
public interface OnAnnotationClickListener {

    /**
     * @param annotation the clicked annotation
     * @return true if the click was consumed
     */
    public boolean onAnnotationClick(BaseAnnotation annotation);
}
