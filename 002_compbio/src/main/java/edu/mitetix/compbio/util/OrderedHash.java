package edu.mitetix.compbio.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/*
 * implements a hash table that also keeps its keys in the order
 * they're added; getOrderedKeys returns them in that order.
 */
public class OrderedHash<T1,T2> extends Hashtable<T1,T2>
{
    /**
     * Keys in first-insertion order. Hashtable methods that are not overridden here do not update
     * this list.
     */
    private ArrayList<T1> orderedKeys = new ArrayList<T1>();
    
    public OrderedHash()
    {
        super();
    }
    
    /**
     * Order follows inHash's keySet iteration, not the order in which inHash's keys were added.
     */
    public OrderedHash(Hashtable<T1, T2> inHash)
    {
        super();
        Set<T1> keys = inHash.keySet();
        
        for (T1 key : keys)
        {
            this.put(key, inHash.get(key));
        }
    }
    
    public synchronized T2 put(T1 arg0, T2 arg1)
    {
        // a key that is replaced keeps its original position
        if (!containsKey(arg0))
            orderedKeys.add(arg0);
        return super.put(arg0, arg1);
    }
    
    public synchronized void putAll(Map arg0)
    {
        // do nothing - putAll won't work this way..
    }
    
    public synchronized T2 remove(Object arg0)
    {
        // A linear scan of the list, run even when the key is absent.
        orderedKeys.remove(arg0);
        return super.remove(arg0);
    }
    
    
    public ArrayList<T1> getOrderedKeys()
    {
        // Returns the live list, so changing it changes this table's recorded order.
        return orderedKeys;
    }
    
    // distinct values, associated with the key order
    public ArrayList<T2> getOrderedValues()
    {
        ArrayList<T2> res = new ArrayList<T2>();
        
        for (T1 key : orderedKeys)
        {
            T2 val = this.get(key);
            // Keeps only the first occurrence under equals, in key order. The contains check makes
            // this quadratic in the number of keys.
            if (!res.contains(val))
            {
                res.add(val);
            }
        }
        return res;
    }
    
    public ArrayList<T1> getKeysOf(T2 inVal)
    {
        ArrayList<T1> res = new ArrayList<T1>();
        T2 val;
        
        for (T1 key : orderedKeys)
        {
            val = this.get(key);
            // equals is called on the stored value, so a null inVal never matches.
            if (val.equals(inVal))
            {
                res.add(key);
            }
        }
        
        return res;
    }
}
