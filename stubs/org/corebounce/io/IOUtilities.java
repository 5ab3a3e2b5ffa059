/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.corebounce.zip7.ArchiveDatabase;
import org.eclipse.core.runtime.IProgressMonitor;

public final class IOUtilities {
	private IOUtilities() {
	}

	public static byte[] readFully(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Reads to the end and closes the stream. */
	public static byte[] readFully(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Copies file into the directory dstDir under its own name. */
	public static void copy(File file, File dstDir) throws IOException {
		Files.copy(file.toPath(), new File(dstDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the inputs, directories recursively, into a 7z archive; entry names are the paths
	 * relative to baseDir with '/' separators (baseDir itself gets no entry). The monitor gets
	 * beginTask with the entry count, then subTask(name) and worked(1) for each entry.
	 */
	public static void save7ZipFile(IProgressMonitor monitor, File archive, File baseDir, ArchiveDatabase.Compress compress, File[] inputs) throws IOException {
		List<File> files = new ArrayList<File>();
		for (File input : inputs) collect(input.getAbsoluteFile(), files);
		Path base = baseDir.getAbsoluteFile().toPath();
		files.remove(base.toFile());

		monitor.beginTask("Creating " + archive.getName(), files.size());
		try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
			if (compress == ArchiveDatabase.Compress.UNCOMPRESSED) out.setContentCompression(SevenZMethod.COPY);
			for (File file : files) {
				String name = base.relativize(file.toPath()).toString().replace(File.separatorChar, '/');
				monitor.subTask(name);
				out.putArchiveEntry(out.createArchiveEntry(file, name));
				if (file.isFile()) out.write(file.toPath());
				out.closeArchiveEntry();
				monitor.worked(1);
			}
		}
		monitor.done();
	}

	private static void collect(File file, List<File> files) {
		files.add(file);
		File[] children = file.listFiles();
		if (children == null) return;
		Arrays.sort(children);
		for (File child : children) collect(child, files);
	}
}
