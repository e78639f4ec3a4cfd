/*
 * Renders a scrollable preview of the first lines of a delimited expression file and colours each
 * cell by its role: data, detection call, probe ID, gene symbol, condition header, disregarded or
 * error. A colour legend sits below the table. adjustForData stores the raw lines and layout
 * settings in the panel's fields. The inner table model then splits lines on demand, and the inner
 * renderer reads the same fields to choose colours. Row and column settings are 1-based and are
 * compared against the table's 0-based indices plus one; values that fail validation come back as
 * text starting with "Error:", which the renderer paints red.
 */
package edu.mitetix.compbio.gui.dialog;

import edu.mitetix.compbio.gui.display.ColorScale;
import edu.mitetix.compbio.util.StringOps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.AbstractList;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * A preview panel for expression data.
 */
public class ExpressionPreviewPanel extends JPanel{
    private final static Color DATA_CELL_COLOR = Color.ORANGE;
    private final static Color DETECTION_CELL_COLOR = Color.cyan;
    private final static Color DEAD_CELL_COLOR = Color.GRAY;
    private final static Color PROBE_ID_CELL_COLOR = Color.YELLOW;
    private final static Color COND_CELL_COLOR = Color.PINK;
    private final static Color GENE_SYMBOL_CELL_COLOR = Color.LIGHT_GRAY;
    private final static Color ERROR_CELL_COLOR = Color.RED;

    /**
     * Positions below are 1-based. _headerRow also serves as a 1-based index into the raw line
     * vector, so it must be at least 1 once data is set.
     */
    private int _probeIdCol = 1;
    private int _firstDataCol = 3;
    private int _firstDataRow = 2;
    private int _geneSymbolCol = 2;
    private String _delim = "\t";
    /** Indices (0-based) of the columns that should not be included and drawn. */
    private int[] _forbiddenCols;
    /** Indices of the condition columns that contain detection calls. */
    private int[] _legalConds;
    private boolean _isDetectionCalls;
    private int _headerRow = 0;
    private float _floorVal;
    /**
     * NaN means no estimate, so unparseable values that are listed as missing indicators show as
     * "<NA>" instead of a number.
     */
    private float _missingValEst = Float.NaN;
    private boolean _useFlooring = false;
    /**
     * Strings that count as missing values; when null, every unparseable data value is flagged as
     * an error.
     */
    private AbstractList _missingValueIndicators;
    private MyTableModel _tableModel;
    private JTable _tblExp;


    public ExpressionPreviewPanel() {
        initComponents();
    }

    /**
     * Stores the settings, recomputes the disregarded columns and points the model at the new
     * lines. The header row and delimiter must be stored before updateForbiddenCols runs, because
     * it splits the header line with them.
     */
    public void adjustForData(Vector data, AbstractList inMissingValIndicators, int probeIdCol, int geneSymboCol,
                              int firstDataCol, int firstDataRow, String delim, int headerRow, String[] forbiddenColNames,
                              boolean isDetectionCalls,
                              int[] legalCondsIndices, boolean success, float floorVal, boolean useFlooring, float missingValEst) {
        _firstDataCol = firstDataCol;
        _firstDataRow = firstDataRow;
        _floorVal = floorVal;
        _useFlooring = useFlooring;
        _probeIdCol = probeIdCol;
        _geneSymbolCol = geneSymboCol;
        _delim = delim;
        _headerRow = headerRow;
        _missingValueIndicators = inMissingValIndicators;
        _missingValEst = missingValEst;
        updateForbiddenCols(forbiddenColNames, data);
        _legalConds = legalCondsIndices;
        _isDetectionCalls = isDetectionCalls;
        _tableModel.adjustForRawData(data);
        // MyTableModel fires no change events, and JTable ignores setModel with the instance it
        // already holds. A throwaway model is swapped in first so the table rebuilds its columns
        // from the new data.
        _tblExp.setModel(new DefaultTableModel());
        _tblExp.setModel(_tableModel);
        _tblExp.updateUI();
        updateUI();
    }

