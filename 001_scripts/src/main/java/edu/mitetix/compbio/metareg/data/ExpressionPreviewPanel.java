/*
 * Previews the raw lines of an expression data file as a read-only table and colors each cell by
 * its role in the analysis. adjustForData stores the layout settings and computes which header
 * columns are excluded by name. It then hands the raw lines to the table model and reinstalls the
 * model and renderer. The model splits each line on the delimiter on every access and caps the
 * view at 30 rows and 8 columns. The renderer reads the same shared fields to choose a color, so
 * those fields must be set before the table repaints.
 */
package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.gui.display.ColorScale;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * This class represents a table which shows the first $n$ lines of the uploaded expression data file.
 * Included and disregarded columns are preview using colors.
 */
public class ExpressionPreviewPanel extends JPanel {

        private static final Color DATA_CELL_COLOR = Color.ORANGE;
        private static final Color DEAD_CELL_COLOR = Color.GRAY;
        private static final Color ORF_CELL_COLOR = Color.YELLOW;
        private static final Color COND_CELL_COLOR = Color.PINK;
        private static final Color ERROR_CELL_COLOR = Color.RED;

        /**
         * Row and column settings here are 1-based and are compared against the table's 0-based
         * indices plus one; getColumnCount checks _raw for null before using _headerRow, so its
         * initial 0 is never used as an index.
         */
        private int _orfCol = 1;
        private int _firstDataCol = 3;
        private int _firstDataRow = 2;
        private boolean _success = false;
        private String _delim = "\t";
        private int _headerRow = 0;
        /**
         * 0-based indices of header columns whose names contain a forbidden name; null until the
         * first adjustForData, which isColIncluded treats as every column included.
         */
        private int[] _forbiddenCols;
        /** Holds the expression data visual table. */
        private JTable _tblExp;
        private MyTableModel _tableModel;
        
        ExpressionPreviewPanel() {
                super();
                initComponents();
        }

        /** Adjusts the table preview to reflect given properties, including column names, used columns, etc. */
        void adjustForData(Vector data, int orfCol, int firstDataCol, int firstDataRow, String delim, int headerRow,
                                             String[] forbiddenColNames, boolean success) {
                _firstDataCol = firstDataCol;
                _firstDataRow = firstDataRow;
                _orfCol = orfCol;
                _success = success;
                _delim = delim;
                _headerRow = headerRow;
                // Forbidden columns are computed before the table is refreshed, so the renderer
                // sees the new set on the next paint.
                updateForbiddenCols(forbiddenColNames, data);
                _tableModel.adjustForRawData(data);
                // MyTableModel never notifies listeners, and JTable ignores setModel with the same
                // model, so swapping in an empty model and back forces the table to rebuild its
                // columns and rows.
                _tblExp.setModel(new DefaultTableModel());
                _tblExp.setModel(_tableModel);
                // The renderer is registered for String because getColumnClass reports String for
                // every column, so it colors all cells.
                _tblExp.setDefaultRenderer(String.class, new MyCellRenderer());
                _tblExp.updateUI();
                updateUI();
        }

        /** Updates the <code>_forbiddenCols</code> array: all the columns which should not be included in the analysis. */
        private void updateForbiddenCols(String[] forbiddenColNames, Vector data) {
                Vector forbidden = new Vector();
                // _headerRow is 1-based, so header row 1 reads data.get(0); the entry there must
                // be a String.
                String[] headerRow = split((String) data.get(_headerRow - 1), _delim);
                // For each of the given columns
                for (int i = 0; i < headerRow.length; ++i) {
                        // Search all given names
                        boolean legal = true;
                        for (int j = 0; j < forbiddenColNames.length; ++j) {
                                // Empty names are skipped because indexOf("") returns 0 and would
                                // forbid every column.
                                if (!forbiddenColNames[j].equals("")) {
                                        // Check if forbidden
                                        if (headerRow[i].indexOf(forbiddenColNames[j]) >= 0) {
                                                legal = false;
                                        }
                                }
                        }
                        if (!legal) {
                                forbidden.add(new Integer(i));
                        }
                }
                // Save as array
                _forbiddenCols = new int[forbidden.size()];
                for (int k = 0; k < _forbiddenCols.length; ++k) {
                        _forbiddenCols[k] = ((Integer)forbidden.get(k)).intValue();
                }
        }

        private void initComponents() {
        
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

                _tableModel = new MyTableModel();
                _tblExp = new JTable(_tableModel);
                _tblExp.setEnabled(false);
                _tblExp.setAutoscrolls(true);
                JScrollPane _jspExp = new JScrollPane(_tblExp);
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                add(_jspExp);
                // Setting the same size as minimum, maximum and preferred stops BoxLayout from
                // stretching or shrinking the scroll pane.
                Dimension dim = new Dimension(550, 150);
                _jspExp.setMinimumSize(dim);
                _jspExp.setMaximumSize(dim);
                _jspExp.setPreferredSize(dim);
                
                // Set color scale
                Color[] colors = {DATA_CELL_COLOR, DEAD_CELL_COLOR, ORF_CELL_COLOR, COND_CELL_COLOR, ERROR_CELL_COLOR};
                String[] labels = {"Data", "Disregarded", "Gene ID", "Condition name", "Error"};
                // add returns the component it was given, so the cast recovers the ColorScale to
                // match its background to this panel.
                ColorScale cScale = (ColorScale)add(new ColorScale(colors, labels, "", "", 2));
                cScale.updateBgColor(getBackground());

                _tblExp.setEnabled(false);
        }
		
