/*
 * Callbacks for the progress, title, cancellation and cancel-availability events that
 * ProgressManager sends to every registered listener.
 */
package edu.mitetix.compbio.util;

public interface ProgressListener
{
  void progressUpdated(float progress);

  void processCancelled();

  void titleUpdated(String title);

  void cancelEnabled(boolean enabled);
}
