package edu.mitetix.compbio.gui.display;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel for editing color thresholds: one text field with the threshold value and one button
 * showing its color per threshold. Pressing enter in a field or choosing a new color with a
 * button sends an action event, whose source is this panel, to the listeners. They then read
 * the thresholds with getValues and getColors.
 */
public class ColorThresholdsPanel extends JPanel {

	private AbstractList<Float> _values = new ArrayList<Float>();
	private AbstractList<Color> _colors = new ArrayList<Color>();
	private AbstractList<JTextField> _txts = new ArrayList<JTextField>();
	private AbstractList<JButton> _buttons = new ArrayList<JButton>();

	private Set<ActionListener> _listeners = new HashSet<ActionListener>();

	/**
	 * Value k is shown with color k; both lists must be of the same length.
	 */
	public ColorThresholdsPanel(AbstractList<Float> values, AbstractList<Color> colors) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		setOpaque(false);
		_values.addAll(values);
		_colors.addAll(colors);
		initComponents();
	}

	private void initComponents() {
		for (int k = 0; k < _values.size(); k++) {
			final int ind = k;
			final JTextField txt = new JTextField(String.valueOf(_values.get(k)), 4);
			txt.setToolTipText("Threshold " + (k + 1));
			txt.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						_values.set(ind, Float.parseFloat(txt.getText().trim()));
					} catch (NumberFormatException exp) {
						JOptionPane.showMessageDialog(ColorThresholdsPanel.this, "Illegal threshold value " + txt.getText());
						txt.setText(String.valueOf(_values.get(ind)));
						return;
					}
					fireActionEvent();
				}
			});
			_txts.add(txt);
			add(txt);

			final JButton btn = new JButton("  ");
			btn.setBackground(_colors.get(k));
			btn.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			btn.setToolTipText("Select the color of threshold " + (k + 1));
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Color col = JColorChooser.showDialog(ColorThresholdsPanel.this, "Threshold color", _colors.get(ind));
					// Cancelling the chooser keeps the old color and sends no event.
					if (col == null) {
						return;
					}
					_colors.set(ind, col);
					btn.setBackground(col);
					fireActionEvent();
				}
			});
			_buttons.add(btn);
			add(btn);
		}
	}

	/**
	 * The current thresholds. Text typed in a field counts once enter was pressed in it.
	 */
	public AbstractList<Float> getValues() {
		return new ArrayList<Float>(_values);
	}

	public AbstractList<Color> getColors() {
		return new ArrayList<Color>(_colors);
	}

	/**
	 * Replaces the shown thresholds without notifying the listeners. Extra values beyond the
	 * number of fields are ignored.
	 */
	public void setValues(float[] values) {
		for (int k = 0; k < values.length && k < _txts.size(); k++) {
			_values.set(k, values[k]);
			_txts.get(k).setText(String.valueOf(values[k]));
		}
	}

	public void addActionListener(ActionListener listener) {
		_listeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		_listeners.remove(listener);
	}

	protected void fireActionEvent() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Thresholds changed");
		for (ActionListener l : _listeners) {
			l.actionPerformed(e);
		}
	}
}
