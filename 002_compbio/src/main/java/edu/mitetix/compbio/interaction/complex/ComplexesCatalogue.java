/*
 * An annotation database that also holds complexes in a TreeMap keyed by id. getComplexes iterates
 * in id order, and adding an id that is already there replaces the old complex.
 */
package edu.mitetix.compbio.interaction.complex;

import edu.mitetix.compbio.pathway.SimpleAnnotationDB;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class ComplexesCatalogue extends SimpleAnnotationDB
{
  private Map _complexes;

  public ComplexesCatalogue(String name)
  {
    super(name);

    _complexes = new TreeMap();
  }

  public Collection getComplexes()
  {
    return(_complexes.values());
  }

  public void addComplex(Complex complex)
  {
    _complexes.put(complex.getId(), complex);
  }

  public Complex getComplex(String id)
  {
    return((Complex)_complexes.get(id));
  }

  public int size()
  {
    return(_complexes.size());
  }
}
