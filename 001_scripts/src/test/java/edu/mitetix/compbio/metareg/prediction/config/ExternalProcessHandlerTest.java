package edu.mitetix.compbio.metareg.prediction.config;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * An engine that reports on its error stream and then writes more output than a pipe holds before
 * it closes the error stream. Both monitors must read the output meanwhile and see the engine exit.
 */
public class ExternalProcessHandlerTest
{
  /** About 200 kB of output between two lines on the error stream. */
  private static final String ENGINE =
      "echo started >&2; i=0; while [ $i -lt 2500 ]; do " +
      "echo 'mode 0 condition 0 variable 0 state 1 ..........................................'; " +
      "i=$((i+1)); done; echo finished >&2";

  private interface Monitor
  {
    boolean monitor(Process p);
  }

  private static void assertMonitorSeesExit(Monitor m) throws Exception
  {
    Process p = new ProcessBuilder("sh", "-c", ENGINE).start();
    ExecutorService ex = Executors.newSingleThreadExecutor();
    try
    {
      Future<Boolean> res = ex.submit(() -> m.monitor(p));
      assertTrue(res.get(30, TimeUnit.SECONDS));
    }
    finally
    {
      p.destroyForcibly();
      ex.shutdownNow();
    }
  }

  @Test
  public void monitorReadsLargeOutputWhileErrorStreamIsOpen() throws Exception
  {
    assertMonitorSeesExit(p -> new ExternalProcessHandler(p).monitor(null));
  }

  @Test
  public void engineMonitorReadsLargeOutputWhileErrorStreamIsOpen() throws Exception
  {
    // The handler PredictionExecuter and LearningExecuter run the engine with, set up as they do.
    assertMonitorSeesExit(p -> {
      edu.mitetix.compbio.util.ExternalProcessHandler h = new edu.mitetix.compbio.util.ExternalProcessHandler(p);
      h.setNumberOfStreamReadTrials(10);
      return h.monitor(null, null);
    });
  }
}
