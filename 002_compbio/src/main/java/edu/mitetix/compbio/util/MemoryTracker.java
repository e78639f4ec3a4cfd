package edu.mitetix.compbio.util;

public class MemoryTracker
{
    private static final String LOW_MEM_ALERT_ = "Free JVM Memory resources are below ";
    private static final String RECOMMENDATION_MSG = "It is recommended to rerun the program with more memory.";
    
    /**
     * Threshold in megabytes, compared against free memory after GC.
     */
    private int _maxMemForAlert = 100;
    private MessageConfirmator _msgConf;
    private boolean _gaveAlert = false;
    private boolean _alertOnce = true; // gives an alert only once (if any alert at all)
    
    public MemoryTracker(MessageConfirmator msgConf)
    {
        _msgConf = msgConf;
    }
    
    // gives an alert when free memory is lower than _maxMemForAlert
    public void check()
    {
        long mem0 = Runtime.getRuntime().freeMemory();
        // Bytes to megabytes in two steps, e.g. 209,715,200 bytes give 200.
        mem0 /= 1024;
        mem0 /= 1024;
        
        System.out.println("Free memory is " + mem0 + "Mb");
        // Collects before the second reading, so the alert reflects reclaimable memory.
        System.gc();
        mem0 = Runtime.getRuntime().freeMemory();
        mem0 /= 1024;
        mem0 /= 1024;
        System.out.println("Free memory after GC is " + mem0 + "Mb");
        
        // Free memory is still printed on every call, even after an alert.
        if (_gaveAlert && _alertOnce) // nothing to do
            return;
        
        if (_msgConf == null) // no message confirmator to deliver the alert
            return;
        
        // Strictly below: exactly _maxMemForAlert MB gives no alert.
        if (mem0 < _maxMemForAlert)
        {
            String msg = LOW_MEM_ALERT_ + _maxMemForAlert + ".\n" +
                         RECOMMENDATION_MSG;
            _msgConf.deliverMsg(msg, MessageConfirmator.WARNING_MSG);
            _gaveAlert = true;
        }
    }
    
    public void setMaxMemForAlert(int maxMemForAlert)
    {
        _maxMemForAlert = maxMemForAlert;
    }
}
