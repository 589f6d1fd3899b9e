/*
 * An ArrayList whose toString wraps each element's own text in square brackets and puts ** between
 * neighbours, so a two-element list prints [a]**[b] and an empty list prints an empty string.
 */
package seltavio.eft.jclient.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class EFTArrayList extends ArrayList
{
  public EFTArrayList() {}
  
  public EFTArrayList (int initialCapacity)
  {
    super(initialCapacity);
  }
  
  public EFTArrayList (Collection collection)
  {
    super(collection);
  }
  
  public String toString()
  {
    StringBuffer temp = new StringBuffer(this.size()*25);
    Iterator itr = this.iterator();
    
    while (itr.hasNext())
    {
      temp.append("[");
      temp.append((itr.next()).toString());
      temp.append("]");     
      if (itr.hasNext())
        temp.append("**");
    }
    
    return temp.toString();
  }
}
