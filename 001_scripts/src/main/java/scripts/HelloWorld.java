/*
 * Prints one greeting line to standard output, then main returns.
 */
package scripts;

public class HelloWorld {
    public static final void main(String[] args) {
        System.out.println("Hello world!");
    }
}
