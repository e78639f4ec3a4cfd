package edu.mitetix.compbio.med.com.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Cycles through 11 frames shared by all instances. Each getIcon() returns the current frame and
 * moves on, wrapping from 10 back to 0.
 */
public class SandClock {

    private static final int N_ICONS = 11;
    
    private static ImageIcon[] _icons = new ImageIcon[N_ICONS];
    
    static {
        for (int i=0; i<N_ICONS; i++) {
            // Icons are loaded once, when the class loads. They are looked up on the classpath,
            // falling back to a relative path resolved against the working directory.
            java.net.URL url = SandClock.class.getResource(
                "/com/example/utils/images/sandclock" + i + ".gif");
            _icons[i] = (url != null) ? new ImageIcon(url) :
                new ImageIcon("src/com/example/utils/images/sandclock" + 
                i + ".gif");
        }
    }
    
    private int _currentState = 0;

    public SandClock() {
        // everything is done in the static{} block
    }

    public Icon getIcon() {
        Icon temp = _icons[_currentState++];
        if (_currentState == N_ICONS) {
            _currentState = 0;
        }
        return temp;
    }

    public void restart() {
        _currentState = 0;
    }
}
