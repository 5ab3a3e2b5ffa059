/*
 * Keeps an in-memory file tree in one static map from path to content, shared by every store
 * instance, where a null value marks a folder and the root counts as an existing folder without an
 * entry. Each store holds only its path, and every read or change locks the map. Writes are
 * buffered and reach the map only when the stream is closed.
 */
package com.esri.cgac.fs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * In-memory store behind "cgacmemfs" URIs; all stores share one table that lives as long as the
 * program, and the root folder always exists.
 */
public class CGACFileStore extends FileStore
{
	/** File contents by path; a folder maps to null. */
	private static final Map<IPath, byte[]> ENTRIES = new HashMap<IPath, byte[]>();

	private final IPath path;

	public CGACFileStore(IPath path)
	{
		this.path = path;
	}

	@Override
	public String[] childNames(int options, IProgressMonitor monitor)
	{
		List<String> names = new ArrayList<String>();
		synchronized (ENTRIES)
		{
			// Scans every entry and keeps those whose path minus its last segment equals this
			// path; the root key is skipped because it has no segment to remove.
			for (IPath p : ENTRIES.keySet())
				if (p.segmentCount() > 0 && p.removeLastSegments(1).equals(path))
					names.add(p.lastSegment());
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	public IFileInfo fetchInfo(int options, IProgressMonitor monitor)
	{
		FileInfo info = new FileInfo(getName());
		synchronized (ENTRIES)
		{
			// The root needs no entry: get returns null for it, so it reports as an existing
			// folder of length 0.
			if (path.isRoot() || ENTRIES.containsKey(path))
			{
				byte[] content = ENTRIES.get(path);
				info.setExists(true);
				info.setDirectory(content == null);
				info.setLength(content == null ? 0 : content.length);
			}
		}
		return info;
	}

	@Override
	public IFileStore getChild(String name)
	{
		return new CGACFileStore(path.append(name));
	}

	@Override
	public String getName()
	{
		return path.isRoot() ? "" : path.lastSegment();
	}

	@Override
	public IFileStore getParent()
	{
		return path.isRoot() ? null : new CGACFileStore(path.removeLastSegments(1));
	}

	@Override
	public InputStream openInputStream(int options, IProgressMonitor monitor) throws CoreException
	{
		byte[] content;
		synchronized (ENTRIES)
		{
			content = ENTRIES.get(path);
		}
		// A missing path and a folder both give null here, so both are reported as no such file.
		if (content == null)
			CGACFileSystem.error("No such file: " + path);
		return new ByteArrayInputStream(content);
	}

	@Override
	public OutputStream openOutputStream(final int options, IProgressMonitor monitor) throws CoreException
	{
		// The parent is checked when the stream opens; close does not check it again.
		if (!getParent().fetchInfo().isDirectory())
			CGACFileSystem.error("No such folder: " + path.removeLastSegments(1));
		return new ByteArrayOutputStream()
		{
			@Override
			public void close()
			{
				synchronized (ENTRIES)
				{
					byte[] old = ENTRIES.get(path);
					// With APPEND the buffered bytes go after the old content, so old "ab" plus
					// written "c" stores "abc". Without APPEND, or with no old entry, the written
					// bytes replace the entry.
					if ((options & EFS.APPEND) != 0 && old != null)
					{
						byte[] added = toByteArray();
						reset();
						write(old, 0, old.length);
						write(added, 0, added.length);
					}
					ENTRIES.put(path, toByteArray());
				}
			}
		};
	}

	@Override
	public IFileStore mkdir(int options, IProgressMonitor monitor) throws CoreException
	{
		if ((options & EFS.SHALLOW) != 0 && !getParent().fetchInfo().isDirectory())
			CGACFileSystem.error("No such folder: " + path.removeLastSegments(1));
		// Walks up from this path, adding folder entries until it reaches the root or an existing
		// entry. Making a/b/c when a exists adds a/b/c and a/b.
		synchronized (ENTRIES)
		{
			// Without SHALLOW the missing parent folders are made too.
			for (IPath p = path; !p.isRoot() && !ENTRIES.containsKey(p); p = p.removeLastSegments(1))
				ENTRIES.put(p, null);
		}
		return this;
	}

	@Override
	public void delete(int options, IProgressMonitor monitor)
	{
		synchronized (ENTRIES)
		{
			// isPrefixOf compares whole segments, so deleting a removes a and a/b but not ab.
			// Deleting the root empties the map.
			ENTRIES.keySet().removeIf(p -> path.isPrefixOf(p));
		}
	}

	@Override
	public URI toURI()
	{
		return CGACFileSystem.toURI(path);
	}
}
