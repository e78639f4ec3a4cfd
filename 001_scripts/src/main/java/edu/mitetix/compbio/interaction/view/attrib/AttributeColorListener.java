package edu.mitetix.compbio.interaction.view.attrib;

/**
 * A listener for an update in the way the modules should be colored in the interaction view 
 *
 */
public interface AttributeColorListener 
{
    /**
     * Called whenever enablement, attribute or color range changes.
     */
    public void colorSettingsChanged();
}