    /**
     * Marks a column as disregarded when its header text contains any non-empty forbidden name as
     * a substring; the name "Call", for example, matches both "Call" and "Detection Call". Indices
     * are 0-based positions in the split header line.
     */
    private void updateForbiddenCols(String[] forbiddenColNames, Vector data) {
        Vector forbidden = new Vector();
        String[] headerRow = StringOps.split((String)data.get( _headerRow - 1) , _delim);
        for (int i = 0; i < headerRow.length; i++) {
            boolean legal = true;
            for (int j = 0; j < forbiddenColNames.length; j++) {
                if (!forbiddenColNames[j].equals("")
                        && headerRow[i].indexOf(forbiddenColNames[j]) >= 0)
                    legal = false;
            }
            if (!legal)
                forbidden.add(new Integer(i));
        }
        // Copies the boxed indices into a plain array for isColIncluded to scan.
        _forbiddenCols = new int[forbidden.size()];
        for (int i = 0; i < _forbiddenCols.length; i++) {
            _forbiddenCols[i] = ((Integer)forbidden.get(i)).intValue();
        }
    }



    /**
     * Builds the read-only table in a fixed 550 by 150 scroll pane and adds the legend below it.
     */
    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        _tableModel = new MyTableModel();
        _tblExp = new JTable(_tableModel);
        _tblExp.setEnabled(false);
        _tblExp.setAutoscrolls(true);
        _tblExp.setDefaultRenderer(String.class, new MyCellRenderer());
        JScrollPane _jspExp = new JScrollPane(_tblExp);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(_jspExp);
        Dimension dim = new Dimension(550,150);
        _jspExp.setMinimumSize(dim);
        _jspExp.setMaximumSize(dim);
        _jspExp.setPreferredSize(dim);
        // Colours and labels are paired by position, so the two arrays must stay in the same
        // order.
        Color[] colors = new Color[] {DATA_CELL_COLOR, DETECTION_CELL_COLOR, DEAD_CELL_COLOR, PROBE_ID_CELL_COLOR, GENE_SYMBOL_CELL_COLOR, COND_CELL_COLOR, ERROR_CELL_COLOR};
        String[] labels = new String[] {"Data", "Detection Call", "Disregarded", "Probe ID", "Gene Symbol", "Condition name", "Error"};
        ColorScale cScale = (ColorScale) add(new ColorScale(colors, labels, "", "", 2));
        cScale.setBackground(getBackground());
    }

    /**
     * Linear scan of the disregarded indices; when none are set, every column counts as included.
     */
    private boolean isColIncluded(int colNum) {
        if(_forbiddenCols == null)
            return true;
        if (_forbiddenCols.length == 0 ) {
            return true;
        }
        boolean res = true;
        for(int i = 0; i < _forbiddenCols.length; i++) {
            if(colNum == _forbiddenCols[i])
                res = false;
        }
        return res;
    }

    // colNum is a zero-based table column index
    private boolean isColDetection(int colNum) {
        // Entries in _legalConds are offset by one from table columns, so an entry of 2 matches
        // table column 3.
        for(int i= 0; i < _legalConds.length; i++) {
            if(colNum == _legalConds[i] + 1)
                return true;
        }
        return false;
    }

    /**
     * Chooses a background per cell from its value and position. The branches are tried in order
     * and the first match wins; a cell matching none stays grey.
     */
    private class MyCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp =
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Color cell_col = DEAD_CELL_COLOR;
            // Error text produced by getValueAt takes priority over every positional colour.
            if (value != null && value.toString().startsWith("Error:"))
                cell_col = ERROR_CELL_COLOR;
            else if (_isDetectionCalls && isColDetection(column) && (row + 1) >= _firstDataRow )
                cell_col = DETECTION_CELL_COLOR;
            else if ((row + 1) >= _firstDataRow && (column + 1) >= _firstDataCol && column < _tableModel.getColumnCount() ) {
                if (isColIncluded(column))
                  cell_col = DATA_CELL_COLOR;
            }
            else if (column + 1 == _probeIdCol && (row + 1) >=  _firstDataRow )
                cell_col = PROBE_ID_CELL_COLOR;
            else if (column + 1 == _geneSymbolCol && (row + 1) >=  _firstDataRow )
                cell_col = GENE_SYMBOL_CELL_COLOR;
            else if ((column + 1) >= _firstDataCol  && column < _tableModel.getColumnCount() && row == _headerRow - 1 && isColIncluded(column)  && (!_isDetectionCalls || !isColDetection(column)))
                cell_col = COND_CELL_COLOR;

            comp.setBackground(cell_col);
            return comp;
        }
    }

    /**
     * Read-only model over the raw lines that splits a line again on each cell request. It keeps
     * no listeners and never notifies the table of changes.
     */
    private class MyTableModel implements TableModel {
        Vector _raw = null;

        public void adjustForRawData(Vector raw) {
            _raw = raw;
        }

        public int getColumnCount() {
            // Without data, or when the header line is not a String, five empty columns are shown;
            // otherwise the header's field count is used, capped at eight.
            if (_raw == null || !(_raw.get(_headerRow - 1) instanceof String) )
                return 5;
            String[] headers = StringOps.split( (String)_raw.get( _headerRow - 1 ), _delim);
            if (headers.length > 8)
                return 8;
            return headers.length;
        }

        public int getRowCount() {
            if (_raw == null)
                return 0;
            // The preview shows at most 30 raw lines.
            if (_raw.size() > 30)
                return  30;
            return _raw.size();
        }

        public Object getValueAt(int row, int col) {
            if (_raw == null)
                return null;
            if (row > _raw.size())
                return null;
            if (!(_raw.get(row) instanceof String))
                return null;
            String[] line = StringOps.split( (String)_raw.get(row), _delim);
            // Short lines yield null for their missing cells.
            if (col >= line.length)
                return null;
            String res = line[col];
            // Validation applies only to included cells at or beyond the first data row and
            // column; everything else is shown as raw text.
            if (isColIncluded(col) && col >= _firstDataCol - 1 && row >= _firstDataRow - 1) {
                if (_isDetectionCalls && isColDetection(col)){
                    // A detection call must be P, M or A, in any letter case.
                    if (res.compareToIgnoreCase("P") == 0 || res.compareToIgnoreCase("M") == 0 || res.compareToIgnoreCase("A") == 0)
                        return res;
                    return  "Error: " + line[col];
                }
                else if (_useFlooring) { // Not detection calls
                    try {
                        float val = Float.parseFloat(line[col]);
                        if ( val < _floorVal )
                            res = _floorVal + "";
                    }
                    catch (NumberFormatException nfe){
                        // Unparseable text is an error unless it is a listed missing-value
                        // indicator. In that case the missing-value estimate is shown, or "<NA>"
                        // when the estimate is NaN.
                        if (line[col] != null && (_missingValueIndicators == null || !_missingValueIndicators.contains(line[col])))
                            return "Error: " + line[col];
                        else if (!Float.isNaN(_missingValEst))
                            return new Float(_missingValEst);
                        else
                            return "<NA>";
                    }
                }
            }
            return res;
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public Class getColumnClass(int columnIndex) {
            return String.class;
        }

        public void setValueAt(Object value, int row, int column) {
        }

        public String getColumnName(int column) {
            // Headers show 1-based column numbers, matching the 1-based column settings.
            return (column + 1) + "";
        }

        /**
         * Listeners are dropped, which is why adjustForData swaps models to refresh the table.
         */
        public void addTableModelListener(TableModelListener listener) {
        }

        public void removeTableModelListener(TableModelListener listener) {
        }


    }
}
