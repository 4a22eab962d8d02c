/*
 * Holds a serializable tag that prints as its name and is compared by id alone.
 */
package com.peldavex.bean;

import java.io.Serializable;

public class Tag implements Serializable {
	public int id;
    public String tagname;

    /**
     * Returning tagname lets the object display as its name wherever it is turned into a string.
     */
    @Override
    public String toString() {
    	return tagname;
    }
    
    @Override
    public boolean equals(Object o) {
    	if (o != null) {
			Tag t = (Tag) o;
			if (t.id == this.id) {
				return true;
			}
    	}
    	return false;
    	
    }
}
