/*
 * Shows two numeric series as an XY scatter plot in a non-modal dialog. All data is kept as a
 * 2-row float matrix _vals, with x in row 0 and y in row 1. A right-click on the plot opens a
 * popup that can log-transform an axis, swap the axes, compute Pearson or Spearman correlation,
 * count the points or save the data. Log and swap change _vals in place and then push it back to
 * the plot panel with initPoints and repaint it.
 */
package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class ScatterPlot extends JDialog
{
    private static final long serialVersionUID = 1L;
    private XYScatterPlot _pnlPlot;
	private float[][] _vals = null;
	private String[] _pointNames = null;
	private String _header = "-", _xAxisHeader = "-", _yAxisHeader = "-";
	private MyPopup _popup = new MyPopup();
	private Frame _owner;	
	
	/**
	 * Constructor.
	 * @param owner	Frame.
	 * @param ser1	First data series.
	 * @param ser2	Second data series.
	 * @param pointNames	Gene names corresponding.
	 * to points.
	 * @param header	Plot header.
	 * @param xAxis	X axis title.
	 * @param yAxis	Y axis title.
	 */
	public ScatterPlot(Frame owner, float[] ser1, float[] ser2,
			String[] pointNames, String header, String xAxis, String yAxis)
	{
		this(owner, ser1, ser2);
		_pointNames = pointNames;
		_header = header;
		_xAxisHeader = xAxis;
		_yAxisHeader = yAxis;
		init();
	}

	/**
	 * Constructor.
	 * @param owner	Frame.
	 * @param ser1	First data series.
	 * @param ser2	Second data series.
	 * @param pointNames	Gene names corresponding.
	 * to points.
	 * @param header	Plot header.
	 * @param xAxis	X axis title.
	 * @param yAxis	Y axis title.
	 */
	public ScatterPlot(Frame owner, double[] ser1, double[] ser2,
			String[] pointNames, String header, String xAxis, String yAxis)
	{
		this(owner, ser1, ser2);
		_pointNames = pointNames;
		_header = header;
		_xAxisHeader = xAxis;
		_yAxisHeader = yAxis;
		init();
	}
	
	/**
	 * Constructor.
	 * @param owner	Frame.
	 * @param ser1	First data series.
	 * @param ser2	Second data series.
	 */
	public ScatterPlot(Frame owner, float[] ser1, float[] ser2)
	{
		super(owner, "Scatter Plot", false);
		// The length of ser1 sets the number of points, so ser2 must be at least as long.
		float[][] vals = new float[2][ser1.length];
		for (int i=0;i<ser1.length;i++)
		{
			vals[0][i] = ser1[i];
			vals[1][i] = ser2[i];
		}
		_vals = vals;
		init();
	}
	
	/**
	 * Constructor.
	 * @param owner	Frame.
	 * @param ser1	First data series.
	 * @param ser2	Second data series.
	 */
	public ScatterPlot(Frame owner, double[] ser1, double[] ser2)
	{
		super(owner, "Scatter Plot", false);
		// Each double is narrowed to float, so values lose precision beyond float range and
		// digits.
		float[][] vals = new float[2][ser1.length];
		for (int i=0;i<ser1.length;i++)
		{
			vals[0][i] = (float)ser1[i];
			vals[1][i] = (float)ser2[i];
		}
		_vals = vals;
		init();
	}
	
	
	/**
	 * Constructor.
	 * @param owner	Frame.
	 * @param vals	Bi-dimensional matrix of data points: first
	 * dimension is serie number, second index is point number
	 * in serie.
	 */
	public ScatterPlot(Frame owner, float[][] vals)
	{
		super(owner, "Scatter Plot", false);
		// The caller's matrix is stored without copying, so log and swap actions also change the
		// caller's arrays.
		_vals = vals;
		init();
	}
	
	private void init()
	{
		initComponents();
	}

	private void initComponents()
	{
		_pnlPlot = new XYScatterPlot(_vals, _pointNames, "TT",
				_header, _xAxisHeader, _yAxisHeader);
		_pnlPlot.addMouseListener(new MouseAdapter()
				{
					public void mouseReleased(MouseEvent e)
					{
						// BUTTON3 is the right mouse button; the popup opens where the mouse was
						// released.
						if (e.getButton() == MouseEvent.BUTTON3)
						{
							_popup.show(e.getComponent(), e.getX(), e.getY());
						}	
					}
				});
		getContentPane().add(_pnlPlot);
		setSize(400,400);
	}
	
	/**
	 * Replaces each value on one axis with its natural log: 0 is x and 1 is y. Running it twice
	 * takes the log again; by Math.log, zero gives negative infinity and negative values give NaN.
	 */
	private void logAxis(int which)
	{
		for (int k=0;k<_vals[which].length;k++)
		{
			_vals[which][k] = (float)Math.log(_vals[which][k]);
		}
		_pnlPlot.initPoints(_vals);
		_pnlPlot.repaint();
	}
	
	private void switchXY()
	{
		// Only the row references are swapped, so running it twice restores the original axes.
		float[] tmp = _vals[0];
		_vals[0] = _vals[1];
		_vals[1] = tmp;
		_pnlPlot.initPoints(_vals);
		_pnlPlot.repaint();
	}
	
	private void computeCorrelation(CorrelationType corrType)
	{
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(null, corrType);
		// getPValue is read after getSimilarity on the same analysis object, with x and y as the
		// two series.
		float corr = ca.getSimilarity(_vals[0], _vals[1]);
		
		JOptionPane.showMessageDialog(_owner, "Correlation:" + corr + "; p-value:" + 
				ca.getPValue());
	}
	
	private class MyPopup extends JPopupMenu
	{
	    private static final long serialVersionUID = 1L;
	    public MyPopup()
		{
			super();
			initComponents();
		}
		
		private void initComponents()
		{
			JMenuItem	mLogXs = new JMenuItem(new AbstractAction("Log x-axis")
			{
			    private static final long serialVersionUID = 1L;

			    public void actionPerformed(ActionEvent arg0)
				{
					logAxis(0);
				}
			});
			add(mLogXs);
			
			JMenuItem	mLogYs = new JMenuItem(new AbstractAction("Log y-axis")
			{
			    private static final long serialVersionUID = 1L;

			    public void actionPerformed(ActionEvent arg0)
				{
					logAxis(1);
				}
			});
			add(mLogYs);
			
			JMenuItem	mSwitch = new JMenuItem(new AbstractAction("Switch x and y axis")
			{
			    private static final long serialVersionUID = 1L;

			    public void actionPerformed(ActionEvent arg0)
				{
					switchXY();
				}
			});
			add(mSwitch);
			
			JMenuItem	mPearson = new JMenuItem(new AbstractAction("Compute Pearson")
			{
			    private static final long serialVersionUID = 1L;

			    public void actionPerformed(ActionEvent arg0)
				{
					computeCorrelation(CorrelationType.PEARSON_CORRELATION);
				}
			});
			add(mPearson);
			

			JMenuItem	mSpearman = new JMenuItem(new AbstractAction("Compute Spearman")
			{
			    private static final long serialVersionUID = 1L;

			    public void actionPerformed(ActionEvent arg0)
				{
					computeCorrelation(CorrelationType.SPEARMAN_CORR);
				}
			});
			add(mSpearman);
			
			JMenuItem	mNumPoints = new JMenuItem(new AbstractAction("Number of points")
			{
			    private static final long serialVersionUID = 1L;

			    public void actionPerformed(ActionEvent arg0)
				{
					JOptionPane.showMessageDialog(ScatterPlot.this, "The plot contains "
							+ _vals[0].length + " points");
				}
			});
			add(mNumPoints);
			
			JMenuItem	mSaveData = new JMenuItem(new AbstractAction("Save data")
			{
			    private static final long serialVersionUID = 1L;

			    public void actionPerformed(ActionEvent arg0)
				{
					saveData();
				}
			});
			add(mSaveData);
		}	
	}
	
	/**
	 * Writes one tab-separated line per point: a 1-based index, the point name if names were
	 * given, then x and y, for example "1\tgeneA\t0.5\t2.0". When names are given there must be at
	 * least one per point. On an IOException the user sees the message. The finally block closes
	 * the writer on every path, including when an exception stops it before the normal close.
	 */
	protected final void saveData()
	{
		JFileChooser jfc = new JFileChooser();
		if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			String filename = jfc.getSelectedFile().getPath();
			BufferedWriter bw = null;
			try
			{ 
				bw = OutputUtilities.openOutput(filename);
				for (int k=0;k<_vals[0].length;k++)
				{
					bw.write((k+1) + "\t");
					if (_pointNames != null)
						bw.write(_pointNames[k] + "\t");
					bw.write(_vals[0][k] + "\t");
					bw.write(_vals[1][k] + "\n");
				}
				bw.close();
			}
			catch (IOException exp)
			{
				JOptionPane.showMessageDialog(this, "Error opening "
						+ filename + " : " + exp.getMessage());
				exp.printStackTrace();
			}
			finally
			{
				OutputUtilities.closeQuietly(bw);
			}
		}
	}
	
}
