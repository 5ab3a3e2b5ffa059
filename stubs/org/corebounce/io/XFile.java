/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A file of the local file system, compared by its absolute path. With no workspace running it
 * has no project and no resource.
 */
public final class XFile {
	private final File file;

	private XFile(File file) {
		this.file = file.getAbsoluteFile();
	}

	public static XFile get(String path) {
		return path == null ? null : new XFile(new File(path));
	}

	public static XFile get(File file) {
		return file == null ? null : new XFile(file);
	}

	public static XFile get(XFile parent, String child) {
		return parent == null ? null : new XFile(new File(parent.file, child));
	}

	public static XFile get(IProject project) {
		return project == null || project.getLocation() == null ? null : get(project.getLocation().toFile());
	}

	public static File getFile(XFile file) {
		return file == null ? null : file.file;
	}

	/** Always null: there is no workspace. */
	public static IResource getIResource(XFile file) {
		return null;
	}

	/** Always null: there is no workspace. */
	public IProject getProject() {
		return null;
	}

	/** Without a workspace, the absolute file-system path. */
	public IPath getFullPath() {
		return Path.fromOSString(file.getPath());
	}

	public String getName() {
		return file.getName();
	}

	public String getAbsolutePath() {
		return file.getPath();
	}

	public XFile getParentFile() {
		return get(file.getParentFile());
	}

	/** The entries sorted by name; empty if this is not a readable directory. */
	public XFile[] listFiles() {
		File[] files = file.listFiles();
		if (files == null) return new XFile[0];
		Arrays.sort(files);
		XFile[] result = new XFile[files.length];
		for (int i = 0; i < files.length; i++) result[i] = new XFile(files[i]);
		return result;
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isReadable() {
		return file.canRead();
	}

	public boolean mkdirs() {
		return file.mkdirs();
	}

	/** Deletes the file, or the directory with everything in it. */
	public boolean delete() {
		for (XFile child : listFiles()) child.delete();
		return file.delete();
	}

	public int length() {
		return (int) file.length();
	}

	public URI toURI() {
		return file.toURI();
	}

	public byte[] readFully() throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Creates missing parent directories. */
	public OutputStream getOutputStream() throws IOException {
		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		return new FileOutputStream(file);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XFile && file.equals(((XFile) o).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
