/*
 * Declares a ScriptBase subclass that holds a species, a gene database, an attribute manager, an
 * interaction map, an annotation database manager and a string set. Next to these sit Weka
 * Attribute fields, String arrays paired by prefix with Attribute arrays, a class attribute and a
 * FastVector. Its constructor and every method, main included, throw an Error as soon as they run,
 * so none returns a value or writes output.
 */
package scripts.classifiers;

import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instances;

public class WEKANaiveBayes extends ScriptBase
{
    /**
     * Context objects of the species, gene database, attribute, interaction and annotation types,
     * kept as package-private fields with no initialiser.
     */
    Species species;
    GeneDB domain;
    AttribsManager attribs;
    InteractionMap im;
    AnnotationDBManager paths;
    Set<String> bgSet;

    /**
     * Three Weka Attribute fields named for the bp, mf and cc similarity values.
     */
    Attribute bpSimilarity;
    Attribute mfSimilarity;
    Attribute ccSimilarity;
    
    /**
     * expSets, interSets and phenoSets are each declared beside an Attribute array with the same
     * prefix.
     */
    String expSets[];
    Attribute expAttributes[];
    
    String interSets[];
    Attribute interAttributes[];
    
    String phenoSets[];
    Attribute phenoAttributes[];
    
    /**
     * ClassAttribute is a Weka Attribute held apart from the arrays, and fvAttributes is a Weka
     * FastVector.
     */
    Attribute ClassAttribute;
    
    FastVector fvAttributes;

    
    /**
     * Throws an Error whenever it runs, so the new-expression never completes.
     */
    public WEKANaiveBayes()
    {
        throw new Error("Unresolved compilation problems: \n\tThe import weka cannot be resolved\n\tThe import weka cannot be resolved\n\tThe import weka cannot be resolved\n\tThe import weka cannot be resolved\n\tThe import weka cannot be resolved\n\tThe import weka cannot be resolved\n\tThe import weka cannot be resolved\n\tThe import weka cannot be resolved\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tThe method prepareDataset() from the type WEKANaiveBayes refers to the missing type Instances\n\tNaiveBayesSimple cannot be resolved to a type\n\tNaiveBayesSimple cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tThe method prepareDataset() from the type WEKANaiveBayes refers to the missing type Instances\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tClassifier cannot be resolved to a type\n\tJ48 cannot be resolved to a type\n\tEvaluation cannot be resolved to a type\n\tEvaluation cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tInstance cannot be resolved\n\tAttribute cannot be resolved to a type\n\tInstance cannot be resolved\n\tThe method drawRandomIndices(int, int[]) is undefined for the type InteractionMapSampler\n");
    }
    
    /**
     * Throws an Error on entry, whatever state the fields hold.
     */
    public void operate() throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tInstances cannot be resolved to a type\n\tThe method prepareDataset() from the type WEKANaiveBayes refers to the missing type Instances\n\tNaiveBayesSimple cannot be resolved to a type\n\tNaiveBayesSimple cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tInstance cannot be resolved to a type\n");
    }
    
    /**
     * Throws an Error on entry and returns nothing.
     */
    public void testClassifier() throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tInstances cannot be resolved to a type\n\tThe method prepareDataset() from the type WEKANaiveBayes refers to the missing type Instances\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tClassifier cannot be resolved to a type\n\tJ48 cannot be resolved to a type\n\tEvaluation cannot be resolved to a type\n\tEvaluation cannot be resolved to a type\n");
    }
    
    /**
     * Declared to return a Weka Instances, but throws an Error before any value is made.
     */
    public Instances prepareDataset() throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tInstances cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n");
    }
    
    /**
     * Takes a set of string-array pairs, an output file name and an Instances set, and throws an
     * Error on entry without opening outFile.
     */
    public void generateDatasetEntries(Set<String[]> pairs, String outFile, Instances trainingSet) throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tInstances cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tInstance cannot be resolved\n\tAttribute cannot be resolved to a type\n");
    }
    
    /**
     * Throws an Error for every float value passed, so no double is returned.
     */
    public double getCorrectValue(float value)
    {
        throw new Error("Unresolved compilation problem: \n\tInstance cannot be resolved\n");
    }
    
    /**
     * Throws an Error on entry, so no set is returned.
     */
    public HashSet<String[]> readPositivePairs() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    /**
     * Throws an Error for any g1 and g2, including null.
     */
    public String[] buildOrderedPair(String g1, String g2)
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    /**
     * Throws an Error for any size, positive set and gene set passed.
     */
    public HashSet<String[]> buildNegativePairs(int negativePairsSize, Set<String[]> positiveSet, Set<String> genes) throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method drawRandomIndices(int, int[]) is undefined for the type InteractionMapSampler\n");
    }


    /**
     * Throws an Error whatever args holds, so running the class ends with that Error.
     */
    public static final void main(String[] args) throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }
}
