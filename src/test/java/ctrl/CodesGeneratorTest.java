/*
 * Runs the codes generator in the working directory and expects exactly ten codes_*.bin files
 * there. Each file must parse as a codes block, and all of them are deleted even when an assertion
 * fails.
 */
package ctrl;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import codes.CodesIO;
import jalnetor.CodesGnerator;

/** Job 23: jalnetor.CodesGnerator writes a codes file for each of the ten models */
public class CodesGeneratorTest {

	@Test
	public void codesFileForEachModel() {
		CodesGnerator generator = new CodesGnerator();
		generator.generateCodes();
		File[] files = new File(".").listFiles((d, n) -> n.startsWith("codes_") && n.endsWith(".bin"));
		try {
			assertEquals(10, files.length);
			for (File f : files) assertTrue(f.getName(), generator.getCodes().parseCodesBlock(CodesIO.readCodesBlockFromFile(f)));
		} finally {
			for (File f : files) f.delete();
		}
	}
}
