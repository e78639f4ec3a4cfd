/*
 * Renders a genes-by-properties matrix from an MDVI data source as a Swing panel, in one of three
 * modes: colored cells, per-property mean and standard deviation bars, or a single row of column
 * means. Row labels, property labels, staggered series titles and color legends are drawn in
 * margins around the matrix. doPaint renders the whole figure into an offscreen image sized by
 * getPreferredSize, and paintComponent then copies that image to the screen. paintModule derives
 * cell sizes from the zoom factors, narrows the work to the visible clip with setViewIndRec, then
 * draws the labels, the body and the legend. Zoom, gap and flag setters change this shared layout
 * state and call doPaint, while mouse handlers map pixels back to row and column indexes for
 * tooltips, ActionEvents or sorting.
 */
package edu.mitetix.compbio.gui.display.expTable;

import edu.mitetix.compbio.util.OrderedHash;
import edu.mitetix.compbio.util.StringOps;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;

public class MatrixDataViewer extends VisualPanel
{
    public static final boolean DRAW_PROPERTIES_VERTICALLY = false;
    /**
     * Static, so it is shared by every viewer: it maps a series name to the color first chosen for
     * it in drawPropLabel, and the colour is kept until clearSerColorHash empties the map.
     */
    private static Hashtable<String, Color> serToColorHash = new Hashtable<String, Color>();
    protected boolean dirty = false;
    // Off screen buffer
    protected Image offscreen = null;
    /**
     * Size the buffer was allocated at; doPaint compares it with the current preferred size to
     * decide whether a new image is needed.
     */
    protected Dimension offscreensize = null;
    protected Graphics offgraphics = null;

    protected MDVInterface MDVI;
    protected Container father;
    /**
     * Pixel size of one cell, recomputed on every paintModule from the zoomed matrix size; the
     * mouse handlers and zoom methods read the values left by the last paint.
     */
    protected int cubeHeight, cubeWidth;
    protected ColorScaleLocation colorScaleLoc = ColorScaleLocation.SOUTH;
    /**
     * Longest row annotation in characters, capped at MAX_ROW_ANNOT_LEN; layout reserves about six
     * pixels per character of it to the right of the matrix.
     */
    protected int annotEx = 0;

    /**
     * Top and left margins in pixels for property and series labels and for row labels; the first
     * cell starts at (sidedGap, upperGap). reset restores the defaults, which setSidedGap and
     * setUpperGap also overwrite.
     */
    protected int defaultUpperGap = 150;
    protected int defaultSidedGap = 120;
    protected int upperGap = defaultUpperGap;
    protected int sidedGap = defaultSidedGap;

    /**
     * Decimal places used for values in tooltips and in gradient legend labels.
     */
    protected int dispDigitsAfterDots = 3;

    // the switches
    protected boolean drawRowLabelsFlag = true;
    protected boolean drawRowAnnotsFlag = true;
    protected boolean drawPropLabelsFlag = true;
    private boolean _drawPropLabelsTopToBottom = false;
    protected boolean drawSeriesLabelsFlag = true;
    /**
     * Gates the click listener, and also decides whether the hand cursor appears over property and
     * series labels.
     */
    protected boolean respondToMouseClick = true;

    /**
     * Must be true together with respondToMouseClick for the hand cursor to show over row labels;
     * it does not affect whether clicks are handled.
     */
    protected boolean respondToMouseClickExternaly = true;

    // standard cube sized in drawing (if the cube size is smaller than that - don't draw labels)
    public final int STD_CUBE_SIZE = 11;
    /**
     * Multipliers on the standard 11-pixel cell, one per axis; cell sizes, text offsets, legend
     * size and stroke widths are derived from them.
     */
    protected float widthZoomFactor = 1;
    protected float heightZoomFactor = 1;
    protected final double ZOOM_INC = 1.5;
    protected final int CSCALE_WIDTH = 100;
    protected final int MIN_MARGINS = 50;
    protected final int MIN_CUBE_HEIGHT = 1;
    protected final int MIN_CUBE_WIDTH = 1;
    protected final int MAX_CUBE_HEIGHT = 50;
    protected final int MAX_CUBE_WIDTH = 50;
    protected final int MAX_PROP_LEN = 40;
    protected final int MAX_SER_TITLE_LEN = 15;
    protected final int MAX_ROW_ANNOT_LEN = 30;
    protected final int GAP_BET_TEXT_TO_CSCALE = 10;

    protected final int DEFAULT_PATTERN_SPACE = 200;
    /**
     * Series titles are staggered over this many rows, verticalSeriesGap pixels apart, so the
     * titles of neighbouring series do not overlap.
     */
    protected int verticalSeriesLevels = 5;
    protected int verticalSeriesGap = 11;

    // label sizes and the currently visible part of the matrix
    protected int geneLabelLength = 0;
    protected int geneLabelSpace = 0;
    /**
     * Visible index window set by setViewIndRec: FROM is inclusive and TO exclusive, both clamped
     * to the data, and the draw methods loop only over this window.
     */
    protected int FROM_GENE = 0;
    protected int TO_GENE = 0;
    protected int FROM_PROP = 0;
    protected int TO_PROP = 0;
    protected boolean suppressPainting = false;
    public enum ColorScaleLocation
    {

        EAST,
        SOUTH,
        NONE
    };
    /**
     * The view mode: matrix, pattern or average row
     */
    public enum ViewMode
    {

        HEATMAP, PATTERN, AVERAGEROW
    };
    /**
     * Maximum property label length in characters, and the pixel height reserved for it at about
     * six pixels per character; paintModule recomputes both from upperGap on each paint.
     */
    int propertyLength = 8;
    int propertySpace = propertyLength * 6;
    /**
     * The default cursor
     */
    protected Cursor defaultCursor, handCursor;
    /**
     * The base cube stroke
     */
    protected BasicStroke basicStroke;
    /**
     * The base line stroke
     */
    protected BasicStroke lineBasicStroke;
    /**
     * The base pattern line stroke
     */
    protected BasicStroke patternStroke;
    /**
     * The way to display the matrix
     */
    protected ViewMode viewMode = ViewMode.HEATMAP;    // default is matrix

    // View fields
    /**
     * Are we caching? We suggest you do it
     */
    protected boolean caching = true;
    protected Color[] _geneColors = null;		// optional per-gene label colors

    protected MDVColorLookUpTable colTable = null;

    protected float[] averages = null;	// for tool tips only
    protected FontMetrics fontMetrics = null;

    protected Color axisColor = new Color(75, 75, 75);
    protected Color faintAxisColor = new Color(215, 215, 215);

    private Color genesHighlightColor = Color.orange;

    protected float patternScale = 0.05f;	// ratio between pattern height and total height.
    protected float patternShift = 0f;	// vertical shift of the pattern baseline