		/** Returns <code>true</code> if the given column is not forbidden. */
		private boolean isColIncluded(int colNum) {
			if (_forbiddenCols == null) {
				return true;
			}
			boolean res = true;
			for (int i = 0; i < _forbiddenCols.length; ++i) {
				if (colNum == _forbiddenCols[i]) {
					res = false;
				}
			}
			return res;
		}

		/** Splits input string to a string array, using a user-specified delimiter. */
		private String[] split(String inStr, String inToken) {
				Vector resVec = new Vector();
				String suffix = inStr;
				int tokenPos = -1;
				// The delimiter is matched as a literal substring rather than a regex. Adjacent or
				// trailing delimiters keep empty fields, unlike String.split: "a\t\tb\t" gives
				// ["a", "", "b", ""].
				while ((tokenPos = suffix.indexOf(inToken)) >= 0) {
						String newBeed = suffix.substring(0, tokenPos);
						suffix = suffix.substring(tokenPos + inToken.length());
						resVec.add(newBeed);
				}
				resVec.add(suffix);
				String[] res = new String[resVec.size()];
				for (int i = 0; i < res.length; ++i) {
						res[i] = (String)resVec.get(i);
				}
				return res;
		}

		/** Represents the data table's model. */
		private class MyTableModel implements javax.swing.table.TableModel {
				Vector _raw = null;

				public void adjustForRawData(Vector raw) {
						_raw = raw;
				}

				public int getColumnCount() {
						// Five columns are shown when there is no data yet or the header entry is
						// not a String.
						if ((_raw == null) || (!(_raw.get(_headerRow - 1) instanceof String))) {
                            // Return a default number of columns
                            return 5;
						}
						// The column count comes from the header line only, so longer data rows
						// are cut off and shorter ones return null for the missing cells.
						String[] headers = split((String)_raw.get(_headerRow - 1), _delim);
                        // Don't show more than 8 columns
						if (headers.length > 8) {
								return 8;
						}
						return headers.length;
				}

				public int getRowCount() {
						if (_raw == null) {
								return 0;
						}
                        // Don't show more than 30 rows
						if (_raw.size() > 30) {
								return 30;
						}
						return _raw.size();
				}

				public Object getValueAt(int row, int col) {
						if (_raw == null) {
								return null;
						}
						if (row > _raw.size()) {
								return null;
						}
						if (!(_raw.get(row) instanceof String)) {
								return null;
						}
						// Each cell access splits its line again, which stays cheap under the 30
						// by 8 cap.
						String[] line = split((String)_raw.get(row), _delim);
						if (col >= line.length) {
								return null;
						}
						return line[col];
				}

				public boolean isCellEditable(int rowIndex, int columnIndex) {
						return false;
				}

				public Class getColumnClass(int columnIndex) {
						return String.class;
				}

				public void setValueAt(Object value, int rowIndex, int columnIndex) {
				}

								/** Displays the column number, starting column number is 1. */
				public String getColumnName(int columnIndex) {
						return String.valueOf(columnIndex + 1);
				}

				/**
				 * Listeners are dropped, so this model never fires change events; adjustForData
				 * compensates by swapping models.
				 */
				public void addTableModelListener(TableModelListener listener) {
				}

				public void removeTableModelListener(TableModelListener listener) {
				}
		}

		/** Colors the table cells according to their role in the data. */
		private class MyCellRenderer extends DefaultTableCellRenderer {
				public MyCellRenderer() {
						super();
				}

				public Component getTableCellRendererComponent(JTable table, Object value,
												boolean isSelected, boolean hasFocus,
												int row, int column) {
						Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						// Cells that match no role stay gray, as do data and header cells in
						// forbidden columns.
						Color cell_col = DEAD_CELL_COLOR;
						// When loading failed, every cell turns red regardless of position.
						if (!_success) {
								cell_col = ERROR_CELL_COLOR;
						}
						// If data cell
						else if (((row + 1) >= _firstDataRow) &&
								 ((column + 1) >= _firstDataCol) &&
								 (column < _tableModel.getColumnCount())) {
								if (isColIncluded(column)) {
									cell_col = DATA_CELL_COLOR;
								}
						}
						// If ORF cell
						else if (((column + 1) == _orfCol) &&
								 ((row + 1) >= _firstDataRow)) {
							cell_col = ORF_CELL_COLOR;
						}
						// If column name
						else if (((column + 1) >= _firstDataCol) &&
								 (column < _tableModel.getColumnCount()) &&
								 (row == (_headerRow - 1))) {
								if (isColIncluded(column)) {
									cell_col = COND_CELL_COLOR;
								}
						}
						// The background is set on every call because the renderer reuses one
						// component for all cells.
						comp.setBackground(cell_col);
						return comp;
				}
		}
	
	
}
