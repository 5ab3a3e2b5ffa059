/*
 * Runs bin/cgac in a temporary folder with --version, --help, no arguments, a flag without its
 * value and a missing file, checking the printed text and, for most runs, the exit code. Cgac.exit
 * keeps only the latest run's code, so each check of it must come right after its run.
 */
package com.esri.cgac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** bin/cgac --version, --help, and the arguments it refuses. */
public class CommandLineIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void versionUsageAndArgumentErrors() throws Exception {
		File dir = tmp.getRoot();
		String version = Cgac.run(dir, "--version");
		// The expected text spans two lines joined by "\n", so the two lines must be printed next
		// to each other with a bare line feed between them.
		assertTrue(version, version.contains("CGA compiler version 1.0.0\nSupported CGA versions: 2009.0, 2009.1"));
		assertEquals(0, Cgac.exit);

		String usage = "cgac [-out <outDir|out.rpk|out.cpp>] [-cgalib <cgaLib>] [-prj <projectDir>] [-Oca] [-Ondc]";
		String help = Cgac.run(dir, "--help");
		// "--help" must print the usage without being taken as an input file, which would also
		// print "File not found".
		assertTrue(help, help.contains(usage) && !help.contains("File not found"));

		String none = Cgac.run(dir);
		assertTrue(none, none.contains("No input files\n") && none.contains(usage) && none.contains("\t-Ondc\t"));
		assertEquals(1, Cgac.exit);

		// "-out" as the last argument has no value, so it is refused as illegal and the usage
		// follows, with exit code 1.
		String noValue = Cgac.run(dir, "-out");
		assertTrue(noValue, noValue.contains("Illegal argument") && noValue.contains(usage));
		assertEquals(1, Cgac.exit);

		String missing = Cgac.run(dir, "missing.cga");
		// The missing name is resolved against the run folder and reported by its canonical path.
		assertTrue(missing, missing.contains("File not found: " + new File(dir, "missing.cga").getCanonicalPath()));
		assertTrue(missing, missing.contains(usage));
		assertEquals(1, Cgac.exit);
	}
}
