package edu.mitetix.compbio.med.com.event;

/**
 * An object representing an event of changes in some interested component.
 * 
 * @see ChangeSource
 * @see ChangeListener
 */
public class ChangeEvent {
    /**
     * The type given to events built with the one-argument constructor.
     */
    public static final int DEFAULT_TYPE = -1;

    /**
     * The component sending the notification
     */
    private Object _source;

    /**
     * A constant representing the type of change
     */
    private int _type;

    /**
     * Create a new change event.
     * 
     * @param cs
     *            the changing component. Usually, but not necessarily, this is
     *            an instance of {@link ChangeSource} representing the changing
     *            component itself. Nevertheless, a non-changing representative
     *            can be used as well if necessary.
     */
    public ChangeEvent(Object cs) {
        // The source is stored as given, without checks, and may be any object.
        _source = cs;
        _type = DEFAULT_TYPE;
    }

    /**
     * Create a new change event.
     * 
     * @param cs
     *            the changing component. Usually, but not necessarily, this is
     *            an instance of {@link ChangeSource} representing the changing
     *            component itself. Nevertheless, a non-changing representative
     *            can be used as well if necessary.
     * @param type
     *            an int representing the type of the change.
     */
    public ChangeEvent(Object cs, int type) {
        // The type is stored unchecked, so any int, including DEFAULT_TYPE, is accepted.
        _source = cs;
        _type = type;
    }

    public Object getSource() {
        return _source;
    }

    public int getType() {
        return _type;
    }
}
