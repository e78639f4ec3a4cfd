// Stand-in for outside code that no registry serves: Caryoscope, the genome viewer component of
// Stanford's Caryoscope (edu.stanford.genomics.caryoscope). A plain renderer with only what the
// project uses.
package edu.stanford.genomics.caryoscope;

import edu.stanford.genomics.domain.AnnotatedGenome;
import edu.stanford.genomics.domain.Chromosome;
import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.GenomeAssay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Draws the chromosomes of the model's genome as horizontal bars, one row each, scaled to the
 * longest chromosome. The features that have a value in the visible dataset are drawn on their
 * chromosome in the paint the dataset paint scheme gives for that value.
 */
public class Caryoscope extends JComponent {
	private static final int MARGIN = 10;
	private static final int LABEL_WIDTH = 60;
	private static final int ROW_HEIGHT = 24;
	private static final int BAR_HEIGHT = 12;
	private static final Pattern TOOLTIP_KEY = Pattern.compile("\\$\\{([^}]*)\\}");

	private GenomeAssay _model = null;
	private Dataset _visibleDataset = null;
	private DatasetPaintScheme _paintScheme = null;
	private String _tooltipExpression = null;

	public Caryoscope() {
		setBackground(Color.white);
		setOpaque(true);
	}

	public GenomeAssay getModel() {
		return _model;
	}

	public void setModel(GenomeAssay model) {
		_model = model;
		revalidate();
		repaint();
	}

	public Dataset getVisibleDataset() {
		return _visibleDataset;
	}

	public void setVisibleDataset(Dataset dataset) {
		_visibleDataset = dataset;
		repaint();
	}

	public void setDatasetPaintScheme(DatasetPaintScheme paintScheme) {
		_paintScheme = paintScheme;
		repaint();
	}

	/**
	 * Sets the tooltip shown over a drawn feature. Each ${Name} in the expression is replaced by
	 * the feature's annotation of that name (empty when the feature has none).
	 */
	public void setFeatureTooltipExpression(String expression) {
		_tooltipExpression = expression;
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		// one row per chromosome and one for the name of the visible dataset
		int rows = getChromosomes().size() + 1;
		return new Dimension(600, 2 * MARGIN + rows * ROW_HEIGHT);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		List<? extends Chromosome> chroms = getChromosomes();
		long maxLength = getMaxLength(chroms);
		FontMetrics fm = g2.getFontMetrics();
		for (int row = 0; row < chroms.size(); row++) {
			Chromosome chrom = chroms.get(row);
			int barTop = getBarTop(row);
			g2.setColor(Color.black);
			g2.drawString(chrom.getName(), MARGIN, barTop + (BAR_HEIGHT + fm.getAscent()) / 2);
			int x0 = getX(0, maxLength);
			int x1 = getX(chrom.getLength(), maxLength);
			g2.setColor(new Color(235, 235, 235));
			g2.fillRect(x0, barTop, x1 - x0, BAR_HEIGHT);
			for (Feature feature : chrom.getFeatures()) {
				Double value = getValue(feature);
				if (value == null) continue;
				if (_paintScheme != null) {
					g2.setPaint(_paintScheme.getPaint(_model, feature.getFeatureType(), feature, _visibleDataset, value));
				} else {
					g2.setPaint(getForeground());
				}
				int fx0 = getX(feature.getStartPosition(), maxLength);
				int fx1 = getX(feature.getEndPosition(), maxLength);
				g2.fillRect(fx0, barTop, Math.max(1, fx1 - fx0), BAR_HEIGHT);
			}
			g2.setColor(Color.gray);
			g2.drawRect(x0, barTop, x1 - x0, BAR_HEIGHT);
		}
		if (_visibleDataset != null) {
			g2.setColor(Color.black);
			g2.drawString(_visibleDataset.getName(), MARGIN, getBarTop(chroms.size()) + BAR_HEIGHT);
		}
		g2.dispose();
	}

	/**
	 * The tooltip expression filled in for the drawn feature under the mouse, or none.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		if (_tooltipExpression == null) return null;
		List<? extends Chromosome> chroms = getChromosomes();
		int row = (event.getY() - MARGIN) / ROW_HEIGHT;
		if (event.getY() < MARGIN || row >= chroms.size()) return null;
		long maxLength = getMaxLength(chroms);
		// the last feature drawn at the point is the one on top
		Feature hit = null;
		for (Feature feature : chroms.get(row).getFeatures()) {
			if (getValue(feature) == null) continue;
			int fx0 = getX(feature.getStartPosition(), maxLength);
			int fx1 = Math.max(fx0 + 1, getX(feature.getEndPosition(), maxLength));
			if (event.getX() >= fx0 && event.getX() <= fx1) hit = feature;
		}
		if (hit == null) return null;
		Map annotations = hit.getAnnotations();
		Matcher m = TOOLTIP_KEY.matcher(_tooltipExpression);
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			Object value = annotations.get(m.group(1));
			m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(text);
		return text.toString();
	}

	private List<? extends Chromosome> getChromosomes() {
		if (_model == null || _model.getGenome() == null) return List.of();
		AnnotatedGenome genome = _model.getGenome();
		return genome.getChromosomes();
	}

	private Double getValue(Feature feature) {
		if (_visibleDataset == null) return null;
		return _visibleDataset.getValue(feature);
	}

	private long getMaxLength(List<? extends Chromosome> chroms) {
		long max = 1;
		for (Chromosome chrom : chroms) {
			max = Math.max(max, chrom.getLength());
		}
		return max;
	}

	private int getBarTop(int row) {
		return MARGIN + row * ROW_HEIGHT + (ROW_HEIGHT - BAR_HEIGHT) / 2;
	}

	private int getX(long position, long maxLength) {
		int left = MARGIN + LABEL_WIDTH;
		int width = Math.max(1, getWidth() - left - MARGIN);
		return left + (int) (position * (double) width / maxLength);
	}
}
