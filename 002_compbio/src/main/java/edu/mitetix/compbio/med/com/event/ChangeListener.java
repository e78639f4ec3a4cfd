package edu.mitetix.compbio.med.com.event;

/**
 * The interface to be used by modules communicating using event generators of
 * type {@link ChangeSource }.
 * 
 * @see ChangeSource
 * @see ChangeSourceImpl
 */
public interface ChangeListener {
    /**
     * Notify this listener about the change
     * 
     * @param e
     *            the change event to notify about
     */
    public void changeOccurred(ChangeEvent e);
}
