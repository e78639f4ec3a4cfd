package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.events.DataChangeEvent;
import edu.mitetix.compbio.events.DataListener;

import java.util.ArrayList;

/** Helper class for extensions of data classes that can fire data change events.*/
public class ChangeReportingData {

        /**
         * Being transient, this is null after Java deserialization. That is why every method
         * checks for null and addChangeListener recreates the list.
         */
        private transient ArrayList<DataListener> _listeners;

        public ChangeReportingData() {
            _listeners = new ArrayList<DataListener>();
        }

        /**Registeres a data change listener.*/
        public void addChangeListener(DataListener listener) {
            if (_listeners == null)
                _listeners = new ArrayList<DataListener>();
            // A listener equal to one already registered is not added twice.
            if (!_listeners.contains(listener)) _listeners.add(listener);
        }

        /**Fires a data change event to all the registered listeners*/
        protected void fireDataChanged() {
                if (_listeners == null) return;
                DataChangeEvent dce = new DataChangeEvent(this);
                // Listeners run in registration order. An exception from one skips the rest, and
                // registering a listener from inside dataChanged throws
                // ConcurrentModificationException.
                for (DataListener listener : _listeners) {
                        listener.dataChanged(dce);
                }
        }

        /**@return the number of registered listeners.*/
        public int countChangeListeners() {
                if (_listeners == null)
                    return 0;
                return _listeners.size();
        }
}
