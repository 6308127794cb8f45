/*
 * Lists the presets FilterView accepts; setFilterPreset ignores them all, and NONE is the only
 * value.
 */
package seltatra.com.lanrovia.imageeditor.photoeditor;

/**
 * The ready-made filters for the filter layer (PhotoEditorView.setFilterEffect). This build has no
 * GL filter engine, so the only preset is NONE: the image as it is.
 */
public enum FilterPreset
{
    NONE
}
