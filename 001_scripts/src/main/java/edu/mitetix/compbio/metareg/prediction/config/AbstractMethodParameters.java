package edu.mitetix.compbio.metareg.prediction.config;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Base for parameters identified by a method name. The name stays null until setName is called.
 */
public abstract class AbstractMethodParameters implements MethodParameters{
	
    /**
     * The name of the method.
     */
    protected String _name;
    
    /**
     * Sets the method name.
     * 
     * @param name
     *                the name
     */
    public void setName(String name) {
        _name = name;
    }

    
    /**
     * Returns the method name.
     * 
     * @return the name
     */
    public String getName() {
        return _name;
    }

	public void write(FileWriter fw) throws IOException {
		
	}

	@Override
	public void read(StreamTokenizer st) {

		
	}

}
