/*
 * Prints one random integer from 1 to 6, like rolling a die.
 */
package scripts.lincs.util;

import java.util.Random;

public class Temp {
	public static final void main(String[] args){
		Random random=new Random();
		System.out.println(1+random.nextInt(6));
	}
}
