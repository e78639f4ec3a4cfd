package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.SGDGeneEntry;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.util.property.Property;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * PropertiesListBuilder which creates properties for an Interactor object based on
 * a given gene description database.
 * Not thread-safe.
 */
public class InteractorPropertiesListBuilder extends SimplePropertiesListBuilder
{
  // The interactor whose properties are currently being displayed.
  private Interactor _currentInteractor = null;
  // DB entry corresponding to current interactor.  
  private GeneDBEntry _currentDBEntry = null;
  // Gene database used to look up entries.
  private GeneDB _domain = null;

  /**
   * This list fixes the display order. Properties removed later keep their slot for when they
   * reappear.
   */
  public InteractorPropertiesListBuilder(GeneDB domain) {
    super();
		_domain = domain;
    _propertiesOrder.add("Identifier");
    _propertiesOrder.add("Symbol");
    _propertiesOrder.add("Description");
    _propertiesOrder.add("Aliases");
    _propertiesOrder.add("Phenotype");
    _propertiesOrder.add("Product");
    _propertiesList.setPropertiesOrder(_propertiesOrder);
  }
  
  /**
   * Sets the gene database from which properties will be created.
     * @param domain
   */
  public void setVarUniverse(GeneDB domain) {
    // Takes effect on the next adjustForObject. The entry already shown is not looked up again.
    _domain = domain;
  }
  
  /**
   * Updates the list of properties, to be displayed later
   * @param object should be an instance of Interactor
   */
  public void adjustForObject(Object object) {
    // A null object also fails this check, so null is rejected with IllegalArgumentException.
    if ( !(object instanceof Interactor)){
      throw new IllegalArgumentException("This PropertiesListBuilder only supports Variable objects.");
    }
    Interactor interactor = (Interactor)object;
    _currentInteractor = interactor;
    // Cleared first so a previous interactor's entry is never shown when there is no database or
    // the lookup finds nothing.
    _currentDBEntry = null;

    if (interactor != null && _domain != null) {
      _currentDBEntry = _domain.getEntry(interactor.getIdentifier());
    }
    updatePropertiesList();
    // Listeners are notified only after the list reflects the new interactor.
    if ( _csImpl != null ){
       _csImpl.fireChangeEvent(new ChangeEvent(this));
    }
  }
  
  /**
   * Internal method.
   */
  private void updatePropertiesList() {


    _propertiesList.setHeader(_currentInteractor.getSymbol());
    _propertiesList.updateProperty(new Property("Identifier",_currentInteractor.getIdentifier()));
    _propertiesList.updateProperty(new Property("Symbol",_currentInteractor.getSymbol()));

    if (_currentDBEntry != null) {
      if (_currentDBEntry.getDescription() != null) {
        _propertiesList.updateProperty(new Property("Description",_currentDBEntry.getDescription()));
      } else {
        _propertiesList.removeProperty("Description");
      }

      if (_currentDBEntry.getAliases() != null && !_currentDBEntry.getAliases().isEmpty()) {
        _propertiesList.updateProperty(new Property("Aliases",buildAliasesString()));
      } else {
        _propertiesList.removeProperty("Aliases");
      }

      // Phenotype and Product come only from SGD entries. For other entry types these two
      // properties are removed.
      if (_currentDBEntry instanceof SGDGeneEntry) {
        String phenotype = ((SGDGeneEntry)_currentDBEntry).getPhenotype();
        if (phenotype != null && ! phenotype.equals("")) {
          _propertiesList.updateProperty(new Property("Phenotype",phenotype));
        } else {
          _propertiesList.removeProperty("Phenotype");
        }
      
        String product = ((SGDGeneEntry)_currentDBEntry).getProduct();
        if (product != null && ! product.equals("")) {
          _propertiesList.updateProperty(new Property("Product",product));
        } else {
          _propertiesList.removeProperty("Product");
        }
      } else {
        _propertiesList.removeProperty("Phenotype");
        _propertiesList.removeProperty("Product");
      }
    } else {
      _propertiesList.removeProperty("Description");
      _propertiesList.removeProperty("Aliases");
      _propertiesList.removeProperty("Phenotype");
      _propertiesList.removeProperty("Product");
    }
  }
  
  /**
   * Joins the aliases with commas and no spaces, so ["YFL039C", "ACT1"] gives "YFL039C,ACT1". The
   * caller has already ensured the list is non-null and non-empty.
   */
  private String buildAliasesString(){
    StringBuffer outStr = new StringBuffer();
  
    AbstractList aliases = _currentDBEntry.getAliases();
    Iterator i = aliases.iterator();
    boolean first = true;
    while (i.hasNext()) {
      if (! first) {
        outStr.append(',');
      }
      first = false;
      outStr.append(i.next());
    }
    return outStr.toString();
  }
}
