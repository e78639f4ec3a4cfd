/*
 * A base JPanel for displays. It listens to its own mouse events, paints through the overridable
 * setPaintParameters and drawDisplay hooks, and can export what it paints as EPS, PNG or JPEG, or
 * print it as a single page. Most of its methods are empty hooks for subclasses. The format codes
 * are indexes into FORMAT_NAMES: getFormatType maps a suffix to its code, and saveImageToFile maps
 * a code to one of the three save methods, each of which paints the panel into its own graphics
 * target.
 */
package edu.mitetix.compbio.gui.display;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ps.PSGraphics2D;

/**
 * Base panel for displays that can be printed and saved as images.
 * 
 *  
 */
public class DisplayPanel extends JPanel implements MouseListener, MouseMotionListener, Printable, Pageable {
	
	/**
	 * Each format code is also an index into FORMAT_NAMES, so the two orders must stay matched.
	 */
	public static final int JPG = 0;
	public static final int PNG = 1;
	public static final int EPS = 2;
	
	/**
	 * The suffixes include the dot, so getFormatType(".png") returns 1 while getFormatType("png")
	 * returns -1.
	 */
	public final static String FORMAT_NAMES[] = {".jpg",".png",".eps"} ; 	
	
	/**
	 * Quality is on a 0–100 scale; saveJPEGSchema divides it by 100.
	 */
	public static final int DEF_JPG_QUAL = 100;
	
	/**
	 * The number of pixels between different drawn objects - columns, vectors etc
	 */
	protected final static int DEFAULT_SPACE = 40;

    protected final static int DEFAULT_DISPLAY_HEIGHT = 400;
    protected final static int DEFAULT_DISLAY_WIDTH = 400;

	/**
     * Default font width
	 */
	protected final static int DEFAULT_FONT_WIDTH = 7;
    

	/**
	 * The delays are set on the shared ToolTipManager, so they apply to every component that uses
	 * it, not just this panel.
	 */
	public DisplayPanel() {
		addMouseMotionListener(this);
		addMouseListener(this);
        ToolTipManager tip =  ToolTipManager.sharedInstance();		
		tip.registerComponent(this);
        tip.setInitialDelay(1000); // 1 sec
        tip.setDismissDelay(10000); // 10 sec
	}

	/**
	 * Called on every mouse move through mouseMoved; subclasses decide here whether to show a
	 * tooltip.
	 */
	protected void updateTooltipSettings(MouseEvent me) {
		;// no - op
	}
	
    /**
     * Called from paintComponent after the background is painted; subclasses do their drawing
     * here.
     */
    protected void drawDisplay(Graphics g) {
        ;// no - op
    }
	
	public void onClose() {
		;// no-op
	}

    /**
     * Returns the index of the exact matching suffix, or -1 when nothing matches.
     */
    public static int getFormatType(String inSuffix) {        
        int res = -1 ;
        for (int i = 0 ; i < FORMAT_NAMES.length ; i++) {
            if (FORMAT_NAMES[i].equals(inSuffix)) {
                res = i ;
                break ;
            }
        }
        return res ;
    }	
	
	/**
	 * Just like onClose
	 */
	public void onDispose() {
		;// no-op
	}

	public void wakeUp() {
		;// no-op
	}

	protected void setPaintParameters() {
		;// no-op
	}

	// no op by default
	public void fitToFrame(int inWidth, int inHeight) {
		;
	}

    // no ops
	public void resetDisplay() {
		;
	}
	
	public boolean isPanelReady() {
		return true;
	}
	
	public boolean canFitToFrame() {
		return false;
	}    

    /**
     * Collects ItemMarker instances from this panel and its direct children only; deeper
     * descendants are not searched.
     */
    public Set getItemMarkerComps() {
        HashSet res = new HashSet();
        
        // check this panel itself
        if (this instanceof ItemMarker) {
            res.add(this);
        }
        
        // check the direct child components
        int comps = getComponentCount();
        for (int i = 0; i < comps; i++) {
            Component comp_i = getComponent(i);
            if (comp_i instanceof ItemMarker) {
                res.add(comp_i);
            }
        }
        return res;
    }
    
	public void addMouseListenerToView(MouseListener inListener) {
		addMouseListener(inListener);
	}

    protected void handleMouseClicked(MouseEvent me) {
    }

    @Override
    public void mouseClicked(MouseEvent me) {
       handleMouseClicked(me);
    }

