package edu.mitetix.compbio.med.com.event;

/**
 * An interface for components that can notify about some changes that occurred
 * inside them.
 * 
 * @see ChangeListener
 * @see ChangeSourceImpl
 */
public interface ChangeSource {
    /**
     * Add a listener to change events
     */
    public void addChangeListener(ChangeListener cl);

    /**
     * Remove a listener from change events
     */
    public void removeChangeListener(ChangeListener cl);
}
