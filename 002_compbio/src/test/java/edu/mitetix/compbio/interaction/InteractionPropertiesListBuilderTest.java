package edu.mitetix.compbio.interaction;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class InteractionPropertiesListBuilderTest {

	/**
	 * A row hidden before any interaction is shown stays hidden once one is shown, and a row hidden
	 * while shown leaves the list; the other row stays.
	 */
	@Test
	public void hiddenSourceRowsAreNotShown() {
		Interaction e = new Interaction("A-B", new Interactor("A"), new Interactor("B"), false);
		e.addSource(new InteractionSource("s1", "1", InteractionType.PROTEIN_PROTEIN, "", "", "", "-"), "1");
		e.addSource(new InteractionSource("s2", "2", InteractionType.PROTEIN_DNA, "", "", "", "-"), "2");
		InteractionPropertiesListBuilder builder = new InteractionPropertiesListBuilder();
		builder.setPropertyVisible("Source1", false);
		builder.adjustForObject(e);
		assertNull(builder.getPropertiesList().getProperty("Source1"));
		assertNotNull(builder.getPropertiesList().getProperty("Source2"));
		builder.setPropertyVisible("Source2", false);
		assertNull(builder.getPropertiesList().getProperty("Source2"));
	}
}
