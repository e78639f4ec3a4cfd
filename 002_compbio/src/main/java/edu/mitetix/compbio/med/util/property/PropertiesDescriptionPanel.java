/*
 * A base panel that displays a properties list and redraws itself whenever that list reports a
 * change; subclasses decide how the list is drawn in refreshPropertiesView.
 */
package edu.mitetix.compbio.med.util.property;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;

import java.awt.Dimension;

import javax.swing.JPanel;

public abstract class PropertiesDescriptionPanel extends JPanel implements ChangeListener
{
  private PropertiesList _properties = null;

  public PropertiesDescriptionPanel()
  {
    super();
    this.setMinimumSize(new Dimension(150, 100));
    this.setPreferredSize(new Dimension(150, 100));
  }

  /**
   * Detaches from the previous list before attaching to the new one, so the panel never refreshes
   * for a list it no longer shows; passing null clears the list and still refreshes.
   */
  public void setPropertiesList(PropertiesList pl)
  {
    if( _properties != null )
    {
      this._properties.removeChangeListener(this);
    }
    this._properties = pl;
    if( _properties != null )
    {
      this._properties.addChangeListener(this);
    }
    refreshPropertiesView();
  }

  public void changeOccurred(ChangeEvent e)
  {
    refreshPropertiesView();
  }

  protected PropertiesList getPropertiesList()
  {
    return _properties;
  }

  public void hideHeader()
  {
    if( _properties != null )
    {
      _properties.setHeader("");
    }
  }

  public abstract void refreshPropertiesView();
}
