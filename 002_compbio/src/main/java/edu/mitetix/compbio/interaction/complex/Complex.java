/*
 * An interactor set that stands for a complex. Its id is kept as the parent's title, its name in
 * its own field, and reference strings build up in a list.
 */
package edu.mitetix.compbio.interaction.complex;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.SimpleInteractorSet;

import java.util.AbstractList;
import java.util.ArrayList;

public class Complex extends SimpleInteractorSet
{
  private String    _name;
  private AbstractList  _refs;

  /**
   * The name stays null until setName is called.
   */
  public Complex(InteractionMap im)
  {
    super(im);

    _refs = new ArrayList();
  }
  public Complex(InteractionMap im, String id, String name)
  {
    super(im, id);

    _name = name;

    _refs = new ArrayList();
  }

  public String getId()
  {
    return(super.getTitle());
  }

  @Override
  public void setName(String name)
  {
    _name = name;
  }
  @Override
  public String getName()
  {
    return(_name);
  }

  public void addReference(String ref)
  {
    _refs.add(ref);
  }
  /**
   * Returns the internal list itself, so changes made by callers change this complex.
   */
  public AbstractList getReferences()
  {
    return(_refs);
  }

  @Override
  public String toString()
  {
    return(super.getTitle() + ":" + _name);
  }
}
