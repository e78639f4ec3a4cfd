/*
 * Menu whose items open URLs through ActionUrlOpen. addUrlMenuItems adds one item per map key in
 * iteration order, titled by the key, and a null value gives a disabled item.
 */
package il.ac.mitetix.med.util.browser;

import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenu;

public class
		UrlsOpenMenu extends JMenu
{
	public
		UrlsOpenMenu(String label)
	{
		super(label);
	}

	public void
			addUrlMenuItem(String title, String url)
	{
		add(new ActionUrlOpen(title,url));
	}
	public void
			addUrlMenuItems(Map map)
	{
		if (map == null || map.isEmpty()) {
			return;
		}

		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			add(new ActionUrlOpen(key, (String)map.get(key)));
		}
	}

}
