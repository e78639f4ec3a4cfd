/*
 * Shows a centered splash image until the application reports it is ready, then hands over to the
 * main window. A Swing timer repeatedly checks a ready flag that notifyApplicIsReady sets. The
 * first tick after that stops the timer, disposes the splash and asks the view manager to display
 * the application window.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.metareg.Application;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

public class SplashScreen extends JWindow{

  private static final String SPLASH_FILE = "/images/MetaReg.png";

  private static final int MINIMUM_DISPLAY_TIME = 0;

  private boolean _applicIsReady = false;
  private Timer _hideSplashTimer;
  private Application _applic;

  public SplashScreen(Application applic){
    super();
    _applic = applic;
    // The leading slash makes the image path absolute on the classpath rather than relative to
    // Application's package.
    ImageIcon splashImage = new ImageIcon( Application.class.getResource(SPLASH_FILE) );
    JLabel lblIcon = new JLabel( splashImage );
    getContentPane().add( lblIcon, BorderLayout.CENTER );
    pack();

    // center screen
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension splashSize = lblIcon.getPreferredSize();
    // Centers on the screen using the label's size. For example, a 1920-wide screen and a 600-wide
    // image give x = (1920 - 600) / 2 = 660.
    setLocation((screenSize.width - splashSize.width)/ 2,
        (screenSize.height - splashSize.height)/2);

    // Ticks every 500 ms, so the handover can lag readiness by up to half a second. The initial
    // delay only sets when the first check happens.
    _hideSplashTimer = new Timer(500, new SwitchToApplicScreen());
    _hideSplashTimer.setInitialDelay( MINIMUM_DISPLAY_TIME );
    _hideSplashTimer.start();
    setVisible(true);
  }

  public void notifyApplicIsReady(){
    _applicIsReady = true;
  }

  private void hideScreen(){
    setVisible(false);
    dispose();
  }

  class SwitchToApplicScreen implements ActionListener{
    public void actionPerformed(ActionEvent actionEvent){
      if( _applicIsReady ){
        _hideSplashTimer.stop();
        hideScreen();
        _applic.getViewManager().displayAppWindow();
      }
    }
  }
}
