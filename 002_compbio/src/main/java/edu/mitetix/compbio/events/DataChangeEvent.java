/*
 * Wraps the changed object; although it extends Throwable, it only stores that object and returns
 * it.
 */
package edu.mitetix.compbio.events;

public class DataChangeEvent extends Throwable {

    Object changedObj;
    
    public DataChangeEvent(Object inObj) {
        changedObj = inObj;
    }
    
    public Object getData() { return changedObj; }
}
