/*
 * Starts the framework once per class so that EFS can find the cgacmemfs scheme in the extension
 * registry, then works on files only through IFileStore: writing, appending, reading, listing,
 * making folders, deleting and turning stores back into URIs. The two tests use different top
 * folders, /efs and /rules.
 */
package com.esri.cgac.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.cgac.osgi.Equinox;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.junit.BeforeClass;
import org.junit.Test;

/** cgacmemfs: URIs through EFS, which finds the file system in the extension registry. */
public class CGACFileSystemIT {
	@BeforeClass
	public static void framework() throws Exception {
		// Runs once before any test; EFS.getStore cannot resolve the scheme until the registry is
		// up.
		Equinox.start();
	}

	private static IFileStore store(String path) throws CoreException {
		// The path follows the scheme directly, with no authority part.
		return EFS.getStore(URI.create("cgacmemfs:" + path));
	}

	private static void write(IFileStore file, int options, String text) throws Exception {
		// The try-with-resources block closes the stream, so each write is finished before the
		// next step reads.
		try (OutputStream out = file.openOutputStream(options, null)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	private static String read(IFileStore file) throws Exception {
		try (InputStream in = file.openInputStream(EFS.NONE, null)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void filesThroughEFS() throws Exception {
		IFileStore file = store("/efs/a/b.txt");
		// EFS hands back the plug-in's own store type.
		assertTrue(file instanceof CGACFileStore);
		assertFalse(file.fetchInfo().exists());
		// The parent folder is created first; writing into a missing folder fails, as the next
		// test shows.
		file.getParent().mkdir(EFS.NONE, null);
		write(file, EFS.NONE, "abc");

		// A new store made from the file's URI sees the same content.
		IFileStore again = EFS.getStore(file.toURI());
		assertEquals("abc", read(again));
		assertEquals(3, again.fetchInfo().getLength());
		assertArrayEquals(new String[] { "b.txt" }, store("/efs/a").childNames(EFS.NONE, null));
		assertTrue(store("/efs").fetchInfo().isDirectory());

		// toURI and getStore are inverses, also for names that URIs must quote
		Path odd = new Path("/efs/a b#1.txt");
		URI uri = CGACFileSystem.toURI(odd);
		// The name comes back unquoted, with its space and '#' intact.
		assertEquals("a b#1.txt", EFS.getStore(uri).getName());
		assertEquals(uri, EFS.getStore(uri).toURI());
	}

	@Test
	public void missingFoldersAppendAndDelete() throws Exception {
		IFileStore dir = store("/rules/d");
		IFileStore file = dir.getChild("f");
		try {
			// Opening for writing without the parent folder throws a CoreException.
			file.openOutputStream(EFS.NONE, null);
			fail("wrote into a missing folder");
		} catch (CoreException expected) {
		}
		try {
			file.openInputStream(EFS.NONE, null);
			fail("read a missing file");
		} catch (CoreException expected) {
		}
		try {
			// SHALLOW needs the parent to exist; the plain mkdir below then succeeds while /rules
			// is still missing, creating both folders.
			dir.mkdir(EFS.SHALLOW, null);
			fail("shallow mkdir without its parent");
		} catch (CoreException expected) {
		}

		dir.mkdir(EFS.NONE, null);
		write(file, EFS.NONE, "ab");
		// APPEND adds to the end; the later write with NONE replaces the whole content.
		write(file, EFS.APPEND, "c");
		assertEquals("abc", read(file));
		write(file, EFS.NONE, "x");
		assertEquals("x", read(file));

		// Deleting /rules removes its folder and file with it, while the root stays.
		store("/rules").delete(EFS.NONE, null);
		assertFalse(file.fetchInfo().exists());
		assertFalse(dir.fetchInfo().exists());
		assertTrue(store("/").fetchInfo().exists());
	}
}
