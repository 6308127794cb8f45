package seltatra.com.lanrovia.imageeditor.photoeditor;

/**
 * A custom filter effect for the filter layer (PhotoEditorView.setFilterEffect). This build has no
 * GL filter engine, so no effect changes the image: the filter layer shows the source as it is.
 */
public class FilterEffect
{
}
