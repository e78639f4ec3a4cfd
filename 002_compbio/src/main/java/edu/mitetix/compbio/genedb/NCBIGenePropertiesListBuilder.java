/*
 * Builds a PropertiesList that shows the fields of one NCBIGeneEntry and notifies registered
 * listeners when the shown gene, the visible keys or the key order changes. adjustForObject picks
 * the gene and refills the list, setPropertyVisible hides or shows single keys, and
 * setPropertiesOrder moves keys to the front. The change source is created only when the first
 * listener is added, so events are skipped until then.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.util.property.PropertiesList;
import edu.mitetix.compbio.med.util.property.PropertiesListBuilder;
import edu.mitetix.compbio.med.util.property.Property;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NCBIGenePropertiesListBuilder implements PropertiesListBuilder
{
	
	/**
	 * Starts with seven keys; PROPERTY_ORF is not among them.
	 */
	private LinkedList _propertiesOrder;
	/**
	 * Keys hidden by the user; updatePropertiesList writes no value for them.
	 */
	private HashSet _invisibleProperties;
	private NCBIGeneEntry _currentGene;
	private PropertiesList _propertiesList;
	private ChangeSourceImpl _csImpl;
	   
   public NCBIGenePropertiesListBuilder()
   {
	   _propertiesOrder = new LinkedList();
	   _invisibleProperties = new HashSet();
       _currentGene = null;
       _propertiesList = new PropertiesList();
       _csImpl = null;
       
       _propertiesOrder.add(NCBIGeneEntry.PROPERTY_ID);
       _propertiesOrder.add(NCBIGeneEntry.PROPERTY_NAME);
       _propertiesOrder.add(NCBIGeneEntry.PROPERTY_ALIASES);
       _propertiesOrder.add(NCBIGeneEntry.PROPERTY_DESCRIPTION);
       _propertiesOrder.add(NCBIGeneEntry.PROPERTY_CHROMOSOME);
       _propertiesOrder.add(NCBIGeneEntry.PROPERTY_MAP);
       _propertiesOrder.add(NCBIGeneEntry.PROPERTY_LOCUS);
       
       _propertiesList.setPropertiesOrder(_propertiesOrder);
   }

   public void adjustForObject(Object o)
   {
	   // Any other object is rejected before any state changes.
	   if (!(o instanceof NCBIGeneEntry))
	      throw new IllegalArgumentException("Unsupported object");
	   
	   NCBIGeneEntry r = (NCBIGeneEntry) o;
	   
	   // NCBIGeneEntry does not override equals, so this tests identity: a different entry object
	   // for the same gene still rebuilds the list and fires an event.
	   if (r.equals(_currentGene))
       {
          // The PropertiesList for this gene has already been constructed.
          return;
       }
       _currentGene = r;
       updatePropertiesList();
       
       if (_csImpl!=null)
          _csImpl.fireChangeEvent(new ChangeEvent(this));
   }

   public PropertiesList getPropertiesList() {return _propertiesList;}

   public void setPropertyVisible(String key, boolean flag)
   {
      // Showing a key refills the whole list from the current gene, while hiding removes only that
      // key. A request that changes nothing fires no event.
      if (flag && _invisibleProperties.contains(key))
      {
         _invisibleProperties.remove(key);
         updatePropertiesList();

         if (_csImpl!=null)
            _csImpl.fireChangeEvent(new ChangeEvent(this));
      }
      else if (!flag && !_invisibleProperties.contains(key))
      {
    	  _invisibleProperties.add(key);
    	  _propertiesList.removeProperty(key);

         if (_csImpl!=null)
            _csImpl.fireChangeEvent(new ChangeEvent(this));
      }
   }

   public boolean isPropertyVisible(String key)
   {
      return !_invisibleProperties.contains(key);
   }

   
   /**
    * Listed keys move to the front in the given order and the rest keep their relative order.
    * Example: [Map:, Identifier:] gives Map:, Identifier:, Symbol:, Aliases:, Description:,
    * Chromosome:, Locus:. A key not yet present is added.
    */
   public void setPropertiesOrder(List orderedKeys)
   {
      Iterator i = orderedKeys.iterator();

      while (i.hasNext())
         _propertiesOrder.remove((String)i.next());
      _propertiesOrder.addAll(0, orderedKeys);

      _propertiesList.setPropertiesOrder(_propertiesOrder);

      if (_csImpl!=null)
         _csImpl.fireChangeEvent(new ChangeEvent(this));
   }
   
	private void updatePropertiesList()
	{
	   if (_currentGene==null) return;
	   // Values are updated in place, not cleared, so each visible key is overwritten with the new
	   // gene's value. The header uses getName, which gives the identifier for miscRNA genes.
	   _propertiesList.setHeader("Gene "+_currentGene.getName());


       if (!_invisibleProperties.contains(NCBIGeneEntry.PROPERTY_ID))
         _propertiesList.updateProperty(new Property(NCBIGeneEntry.PROPERTY_ID, _currentGene.getIdentifier()));
       
       if (!_invisibleProperties.contains(NCBIGeneEntry.PROPERTY_NAME))
           _propertiesList.updateProperty(new Property(NCBIGeneEntry.PROPERTY_NAME, _currentGene.getName()));

       if (!_invisibleProperties.contains(NCBIGeneEntry.PROPERTY_ALIASES))
           _propertiesList.updateProperty(new Property(NCBIGeneEntry.PROPERTY_ALIASES, _currentGene.getAliasesString()));

       if (!_invisibleProperties.contains(NCBIGeneEntry.PROPERTY_DESCRIPTION))
           _propertiesList.updateProperty(new Property(NCBIGeneEntry.PROPERTY_DESCRIPTION, _currentGene.getDescription()));

       if (!_invisibleProperties.contains(NCBIGeneEntry.PROPERTY_CHROMOSOME)) 
    	   _propertiesList.updateProperty(new Property(NCBIGeneEntry.PROPERTY_CHROMOSOME, _currentGene.getChromosome()));
       
       if (!_invisibleProperties.contains(NCBIGeneEntry.PROPERTY_MAP))
    	   _propertiesList.updateProperty(new Property(NCBIGeneEntry.PROPERTY_MAP, _currentGene.getMap()));
       if (!_invisibleProperties.contains(NCBIGeneEntry.PROPERTY_LOCUS))
    	   _propertiesList.updateProperty(new Property(NCBIGeneEntry.PROPERTY_LOCUS, _currentGene.getLocus()));
	}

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
