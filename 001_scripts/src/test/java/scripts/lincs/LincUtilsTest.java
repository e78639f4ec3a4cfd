package scripts.lincs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.AbstractList;
import java.util.ArrayList;

import org.junit.Test;

/**
 * LincUtils.unifyRegions into a list that already holds regions, as the scripts call it when
 * they merge several sets into one.
 */
public class LincUtilsTest {

	@Test
	public void unifyRegionsMergesWithEntriesAlreadyInTheList() {
		AbstractList<long[]> merged = new ArrayList<long[]>();
		merged.add(new long[] {0, 100});
		AbstractList<long[]> regions = new ArrayList<long[]>();
		regions.add(new long[] {50, 150});
		regions.add(new long[] {200, 300});

		LincUtils.unifyRegions(merged, regions);

		assertEquals(2, merged.size());
		assertArrayEquals(new long[] {0, 150}, merged.get(0));
		assertArrayEquals(new long[] {200, 300}, merged.get(1));
	}
}
