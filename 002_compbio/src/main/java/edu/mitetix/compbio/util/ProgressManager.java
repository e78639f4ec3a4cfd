package edu.mitetix.compbio.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A class which implements progress properties and their
 * modification methods.
 *
 */
public class ProgressManager
{
  /**
   * A HashSet, so listeners are notified in no fixed order, and adding one twice has no effect.
   */
  private Set<ProgressListener> _listeners = new HashSet<ProgressListener>();

  private float _progress = 0;

  private String _title = "";

  private boolean _cancelled;

  private boolean _traceTitles = false;

  /**
   * constructor -> creates a progress manager with no listeners.
   */
  public ProgressManager()
  {
  }

  public ProgressManager(boolean traceTitles)
  {
      this._traceTitles = traceTitles;
  }
    
  /**
   * constructor
   */
  public ProgressManager(ProgressListener listener)
  {
    addListener(listener);
  }

  /**
   * remove the listener
   */
  public void removeListener(ProgressListener listener)
  {
    _listeners.remove(listener);
  }

  /**
   * add a listener
   */
  public void addListener(ProgressListener listener)
  {
    _listeners.add(listener);
  }

  /**
   * reset the progress
   */
  public void resetProgress()
  {
    _progress = 0;
    _cancelled = false;
    // Resetting also tells every listener to enable cancel.
    enableCancel();
  }

  /**
   * inc the progress (increase by the given parameter)
   */
  public void incProgress(float increase)
  {
    // The value is not clamped; listeners receive whatever the sum is.
    _progress += increase;
    fireProgressUpdate();
  }

  /**
   * set the current progress
   */
  public void setProgress(float progress)
  {
    _progress = progress;
    fireProgressUpdate();
  }

  /**
   * update the progress
   */
  private void fireProgressUpdate()
  {
    Iterator i = _listeners.iterator();

    while (i.hasNext())
      ( (ProgressListener) i.next()).progressUpdated(_progress);
  }

  /**
   * get the current progress
   */
  public float getProgress()
  {
    return _progress;
  }

  /**
   * cancel the progress
   */
  public void cancelProgress()
  {
    Iterator i = _listeners.iterator();
    // The flag is set before notifying, so listeners that check isCancelled see true.
    _cancelled = true;
    while (i.hasNext())
      ( (ProgressListener) i.next()).processCancelled();
  }

  /**
   * get the title
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * set the title
   */
  public void setTitle(String title)
  {
    if ( this._traceTitles )
    {
        // With tracing on, each title is also printed to standard output.
        System.out.println(title);
    }
    _title = title;
    Iterator i = _listeners.iterator();
    while (i.hasNext())
    {
      ( (ProgressListener) i.next()).titleUpdated(title);
    }
  }

  /**
   * check if the progress was cancelled
   */
  public boolean isCancelled()
  {
    return _cancelled;
  }

  /**
   * enable the cancel option in the UI
   */
  public void enableCancel()
  {
    for ( ProgressListener listener : _listeners )
    {
      listener.cancelEnabled(true);
    }
  }

  /**
   * disable the cancel option in the UI
   */
  public void disableCancel()
  {
      for ( ProgressListener listener : _listeners )
      {
	listener.cancelEnabled(false);
      }
  }
}
