/*
 * Declares a class with no fields or methods.
 */
package scripts.zf;

public class PolyAReadData {

}
