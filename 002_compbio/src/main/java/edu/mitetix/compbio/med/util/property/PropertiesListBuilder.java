/*
 * Supplies a properties list adjusted to describe a given object and reports changes to it.
 */
package edu.mitetix.compbio.med.util.property;

import edu.mitetix.compbio.med.com.event.ChangeSource;

public interface PropertiesListBuilder extends ChangeSource
{
  public PropertiesList getPropertiesList();

  public void adjustForObject(Object object);
}