    @Override
    public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
	}

	@Override
	public void mousePressed(MouseEvent me) {
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		updateTooltipSettings(me); // check if we should show tooltip now
	}
	
    /**
     * utility function - paints the font rotated by the given angle in degrees
     */
    public static void rotateFont(Graphics g, int angle) {
        Font f = g.getFont();
        // Turns degrees into radians by dividing by 180/π, so 90 becomes about 1.5708.
        AffineTransform xform = AffineTransform.getRotateInstance(((double) angle) / 57.29577951);
        g.setFont (f.deriveFont(xform));
    }
    
	@Override
	public void mouseDragged(MouseEvent me) {
	}
	
	@Override
	public void paintComponent(Graphics g) {
		
		// The wait cursor is shown while painting and reset afterwards; if drawing throws, the
		// wait cursor stays.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		super.paintComponent(g);
		setPaintParameters();
		
		drawDisplay(g);
		
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

    /**
     * Returns whether the saving was a success
     */
    public boolean saveImageToFile(String inFileName, int jpgQuality, int format) {
    	try {
            // An out-of-range format code returns false before the file name is touched.
            if (format < 0 || format >= FORMAT_NAMES.length) {
                return false ;
            }
            String fileName = inFileName;
            // The suffix is added only when it is missing, so "plot" with PNG becomes "plot.png"
            // and "plot.png" stays as it is.
            if (!fileName.endsWith(FORMAT_NAMES[format])) {
                fileName += FORMAT_NAMES[format];
            }            
    		// Failures in any of the save methods, and argument errors, reach the catch below.
    		if (format == EPS) {
        		saveAsEPS(fileName);			    			
    		} else if (format == PNG) {
        		savePNGSchema(fileName);			
    		} else {// Defaults to JPG
    			// Reached only for format 0, because codes outside 0..2 were rejected above.
    			saveJPEGSchema(fileName,jpgQuality);
    		}
    		return true ;
    	} catch (Exception e) {
    		System.out.println("exception" + e + " " + e.getMessage());
    		return false ;
    	}    	
    }

    /**
     * Paints the panel through Component.print into a PostScript graphics sized to the panel, with
     * A5 landscape properties. Any failure is rethrown as a RuntimeException, and saveImageToFile
     * then returns false.
     */
    protected void saveAsEPS(String inFileName) {
        try {
            Properties p = new Properties();
            p.setProperty("PageSize", "A5");
            p.setProperty("Orientation", "Landscape");
            
            System.out.println(p.toString());

            VectorGraphics g = new PSGraphics2D(new File(inFileName), this.getSize());
            g.setProperties(p);
            g.startExport();
            
            print(g);
            g.endExport();
            
        } catch (Exception e) {
            e.printStackTrace();        	
            System.out.println("Exception in saving eps file");
            throw new RuntimeException(e);
        }

    }

	protected void savePNGSchema(String inFileName) throws Exception {
        getPreferredSize();
        int w = getWidth();
        int h = getHeight();
        // The image matches the panel's current size; a zero width or height makes BufferedImage
        // throw, and saveImageToFile turns that into false.
        BufferedImage image = new BufferedImage(w, h,BufferedImage.TYPE_INT_RGB);
  
        Graphics2D g = (Graphics2D) image.getGraphics();        
        paint(g);
       
        image.flush();
                
        File file = new File(inFileName);
        // When ImageIO finds no writer it returns false; this method then only prints a message
        // and returns normally.
        boolean success = ImageIO.write(image,"png",file);
        image.flush();
        if (!success) {
            System.out.println("Failed writing image to file");
        }
        
    }
    
    protected void saveJPEGSchema(String inFileName, int quality) throws Exception {
        try {
            // Width is raised to at least 100 and height kept between 100 and 100000; a 50x200
            // panel gives a 100x200 image, and the panel paints only its own area.
            int w = (getWidth());   
            w = Math.max(100, w);
            System.out.println("Width = " + w);
            int h = (getHeight());
            h = Math.max(100, h);
            h = Math.min(100000, h);
            System.out.println("Height = " + h);
            BufferedImage thumbImage =  new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics2D =  thumbImage.createGraphics();
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            paint(graphics2D);
         
            BufferedOutputStream out = 
                new BufferedOutputStream(new FileOutputStream(inFileName));
            try {
                JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
                JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(thumbImage);
                // Quality is clamped to 0..100 and mapped to 0.0..1.0, so 150 becomes 1.0 and 75
                // becomes 0.75.
                quality = Math.max(0, Math.min(quality, 100));
                param.setQuality(quality/100.0f,false);
                encoder.setJPEGEncodeParam(param);
                encoder.encode(thumbImage);
                out.flush();
            } finally {
                // The stream is closed even when encoding fails.
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }  
    } 
    
    /**
     *   Will use this method for printing
     */
    @Override
    public int print(Graphics g,
                     PageFormat pageFormat,
                     int pageIndex) throws PrinterException
    {
        // Only page index 0 is printed.
        if (pageIndex > getNumberOfPages()-1)
            return Printable.NO_SUCH_PAGE;
        
        int height = getHeight();
        int width = getWidth();
        
        // A panel with no area draws nothing.
        if (height <=0 || width <=0) {
            return 64;
        }
             
        Graphics2D g2D = (Graphics2D)g;
        double scaleX = 1.0;
        double scaleY = 1.0;
        double pageWidth = pageFormat.getImageableWidth();
        if (width > pageWidth) {
            scaleX = pageWidth/(double)width;
        }
        double pageHeight = pageFormat.getImageableHeight();
        if (height > pageHeight) {
            scaleY = pageHeight/(double)height;
        }   
        // Scaling only ever shrinks, and the smaller factor keeps the aspect ratio: an 800x400
        // panel on a 400x600 imageable area gives scaleX 0.5 and scaleY 1, so the scale is 0.5.
        double scale = Math.min(scaleX,scaleY);
        
        // The origin moves to the imageable area before scaling, so the margins are not scaled.
        g2D.translate((int)pageFormat.getImageableX(),(int)pageFormat.getImageableY());
        g2D.scale(scale,scale);        
        g2D.transform(new AffineTransform(pageFormat.getMatrix()));        
        this.paint(g2D);
                       
        return Printable.PAGE_EXISTS;
    }
    
    @Override
    public int getNumberOfPages() {return 1;}
    @Override
    public PageFormat getPageFormat(int pageInd)
      throws IndexOutOfBoundsException {
      if (pageInd >= getNumberOfPages() || pageInd < 0)
          throw new IndexOutOfBoundsException();
      // A fresh default PageFormat is returned on every call.
      return new PageFormat();
    }
    @Override
    public Printable getPrintable(int pageInd)
      throws IndexOutOfBoundsException {
      if (pageInd >= getNumberOfPages() || pageInd < 0)
          throw new IndexOutOfBoundsException();
      return this;
    }    
}