    /**
     * Stores the data source, color table and parent container, which only fitToFrame reads. Sets
     * up cursors and strokes, measures the widest row annotation and hooks the mouse listeners.
     * The data source must already hold its genes, since they are scanned here.
     */
    public MatrixDataViewer(MDVInterface MDVI, MDVColorLookUpTable colTable, Container father)
    {
        this.MDVI = MDVI;
        this.colTable = colTable;
        this.father = father;
        defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        handCursor = new Cursor(Cursor.HAND_CURSOR);
        basicStroke = new BasicStroke();
        lineBasicStroke = new BasicStroke(2f);
        patternStroke = new BasicStroke(2f);
        // Initialize Java related stuff

        initComponents();

        // determine row annotation length
        for (GeneData g : MDVI.getGenes())
        {
            // Null annotations are skipped. Once the length reaches the 30-character cap the scan
            // stops, since annotEx cannot grow further; for example, lengths 12 then 45 give
            // annotEx 30 after the second gene.
            String rowAnnot = g.getAnnotation();
            if (rowAnnot == null)
            {
                continue;
            }
            if (rowAnnot.length() > annotEx)
            {
                annotEx = rowAnnot.length();
            }
            if (annotEx > MAX_ROW_ANNOT_LEN)
            {
                annotEx = MAX_ROW_ANNOT_LEN;
                break;
            }
        }

        // register mouse events
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Clicks are dropped entirely when respondToMouseClick is false, while mouse
                // motion always updates the tooltip.
                if (respondToMouseClick)
                {
                    handleMousePressed(e);
                }
            }
        });

        addMouseMotionListener(new MouseMotionAdapter()
        {

            // Get mouse movement
            @Override
            public void mouseMoved(MouseEvent e)
            {
                updateToolTip(e);
            }
        });
    }

    /**
     * The array is indexed by each gene's order index (see drawGeneLabel), and while it is set the
     * selection highlight is not drawn for row labels; null returns to highlight mode.
     */
    public void setGeneColors(Color[] geneColors)
    {
        this._geneColors = geneColors;
        doPaint();
    }

    /**
     * Should we cache the cluster image?
     */
    public void setCachingEnabled(boolean flag)
    {
        // Only an off-to-on switch redraws, because the buffer may be stale after painting
        // directly; switching off needs nothing, since paintComponent then draws straight to the
        // screen.
        boolean old = this.caching;
        this.caching = flag;
        if (flag == true && old == false)
        {
            doPaint();
        }
    }

    protected void initComponents()
    {
        setLayout(new BorderLayout());
        setBackground(Color.white);
    }

    // VisualPanel methods
    @Override
    public void paintComponent(Graphics g)
    {
        // Without caching, the whole figure is drawn into the screen graphics each time; with
        // caching, the buffer is built on first need and afterwards only copied.
        super.paintComponent(g);
        // Check if caching
        if (!caching)
        {
            setBackground(Color.WHITE);
            paintModule(g);
            return;
        }

        // Caching = draw the intensities
        // in an intermediate image
        if (offscreen == null)
        {
            // With no genes nothing is drawn and no buffer is made, which also keeps paintModule
            // from dividing by a gene count of zero.
            if (MDVI.sizeGenes() == 0)
            {
                return;
            }
            doPaint();
        }

        g.drawImage(offscreen, 0, 0, null);
    }

    /**
     * Callers invoke this before drawing text, passing the zoom factor of the axis being labelled;
     * here it only reads getFont and leaves the font of g as it is.
     */
    protected void initFont(Graphics g, float inZoomFactor)
    {
        getFont();
    }

    /**
     * Draws one full frame into g. It derives label space and cell size from the margins and zoom,
     * restricts the work to the clip of g, then draws the labels, the body for the current mode
     * and, when the visible window reaches the matrix edge, the legend. Needs at least one gene
     * and one property, because cell sizes divide by both counts.
     */
    public void paintModule(Graphics g)
    {
        ((Graphics2D) g).setStroke(basicStroke);
        if (drawSeriesLabelsFlag)
        {
            // Property labels get what remains of the top margin after the staggered title rows
            // and a 20-pixel band. Example: upperGap 150 with five series, five levels, gap 11 and
            // zoom 1 gives 150 - 55 - 20 = 75 pixels, so propertyLength becomes 75 / 6 = 12
            // characters.
            propertySpace = upperGap - (int) (heightZoomFactor * Math.min(MDVI.getSeries().size(), verticalSeriesLevels) * verticalSeriesGap) - (int) (heightZoomFactor * 20f);
        }
        else
        {
            propertySpace = upperGap - 10;
        }
        propertyLength = propertySpace / Math.max((int) (6f * heightZoomFactor), 1);
        propertyLength = Math.max(1, propertyLength);
        // Row labels use about six pixels per character of the left margin: a sidedGap of 120
        // gives 110 / 6 - 1 = 17 characters and an 18 * 6 = 108 pixel label strip.
        geneLabelLength = (sidedGap - 10) / 6 - 1;
        geneLabelSpace = (geneLabelLength + 1) * 6;

        Dimension matrixPrefDim = getMatrixPrefDim();

        switch (viewMode)
        {
            case HEATMAP:
                // In heat map mode this undoes the multiplication in getMatrixPrefDim, so the cell
                // height is the truncated 11 * heightZoomFactor; for example, zoom 1.5 with 40
                // genes gives 660 / 40 = 16 pixels.
                cubeHeight = matrixPrefDim.height / MDVI.sizeGenes();
                break;
            case AVERAGEROW:
                cubeHeight = matrixPrefDim.height;
                break;
        }
        cubeWidth = matrixPrefDim.width / MDVI.sizeProperties();

        // The clip window must be set after the cell sizes are known and before any drawing,
        // because every draw method reads FROM and TO.
        setViewIndRec(g);
        drawLabels(g);
        switch (viewMode)
        {
            case HEATMAP:
                drawMatrix(g);
                break;
            case PATTERN:
                drawPattern(g);
                break;
            case AVERAGEROW:
                drawAverageRow(g);
                break;
        }
        if (colorScaleLoc != null)
        {
            // The legend sits below or to the right of the matrix. It is drawn only when the
            // visible rows (SOUTH) or visible columns (EAST) reach the last one, and NONE draws
            // nothing.
            if (colorScaleLoc == ColorScaleLocation.SOUTH && (TO_GENE >= MDVI.sizeGenes() - 1)
                || colorScaleLoc == ColorScaleLocation.EAST && (TO_PROP >= MDVI.sizeProperties() - 1))
            {
                drawColorIndexes(g);
            }
        }
    }

    /**
     * Converts the clip rectangle of g into the half-open row and column window. It subtracts the
     * margins, divides by cell size and adds one to the end so that partly visible cells are
     * included. Example: a clip at y 300 to 500 with upperGap 150 and cubeHeight 11 gives rows 13
     * to 32. A null clip selects everything.
     */
    void setViewIndRec(Graphics g)
    {
        Rectangle viewRec = g.getClipBounds();
        if (viewRec == null)
        {
            FROM_GENE = 0;
            FROM_PROP = 0;
            TO_GENE = MDVI.sizeGenes();
            TO_PROP = MDVI.sizeProperties();
            return;
        }
        FROM_GENE = (int) ((viewRec.getMinY() - upperGap) / cubeHeight);
        TO_GENE = (int) ((viewRec.getMaxY() - upperGap) / cubeHeight) + 1;
        FROM_PROP = (int) ((viewRec.getMinX() - sidedGap) / cubeWidth);
        TO_PROP = (int) ((viewRec.getMaxX() - sidedGap) / cubeWidth) + 1;
        // Clips that reach into the margins give negative starts and ends past the data; clamping
        // keeps the list iterators in range.
        if (FROM_GENE < 0)
        {
            FROM_GENE = 0;
        }
        if (FROM_PROP < 0)
        {
            FROM_PROP = 0;
        }
        if (TO_GENE > MDVI.sizeGenes())
        {
            TO_GENE = MDVI.sizeGenes();
        }
        if (TO_PROP > MDVI.sizeProperties())
        {
            TO_PROP = MDVI.sizeProperties();
        }
    }

    /**
     * Draws the pattern view: the axes with ticks and a mean/std marker for
     * each property, averaged over all genes.
     */
    public void drawPattern(Graphics g)
    {
        // The pattern occupies only the top of the panel, so a clip that starts more than 20 row
        // heights down skips it.
        if (FROM_GENE > 20)
        {
            return;
        }
        if (FROM_PROP > MDVI.sizeProperties())
        {
            return;
        }

        int xStart = sidedGap;
        int xEnd = sidedGap + MDVI.sizeProperties() * cubeWidth;

        // draw midline
        g.setColor(axisColor);
        // The zero line sits at the bottom of the pattern area when patternShift is 0 and rises as
        // the shift grows; at the defaults it is at y = 150 + 200 = 350.
        int yPosMidline = (int) (upperGap + DEFAULT_PATTERN_SPACE * heightZoomFactor * (1f - patternShift));
        g.drawLine(xStart, yPosMidline, xEnd, yPosMidline);

        // draw vertical axis
        int axisTop = upperGap + 5;
        int axisBottom = upperGap + (int) (DEFAULT_PATTERN_SPACE * heightZoomFactor) - 5;
        g.drawLine(xStart, axisTop, xStart, axisBottom);
        // draw arrows
        int arrowHorizontalShift = (int) (widthZoomFactor * 2f);
        int arrowVerticalShift = (int) (heightZoomFactor * 3f);
        g.drawLine(xStart - arrowHorizontalShift, axisTop + arrowVerticalShift, xStart, axisTop);
        g.drawLine(xStart + arrowHorizontalShift, axisTop + arrowVerticalShift, xStart, axisTop);
        g.drawLine(xStart - arrowHorizontalShift, axisBottom - arrowVerticalShift, xStart, axisBottom);
        g.drawLine(xStart + arrowHorizontalShift, axisBottom - arrowVerticalShift, xStart, axisBottom);
        // draw ticks and labels
        float verRange = patternScale * DEFAULT_PATTERN_SPACE * heightZoomFactor;

        int textHorizontalShift = arrowHorizontalShift * 2;
        int textVerticalShift = fontMetrics.getAscent() / 2;
        g.setColor(axisColor);

        // verRange is pixels per data unit, 0.05 * 200 = 10 at zoom 1. Above the line, (350 - 155
        // - 3) / 10 = 19 units fit at the defaults, and ticks are stepped every 1 + 19 / 5 = 4
        // starting from -19. Labels show -tick, so values above the line read as positive.
        int noUpTicks = (int) ((yPosMidline - axisTop - arrowVerticalShift) / verRange);
        int tickJump = 1 + noUpTicks / 5;
        int width;
        String text;
        initFont(g, widthZoomFactor);
        for (int tick = -noUpTicks; tick <= 0; tick += tickJump)
        {
            if (tick != 0)
            {
                g.drawLine(xStart - arrowHorizontalShift, yPosMidline + (int) (verRange * tick), xStart + arrowHorizontalShift, yPosMidline + (int) (verRange * tick));
            }

            // draw value
            text = String.valueOf(-tick);
            width = fontMetrics.stringWidth(text);
            g.drawString(text, xStart - textHorizontalShift - width, yPosMidline + (int) (verRange * tick) + textVerticalShift);
        }

        // Below the line the step is raised until ticks are at least 30 pixels apart. At the
        // defaults the space is negative and truncates to 0 ticks, so only the 0 label is drawn.
        int noDownTicks = (int) ((axisBottom - yPosMidline - arrowVerticalShift) / verRange);
        tickJump = 1 + noDownTicks / 5;
        if (verRange * tickJump < 30)
        {
            tickJump = (int) (30f / verRange);
        }

        for (int tick = 0; tick <= noDownTicks; tick += tickJump)
        {
            if (tick != 0)
            {
                g.drawLine(xStart - arrowHorizontalShift, yPosMidline + (int) (verRange * tick), xStart + arrowHorizontalShift, yPosMidline + (int) (verRange * tick));
            }

            // draw value
            text = String.valueOf(-tick);
            width = fontMetrics.stringWidth(text);
            g.drawString(text, xStart - textHorizontalShift - width, yPosMidline + (int) (verRange * tick) + textVerticalShift);
        }

        // actual pattern!
        Graphics2D g2d = ((Graphics2D) g);
        // The thicker pattern stroke is used only for the bars and is set back to the cell stroke
        // afterwards, so later drawing is unaffected.
        g2d.setStroke(patternStroke);
        for (int propNo = FROM_PROP; propNo < TO_PROP; propNo++)
        {
            drawPropPattern(g, propNo);
        }
        g2d.setStroke(basicStroke);

    }

    // computes the mean and standard deviation of a property over all genes.
    protected float[] computePropertyPattern(int prop)
    {
        // Walks the row vectors in order with a counter, reading column prop from each row's raw
        // values; NaN entries are left out of both the sums and the count. The deviation is the
        // population one: the square root of the mean of squares minus the squared mean. Example:
        // 1, 3, NaN gives mean 2, mean of squares 5 and std 1. If every value is NaN both results
        // are 0, because the divisor is held at 1.
        float avg = 0;
        float avg2 = 0;
        int geneSize = MDVI.sizeGenes();
        int valCount = 0;
        float val = 0;
        Iterator<MatVecData> matVecIter = MDVI.getMatrixVectors().iterator();
        MatVecData matVec;
        Vector<Float> geneVals;

        // compute average
        for (int geneNo = 0; geneNo < geneSize; geneNo++)
        {
            matVec = matVecIter.next();
            geneVals = matVec.propValues;
            val = 0;
            val = geneVals.elementAt(prop).floatValue();
            if (!Float.isNaN(val))
            {
                avg += val;
                avg2 += val * val;
                valCount++;
            }
        }

        // compute avg, average of squares.
        avg /= (float) Math.max(valCount, 1);
        avg2 /= (float) Math.max(valCount, 1);
        double prop_V = (avg2 - avg * avg);
        float std = (float) Math.sqrt(prop_V);
        float[] stat = new float[]
        {
            avg, std
        };

        return stat;
    }

    /**
     * Draws one I-bar centred in the property's column, running from mean + std down to mean - std
     * with a short tick at the mean, in the series color. Example at the defaults: baseline 350,
     * mean 2 and std 1 give y from 320 to 340, with the mean at 330.
     */
    public void drawPropPattern(Graphics g, int propNo)
    {
        // compute average expression and std
        float[] stat = computePropertyPattern(propNo);

        // draw an I-shaped structure for each property
        // 1. set its color for the current proprty, according to its series
        g.setColor(getDistinctColor(MDVI.getPropertySeries(propNo).getOrderInd()));
        // In pattern mode getMatrixPrefDim().height equals 200 * heightZoomFactor, the same height
        // drawPattern uses for its zero line, so the bars sit on the drawn axis.
        int y0 = upperGap + (int) (getMatrixPrefDim().height * (1f - patternShift));
        int x = sidedGap + (propNo + 1) * cubeWidth - cubeWidth / 2;
        double verRange = patternScale * DEFAULT_PATTERN_SPACE * heightZoomFactor;
        int y1 = (int) (y0 - verRange * (stat[0] + stat[1]));
        int y2 = (int) (y0 - verRange * (stat[0] - stat[1]));
        int midY = (int) (y0 - verRange * stat[0]);
        // vertical line
        g.drawLine(x, y1, x, y2);
        // cross lines
        g.drawLine(x + 1, midY, x - 1, midY);
        g.drawLine(x + 2, y1, x - 2, y1);
        g.drawLine(x + 2, y2, x - 2, y2);
    }

    /**
     *	Draws the cluster
     */
    public void drawMatrix(Graphics g)
    {
        // Draw cells
        Vector<Color> geneVec;
        PropertyData propData;
        Color newColor;
        Iterator<MatVecData> geneIter;
        Iterator<Color> geneCondIter;
        Iterator<PropertyData> condIter;

        int geneNo, propNo, geneCoor, propCoor;

        // Walks the visible rows with an iterator started at FROM_GENE. Each row object is read as
        // a list of cell colors, stepped in parallel with the property list from FROM_PROP. Pixel
        // positions advance by one cell per step instead of being recomputed from the indexes.
        if (FROM_GENE > MDVI.sizeGenes())
        {
            return;
        }
        if (FROM_PROP > MDVI.sizeProperties())
        {
            return;
        }

        geneIter = MDVI.getMatrixVectors().listIterator(FROM_GENE);
        geneCoor = upperGap + FROM_GENE * cubeHeight;
        for (geneNo = FROM_GENE; geneNo < TO_GENE; geneNo++)
        {
            geneVec = geneIter.next();
            geneCondIter = geneVec.listIterator(FROM_PROP);
            condIter = MDVI.getProperties().listIterator(FROM_PROP);
            propCoor = sidedGap + FROM_PROP * cubeWidth;
            for (propNo = FROM_PROP; propNo < TO_PROP; propNo++)
            {
                propData = condIter.next();
                newColor = geneCondIter.next();
                // A folded property paints every cell in its column black, whatever the cell
                // color.
                if (propData.isPropFolded())
                {
                    newColor = Color.black;
                }

                drawGenePropValue(g, geneCoor, propCoor, newColor);
                // Update measures
                propCoor += cubeWidth;
            }
            geneCoor += cubeHeight;
        }
    }

    /**
     * Draws a single row with the average value of each property
     */
    public void drawAverageRow(Graphics g)
    {
        // Draws one row at the top of the matrix area whose cells are the column means, colored by
        // the color range that the property's series names. The means of the drawn columns are
        // kept in averages for the tooltip; the array is rebuilt on every draw, so columns outside
        // the clip hold 0.
        Color newColor;

        int propNo, geneCoor, propCoor;

        if (FROM_PROP > MDVI.sizeProperties())
        {
            return;
        }

        geneCoor = upperGap;

        // iterate over columns (samples, properties)
        propCoor = sidedGap + FROM_PROP * cubeWidth;
        averages = new float[MDVI.sizeProperties()];
        for (propNo = FROM_PROP; propNo < TO_PROP; propNo++)
        {
            float[] stat;
            // compute average over genes
            stat = computePropertyPattern(propNo);
            averages[propNo] = stat[0];
            // determine color type
            SeriesData serData = MDVI.getPropertySeries(propNo);
            newColor = colTable.getColorByType(serData.getColorType()).getColor(stat[0]);

            drawGenePropValue(g, geneCoor, propCoor, newColor);

            // Update measures
            propCoor += cubeWidth;
        }
        geneCoor += cubeHeight;
    }

    /**
     * Draws a single cell
     */
    public void drawGenePropValue(Graphics g, int geneCoor, int propCoor, Color newColor)
    {
        // Fills one cell and outlines it in black. The outline is skipped when either side is a
        // single pixel, where it would cover the fill.
        g.setColor(newColor);
        g.fillRect(propCoor, geneCoor, cubeWidth, cubeHeight);

        g.setColor(Color.black);
        if (cubeWidth > 1 && cubeHeight > 1)
        {
            g.drawRect(propCoor, geneCoor, cubeWidth, cubeHeight);
        }
    }

    /**
     * Draw X and Y axis labels (genes, conditions)
     */
    protected void drawLabels(Graphics g)
    {
        // Draw horizontal (gene) labels
        initFont(g, heightZoomFactor);
        // Row labels are drawn only in heat map mode and only when a cell is at least 11 pixels
        // tall, so that text does not overlap; the same limit on cell width applies to property
        // labels.
        if (cubeHeight >= STD_CUBE_SIZE && drawRowLabelsFlag)
        {
            switch (viewMode)
            {
                case HEATMAP:
                    drawGeneLabels(g);
                    break;
            }
        }

        // Draw the vertical (condition) labels
        initFont(g, widthZoomFactor);
        if (cubeWidth >= STD_CUBE_SIZE && drawPropLabelsFlag)
        {
            // Property labels are drawn with the font turned a quarter turn, in one direction or
            // the other depending on reading direction, and rotateFont(g, 0) restores it before
            // the series titles are drawn.
            if (_drawPropLabelsTopToBottom)
            {
                rotateFont(g, 90);        // vertical labels
            }
            else
            {
                rotateFont(g, -90);        // vertical labels
            }
            drawPropLabels(g);
            rotateFont(g, 0);           // restore font
        }
        // Draw condition series
        if (drawSeriesLabelsFlag && drawPropLabelsFlag)
        {
            // Series titles sit above the property labels, so they are drawn only when property
            // labels are enabled as well.
            drawSeriesLabels(g);
        }
    }

    /**
     * Draw X axis labels: genes.
     *
     */
    public void drawGeneLabels(Graphics g)
    {
        // Row labels sit left of the first column and annotations right of the last. When the clip
        // shows only inner columns, starting past column 1 and ending before the last, there is
        // nothing to draw.
        if (FROM_PROP > 1 && TO_PROP < MDVI.sizeProperties())
        {
            return;
        }
        if (FROM_GENE > MDVI.sizeGenes())
        {
            return;
        }

        GeneData gene;
        Iterator<GeneData> geneIter;
        geneIter = MDVI.getGenes().listIterator(FROM_GENE);

        int geneNo = 0;
        for (geneNo = FROM_GENE; geneNo < TO_GENE; geneNo++)
        {
            gene = geneIter.next();

            drawGeneLabel(g, gene, geneNo);
        }

    }

    public void drawGeneLabel(Graphics g, GeneData gene, int geneNo)
    {
        // Get cluster name
        String rowName = gene.getName();
        // The cut keeps geneLabelLength + 1 characters; with sidedGap 120 that is 18 characters,
        // filling the 108-pixel strip at about six pixels each.
        if (rowName.length() > geneLabelLength)
        {
            rowName = rowName.substring(0, geneLabelLength + 1);
        }

        int geneIdNumber = gene.getOrderInd();
        // Display the row label
        boolean highlight = false;

        int x = sidedGap - geneLabelSpace;
        // The baseline is five pixels below the middle of the row. Highlight boxes are one cell
        // tall and end two pixels below the baseline.
        int y = upperGap + geneNo * cubeHeight + (cubeHeight / 2 + 5);

        // Per-gene colors are looked up by the gene's order index, not by the row number geneNo.
        // While they are set, no selection highlight is drawn at all, including behind the
        // annotation.
        if (_geneColors != null)
        {
            g.setColor(_geneColors[geneIdNumber]);
        }
        else
        {
            // Selection is checked by gene name through the data source.
            highlight = MDVI.isGeneSelected(gene.getName());
            if (highlight)
            {
                g.setColor(genesHighlightColor);
                g.fillRect(x - 2, y + 2 - cubeHeight, geneLabelSpace, cubeHeight);
                g.setColor(Color.BLACK);
            }
            else
            {
                g.setColor(Color.BLACK);
            }
        }
        initFont(g, heightZoomFactor);
        g.drawString(rowName, x, y);

        if (!drawRowAnnotsFlag)
        {
            return;
        }
        // display row annotation?
        String rowAnnot = gene.getAnnotation();
        if (rowAnnot == null)
        {
            return;
        }
        // Long annotations are cut to 27 characters plus an ellipsis, 30 in total, which matches
        // the cap used for annotEx.
        if (rowAnnot.length() > MAX_ROW_ANNOT_LEN)
        {
            rowAnnot = rowAnnot.substring(0, MAX_ROW_ANNOT_LEN - 3) + "...";
        }
        // Annotations start one cell width past the last column. The highlight box uses the width
        // of the widest annotation, so highlighted rows line up.
        int sideLimit = sidedGap + (1 + MDVI.sizeProperties()) * cubeWidth;
        if (highlight)
        {
            g.setColor(genesHighlightColor);
            g.fillRect(sideLimit - 2, y + 2 - cubeHeight, annotEx * 6, cubeHeight);
            g.setColor(Color.BLACK);
        }
        g.drawString(rowAnnot, sideLimit, y);
        g.setColor(Color.black);
    }

    /**
     * Draw Y axis labels: properties.
     *
     */
    public void drawPropLabels(Graphics g)
    {
        // Property labels sit above the first row, so a clip that starts below row 1 has none to
        // draw.
        if (FROM_GENE > 1)
        {
            return;
        }
        if (FROM_PROP > MDVI.sizeProperties())
        {
            return;
        }

        PropertyData prop;
        Iterator<PropertyData> propIter;
        propIter = MDVI.getProperties().listIterator(FROM_PROP);

        for (int propNo = FROM_PROP; propNo < TO_PROP; propNo++)
        {
            prop = propIter.next();

            drawPropLabel(g, prop, propNo);
        }

    }

    public void drawPropLabel(Graphics g, PropertyData prop, int propNo)
    {
        // Labels longer than propertyLength are cut to propertyLength - 1 characters; for example,
        // propertyLength 12 turns a 20-character annotation into 11.
        String colName = prop.getAnnotation();
        if (colName.length() > propertyLength)
        {
            colName = colName.substring(0, propertyLength - 1);
        }
        SeriesData propSeries = prop.getSeries();
        String serName = propSeries.getName();
        // The first color picked for a series name stays in the static map and is reused by every
        // viewer. A name shared by series with different order indexes therefore keeps the color
        // of whichever was labelled first.
        Color col = serToColorHash.get(serName);
        if (col == null)
        {
            col = getDistinctColor(propSeries.getOrderInd());
            serToColorHash.put(serName, col);
        }
        g.setColor(col);

        // Display the property label
        int v = g.getFontMetrics(getFont()).getHeight() - 6;
        // With the font rotated, x is the column centre plus two pixels and the text starts five
        // pixels above the matrix. In top-to-bottom mode the text starts three pixels from the top
        // of the panel, half a cell further left.
        int x = sidedGap + (propNo + 1) * cubeWidth - cubeWidth / 2 + 2;
        int y = upperGap - 5;
        if (_drawPropLabelsTopToBottom)
        {
            y = 3;
            x -= cubeWidth / 2;
        }
        g.drawString(colName, x, y);
    }

    /**
     * Stacks the label one character per line, ending five pixels above the matrix with the
     * earlier characters above it. Lines are spaced a font height minus six apart, and the text is
     * drawn in black.
     */
    public void drawPropLabelVertical(Graphics g, PropertyData prop, int propNo)
    {
        // Get col name
        String colName = prop.getAnnotation();
        if (colName.length() > propertyLength)
        {
            colName = colName.substring(0, propertyLength - 1);
        }
        SeriesData propSeries = prop.getSeries();
        g.setColor(getDistinctColor(propSeries.getOrderInd()));

        g.setColor(Color.BLACK);

        // Display the property label
        int v = getFontMetrics(getFont()).getHeight() - 6;

        for (int i = 0; i < colName.length(); i++)
        {
            // Example: a three-character label with v = 8 places its characters at upperGap - 21,
            // upperGap - 13 and upperGap - 5.
            g.drawString(colName.substring(i, i + 1), sidedGap + (propNo + 1) * cubeWidth - cubeWidth / 2 - 3, upperGap - 5 + i * v - (colName.length() - 1) * v);
        }
    }

    /**
     * Draw the series labels above the property labels.
     *
     */
    public void drawSeriesLabels(Graphics g)
    {
        // Treats each series' properties as consecutive columns in series order: shift counts the
        // columns of the series drawn so far and gives the next series' first column. Series with
        // no properties are skipped without moving shift. Nothing is drawn when cells are narrower
        // than half the title row gap, which is 5 pixels at the default gap of 11.
        Iterator<SeriesData> serIter;
        int shift = 0;	// shift in the number of expressions.;
        if (cubeWidth < verticalSeriesGap / 2)
        {
            return;	// too small to draw the label box.
        }
        serIter = MDVI.getSeries().iterator();
        while (serIter.hasNext())
        {
            SeriesData ser = serIter.next();
            if (ser.sizeProperties() == 0)
            {
                continue;
            }
            drawSerLabel(g, ser, shift);
            int len = ser.getNoOfProperties();
            shift += len;
        }
    }

    public void drawSerLabel(Graphics g, SeriesData ser, int shift)
    {
        // The title and a 2-pixel underline span the series' columns.
        int xStart = sidedGap + shift * cubeWidth;	// start pixel location for this series.
        int xEnd = sidedGap + (ser.getNoOfProperties() + shift) * cubeWidth;	// end pixel location for this series.
        String catName = ser.getName();
        if (catName.length() > MAX_SER_TITLE_LEN)
        {
            catName = catName.substring(0, MAX_SER_TITLE_LEN - 1);
        }
        int posShift; // starting x position of category name.
        // The centring offset is length / 4 in integer division times 11 pixels; a 10-character
        // title shifts 2 * 11 = 22 pixels left of the middle of its span at zoom 1.
        posShift = (int) (catName.length() / 4 * STD_CUBE_SIZE * widthZoomFactor);	// put in the middle

        g.setColor(getDistinctColor(ser.getOrderInd()));
        int pos = (xStart + xEnd) / 2;
        // Titles are staggered by order index over at most verticalSeriesLevels rows, or fewer
        // when there are fewer series. Example: order 7 with five levels and eight series lands on
        // row 7 % 5 = 2, at 2 * 11 + 15 = 37 pixels from the top.
        int ypos = (int) (heightZoomFactor * verticalSeriesGap * (ser.getOrderInd() % Math.min(verticalSeriesLevels, MDVI.getSeries().size())) + (int) (15f * heightZoomFactor));
        g.drawString(catName, pos - posShift, ypos);
        Graphics2D g2d = ((Graphics2D) g);
        g2d.setStroke(lineBasicStroke);
        g2d.drawLine(xStart, ypos + 5, xEnd, ypos + 5);
        g2d.setStroke(basicStroke);
        g.setColor(Color.black);
    }

    /**
     * Draws the input colors table
     */
    public void drawColorIndexes(Graphics g)
    {
        // Draws one legend for each color range that the data actually uses, stacked downward when
        // EAST and left to right when SOUTH.
        initFont(g, 1);
        int clutSize = 20;

        int posX = 0, posY = 0;
        // move downward
        if (colorScaleLoc == ColorScaleLocation.EAST)
        {
            // EAST starts just past the one-cell gap after the last column, pushed further right
            // beyond the annotations when they are drawn.
            posY = (int) (upperGap + 15f * heightZoomFactor);
            posX = (int) ((1 + MDVI.sizeProperties()) * cubeWidth + sidedGap + 15f * heightZoomFactor);
            if (drawRowAnnotsFlag)
            {
                posX += (int) ((annotEx * 6 + 10) * widthZoomFactor);
            }
        }
        else
        {
            posX = (int) (sidedGap + 5f * widthZoomFactor);
            switch (viewMode)
            {
                case HEATMAP:
                    // SOUTH starts below the body, whose height depends on the view mode: the rows
                    // of cells, the fixed pattern area or the single average row.
                    posY = (int) ((1 + MDVI.sizeGenes()) * cubeHeight + upperGap + 15f * heightZoomFactor);
                    break;
                case PATTERN:
                    posY = (int) (upperGap + DEFAULT_PATTERN_SPACE * heightZoomFactor + 30f);
                    break;
                case AVERAGEROW:
                    posY = (int) (2 * cubeHeight + upperGap + 15f * heightZoomFactor);
                    break;
            }
        }
        int noOfColors;
        int type;
        int blockHeight;
        blockHeight = clutSize;
        Iterator<ColorRange> col_enu = colTable.getAllColors().iterator();
        while (col_enu.hasNext())
        {
            ColorRange colRange = col_enu.next();

            type = colRange.getType();
            if (!MDVI.isColorTypeUsed(type))
            {
                continue;
            }
            // Gradient legends always show five swatches and discrete ones show one per label.
            // Each legend moves the position on by 20 pixels per swatch plus one extra swatch,
            // plus 20 more: 140 pixels for a gradient.
            noOfColors = 5;
            if (colRange instanceof DiscreteLevelsColorRange)
            {
                noOfColors = ((DiscreteLevelsColorRange) colRange).getLabels().length;
            }
            drawColorIndex(g, posX, posY, colRange);
            // leave distance to next color-table
            if (colorScaleLoc == ColorScaleLocation.EAST)
            {
                posY += blockHeight * (noOfColors + 1) + 20;
            }
            else
            {
                posX += blockHeight * (noOfColors + 1) + 20;
            }
        }
    }

    /**
     * Draws one legend at (posX, posY): 20-pixel swatches in a column, each labelled to its right,
     * plus a frame and the range name above.
     */
    public void drawColorIndex(Graphics g, int posX, int posY, ColorRange colRange)
    {
        initFont(g, 1);        // default (not zoomed) font sizes
        int clutSize = 20;
        int noOfColors = 5;
        if (colRange instanceof GradientColorRange)
        {
            GradientColorRange gradColor = (GradientColorRange) colRange;

            // Samples five evenly spaced values from the range and fills from the bottom swatch
            // upward, so the highest value is on top. Example: a range of -2 to 2 gives -2, -1, 0,
            // 1, 2 at swatch rows 4 down to 0. Arrows beside the top and bottom swatches mark the
            // direction.
            float rangeFrom = gradColor.getFrom();
            float rangeTo = gradColor.getTo();
            float range = rangeTo - rangeFrom;
            float val = rangeFrom;
            int i = noOfColors - 1;
            String value = "";
            while (i >= 0)
            {
                Color color = colRange.getColor(val);
                // we write the chosen value only once per each range
                if (value.length() == 0)
                {
                    // Non-negative values get a leading space in place of a minus sign, so the
                    // labels line up.
                    if (val >= 0)
                    {
                        value = value + " "; // pad in place of a minus sign
                    }
                    value += StringOps.floatToStr(val, dispDigitsAfterDots);
                }

                g.setColor(color);
                g.fillRect(posX + 1, posY + 1 + i * clutSize, clutSize - 1, clutSize);
                g.setColor(Color.black);
                g.drawString(value, posX + clutSize + 5, posY + clutSize + i * clutSize - 5);
                if (i == 0 && noOfColors > 2)
                {
                    drawVertArrow(g, posX + 4 * clutSize, posY, clutSize, true);
                }
                else if (i == noOfColors - 1 && noOfColors > 2)
                {
                    drawVertArrow(g, posX + 4 * clutSize, posY + i * clutSize, clutSize, false);
                }

                val += range / (noOfColors - 1);
                i--;
                value = "";
            }
        }
        else if (colRange instanceof CustomGradientColorRange)
        {
            CustomGradientColorRange gradColor = (CustomGradientColorRange) colRange;

            float[] ranges = gradColor.getRanges();

            // Only the first and last break points set the shown range; inner break points change
            // colors through getColor but not which values are sampled.
            float rangeFrom = ranges[0];
            float rangeTo = ranges[ranges.length - 1];
            float range = rangeTo - rangeFrom;
            float val = rangeFrom;
            int i = noOfColors - 1;
            String value = "";
            while (i >= 0)
            {
                Color color = colRange.getColor(val);
                // we write the chosen value only once per each range
                if (value.length() == 0)
                {
                    if (val >= 0)
                    {
                        value = value + " "; // pad in place of a minus sign
                    }
                    value += StringOps.floatToStr(val, dispDigitsAfterDots);
                }

                g.setColor(color);
                g.fillRect(posX + 1, posY + 1 + i * clutSize, clutSize - 1, clutSize);
                g.setColor(Color.black);
                g.drawString(value, posX + clutSize + 5, posY + clutSize + i * clutSize - 5);
                if (i == 0 && noOfColors > 2)
                {
                    drawVertArrow(g, posX + 4 * clutSize, posY, clutSize, true);
                }
                else if (i == noOfColors - 1 && noOfColors > 2)
                {
                    drawVertArrow(g, posX + 4 * clutSize, posY + i * clutSize, clutSize, false);
                }

                val += range / (noOfColors - 1);
                i--;
                value = "";
            }
        }
        else if (colRange instanceof DiscreteLevelsColorRange)
        {
            // Discrete levels are listed top to bottom in label order with their own colors. The
            // frame height follows the label count, and no arrows are drawn.
            DiscreteLevelsColorRange disColor = (DiscreteLevelsColorRange) colRange;
            noOfColors = disColor.getLabels().length;
            for (int i = 0; i < disColor.getLabels().length; i++)
            {
                Color color = disColor.getColors()[i];
                String label = disColor.getLabels()[i];

                g.setColor(color);
                g.fillRect(posX + 1, posY + 1 + i * clutSize, clutSize - 1, clutSize);
                g.setColor(Color.black);
                g.drawString(label, posX + clutSize + 5, posY + clutSize + i * clutSize - 5);
            }
        }
        g.setColor(Color.black);
        g.drawRect(posX, posY, clutSize, clutSize * noOfColors);
        g.drawString(colRange.getName(), posX, (int) (posY - 3f * heightZoomFactor));
    }

    /**
     * Draws a vertical line of length size, with a small arrow head at the top when up is true and
     * at the bottom otherwise.
     */
    protected void drawVertArrow(Graphics g, int xPos, int yPos, int size, boolean up)
    {
        g.drawLine(xPos, yPos, xPos, yPos + size);
        if (up)
        {
            g.drawLine(xPos, yPos, xPos - 2, yPos + 3);
            g.drawLine(xPos, yPos, xPos + 2, yPos + 3);
        }
        else
        {
            g.drawLine(xPos, yPos + size, xPos - 2, yPos + size - 3);
            g.drawLine(xPos, yPos + size, xPos + 2, yPos + size - 3);
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        // The width reserves one extra cell beyond the columns, plus the left margin and 10
        // pixels. Example: 20 properties at zoom 1 with sidedGap 120 give 11 * 21 + 120 + 10 =
        // 361. Annotations add six pixels per character, and an EAST legend adds 10 + 115 more.
        int width = (int) (widthZoomFactor * STD_CUBE_SIZE * (MDVI.sizeProperties() + 1) + sidedGap + 10f);
        if (drawRowAnnotsFlag)
        {
            width = (int) (width + annotEx * 6 * widthZoomFactor);
            if (colorScaleLoc == ColorScaleLocation.EAST)
            {
                width += 10;
            }
        }
        if (colorScaleLoc == ColorScaleLocation.EAST)
        {
            width += (int) (widthZoomFactor * 115f);
        }
        int height = 0;
        switch (viewMode)
        {
            case HEATMAP:
                // Each mode's height is its body height plus the top margin and 40 pixels; a SOUTH
                // legend adds 100 pixels times the zoom.
                height = (int) (heightZoomFactor * STD_CUBE_SIZE * MDVI.sizeGenes() + upperGap) + 40;
                break;
            case PATTERN:
                height = (int) (heightZoomFactor * DEFAULT_PATTERN_SPACE + upperGap) + 40;
                break;
            case AVERAGEROW:
                height = (int) (heightZoomFactor * STD_CUBE_SIZE + upperGap) + 40;
                break;
        }
        if (colorScaleLoc == ColorScaleLocation.SOUTH)
        {
            height += CSCALE_WIDTH * heightZoomFactor;
        }
        // The size never drops below the margins, even with no data.
        if (width < sidedGap)
        {
            width = sidedGap;
        }
        if (height < upperGap)
        {
            height = upperGap;
        }
        return new Dimension(width, height);
    }

    /**
     * Adds breaklines to a text in order to make it fit the preset frame
     */
    public static String makeToolTipLine(String text)
    {
        // Breaks the text into 80-character pieces joined by an HTML line-break tag and prefixes
        // an HTML marker, so Swing renders it as HTML. Example: 170 characters become lines of 80,
        // 80 and 10. Null stays null, which clears the tooltip.
        if (text == null)
        {
            return null;
        }
        final int len = 80;
        String  seg1 = "";
        String seg2 = text;

        while (seg2.length() > len)
        {
            seg1 += seg2.substring(0, len) + "<BR>";
            seg2 = seg2.substring(len);
        }
        return  "<HTML>"+seg1 + seg2;
    }

    /**
     * Updates the tool tip text for a given position
     */
    protected void updateToolTip(MouseEvent me)
    {
        // The tooltip is cleared and the cursor reset first, so any path that sets nothing leaves
        // no stale tip.
        String toolTipText = "";
        setToolTipText(null);

        setCursor(defaultCursor);
        float DposY, DposX;
        // Maps a pixel to an index by subtracting the margins and dividing by cell size. A cast
        // truncates toward zero, so negative fractions are first lowered by one. Without this, a
        // point just above or left of the matrix, such as -0.4, would map to index 0 and count as
        // a cell; it maps to -1 instead.
        DposY = (float) (me.getY() - upperGap) / (float) cubeHeight;
        DposX = (float) (me.getX() - sidedGap) / (float) cubeWidth;
        if (DposY < 0)
        {
            DposY += -1;
        }
        if (DposX < 0)
        {
            DposX += -1;
        }
        int posY = (int) DposY;
        int posX = (int) DposX;
        // test is mouse is above matrix
        if (posY < MDVI.sizeGenes() && posX < MDVI.sizeProperties())
        {
            // Both indexes in range means the pointer is over a cell; otherwise one of them is
            // negative and the margin tests below apply.
            if (posY >= 0 && posX >= 0)
            {
                // mouse is on matrix
                switch (viewMode)
                {
                    case HEATMAP:
                        {
                            // create tool tip
                            toolTipText = "(";
                            // Holding Shift shows annotations instead of names for the row and
                            // column.
                            if (me.isShiftDown())
                            {
                                toolTipText += MDVI.getGeneAnnotation(posY) + " , " + MDVI.getPropertyAnnotation(posX);
                            }
                            else
                            {

                                String geneName = MDVI.getGenes().get(posY).getName();

                                toolTipText += geneName + " , " + MDVI.getProperties().get(posX).getName();
                            }
                            String valStr = StringOps.floatToStr(MDVI.getValue(posY, posX), dispDigitsAfterDots);
                            toolTipText += ") = " + valStr;
                            // Add cell annotation to tool tip (if available)
                            String cellAnnot = MDVI.getCellAnnotation(posY, posX);
                            if (cellAnnot != null && !cellAnnot.equals(""))
                            {
                                toolTipText += " (" + cellAnnot + ")";
                            }
                        }
                        break;

                    case PATTERN:
                        toolTipText = MDVI.getPropertyAnnotation(posX);
                        break;
                    case AVERAGEROW:
                        // Reads the means that drawAverageRow saved on the last paint.
                        toolTipText = MDVI.getPropertyAnnotation(posX) + ": " + averages[posX];
                        break;
                }
                setToolTipText(makeToolTipLine(toolTipText));
                return;
            }
            // mouse is on gene annotation
            if (cubeHeight >= STD_CUBE_SIZE && isInGeneLimits(me.getX(), posY))
            {
                // The hand cursor over row labels needs both click switches on, while property and
                // series labels need only respondToMouseClick.
                if (respondToMouseClick && respondToMouseClickExternaly)
                {
                    setCursor(handCursor);
                }
                toolTipText = makeToolTipLine(MDVI.getGeneAnnotation(posY));
                setToolTipText(toolTipText);
                return;
            }
            // mouse is on property annotation
            if (cubeWidth >= STD_CUBE_SIZE && isInPropertyLimits(me.getY(), posX))
            {
                if (respondToMouseClick)
                {
                    setCursor(handCursor);
                }
                toolTipText = makeToolTipLine(MDVI.getPropertyAnnotation(posX));
                setToolTipText(toolTipText);
                return;
            }
            // mouse is on property series annotation?
            if (posX >= 0)
            {
                // A pointer above a column that misses both label bands is tested against the
                // title row of that column's series.
                SeriesData ser = MDVI.getPropertySeries(posX);
                int seriesNo = ser.getOrderInd();
                if (isInSeriesLimits(me.getY(), seriesNo))
                {
                    if (respondToMouseClick)
                    {
                        setCursor(handCursor);
                    }
                    String serName = ser.getName();
                    toolTipText = makeToolTipLine(serName);
                    setToolTipText(toolTipText);
                }
                return;
            }
        }
    }

    /**
     * Handles a mouse click on the matrix, the labels or the series titles.
     */
    protected void handleMousePressed(MouseEvent me)
    {
        // Clicks are ignored only when cells are under 11 pixels in both directions. The region
        // tests use the same index mapping as updateToolTip.
        if (cubeHeight < STD_CUBE_SIZE && cubeWidth < STD_CUBE_SIZE) // cells are too small to be clicked
        {
            return;
        }

        float DposY, DposX;
        DposY = (float) (me.getY() - upperGap) / (float) cubeHeight;
        DposX = (float) (me.getX() - sidedGap) / (float) cubeWidth;
        if (DposY < 0)
        {
            DposY += -1;
        }
        if (DposX < 0)
        {
            DposX += -1;
        }
        int posY = (int) DposY;
        int posX = (int) DposX;
        // test is mouse is above matrix
        if (posY < MDVI.sizeGenes() && posX < MDVI.sizeProperties())
        {
            if (posY >= 0 && posX >= 0)
            {
                // mouse is on matrix
                int action = 0;
                // Shift clicks to response branch
                if (me.isShiftDown())
                {
                    // Shift on a cell gives action id 1 instead of 0. The event source is a map
                    // carrying this panel and the clicked row and column indexes.
                    action = 1;
                }
                // A wait cursor is shown while processEvent runs, and it is restored after the
                // call returns.
                this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                HashMap<String, Object> params = new HashMap<String, Object>();

                params.put("panel", this);
                params.put("gene", new Integer(posY));
                params.put("prop", new Integer(posX));

                processEvent(new ActionEvent(params, action, "MATRIX"));
                setCursor(defaultCursor);
                return;
            }
            // mouse is on gene annotation
            if (cubeHeight >= STD_CUBE_SIZE && isInGeneLimits(me.getX(), posY))
            {
                this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // The event id carries the clicked row index.
                processEvent(new ActionEvent((Object) this, posY, "GENE"));
                setCursor(defaultCursor);
                return;
            }
            // mouse is on property annotation
            if (cubeWidth >= STD_CUBE_SIZE && isInPropertyLimits(me.getY(), posX))
            {
                this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // Check if shift was pressed
                if (me.isShiftDown())
                {
                    // Fire an event for the listeners
                    processEvent(new ActionEvent((Object) this, posX, "PROP"));
                }
                else
                {
                    // A plain click on a property label reorders the rows by that property through
                    // the data source, and the buffer is then redrawn to show the new order.
                    MDVI.sortGenesByProperty(posX);
                }

                setCursor(defaultCursor);
                doPaint();
                return;
            }
            // mouse is on property series annotation?
            if (posX >= 0)
            {
                SeriesData ser = MDVI.getPropertySeries(posX);
                int len = ser.getNoOfProperties();
                int pos = len / 2 - 1;
                int seriesNo = ser.getOrderInd();
                if (isInSeriesLimits(me.getY(), seriesNo))
                {
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    int clicks = me.getClickCount();
                    if (me.isShiftDown())
                    {
                        // Fire an event for the listeners
                        processEvent(new ActionEvent(this, ser.getOrderInd(), "SERIES"));
                    }
                    else
                    {
                        // A plain click on a series title only resizes the panel to its preferred
                        // size before the redraw.
                        setSize(getPreferredSize());
                    }
                    doPaint();
                    setCursor(defaultCursor);        // return to default cursor
                }
                return;
            }
        }
    }

    /**
     * True for x strictly inside the row label strip left of the matrix, which is between 12 and
     * 120 pixels at the defaults; a negative row index is rejected.
     */
    public boolean isInGeneLimits(int xCoor, int geneNo)
    {
        if (geneNo < 0)
        {
            return false;
        }
        if (xCoor > sidedGap - geneLabelSpace && xCoor < sidedGap)
        {
            return true;
        }
        return false;
    }

    /**
     * True for y strictly inside the property label band, from propertySpace above the matrix down
     * to five pixels above it: 75 to 145 with the defaults traced in paintModule.
     */
    public boolean isInPropertyLimits(int yCoor, int propNo)
    {
        if (!drawPropLabelsFlag)
        {
            return false;
        }
        if (propNo < 0)
        {
            return false;
        }
        if (yCoor < upperGap - 5 && yCoor > upperGap - propertySpace)
        {
            return true;
        }
        return false;
    }

    /**
     * Places the band for title row k = seriesNo % verticalSeriesLevels above the property labels,
     * with its lower edge k row gaps higher and a height of k row gaps. Example: upperGap 150,
     * propertySpace 75, gap 11 and k 2 give a bottom of 53, so y must lie strictly between 31 and
     * 53.
     */
    public boolean isInSeriesLimits(int yCoor, int seriesNo)
    {
        if (!drawSeriesLabelsFlag)
        {
            return false;
        }
        int bottom = upperGap - (verticalSeriesGap * (seriesNo % verticalSeriesLevels) + propertySpace);
        if (yCoor < bottom && yCoor > bottom - verticalSeriesGap * (seriesNo % verticalSeriesLevels))
        {
            return true;
        }
        return false;
    }

    @Override
    public void zoomIn()
    {

        // That means zoom in the y axis
        if (cubeHeight <= 25)
        {
            // Each axis grows by 1.5 only while its cell is at most 25 pixels, so repeated zooming
            // stops once a cell passes about 37 pixels; label space grows with the height.
            heightZoomFactor *= ZOOM_INC;
            propertySpace = (int) (propertySpace * ZOOM_INC);
        }
        if (cubeWidth <= 25)
        {
            widthZoomFactor *= ZOOM_INC;
        }

        // The cell stroke follows the smaller zoom. setSize applies the new preferred size to the
        // component before doPaint rebuilds the buffer at that size.
        basicStroke = new BasicStroke(Math.min(heightZoomFactor, widthZoomFactor));
        setSize(getPreferredSize());
        setVisible(true);
        doPaint();

    }

    public void zoomInV()
    {
        // That means zoom in the y axis
        if (cubeHeight <= 25)
        {
            heightZoomFactor *= ZOOM_INC;
            propertySpace = (int) (propertySpace * ZOOM_INC);
        }

        basicStroke = new BasicStroke(Math.min(heightZoomFactor, widthZoomFactor));
        setSize(getPreferredSize());
        setVisible(true);
        doPaint();
    }

    public void zoomInH()
    {
        // That means zoom in the x axis
        if (cubeWidth <= 25)
        {
            widthZoomFactor *= ZOOM_INC;
        }

        basicStroke = new BasicStroke(Math.min(heightZoomFactor, widthZoomFactor));
        setSize(getPreferredSize());
        setVisible(true);
        doPaint();
    }

    @Override
    public void zoomOut()
    {
        // make sure it doesn't get too small
        if (cubeHeight / ZOOM_INC < MIN_CUBE_HEIGHT || cubeWidth / ZOOM_INC < MIN_CUBE_WIDTH)
        {
            return;
        }

        if (cubeHeight >= MIN_CUBE_HEIGHT)
        {
            heightZoomFactor /= ZOOM_INC;
        }
        if (cubeWidth >= MIN_CUBE_WIDTH)
        {
            widthZoomFactor /= ZOOM_INC;
        }

        basicStroke = new BasicStroke(Math.min(heightZoomFactor, widthZoomFactor));
        lineBasicStroke = new BasicStroke(2 * Math.min(heightZoomFactor, widthZoomFactor));
        patternStroke = new BasicStroke(3 * Math.min(heightZoomFactor, widthZoomFactor));
        setSize(getPreferredSize());
        setVisible(true);
        doPaint();

    }

    public void zoomOutH()
    {
        // make sure it doesn't get too small
        if (cubeWidth / ZOOM_INC < MIN_CUBE_WIDTH)
        {
            return;
        }

        if (cubeWidth >= MIN_CUBE_WIDTH)
        {
            widthZoomFactor /= ZOOM_INC;
        }

        basicStroke = new BasicStroke(Math.min(heightZoomFactor, widthZoomFactor));
        lineBasicStroke = new BasicStroke(2 * Math.min(heightZoomFactor, widthZoomFactor));
        patternStroke = new BasicStroke(3 * Math.min(heightZoomFactor, widthZoomFactor));
        setSize(getPreferredSize());
        setVisible(true);
        doPaint();
    }

    public void zoomOutV()
    {
        // make sure it doesn't get too small
        if (cubeHeight / ZOOM_INC < MIN_CUBE_HEIGHT)
        {
            return;
        }

        if (cubeHeight >= MIN_CUBE_HEIGHT)
        {
            heightZoomFactor /= ZOOM_INC;
        }

        basicStroke = new BasicStroke(Math.min(heightZoomFactor, widthZoomFactor));
        lineBasicStroke = new BasicStroke(2 * Math.min(heightZoomFactor, widthZoomFactor));
        patternStroke = new BasicStroke(3 * Math.min(heightZoomFactor, widthZoomFactor));
        setSize(getPreferredSize());
        setVisible(true);
        doPaint();
    }

    @Override
    public void reset()
    {
        // Margins return to the defaults. setSidedGap and setUpperGap also overwrite those
        // defaults, so a gap set through them survives a reset.
        sidedGap = defaultSidedGap;
        upperGap = defaultUpperGap;
        widthZoomFactor = 1;
        heightZoomFactor = 1;
        basicStroke = new BasicStroke(1);
        lineBasicStroke = new BasicStroke(2);
        patternStroke = new BasicStroke(2);
        setSize(getPreferredSize());
        setVisible(true);
        doPaint();
    }

    @Override
    public void fitToFrame()
    {
        // Computes the unzoomed size the way getPreferredSize does at zoom 1, then sets each zoom
        // to the parent's size less 30 pixels divided by that size, separately per axis. Example:
        // a parent 800 pixels wide with a raw width of 361 gives a width zoom of 770 / 361, about
        // 2.13. The panel itself is not resized here.
        int width = father.getSize().width;
        int height = father.getSize().height;

        // A minimal rectangle size has to be computed here
        int rawWidth = STD_CUBE_SIZE * (MDVI.sizeProperties() + 1) + sidedGap + 10;
        if (drawRowAnnotsFlag)
        {
            rawWidth += annotEx * 6;
            if (colorScaleLoc == ColorScaleLocation.EAST)
            {
                rawWidth += 10;
            }
        }
        if (colorScaleLoc == ColorScaleLocation.EAST)
        {
            rawWidth += CSCALE_WIDTH + 15;
        }
        int rawHeight = 0;
        switch (viewMode)
        {
            case HEATMAP:
                rawHeight = STD_CUBE_SIZE * MDVI.sizeGenes() + upperGap + 40;
                break;
            case PATTERN:
                rawHeight = DEFAULT_PATTERN_SPACE + upperGap + 40;
                break;
            case AVERAGEROW:
                rawHeight = STD_CUBE_SIZE + upperGap + 40;
                break;
        }
        if (colorScaleLoc == ColorScaleLocation.SOUTH)
        {
            rawHeight += CSCALE_WIDTH;
        }
        widthZoomFactor = (float) (width - 30) / (float) rawWidth;
        heightZoomFactor = (float) (height - 30) / (float) rawHeight;
        doPaint();
    }

    /**
     * Changes the condition lengths
     *
     */
    public void changePropLen(boolean toEnlarge)
    {
        // The step is twice the smaller zoom, truncated: 2 at zoom 1, so each change moves
        // propertyLength by 2 and the top margin by 12 pixels. Below zoom 0.5 the step is 0 and
        // nothing changes, and growth stops before 40 characters. Because paintModule derives
        // label space from upperGap on each paint, the margin change is what lasts.
        int factor = (int) (2 * Math.min(widthZoomFactor, heightZoomFactor));
        if (toEnlarge)
        {
            // don't allow full surface coverage by condition labels
            if (propertyLength + factor >= MAX_PROP_LEN)
            {
                return;
            }
            propertyLength += factor;
            upperGap += factor * 6;
        }
        else
        {
            // don't allow too short length
            if (propertyLength <= factor)
            {
                return;
            }
            propertyLength -= factor;
            upperGap -= factor * 6;
        }
        propertySpace = (int) (propertyLength * 6 * heightZoomFactor);
        setSize(getPreferredSize());
        setVisible(true);
        doPaint();
    }

    public void setPropLen(int i)
    {
        propertyLength = i;
        doPaint();
    }

    protected Color getDistinctColor(int colorIndex)
    {
        // Cycles through a fixed palette using the index modulo 26, so series 0 and 26 share a
        // color; a negative index leaves a negative remainder and falls through to black.
        int i = colorIndex % 26;
        switch (i)
        {
            case 0:
                return new Color(0, 0, 160);	// dark blue
            case 1:
                return new Color(0, 113, 56);	// dark green
            case 2:
                return new Color(0, 255, 128);	// blue-green
            case 3:
                return new Color(0, 244, 244);	// cyan
            case 4:
                return new Color(0, 128, 255);	// light blue
            case 5:
                return new Color(255, 128, 255);	// purple pink
            case 6:
                return new Color(255, 0, 0);	// red
            case 7:
                return new Color(100, 130, 180);	// steel blue
            case 8:
                return new Color(100, 200, 0);	// green
            case 9:
                return new Color(155, 0, 155);	// purple
            case 10:
                return new Color(0, 128, 128);	// dark cyan
            case 11:
                return new Color(0, 64, 128);	// very dark blue
            case 12:
                return new Color(128, 128, 255);	// light purple-blue
            case 13:
                return new Color(200, 200, 0);	// yellowish
            case 14:
                return new Color(255, 0, 128);	// pink
            case 15:
                return new Color(128, 0, 0);	// dark red
            case 16:
                return new Color(0, 128, 0);	// green 1
            case 17:
                return new Color(128, 0, 64);	// pomegranate
            case 18:
                return new Color(0, 0, 255);	// blue
            case 19:
                return new Color(255, 128, 128);	// salmon
            case 20:
                return new Color(128, 0, 128);	// dark purple
            case 21:
                return new Color(136, 56, 56);	// brownish red
            case 22:
                return new Color(64, 0, 0);	// very dark red
            case 23:
                return new Color(0, 64, 0);	// green 2
            case 24:
                return new Color(64, 0, 128);	// blue-purple
            case 25:
                return new Color(128, 128, 0);	// dark yellow
            case 26:
                return new Color(64, 0, 64);	// dark purple 2
            default:
                return new Color(0, 0, 0);	// black

        }
    }

    public MDVInterface getMDVI()
    {
        return MDVI;
    }

    @Override
    public void printPicture()
    {
        BufferedImage thumbImage = this.getBufferedImage();
        // The rendered image is carried as the event source, with id 100 and the command print,
        // for listeners to handle.
        ActionEvent ae = new ActionEvent(thumbImage, 100, "print");
        processEvent(ae);
    }

    public void setViewMode(ViewMode viewMode)
    {
        this.viewMode = viewMode;
        doPaint();
    }

    public ViewMode getViewMode()
    {
        return viewMode;
    }

    public Dimension getCubeDim()
    {
        return (new Dimension(cubeWidth, cubeHeight));
    }

    public void setDrawCondLabelsFlag(boolean b)
    {
        // Also gates the series titles and the property-label hit test used by clicks and
        // tooltips.
        drawPropLabelsFlag = b;
        doPaint();
    }

    public void setDrawProbeLabelsFlag(boolean b)
    {
        drawRowLabelsFlag = b;
        doPaint();
    }

    public void setDrawSeriesLabelsFlag(boolean b)
    {
        drawSeriesLabelsFlag = b;
        doPaint();
    }

    public void setHeightZoomFactor(float i)
    {
        heightZoomFactor = i;
        doPaint();
    }

    public void setSidedGap(int i)
    {
        // The value also becomes what reset restores.
        sidedGap = i;
        defaultSidedGap = i;
        doPaint();
    }

    public void setUpperGap(int i)
    {
        upperGap = i;
        defaultUpperGap = i;
        doPaint();
    }

    public int getVerticalSeriesLevels()
    {
        return verticalSeriesLevels;
    }

    public void setVerticalSeriesLevels(int verticalSeriesLevels)
    {
        // Must stay at least 1, since title rows are chosen modulo this count.
        this.verticalSeriesLevels = verticalSeriesLevels;
        doPaint();
    }

    public void setWidthZoomFactor(float i)
    {
        widthZoomFactor = i;
        doPaint();
    }

    public void setEnableMouseClickResponse(boolean b)
    {
        // Affects only clicks and hand cursors; tooltips keep updating.
        this.respondToMouseClick = b;
    }

    public int getUpperGap()
    {
        return upperGap;
    }

    public void setColorScaleLoc(ColorScaleLocation loc)
    {
        this.colorScaleLoc = loc;
        doPaint();
    }

    public int getSidedGap()
    {
        return sidedGap;
    }

    public Dimension getMatrixPrefDim()
    {
        // Size of the cell area alone, without the margins or the extra cell column of
        // getPreferredSize; paintModule divides it back into cell sizes.
        int width = (int) (widthZoomFactor * STD_CUBE_SIZE * MDVI.sizeProperties());
        int height = 0;
        switch (viewMode)
        {
            case HEATMAP:
                height = (int) (heightZoomFactor * STD_CUBE_SIZE * MDVI.sizeGenes());
                break;
            case PATTERN:
                height = (int) (heightZoomFactor * DEFAULT_PATTERN_SPACE);
                break;
            case AVERAGEROW:
                height = (int) (heightZoomFactor * STD_CUBE_SIZE);
                break;
        }
        return new Dimension(width, height);
    }

    public float getHeightZoomFactor()
    {
        return heightZoomFactor;
    }

    public float getWidthZoomFactor()
    {
        return widthZoomFactor;
    }

    public void setDrawRowAnnotsFlag(boolean b)
    {
        this.drawRowAnnotsFlag = b;
        doPaint();
    }

    /**
     * Paint the cluster - use the image if caching enabled.
     */
    public void doPaint()
    {
        // The redraw that every setter uses. With caching, it re-renders the whole figure into the
        // offscreen image and then asks Swing to repaint, which copies the image to the screen.
        // Without caching, it only requests a repaint, and it does nothing while painting is
        // suppressed.
        if (suppressPainting)
        {
            return;
        }
        if (!caching)
        {
            repaint();
            return;
        }

        Dimension d = getPreferredSize();

        // Check if there is an existing image in the correct size
        if (offscreen == null || d.width != offscreensize.width || d.height != offscreensize.height)
        {
            // A new image is allocated only when the preferred size has changed, and the old
            // graphics is disposed before the new one replaces it.
            offscreen = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
            offscreensize = d;
            if (offgraphics != null)
            {
                offgraphics.dispose();
            }
            offgraphics = offscreen.getGraphics();
        }

        // Delete the current image
        offgraphics.setColor(getBackground());
        // The image is cleared first, so nothing from the previous frame remains in areas the new
        // frame leaves empty.
        offgraphics.fillRect(0, 0, d.width, d.height);
        // Paint into the image
        System.out.println("Painting expTable Matrix...");
        setBackground(Color.WHITE);
        super.paint(offgraphics);
        paintModule(offgraphics);
        // Repaint
        repaint();
    }

    /**
     * Set the number of digits shown after the decimal point
     */
    public void setDispDigitsAfterDots(int i)
    {
        dispDigitsAfterDots = i;
        doPaint();
    }

    /**
     * Whether the hand cursor is shown over the gene labels
     */
    public boolean isRespondToMouseClickExternaly()
    {
        return this.respondToMouseClickExternaly;
    }

    /**
     * Enable/disable the external control of the cursor icon
     */
    public void setRespondToMouseClickExternaly(boolean b)
    {
        this.respondToMouseClickExternaly = b;
    }

    // Suppress re-painting to optimize running time
    public boolean isSuppressPainting()
    {
        return this.suppressPainting;
    }

    /**
     * Enable/disable the display of all changes
     */
    public void setSuppressPainting(boolean b)
    {
        // Turning suppression off redraws once so that changes made in the meantime appear;
        // turning it on keeps the current image.
        this.suppressPainting = b;
        if (b == false)
        {
            doPaint();
        }
    }

    /**
     * Return color to be used when gene is marked
     */
    public Color getGenesHighlightColor()
    {
        return this.genesHighlightColor;
    }

    /**
     * Set the color to be used when gene is highlighted
     */
    public void setGenesHighlightColor(Color inColor)
    {
        this.genesHighlightColor = inColor;
    }

    /**
     * For external use: saving to a png file. All other
     * arguments are currently dummies.
     */
    public void savePNGExternal(String inFileName, int scale, int minX, int minY, int maxX, int maxY) throws IOException
    {
        // Paint into the image
        Dimension pref = getPreferredSize();
        // Renders a fresh frame at the preferred size into its own image, leaving the display
        // buffer untouched, and writes it as PNG; write failures surface as IOException.
        BufferedImage image = new BufferedImage(pref.width, pref.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) image.getGraphics();
        setBackground(Color.WHITE);
        g.fillRect(0, 0, pref.width, pref.height);
        super.paint(g);
        paintModule(g);
        image.flush();
        ImageIO.write(image, "png", new File(inFileName));
        image.flush();

    }

    public float getPatternScale()
    {
        return patternScale;
    }

    public float getPatternShift()
    {
        return patternShift;
    }

    /**
     * The pattern parameters
     */
    public void setPatternParameters(float patternRatio, float patternShift)
    {
        // Does not redraw; call doPaint afterwards for the new scale and shift to show.
        this.patternScale = patternRatio;
        this.patternShift = patternShift;
    }

    public int getVerticalSeriesGap()
    {
        return verticalSeriesGap;
    }

    public void setVerticalSeriesGap(int verticalSeriesGap)
    {
        // Does not redraw; the new gap takes effect from the next paint.
        this.verticalSeriesGap = verticalSeriesGap;
    }

    public static void clearSerColorHash()
    {
        serToColorHash.clear();
    }

    public void setDrawPropLabelsTopToBottom(boolean propLabelsTopToBottom)
    {
        // Does not redraw; the reading direction takes effect from the next paint.
        this._drawPropLabelsTopToBottom = propLabelsTopToBottom;
    }

    public OrderedHash<String, Color> getSersColorTable()
    {
        // Builds an insertion-ordered map from each series name to the color drawSerLabel uses for
        // it, in series order. Series with no properties are skipped, and only the first of any
        // repeated name is kept.
        OrderedHash<String, Color> res = new OrderedHash<String, Color>();
        Iterator<SeriesData> serIter = MDVI.getSeries().iterator();
        while (serIter.hasNext())
        {
            SeriesData ser = serIter.next();
            if (ser.sizeProperties() == 0)
            {
                continue;
            }
            // see if the series was not added by one of its properties
            String serName = ser.getName();
            if (res.containsKey(serName))
            {
                continue;
            }
            Color c = getDistinctColor(ser.getOrderInd());
            res.put(serName, c);
        }
        return res;
    }
}
