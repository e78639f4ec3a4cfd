/*
 * Fills one reusable PropertiesList with seven labelled values of an SGDGeneEntry and notifies
 * ChangeListeners each time it is filled for a different gene. adjustForObject updates the
 * properties in the same list object, so anyone holding the result of getPropertiesList sees the
 * new gene. The change source is created only when the first listener is added.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.util.property.PropertiesList;
import edu.mitetix.compbio.med.util.property.PropertiesListBuilder;
import edu.mitetix.compbio.med.util.property.Property;

import java.util.Arrays;

/**
 * Builds the PropertiesList shown for one SGDGeneEntry at a time and notifies listeners when it
 * changes.
 */
public class SGDGenePropertiesListBuilder implements PropertiesListBuilder
{
	/**
	 * These labels are the keys given to updateProperty and also the entries of the display order
	 * set in the constructor.
	 */
	private static final String PROPERTY_ORF = "ORF:";
	private static final String PROPERTY_NAME = "Name:";
	private static final String PROPERTY_ALIASES = "Aliases:";
	private static final String PROPERTY_DESCRIPTION = "Description:";
	private static final String PROPERTY_PRODUCT = "Product:";
	private static final String PROPERTY_PHENOTYPE = "Phenotype:";
	private static final String PROPERTY_CHROMOSOME = "Chromosome:";

	private SGDGeneEntry _currentGene;
	private PropertiesList _propertiesList;
	private ChangeSourceImpl _csImpl;

   public SGDGenePropertiesListBuilder()
   {
       _currentGene = null;
       _propertiesList = new PropertiesList();
       _csImpl = null;
       _propertiesList.setPropertiesOrder(Arrays.asList(new String[] {PROPERTY_ORF, PROPERTY_NAME,
               PROPERTY_ALIASES, PROPERTY_DESCRIPTION, PROPERTY_PRODUCT, PROPERTY_PHENOTYPE, PROPERTY_CHROMOSOME}));
   }

   public void adjustForObject(Object o)
   {
	   // Any other type, null included, throws before any state changes.
	   if (!(o instanceof SGDGeneEntry))
	      throw new IllegalArgumentException("Unsupported object");

	   SGDGeneEntry r = (SGDGeneEntry) o;
	   // SGDGeneEntry does not override equals, so this is an identity check: asking again for the
	   // same entry neither refills the list nor fires an event. The first call always proceeds,
	   // because equals(null) is false.
	   if (r.equals(_currentGene))
          return;
       _currentGene = r;
       _propertiesList.setHeader("Gene " + r.getName());
       _propertiesList.updateProperty(new Property(PROPERTY_ORF, r.getIdentifier()));
       _propertiesList.updateProperty(new Property(PROPERTY_NAME, r.getName()));
       StringBuffer aliases = new StringBuffer();
       // Joins the aliases with commas and no spaces, so aliases X and Y give "X,Y" and no aliases
       // give "".
       for (Object alias : r.getAliases())
          aliases.append(aliases.length() == 0 ? "" : ",").append(alias);
       _propertiesList.updateProperty(new Property(PROPERTY_ALIASES, aliases.toString()));
       _propertiesList.updateProperty(new Property(PROPERTY_DESCRIPTION, r.getDescription()));
       _propertiesList.updateProperty(new Property(PROPERTY_PRODUCT, r.getProduct()));
       _propertiesList.updateProperty(new Property(PROPERTY_PHENOTYPE, r.getPhenotype()));
       // The chromosome stays null until a features table sets it, and is shown as empty text
       // until then.
       _propertiesList.updateProperty(new Property(PROPERTY_CHROMOSOME, r.getChromosome() == null ? "" : r.getChromosome()));

       // Events are fired only if a listener was ever added; removing every listener still keeps
       // the source.
       if (_csImpl!=null)
          _csImpl.fireChangeEvent(new ChangeEvent(this));
   }

   public PropertiesList getPropertiesList() {return _propertiesList;}

   public void addChangeListener(ChangeListener cl)
   {
      if (_csImpl==null) _csImpl = new ChangeSourceImpl();

      _csImpl.addChangeListener(cl);
   }

   public void removeChangeListener(ChangeListener cl)
   {
      if (_csImpl!=null) _csImpl.removeChangeListener(cl);
   }
}
